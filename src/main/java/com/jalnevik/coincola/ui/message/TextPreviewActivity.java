/*
 * Shows one string on its own screen with selectable text, and closes with a fade when the
 * background is tapped. Callers build the launch Intent with createIntent, which stores the text
 * under the same extra key that onCreate reads back. The finish override adds the fade, so the
 * root tap, which calls finish, also closes with it.
 */
package com.jalnevik.coincola.ui.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.support.base.BaseActivity;
import com.jalnevik.coincola.support.selectable.SelectableTextHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class TextPreviewActivity extends BaseActivity {
    /**
     * Extra key shared by createIntent and onCreate. Changing only one of them makes onCreate read
     * null and show an empty view.
     */
    private static final String EXTRA_TEXT = "text";

    public static Intent createIntent(Context context, String text) {
        Intent intent = new Intent(context, TextPreviewActivity.class);
        intent.putExtra(EXTRA_TEXT, text);
        return intent;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the fade pair replaces the default exit transition for this
        // screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_preview);

        // Null when the Intent did not come from createIntent. setText then shows nothing rather
        // than failing.
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        TextView textView = findViewById(R.id.tv_text);
        textView.setText(text);

        // Replaces plain display with a selection helper that draws highlight and cursor colours
        // taken from resources. Show attaches it to the already filled text view.
        new SelectableTextHelper.Builder(textView)
                .setSelectedColor(getResources().getColor(R.color.blue_text_select))
                .setCursorColor(getResources().getColor(R.color.colorPrimary))
                .setHandleRadius(20f)
                .show();

        // A tap anywhere on the root view closes the screen.
        findViewById(R.id.root_view).setOnClickListener(this::onRootClick);
    }

    @SensorsDataInstrumented
    private void onRootClick(View v) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
