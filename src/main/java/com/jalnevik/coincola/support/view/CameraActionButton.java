/*
 * Image button for a camera screen that shows one of three icons. While ready it shows a
 * photo-mode or video-mode icon chosen by setMode, and while recording it shows a recording icon.
 * Mode and state are set independently, and each setter redraws through updateIcon.
 */
package com.jalnevik.coincola.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.appcompat.widget.AppCompatImageView;

import com.jalnevik.coincola.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CameraActionButton extends AppCompatImageView {

    public static final int MODE_PHOTO = 0;
    public static final int MODE_VIDEO = 1;

    public static final int STATE_READY = 1;
    public static final int STATE_RECORDING = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MODE_PHOTO, MODE_VIDEO})
    public @interface CameraMode {}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_READY, STATE_RECORDING})
    public @interface CameraState {}

    /**
     * Only setMode assigns this, so until the first setMode call it holds 0 and no mode icon has
     * been picked.
     */
    private @DrawableRes int iconRes;
    private int mode;
    private int state;

    public CameraActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        state = STATE_READY;
        setScaleType(ImageView.ScaleType.CENTER);
        updateIcon();
    }

    private void updateIcon() {
        // State values other than the two constants leave the image and visibility as they were.
        switch (state) {
            case STATE_READY:
                setVisibility(VISIBLE);
                setImageResource(iconRes);
                break;
            case STATE_RECORDING:
                setVisibility(VISIBLE);
                setImageResource(R.drawable.camera_recording);
                break;
        }
    }

    public int getMode() {
        return mode;
    }

    public int getState() {
        return state;
    }

    public void setMode(@CameraMode int mode) {
        this.mode = mode;

        // Any value other than MODE_VIDEO, including unknown ones, picks the photo icon.
        if (mode == MODE_VIDEO) {
            iconRes = R.drawable.camera_video_mode;

        } else {
            iconRes = R.drawable.camera_photo_mode;
        }

        // While recording, updateIcon keeps the recording image, so a new mode icon only shows
        // once the state returns to ready.
        updateIcon();
    }

    public void setState(@CameraState int state) {
        this.state = state;

        updateIcon();
    }
}
