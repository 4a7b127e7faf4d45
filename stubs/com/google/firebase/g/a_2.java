// Stand-in for the remote config client (com.google.firebase.g.a_2). There is no server here:
// a fetch always fails, and a key's value is its default.
package com.google.firebase.g;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final a_2 instance = new a_2();

    private final Map<String, Object> defaults = new HashMap<String, Object>();

    public static a_2 a() {
        return instance;
    }

    public void a(f settings) {
    }

    /** Sets the defaults. */
    public void a(Map<String, Object> values) {
        defaults.clear();
        defaults.putAll(values);
    }

    /** Fetch: there is no server, so the task fails. */
    public Task<Void> d() {
        return Tasks.forException(new Exception("remote config is not available in this build"));
    }

    /** Activate: nothing was fetched, so nothing changes. */
    public boolean b() {
        return false;
    }

    /** The value for key: its default, or "" when it has none. */
    public String c(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
