package com.ixdedex.bitmaputil;

import android.graphics.Bitmap;
import android.os.Build;

public class BitmapFuncLoader {
	
	public static BitmapOps instance;
	
	static {
		// Picked once when the class loads; SDK 8 and above get the native version.
		if(Build.VERSION.SDK_INT>=8) {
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

	/**
	 * Box blurs bmp in place, a horizontal pass then a vertical one. Each pixel becomes the mean
	 * of the pixels within radius of it, colours weighted by their alpha; the window is cut at
	 * the edges. A radius below 1 leaves the bitmap as it is.
	 */
	public static void blur(Bitmap bmp, int radius) {
		if(radius<1) {
			return;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w*h];
		int[] line = new int[Math.max(w, h)];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		for(int y=0;y<h;y++) {
			blurLine(pixels, y*w, 1, w, radius, line);
		}
		for(int x=0;x<w;x++) {
			blurLine(pixels, x, w, h, radius, line);
		}
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	
	// Blurs the n pixels at start, start+step, ... with a running sum per channel.
	private static void blurLine(int[] pixels, int start, int step, int n, int radius, int[] line) {
		long[] sum = new long[4];
		int count = 0;
		for(int i=-radius;i<n;i++) {
			// pixel i+radius comes into the window, pixel i-radius-1 leaves it
			if(i+radius<n) {
				add(sum, pixels[start+(i+radius)*step], 1);
				count++;
			}
			if(i-radius-1>=0) {
				add(sum, pixels[start+(i-radius-1)*step], -1);
				count--;
			}
			if(i>=0) {
				long a = sum[0];
				line[i] = a==0 ? 0 : (int)((a+count/2)/count)<<24 | (int)(sum[1]/a)<<16 | (int)(sum[2]/a)<<8 | (int)(sum[3]/a);
			}
		}
		for(int i=0;i<n;i++) {
			pixels[start+i*step] = line[i];
		}
	}
	
	private static void add(long[] sum, int c, int sign) {
		int a = (c>>>24)*sign;
		sum[0] += a;
		sum[1] += a*((c>>16)&0xff);
		sum[2] += a*((c>>8)&0xff);
		sum[3] += a*(c&0xff);
	}

}
