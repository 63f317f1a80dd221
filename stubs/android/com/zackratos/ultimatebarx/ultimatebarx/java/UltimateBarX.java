// Stand-in for UltimateBarX (com.zackratos.ultimatebarx is not served by any registry): sets the status bar of an
// activity's window through androidx.core's window-insets API.
package com.zackratos.ultimatebarx.ultimatebarx.java;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.zackratos.ultimatebarx.ultimatebarx.bean.BarBackground;

public final class UltimateBarX {
    private final FragmentActivity activity;
    private boolean fitWindow = true;
    private boolean light;
    private BarBackground background;

    private UltimateBarX(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Styles the status bar only; the navigation bar is left as it is. */
    public static UltimateBarX statusBarOnly(FragmentActivity activity) {
        return new UltimateBarX(activity);
    }

    /** The status bar's height in pixels, or 0 where the system names none. */
    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    /** true: the content starts below the status bar; false: it is drawn under it. */
    public UltimateBarX fitWindow(boolean fitWindow) {
        this.fitWindow = fitWindow;
        return this;
    }

    /** true: a light bar with dark icons. */
    public UltimateBarX light(boolean light) {
        this.light = light;
        return this;
    }

    public UltimateBarX background(BarBackground background) {
        this.background = background;
        return this;
    }

    public void apply() {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, fitWindow);
        // Without a background the bar is see-through, so what lies under it shows.
        window.setStatusBarColor(background == null || background.getColorRes() == 0
                ? Color.TRANSPARENT : ContextCompat.getColor(activity, background.getColorRes()));
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }
}
