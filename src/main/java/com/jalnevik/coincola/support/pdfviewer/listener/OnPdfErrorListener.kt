package com.jalnevik.coincola.support.pdfviewer.listener

import java.io.IOException

interface OnPdfErrorListener {
    /** The document could not be opened (for example it is password-protected). */
    fun onLoadError(e: Exception)

    /** The document could not be read or copied, or is not a PDF. */
    fun onIoError(e: IOException)

    /** A page could not be rendered. */
    fun onRenderError(e: Exception)
}
