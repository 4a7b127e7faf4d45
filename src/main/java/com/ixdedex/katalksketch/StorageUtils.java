/*
 * Resolves and creates app folders on external storage, or shows a toast and returns null when
 * storage is not mounted writable.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.ixdedex.katalksketch.googlemarket.R;

import java.io.File;

public class StorageUtils {
	static final String APP_FOLDER = "KatalkSketch";

	public static String getTempFolder(Context context) {
		return getFolder(context, "Temp");
	}
	
	public static String getFolder(Context context, String folder) {
		String strFolder = null;

		boolean isSDCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		if (isSDCardExist) {
			// Example: folder Temp gives the external root plus /KatalkSketch/Temp; one trailing
			// slash, as from a folder of Temp/, is stripped.
			strFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + APP_FOLDER + "/" + folder;

			if (strFolder.endsWith("/")) {
				strFolder = strFolder.substring(0, strFolder.length() - 1);
			}

			File file = new File(strFolder);
			if (file != null) {
				if (file.exists() == false) {
					// Missing parent folders are created as well, so the first call also sets up
					// the KatalkSketch root.
					file.mkdirs();
				}
			} else {
				strFolder = null;
			}
		} else {
			boolean isSDCardReadOnly = Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
			if (isSDCardReadOnly) {
				Toast.makeText(context, R.string.msg_sdcard_only_readable,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.msg_sdcard_is_not_available,
						Toast.LENGTH_SHORT).show();
			}
		}

		// Callers must handle null, returned whenever the mounted check fails.
		return strFolder;
	}
}
