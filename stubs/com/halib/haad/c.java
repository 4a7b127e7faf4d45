// Stand-in for the ad library's banner listener type (com.halib.haad.c.a_2).
package com.halib.haad;

public final class c {
    private c() {
    }

    public interface a_2 {
        void a();
    }
}
