/*
 * Supplies the colour lists that ColorSwitchPanel shows as swatches, each through the
 * PaletteProvider interface. One fixed table is shared as is. The other three providers build 720
 * HSV colours on each call, with hue in the outer loop and two other channels inside, so entry x
 * falls in hue step x / 24.
 */
package com.ixdedex.katalksketch;

import android.graphics.Color;

public class ColorPalettes {
	/**
	 * Signed 32-bit ARGB values. getColors hands out this same array, so a change made by any
	 * caller shows in every later call.
	 */
	public static int[] presetColors = new int[] {
			-16777216, -1, -2154215, -39322, -32768, -13210, -256, -10027162, -16744384, -16744193,
			-16776961, -8388353, -65281, -65408, -6724045, -13684735, -9096190, -10271982, -9086662, -7379664, -5408212,
			-3965894, -5599639, -3493747, -858143, -8174003, -4359040, -1526584, -677721, -481398, -2367574, -5719167,
			-6829148, -7024441, -7358500, -5856288, -4218133, -4680765, -3173706, -3635815, -4222608, -727050,
			-12895943, -10197659, -5131341, -3289137, -7177360, -6448505, -8022136, -8156004, -9149055, -6191208,
			-7042432
			};

	public static class PresetPalette implements ColorSwitchPanel.PaletteProvider {
		@Override
		public int[] getColors() {
			return presetColors;
		}
	}

	public static class AlphaPalette implements ColorSwitchPanel.PaletteProvider {
		@Override
		public int[] getColors() {
			int[] colors = new int[720];
			int x = 0;

			// hue
			for (int j = 0; j < 30; ++j) {
				// saturation
				for (int k = 0; k < 3; ++k) {
					// alpha
					for (int l = 0; l < 8; ++l) {
						float[] hsv = new float[3];
						// Over the 30 steps the hue runs 12, 24 … 360 degrees. Saturation falls
						// from 1.0 at k = 0 to about 0.47 at k = 2.
						hsv[0] = 12 * (j + 1);
						hsv[1] = 0.2f + 0.26666668f * (3 - k);
						hsv[2] = 1;
						colors[x] = Color.HSVToColor(hsv);
						// Replaces the opaque alpha from HSVToColor with 250 at l = 0, down to 75
						// at l = 7, and keeps the RGB bits.
						colors[x] = (50 + (8 - l) * 25) << 24 | (colors[x] & 0x00ffffff);
						++x;
					}

				}

			}
			return colors;
		}
	}

	public static class BrightnessPalette implements ColorSwitchPanel.PaletteProvider {
		@Override
		public int[] getColors() {
			int[] colors = new int[720];
			int x = 0;

			// hue
			for (int j = 0; j < 30; ++j) {
				// saturation
				for (int k = 0; k < 3; ++k) {
					// brightness
					for (int l = 0; l < 8; ++l) {
						float[] hsv = new float[3];
						hsv[0] = 12 * (j + 1);
						hsv[1] = 0.2f + 0.26666668f * (3 - k);
						// Value steps from 1.0 at l = 0 down to 0.34375 at l = 7.
						hsv[2] = 0.25f + 0.09375f * (8 - l);
						colors[x] = Color.HSVToColor(hsv);
						++x;
					}

				}

			}
			return colors;
		}
	}

	public static class SaturationPalette implements ColorSwitchPanel.PaletteProvider {
		@Override
		public int[] getColors() {
			int[] colors = new int[720];
			int x = 0;

			// hue
			for (int j = 0; j < 30; ++j) {
				// brightness
				for (int k = 0; k < 3; ++k) {
					// saturation
					for (int l = 0; l < 8; ++l) {
						float[] hsv = new float[3];
						hsv[0] = 12 * (j + 1);
						// Saturation falls from 1.0 at l = 0 to 0.2125 at l = 7. Value falls from
						// 1.0 at k = 0 to about 0.63 at k = 2.
						hsv[1] = 0.1f + 0.1125f * (8 - l);
						hsv[2] = 0.44f + 0.18666667f * (3 - k);
						colors[x] = Color.HSVToColor(hsv);
						++x;
					}

				}

			}
			return colors;
		}
	}

}
