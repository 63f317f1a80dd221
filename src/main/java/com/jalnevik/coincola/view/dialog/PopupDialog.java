/*
 * Shows a promotional image in a centred, borderless dialog whose content comes from a parcelable
 * config passed through the fragment arguments. The lifecycle fixes the order of work: onCreate
 * reads the config, then onCreateView builds the views and starts an asynchronous image load.
 * Finally, onStart sizes the window to wrap its content on a transparent background. Tapping the
 * image opens the config's URI and dismisses the dialog; the close icon only dismisses it.
 * Showing, clicking and closing are each reported with the config's event name and position. The
 * remaining overrides forward lifecycle changes to the analytics helper.
 */
package com.jalnevik.coincola.view.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import coil.Coil;
import coil.request.ImageRequest;
import coil.target.Target;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.pops.PopImageBean;
import com.jalnevik.coincola.sdk.EventTracker;
import com.jalnevik.coincola.utils.UrlRouter;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class PopupDialog extends DialogFragment {
    private static final String EXTRA_POPUP_CONFIG = "PopupConfig";

    /**
     * Margin in dp kept on each side of the image; onSuccess doubles it and converts it to pixels.
     */
    private static final int MARGIN_DIP = 66;

    private ImageView ivOperationImage;
    private PopImageBean popupConfig;

    private void initView(View rootView) {
        ivOperationImage = (ImageView) rootView.findViewById(R.id.iv_operation_image);

        // The load is asynchronous, so the image view keeps its layout size until onSuccess runs.
        // onError and onStart do nothing, so a failed load leaves the view without an image while
        // the close icon still works.
        ImageRequest request = new ImageRequest.Builder(requireContext())
            .data(popupConfig.getImageFile())
            .target(new Target() {
                @Override
                public void onSuccess(@NonNull Drawable result) {
                    float width = result.getIntrinsicWidth();
                    float height = result.getIntrinsicHeight();
                    // For example, a 1080 px wide screen at density 3 gives a margin of 2 × 198 =
                    // 396 px and a target width of 684 px.
                    float margin = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                 MARGIN_DIP,
                                                                 ivOperationImage.getResources().getDisplayMetrics());
                    float target = ivOperationImage.getResources().getDisplayMetrics().widthPixels - margin;

                    ViewGroup.LayoutParams layoutParams = ivOperationImage.getLayoutParams();
                    layoutParams.width = (int) target;
                    // The height keeps the image's aspect ratio: a 600 × 400 drawable at a 684 px
                    // width becomes 456 px tall.
                    layoutParams.height = (int) (target * height / width);

                    ivOperationImage.setLayoutParams(layoutParams);
                    ivOperationImage.setImageDrawable(result);
                }

                @Override
                public void onError(@Nullable Drawable error) {
                }

                @Override
                public void onStart(@Nullable Drawable placeholder) {
                }
            }).build();
        Coil.imageLoader(requireContext()).enqueue(request);

        // Opens the configured URI with the hosting activity, records the click, then closes the
        // dialog.
        ivOperationImage.setOnClickListener(view -> {
            UrlRouter.open(getActivity(), popupConfig.uriScheme);
            EventTracker.trackPopupClick(popupConfig.eventName, popupConfig.position);
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
        ImageView ivClose = (ImageView) rootView.findViewById(R.id.iv_close);
        // Closes the dialog first and records the close event afterwards; no URI is opened.
        ivClose.setOnClickListener(view -> {
            dismiss();
            EventTracker.trackPopupClose(popupConfig.eventName, popupConfig.position);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
    }

    /**
     * The config travels in the arguments bundle, so it is restored together with the fragment
     * instead of being held only in a field.
     */
    public static PopupDialog newInstance(PopImageBean config) {
        PopupDialog fragment = new PopupDialog();
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_POPUP_CONFIG, config);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog's title area; this is requested here, before the returned view
        // becomes the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.popup_window_layout, container, false);
        initView(rootView);
        // The show event fires when the window appears, not when the view is built.
        getDialog().setOnShowListener(dialogInterface -> {
            EventTracker.trackPopupShow(popupConfig.eventName, popupConfig.position);
        });

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so popupConfig is already set when initView and the
        // click listeners use it.
        popupConfig = getArguments().getParcelable(EXTRA_POPUP_CONFIG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside the image do not dismiss the dialog, so only the two click handlers close
        // it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This override and the lifecycle overrides below only call the superclass and forward the
        // event to the analytics helper.
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window attributes are set here because the dialog window exists by onStart. Wrap-content
        // sizing lets the image's computed width decide the dialog width. The transparent
        // background hides the default dialog frame.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
