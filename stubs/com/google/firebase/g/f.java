// Stand-in for the remote config settings and their builder (com.google.firebase.g.f, f.a_2).
package com.google.firebase.g;

public class f {
    private final boolean flag;

    private f(boolean flag) {
        this.flag = flag;
    }

    public static class a_2 {
        private boolean flag;

        public a_2 a(boolean value) {
            flag = value;
            return this;
        }

        public f a() {
            return new f(flag);
        }
    }
}
