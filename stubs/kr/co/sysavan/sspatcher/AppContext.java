// Stand-in for the settings/patch library's context holder (kr.co.sysavan.sspatcher.AppContext).
package kr.co.sysavan.sspatcher;

import android.content.Context;

public class AppContext {
    static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }
}
