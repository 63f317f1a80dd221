// Build step (run by Maven in generate-sources): writes the view-binding classes for src/main/res/layout
// with AGP's own generator (androidx.databinding:databinding-compiler-common).
// Usage: java -classpath ... tools/ViewBindingAgp.java RES_DIR OUT_DIR WORK_DIR PACKAGE
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.writer.JavaFileWriter;
import android.databinding.tool.store.LayoutInfoInput;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ViewBindingAgp {
    public static void main(String[] args) throws Exception {
        File res = new File(args[0]), out = new File(args[1]), work = new File(args[2]);
        String pkg = args[3];
        // Writes each generated class under OUT_DIR by its package path and creates parent dirs.
        // Deletions are ignored, and IO errors are rethrown unchecked.
        JavaFileWriter w = new JavaFileWriter() {
            @Override public void writeToFile(String canonicalName, String contents) {
                try {
                    File f = new File(out, canonicalName.replace('.', '/') + ".java");
                    f.getParentFile().mkdirs();
                    Files.writeString(f.toPath(), contents);
                } catch (Exception e) { throw new RuntimeException(e); }
            }
            @Override public void deleteFile(String canonicalName) { }
        };
        LayoutXmlProcessor p = new LayoutXmlProcessor(pkg, w, f -> f, true);
        // Reads the layouts under RES_DIR and puts processed copies under WORK_DIR/stripped.
        p.processResources(new LayoutXmlProcessor.ResourceInput(false, res, new File(work, "stripped")), true, false);
        File info = new File(work, "info");
        info.mkdirs();
        // The layout info written here is what LayoutInfoInput reads below, so this must come
        // first.
        p.writeLayoutInfoFiles(info);
        new File(work, "log").mkdirs();
        new File(work, "artifact").mkdirs();
        LayoutInfoInput.Args a = new LayoutInfoInput.Args(List.of(), List.of(), info, List.of(), new File(work, "artifact"),
                new File(work, "log"), pkg, false, new File(work, "v1"), true, true, false);
        // The package lambda returns PACKAGE for every layout, so all bindings go into the app
        // package.
        new BaseDataBinder(new LayoutInfoInput(a), (p2, l) -> pkg).generateAll(w);
    }
}
