package com.jalnevik.coincola.lib.utils.logger

import android.os.Process
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The log file appender behind [Logger], written in plain Kotlin after the API of Mars xlog.
 *
 * One file a day, `<prefix>_yyyyMMdd.xlog` in the log dir, plain text; past the maximum file size a day goes on in
 * `<prefix>_yyyyMMdd_1.xlog`, `_2` and so on. In async mode (mode 0) lines first go to a buffer file in the cache dir,
 * which is moved into the day's file when it grows past [BUFFER_FLUSH_SIZE], on [appenderFlush] and on [appenderClose];
 * a buffer left by a process that died is moved at the next [open]. Files older than the maximum alive time are
 * deleted at [open]. The public key is taken for the API's sake: the files are not encrypted.
 */
class Xlog {

    fun logV(tag: String, msg: String) = write(LEVEL_VERBOSE, tag, msg)

    fun logD(tag: String, msg: String) = write(LEVEL_DEBUG, tag, msg)

    fun logI(tag: String, msg: String) = write(LEVEL_INFO, tag, msg)

    fun logW(tag: String, msg: String) = write(LEVEL_WARNING, tag, msg)

    fun logE(tag: String, msg: String) = write(LEVEL_ERROR, tag, msg)

    fun logF(tag: String, msg: String) = write(LEVEL_FATAL, tag, msg)

    /**
     * Moves the buffered lines into the day's file; [isSync] false does it on the appender's own thread.
     */
    fun appenderFlush(isSync: Boolean) {
        if (isSync) flush() else ioThread.execute { flush() }
    }

    /**
     * Flushes and releases the buffer file; a later line opens it again.
     */
    fun appenderClose() {
        synchronized(lock) {
            flush()
            buffer?.close()
            buffer = null
        }
    }

    companion object {
        private const val LEVEL_VERBOSE = 0
        private const val LEVEL_DEBUG = 1
        private const val LEVEL_INFO = 2
        private const val LEVEL_WARNING = 3
        private const val LEVEL_ERROR = 4
        private const val LEVEL_FATAL = 5
        private const val MODE_ASYNC = 0
        private const val LEVEL_TAGS = "VDIWEF"
        private const val BUFFER_FLUSH_SIZE = 50 * 1024L

        private val lock = Any()
        private val ioThread = Executors.newSingleThreadExecutor()

        private var level = LEVEL_INFO
        private var async = true
        private var logDir: File? = null
        private var cacheDir: File? = null
        private var prefix = "xlog"
        private var maxAliveTime = 10 * 24 * 60 * 60 * 1000L
        private var maxFileSize = 0L
        private var consoleLogOpen = false
        private var buffer: FileOutputStream? = null

        /**
         * Starts appending lines of [level] and above (0 verbose … 5 fatal) to files under [logDir]; [mode] 0 buffers
         * them in [cacheDir] first, 1 writes each line at once.
         */
        @JvmStatic
        fun open(level: Int, mode: Int, cacheDir: String, logDir: String, prefix: String, pubKey: String) {
            synchronized(lock) {
                flush()
                buffer?.close()
                buffer = null
                this.level = level
                this.async = mode == MODE_ASYNC
                this.cacheDir = File(cacheDir).apply { mkdirs() }
                this.logDir = File(logDir).apply { mkdirs() }
                this.prefix = prefix
                val deadline = System.currentTimeMillis() - maxAliveTime
                listOf(this.logDir!!, this.cacheDir!!).forEach { dir ->
                    dir.listFiles()?.filter { it.isFile && it.lastModified() < deadline }?.forEach { it.delete() }
                }
                flush()
            }
        }

        @JvmStatic
        fun setMaxAliveTime(ms: Long) {
            maxAliveTime = ms
        }

        /**
         * The size past which a day goes on in a new file; 0 keeps one file a day.
         */
        @JvmStatic
        fun setMaxFileSize(bytes: Long) {
            maxFileSize = bytes
        }

        @JvmStatic
        fun setConsoleLogOpen(open: Boolean) {
            consoleLogOpen = open
        }

        private fun bufferFile() = File(cacheDir, "$prefix.mmap")

        private fun write(level: Int, tag: String, msg: String) {
            if (level < this.level) return
            if (consoleLogOpen) Log.println(Log.VERBOSE + level, tag, msg)
            val dir = logDir ?: return
            val now = System.currentTimeMillis()
            val line = "[${LEVEL_TAGS[level]}][${timeFormat().format(Date(now))}][${Process.myPid()}, " +
                    "${Thread.currentThread().id}][$tag]$msg\n"
            synchronized(lock) {
                if (!async) {
                    logFile(dir, now).appendText(line)
                    return
                }
                val out = buffer ?: FileOutputStream(bufferFile(), true).also { buffer = it }
                out.write(line.toByteArray())
                if (out.channel.size() >= BUFFER_FLUSH_SIZE) flush()
            }
        }

        private fun flush() {
            synchronized(lock) {
                val dir = logDir ?: return
                val file = bufferFile()
                if (!file.exists() || file.length() == 0L) return
                logFile(dir, System.currentTimeMillis()).appendBytes(file.readBytes())
                buffer?.channel?.truncate(0) ?: file.delete()
            }
        }

        /**
         * Today's file, or its first continuation that is still under the maximum size.
         */
        private fun logFile(dir: File, now: Long): File {
            val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
            var file = File(dir, "${prefix}_$day.xlog")
            var index = 0
            while (maxFileSize > 0 && file.length() >= maxFileSize) {
                file = File(dir, "${prefix}_${day}_${++index}.xlog")
            }
            return file
        }

        private fun timeFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    }
}
