/*
 * Crops an image given by an input URI into a square result and writes it to an output URI.
 * newIntent packs both URIs. onCreate first sets up the crop view and then reads the extras to
 * load the image. Saving calls cropAndSave, which returns RESULT_OK with the output URI. Load or
 * crop failures return RESULT_ERROR_CODE with the Throwable under EXTRA_ERROR, and onDestroy
 * releases the crop view.
 */
package com.jalnevik.coincola.ui.account.pic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnevik.coincola.lib.widget.crop.callback.CropCallback;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.widget.crop.GestureCropImageView;
import com.jalnevik.coincola.lib.widget.crop.TransformImageView;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import com.jalnevik.coincola.databinding.CropImageActivityBinding;

public class CropImageActivity extends BaseBindingActivity<CropImageActivityBinding> {
    public static final String EXTRA_INPUT_URI = "InputUri";
    public static final String EXTRA_ERROR = "Error";
    public static final String EXTRA_OUTPUT_URI = "OutputUri";
    /**
     * Compression quality passed to the crop call, on a 0 to 100 scale.
     */
    public static final int JPEG_QUALITY = 90;
    /**
     * A custom result code kept apart from RESULT_OK and RESULT_CANCELED, so callers can tell an
     * error from a cancel.
     */
    public static final int RESULT_ERROR_CODE = 96;

    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private CropImageActivityBinding binding;

    private GestureCropImageView cropImageView;
    private final Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;

    /**
     * Adds the confirm button to the title bar and sets up the crop view: zoom allowed, rotation
     * off, 1:1 ratio.
     */
    private void setupCropView() {
        binding.titleBar.getTitleRightText().setVisibility(View.VISIBLE);
        binding.titleBar.getTitleRightText().setText(R.string.sure);
        binding.titleBar.getTitleRightText().setOnClickListener(this::onSaveClick);

        cropImageView = binding.cropView.getCropImageView();
        // transformListener is a field initializer, so it is already set even though it is
        // declared further down.
        cropImageView.setTransformImageListener(transformListener);

        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(false);

        cropImageView.setTargetAspectRatio(1.0f);
        // The saved image is limited to 120 by 120 pixels; with a 1.0 aspect ratio the result is
        // square.
        cropImageView.setMaxResultImageSizeX(120);
        cropImageView.setMaxResultImageSizeY(120);
    }

    @SensorsDataInstrumented
    private void onSaveClick(View view) {
        cropAndSave();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public static Intent newIntent(Context context, Uri sourceUri, Uri destinationUri) {
        Intent intent = new Intent(context, CropImageActivity.class);
        intent.putExtra(CropImageActivity.EXTRA_INPUT_URI, sourceUri);
        intent.putExtra(CropImageActivity.EXTRA_OUTPUT_URI, destinationUri);
        return intent;
    }

    /**
     * Both URIs are required. If either is missing, or loading throws, the activity sets an error
     * result and closes.
     */
    private void readIntentExtras(@androidx.annotation.NonNull Intent intent) {
        Uri inputUri = intent.getParcelableExtra(EXTRA_INPUT_URI);
        Uri outputUri = intent.getParcelableExtra(EXTRA_OUTPUT_URI);

        if (inputUri != null && outputUri != null) {
            try {
                // Depends on setupCropView having set cropImageView; onCreate calls it first.
                cropImageView.setImageUri(inputUri, outputUri);
            } catch (Exception e) {
                setErrorResult(e);
                finish();
            }
        } else {
            setErrorResult(new NullPointerException("Uri is null"));
            finish();
        }
    }

    private void setErrorResult(Throwable throwable) {
        // The Throwable is put into the result intent under EXTRA_ERROR.
        setResult(RESULT_ERROR_CODE, new Intent().putExtra(EXTRA_ERROR, throwable));
    }

    /**
     * Crops with the fixed JPEG format and quality, then returns the saved URI or an error result.
     * Either way the loading dialog is dismissed and the activity finishes.
     */
    protected void cropAndSave() {
        showLoadingDialog();
        cropImageView.cropAndSaveImage(compressFormat, JPEG_QUALITY, new CropCallback() {
            @Override
            public void onCropSuccess(@androidx.annotation.NonNull final Uri resultUri, final int offsetX, final int offsetY, final int imageWidth, final int imageHeight) {
                dismissLoadingDialog();
                setResultUri(resultUri, cropImageView.getTargetAspectRatio(), offsetX, offsetY, imageWidth, imageHeight);
                finish();
            }

            @Override
            public void onCropFailure(@androidx.annotation.NonNull final Throwable t) {
                dismissLoadingDialog();
                setErrorResult(t);
                t.printStackTrace();
                finish();
            }
        });
    }

    /**
     * Only the URI goes into the result intent; the aspect ratio, offsets and size passed in are
     * not added.
     */
    protected void setResultUri(Uri uri, float resultAspectRatio, int offsetX, int offsetY, int imageWidth, int imageHeight) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT_URI, uri));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();

        final Intent intent = getIntent();

        // Must run before readIntentExtras, which uses cropImageView.
        setupCropView();
        readIntentExtras(intent);
    }

    private final TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onLoadComplete() {
            // Fades the crop view to full opacity over 300 ms once the image has loaded.
            binding.cropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
        }

        @Override
        public void onScale(float currentScale) {
        }

        @Override
        public void onRotate(float currentAngle) {
        }

        // A load failure closes the screen with the same error result that a crop failure gives.
        @Override
        public void onLoadFailure(@androidx.annotation.NonNull Exception e) {
            setErrorResult(e);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers the case where onCreate did not reach setupCropView; setting it to
        // null afterwards blocks any use after release.
        if (cropImageView != null) {
            cropImageView.release();
            cropImageView = null;
        }
    }
}
