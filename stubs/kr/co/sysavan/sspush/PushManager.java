// Stand-in for the push library (kr.co.sysavan.sspush.PushManager): registers nothing, receives nothing.
package kr.co.sysavan.sspush;

public class PushManager {
    public static void init(PushConfig config) {
    }
}
