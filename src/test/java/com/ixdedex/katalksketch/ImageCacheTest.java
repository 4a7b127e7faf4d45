/*
 * Tests the shared ImageManager: swapping an unlocked mutable bitmap to a file under a memory
 * limit and reading it back, handle counting per key, retrying a decode with larger sample sizes
 * after OutOfMemoryError, and cancelling an async task before its worker runs. The manager is one
 * instance for the whole run, so the limit read when the test object is built is put back after
 * every test.
 */
package com.ixdedex.katalksketch;

import android.graphics.Bitmap;

import com.ixdedex.halib.async.SimpleAsyncTask;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.halib.img.loaders.ResourceLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The image cache that every layer, brush tile and loaded picture goes through.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {
	final ImageManager mgr = ImageManager.getInstance();
	/**
	 * Read per test instance, before the test body can change the limit.
	 */
	final int limit = mgr.getMemoryLimit();

	@After
	public void restoreLimit() {
		mgr.setMaxMemory(limit);
	}

	@Test
	public void droppedDrawingComesBackFromItsSwapFile() {
		MutableLoader.MutableBitmap a = MutableLoader.getInstance().create(mgr, 40, 30, Bitmap.Config.ARGB_8888);
		ImageSource.BitmapRef ref = a.lockForWrite();
		// A partly transparent value checks that both alpha and colour survive the swap.
		ref.getBitmap().setPixel(3, 4, 0x80123456);
		ref.release();

		// room for one bitmap only: locking another drops the unlocked one
		mgr.setMaxMemory(40 * 30 * 4);
		MutableLoader.MutableBitmap b = MutableLoader.getInstance().create(mgr, 40, 30, Bitmap.Config.ARGB_8888);
		ImageSource.BitmapRef other = b.lockForRead();
		String key = a.getSource().getKey();
		// The swap file is named from the number after ':' in the key, under tmpsave in the files
		// path.
		File swap = new File(KatalkSketchApplication.filesPath + "/tmpsave/tmp_" + key.substring(key.indexOf(':') + 1));
		assertTrue(swap.exists());
		other.release();

		// Duplicating before releasing a makes the copy take a's pixels, which were swapped out
		// when b was locked.
		MutableLoader.MutableBitmap copy = a.duplicate();
		a.release();
		ref = copy.lockForRead();
		assertEquals(0x80123456, ref.getBitmap().getPixel(3, 4));
		assertEquals(0, ref.getBitmap().getPixel(4, 4));
		ref.release();
		copy.release();
		b.release();
		// Once every bitmap is released, the swap file is deleted.
		assertFalse(swap.exists());
	}

	@Test
	public void lastHandleFreesTheSourceAndAFailedLoadLocksNothing() {
		ResourceLoader loader = ResourceLoader.getInstance();
		// A missing file still yields a handle, and the failure shows only as a null lock; the
		// call passing true returns null instead of a handle.
		ImageManager.ImageHandle h = loader.loadFile(mgr, "/no/such/file.png", null, false);
		ImageManager.ImageHandle same = mgr.obtainHandle(h.getSource().getKey());
		assertTrue(same.getSource() == h.getSource());
		assertNull(h.lockForRead());
		assertNull(loader.loadFile(mgr, "/no/such/file.png", null, true));

		// A second release of h does not take away the reference held by same, so same is still
		// live.
		h.release();
		h.release();
		assertFalse(same.isReleased());
		same.release();
		ImageSource.BitmapRef ref = new ImageSource.BitmapRef();
		// After the last handle goes, the source can no longer be locked and the key maps to a new
		// source.
		assertFalse(same.lockInto(ref));
		assertTrue(mgr.obtainHandle(h.getSource().getKey()).getSource() != h.getSource());
	}

	@Test
	public void outOfMemoryRetriesWithASmallerSample() {
		final ArrayList<Integer> samples = new ArrayList<Integer>();
		ResourceLoader.DecodeOptions options = new ResourceLoader.DecodeOptions();
		options.sampleMode = ResourceLoader.DecodeOptions.SampleMode.Fast2x;
		options.setTargetSize(100, 100);
		ImageManager.ImageHandle h = ResourceLoader.getInstance().loadCustom(mgr, "oom", new ResourceLoader.CustomDecoder() {
			@Override
			public Bitmap decode(ImageSource s, ResourceLoader.LoadRequest req, ResourceLoader.DecodeOptions o) {
				// The bounds pass reports 400 x 400, and the decode fails below sample 8, so with
				// a 100 x 100 target the tries run 2, 4, 8 and end at 400 / 8 = 50 pixels.
				if (o.inJustDecodeBounds) {
					o.outWidth = 400;
					o.outHeight = 400;
					return null;
				}
				samples.add(o.inSampleSize);
				if (o.inSampleSize < 8)
					throw new OutOfMemoryError();
				return Bitmap.createBitmap(400 / o.inSampleSize, 400 / o.inSampleSize, Bitmap.Config.ARGB_8888);
			}
		}, options);
		ImageSource.BitmapRef ref = h.lockForRead();
		assertEquals(50, ref.getBitmap().getWidth());
		assertEquals("[2, 4, 8]", samples.toString());
		ref.release();
		h.release();

		// Without options nothing is sampled down: the load fails.
		h = ResourceLoader.getInstance().loadCustom(mgr, "oom without options", new ResourceLoader.CustomDecoder() {
			@Override
			public Bitmap decode(ImageSource s, ResourceLoader.LoadRequest req, ResourceLoader.DecodeOptions o) {
				throw new OutOfMemoryError();
			}
		}, null);
		assertNull(h.lockForRead());
		h.release();
	}

	@Test
	public void taskCancelledBeforeItsWorkerRunsIsFinished() {
		final ArrayList<Runnable> queued = new ArrayList<Runnable>();
		SimpleAsyncTask<String, Void> task = new SimpleAsyncTask<String, Void>(null) {
			@Override
			protected String doInBackground() {
				return "done";
			}
		};
		// The executor only queues the worker, so cancel runs before it starts; running it
		// afterwards must still leave the task FINISHED with no result.
		task.execute2(queued::add);
		assertTrue(task.cancel());
		queued.get(0).run();
		assertEquals(SimpleAsyncTask.Status.FINISHED, task.getStatus());
		assertNull(task.getResult());
	}
}
