/*
 * Maps share-target app package names to numeric ids: a static AppInfo table is copied into a
 * HashMap keyed by package name when the class loads, and getIdForPackage looks names up there.
 */
package com.ixdedex.katalksketch;

import java.util.HashMap;

public class ShareTargetRegistry {

	public static class AppInfo {
		public AppInfo(String packageName, int id) {
			this.packageName = packageName;
			this.id = id;
		}

		public int id = 9999;
		public String packageName = null;
	}

	public static AppInfo apps[] = new AppInfo[] {
			new AppInfo("com.kakao.talk", 1),
			new AppInfo("com.kakao.story", 2),
			new AppInfo("jp.naver.line.android", 3),
			new AppInfo("net.daum.android.air", 4),
			new AppInfo("kr.co.tictocplus", 5),
			new AppInfo("com.tencent.mm", 6),
			new AppInfo("com.facebook.katana", 11),
			new AppInfo("com.twitter.android", 12)

	};

	/**
	 * defaultId is 10, which differs from the 9999 returned for unknown packages.
	 */
	public static final int defaultId = 10;

	public static HashMap<String, AppInfo> appsByPackage = new HashMap<String, ShareTargetRegistry.AppInfo>();

	static {
		for (AppInfo info : apps)
			appsByPackage.put(info.packageName, info);
	}

	// Returns 9999 for packages that are not registered.
	public static int getIdForPackage(String packageName) {
		AppInfo info = appsByPackage.get(packageName);

		return info != null ? info.id : 9999;
	}

}
