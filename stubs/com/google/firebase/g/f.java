// Stand-in for the remote config settings and their builder (com.google.firebase.g.f, f.a_2).
package com.google.firebase.g;

public class f {
    public static class a_2 {
        public a_2 a(boolean value) {
            return this;
        }

        public f a() {
            return new f();
        }
    }
}
