package com.jalnevik.coincola.support.pdfviewer.listener

interface OnPageProgressListener {
    /** [page] is the 0-based index of the page in view, out of [total] pages. */
    fun onPageChanged(page: Int, total: Int)
}
