package com.ixdedex.bitmaputil;

import android.os.Build;

public class BitmapFuncLoader {
	
	public static BitmapOps instance;
	
	static {
		// Picked once when the class loads; SDK 8 and above get the native version.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
			//FROYO以上の場合、NDKによるネイティブ実装を使う
			//android-8 ...... 2.2 FROYO
			try {
				instance = new FuncNative();
			} catch(UnsatisfiedLinkError e) {
				// The BitmapUtil library isn't in this build: keep the Java versions.
				instance = new BitmapOps();
			}
		} else {
			instance = new BitmapOps();
		}
	}

}
