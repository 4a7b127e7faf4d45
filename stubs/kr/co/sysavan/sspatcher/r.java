// Stand-in for the settings/patch library's client (kr.co.sysavan.sspatcher.r). Its server can't
// be had: loading reads the server's answer from settings.json in the app's files folder
// (Context.getFilesDir()), if there is one, and then calls the registered r.s listener. Its keys:
// "version" (number: the newest version), "required" (true/false: the update can't be passed)
// and "title" (text: the update notice's title). No file, or one that does not parse, gives no
// settings.
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.widget.RelativeLayout;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class r {
    private static final r instance = new r();

    private m answerListener;
    private s completeListener;
    private v settings;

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
        answerListener = listener;
    }

    public void a(s listener) {
        completeListener = listener;
    }

    public void a(r_2 listener) {
    }

    /** Load: the answer is settings.json in the app's files folder; then the r.s listener. */
    public void l() {
        settings = null;
        File file = new File(AppContext.context.getFilesDir(), "settings.json");
        if (file.exists()) {
            try {
                String json = read(file);
                if (answerListener != null) {
                    answerListener.a(json, "", new c());
                }
                JSONObject answer = new JSONObject(json);
                v loaded = new v();
                loaded.w = answer.optDouble("version", -1);
                loaded.y = answer.optBoolean("required");
                loaded.z = answer.optString("title");
                settings = loaded;
            } catch (Exception e) {
                // not read, or not JSON: no settings
            }
        }
        if (completeListener != null) {
            completeListener.a();
        }
    }

    /** The loaded settings, or null when there are none. */
    public v d() {
        return settings;
    }

    private static String read(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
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
