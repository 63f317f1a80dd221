// Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection is not served by any registry): finds the
// faces in a bitmap InputImage with Android's own android.media.FaceDetector, off the main thread.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FaceDetector {
    private static final int MAX_FACES = 10;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(WORKER, () -> detect(image));
    }

    // android.media.FaceDetector holds nothing that outlives a call, so there is nothing to release.
    public void close() {
    }

    private static List<Face> detect(InputImage image) {
        Bitmap source = image.getBitmapInternal();
        if (source == null) throw new IllegalArgumentException("only bitmap images are supported");
        // android.media.FaceDetector wants an upright RGB_565 bitmap of even width.
        Matrix rotate = new Matrix();
        rotate.postRotate(image.getRotationDegrees());
        Bitmap upright = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotate, true);
        int width = upright.getWidth() & ~1;
        Bitmap rgb565 = Bitmap.createBitmap(width, upright.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(rgb565).drawBitmap(upright, 0, 0, null);

        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, rgb565.getHeight(), MAX_FACES).findFaces(rgb565, found);
        List<Face> faces = new ArrayList<>(count);
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            found[i].getMidPoint(mid);
            // A face is about two eye distances wide and a little taller, centred between the eyes.
            float d = found[i].eyesDistance();
            faces.add(new Face(new Rect(Math.round(mid.x - d), Math.round(mid.y - d), Math.round(mid.x + d),
                    Math.round(mid.y + 1.5f * d))));
        }
        return faces;
    }
}
