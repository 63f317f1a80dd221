/*
 * Each level method formats its message once, then sends the text either to the Xlog appender or,
 * when none is set, to android.util.Log at the matching priority. The only shared state is logImp.
 * Passing null to setLogImp sends lines back to android.util.Log. printErrStackTrace joins the
 * message and the stack trace into one error line.
 */
package com.jalnevik.coincola.lib.utils.logger

import android.os.Build
import android.util.Log

/**
 * Static log facade; messages are String.format patterns filled with args. Lines go to the [Xlog] appender once
 * [setLogImp] has set one, to android.util.Log until then.
 */
object Logger {

    /**
     * Read by every level method on each call, with no lock around it.
     */
    private var logImp: Xlog? = null

    @JvmStatic
    fun setLogImp(imp: Xlog?) {
        logImp = imp
    }

    /**
     * A null msg becomes "null". Without args the text is returned as is, so a lone "%" survives.
     * A bad pattern falls back to the text plus the args joined by ", ", e.g. "a %d" with "x"
     * gives "a %d x".
     */
    private fun format(msg: String?, args: Array<out Any?>): String =
        if (msg == null) "null" else if (args.isEmpty()) msg else try {
            String.format(msg, *args)
        } catch (e: Exception) {
            msg + " " + args.joinToString()
        }

    @JvmStatic
    fun v(tag: String, msg: String?, vararg args: Any?) {
        val text = format(msg, args)
        // The Log branch runs only when logImp is null, because the appender's method returns
        // Unit, never null.
        logImp?.logV(tag, text) ?: Log.v(tag, text)
    }

    @JvmStatic
    fun d(tag: String, msg: String?, vararg args: Any?) {
        val text = format(msg, args)
        logImp?.logD(tag, text) ?: Log.d(tag, text)
    }

    @JvmStatic
    fun i(tag: String, msg: String?, vararg args: Any?) {
        val text = format(msg, args)
        logImp?.logI(tag, text) ?: Log.i(tag, text)
    }

    @JvmStatic
    fun w(tag: String, msg: String?, vararg args: Any?) {
        val text = format(msg, args)
        logImp?.logW(tag, text) ?: Log.w(tag, text)
    }

    @JvmStatic
    fun e(tag: String, msg: String?, vararg args: Any?) {
        val text = format(msg, args)
        logImp?.logE(tag, text) ?: Log.e(tag, text)
    }

    @JvmStatic
    fun f(tag: String, msg: String?, vararg args: Any?) {
        val text = format(msg, args)
        // The fatal level has no android.util.Log priority of its own, so the console path uses
        // wtf.
        logImp?.logF(tag, text) ?: Log.wtf(tag, text)
    }

    /**
     * An error line: the formatted message, then the throwable's stack trace.
     */
    @JvmStatic
    fun printErrStackTrace(tag: String, tr: Throwable, msg: String?, vararg args: Any?) {
        // Two spaces separate the message from the trace, which Log renders over several lines.
        val text = format(msg, args) + "  " + Log.getStackTraceString(tr)
        logImp?.logE(tag, text) ?: Log.e(tag, text)
    }

    /**
     * The device and build, one line, for the head of each log.
     */
    @JvmStatic
    fun getSysInfo(): String =
        "VERSION.RELEASE:[${Build.VERSION.RELEASE}] VERSION.CODENAME:[${Build.VERSION.CODENAME}] " +
                "VERSION.INCREMENTAL:[${Build.VERSION.INCREMENTAL}] BOARD:[${Build.BOARD}] DEVICE:[${Build.DEVICE}] " +
                "DISPLAY:[${Build.DISPLAY}] FINGERPRINT:[${Build.FINGERPRINT}] HOST:[${Build.HOST}] " +
                "MANUFACTURER:[${Build.MANUFACTURER}] MODEL:[${Build.MODEL}] PRODUCT:[${Build.PRODUCT}] " +
                "TAGS:[${Build.TAGS}] TYPE:[${Build.TYPE}] USER:[${Build.USER}]"
}
