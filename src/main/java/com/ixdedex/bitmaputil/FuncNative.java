package com.ixdedex.bitmaputil;

import android.graphics.Bitmap;

public class FuncNative extends BitmapOps {
	
	public FuncNative() {
		// Loads the BitmapUtil library; the native overrides below cannot run until it has loaded.
		System.loadLibrary("BitmapUtil");
	}
	
	@Override
	public native void DrawHSVPlane(Bitmap bmp,float val,int valtype);
	@Override
	public native void DrawBitmapAlphaMax(Bitmap mask,Bitmap bmp,int x,int y);
	@Override
	public native void DrawBitmapValueMax(Bitmap mask,Bitmap bmp,int x,int y);
}
