// Stand-in for PhotoView's OnViewTapListener (com.github.chrisbanes:PhotoView is not served by any registry).
package com.github.chrisbanes.photoview;

import android.view.View;

public interface OnViewTapListener {
    /** A single tap anywhere on the view, at x, y in view coordinates. */
    void onViewTap(View view, float x, float y);
}
