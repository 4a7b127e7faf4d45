/*
 * Sets up process-wide state when the app starts. onCreate fills StoreConfig fields, then
 * initLibraries prepares folders, image loaders, the memory cap, the settings cache and
 * PatchManager. The order matters: AppContext is initialised first, and PatchManager reads
 * StoreConfig.packageId and secondaryKey at the end.
 */
package com.ixdedex.katalksketch;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.halib.img.loaders.ResourceLoader;

import kr.co.sysavan.sspatcher.AppContext;
import kr.co.sysavan.sspatcher.DebugLog;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.StorageUtil;

import java.io.File;

public class KatalkSketchApplication extends Application {
	public static String filesPath = null;

	public static void initLibraries(Application application) {
		AppContext.init(application);

		// Overwrites the false that onCreate sets with the real API-level check.
		StoreConfig.gingerbreadOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

		filesPath = application.getFilesDir().getAbsolutePath();

		// runtime values
		long time = System.currentTimeMillis();
		// The large memory class is in megabytes. elapsed only measures how long this lookup took,
		// for the log.
		ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
		long maxMemory = 1024 * 1024 * activityManager.getLargeMemoryClass();
		long elapsed = System.currentTimeMillis() - time;
		DebugLog.debug("KatalkSketch", String.format("available mem = %d (time:%d)", maxMemory, elapsed));

		// create temp folder
		File tempdir = new File(application.getFilesDir(), "temp");
		tempdir.mkdirs();

		// prepare resource loaders
		File savdir = StorageUtil.getDirectory("tmpsave");
		savdir.mkdirs();
		String tmpsavepath = savdir.getAbsolutePath() + "/tmp_";
		DebugLog.debug("KatalkSketch", "BaseSavePath = " + tmpsavepath);
		MutableLoader.init(tmpsavepath, true, true);
		ResourceLoader.init(application);

		// Caps the image cache at 80 percent of that budget. A 512 MB class gives 536870912 bytes
		// and a cap of 429496729.
		ImageManager.getInstance().setMaxMemory((int) (80 * maxMemory / 100));
		SettingsCache.initialize(application);

		PatchManager.getInstance().init(application);
		PatchManager.getInstance().configure(StoreConfig.packageId, StoreConfig.secondaryKey);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		DebugLog.enabled = true;
		StoreConfig.packageId = "YOUR_APP_ID";
		StoreConfig.intentFactory = new StoreConfig.IntentFactory() {
			@Override
			public Intent createIntent() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try {
					// Points at the store listing for this package. If parsing fails, the intent
					// is returned without data.
					intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				} catch (Exception e) {
				}
				return intent;
			}
		};
		StoreConfig.useMarketFlow = true;
		StoreConfig.gingerbreadOrLater = false;

		initLibraries(this);
	}
}
