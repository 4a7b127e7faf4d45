/*
 * Loads the BitmapUtil native library when constructed, then routes three BitmapOps drawing
 * methods to native code, while tintNonTransparent stays in Java.
 */
package com.ixdedex.bitmaputil;

import android.graphics.Bitmap;

public class FuncNative extends BitmapOps {
	
	public FuncNative() {
		System.loadLibrary("BitmapUtil");
	}
	
	@Override
	public native void DrawHSVPlane(Bitmap bmp,float fixedValue,int valueIndex);
	@Override
	public native void DrawBitmapAlphaMax(Bitmap dstbmp,Bitmap srcbmp,int x,int y);
	@Override
	public native void DrawBitmapValueMax(Bitmap dstbmp,Bitmap srcbmp,int x,int y);
}
