package com.jalnevik.coincola.lib.utils.logger

import android.util.Log

/**
 * Static log facade; messages are String.format patterns filled with args.
 */
object Logger {

    private fun format(msg: String?, args: Array<out Any?>): String =
        if (msg == null) "null" else if (args.isEmpty()) msg else try {
            String.format(msg, *args)
        } catch (e: Exception) {
            msg + " " + args.joinToString()
        }

    @JvmStatic
    fun i(tag: String, msg: String?, vararg args: Any?) {
        Log.i(tag, format(msg, args))
    }

    @JvmStatic
    fun w(tag: String, msg: String?, vararg args: Any?) {
        Log.w(tag, format(msg, args))
    }

    @JvmStatic
    fun e(tag: String, msg: String?, vararg args: Any?) {
        Log.e(tag, format(msg, args))
    }
}
