/*
 * Clickable span that opens the URL of the URLSpan it wraps, starting a view activity from the
 * given OperationGoogleValidationActivity, and reports the tap to the analytics helper.
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

class TutorialLinkSpan extends ClickableSpan {
    final OperationGoogleValidationActivity activity;
    final URLSpan span;

    TutorialLinkSpan(final OperationGoogleValidationActivity activity, final URLSpan urlSpan) {
        this.activity = activity;
        this.span = urlSpan;
    }

    @SensorsDataInstrumented
    @Override
    public void onClick(@NonNull View widget) {
        // The wrapped span's URL is parsed as given and sent as an ACTION_VIEW intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
        activity.startActivity(intent);
        SensorsDataAutoTrackHelper.trackViewOnClick(widget);
    }
}
