// Stand-in for the settings/patch library's manager (kr.co.sysavan.sspatcher.PatchManager): no server, does nothing.
package kr.co.sysavan.sspatcher;

import android.content.Context;

public class PatchManager {
    private static final PatchManager instance = new PatchManager();

    public static PatchManager getInstance() {
        return instance;
    }

    public void init(Context context) {
    }

    public void configure(String appId, String key) {
    }
}
