// Stand-in for the settings/patch library's ad loader (kr.co.sysavan.sspatcher.w): loads and shows nothing.
package kr.co.sysavan.sspatcher;

public class w {
    private static final w instance = new w();

    public static w a() {
        return instance;
    }

    public void a(Object adSettings) {
    }

    public void e() {
    }
}
