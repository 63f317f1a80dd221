/*
 * Writes a zip by hand with two entries, one named with a leading "../" and one inside hybrid/,
 * then unzips it into cacheDir/unzip. The test expects ZipUtils.unzipFile to return only the inner
 * file and to write nothing next to the target folder.
 */
package com.jalnevik.coincola.lib.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ZipUtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun entryThatClimbsOutOfTheFolderIsSkipped() {
        val dest = File(context.cacheDir, "unzip")
        val zip = File(context.cacheDir, "bad.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("../escaped.json"))
            out.write("{}".toByteArray())
            out.putNextEntry(ZipEntry("hybrid/index.html"))
            out.write("<html/>".toByteArray())
        }

        assertEquals(listOf(File(dest, "hybrid/index.html")), ZipUtils.unzipFile(zip, dest))
        assertFalse(File(context.cacheDir, "escaped.json").exists())
    }
}
