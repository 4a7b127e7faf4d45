/*
 * Shows a dialog for picking the text font, bold and italic style, and outline color, with a live
 * preview. Three static fields carry state across calls. fonts is loaded once by a background task
 * and reused, settings holds the committed style, and draft is a working copy that every control
 * writes and the preview reads. The first call, with no fonts yet, shows a wait dialog, loads the
 * list, then calls itself again to build the real dialog. Apply copies draft into settings and
 * notifies the listener, while cancelling leaves settings untouched.
 */
package com.ixdedex.katalksketch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.ixdedex.katalksketch.FontNameReader.FontNames;
import com.ixdedex.katalksketch.googlemarket.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TextEffectDialog {
	static final String TAG = "TextEffectDialog";

	/**
	 * Filled only by the loader task. Once loaded, index 0 is the system default entry, and
	 * spinner positions map directly to list indexes.
	 */
	static ArrayList<FontEntry> fonts       = new ArrayList<FontEntry>();
	public static TextEffectStyle settings  = new TextEffectStyle();
	/**
	 * Starts as the same object as settings. Each dialog opening replaces it with a copy, so edits
	 * reach settings only through Apply.
	 */
	private static TextEffectStyle draft    = settings;
	
	public interface TextEffectListener {
		public void onApply(TextEffectStyle newSettings, boolean cancelled);
	}

	/**
	 * font and styleFlags select the typeface, outlined and outlineColor drive the stroke pass,
	 * and panelX and panelY record which color block was picked so it can be reselected.
	 */
	public static class TextEffectStyle {
		public FontEntry font                        = null;
		public Typeface typeface                     = Typeface.DEFAULT;
		public boolean outlined                      = true;
		public int styleFlags                        = 0;
		public int outlineColor          = 0xff000000;
		public int panelX                = 0;
		public int panelY                = 0;
		
		/**
		 * Shallow copy: the new style shares the same font and typeface objects, while the
		 * primitive fields are independent.
		 */
		public TextEffectStyle copy() {
			TextEffectStyle s = new TextEffectStyle();
			s.font            = font;
			s.typeface        = typeface;
			s.outlined        = outlined;
			s.outlineColor    = outlineColor;
			s.panelX          = panelX;
			s.panelY          = panelY;
			s.styleFlags      = styleFlags;
			
			return s;
		}
		
		/**
		 * Delegates to copy, so it works without the class implementing Cloneable.
		 */
		public Object clone() {
			return copy();
		}
		
	}
	
	public static void showTextEffectDialog(final Context context, final  TextEffectListener listener) {
		// An empty list means fonts were never loaded. The loader always adds the default entry,
		// so when it finishes the list is non-empty and the recursive call takes the dialog
		// branch.
		if (fonts.isEmpty()) {			
			final ProgressDialog dialog = ProgressDialog.show(context, "", context.getText(R.string.msg_wait_a_moment), true, false);
			// load fonts first
			new AsyncTask<Long, Integer, Long>() {
				// Groups font files by family name, falling back to the full name when the family
				// is empty. Each file is stored under a style index built from its subfamily: bold
				// adds 1 and italic adds 2, so a Bold Italic file lands at 3, matching
				// Typeface.BOLD_ITALIC. A family that throws while being added is removed so that
				// a half-built entry is not listed.
				protected Long loadFonts(Long... params) {
					HashMap<String, FontNames> fontList = FontRegistry.loadFontNames();
					HashMap<String, FontEntry> fontEntries = new HashMap<String, FontEntry>();
					if (fontList != null) {
						for (Map.Entry<String, FontNames> e : fontList.entrySet()) {
							FontNames names = e.getValue();
							if (names != null) {
								String familyName = names.family;
								if (familyName == null || familyName.length() == 0) {
									familyName = names.fullName;
								}
								try {
									if (familyName != null && familyName.length() > 0) {
										if (!fontEntries.containsKey(familyName)) {
											fontEntries.put(familyName, new FontEntry(familyName));
										}
										FontEntry font = fontEntries.get(familyName);	
										int idx = 0;
										String sub = e.getValue().subfamily;
										if (sub != null) {
											String s = sub.toLowerCase();
											if (s.contains("bold")) {
												idx += FontEntry.STYLE_BOLD;
											}
											if (s.contains("itali")) {
												idx += FontEntry.STYLE_ITALIC;
											}
										}
										font.setStylePath(idx, e.getKey());	
									}								
								} catch (Exception ex) {
									kr.co.sysavan.sspatcher.m.a(TAG, "", ex);
									try {
										fontEntries.remove(familyName);
									} catch (Exception exx) {						
									}
								}
							}
						}	
					}
					fonts.clear();
					fonts.addAll(fontEntries.values());
					// Sorts families by name ignoring case, so the spinner order does not depend
					// on capitalization.
					Collections.sort(fonts, new Comparator<FontEntry>() {
						public int compareByName(FontEntry font1, FontEntry font2) {
					    	return font1.name.compareToIgnoreCase(font2.name);
						}
						@Override
						public int compare(FontEntry font1, FontEntry font2) {
					    	return compareByName(font1, font2);
						}
					});
					// add default font at 0 position
					fonts.add(0, new FontEntry(context.getText(R.string.system_default_font).toString()) {
						@Override
						public Typeface createTypeface(int styleFlags) {
							return Typeface.defaultFromStyle(styleFlags);
						}
					});
					return null;
				}
				
				// Runs on the UI thread through onPostExecute. It dismisses the wait dialog before
				// re-entering showTextEffectDialog, which now finds fonts filled.
				protected void onFontsLoaded(Long result) {
					super.onPostExecute(result);
					dialog.dismiss();
					// show dialog finally
					showTextEffectDialog(context, listener);
				}

				// doInBackground and onPostExecute only forward to the named helpers, so the font
				// scan runs off the UI thread and the follow-up runs on it.
				@Override
				protected Long doInBackground(Long... params) {
					return loadFonts(params);
				}
				
				@Override
				protected void onPostExecute(Long result) {
					onFontsLoaded(result);
				}
				
			}.execute(0L);
			
		} else {
			//build layout
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View layout                 = View.inflate(context, R.layout.dialog_text_effect, null);
			
			Button downButton           = layout.findViewById(R.id.btn_fontidx_down);
			Button upButton             = layout.findViewById(R.id.btn_fontidx_up);
			final Spinner fontSpinner   = layout.findViewById(R.id.spinner_fonts);
			final CheckBox outlineCheckBox    = layout.findViewById(R.id.chkbox_drawoutline);
			RelativeLayout previewFrame = layout.findViewById(R.id.rl_preview_texteffect);
			final ColorSwitchPanelSet outlineColorSet = layout.findViewById(R.id.layout_outlinecolorswitch);
			final CheckBox bold               = layout.findViewById(R.id.chkbox_bold);
			final CheckBox italic             = layout.findViewById(R.id.chkbox_italic);
			
			final TextEffectPreview preview = new TextEffectPreview(context);
			
			previewFrame.addView(preview);
			
			// for the preview, copy settings attributes 
			draft = settings.copy();
			// set adapter
			ArrayAdapter<FontEntry> dataAdapter = new ArrayAdapter <FontEntry>(context, 
					android.R.layout.simple_spinner_item, fonts) {
			};
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fontSpinner.setAdapter(dataAdapter);			
						
			// The two buttons step through the spinner and wrap around: down from position 0 goes
			// to the last entry, and up from the last entry goes to 0.
			downButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int sel = fontSpinner.getSelectedItemPosition();
					sel--;
					if (sel < 0) {
						sel = fontSpinner.getCount() - 1;
					}
					fontSpinner.setSelection(sel);
					
				}
			});
			
			upButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int sel = fontSpinner.getSelectedItemPosition();
					sel++;
					if (sel >= fontSpinner.getCount()) {
						sel = 0;
					}
					fontSpinner.setSelection(sel);
					
				}
			});		
					
			// Shared refresh after any change to draft. It shows the color panel only when
			// outlining is on, rebuilds the typeface from the chosen font and style, and redraws
			// the preview, which reads draft directly. createTypeface returns null when a font
			// file cannot be loaded, so DEFAULT is substituted.
			final Runnable onSettingsChanged = new Runnable() {
				
				@Override
				public void run() {
					outlineColorSet.setVisibility(draft.outlined ? View.VISIBLE : View.INVISIBLE);
					draft.typeface = draft.font.createTypeface(draft.styleFlags);
					if (draft.typeface == null) {
						draft.typeface = Typeface.DEFAULT;
					}
					preview.invalidate();
					
				}
			};
			
			// Every selection, including the preset below, sets draft.font, which
			// onSettingsChanged needs in order to build a typeface.
			fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> ad, View view,
						int pos, long id) {
					draft.font = fonts.get(pos);
					onSettingsChanged.run();	
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			//checkboxes	
			CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					draft.outlined = outlineCheckBox.isChecked();
					
					// Typeface.BOLD is 1 and ITALIC is 2, so checking both gives 3, which is
					// Typeface.BOLD_ITALIC and also FontEntry's bold-italic index.
					draft.styleFlags = (bold.isChecked() ? Typeface.BOLD : Typeface.NORMAL) + (italic.isChecked() ? Typeface.ITALIC : Typeface.NORMAL);
					onSettingsChanged.run();
					
				}
			};
			
			// The boxes are preset before their listeners are attached, so restoring the saved
			// state does not run onSettingsChanged.
			outlineCheckBox.setChecked(draft.outlined);
			bold.setChecked((draft.styleFlags & Typeface.BOLD) > 0);
			italic.setChecked((draft.styleFlags & Typeface.ITALIC) > 0);
			
			outlineCheckBox.setOnCheckedChangeListener(checkListener);
			bold.setOnCheckedChangeListener(checkListener);
			italic.setOnCheckedChangeListener(checkListener);
			
			// color switch
			outlineColorSet.setOnColorSelectListener(new ColorSwitchPanel.OnColorSelectListener() {
	
				@Override
				public void onColorSelected(int idxY, int idxX, int color) {
					// -1 comes when the palette kind is switched with no block picked: nothing changes.
					if (idxX < 0) {
						return;
					}
					draft.outlineColor = color;
					draft.panelX = idxX;
					draft.panelY = idxY;
					onSettingsChanged.run();
					
				}
			});
			
			// Reselects the color block saved by a previous Apply, using the row and column stored
			// in draft.
			outlineColorSet.restoreSelection(draft.panelY, draft.panelX);
			
			// preset with current
			int selectedFont = 0;
			for (FontEntry f : fonts) {
				if (f == settings.font) {
					break;
				}
				selectedFont += 1;
			}
			
			if (selectedFont >= fonts.size()) {
				selectedFont = 0;
			}
			
			fontSpinner.setSelection(selectedFont);
			
			// buttons
			builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dlg, int whichButton) {
					// settings receives a separate copy, while the listener is handed the draft
					// object itself.
					settings = draft.copy();
					if (listener != null) {
						listener.onApply(draft, false);
					}
				}
			});
			// The Cancel button and a back-press dismissal both report (null, true) and leave
			// settings as it was.
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dlg, int whichButton) {
					if (listener != null) {
						listener.onApply(null, true);
					}
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dlg) {
					if (listener != null) {
						listener.onApply(null, true);
					}
					
				}
			});
			
			builder.setView(layout);
			builder.show();
		}
	}
	
	/**
	 * One font family, with up to four file paths indexed by style: 0 normal, 1 bold, 2 italic, 3
	 * bold italic, matching the Typeface style constants.
	 */
	static class FontEntry {
		private String name                = null;
		private String[] stylePaths        = new String[4];
		private String defaultPath         = null;
		
		public static final int STYLE_NORMAL = 0;
		public static final int STYLE_BOLD   = 1;
		public static final int STYLE_ITALIC = 2;
		
		public FontEntry(String familyName) {
			name = familyName;
		}
		
		/**
		 * Uses the file for the requested style, otherwise defaultPath, and returns null instead
		 * of throwing on any Exception or OutOfMemoryError. A missing bold-italic file falls back
		 * to italic if present, else bold, else defaultPath, because the italic check runs last.
		 * With only normal and bold files, style 3 loads the bold file.
		 */
		public Typeface createTypeface(int styleFlags) {
			try {
				String path = defaultPath;
				// bold italic falls back to the bold or italic file
				if (styleFlags == Typeface.BOLD_ITALIC && stylePaths[styleFlags] == null) {
					if (stylePaths[STYLE_BOLD] != null) {
						path = stylePaths[STYLE_BOLD];
					}
					if (stylePaths[STYLE_ITALIC] != null) {
						path = stylePaths[STYLE_ITALIC];
					}							
				} else if (stylePaths[styleFlags] != null) {
					path = stylePaths[styleFlags];
				}
				return Typeface.createFromFile(path);
			} catch (OutOfMemoryError e) {
				return null;
			} catch (Exception ex) {
				return null;
			}
		}
		
		/**
		 * defaultPath is the normal file when one exists, otherwise the first file registered.
		 * Adding bold and then normal leaves the normal path as default, while a family with only
		 * a bold file uses it for every style. A later file for the same style replaces the
		 * earlier one.
		 */
		public void setStylePath(int fontStyle, String path) {
			if (fontStyle == STYLE_NORMAL) {
				defaultPath = path;
			}
			if (defaultPath == null) {
				defaultPath = path;
			}
			stylePaths[fontStyle] = path;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Draws previewText along a horizontal path in the draft typeface. It is filled first in the
	 * current brush color, then, when outlining is on, stroked in the outline color so the outline
	 * sits on top.
	 */
	static class TextEffectPreview extends View {
		
		Paint paint   = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		Path path     = new Path();
		
		public TextEffectPreview(Context context) {
			super(context);
			// Each construction overwrites the static previewText with the localized sample.
			previewText = context.getText(R.string.text_texteffect_preview_test).toString();
		}
		
		static String previewText = "abcd1234";
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			if (draft.typeface != null) {
				paint.setTypeface(draft.typeface);
			}

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(PaintView.brushColor);
			canvas.drawTextOnPath(previewText, path, 10.0f, 0, paint);
			
			if (draft.outlined) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(draft.outlineColor);
				canvas.drawTextOnPath(previewText, path, 10.0f, 0, paint);
			}
		}

		/**
		 * Path and text size are derived from the height here rather than in onDraw, so they are
		 * recomputed only on layout. With a height of 100 the baseline sits at y 75 and the text
		 * size is 80.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			
			int w = right - left;
			int h = bottom - top;
			
			// baseline at three quarters of the height
			path.reset();
			path.moveTo(0, h * 3 / 4);
			path.lineTo(w, h * 3 / 4);
			
			paint.setTextSize(h * 80 / 100);
		}	
	}
}
