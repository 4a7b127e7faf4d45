// Stand-in for the ad library's frequency manager (com.halib.haad.b_2): keeps nothing, shows nothing.
package com.halib.haad;

public class b_2 {
    private static final b_2 instance = new b_2();

    public static b_2 a() {
        return instance;
    }

    /** At most count interstitials per seconds: there are none here. */
    public void a(int count, long seconds) {
    }
}
