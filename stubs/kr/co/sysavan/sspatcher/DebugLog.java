// Stand-in for the settings/patch library's debug log (kr.co.sysavan.sspatcher.DebugLog): writes through android.util.Log.
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class DebugLog {
    public static boolean enabled = false;

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
