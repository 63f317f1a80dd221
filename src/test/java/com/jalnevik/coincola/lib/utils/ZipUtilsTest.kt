package com.jalnevik.coincola.lib.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ZipUtilsTest {

    /** UpdateConfigWorker: the downloaded zip is unzipped into the download dir and its JSON checked by MD5. */
    @Test
    fun configZipUnzipsToItsJsonWithTheServersMd5() {
        PathManager.initCacheDir(RuntimeEnvironment.getApplication())
        val download = File(PathManager.getDownloadPath())
        val json = """{"platform_global":{"md5":"x"}}"""
        val zip = File(download, "config_list.json.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("config_list.json"))
            out.write(json.toByteArray())
            out.putNextEntry(ZipEntry("../escaped.json"))
            out.write("{}".toByteArray())
        }

        val files = ZipUtils.unzipFile(zip, download)

        assertEquals(listOf(File(download, "config_list.json")), files)
        assertFalse(File(download.parentFile, "escaped.json").exists())
        val md5 = MessageDigest.getInstance("MD5").digest(json.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(md5, FileUtils.getFileMD5(files[0]))
    }
}
