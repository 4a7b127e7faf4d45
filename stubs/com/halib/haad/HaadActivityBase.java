// Stand-in for the ad library's base Activity (com.halib.haad): shows no ads.
package com.halib.haad;

import android.app.Activity;
import android.widget.RelativeLayout;

public class HaadActivityBase extends Activity {
    private final AdController adController = new AdController();

    /** Banner in the given layout: this build shows none and never calls the listener. */
    public void a(RelativeLayout layout, boolean option, c.a_2 listener) {
    }

    /** The ad controller; its calls do nothing. */
    public AdController o() {
        return adController;
    }

    public static class AdController {
        public void b() {
        }

        /** Interstitial: shows nothing. */
        public void f() {
        }

        public void g() {
        }
    }
}
