package com.jalnevik.coincola.presenter

import android.content.Context
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.lib.utils.logger.Xlog
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.request.UploadLogFileRequest
import device.DeviceUtils
import session.UserSession
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Owns the app's log files ("cc_yyyyMMdd.xlog", one a day, under the xlog dir) and sends them to
 * the server for support: each finished day once while the user is signed in, or all of them on
 * request.
 */
class LogHelper private constructor() {

    private fun prefs() = Utils.getContext().getSharedPreferences("log_helper", Context.MODE_PRIVATE)

    private fun logFiles(context: Context = Utils.getContext()): List<File> =
        File(PathManager.getXlogDir(context)).listFiles { f -> NAME.matches(f.name) }?.sortedBy { it.name }.orEmpty()

    /**
     * Forgets uploads of files that the appender has since deleted.
     */
    fun initialize(context: Context) {
        val names = logFiles(context).map { it.name }.toSet()
        val uploaded = prefs().getStringSet(KEY_UPLOADED, emptySet())!!
        prefs().edit().putStringSet(KEY_UPLOADED, uploaded.intersect(names)).apply()
    }

    /**
     * Marks the start of a signed-in session in the log.
     */
    fun prepare() {
        Logger.i("cc-log", "session of user %s", UserSession.getInstance().getUserId())
        xlog?.appenderFlush(true)
    }

    /**
     * Uploads the days before today that have not been sent yet.
     */
    fun syncLog() {
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val uploaded = prefs().getStringSet(KEY_UPLOADED, emptySet())!!
        logFiles().filter { it.name !in uploaded && !it.name.startsWith("cc_$today") }.forEach { file ->
            if (upload(file)) {
                val done = prefs().getStringSet(KEY_UPLOADED, emptySet())!! + file.name
                prefs().edit().putStringSet(KEY_UPLOADED, done).apply()
            }
        }
    }

    /**
     * Uploads every log file, today's included.
     */
    fun uploadLogs() {
        xlog?.appenderFlush(true)
        logFiles().forEach { upload(it) }
    }

    private fun upload(file: File): Boolean {
        val request = UploadLogFileRequest()
        request.uuid = DeviceUtils.getDeviceId()
        request.username = UserSession.getInstance().getUsername()
        request.date = file.name.substring(3, 11)
        request.log_file = file.absolutePath
        return try {
            RetrofitClient.instance.uploadApi.uploadLog(request.buildRequestBody(), null).blockingGet().success
        } catch (e: Exception) {
            Logger.w("cc-log", "upload %s failed: %s", file.name, e.message)
            false
        }
    }

    companion object {
        private const val KEY_UPLOADED = "uploaded"
        private val NAME = Regex("cc_\\d{8}(_\\d+)?\\.xlog")

        /**
         * The file appender the Application opens at start; null before that.
         */
        @JvmField
        var xlog: Xlog? = null

        private val instance = LogHelper()

        @JvmStatic
        fun getInstance(): LogHelper = instance
    }
}
