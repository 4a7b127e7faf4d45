// Stand-in for the settings/patch library's storage helper (kr.co.sysavan.sspatcher.StorageUtil).
package kr.co.sysavan.sspatcher;

import java.io.File;

public class StorageUtil {
    /** A folder of that name in the app's own files (not created here). Needs AppContext.init first. */
    public static File getDirectory(String name) {
        if (AppContext.context == null) {
            throw new IllegalStateException("AppContext.init was not called");
        }
        return new File(AppContext.context.getFilesDir(), name);
    }
}
