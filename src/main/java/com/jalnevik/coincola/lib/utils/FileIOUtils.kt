package com.jalnevik.coincola.lib.utils

import java.io.File

/**
 * Whole-file reads and writes.
 */
object FileIOUtils {

    /**
     * Replaces the file's content with the text (UTF-8), creating its folder; false when it can't be written.
     */
    @JvmStatic
    fun writeFileFromString(file: File, content: String?): Boolean {
        if (content == null) return false
        return try {
            file.parentFile?.mkdirs()
            file.writeText(content)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * All the file's bytes, null when it can't be read.
     */
    @JvmStatic
    fun readFile2BytesByStream(file: File): ByteArray? = try {
        file.inputStream().use { it.readBytes() }
    } catch (e: Exception) {
        null
    }
}
