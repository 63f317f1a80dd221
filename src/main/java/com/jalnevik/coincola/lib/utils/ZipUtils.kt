package com.jalnevik.coincola.lib.utils

import android.content.Context
import com.jalnevik.coincola.lib.utils.logger.Logger
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Zip extraction and copies out of the apk's assets.
 */
object ZipUtils {

    /**
     * Extracts every entry of the zip into destDir, replacing files of the same name, and returns the files and folders
     * written. Entries whose names climb out of destDir ("../") are skipped.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun unzipFile(zipFile: File?, destDir: File): List<File> {
        val files = ArrayList<File>()
        if (zipFile == null) return files
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                val name = entry.name
                if (name.contains("../")) {
                    Logger.e("ZipUtils", "entryName: %s is dangerous!", name)
                    continue
                }
                val file = File(destDir, name)
                files.add(file)
                if (entry.isDirectory) {
                    if (!file.isDirectory && !file.mkdirs()) throw IOException("Can't create folder $file")
                } else {
                    file.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        return files
    }

    /**
     * Copies the asset at assetPath (e.g. "hybrid/home.zip") to the file destPath.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFromAssetsToInternalStorage(context: Context, assetPath: String, destPath: String) {
        val dest = File(destPath)
        dest.parentFile?.mkdirs()
        context.assets.open(assetPath).use { input -> dest.outputStream().use { input.copyTo(it) } }
    }
}
