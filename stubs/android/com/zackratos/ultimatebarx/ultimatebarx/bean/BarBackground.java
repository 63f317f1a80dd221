// Stand-in for UltimateBarX's BarBackground (com.zackratos.ultimatebarx is not served by any registry): the colour
// resource a status bar is painted with.
package com.zackratos.ultimatebarx.ultimatebarx.bean;

import androidx.annotation.ColorRes;

public final class BarBackground {
    private int colorRes;

    private BarBackground() {
    }

    public static BarBackground newInstance() {
        return new BarBackground();
    }

    public BarBackground setColorRes(@ColorRes int colorRes) {
        this.colorRes = colorRes;
        return this;
    }

    public int getColorRes() {
        return colorRes;
    }
}
