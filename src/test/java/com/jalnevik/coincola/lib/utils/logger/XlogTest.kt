/*
 * Opens the Xlog appender as the app does and follows lines written through the Logger facade.
 * They go to the day file cc_<yyyyMMdd>.xlog only after a flush, lines below the open level are
 * dropped, and a buffer left unflushed reaches the day file at the next open. The second test
 * expects open to delete day files older than the alive time, and expects writing past the size
 * limit to continue in a file with the suffix _1. Each test must call openAsInApp before any
 * Logger call, because Logger.setLogImp installs the Xlog instance those calls go to.
 */
package com.jalnevik.coincola.lib.utils.logger

import com.jalnevik.coincola.lib.utils.PathManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class XlogTest {

    private val context = RuntimeEnvironment.getApplication()
    private val logDir = File(PathManager.getXlogDir(context))
    private val cacheDir = PathManager.getXlogCacheDir(context)
    /**
     * Formatted with Locale.US so the date in the expected file name has ASCII digits whatever the
     * default locale is.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /** As ColaApplication opens it: async, info level in a release build, 15 days, 1 MiB. */
    private fun openAsInApp(mode: Int = 0) {
        // 15 days in milliseconds: 15 × 86,400,000 = 1,296,000,000.
        Xlog.setMaxAliveTime(15 * 24 * 60 * 60 * 1000L)
        Xlog.setMaxFileSize(1024 * 1024L)
        Xlog.open(2, mode, cacheDir, logDir.path, "cc", "YOUR_XLOG_PUBLIC_KEY")
        Logger.setLogImp(Xlog())
    }

    @Test
    fun linesReachTheDayFileThatUploadLogActivityPicks() {
        openAsInApp()
        val dayFile = File(logDir, "cc_$today.xlog")
        // Open moved what the Application logged at start into the day file; start without it.
        dayFile.delete()
        Logger.i("cc-test", "module(%s) version:%d", "hybrid", 3)
        Logger.d("cc-test", "below the level")
        // Nothing has been flushed yet, so the day file deleted above is expected to still be
        // missing.
        assertFalse(dayFile.exists())

        // This flush puts the info line on disk, so the file can be read straight after it.
        Xlog().appenderFlush(true)
        val text = dayFile.readText()
        assertTrue(text.contains("[I]") && text.contains("[cc-test]module(hybrid) version:3"))
        assertFalse(text.contains("below the level"))

        // A buffer left by a process that died reaches the day file at the next open.
        Logger.w("cc-test", "before the crash")
        // Opening again without a flush acts as the next process start; the unflushed warning must
        // come through it.
        openAsInApp()
        assertTrue(dayFile.readText().contains("before the crash"))
    }

    @Test
    fun fullDayFileRollsOverAndOldFilesExpire() {
        // mkdirs is needed because no open has run yet in this test, so the folder may not exist.
        val old = File(logDir.apply { mkdirs() }, "cc_20200101.xlog").apply { writeText("old") }
        // 16 days old, past the 15-day alive time, so open deletes it; the 14-day-old file stays.
        old.setLastModified(System.currentTimeMillis() - 16 * 24 * 60 * 60 * 1000L)
        val recent = File(logDir, "cc_20200102.xlog").apply { writeText("recent") }
        recent.setLastModified(System.currentTimeMillis() - 14 * 24 * 60 * 60 * 1000L)
        // The two aged files are created before the open, because the test expects the expiry to
        // happen during open.
        openAsInApp(mode = 1)
        assertFalse(old.exists())
        assertTrue(recent.exists())

        // Each line is 64 × 1024 bytes, so 16 lines reach 1,048,576 bytes, the 1 MiB limit; the
        // 17th line goes into the _1 file, which then holds that one line.
        val line = "x".repeat(64 * 1024)
        repeat(17) { Logger.e("cc-test", line) }
        val first = File(logDir, "cc_$today.xlog")
        val second = File(logDir, "cc_${today}_1.xlog")
        assertTrue(first.length() >= 1024 * 1024)
        assertEquals(1, second.readLines().size)
    }
}
