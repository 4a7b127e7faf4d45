// Stand-in for the ad library's options (com.halib.haad.AdOptions): nothing uses the values.
package com.halib.haad;

public class AdOptions {
    private static final AdOptions instance = new AdOptions();

    public static AdOptions getInstance() {
        return instance;
    }

    public void setMode(int mode) {
    }

    public void put(String key, String value) {
    }
}
