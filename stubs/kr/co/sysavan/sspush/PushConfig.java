// Stand-in for the push library's settings (kr.co.sysavan.sspush.PushConfig): push is not rebuilt.
package kr.co.sysavan.sspush;

import android.content.Context;

public class PushConfig {
    private PushConfig() {
    }

    public static PushConfig create(Context context, String appId) {
        return new PushConfig();
    }
}
