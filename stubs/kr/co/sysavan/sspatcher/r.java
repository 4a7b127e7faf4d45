// Stand-in for the settings/patch library's client (kr.co.sysavan.sspatcher.r). Its server can't
// be had: loading completes at once with no settings and calls the registered r.s listener.
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.widget.RelativeLayout;

public class r {
    private static final r instance = new r();

    private s completeListener;

    public static r a() {
        return instance;
    }

    // Options of the real client; nothing uses them here.
    public void a(boolean value) {
    }

    public void a(Boolean value) {
    }

    public void b(boolean value) {
    }

    public void a(m listener) {
    }

    public void a(s listener) {
        completeListener = listener;
    }

    public void a(r_2 listener) {
    }

    /** Load: no server here, so it ends at once with no settings. */
    public void l() {
        if (completeListener != null) {
            completeListener.a();
        }
    }

    /** The loaded settings: none here. */
    public v d() {
        return null;
    }

    public void a(Activity activity) {
    }

    /** Shows nothing in the layout and returns false. */
    public boolean b(RelativeLayout layout) {
        return false;
    }

    public interface m {
        Boolean a(String json, String message, c payload);
    }

    public static class c {
    }

    public interface s {
        void a();
    }

    public interface r_2 {
        void a();
    }

    public static class v {
        public double w;
        public boolean y;
        public String z;
        public Object A;
    }
}
