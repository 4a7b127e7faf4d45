// Stand-in for the settings/patch library's log helper (kr.co.sysavan.sspatcher.LogUtil): writes through android.util.Log.
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class LogUtil {
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
