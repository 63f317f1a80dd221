// Stand-in for RongCloud's RLog (the RongCloud SDK is not served by any registry): the SDK's log, handed to the
// app's callback when one is set, else to logcat.
package io.rong.common.rlog;

import android.util.Log;

public final class RLog {
    public interface IRlogOtherProgressCallback {
        /** level: 1 fatal, 2 error, 3 warning, 4 info, 5 debug, 6 verbose. */
        void write(String log, int level);

        void uploadRLog();

        void setLogLevel(int level);
    }

    private static volatile IRlogOtherProgressCallback callback;

    private RLog() {
    }

    public static void setRlogOtherProgressCallBack(IRlogOtherProgressCallback cb) {
        callback = cb;
    }

    public static void e(String tag, String msg) {
        write(2, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(4, tag, msg);
    }

    private static void write(int level, String tag, String msg) {
        IRlogOtherProgressCallback cb = callback;
        if (cb != null) cb.write(tag + ": " + msg, level);
        else Log.println(level == 2 ? Log.ERROR : Log.INFO, tag, msg);
    }
}
