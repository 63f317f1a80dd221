// Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served by any registry): one face found in an
// image.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public final class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** Where the face lies in the image, in the image's pixels. */
    public Rect getBoundingBox() {
        return boundingBox;
    }
}
