// Stand-in for the ad library's options (com.halib.haad.AdOptions): the values are kept and not used.
package com.halib.haad;

import java.util.HashMap;
import java.util.Map;

public class AdOptions {
    private static final AdOptions instance = new AdOptions();

    private int mode;
    private final Map<String, String> values = new HashMap<String, String>();

    public static AdOptions getInstance() {
        return instance;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
