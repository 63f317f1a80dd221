package com.jalnevik.coincola.support.pdfviewer.decoder

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PdfRenderer needs a seekable file, which a content URI need not give, so the document is copied
 * to the cache first.
 */
object PdfDecoder {
    private const val CACHE_DIR = "pdf"

    /**
     * Copies the document at [uri] to a cache file and returns it. The same URI always gives the
     * same file; the copy is written under a temporary name and then renamed, so a reader of an
     * earlier copy never sees a half-written file.
     */
    suspend fun decode(ctx: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, CACHE_DIR).apply { mkdirs() }
        val target = File(dir, "doc_" + Integer.toHexString(uri.toString().hashCode()) + ".pdf")
        val temp = File.createTempFile("doc_", ".tmp", dir)
        try {
            val input = ctx.contentResolver.openInputStream(uri)
                ?: throw FileNotFoundException("Cannot open $uri")
            input.use { inp -> temp.outputStream().use { inp.copyTo(it) } }
            if (!temp.renameTo(target)) {
                throw FileNotFoundException("Cannot write $target")
            }
        } finally {
            temp.delete()
        }
        target
    }
}
