/*
 * Shows a text entry dialog prefilled with initialText and reports the outcome to a listener.
 * Apply passes the current text with cancelled false, while the Cancel button or a back-press
 * dismissal passes null with cancelled true.
 */
package com.ixdedex.katalksketch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixdedex.katalksketch.googlemarket.R;

public class TextInputDialog {
	
	public interface TextInputListener {
		void onResult(String inputText, boolean cancelled);
	}
	
	public static void showTextInputDialog(final Context context, String initialText, final TextInputListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View layout                 = View.inflate(context, R.layout.dialog_text_input, null);
		final EditText input        = layout.findViewById(R.id.et_text);
		context.getSharedPreferences("textinputdialog", Context.MODE_PRIVATE);

		// Non-empty initial text is fully selected so that typing replaces it rather than
		// appending; null or empty text is left unselected.
		input.setText(initialText);
		if (initialText != null && initialText.length() > 0) {
			input.selectAll();
		}
		builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int whichButton) {
				if (listener != null) {
					listener.onResult(input.getText().toString(), false);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int whichButton) {
				if (listener != null) {
					listener.onResult(null, true);
				}
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dlg) {
				if (listener != null) {
					listener.onResult(null, true);
				}
			}
		});
		
		builder.setView(layout);
		builder.show();
		// show the soft keyboard once the dialog is up
		Handler handler = new Handler();
		// The no-argument Handler posts to the calling thread's Looper, so this method must run on
		// a thread that has one, normally the UI thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
				input.requestFocus();
			}
		});
		
	}
}
