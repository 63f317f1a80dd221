// Build step (run by Maven in generate-sources, java single-file mode): unpacks the AARs that
// copy-dependencies left in target/aars, puts their classes into target/classes, rewrites resources
// that Debian's aapt 1 with framework-res API 29 cannot take, runs aapt for the app R, the resource
// apk and the symbols, writes each library's R class, and the test config that Robolectric reads.
// It first copies src/main/java, less the files that left-out.txt names, to target/app-src, the tree that is compiled.
// Usage: java tools/AndroidRes.java BASEDIR PACKAGE
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Shared static state ties the steps together in order. readFramework fills framework before any
 * fixXml call reads it through known(). collectMacros fills macros for every res dir before
 * rewriteRes runs. fixXml adds to localAttrs while it rewrites, and main writes that set out only
 * after all res dirs are done.
 */
public class AndroidRes {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static Path base, target, classes, android;
    /**
     * Maps a resource type to the names that aapt's dump of framework-res lists with flag bit
     * 0x40000000 set; known() answers from this map alone.
     */
    static final Map<String, Set<String>> framework = new HashMap<>();
    /**
     * Maps a macro name to its trimmed body, taken from the values XML of all res dirs; a later
     * file with the same name overwrites an earlier one.
     */
    static final Map<String, String> macros = new HashMap<>();
    /**
     * A TreeSet, so the generated attrs.xml is sorted and names each attr once, however many files
     * mention it.
     */
    static final Set<String> localAttrs = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String pkg = args[1];
        target = base.resolve("target");
        classes = target.resolve("classes");
        android = target.resolve("android");
        // Clears unpacked AARs and rewritten res from an earlier run, so nothing stale reaches
        // aapt.
        deleteTree(android);
        copySources();
        Files.createDirectories(classes);
        // unjar appends to services files, so they are cleared here first; otherwise every run
        // would add the same lines again.
        deleteTree(classes.resolve("META-INF/services"));
        // Must run before any fixXml call, because every known() lookup depends on this map.
        readFramework();

        List<Path> aars = new ArrayList<>();
        Path aarDir = target.resolve("aars");
        // Sorting keeps the AAR order, and so the res/N numbering, the same from run to run.
        if (Files.isDirectory(aarDir)) try (var s = Files.list(aarDir)) { s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add); }
        Set<String> fromAars = new HashSet<>();
        List<String[]> libs = new ArrayList<>(); // {package, R.txt path}
        List<Path> resDirs = new ArrayList<>();
        Path appRes = base.resolve("src/main/res");
        // The app's own res comes first, so it is rewritten to res/0 and passed first to aapt.
        if (Files.isDirectory(appRes)) resDirs.add(appRes);
        for (Path aar : aars) {
            // For example, core.aar is unpacked into target/android/aar/core.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = android.resolve("aar").resolve(name);
            Files.createDirectories(out);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Class jars go straight into target/classes, and each entry name is recorded
                    // in fromAars so the cleanup below keeps it.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, fromAars); }
                    } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        Path f = out.resolve(n);
                        Files.createDirectories(f.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
            Path rtxt = out.resolve("R.txt");
            // A missing or empty R.txt gives no library R class. When R.txt has content, the AAR's
            // manifest must exist, or readString throws.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                // Only the first package= match is used; a manifest with none adds no library.
                if (m.find()) libs.add(new String[]{m.group(1), rtxt.toString()});
            }
        }
        // app classes are always rebuilt: drop everything in target/classes that no AAR brought
        try (var s = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                String rel = classes.relativize(p).toString().replace('\\', '/');
                // Services files are kept even though unjar does not record them in fromAars.
                if (!fromAars.contains(rel) && !rel.startsWith("META-INF/services/")) Files.delete(p);
            }
        }

        // rewrite every res dir into target/android/res/N
        for (Path r : resDirs) collectMacros(r);
        List<Path> rewritten = new ArrayList<>();
        int i = 0;
        for (Path r : resDirs) {
            // Each res dir gets its own numbered copy, e.g. the app res goes to res/0 and the
            // first AAR with res to res/1.
            Path out = android.resolve("res").resolve(String.valueOf(i++));
            rewriteRes(r, out);
            rewritten.add(out);
        }
        // framework attrs newer than API 29 that styleables name become local attrs of any plain format
        Path attrs = android.resolve("res/local/values/attrs.xml");
        Files.createDirectories(attrs.getParent());
        StringBuilder a = new StringBuilder("<resources>\n");
        // Each name gets the android_ prefix that fixXml gives its renamed attr; e.g. an unknown
        // android:foo becomes the attr android_foo.
        for (String n : localAttrs) a.append("  <attr name=\"android_").append(n).append("\" format=\"reference|color|dimension|float|integer|boolean|string\"/>\n");
        Files.writeString(attrs, a.append("</resources>\n"));
        // That parent's parent is res/local, added last as an -S dir.
        rewritten.add(attrs.getParent().getParent());
        Path manifest = android.resolve("AndroidManifest.xml");
        String mf = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        // A package attribute is added only when the manifest has none. A uses-sdk element with
        // min 21 and target 34 is added right after the opening manifest tag only when none
        // exists.
        if (!mf.contains("package=")) mf = mf.replaceFirst("<manifest", "<manifest package=\"" + pkg + "\"");
        if (!mf.contains("<uses-sdk")) mf = mf.replaceFirst("(<manifest[^>]*>)", "$1\n    <uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"34\"/>");
        // values=false, so @id/ references become @+id/, and android: attributes unknown to
        // framework-res are dropped.
        Files.writeString(manifest, fixXml(mf, false));

        Path rDir = target.resolve("generated-sources/r");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // -J receives the app R sources. --output-text-symbols writes R.txt into target/android,
        // which writeLibraryRs reads next.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK));
        for (Path r : rewritten) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", android.resolve("resources.ap_").toString(),
                "--output-text-symbols", android.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's messages in the build output; a nonzero exit stops the build
        // before any library R is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        writeLibraryRs(pkg, libs, rDir);

        Path cfg = target.resolve("generated-test-resources/android/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The assets path falls back to target/android/assets when src/main/assets is absent,
        // whether or not that dir exists.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + android.resolve("resources.ap_")
                + "\nandroid_merged_assets=" + (Files.isDirectory(assets) ? assets : android.resolve("assets"))
                + "\nandroid_custom_package=" + pkg + "\n");
    }

    // left-out.txt: one line a file, "path | reason"; blank lines and # comments are skipped
    static void copySources() throws IOException {
        // Holds paths relative to BASEDIR taken from the text before the first pipe, e.g.
        // "src/main/java/a/B.java | reason" gives src/main/java/a/B.java.
        Set<String> out = new HashSet<>();
        for (String l : Files.readAllLines(base.resolve("left-out.txt"))) {
            if (l.isBlank() || l.startsWith("#")) continue;
            out.add(l.split("\\|")[0].trim());
        }
        Path src = base.resolve("src/main/java"), dst = target.resolve("app-src");
        deleteTree(dst);
        try (var s = Files.walk(src)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // remove() marks each named file as found; names left in the set after the walk
                // are reported as errors below.
                if (out.remove(base.relativize(f).toString().replace('\\', '/'))) continue;
                Path o = dst.resolve(src.relativize(f).toString());
                Files.createDirectories(o.getParent());
                // A plain copy is enough because dst was deleted just above.
                Files.copy(f, o);
            }
        }
        if (!out.isEmpty()) throw new IllegalStateException("left-out.txt names files that are not there: " + out);
    }

    static void unjar(InputStream in, Set<String> fromAars) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // && binds tighter than ||, so an entry is skipped if it is a directory, or if it is
            // under META-INF/ and is neither a services file nor a .kotlin_module file.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")
                    && !e.getName().endsWith(".kotlin_module")) continue; // Kotlin finds top-level functions through these
            Path f = classes.resolve(e.getName());
            Files.createDirectories(f.getParent());
            if (e.getName().startsWith("META-INF/services/")) {
                // Services files from several jars are merged by appending, so each service
                // provider stays listed.
                Files.write(f, z.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                // Copying from the ZipInputStream reads only the current entry; a class present in
                // two jars ends up as the later one.
                Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
                fromAars.add(e.getName());
            }
        }
    }

    static void readFramework() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        // Captures type, name and hex flags from each spec line of the dump.
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/(\\S+): flags=0x(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0)
                    framework.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(m.group(2));
            }
        }
        // The exit code is not checked; framework holds whatever lines were parsed.
        p.waitFor();
    }

    /**
     * An unknown type yields the empty set, so the answer is false.
     */
    static boolean known(String type, String name) {
        return framework.getOrDefault(type, Set.of()).contains(name);
    }

    static void collectMacros(Path res) throws IOException {
        try (var s = Files.walk(res)) {
            // Matching on a dir name that starts with values also covers qualified dirs such as
            // values-v21.
            for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml") && x.getParent().getFileName().toString().startsWith("values"))::iterator) {
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    static void rewriteRes(Path in, Path out) throws IOException {
        try (var s = Files.walk(in)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path o = out.resolve(in.relativize(f).toString());
                Files.createDirectories(o.getParent());
                if (f.toString().endsWith(".xml")) {
                    // Only XML under values* dirs gets the values rewrites in fixXml; other XML,
                    // such as layouts, gets the id and attribute rewrites.
                    boolean values = f.getParent().getFileName().toString().startsWith("values");
                    Files.writeString(o, fixXml(Files.readString(f), values));
                } else Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Includes the leading whitespace, so removing an unknown attribute leaves no extra spaces.
     */
    static final Pattern ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    /**
     * DOTALL with a lazy body lets an item span lines; the match ends at the first </item>.
     */
    static final Pattern ITEM = Pattern.compile("<item name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
    static final Pattern LONE_REF = Pattern.compile("<(\\w+)( name=\"[^\"]+\"[^>]*)>\\s*[@?]android:(?:(\\w+)/)?(\\w+)\\s*</\\1>");
    /**
     * The type part is required here; references without one pass through.
     */
    static final Pattern ANY_REF = Pattern.compile("[@?]android:(?:(\\w+)/)(\\w+)");

    static String fixXml(String x, boolean values) {
        // Uses are replaced by the macro body as text, e.g. @macro/m with body @color/c becomes
        // @color/c; the definitions are then removed.
        for (Map.Entry<String, String> m : macros.entrySet()) x = x.replace("@macro/" + m.getKey(), m.getValue());
        x = x.replaceAll("(?s)\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
        if (values) {
            x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            x = x.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // A percent dimen becomes a fraction item, e.g. <dimen name="w">50%</dimen> turns into
            // an item of type dimen with format fraction.
            x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // attrs of the framework inside a styleable take no format; unknown ones become local attrs
            x = Pattern.compile("<attr ([^>]*?)name=\"android:(\\w+)\"([^>]*?)(/?)>").matcher(x).replaceAll(mr -> {
                String name = mr.group(2);
                if (!known("attr", name)) {
                    localAttrs.add(name);
                    return Matcher.quoteReplacement("<attr name=\"android_" + name + "\"" + mr.group(4) + ">");
                }
                return Matcher.quoteReplacement("<attr name=\"android:" + name + "\"" + mr.group(4) + ">");
            });
            // A style item that sets an unknown framework attr is removed whole, including its
            // value.
            x = ITEM.matcher(x).replaceAll(mr -> known("attr", mr.group(1)) ? Matcher.quoteReplacement(mr.group()) : "");
            x = LONE_REF.matcher(x).replaceAll(mr -> {
                // A reference with no type part, such as ?android:x, is looked up as an attr.
                String type = mr.group(3) == null ? "attr" : mr.group(3);
                if (known(type, mr.group(4))) return Matcher.quoteReplacement(mr.group());
                String tag = mr.group(1);
                // For an item element, the kind comes from its type= attribute, else from the
                // reference type. E.g. an unknown color reference in a color element becomes
                // #ff808080.
                String kind = tag.equals("item") ? itemType(mr.group(2), type) : tag;
                String v = switch (kind) { case "color" -> "#ff808080"; case "dimen" -> "0dp"; case "integer" -> "0"; case "bool" -> "false";
                    case "string" -> ""; default -> "@null"; };
                return Matcher.quoteReplacement("<" + tag + mr.group(2) + ">" + v + "</" + tag + ">");
            });
        } else {
            // Turns @id references into @+id, so aapt creates each id instead of failing when no
            // declaration is found.
            x = x.replace("\"@id/", "\"@+id/");
        }
        // Runs for both values and non-values XML, and drops each android: attribute unknown to
        // framework-res.
        x = ATTR.matcher(x).replaceAll(mr -> known("attr", mr.group(1)) ? Matcher.quoteReplacement(mr.group()) : "");
        // unknown framework references left inside attribute values fall back to @null
        x = ANY_REF.matcher(x).replaceAll(mr -> known(mr.group(1), mr.group(2)) || mr.group(1).equals("id") && mr.group().startsWith("@")
                ? Matcher.quoteReplacement(mr.group()) : "@null");
        return x;
    }

    static String itemType(String attrs, String refType) {
        // Takes the first type= in the element's attribute text.
        Matcher m = Pattern.compile("type=\"(\\w+)\"").matcher(attrs);
        return m.find() ? m.group(1) : refType;
    }

    // Each library's R holds the symbols its own R.txt names, with the app's values, as AGP writes them.
    static void writeLibraryRs(String appPkg, List<String[]> libs, Path rDir) throws IOException {
        // Keyed by "type name". The split limit of 4 keeps a value that contains spaces whole,
        // e.g. "int string app_name 0x7f0e0001" stores key "string app_name".
        Map<String, String> values = new HashMap<>();
        for (String l : Files.readAllLines(android.resolve("R.txt"))) {
            String[] p = l.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], p[3]);
        }
        List<String> missing = new ArrayList<>();
        // Seeded with the app package, so a library sharing it gets no R of its own. A package
        // that appears twice is written once.
        Set<String> done = new HashSet<>(Set.of(appPkg));
        for (String[] lib : libs) {
            if (!done.add(lib[0])) continue;
            // A TreeMap writes the inner classes in sorted order.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String l : Files.readAllLines(Paths.get(lib[1]))) {
                String[] p = l.split(" ", 4);
                if (p.length < 4) continue;
                String v = values.get(p[1] + " " + p[2]);
                // A symbol the app R.txt lacks is left out of the class and listed in
                // missing-symbols.txt instead.
                if (v == null) { missing.add(lib[0] + " " + p[1] + " " + p[2]); continue; }
                // The value is copied as it stands in the app R.txt; only the declared type
                // differs between int and int[].
                String decl = p[0].equals("int[]") ? "int[] " + p[2] + " = " + v : "int " + p[2] + " = " + v;
                types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    public static ").append(decl).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib[0] + ";\n\npublic final class R {\n");
            for (var t : types.entrySet()) src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            src.append("}\n");
            Path f = rDir.resolve(lib[0].replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src);
        }
        Files.write(android.resolve("missing-symbols.txt"), missing);
    }

    /**
     * A missing path is a no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse order lists children before their parents, so each directory is empty when
            // it is deleted.
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
