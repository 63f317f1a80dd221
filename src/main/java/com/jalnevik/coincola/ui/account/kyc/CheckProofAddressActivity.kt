/*
 * Lets the user review a proof-of-address file, either an image or the first page of a PDF, before
 * confirming it. onCreate reads the file and customer details from the intent. showPreview, also
 * called by both pickers, stores the current file and switches between the loading, failed and
 * zoomable preview states. PDF pages render in a coroutine that is cancelled whenever a new file
 * is chosen. Confirming returns the chosen uri and type to the caller under the same extra keys
 * used to start the activity.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toUri
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.support.pdfviewer.decoder.PdfDecoder
import com.jalnevik.coincola.support.pdfviewer.renderer.PdfPageRenderer
import com.jalnevik.coincola.ui.account.kyc.dialog.ProofPreviewDialog
import com.jalnevik.coincola.databinding.CheckProofAddressBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import com.jalnevik.coincola.support.pdfviewer.config.PdfQuality

class CheckProofAddressActivity : BaseBindingActivityKT<CheckProofAddressBinding>() {

    /**
     * Set by showPreview, which onCreate calls before wiring the buttons that read these fields.
     */
    private lateinit var fileUri: Uri
    private lateinit var fileType: String
    private var customerName: String? = null
    private var customerAddress: String? = null
    /**
     * The PDF render in flight, kept so that a newer selection can cancel it.
     */
    private var renderJob: Job? = null

    /**
     * Reselect only launches this picker when fileType is PDF, so the current type is passed on
     * unchanged; a result without a uri leaves the preview as it was.
     */
    private val documentPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
        result?.data?.data?.let { uri ->
            showPreview(uri, fileType)
        }
    }

    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            showPreview(it, fileType)
        }
    }


    /**
     * The zoom button stays hidden until a preview is actually displayed.
     */
    private fun showPreview(uri: Uri, fileType: String) {
        this.fileUri = uri
        this.fileType = fileType
        getBinding().ivPreviewZoom.visibility = View.GONE
        // Anything other than the exact string PDF is treated as an image and shown straight from
        // the uri.
        if (fileType == "PDF") {
            getBinding().laLoading.visibility = View.VISIBLE
            getBinding().laFailed.visibility = View.GONE
            loadPdfPreview(uri)
        } else {
            getBinding().ivPreview.setImageURI(uri)
            getBinding().ivPreviewZoom.visibility = View.VISIBLE
            getBinding().laLoading.visibility = View.GONE
            getBinding().laFailed.visibility = View.GONE
        }
    }

    private fun loadPdfPreview(uri: Uri) {
        // Cancelling the previous job keeps an older, slower render from overwriting the preview
        // of a newer file.
        renderJob?.cancel()
        renderJob = lifecycleScope.launch {
            val pdfFile = PdfDecoder.decode(this@CheckProofAddressActivity, uri)
            val result = PdfPageRenderer(
                pdfFile = pdfFile,
                quality = PdfQuality.QUALITY_1080,
                dispatcher = Dispatchers.IO
            ).render(0)
            // Throws if the job was cancelled during rendering, so a stale bitmap is never shown;
            // lifecycleScope also cancels the job when the activity is destroyed.
            ensureActive()
            if (result.isSuccess) {
                val bitmap = result.getOrThrow()
                getBinding().ivPreview.setImageBitmap(bitmap)
                getBinding().ivPreviewZoom.visibility = View.VISIBLE
                getBinding().laLoading.visibility = View.GONE
                getBinding().laFailed.visibility = View.GONE
            }
            // A failure hides the spinner and shows the failed state, with the zoom button still
            // hidden.
            result.exceptionOrNull()?.let {
                getBinding().laLoading.visibility = View.GONE
                getBinding().laFailed.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required; the !! throws if the activity is started without them.
        val initUri = intent.getParcelableExtra<Uri>(EXTRA_FILE_URI)!!
        val initFileType = intent.getStringExtra(EXTRA_FILE_TYPE)!!
        // A missing name or address is shown as --.
        customerName = intent.getStringExtra(KEY_NAME) ?: "--"
        customerAddress = intent.getStringExtra(KEY_ADDRESS) ?: "--"

        showPreview(initUri, initFileType)

        // The string is parsed as HTML, where plain line breaks would collapse, so they are turned
        // into <br> first.
        getBinding().tvRegulation.text = HtmlCompat.fromHtml(
            getString(
                R.string.kyc_upload_proof_regulation,
                customerName,
                customerAddress
            ).replace("\n", "<br>"),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        getBinding().btnReselect.setOnClickListener {
            if (fileType == "PDF") {
                //打开Download目录
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/pdf"
                    putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        "content://${
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
                        }".toUri()
                    )
                }
                documentPicker.launch(intent)
            } else {
                imagePicker.launch("image/*")
            }
        }

        // Returns whatever was last previewed, under the same keys the caller used to start this
        // activity.
        getBinding().btnConfirm.setOnClickListener {
            val intent = Intent().apply {
                putExtra(EXTRA_FILE_URI, fileUri)
                putExtra(EXTRA_FILE_TYPE, fileType)
            }
            setResult(RESULT_OK, intent)
            finish()
        }

        getBinding().ivPreviewZoom.setOnClickListener {
            ProofPreviewDialog.create(fileUri, fileType)
                .show(supportFragmentManager, "ProofPreviewDialog")
        }

        getBinding().btnBack.setOnClickListener {
            finish()
        }
    }

    companion object {
        const val EXTRA_FILE_URI = "file_uri"
        const val EXTRA_FILE_TYPE = "file_type"
        /**
         * Aliases of the public keys, so createIntent writes exactly the extras that onCreate
         * reads and the result carries back.
         */
        private const val KEY_FILE_URI = EXTRA_FILE_URI
        private const val KEY_FILE_TYPE = EXTRA_FILE_TYPE
        private const val KEY_NAME = "name"
        private const val KEY_ADDRESS = "address"

        /**
         * name and address are only put when non-null, so leaving them out ends up as -- in the
         * regulation text.
         */
        fun createIntent(
            context: Context,
            fileUri: Uri,
            fileType: String,
            name: String? = null,
            address: String? = null
        ): Intent =
            Intent(context, CheckProofAddressActivity::class.java).apply {
                putExtra(KEY_FILE_URI, fileUri)
                putExtra(KEY_FILE_TYPE, fileType)
                name?.let { putExtra(KEY_NAME, it) }
                address?.let { putExtra(KEY_ADDRESS, it) }
            }
    }
}
