/*
 * Shows a captured document photo with an optional alert and lets the user either retake it or
 * accept it. Each choice is tracked, and so is the time the page is visible. Accepting returns the
 * image uri as the result intent's data, while retaking simply finishes.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.databinding.DocumentImagePreviewBinding

class DocumentImagePreviewActivity : BaseBindingActivity<DocumentImagePreviewBinding>() {

    private var imageUri: Uri? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Required extra; the !! throws when the activity is started without it.
        val imageFilePath = intent.getParcelableExtra<Uri>(KEY_IMAGE_FILE_PATH)!!
        imageUri = imageFilePath
        val alertText = intent.getStringExtra(KEY_ALERT_TEXT)
        // createIntent always supplies alert text, so the layout's own text only remains when the
        // activity is started some other way.
        if (alertText != null){
            binding.tvAlert.text = alertText;
        }
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        binding.btnRetake.setOnClickListener {
            EventTracker.trackEvent("retake_photo_submit")
            finish()
        }
        binding.btnConfirm.setOnClickListener {
            EventTracker.trackEvent("photo_ok_submit")
            // The uri comes back as the intent's data rather than in the extra it arrived in.
            setResult(RESULT_OK, Intent().setData(imageUri))
            finish()
        }
        binding.ivPreview.setImageURI(imageUri)
    }
    companion object {
        private const val KEY_IMAGE_FILE_PATH = "ImageFilePath"
        private const val KEY_ALERT_TEXT = "alert_text"
       fun createIntent(context: Context, imageUri: Uri, alertText: String): Intent {
            return Intent(context, DocumentImagePreviewActivity::class.java).apply {
                putExtra(KEY_IMAGE_FILE_PATH,imageUri)
                putExtra(KEY_ALERT_TEXT, alertText)
            }
       }
    }

    /**
     * Paired with trackPageEnd in onStop to time each visible period of the page.
     */
    override fun onStart() {
        super.onStart()
        EventTracker.trackPageStart()
    }

    override fun onStop() {
        super.onStop()
        EventTracker.trackPageEnd("kyc_confirm_photo_page")
    }
}
