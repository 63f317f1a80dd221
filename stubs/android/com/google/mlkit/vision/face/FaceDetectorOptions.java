// Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection is not served by any registry). The app
// takes the defaults, so there is nothing to set.
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    private FaceDetectorOptions() {
    }

    public static final class Builder {
        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
