/*
 * Java versions of pixel operations on Android bitmaps. The two Draw methods copy a source bitmap
 * onto a destination at an offset, clip to both bitmaps, and work one row at a time through
 * getPixels and setPixels. DrawHSVPlane fills a bitmap with a two-axis HSV gradient, and
 * tintNonTransparent recolours pixels in place. The methods share no state.
 */
package com.ixdedex.bitmaputil;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapOps {
	
	//アルファ値の大きいものを優先する
	public void DrawBitmapAlphaMax(Bitmap dstbmp,Bitmap srcbmp,int x,int y)
	{
		// Clips the placement to both bitmaps. For example, with a 100x100 destination, a 50x50
		// source and x = -10, the destination span is 0..40 and the source span starts at 10, so
		// 40 columns are copied.
		int dstLeft = Math.max(0,x);
		int dstTop = Math.max(0, y);
		int dstRight = Math.min(dstbmp.getWidth(), srcbmp.getWidth()+x);
		int dstBottom = Math.min(dstbmp.getHeight(), srcbmp.getHeight()+y);
		// When the source lies wholly outside the destination, the width clamps to zero, so no
		// rows or columns are processed.
		int width = Math.max(0,dstRight-dstLeft);
		int height = Math.max(0,dstBottom-dstTop);
		int srcLeft = dstLeft-x;
		int srcTop = dstTop - y;
		int srcRight = Math.min(srcbmp.getWidth(), srcLeft+width);
		int srcBottom = Math.min(srcbmp.getHeight(), srcTop+height);
		int sx = Math.max(0, Math.min(srcRight-srcLeft,width));
		int sy = Math.min(srcBottom-srcTop,height);
		
		int[] dstpixels = new int[sx];
		int[] srcpixels = new int[sx];
		
		for( int i=0;i<sy;i++) {
			dstbmp.getPixels(dstpixels,0, sx, dstLeft, dstTop+i, sx, 1);
			srcbmp.getPixels(srcpixels, 0,sx, srcLeft,srcTop+i, sx, 1 );
			for( int j=0;j<sx;j++) {
				// Takes the source pixel only when its alpha is strictly greater, so on a tie the
				// destination pixel stays.
				if (Color.alpha(dstpixels[j])<Color.alpha(srcpixels[j]))
					dstpixels[j] = srcpixels[j];
			}
			dstbmp.setPixels(dstpixels,0, sx, dstLeft, dstTop+i, sx, 1);
		}
	}
	
	public void DrawBitmapValueMax(Bitmap dstbmp,Bitmap srcbmp,int x,int y)
	{
		int dstLeft = Math.max(0,x);
		int dstTop = Math.max(0, y);
		int dstRight = Math.min(dstbmp.getWidth(), srcbmp.getWidth()+x);
		int dstBottom = Math.min(dstbmp.getHeight(), srcbmp.getHeight()+y);
		int width = Math.max(0,dstRight-dstLeft);
		int height = Math.max(0,dstBottom-dstTop);
		int srcLeft = dstLeft-x;
		int srcTop = dstTop - y;
		int srcRight = Math.min(srcbmp.getWidth(), srcLeft+width);
		int srcBottom = Math.min(srcbmp.getHeight(), srcTop+height);
		int sx = Math.max(0, Math.min(srcRight-srcLeft,width));
		int sy = Math.min(srcBottom-srcTop,height);
		
		int[] dstpixels = new int[sx];
		int[] srcpixels = new int[sx];
		
		for( int i=0;i<sy;i++) {
			dstbmp.getPixels(dstpixels,0, sx, dstLeft, dstTop+i, sx, 1);
			srcbmp.getPixels(srcpixels, 0,sx, srcLeft,srcTop+i, sx, 1 );
			for( int j=0;j<sx;j++) {
				//Alpha値と(Alpha<<24)|(RGB(1677216))の値で比較し大きい方を採用
				//同じ色でRGB空間的に大きい方
				int da = Color.alpha(dstpixels[j]);
				int sa = Color.alpha(srcpixels[j]);
				// Breaks alpha ties by comparing the 24-bit RGB value, so red outweighs green and
				// green outweighs blue. For example, 0xFF010000 beats 0xFF00FFFF.
				if( da<sa||da==sa&&(dstpixels[j]&0x00ffffff)<(srcpixels[j]&0x00ffffff)) {
					dstpixels[j] = srcpixels[j];
				}
			}
			dstbmp.setPixels(dstpixels,0, sx, dstLeft, dstTop+i, sx, 1);
		}
	}
	
	public void DrawHSVPlane(Bitmap bmp,float fixedValue,int valueIndex)
	{
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width];
		float[] hsv = {0,0,0};
		// Index 0 (hue) is scaled from 0..1 to degrees.
		hsv[valueIndex] = (valueIndex==0) ? fixedValue*360 : fixedValue;

		// p is the horizontal axis (saturation when hue is fixed, otherwise hue). c is the
		// vertical axis, which runs from 1 at the top down to 0.
		int p = ((0==valueIndex)?1:0); 
		int c = (2==valueIndex)?1:2;
		
		hsv[c]=1;
		float step = -1.f / (height-1);
		float max = (0==valueIndex) ? 1 : 360;
		float hued = (0==valueIndex) ? 1.0f : 360.0f ;
		hued /= (width-1); 
		for( int y=0;y<height;y++) {
			hsv[p]=0;
			for( int x=0;x<width;x++)
			{
				// Steps before writing, so column 0 already holds one step, and the last column is
				// clamped to max.
				hsv[p] = Math.min(max,hsv[p]+hued) ;
				pixels[x] = Color.HSVToColor(hsv);
			}
			bmp.setPixels(pixels,0,width,0,y,width,1);
			hsv[c] = Math.max(0.f, hsv[c]+step);
		}
	}
	
	public void tintNonTransparent(Bitmap bmp,int color)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		
		int	 rgb = color&0x00ffffff;
		int[] bits = new int[w*h];
		bmp.getPixels(bits,0,w,0,0,w,h );
		int count = w*h;
		for( int i=0;i<count;i++) {
			// Only pixels that are exactly 0 are skipped. Every other pixel keeps its alpha and
			// takes the colour's RGB.
			if (bits[i]!=0)
				bits[i]=(bits[i]&0xff000000)|rgb;
		}
		bmp.setPixels(bits,0,w,0,0,w,h);
	}
	
	
}
