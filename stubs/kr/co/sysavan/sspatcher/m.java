// Stand-in for the settings/patch library's logger (kr.co.sysavan.sspatcher.m): writes through android.util.Log.
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class m {
    public static void a(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void a(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void b(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void c(String tag, String msg) {
        Log.d(tag, msg);
    }
}
