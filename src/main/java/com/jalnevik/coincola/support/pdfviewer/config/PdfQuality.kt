package com.jalnevik.coincola.support.pdfviewer.config

/** How finely a page is rendered: [width] is the width of the page bitmap in pixels. */
enum class PdfQuality(val width: Int) {
    QUALITY_1080(1080),
}
