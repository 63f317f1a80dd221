/*
 * Previews an uploaded proof file in a centered dialog, drawing PDFs through PdfViewer and
 * anything else as a zoomable image. create stores the Uri and type in the arguments, and onCreate
 * reads them back. onCreateView inflates the binding, and onViewCreated picks the renderer by type
 * and adds it to flContent. onStart sizes the window to the screen width minus 48dp, and the
 * listener classes only log page changes and errors.
 */
package com.jalnevik.coincola.ui.account.kyc.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.github.chrisbanes.photoview.PhotoView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.support.pdfviewer.PdfViewer
import com.jalnevik.coincola.databinding.ProofPreviewBinding
import kotlinx.coroutines.Dispatchers
import com.jalnevik.coincola.support.pdfviewer.config.PdfQuality
import com.jalnevik.coincola.support.pdfviewer.listener.OnPageProgressListener
import com.jalnevik.coincola.support.pdfviewer.listener.OnPdfErrorListener
import java.io.IOException

class ProofPreviewDialog : AppCompatDialogFragment() {
    private lateinit var fileUri: Uri
    private lateinit var fileType: String

    /**
     * Non-null only between onCreateView and onDestroyView; the !! uses below rely on being called
     * inside that span.
     */
    private var binding: ProofPreviewBinding? = null

    companion object {
        private const val EXTRA_FILE_URI = "file_uri"
        private const val EXTRA_FILE_TYPE = "file_type"

        fun create(fileUri: Uri, fileType: String) = ProofPreviewDialog().apply {
            arguments = Bundle().apply {
                putParcelable(EXTRA_FILE_URI, fileUri)
                putString(EXTRA_FILE_TYPE, fileType)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values are required; create always supplies them, and a missing one throws here.
        fileUri = requireArguments().getParcelable(EXTRA_FILE_URI)!!
        fileType = requireArguments().getString(EXTRA_FILE_TYPE)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = ProofPreviewBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Returns early when there is no dialog window; the attributes copy is written back so
        // that the new gravity and size take effect.
        val window = dialog?.window ?: return
        val windowParams = window.attributes
        windowParams.gravity = Gravity.CENTER
        windowParams.width = SystemUtils.getScreenDisplayWidth(requireContext()) -
                SystemUtils.dip2px(48F)
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = windowParams

        // 设置原生的背景透明
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.close.setOnClickListener { dismiss() }

        // The type must equal "PDF" exactly; any other value, including lower case, falls to the
        // image branch.
        if (fileType == "PDF") {
            (binding!!.flContent.layoutParams as ConstraintLayout.LayoutParams).apply {
                // Fixes the content box at 327 wide to 490 high; with MATCH_CONSTRAINT the height
                // follows the width, so a 654 px width gives 980 px.
                dimensionRatio = "327:490"
                height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            }.run { binding!!.flContent.layoutParams = this }
            binding!!.flContent.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))

            // The viewer draws into flContent, ties its work to the fragment's lifecycleScope and
            // uses Dispatchers.IO. It renders pages at the 1080 quality setting, fitted to width,
            // with zoom up to 3x.
            PdfViewer.Builder(binding!!.flContent, lifecycleScope)
                .quality(PdfQuality.QUALITY_1080)
                .fitWidth(true)
                .maxZoom(3F)
                .pageProgressListener(PageProgressListener())
                .errorListener(ErrorListener())
                .dispatcher(Dispatchers.IO)
                .build()
                .load(fileUri)
        } else {
            val photoView = PhotoView(requireContext()).apply {
                val contentWidth = SystemUtils.getScreenDisplayWidth(requireContext()) - SystemUtils.dip2px(48F)
                // Caps the image at the same 327:490 shape as the PDF box: a 1000 px content width
                // gives 1000 / 0.667 ≈ 1498 px, and adjustViewBounds keeps the image's aspect
                // ratio within that cap.
                val height = contentWidth / (327F / 490F)
                maxHeight = height.toInt()
                adjustViewBounds = true
                setImageURI(fileUri)
            }
            binding!!.flContent.addView(photoView)
        }
    }

    class PageProgressListener : OnPageProgressListener {
        override fun onPageChanged(page: Int, total: Int) {
            Logger.d("Tag", "total = $total   page = $page")
        }
    }

    class ErrorListener : OnPdfErrorListener {
        override fun onLoadError(e: Exception) {
            e.printStackTrace()
            Logger.e("Tag", e.message)
        }

        override fun onIoError(e: IOException) {
            e.printStackTrace()
            Logger.e("Tag", e.message)
        }

        override fun onRenderError(e: Exception) {
            e.printStackTrace()
            Logger.e("Tag", e.message)
        }
    }
}
