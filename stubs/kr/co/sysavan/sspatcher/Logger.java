// Stand-in for the settings/patch library's logger (kr.co.sysavan.sspatcher.Logger): writes through android.util.Log.
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class Logger {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
