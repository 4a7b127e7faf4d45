// Stand-in for the settings/patch library's switch (kr.co.sysavan.sspatcher.PatcherConfig).
package kr.co.sysavan.sspatcher;

public class PatcherConfig {
    public static boolean enabled = false;
}
