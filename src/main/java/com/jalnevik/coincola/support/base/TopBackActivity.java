/*
 * Adds a title bar to every content view. The content is placed below a TitleView in a vertical
 * LinearLayout, and the title's back button finishes the activity. The content is then wrapped by
 * StatefulLayout. BaseBindingActivity passes its binding root to setContentView(View), so
 * subclasses get the title bar without extra calls.
 */
package com.jalnevik.coincola.support.base;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.jalnevik.coincola.support.view.StatefulLayout;
import com.jalnevik.coincola.view.TitleView;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

@SuppressLint("Registered")
public class TopBackActivity<VB extends ViewBinding> extends BaseBindingActivity<VB> {

    protected TitleView titleView;
    protected StatefulLayout statefulWrapper;

    @SensorsDataInstrumented
    private void onBackClicked(View v) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void setContentView(int layoutResId) {
        // Both overloads end in setContentView(View), so layout ids and views are wrapped the same
        // way.
        View root = LayoutInflater.from(this).inflate(layoutResId, null);
        setContentView(root);
    }

    @Override
    public void setContentView(View contentView) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TitleView(this);
        titleView.setOnBackClickListener(this::onBackClicked);
        linearLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The content fills the width under the title bar.
        linearLayout.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Calling super sets the wrapper as the real content. Calling this class's overload would
        // wrap again without end.
        super.setContentView(linearLayout);
        // This runs after the content has a parent in the hierarchy. statefulWrapper stays null
        // until setContentView is called.
        statefulWrapper = StatefulLayout.wrapContentView(contentView);
    }
}
