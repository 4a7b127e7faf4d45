/*
 * Saves a bitmap as a PNG under the app's storage folder, then registers it with the Android media
 * scanner and reports the outcome through the Handler made in attach. attach must run first to set
 * up the Handler and scanner; save shows an optional progress dialog, writes the file on a new
 * thread, and hands success to the scanner callbacks or failure to a posted runnable. savedPath,
 * listener and showResult are shared between the worker thread, the scanner callbacks and the
 * handler.
 */
package com.ixdedex.katalksketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.ixdedex.katalksketch.googlemarket.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.sysavan.sspatcher.Logger;

public class ImageSaver {

	static final String TAG = "ImageSender";

	public interface OnSaveListener {
		public void onSaved(boolean success, String path, Uri uri);
	}

	MediaScannerConnection scanner;
	Activity activity = null;
	Handler handler = null;
	String savedPath = "";
	boolean showResult = false;
	OnSaveListener listener = null;

	MediaScannerConnection.MediaScannerConnectionClient scannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {

		@Override
		public void onMediaScannerConnected() {
			Logger.debug(TAG, "scanner connected()");

			// savedPath was set by the worker thread before connect was posted, so it names the
			// file just written.
			scanner.scanFile(savedPath, null);
		}

		@Override
		public void onScanCompleted(final String path, final Uri uri) {
			Logger.debug(TAG, "scanner onScanCompleted() path:" + path + " uri:" + uri);

			handler.post(new Runnable() {
	
				@Override
				public void run() {

					dismissProgress();
					showResultToast( true);
					if (listener != null) {
						// The listener is captured because the fields are cleared below before
						// this second posted runnable runs.
						final OnSaveListener savedListener = listener;
						handler.post(new Runnable() {

							@Override
							public void run() {
								savedListener.onSaved( true, path,
										uri);
							}
						});
					}

					savedPath = null;
					listener = null;
				}
			});

			scanner.disconnect();
		}

	};

	ProgressDialog progressDialog = null;

	private void showResultToast(boolean success) {
		if (showResult)
			if (success)
				Toast.makeText(activity, R.string.msg_success_saved_gallery,
						Toast.LENGTH_LONG).show();
			else
				new AlertDialog.Builder(activity)
						.setMessage(R.string.msg_failed_saved_gallery)
						.setPositiveButton(R.string.close, null).show();
	}

	String buildFilePath(boolean tempImage) {
		String fileName = null;
		if (tempImage) {
			fileName = "temp.png";
		} else {
			// Non-temp names are the local time to the second, in yyyyMMddHHmmss form, plus .png.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
			fileName = timeStamp + ".png";
		}

		return StorageUtils.getFolder(activity,
				activity.getResources().getString(R.string.app_name))
				+ "/" + fileName;
	}

	void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void attach(Activity activity) {
		this.activity = activity;
		// new Handler() binds to the calling thread's Looper, so attach must be called on a thread
		// that has one, normally the UI thread.
		handler = new Handler();
		scanner = new MediaScannerConnection(this.activity, scannerClient);
	}

	public void save(final Bitmap bitmap, final String msgProgress,
			boolean tempImage, boolean showResult, OnSaveListener saveListener) {
		// The busy check relies on progressDialog, which showProgress only creates when
		// msgProgress is non-null.
		if (progressDialog != null)
			throw new IllegalStateException("Is Processing!");

		showProgress(msgProgress);

		savedPath = null;
		this.listener = saveListener;
		this.showResult = showResult;

		final String filePath = buildFilePath(tempImage);
		// Any existing file at the path is removed first, which matters for the fixed temp.png
		// name.
		ImageUtils.deleteFile(filePath);

		// Writes the PNG off the UI thread, then lets the media scanner index it.
		Runnable task = new Runnable() {
			public void run() {
				boolean result = false;
				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(filePath,
							false);
					result = bitmap.compress(Bitmap.CompressFormat.PNG, 100,
							fout);
					fout.close();

					savedPath = filePath;
				} catch (Exception e) {
					Logger.error(TAG, "save image failed ", e);
					if (fout != null) try { fout.close(); } catch (Exception ignored) {}
				}
				// compress returning false counts as failure even without an exception, and takes
				// the failure branch.
				if (result) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							scanner.connect();
						}
					});
				} else {
					handler.post(new Runnable() {

						@Override
						public void run() {

							dismissProgress();
							showResultToast(false);

							if (listener != null) {
								listener.onSaved(false, filePath,
										Uri.fromFile(new File(filePath)));
								listener = null;
							}
						}
					});

				}
			}
		};

		Thread thread = new Thread(task);
		thread.start();
	}

	void showProgress(String msgProgress) {
		if (progressDialog == null && msgProgress != null) {

			progressDialog = ProgressDialog.show(activity, "", msgProgress,
					true, false);
		}
	}
}
