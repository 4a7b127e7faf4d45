// Stand-in for the settings/patch library's storage helper (kr.co.sysavan.sspatcher.StorageUtil).
package kr.co.sysavan.sspatcher;

import java.io.File;

public class StorageUtil {
    /** A folder of that name in the app's own files (not created here). */
    public static File getDirectory(String name) {
        return new File(AppContext.context.getFilesDir(), name);
    }
}
