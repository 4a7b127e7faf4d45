/*
 * Runs the drawing screen: it wires the brush, colour, size, undo/redo, clear, background, layer
 * and send controls to a PaintView, keeps brush and colour choices and layer records in
 * SharedPreferences, and writes modified layers to PNG files so a later start can rebuild the
 * canvas. Background pictures come from the camera or the gallery, always pass through
 * Act_CropPicture sized to the canvas, and come back through onActivityResult as layer 0. When the
 * launching intent is a picker intent, layer keys get a "_" prefix and the send button returns the
 * merged image to the caller instead of offering save and share targets. onCreate finds the views,
 * builds the brushes array whose indexes 1 to 9 match brushItemViews, and creates one BrushSize
 * per brush label; initPaintView relies on those to restore the saved state.
 */
package com.ixdedex.katalksketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.loaders.ResourceLoader;
import com.ixdedex.katalksketch.colorpicker.BaseBrush;
import com.ixdedex.katalksketch.colorpicker.ColorPickerTool;
import com.ixdedex.katalksketch.colorpicker.CrayonBrush;
import com.ixdedex.katalksketch.colorpicker.EraserBrush;
import com.ixdedex.katalksketch.colorpicker.FillBrush;
import com.ixdedex.katalksketch.colorpicker.SoftBrush;
import com.ixdedex.katalksketch.colorpicker.SoftDotBrush;
import com.ixdedex.katalksketch.colorpicker.SquareBrush;
import com.ixdedex.katalksketch.colorpicker.StickerTool;
import com.ixdedex.katalksketch.colorpicker.StrokeBrush;
import com.ixdedex.katalksketch.colorpicker.TextPathBrush;
import com.ixdedex.katalksketch.googlemarket.R;
import com.ixdedex.ui.SeekBarHorz;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.halib.haad.HaadActivityBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import kr.co.sysavan.sspatcher.m;
import kr.co.sysavan.sspatcher.r;
import kr.co.sysavan.sspatcher.w;

import org.json.JSONObject;

public class Act_KatalkSketch extends HaadActivityBase {
    /**
     * Number of entries in BRUSH_SIZES; onCreate sets the seek bar maximum to BRUSH_SIZE_STEPS -
     * 1, so every progress value is a valid index into the table.
     */
    public static final int BRUSH_SIZE_STEPS = 140;
    public static final float[] BRUSH_SIZES = new float[BRUSH_SIZE_STEPS];

    /**
     * Equals 75.0, the bound the table approaches; the largest entry, at index 139, is about 74.33
     * because i never reaches BRUSH_SIZE_STEPS.
     */
    public static final float MAX_BRUSH_SIZE = 74.5f + 0.5f;
    public static final float HALF_SIZE_FACTOR = 0.5f;

    // brush sizes grow non-linearly from 0.5 up to about 75
    static {
        // Entry i is (i / 140)^1.25 * 74.5 + 0.5: index 0 gives 0.5, index 30 gives about 11.36
        // and index 70 about 31.82, so steps are smaller at low indexes than at high ones.
        for(int i = 0;i < BRUSH_SIZE_STEPS;i++) {
            BRUSH_SIZES[i] = (float)Math.pow((i / (float)BRUSH_SIZE_STEPS),1.25) * (74.5f) + 0.5f;
        }
    }
    static final String LOG_TAG = "KatalkSketch";
    private FirebaseAnalytics analytics;

    ImageButton brushesButton = null;
    ImageButton eraserButton = null;
    BrushItem_View[] brushItemViews = null;
    RelativeLayout bannerBottomLayout = null;

    /**
     * Holds a cropped image that arrived before the canvas was sized; initPaintView applies it as
     * layer 0 in place of the saved layer file.
     */
    ImageManager.ImageHandle backgroundBitmap = null;

    boolean ratingPending = false;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * REQUEST_SHARE falls to the default case there.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CROP = 2;
    private static final int REQUEST_SHARE = 3;
    /**
     * Delay in milliseconds that scheduleHide waits before running hideTask.
     */
    public static final int HIDE_DELAY_MS = 5000;

    /**
     * Asks a camera app to write its picture to a new timestamped file in the temp folder. The
     * previous capture file named in prefs is deleted first, and the new path is stored under
     * camera_temp_path because onActivityResult reads it back from there. Nothing happens when
     * StorageUtils returns no temp folder.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String tempUid = "tmp_"+ String.valueOf(System.currentTimeMillis()) +".jpg";
        String tempPath = StorageUtils.getTempFolder(this);
        if (tempPath != null) {
            String oldPath = prefs.getString("camera_temp_path", null);
            if (oldPath != null) {
                File prevFile = new File(oldPath);
                if (prevFile != null && prevFile.exists()) {
                    prevFile.delete();
                }
            }

            tempPath = tempPath + "/" + tempUid;
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPath)));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("camera_temp_path", tempPath);
            // commit writes synchronously, so the path is stored before the chooser opens.
            editor.commit();
            ImageUtils.launchIntentChooser(this, intent, REQUEST_CAMERA, null, null);
        }
    }

    /**
     * Opens an ACTION_PICK chooser for any image type; the chosen URI comes back under
     * REQUEST_GALLERY.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        ImageUtils.launchIntentChooser(this, intent, REQUEST_GALLERY, null, null);
    }

    /**
     * Reached from the r.s callback registered in initAds, after onInitComplete; it does nothing
     * while r.a().d() returns null.
     */
    private void loadAds() {
        if(r.a().d() != null) {
            w.a().a(r.a().d().A);
            w.a().e();
        }
    }

    /**
     * Sets flags and registers three callbacks on r.a(), and only then calls l(), so every
     * callback is in place when l() runs. The r.s callback is the path into onInitComplete and
     * loadAds.
     */
    private void initAds() {
        r.a().a(true);
        r.a().a(Boolean.valueOf(false));
        r.a().b(false);
        r.a().a(new r.m() {
            // Only checks that the text parses as a JSON object; a parse failure is passed to m.a,
            // and the callback returns true either way.
            public Boolean a(String json, String message, r.c payload) {
                try {
                    new JSONObject(json);
                } catch (Exception e) {
                    m.a("ServerSetting", "", e);
                }

                return Boolean.valueOf(true);
            }
        });
        r.a().a(new r.s() {
            public void a() {
                Act_KatalkSketch.this.onInitComplete();
                Act_KatalkSketch.this.loadAds();
            }
        });
        r.a().a(new r.r_2() {
            public void a() {}
        });
        r.a().l();
    }

    /**
     * Returns true only when it showed the dialog, which stops onInitComplete from going on. The
     * installed versionName is parsed as a double and compared with setting.w: for versionName
     * "1.5", w 2.0 and a non-empty z, the dialog appears with z as its title. A name such as
     * "1.5.2" makes parseDouble throw, the exception goes to m.a and the result stays false; a
     * null setting also gives false.
     */
    private boolean checkForUpdate() {
        boolean result = false;
        r.v setting = r.a().d();
        if(setting != null) {

            try {
                String version = this.getApplication().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                m.c("KatalkSketch","Version : " + version);
                double versionNumber = Double.parseDouble(version);
                if(setting.w > -1.0D && versionNumber < setting.w && setting.z.length() > 0) {
                    DialogInterface.OnClickListener market_click = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = StoreConfig.intentFactory.createIntent();
                            Act_KatalkSketch.this.startActivity(intent);
                        }
                    };
                    DialogInterface.OnClickListener close_click = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the task back, finishes the activity and then kills this
                            // process.
                            Act_KatalkSketch.this.moveTaskToBack(true);
                            Act_KatalkSketch.this.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    };
                    result = true;
                    // When y is set the dialog has only the button that ends the process;
                    // otherwise it offers the store intent plus a cancel button that just closes
                    // the dialog.
                    if(setting.y) {
                        (new AlertDialog.Builder(this)).setTitle(setting.z).setPositiveButton(R.string.confirm, close_click).show();
                    } else {
                        (new AlertDialog.Builder(this)).setTitle(setting.z).setPositiveButton(R.string.confirm, market_click).setNegativeButton(R.string.cancel, null).show();
                    }
                }
            } catch (Exception e) {

                m.a("KatalkSketch", "version check exception", e);
            }
        }
        return result;
    }
    /**
     * True when onCreate received a saved instance state; loadLayer then reads picker-mode layer
     * records, and onInitComplete does not call r.a().b(rootLayout).
     */
    boolean restoringState = false;


    public RelativeLayout optionLayout = null;
    public RelativeLayout optionFullLayout = null;

    public RelativeLayout frameBottomOptionLayout = null;
    public RelativeLayout frameTopOptionLayout = null;

    ColorSwitchPanelSet colorPanel = null;

    View layersButton = null;


    /**
     * Colour for every brush except the eraser, which setBrush always gives colour 0.
     */
    int currentColor = 0;

    /**
     * Remembers the seek bar index for one brush label in the brushsizeinfo prefs file, under
     * "progressidx0_" plus the label, and keeps size equal to BRUSH_SIZES at that index.
     */
    public class BrushSize {
        public float size;
        public int progressIndex = 0;
        private String key = "";

        public BrushSize(String label) {
            key = label;
            load();
        }

        public void load() {
            SharedPreferences prefs = getSharedPreferences("brushsizeinfo", MODE_PRIVATE);
            // Stored indexes above 139 are clamped so the table lookup stays in range; a label
            // with no record starts at index 30, size about 11.36.
            progressIndex = Math.min(prefs.getInt(("progressidx0_" + key), 30), BRUSH_SIZES.length - 1);
            size = BRUSH_SIZES[progressIndex];
        }

        /**
         * Called for every BrushSize from savePreferences; load runs only from the constructor.
         */
        public void save() {
            SharedPreferences prefs = getSharedPreferences("brushsizeinfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(("progressidx0_" + key), progressIndex);
            editor.commit();
        }
    }

    /**
     * One entry per brush label, filled in onCreate; setBrush looks the new brush's entry up here
     * by getLabel().
     */
    HashMap<String, BrushSize> brushSizeInfos = new HashMap<String, BrushSize>();
    public View brushSizeButton;
    /**
     * Entry of the current brush; null until setBrush finds one, and every size sync is skipped
     * while it is null.
     */
    BrushSize currentBrushSize = null;
    RelativeLayout brushSizeLayout;
    SeekBarHorz brushSizeSeekBar;
    TextView brushSizeText;

    View undoButton;
    View redoButton;
    View clearButton;
    View addButton;
    public View sendButton;

    /**
     * Size passed to PaintView.setBrush; the label shows twice this value, so size 11.36 reads
     * "22.7".
     */
    float brushSize = 5;

    PaintView paintView = null;
    RelativeLayout brushTypeLayout = null;

    /**
     * Index 0 is the eraser and indexes 1 to 9 match brushItemViews, so each brush item's click
     * selects brushAt with its own index.
     */
    BaseBrush[] brushes = null;
    BaseBrush eraserBrush = new EraserBrush("eraser");
    BaseBrush currentBrush = null;
    ColorPickerTool eyedropper;
    /**
     * Index into brushes of the last non-eraser brush whose isSelectable() was false; the brushes
     * button, a colour choice and the next start all return to it.
     */
    int lastBrushIndex;

    ImageSaver imageSaver = new ImageSaver();

    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    ProgressDialog progressDialog = null;

    /**
     * Set by the first onInitComplete, so later calls only dismiss the progress dialog.
     */
    boolean cpmInitialized = false;
    /**
     * Counts the o().f() calls made by showInterstitial.
     */
    int cpmShowCount = 0;
    com.google.firebase.g.a_2 remoteConfig;

    private static final int REQUEST_PERMISSION = 12345;

    /**
     * Linear search by identity; returns -1 for a brush not in the array, such as eyedropper, and
     * savePreferences then skips last_brush_type.
     */
    int indexOfBrush(BaseBrush brush) {
        int result = -1;
        for(int i = 0;i < brushes.length;i++) {
            if(brushes[i] == brush) {
                result = i;
                break;
            }
        }
        return result;
    }
    /**
     * Returns null for any index outside 0 to 9; setBrush turns that null into brushAt(2).
     */
    BaseBrush brushAt(int idx) {
        if(idx < 0 || idx >= brushes.length) return null;
        return brushes[idx];
    }


    SharedPreferences prefs;

    /**
     * Picker-intent sessions use "_layercount", so their count never overwrites the normal
     * session's "layercount" record.
     */
    final String layerCountKey() {
        String prefix = ImageUtils.isPickerIntent(getIntent())?"_":"";
        return prefix + "layercount";
    }
    /**
     * Same "_" prefix rule as layerCountKey, giving "_last_selected_layer" in picker mode.
     */
    final String lastLayerKey() {
        String prefix = ImageUtils.isPickerIntent(getIntent())?"_":"";
        return prefix + "last_selected_layer";
    }
    /**
     * Updates the label, stores the size and pushes brush, colour and size to the PaintView
     * together, so the next stroke uses the new size.
     */
    void setBrushSize(float size) {
        if(brushSizeText != null) {
            brushSizeText.setText(String.format("%.1f", 2 * size));
        }
        brushSize = size;
        paintView.setBrush(currentBrush,currentColor,brushSize);
    }

    /**
     * Writes three keys for one layer into the caller's editor without committing; index 4 in
     * picker mode gives "_layer_004_filepath", "_layer_004_visible" and "_layer_004_alpha", the
     * names loadLayer reads. A null layer writes nothing.
     */
    public void saveLayer(SharedPreferences.Editor editor, int index, Layer layer) {
        String prefix = ImageUtils.isPickerIntent(getIntent())?"_":"";
        if(layer != null) {
            editor.putString(prefix + String.format("layer_%03d_filepath", index), layer.filePath);
            editor.putBoolean(prefix + String.format("layer_%03d_visible",index),layer.visible);
            editor.putInt(prefix + String.format("layer_%03d_alpha", index), layer.opacity);
        }
    }
    /**
     * Starts Act_CropPicture on the given image with the requested rotation and an output file in
     * the temp folder. Output size and aspect come from the canvas size, else from the paintview_w
     * and paintview_h values saved by initPaintView, else 320 by 320. The output path is stored as
     * crop_temp_path for onActivityResult, after the previous one is deleted.
     */
    void openCropper(Uri pathUri, int rotation) {
        String prevPath = prefs.getString("crop_temp_path", null);
        ImageUtils.deleteFile(prevPath);

        String tempPath = StorageUtils.getTempFolder(this);
        if (tempPath != null) {

            tempPath = tempPath + "/tempCrop_" + System.currentTimeMillis() + ".png";
            File croppedFile = new File(tempPath);
            ImageUtils.deleteFile(tempPath);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("crop_temp_path", tempPath);
            editor.commit();

            Uri uri = Uri.fromFile(croppedFile);
            Intent intent = new Intent(this, Act_CropPicture.class);


            intent.setDataAndType(pathUri, "image/*");

            int outputWidth = 0;
            int outputHeight = 0;
            intent.putExtra("crop", true);
            intent.putExtra("rotate", rotation);
            if (paintView != null && paintView.isSizeInitialized()) {
                outputWidth = paintView.canvasWidth;
                outputHeight = paintView.canvasHeight;
            } else {
                outputWidth = prefs.getInt("paintview_w", 320);
                outputHeight = prefs.getInt("paintview_h", 320);
            }

            intent.putExtra("outputX", outputWidth);
            intent.putExtra("outputY", outputHeight);
            intent.putExtra("aspectX", outputWidth);
            intent.putExtra("aspectY", outputHeight);
            intent.putExtra("scale", true);
            intent.putExtra("noFaceDetection", true);

            intent.putExtra("output", uri);
            startActivityForResult(intent, REQUEST_CROP);
        }
    }
    /**
     * With pkgName the send intent is bound to that package; pkgNames goes to
     * ImageUtils.launchIntentChooser unchanged. Only after an app is chosen is the merged image
     * locked, saved through imageSaver and attached as EXTRA_STREAM; onSaved releases the lock and
     * handle whether or not the save worked.
     */
    void shareImage(String pkgName,String[] pkgNames ) {
        try {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/jpeg");
            if(pkgName != null) {
                share.setPackage(pkgName);
            }

            ImageUtils.launchIntentChooser(this, share, REQUEST_SHARE, pkgNames, new ImageUtils.AppChooserListener() {
                @Override
                public void onAppChosen(Activity activity, final Intent chosenIntent, final int requestCode) {
                    if (chosenIntent != null) {

                        final ImageManager.ImageHandle handle = paintView.getMergedBitmap();
                        final ImageSource.BitmapRef ref = handle.lockForRead();
                        imageSaver.save(ref.getBitmap(), getText(R.string.msg_sending_now).toString(), true, false, new ImageSaver.OnSaveListener() {
                            @Override
                            public void onSaved(boolean success, String path, Uri uri) {
                                ref.release();
                                handle.release();
                                if (success) {
                                    chosenIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    startActivityForResult(chosenIntent, requestCode);
                                } else {
                                    Toast.makeText(Act_KatalkSketch.this, getText(R.string.msg_failed_sending), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            });
        } catch(Exception ex) {
            Toast.makeText(this, R.string.msg_failed_by_unknown_error, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * With showProgress the work runs on a new thread behind a progress dialog and the UI steps
     * are posted back through runOnUiThread; without it, as from onSaveInstanceState, everything
     * runs on the calling thread. Preferences are always saved, but layer records and files are
     * skipped when a picker session is finishing. finishAfter ends the activity afterwards;
     * otherwise a progress run shows a toast and calls showInterstitial.
     */
    void saveAllLayers(final boolean finishAfter, final boolean showProgress) {
        if(showProgress) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.msg_wait_a_moment), true, false);
        }
        final Runnable proc = new Runnable() {
            public void run() {
                boolean pickerIntent = ImageUtils.isPickerIntent(getIntent());
                savePreferences();
                // a picker session keeps its layers only while it is not being closed
                if(!pickerIntent || (pickerIntent && !finishAfter)) {
                    // One BitmapRef serves every layer; it is released after each write and again
                    // if the loop throws.
                    final ImageSource.BitmapRef ref = new ImageSource.BitmapRef();
                    try {
                        int layerCount = paintView.getLayerCount();
                        SharedPreferences.Editor editor = prefs.edit();
                        // initPaintView reads this count and loads indexes 1 to count - 1 from the
                        // records written below.
                        editor.putInt(layerCountKey(), layerCount);
                        editor.commit();
                        m.c(LOG_TAG,"LayerCount = " + layerCount);
                        for (int i = 0; i < layerCount; ++i) {
                            Layer layer = paintView.layers.get(i);
                            m.c(LOG_TAG, String.format("save layer info(%d) = %s", i, layer.modified?"save":"pass"));
                            saveLayer(editor, i, layer);
                            editor.commit();

                            // Only layers with modified set are encoded again; the others keep
                            // their existing file. modified is cleared after every write attempt,
                            // including one whose stream threw.
                            if (layer.modified) {
                                if (layer.lockInto(ref)) {
                                    BufferedOutputStream bos = null;
                                    try {
                                        bos = new BufferedOutputStream(new FileOutputStream(layer.filePath, false));
                                        // Overwrites the file at the layer's filePath; PNG is
                                        // lossless, so the quality value has no effect.
                                        ref.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos);
                                        bos.close();
                                    } catch (Exception ex) {
                                        m.a(LOG_TAG, "", ex);
                                        if (bos != null) try { bos.close(); } catch (Exception ignored) {}
                                    }
                                    ref.release();
                                    layer.modified = false;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ref.release();
                        m.a(LOG_TAG, "", ex);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        progressDialog = null;
                        if(!finishAfter && showProgress)
                            Toast.makeText(Act_KatalkSketch.this, R.string.msg_success_saved_temp, Toast.LENGTH_SHORT).show();

                        if(!finishAfter && showProgress) {
                            showInterstitial();
                        }
                        if(finishAfter)  {
                            finish();
                        }
                    }
                });
            }
        };
        if(showProgress) {
            new Thread(proc).start();
        } else {
            proc.run();
        }
    }

    /**
     * Stores the colour; for a brush whose isSelectable() is false it calls setBrush again, which
     * with the same brush skips the attach step and only recolours the item previews and the
     * PaintView brush.
     */
    public void setColor(int color) {
        currentColor = color;
        if(currentBrush != null && !currentBrush.isSelectable()) {
            setBrush(currentBrush);
        }
    }
    /**
     * A switch detaches the old brush, clears the PaintView brush, attaches the new one with the
     * previous brush and loads its saved size. Every call then recolours the item previews, marks
     * the current one and copies its icon to the brushes button. The eraser gets colour 0 and
     * leaves lastBrushIndex alone; any other brush whose isSelectable() is false becomes the new
     * lastBrushIndex.
     */
    public void setBrush(BaseBrush brush) {
        if(brush == null) {
            Log.e("KatalkSketch", "setCurrentBrush is null");
            // A null request, such as brushAt with an out-of-range index, falls back to
            // brushes[2].
            brush = brushAt(2);
        }
        boolean isEraserMode = eraserBrush == brush;
        if(currentBrush != brush) {
            BaseBrush prev = currentBrush;
            if(currentBrush != null) {
                currentBrush.detach(this);
            }
            // The PaintView holds no brush between the old brush's detach and the new one's
            // attach.
            paintView.setBrush(null);

            currentBrush = brush;
            currentBrush.attach(this, prev);
            currentBrushSize = brushSizeInfos.get(brush.getLabel());
            if(currentBrushSize != null) {
                syncBrushSizeUi();
            }

            paintView.setBrush(currentBrush,currentColor,brushSize);
            eraserButton.setSelected(isEraserMode);
            brushesButton.setSelected(!isEraserMode);
        }

        int color = currentColor;
        for (int i = 0; i < brushes.length;i++) {
            // Slot 0 of brushItemViews is never filled because the eraser has its own button, so
            // null views are skipped.
            BrushItem_View itemView = brushItemViews[i];
            BaseBrush b = brushes[i];
            if (itemView != null) {

                itemView.setColor(color);

                if (b == currentBrush) {
                    itemView.setSelected(true);
                    brushesButton.setImageDrawable(itemView.getIconDrawable());
                } else {

                    itemView.setSelected(false);
                }
            }
        }
        if(isEraserMode) {
            paintView.setBrush(currentBrush, 0, brushSize);
        } else {
            paintView.setBrush(currentBrush, currentColor, brushSize);
            if(!brush.isSelectable()) {
                lastBrushIndex = indexOfBrush(brush);
            }
        }
    }
    /**
     * Rebuilds one layer record from prefs: the default path is filesDir plus "/layer_003.raw" for
     * index 3, or "/_layer_003.raw" in picker mode, visible defaults to true and opacity to 255. A
     * picker session that is not restoring does not read the stored picker records and returns the
     * layer as new Layer() built it.
     */
    public Layer loadLayer(int index) {
        Layer layer = new Layer();

        boolean isPickerIntent = ImageUtils.isPickerIntent(getIntent());
        String prefix = isPickerIntent?"_":"";
        if(!isPickerIntent || restoringState) {
            String defaultPath = getFilesDir().getAbsolutePath() + "/" + prefix + String.format("layer_%03d.raw", index);
            layer.filePath = prefs.getString(prefix + String.format("layer_%03d_filepath", index), defaultPath);
            layer.visible = prefs.getBoolean(prefix + String.format("layer_%03d_visible", index), true);
            layer.opacity = prefs.getInt(prefix + String.format("layer_%03d_alpha", index), 255);
        }

        return layer;
    }
    /**
     * Asks only while WRITE_EXTERNAL_STORAGE is not granted. For the device country "kr" a
     * non-cancelable Korean dialog explains the permission first and its button makes the request;
     * other locales request straight away.
     */
    void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if ("kr".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                new AlertDialog.Builder(this).setMessage("[선택적 접근권한]\n저장권한 : 이미지를 갤러리에 저장/공유하기 위해 필요합니다.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission();
                    }
                }).setCancelable(false).show();
            } else {
                requestStoragePermission();
            }
        }
    }

    void requestStoragePermission() {

        ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE" }, REQUEST_PERMISSION);
    }


    /**
     * Reached from the r.s callback set in initAds. It always dismisses a showing progress dialog,
     * but the rest runs once per activity because of cpmInitialized, and when checkForUpdate
     * showed its dialog the r.a() calls are skipped.
     */
    void onInitComplete() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(!cpmInitialized) {
            cpmInitialized = true;
            boolean updateRequired = checkForUpdate();

            if (!updateRequired) {
                r.a().a(this);

                RelativeLayout rootLayout = findViewById(R.id.layout_root);

                // While restoringState is true the && stops before r.a().b is called.
                if (!restoringState && r.a().b(rootLayout)) {
                    m.c(LOG_TAG, "Don't show CPM");
                }

            }
        }

    }

    /**
     * Restores the canvas in order: layer 0 from a pending cropped image, else from layer 0's
     * saved file, else plain white; then the drawing layers; then the selected layer, brush,
     * colour and colour-panel state. The canvas size is saved first as paintview_w and
     * paintview_h, which openCropper uses while the canvas is not yet sized.
     */
    public void initPaintView() {

        m.c(LOG_TAG, "initPaintView()");
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("paintview_w", paintView.canvasWidth);
            editor.putInt("paintview_h", paintView.canvasHeight);
            editor.commit();
        } catch(Exception ex) {}
        ImageManager.ImageHandle bgHandle = backgroundBitmap;
        Layer zeroLayer = loadLayer(0);
        if(bgHandle == null) {
            bgHandle = ResourceLoader.getInstance().loadFile(ImageManager.getInstance(), zeroLayer.filePath, null, true);
            if(bgHandle == null) {
                paintView.fillLayerZero(Color.WHITE, zeroLayer);
            }
        }
        // The handle is released after setBackgroundImage in both the pending and the loaded case.
        if(bgHandle != null) {
            paintView.setBackgroundImage(bgHandle, zeroLayer);
            bgHandle.release();
        }

        // Default 2 means one drawing layer: layer 0 was set up above, so the loop starts at 1.
        int layerCount = prefs.getInt(layerCountKey(), 2);
        ArrayList<Layer> layers = new ArrayList<Layer>();
        for (int i = 1; i < layerCount; ++i) {
            Layer layer = loadLayer(i);
            layers.add(layer);
        }
        paintView.setInitialPaintImageLayer(layers);

        // Default 1 selects the first drawing layer; lower stored values are raised to 1.
        int lastLayerIdx = prefs.getInt(lastLayerKey(), 1);
        if(lastLayerIdx<1) lastLayerIdx = 1;
        paintView.selectLayerRefresh(lastLayerIdx, false);

        // Default 3 picks brushes[3]; values below 1 are raised, so the eraser at index 0 is never
        // restored as the drawing brush.
        lastBrushIndex = prefs.getInt("last_drawing_brush", 3);
        if(lastBrushIndex < 1) lastBrushIndex = 1;
        setBrush(brushAt(lastBrushIndex));
        if(currentBrushSize != null) {
            syncBrushSizeUi();
        }
        // setColor runs after setBrush, so a restored brush whose isSelectable() is false is set
        // again with the saved colour; default colour is presetColors[3].
        setColor(prefs.getInt("last_color", ColorPalettes.presetColors[3]));
        colorPanel.restoreSelection(prefs.getInt("last_colorswitchkind", 0), prefs.getInt("last_coloridx", 3));
        colorPanel.setExtensionMenuEnable(true);
        colorPanel.bindHost(this, optionFullLayout);
        colorPanel.setInitHSVColor(prefs.getInt("last_hsv_color", ColorPalettes.presetColors[5]));

        boolean isExt = prefs.getBoolean("is_extension_mode", false);
        if(isExt) {
            colorPanel.setHsvMode(true);
        }
        colorPanel.refreshUi();

    }


    /**
     * Shows the size bar while brushSizeButton is selected; onCreate calls it once so the bar's
     * visibility matches the button from the start.
     */
    public void toggleBrushSizeLayout() {
        brushSizeLayout.setVisibility(brushSizeButton.isSelected()?View.VISIBLE:View.GONE);
        syncBrushSizeUi();
    }

    /**
     * Moves the seek bar to the current brush's stored index and reapplies its size; does nothing
     * while currentBrushSize is null.
     */
    void syncBrushSizeUi() {
        if(currentBrushSize != null) {
            // The seek bar position is capped at getMax(), but size still comes from the stored
            // index.
            brushSizeSeekBar.setProgress(Math.min(currentBrushSize.progressIndex, brushSizeSeekBar.getMax()));
            float size = currentBrushSize.size;
            setBrushSize(size);
        }
    }


    /**
     * Created in onCreate with the no-argument constructor, so it posts to the UI thread's looper.
     */
    Handler handler;
    Runnable hideTask;

    /**
     * Removing before posting keeps at most one pending hideTask, so each call restarts the 5000
     * ms wait.
     */
    void scheduleHide() {
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask,HIDE_DELAY_MS);
    }

    /**
     * Returns the merged picture to the caller and finishes. A capture intent with an output URI
     * gets the image written there, PNG at 100 when the path ends in ".png" and JPEG at 95
     * otherwise, so "/x/out.JPG" gives JPEG; without an output URI the bitmap goes back in a
     * "data" extra. Other picker intents save through imageSaver and return the saved URI. Both
     * paths delete every layer file; after a failed save the RESULT_CANCELED set in onCreate
     * stays.
     */
    void finishWithResult() {
        OutputStream stream = null;
        try {
            if (ImageUtils.isImageCaptureIntent(getIntent())) {
                ImageManager.ImageHandle mergedBitmap = paintView.getMergedBitmap();
                ImageSource.BitmapRef ref = mergedBitmap.lockForRead();
                Bitmap bitmap = ref.getBitmap();
                Uri outputUri = getIntent().getParcelableExtra("output");
                if (outputUri != null) {
                    stream = getContentResolver().openOutputStream(outputUri);
                    // Stays PNG if reading or lowercasing the path throws.
                    boolean isPng = true;
                    try {
                        String path = outputUri.getPath();
                        m.c(LOG_TAG, "pathname=" + path);
                        isPng = path.toLowerCase().endsWith(".png");
                    } catch (Exception ex) {}
                    if (isPng) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                    }
                    stream.close();
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_OK, new Intent("inline-data").putExtra("data", bitmap));
                }
                finish();
                ref.release();
                mergedBitmap.release();
                try {
                    int layerCount = paintView.getLayerCount();
                    for (int i = 0; i < layerCount; i++) {
                        ImageUtils.deleteFile(paintView.layers.get(i).filePath);
                    }
                } catch (Exception ex) {
                    m.a(LOG_TAG, "", ex);
                }
            } else {
                final ImageManager.ImageHandle handle = paintView.getMergedBitmap();
                final ImageSource.BitmapRef ref = handle.lockForRead();
                Bitmap bitmap = ref.getBitmap();
                imageSaver.save(bitmap, getText(R.string.msg_sending_now).toString(), false, false, new ImageSaver.OnSaveListener() {
                    @Override
                    public void onSaved(boolean success, String path, Uri uri) {
                        ref.release();
                        handle.release();
                        try {
                            int layerCount = paintView.getLayerCount();
                            for (int i = 0; i < layerCount; i++) {
                                ImageUtils.deleteFile(paintView.layers.get(i).filePath);
                            }
                        } catch (Exception ex) {
                            m.a(LOG_TAG, "", ex);
                        }
                        if (success) {
                            setResult(RESULT_OK, new Intent().setData(uri));
                        }
                        finish();
                    }
                });
            }
        } catch (Exception ex) {
            // Any failure closes the stream, shows a toast and finishes, leaving the result as it
            // was.
            if (stream != null) try { stream.close(); } catch (Exception ignored) {}
            Toast.makeText(this, R.string.msg_failed_by_unknown_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Commits colour, colour-panel selection, HSV colour and mode, brush indexes and selected
     * layer, then has each BrushSize commit its own index. last_brush_type is written only for a
     * brush found in brushes; initPaintView restores the brush from last_drawing_brush.
     */
    void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_color", currentColor);
        editor.putInt("last_colorswitchkind", colorPanel.selectedKind);
        editor.putInt("last_coloridx", colorPanel.getCSColorIndex());
        editor.putInt("last_hsv_color", colorPanel.getHSVColor());
        if (currentBrush != null) {
            int brushIndex = indexOfBrush(currentBrush);
            if (brushIndex >= 0) {
                editor.putInt("last_brush_type", brushIndex);
            }
        }
        editor.putInt("last_drawing_brush", lastBrushIndex);
        // Layer 0 is the background, so at least 1 is stored, matching the floor in
        // initPaintView.
        editor.putInt(lastLayerKey(), Math.max(1, paintView.getCurrentLayerIdx()));
        editor.putBoolean("is_extension_mode", colorPanel.isHsvMode());
        editor.commit();
        for (BrushSize info : brushSizeInfos.values()) {
            info.save();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        initFirebase();

        restoringState = savedInstanceState != null;
        setContentView(R.layout.act_katalksketch);

        handler = new Handler();

        prefs = ImageUtils.getPrefs(this);

        // Set before anything else, so any exit without a finished image reports a cancel to the
        // caller.
        setResult(RESULT_CANCELED);


        imageSaver.attach(this);

        initAds();

        colorPanel = this.findViewById(R.id.layout_colorswitchpanelset);
        paintView = findViewById(R.id.view_paint);
        optionLayout = findViewById(R.id.layout_option);
        optionFullLayout = findViewById(R.id.layout_option_full);
        frameTopOptionLayout = findViewById(R.id.rl_frame_top_option);
        frameBottomOptionLayout = findViewById(R.id.rl_frame_bottom_option);
        paintView.setParentActivity(this);

        brushSizeButton = findViewById(R.id.btn_brushsize_bottom);
        undoButton = findViewById(R.id.btn_undo);
        redoButton = findViewById(R.id.btn_redo);
        clearButton = findViewById(R.id.btn_clear);
        addButton = findViewById(R.id.btn_add);
        sendButton = findViewById(R.id.btn_send);
        brushSizeLayout = findViewById(R.id.layout_seekbar_brushsize_bottom);
        brushSizeSeekBar = brushSizeLayout.findViewById(R.id.seekbar_brushsize);
        brushSizeText = brushSizeLayout.findViewById(R.id.text_brushsize);

        layersButton = findViewById(R.id.btn_layers);

        // A colour choice also leaves the eraser or a selectable tool and returns to
        // lastBrushIndex.
        colorPanel.setOnColorSelectListener(new ColorSwitchPanel.OnColorSelectListener() {
            public void onColorSelected(int kind, int colorIndex, int color) {
                setColor(color);

                setBrush(brushAt(lastBrushIndex));
            }
        });

        brushSizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button's selected state is the toggle that toggleBrushSizeLayout reads.
                v.setSelected(!v.isSelected());
                Act_KatalkSketch.this.toggleBrushSizeLayout();
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The current brush gets the first chance at undo; the PaintView undoes only when
                // no brush is set or handleCommand returns false.
                if(currentBrush == null || !currentBrush.handleCommand(EventNames.undoEvent, true)) {
                    paintView.undo();
                }
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same order as undo: the brush first, then the PaintView.
                if(currentBrush == null || !currentBrush.handleCommand(EventNames.redoEvent, true)) {
                    paintView.redo();
                }
            }
        });

        // The neutral button clears with the background and the positive one without it; both then
        // call showInterstitial.
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                (new AlertDialog.Builder(Act_KatalkSketch.this)).setTitle(R.string.confirm).setMessage(R.string.clear_picture_title)
                        .setNeutralButton(R.string.clear_picture_btn_delete_with_background, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                paintView.resetCanvas(true);
                                Act_KatalkSketch.this.showInterstitial();
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                paintView.resetCanvas(false);
                                Act_KatalkSketch.this.showInterstitial();
                            }
                        }).setNegativeButton(R.string.no, null).show();
            }
        });
        // Length 10 so indexes line up with brushes; slot 0 stays null because the eraser has its
        // own button.
        brushItemViews = new BrushItem_View[10];
        brushItemViews[1] = this.findViewById(R.id.brushitem_pen);
        brushItemViews[1].setIconAndMask(R.drawable.icon_brush_pen, R.drawable.preview_mask_pen);
        brushItemViews[2] = this.findViewById(R.id.brushitem_waterpen);
        brushItemViews[2].setIconAndMask(R.drawable.icon_brush_waterpen, R.drawable.preview_mask_waterpen);
        brushItemViews[3] = this.findViewById(R.id.brushitem_handspen);
        brushItemViews[3].setIconAndMask(R.drawable.icon_brush_handspen, R.drawable.preview_mask_handspen);
        brushItemViews[4] = this.findViewById(R.id.brushitem_neonpen);
        brushItemViews[4].setImages(R.drawable.icon_brush_neonpen, R.drawable.preview_mask_neonpen, R.drawable.preview_mask_neonpen_out);
        brushItemViews[5] = this.findViewById(R.id.brushitem_crayon1);
        brushItemViews[5].setIconAndMask(R.drawable.icon_brush_crayon, R.drawable.preview_mask_crayon1);
        brushItemViews[6] = this.findViewById(R.id.brushitem_crayon2);
        brushItemViews[6].setIconAndMask(R.drawable.icon_brush_roughpen, R.drawable.preview_mask_crayon2);
        brushItemViews[7] = this.findViewById(R.id.brushitem_filling);
        brushItemViews[7].setImages(R.drawable.icon_brush_fill, R.drawable.preview_mask_filling, R.drawable.preview_mask_filling_out);
        brushItemViews[8] = this.findViewById(R.id.brushitem_text);
        brushItemViews[8].setIconAndMask(R.drawable.icon_brush_text, R.drawable.preview_mask_text);
        brushItemViews[9] = this.findViewById(R.id.brushitem_sticker);
        brushItemViews[9].setImages(R.drawable.icon_brush_sticker, 0, R.drawable.preview_mask_sticker_out);
        for(int i = 1;i < brushItemViews.length;i++) {
            final int brushIndex = i;
            // Each click fades the chooser out and selects the brush at the same index; brushIndex
            // is a per-iteration final copy for the listener.
            brushItemViews[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    brushTypeLayout.startAnimation(fadeOutAnimation);
                    setBrush(brushAt(brushIndex));
                }
            });
        }
        fadeInAnimation = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
        // The chooser becomes INVISIBLE only when the fade-out ends, so it stays visible while
        // animating.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {

                brushTypeLayout.setVisibility(View.INVISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });


        eyedropper = new ColorPickerTool(this, "spoid");


        // This order fixes the saved indexes: last_drawing_brush 3 means the StrokeBrush, and the
        // fallback brushAt(2) in setBrush is the SoftDotBrush.
        brushes = new BaseBrush[10];
        brushes[0] = eraserBrush;
        brushes[1] = new SquareBrush("pensoft");            //펜
        brushes[2] = new SoftDotBrush("water");             //워터펜
        brushes[3] = new StrokeBrush("penhands");           //핸드펜
        brushes[4] = new SoftBrush("neonpen");              //네온펜
        brushes[5] = new CrayonBrush("crayon1",             //크레용1
                this.getResources(),
                new int[]{ R.drawable.brush_splatter64, R.drawable.brush_splatter128 }, 4.0f, 255 );
        brushes[6] = new CrayonBrush("crayon2",             //크레용2 (러프펜슬)
                this.getResources(),
                new int[]{ R.drawable.brush_splatter64, R.drawable.brush_splatter128 }, 50.0f, 64);
        brushes[7] = new FillBrush("filling");              //페인팅(버킷)
        brushes[8] = new TextPathBrush("text");             //글자
        brushes[9] = new StickerTool(this, "sticker");      //스티커



        // One BrushSize per label, each reading its stored index when constructed.
        brushSizeInfos.clear();
        for(BaseBrush brush : brushes) {
            String label = brush.getLabel();
            brushSizeInfos.put(label, new BrushSize(label));
        }


        brushesButton = this.findViewById(R.id.btn_brushes);
        eraserButton = this.findViewById(R.id.btn_eraser);

        brushTypeLayout = this.findViewById(R.id.layout_brushtype);

        brushTypeLayout.setVisibility(View.INVISIBLE);
        brushTypeLayout.findViewById(R.id.layout_brushtypes_bg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                brushTypeLayout.setVisibility(View.INVISIBLE);
            }
        });
        // Tapping the button while it is already selected toggles the chooser; either way the last
        // drawing brush is selected, which also turns the eraser back into that brush.
        brushesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(v.isSelected()) {
                    boolean show = brushTypeLayout.getVisibility() == View.INVISIBLE;
                    if (show) {
                        brushTypeLayout.setVisibility(View.VISIBLE);

                        brushTypeLayout.startAnimation(fadeInAnimation);
                    } else if (brushTypeLayout.getVisibility() == View.VISIBLE) {

                        brushTypeLayout.startAnimation(fadeOutAnimation);
                    }
                }
                setBrush(brushAt(lastBrushIndex));
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                brushTypeLayout.setVisibility(View.INVISIBLE);
                setBrush(eraserBrush);
            }
        });
        // Offers four background actions by position: 0 clears layer 0 to white after a confirm, 1
        // opens a colour panel, 2 picks from the gallery and 3 uses the camera; 2 and 3 end in
        // onActivityResult.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(Act_KatalkSketch.this);
                dlg.setTitle(R.string.setting_background_title);

                dlg.setItems(new String[]{
                                getString(R.string.setting_background_item_clear_background),
                                getString(R.string.setting_background_item_pick_from_color),
                                getString(R.string.setting_background_item_pick_from_album),
                                getString(R.string.setting_background_item_pick_from_camera) }
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {

                                    AlertDialog.Builder dlg2 = new AlertDialog.Builder(Act_KatalkSketch.this);
                                    dlg2.setTitle(R.string.clear_background_title);
                                    dlg2.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            paintView.fillLayerZero(Color.WHITE, null);
                                        }
                                    }).setNegativeButton(R.string.no, null).show();
                                } else if (which == 1) {

                                    // The current background is held so Cancel can put it back;
                                    // each colour tap previews on layer 0 straight away.
                                    final ImageManager.ImageHandle under = paintView.getUnderBitmap();
                                    AlertDialog.Builder dlg = new AlertDialog.Builder(Act_KatalkSketch.this);
                                    final ColorSwitchPanelSet set = new ColorSwitchPanelSet(Act_KatalkSketch.this);
                                    set.setOnColorSelectListener(new ColorSwitchPanel.OnColorSelectListener() {
                                        public void onColorSelected(int kind, int colorIndex, int color) {
                                            paintView.fillLayerZero(color, null);
                                        }
                                    });
                                    dlg.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            paintView.fillLayerZero(set.getCurrentColor(), null);
                                            if (under != null) {
                                                under.release();
                                            }
                                            // last_color_bgidx and last_colorswitchkind_bg are
                                            // read back the next time this dialog opens.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putInt("last_color_bg", set.getCurrentColor());
                                            editor.putInt("last_color_bgidx", set.getCSColorIndex());
                                            editor.putInt("last_colorswitchkind_bg", set.selectedKind);
                                            editor.commit();
                                        }
                                    });
                                    dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            paintView.setBackgroundImage(under, null);
                                            under.release();
                                        }
                                    });
                                    dlg.setCancelable(false);
                                    dlg.setView(set);
                                    dlg.show();
                                    // After the dialog is shown the panel selection is restored,
                                    // defaulting to kind 0 and index 1, and that colour is drawn
                                    // on layer 0 as the first preview.
                                    set.restoreSelection(prefs.getInt("last_colorswitchkind_bg", 0), prefs.getInt("last_color_bgidx", 1));
                                    paintView.fillLayerZero(set.getCurrentColor(), null);
                                    set.scrollToSelectedColor();
                                    set.refreshUi();

                                } else if (which == 2) {

                                    pickFromGallery();
                                } else if (which == 3) {

                                    launchCamera();
                                }
                            }
                        });
                dlg.setNegativeButton(R.string.cancel, null);
                dlg.show();
            }
        });
        // In a picker session the image goes straight back to the caller. Otherwise list positions
        // depend on which of the two fixed packages are installed: with both, 0 saves to the
        // gallery, 1 saves the layers, 2 and 3 share to each package and 4 opens other apps; with
        // neither, other apps is 2. An id of -1 never matches because which is never negative.
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int clickIdx = 0, line_id = -1, kakao_id = -1, others_id = -1;
                String line_pkg = "jp.naver.line.android";
                String kakao_pkg = "com.kakao.talk";

                if(ImageUtils.isPickerIntent(getIntent())) {
                    finishWithResult();
                } else {
                    // item positions depend on which targets are available
                    ArrayList<String> items = new ArrayList<String>();

                    items.add(getString(R.string.send_to_gallery));
                    clickIdx++;

                    // This branch runs only when the intent is not a picker intent, so pickerIntent is
                    // always false here and the temporary save entry is always position 1.
                    boolean pickerIntent = ImageUtils.isPickerIntent(getIntent());
                    int savetemp_id = pickerIntent ? -1 : clickIdx;

                    if (!pickerIntent) {

                        items.add(getString(R.string.send_to_savetemp));
                        clickIdx++;
                    }

                    boolean isLineInstalled = ImageUtils.isPackageInstalled(Act_KatalkSketch.this, line_pkg);
                    line_id = isLineInstalled ? clickIdx : -1;
                    if (isLineInstalled) {
                        items.add(getString(R.string.send_to_line));
                        clickIdx++;
                    }
                    boolean isKakaoInstalled = ImageUtils.isPackageInstalled(Act_KatalkSketch.this, kakao_pkg);
                    kakao_id = isKakaoInstalled ? clickIdx : -1;
                    if (isKakaoInstalled) {
                        items.add(getString(R.string.send_to_kakaotalk));
                        clickIdx++;
                    }
                    others_id = clickIdx;
                    items.add(getString(R.string.send_to_otherapps));
                    clickIdx++;


                    AlertDialog.Builder dlg = new AlertDialog.Builder(Act_KatalkSketch.this);
                    dlg.setTitle(R.string.send_title);
                    final int captured_savetemp_id = savetemp_id;
                    final int captured_line_id = line_id;
                    final int captured_kakao_id = kakao_id;
                    final int captured_others_id = others_id;
                    dlg.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {

                                final ImageManager.ImageHandle handle = paintView.getMergedBitmap();
                                final ImageSource.BitmapRef ref = handle.lockForRead();
                                // The merged bitmap stays locked until onSaved releases it, and
                                // showInterstitial runs whatever the outcome.
                                imageSaver.save(ref.getBitmap(), getText(R.string.msg_saving_now).toString(), false, true, new ImageSaver.OnSaveListener() {
                                    @Override
                                    public void onSaved(boolean success, String path, Uri uri) {
                                        ref.release();
                                        handle.release();
                                        Act_KatalkSketch.this.showInterstitial();
                                    }
                                });
                            } else if (which == captured_savetemp_id) {

                                // Saves the layers in the background with a toast and keeps the
                                // activity open.
                                saveAllLayers(false, true);
                            } else if (which == captured_line_id) {

                                shareImage("jp.naver.line.android", null);
                            } else if (which == captured_kakao_id) {

                                shareImage("com.kakao.talk", null);
                            } else if (which == captured_others_id) {

                                // Both fixed package names go to the chooser helper with a send
                                // intent bound to no package.
                                shareImage(null, new String[]{"com.kakao.talk", "jp.naver.line.android"});
                            }
                        }
                    });
                    dlg.setNegativeButton(R.string.cancel, null);
                    dlg.show();
                }
            }
        });
        // A maximum of 139 makes every progress value a BRUSH_SIZES index.
        brushSizeSeekBar.setMax(BRUSH_SIZE_STEPS - 1);
        // Dragging only updates the label; the size is stored and applied when the touch stops, so
        // a drag from 30 to 70 changes the label all along but sets size 31.82 once.
        brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBarHorz.SeekBarHorzListener() {
            public void onStopTrackingTouch(SeekBarHorz seekBar) {
                if(currentBrushSize != null) {
                    currentBrushSize.progressIndex = seekBar.getProgress();
                    currentBrushSize.size = BRUSH_SIZES[currentBrushSize.progressIndex];
                    float size = currentBrushSize.size;
                    setBrushSize(size);
                }
            }
            public void onStartTrackingTouch(SeekBarHorz seekBar) {}
            public void onProgressChanged(SeekBarHorz seekBar, int progress, boolean fromUser) {
                brushSizeText.setText(String.format("%.1f", 2 * BRUSH_SIZES[progress]));
            }
        });
        // The panel is added only while optionFullLayout is empty, so repeated taps do not stack
        // panels.
        layersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(optionFullLayout.getChildCount() == 0) {
                    optionFullLayout.addView(new LayerPanelView(Act_KatalkSketch.this));
                }
            }
        });

        toggleBrushSizeLayout();

        bannerBottomLayout = this.findViewById(R.id.layout_banner_cpc_bottom);

        // The config string is split at "/": the default "1/120" gives 1 and 120L for manager.a; a
        // malformed value goes to m.a and manager.a is not called.
        if (StoreConfig.gingerbreadOrLater) {
            if (remoteConfig != null) {
                com.halib.haad.b_2 manager = com.halib.haad.b_2.a();
                String cpm_freq_count_per_second = remoteConfig.c("cpm_freq_count_per_second");

                try {
                    m.c("KatalkSketch", "cpm_freq_count_per_second : "
                            + cpm_freq_count_per_second);
                    String[] counts = cpm_freq_count_per_second.split("/");
                    manager.a(Integer.parseInt(counts[0]),
                            Long.parseLong(counts[1]));
                } catch (Exception e) {
                    m.a("KatalkSketch", "", e);
                }
            }
            a(this.bannerBottomLayout, false, new com.halib.haad.c.a_2() {
                @Override
                public void a() {
                    Act_KatalkSketch.this.o().b();
                }
            });
            if(o() != null) {
                o().g();
                o().b();
            }
        }

        checkStoragePermission();
    }

    /**
     * Gives the remote config object the a(false) settings and the "1/120" default for
     * cpm_freq_count_per_second, then calls d(); on success b() is called, and a failure is
     * ignored.
     */
    void initFirebase() {
        remoteConfig = com.google.firebase.g.a_2.a();

        com.google.firebase.g.f configSettings = new com.google.firebase.g.f.a_2()
                .a(false).a();
        remoteConfig.a(configSettings);

        HashMap<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("cpm_freq_count_per_second", "1/120");
        remoteConfig.a(defaults);

        remoteConfig.d().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        m.b("KatalkSketch", "Fetch Succeeded");
                        remoteConfig.b();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(@NonNull Exception exception) {
                    }
                });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
        m.c(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Any result other than RESULT_OK, for any request, deletes both the camera and the crop temp
     * files and stops. Camera results go to the cropper with rotation 0, gallery results with the
     * orientation read from the media record, and crop results become the layer 0 background.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        m.c(LOG_TAG,"onActivityResult " +requestCode+ " " + resultCode);
        super.onActivityResult(requestCode,resultCode,data);

        if(resultCode != Activity.RESULT_OK) {
            ImageUtils.deleteFile(prefs.getString("camera_temp_path", null));
            ImageUtils.deleteFile(prefs.getString("crop_temp_path", null));
            return;
        }
        switch(requestCode) {
            case REQUEST_CAMERA:
                String path = prefs.getString("camera_temp_path", null);
                if(path != null) {
                    File imageFile = new File(path);
                    // The camera app was asked to write to the path chosen in launchCamera; if no
                    // file is there, nothing further happens.
                    if(imageFile != null && imageFile.exists()) {
                        openCropper(Uri.fromFile(imageFile), 0);
                    }
                }
                break;
            case REQUEST_GALLERY:
                if(data != null && data.getData() != null) {
                    Cursor cursor = null;
                    try {
                        Uri selectedImageUri = data.getData();
                        if(selectedImageUri != null) {
                            boolean readable = false;
                            // Asks for the _data path and orientation columns; with no row, a null
                            // path or a path missing on disk, the returned URI itself is cropped
                            // with rotation 0.
                            cursor = getContentResolver().query(selectedImageUri, new String[]{"_data", "orientation"}, null, null, null);
                            int orientation = 0;
                            if(cursor != null && cursor.moveToFirst()) {
                                readable = true;
                            }
                            if(readable) {
                                path = cursor.getString(0);
                                orientation = cursor.isNull(1) ? 0 : cursor.getInt(1);
                                if(path == null || !new File(path).exists()) {
                                    readable = false;
                                }
                            }
                            if(readable) {
                                path = cursor.getString(0);
                                openCropper(Uri.fromFile(new File(path)), orientation);
                            } else {
                                openCropper(selectedImageUri, 0);
                            }
                            if(cursor != null) cursor.close();
                        }
                    } catch (Exception ex) {
                        if(cursor != null) cursor.close();
                        Toast.makeText(this, R.string.msg_failed_load_from_gallery, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    Toast.makeText(this, R.string.msg_failed_load_from_gallery, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CROP:

                String crop_path = prefs.getString("crop_temp_path", null);
                boolean failed = true;
                if(crop_path != null) {
                    File crop_file = new File(crop_path);
                    if(crop_file.exists()) {
                        failed = false;
                        try  {

                            ImageManager.ImageHandle bitmap = ResourceLoader.getInstance().loadFile(ImageManager.getInstance(), crop_path, null, true);
                            if(bitmap == null) {
                                failed = true;
                            } else {
                                // Before the canvas is sized the image is held in backgroundBitmap
                                // for initPaintView to apply.
                                if(paintView != null && paintView.isSizeInitialized()) {
                                    paintView.setBackgroundImage(bitmap, null);
                                    bitmap.release();
                                } else {
                                    backgroundBitmap = bitmap;
                                }
                            }
                        } catch(OutOfMemoryError e) {
                            failed = true;
                        } catch(Exception ex) {
                            failed = true;
                        }
                    }
                }
                if(failed) {
                    Toast.makeText(this, R.string.msg_failed_load_image, Toast.LENGTH_LONG).show();
                }
                // The crop file is deleted in every case, including a failed load.
                ImageUtils.deleteFile(crop_path);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the colour panel's HSV mode, and the key still goes on to the
        // superclass.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            colorPanel.setHsvMode(!colorPanel.isHsvMode());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Child views of optionFullLayout, then of optionLayout, get the key first, and the first to
     * return true consumes it. Back then closes an open brush chooser, else lets the current brush
     * handle it, else asks before quitting; other keys go to the superclass. Back is always
     * reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        View child = null;
        if(optionFullLayout != null) {
            for(int i = 0;i < optionFullLayout.getChildCount();++i) {
                child = optionFullLayout.getChildAt(i);
                if(child != null) {
                    if(child.onKeyUp(keyCode, event)) {
                        return true;
                    }
                }
            }
        }
        if(optionLayout != null) {
            for(int i = 0;i < optionLayout.getChildCount();++i) {
                child = optionLayout.getChildAt(i);
                if(child != null) {
                    if(child.onKeyUp(keyCode, event)) {
                        return true;
                    }
                }
            }
        }
        boolean result = true;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(brushTypeLayout.getVisibility() == View.VISIBLE) {
                brushTypeLayout.setVisibility(View.INVISIBLE);
            } else {
                if(currentBrush == null || !currentBrush.handleCommand(EventNames.backButtonEvent, true)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.confirm);
                    if(ImageUtils.isPickerIntent(getIntent())) {
                        builder.setMessage(R.string.msg_confirm_cancel_and_quit);
                    } else {
                        builder.setMessage(R.string.msg_confirm_quit);
                    }
                    DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Quitting saves with a progress dialog and finishes when done; in a
                            // picker session only preferences are saved.
                            saveAllLayers(true, true);

                        }
                    };
                    // The rating button appears only until it has been pressed once and only when
                    // a secondary store intent exists; in that layout Yes moves to the neutral
                    // button.
                    boolean gave_rating = prefs.getBoolean("given_rating", false);
                    Intent secondaryIntent = StoreConfig.secondaryIntentFactory != null ? StoreConfig.secondaryIntentFactory.createIntent() : null;
                    if (!gave_rating&&secondaryIntent != null) {
                        final Intent intent = secondaryIntent;
                        builder.setPositiveButton(R.string.btn_give_a_rating, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("given_rating", true);
                                editor.commit();
                                startActivity(intent);
                            }
                        }).setNeutralButton(R.string.yes, clicklistener);
                    } else {
                        builder.setPositiveButton(R.string.yes, clicklistener);
                    }
                    builder.setNegativeButton(R.string.no, null).show();
                }
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        m.c(LOG_TAG,"onPause() "+(isFinishing()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case REQUEST_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                }
        }
    }

    public PaintView getPaintView() {
        return paintView;
    }

    /**
     * Runs saveAllLayers on this thread with no dialog, toast or finish; restoringState in the
     * next onCreate lets picker sessions read these records back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        m.c(LOG_TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        saveAllLayers(false, false);
    }


    /**
     * Calls o().f() only when gingerbreadOrLater and flagEnabled are set and useMarketFlow is not,
     * returning true and counting the call in cpmShowCount; otherwise it returns false without
     * calling it.
     */
    public boolean showInterstitial() {
        boolean shown = false;

        if (StoreConfig.gingerbreadOrLater) {
            if (StoreConfig.flagEnabled && !StoreConfig.useMarketFlow) {
                o().f();
                shown = true;
                cpmShowCount++;
            }
        }

        return shown;
    }



}
