/*
 * Shows the captured image and lets the user accept or retake it. Confirm returns the same URI as
 * the result data with RESULT_OK. Retake finishes with no result, so the capture screen receives a
 * cancel and stays open. The URI arrives only through createIntent under a private key, and
 * onCreate requires it to be present.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.jalnevik.coincola.databinding.ActivityProofImagePreviewBinding

class ProofImagePreviewActivity : BaseBindingActivity<ActivityProofImagePreviewBinding>() {
    /**
     * Set once in onCreate and read again on confirm, so the returned URI is exactly the one
     * displayed.
     */
    private var imageUri: Uri? = null

    @SensorsDataInstrumented
    private fun onRetakeClick(activity: ProofImagePreviewActivity, view: View) {
        EventTracker.trackEvent("retake_photo_submit")
        activity.finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onConfirmClick(activity: ProofImagePreviewActivity, it: View) {
        EventTracker.trackEvent("photo_ok_submit")
        // The URI goes in as the intent's data, not as an extra, which is where handleCropResult
        // looks for it.
        activity.setResult(RESULT_OK, Intent().setData(activity.imageUri))
        activity.finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The double-bang throws if the extra is missing, so this screen must be started through
        // createIntent.
        imageUri = intent.getParcelableExtra<Parcelable>(EXTRA_IMAGE_FILE_PATH)!! as Uri
        binding.retakeButton.setOnClickListener { onRetakeClick(this, it) }
        binding.confirmButton.setOnClickListener { onConfirmClick(this, it) }
        binding.imageView.setImageURI(imageUri)
    }

    override fun onStart() {
        super.onStart()
        EventTracker.trackPageStart()
    }

    override fun onStop() {
        super.onStop()
        EventTracker.trackPageEnd("kyc_confirm_photo_page")
    }

    companion object {
        private const val EXTRA_IMAGE_FILE_PATH = "ImageFilePath"

        /**
         * Stores the Uri as a Parcelable extra, which onCreate reads back and casts to Uri.
         */
        fun createIntent(context: Context, imageUri: Uri): Intent =
            Intent(context, ProofImagePreviewActivity::class.java)
                .putExtra(EXTRA_IMAGE_FILE_PATH, imageUri)
    }
}
