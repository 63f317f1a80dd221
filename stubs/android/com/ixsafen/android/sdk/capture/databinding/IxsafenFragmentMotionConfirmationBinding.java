// Stand-in for the identity-capture SDK's view binding of ixsafen_fragment_motion_confirmation (the SDK is not served
// by any registry; the app's own binding generator writes bindings for the app's package only).
package com.ixsafen.android.sdk.capture.databinding;

import android.view.View;
import android.widget.Button;

import androidx.viewbinding.ViewBindings;

import com.ixsafen.android.sdk.capture.R;

public final class IxsafenFragmentMotionConfirmationBinding {
    public final Button motionConfirmationUploadButton;

    private IxsafenFragmentMotionConfirmationBinding(Button motionConfirmationUploadButton) {
        this.motionConfirmationUploadButton = motionConfirmationUploadButton;
    }

    public static IxsafenFragmentMotionConfirmationBinding bind(View rootView) {
        Button button = ViewBindings.findChildViewById(rootView, R.id.motion_confirmation_upload_button);
        if (button == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(R.id.motion_confirmation_upload_button));
        }
        return new IxsafenFragmentMotionConfirmationBinding(button);
    }
}
