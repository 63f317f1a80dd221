/*
 * Lets the user pick photos of a document's sides from the gallery and sends them in one upload
 * request. The requirements passed in the intent decide whether a back side is asked for; each
 * picker result updates front or back, and refresh enables the upload button only when every
 * needed side is set. A successful response with data becomes the activity's result; any other
 * outcome shows a toast and keeps the screen open.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.CertTypeRequired
import com.jalnevik.coincola.databinding.ActivityKycUploadFrontBinding
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.kyc.UploadDocumentRequest
import com.jalnevik.coincola.support.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * KYC level 1, the manual way: photos of the document's sides (the back only when the type has
 * one) from the gallery, uploaded together. The result is the review task's new state.
 */
class UploadFrontActivity : BaseActivity() {

    private lateinit var binding: ActivityKycUploadFrontBinding
    /**
     * Read from the intent in onCreate, where the !! makes a missing extra throw.
     */
    private lateinit var required: CertTypeRequired
    private var front: Uri? = null
    private var back: Uri? = null

    /**
     * A cancelled pick gives null and keeps the earlier choice.
     */
    private val pickFront = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) front = uri
        refresh()
    }
    private val pickBack = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) back = uri
        refresh()
    }

    /**
     * Read only after required is set in onCreate.
     */
    private val needsBack get() = "BACK" in required.cert_style_required

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        required = intent.getParcelableExtra(EXTRA_REQUIRED)!!
        binding = ActivityKycUploadFrontBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.kyc_upload_photos)
        binding.descText.text = required.cert_type.sub_type?.value ?: required.cert_type.value
        binding.backButton.visibility = if (needsBack) View.VISIBLE else View.GONE
        binding.frontButton.setOnClickListener { pickFront.launch("image/*") }
        binding.backButton.setOnClickListener { pickBack.launch("image/*") }
        binding.uploadButton.setOnClickListener { upload() }
        refresh()
    }

    private fun refresh() {
        binding.frontButton.isSelected = front != null
        binding.backButton.isSelected = back != null
        // Upload needs the front, and also the back when the type requires one.
        binding.uploadButton.isEnabled = front != null && (back != null || !needsBack)
    }

    private fun upload() {
        val request = UploadDocumentRequest(
            required.country_code, required.cert_type.key, front!!, back, required.cert_type.sub_type?.key
        )
        lifecycleScope.launch {
            showLoadingDialog()
            // The call runs on the IO dispatcher and any exception becomes a failed Result, so the
            // loading dialog is dismissed in both cases.
            val result = runCatching { withContext(Dispatchers.IO) { RetrofitClient.instance.kycApi.uploadDocument(request.buildRequestBody()) } }
            dismissLoadingDialog()
            result.onSuccess { response ->
                if (response.success && response.data != null) {
                    setResult(RESULT_OK, Intent().putExtra(TaskStateContract.EXTRA_TASK_STATE, response.data))
                    finish()
                } else {
                    showToast(response.message)
                }
            }.onFailure { showToast(it.message ?: it.toString()) }
        }
    }

    companion object {
        private const val EXTRA_REQUIRED = "cert_type_required"

        fun createIntent(context: Context, required: CertTypeRequired): Intent =
            Intent(context, UploadFrontActivity::class.java).putExtra(EXTRA_REQUIRED, required)
    }
}
