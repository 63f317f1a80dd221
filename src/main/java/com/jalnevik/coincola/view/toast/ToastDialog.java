/*
 * A Dialog styled as a toast: a small window near the bottom of the screen that shows the message
 * through toast_layout. All window setup happens in onCreate, which runs on the first show, so the
 * text given to the constructor is what appears.
 */
package com.jalnevik.coincola.view.toast;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalnevik.coincola.R;

public class ToastDialog extends Dialog {

    private String text;

    public ToastDialog(@NonNull Context context, String text) {
        super(context, R.style.AppTheme_Dialog_Toast);
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, which window features must precede.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 120 dp converted to pixels for this display. With BOTTOM gravity, y is the gap from the
        // bottom edge, for example 360 px at density 3.
        params.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getContext().getResources().getDisplayMetrics());
        params.gravity = Gravity.BOTTOM;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.setTitle("Toast");
        // Assigning replaces any default flags. NOT_TOUCHABLE lets touches reach the activity
        // below, NOT_FOCUSABLE leaves keyboard focus there, and KEEP_SCREEN_ON holds the screen
        // awake while the dialog is shown.
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        window.setAttributes(params);

        setCanceledOnTouchOutside(false);

        setContentView(R.layout.toast_layout);

        TextView textView = findViewById(R.id.tv_message);
        textView.setText(text);
    }
}
