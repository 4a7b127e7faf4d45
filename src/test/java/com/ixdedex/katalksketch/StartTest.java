package com.ixdedex.katalksketch;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void startsWithWhiteBackgroundEmptyLayerAndLastDrawingBrush() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		assertTrue(pv.isSizeInitialized());
		assertEquals(pv.getWidth(), PaintView.canvasWidth);
		assertEquals(2, pv.getLayerCount());
		assertEquals(1, pv.getCurrentLayerIdx());

		Bitmap bg = Screen.layer(a, 0);
		assertEquals(Color.WHITE, bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2));
		Bitmap paint = Screen.layer(a, 1);
		assertEquals(PaintView.canvasWidth, paint.getWidth());
		assertEquals(PaintView.canvasHeight, paint.getHeight());
		for (int x = 0; x < paint.getWidth(); x += 7)
			for (int y = 0; y < paint.getHeight(); y += 7)
				assertEquals(0, paint.getPixel(x, y));

		assertSame(a.brushAt(3), a.currentBrush);
		assertTrue(a.brushesButton.isSelected());
	}
}
