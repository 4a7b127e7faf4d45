/*
 * Holds a square weight matrix with a divisor and offset and applies it as a 3x3 convolution to an
 * Android bitmap, building a new bitmap of the same size and config. Callers fill the matrix with
 * fill or setKernel before calling the static filter.
 */
package com.ixdedex.katalksketch;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvolutionKernel {

	public static final int KERNEL_SIZE = 3;
	public double kernel[][];
	public double divisor = 1.0f;
	public double offset = 1.0f;
	
	/**
	 * The array is sized by size, but fill, setKernel and filter only touch the 3x3 corner, so
	 * size must be at least KERNEL_SIZE.
	 */
	public ConvolutionKernel(int size) {
		kernel = new double[size][size];
	};
	
	// Applies the 3x3 kernel to every pixel that has a full neighbourhood;
	// the one-pixel border of the result is left untouched.
	public static Bitmap filter(Bitmap src, ConvolutionKernel kernel) {

		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap dest = Bitmap.createBitmap(width, height, src.getConfig());       
		int[][] pixels = new int[KERNEL_SIZE][KERNEL_SIZE];
		int alpha, red, green, blue;

		for (int y = 0; y < height - (KERNEL_SIZE - 1); ++y) {
		    for (int x = 0; x < width - (KERNEL_SIZE - 1); ++x) {

		        for(int i = 0; i < KERNEL_SIZE; ++i) {
		            for(int j = 0; j < KERNEL_SIZE; ++j) {
		                // i steps along x and j along y, so kernel[i][j] weights column i, row j
		                // of the window.
		                pixels[i][j] =src.getPixel(x + i, y + j);
		            }
		        }
		        // Alpha is copied from the centre pixel rather than convolved.
		        alpha = Color.alpha(pixels[KERNEL_SIZE/2][KERNEL_SIZE/2]);
		        red = 0;
		        green = 0;
		        blue = 0;
		        for(int i = 0; i < KERNEL_SIZE; ++i) {
		            for(int j = 0; j < KERNEL_SIZE; ++j) {
		                 // Each += narrows the double product sum back to int, dropping the
		                 // fraction term by term.
		                 red += Color.red(pixels[i][j]) * kernel.kernel[i][j];
		                green += Color.green(pixels[i][j]) * kernel.kernel[i][j];
		                blue += Color.blue(pixels[i][j]) * kernel.kernel[i][j];
		            }
		      }

		        // Example: a sum of 900 with divisor 9 and offset 1 gives 101; each channel is
		        // then clamped to 0..255.
		        red = (int)(red / kernel.divisor + kernel.offset);
		        if(red < 0) {
		            red = 0;
		        } else if(red > 255) {
		            red = 255;
		      }
		        green = (int)(green / kernel.divisor + kernel.offset);
		        if(green < 0) {
		            green = 0;
		        } else if(green > 255) {
		            green = 255;
		      }
		        blue = (int)(blue / kernel.divisor + kernel.offset);
		        if(blue < 0) {
		            blue = 0;
		        } else if(blue > 255) {
		            blue = 255;
		      }
		        dest.setPixel(x+KERNEL_SIZE/2, y+KERNEL_SIZE/2, Color.argb(alpha, red, green, blue));
		    }
		}     
		return dest;
	}
	
	public void fill(double f) {
		for(int i = 0; i < KERNEL_SIZE; i++)
			for(int j = 0; j < KERNEL_SIZE; j++)
				kernel[i][j] = f;
	}
	
	public void setKernel(double[][] src) {
		for(int i = 0; i < KERNEL_SIZE; i++)
			for(int j = 0; j < KERNEL_SIZE; j++)
				kernel[i][j] = src[i][j];
	}
	
}
