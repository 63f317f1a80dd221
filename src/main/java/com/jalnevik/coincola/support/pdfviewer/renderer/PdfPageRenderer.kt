package com.jalnevik.coincola.support.pdfviewer.renderer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.jalnevik.coincola.support.pdfviewer.config.PdfQuality
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Renders one page of [pdfFile] at a time on [dispatcher], into a white bitmap [quality] wide that
 * keeps the page's aspect ratio. Each call opens and closes the document.
 */
class PdfPageRenderer(
    private val pdfFile: File,
    private val quality: PdfQuality,
    private val dispatcher: CoroutineDispatcher,
) {
    /** [page] is 0-based; an unreadable file or a page out of range gives a failure. */
    suspend fun render(page: Int): Result<Bitmap> = withContext(dispatcher) {
        runCatching {
            ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    renderer.openPage(page).use { pdfPage ->
                        val width = quality.width
                        val height = (width.toLong() * pdfPage.height / pdfPage.width).toInt()
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                            // Pages render onto a transparent bitmap; paper is white.
                            it.eraseColor(Color.WHITE)
                            pdfPage.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                }
            }
        }
    }
}
