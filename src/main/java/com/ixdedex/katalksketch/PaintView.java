/*
 * Implements a zoomable drawing surface that keeps a stack of bitmap layers, with layer 0 as the
 * background, one current layer, and a bounded undo/redo history. rebuildOverlays flattens the
 * layers below and above the current one into lowerOverlay and upperOverlay. onDraw then paints
 * only those two cached bitmaps around compositeBitmap, a working copy of the current layer.
 * addHistory saves a rectangle of the current layer's old pixels and then copies that rectangle
 * from compositeBitmap into the layer; undo and redo swap the saved pixels back. Canvas size,
 * stroke points, brush color and brush scale are static, so every instance shares them. onLayout
 * fixes the size once and calls the parent activity, and refreshOverlay and addHistory both use
 * compositeBitmap, which only setInitialPaintImage and setInitialPaintImageLayer create.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.halib.img.loaders.ResourceLoader;
import com.ixdedex.katalksketch.colorpicker.BaseBrush;
import com.ixdedex.katalksketch.googlemarket.R;
import com.ixdedex.katalksketch.utilview.ZoomScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.sspatcher.m;

public class PaintView extends ZoomScrollView
{
    static final String TAG = "PaintView";
    /**
     * Static canvas size in pixels, set once in onLayout from the view's first usable layout.
     * Every layer, overlay and composite bitmap is allocated at this size, so allocations made
     * before layout are 1x1.
     */
    public static int canvasWidth = 1;
    public static int canvasHeight = 1;
    /**
     * Shared pool of 100 stroke points, refilled by each init. strokePointCount counts the points
     * in use and is reset to 0 when a scroll or zoom gesture takes over the touch.
     */
    public static StrokePoint[] strokePoints = new StrokePoint[100];
    public static int strokePointCount = 0;
    /**
     * When history already holds this many entries, addHistory trims the oldest entry before
     * appending, so the list stays at the limit.
     */
    public int historyLimit = 10;
    /**
     * Entries before historyIndex are applied and can be undone; entries at or after it have been
     * undone and can be redone.
     */
    public ArrayList<HistoryEntry> history = new ArrayList<>();
    public ArrayList<Layer> layers = new ArrayList<>();
    /**
     * Canvas-sized working copy of the current layer, drawn by onDraw at the layer's opacity
     * between the two overlays.
     */
    public MutableLoader.MutableBitmap compositeBitmap = null;
    /**
     * Flattened copies of the layers above and below the current one; each is null when no layer
     * lies on that side.
     */
    MutableLoader.MutableBitmap upperOverlay = null;
    MutableLoader.MutableBitmap lowerOverlay = null;
    public Rect canvasRect = new Rect();
    public Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Its alpha is set per layer while overlays are rebuilt and then reset to 255; addHistory also
     * uses it to commit in erase mode.
     */
    public Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    Paint alphaPaint = new Paint();
    public Drawable transparentPattern;
    /**
     * Count of applied history entries, which is also the position where the next addHistory cuts
     * off the redo entries.
     */
    int historyIndex;
    public static int brushColor = 0;
    public static float brushScale = 1.0f;
    public BaseBrush brush = null;
    public boolean sizeInitialized = false;
    public float scale = 1.0f;
    public TwoFingerGestureDetector scaleDetector = null;
    public final boolean isFrozen = false;
    public Handler handler;
    private int currentLayerIndex = 0;
    /**
     * When true, onDraw skips both overlays and the erase-mode layer draw, so only the composite
     * and the brush are shown.
     */
    private boolean suppressOverlay = false;
    private boolean eraseMode = false;
    Act_KatalkSketch parentActivity = null;
    /**
     * Set in onLayout from a memory estimate compared against the image manager's limit.
     */
    public static boolean layerSupported = true;
    /**
     * One reusable reference shared by every lockInto call in this class. Each lock is released
     * before the next one, so two bitmaps are never held through it at once.
     */
    ImageSource.BitmapRef scratchRef = new ImageSource.BitmapRef();
    Rect tempRect = new Rect();

    TwoFingerGestureDetector.TwoFingerGestureListener gestureListener = new TwoFingerGestureDetector.TwoFingerGestureListener() {
        float startScale = 1.0F;
        float startSpan = 1.0F;

        @Override
        public void onGestureEnd(TwoFingerGestureDetector detector) {
        }

        @Override
        public boolean onGestureBegin(TwoFingerGestureDetector detector) {
            // The scale and finger span at the start of the gesture are the base for every update
            // until the gesture ends.
            startScale = PaintView.this.scale;
            startSpan = Math.abs(detector.getCurrentSpan());
            return false;
        }

        @Override
        public boolean onGestureUpdate(TwoFingerGestureDetector detector) {
            float width = PaintView.this.getWidth();
            float height = PaintView.this.getHeight();
            double baseScale = startScale;
            // Span change is measured against the view diagonal. For a 600x800 view the diagonal
            // is 1000, so a span 100 px wider than at the start gives 3*100/1000 + 1 = 1.3 times
            // startScale.
            float newScale = (float) ((3.0 * (detector.getCurrentSpan() - startSpan) / Math.sqrt(width * width + height * height) + 1.0) * baseScale);
            // The clamped scale is computed but not applied.
            Math.min(2.0F, Math.max(newScale < PaintView.this.scale ? (newScale + PaintView.this.scale * 2.0F) / 3.0F : newScale, 1.0F));
            return true;
        }
    };

    public PaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintView(Context context) {
        super(context);
        init();
    }

    /**
     * Releases both saved bitmaps of an entry and nulls the fields, so a second call on the same
     * entry finds nothing to release.
     */
    private void releaseEntry(HistoryEntry entry) {
        MutableLoader.MutableBitmap undoBitmap = entry.undoBitmap;
        MutableLoader.MutableBitmap redoBitmap = entry.redoBitmap;
        if (undoBitmap != null) {
            undoBitmap.release();
        }
        entry.undoBitmap = null;
        if (redoBitmap != null) {
            redoBitmap.release();
        }
        entry.redoBitmap = null;
    }

    /**
     * An index at or past the end of the list yields null instead of throwing; a layer with no
     * source also yields null.
     */
    private ImageManager.ImageHandle getLayerBitmap(int index) {
        Layer layer;
        if (index < this.layers.size()) {
            layer = this.layers.get(index);
        } else {
            layer = null;
        }
        return (layer != null) && (layer.getSource() != null) ? layer.getSource().duplicate() : null;
    }

    public static int getThumbnailHeight() {
        // Integer one-fifth of the canvas size, so a 640x960 canvas gives 128x192 thumbnails.
        return canvasHeight / 5;
    }

    public static int getThumbnailWidth() {
        return canvasWidth / 5;
    }

    /**
     * Flattens the whole picture into target by clearing it, then drawing the lower overlay, the
     * current layer at its opacity, and the upper overlay, all at (0,0) without scaling. It reuses
     * the cached overlays, so they must match the current layer order, and it returns the same
     * target it was given.
     */
    public MutableLoader.MutableBitmap renderLayers(MutableLoader.MutableBitmap target) {
        ImageSource.BitmapRef targetRef = target.lockForWrite();
        ImageUtils.clearCanvasImage(targetRef);
        BitmapCanvas canvas = new BitmapCanvas(targetRef);
        if ((this.lowerOverlay != null) && (this.lowerOverlay.lockInto(this.scratchRef))) {
            canvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, null);
            this.scratchRef.release();
        }
        Layer layer = getCurrentLayerItem();
        if ((layer != null) && (layer.visible) && (layer.opacity > 0) && (layer.getSource() != null) && (layer.lockInto(this.scratchRef))) {
            this.alphaPaint.setAlpha(layer.opacity);
            canvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, this.alphaPaint);
            this.scratchRef.release();
        }
        if ((this.upperOverlay != null) && (this.upperOverlay.lockInto(this.scratchRef))) {
            canvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, null);
            this.scratchRef.release();
        }
        targetRef.release();
        return target;
    }

    public void addLayer(int index) {
        // Adds an empty layer above index and selects it.
        insertLayer(index, -1);
    }

    public void insertLayer(int index, int copyIndex) {
        Layer layer = new Layer();
        if (copyIndex >= 0) {
            Layer copied = this.layers.get(copyIndex);
            layer.visible = copied.visible;
            layer.opacity = copied.opacity;
            layer.setSource(MutableLoader.getInstance().createCopy(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888, copied.getSource()));
        } else {
            // Both branches allocate at the static canvas size, so layers made before onLayout are
            // 1x1.
            layer.setSource(MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
        }
        layer.modified = true;
        // The new layer goes directly above index and becomes current. With copyIndex >= 0 it
        // copies that layer's pixels, visibility and opacity.
        this.layers.add(index + 1, layer);
        this.currentLayerIndex = (index + 1);
        // Selecting a different layer moves the split between the lower and upper overlays, so
        // both are rebuilt.
        rebuildOverlays();
    }

    /**
     * Replaces the background's pixels with a solid color. from, when given, supplies visibility
     * and opacity; with null the background keeps its own.
     */
    public void fillLayerZero(int color, Layer from) {
        Layer background = this.layers.get(0);
        // A 1x1 bitmap filled with the color is enough: rebuildOverlays stretches sources to
        // canvasRect. Color.WHITE gives a white background.
        MutableLoader.MutableBitmap bitmap = MutableLoader.getInstance().create(ImageManager.getInstance(), 1, 1, Bitmap.Config.ARGB_8888);
        ImageSource.BitmapRef ref = bitmap.lockForWrite();
        ref.getBitmap().eraseColor(color);
        ref.release();
        if (from != null) {
            background.visible = from.visible;
            background.opacity = from.opacity;
        }
        background.setSource(bitmap);
        background.modified = true;
        // The background is baked into the lower overlay whenever layer 1 or higher is current, so
        // the overlays are rebuilt.
        rebuildOverlays();
        invalidate();
    }

    public int getCurrentLayerIdx()
    {
        return currentLayerIndex;
    }

    public void selectLayerRefresh(int index, boolean force) {
        selectLayer(index, force, false);
    }

    public void selectLayer(int index, boolean force, boolean selectOnly) {
        // The index is clamped into range. force refreshes even when the index is
        // unchanged, and selectOnly only moves the selection.
        if (index < 0) {
            index = 0;
        }
        // A list of N layers caps the index at N-1; for example, selecting 7 with 3 layers selects
        // 2.
        if (index >= getLayerCount()) {
            index = getLayerCount() - 1;
        }
        if ((force) || (index != this.currentLayerIndex)) {
            this.currentLayerIndex = index;
            // With selectOnly the overlays, composite and brush are left as they were until a
            // later forced refresh.
            if (selectOnly == false) {
                rebuildOverlays();
                refreshOverlay();
                if (this.brush != null) {
                    this.brush.handleCommand(EventNames.curLayerChangedEvent, false);
                }
            }
        }
    }

    RectF rawRect = new RectF();
    RectF mappedRect = new RectF();

    /**
     * Maps a canvas-space rectangle through the zoom matrix into view coordinates and pads it by 2
     * px on every side. For example, (10,10,20,20) at scale 2 with no offset becomes (20,20,40,40)
     * and invalidates (18,18,42,42), covering edges lost when floats are truncated to int.
     */
    public void invalidateRect(Rect rect)
    {
        rawRect.set(rect);
        mMatrix.mapRect(mappedRect, rawRect);
        invalidate((int)mappedRect.left - 2, (int)mappedRect.top - 2, (int)mappedRect.right + 2, (int)mappedRect.bottom + 2);
    }

    public void setBackgroundImage(ImageManager.ImageHandle image, Layer from) {
        Layer background = this.layers.get(0);
        if (from != null) {
            background.visible = from.visible;
            background.opacity = from.opacity;
        }
        // The background keeps its own duplicate of the handle, separate from the caller's.
        background.setSource(image.duplicate());
        background.modified = true;
        rebuildOverlays();
        invalidate();
    }

    public void setBrush(BaseBrush newBrush, int color, float scale) {
        // Brush scale is floored at 0.6, and brushColor and brushScale are static, shared by all
        // views.
        float max = Math.max(0.6F, scale);
        brushColor = color;
        brushScale = max;
        boolean changed = this.brush != newBrush;
        this.brush = newBrush;
        newBrush.release();
        // The composite is refreshed only when a different brush instance is set; setting the same
        // brush again with a new color skips it.
        if (changed) {
            refreshOverlay();
        }
    }

    public void setSuppressOverlay(boolean suppress) {
        this.suppressOverlay = suppress;
        invalidate();
    }

    public boolean isSizeInitialized()
    {
        return sizeInitialized;
    }

    public void init() {
        // The checkered pattern is drawn under everything in onDraw to show transparent pixels.
        this.transparentPattern = getResources().getDrawable(R.drawable.transparent_pattern_repeat);
        initialize(false, false, false);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Applied to the thread that builds the view.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // The no-argument Handler binds to the looper of the thread that constructs the view.
        this.handler = new Handler();
        // strokePoints is static, so each new view refills the shared pool.
        for (int i = 0; i < strokePoints.length; i++) {
            strokePoints[i] = new StrokePoint();
        }
        // Leaves the background plus one empty layer, with layer 1 current.
        resetLayers(false);
    }

    /**
     * Layers above the background are removed and released; index 0 is never removed, and its
     * pixels are refilled white instead. An index past the end does nothing.
     */
    public void removeLayer(int index) {
        if ((index > 0) && (index < this.layers.size())) {
            Layer layer = this.layers.get(index);
            this.layers.remove(index);
            layer.release();
            // Keeps at least one drawable layer. For example, removing layer 1 from [background,
            // A] leaves [background], and addLayer(0) adds a new empty layer 1 and selects it.
            if ((this.layers.size() == 1) && (index == 1)) {
                addLayer(0);
            }
            selectLayerRefresh(Math.min(index, this.layers.size() - 1), true);
            // History entries that point to the removed layer are dropped and historyIndex is
            // shifted to match.
            pruneOrphanHistory();
        } else if (index == 0) {
            fillLayerZero(Color.WHITE, null);
        }
    }

    public void swapLayers(int first, int second) {
        // The background and out-of-range or equal indices are ignored.
        if ((first > 0) && (second > 0) && (first < this.layers.size()) && (second < this.layers.size()) && (first != second)) {
            Collections.swap(this.layers, first, second);
            // The selection follows the moved layer. For example, with layer 2 current, swapping 2
            // and 3 selects 3; a swap away from the current layer only rebuilds the overlays.
            if (first == this.currentLayerIndex) {
                selectLayerRefresh(second, true);
            } else if (second == this.currentLayerIndex) {
                selectLayerRefresh(first, true);
            } else {
                rebuildOverlays();
            }
        }
    }

    /**
     * Commits the brush work in rect to the current layer and records it. It first saves the
     * layer's old pixels in rect as the undo bitmap, then copies the same rect from
     * compositeBitmap onto the layer.
     */
    public void addHistory(Rect rect)
    {
        m.c("paintview", "addHistory - " + this.historyIndex + "/" + this.history.size() + " rt=" + rect.toString());
        // A new edit discards every undone entry, so redo is lost after drawing.
        for (int i = this.history.size() - 1; i >= this.historyIndex; i--) {
            releaseEntry(history.get(i));
            history.remove(i);
        }
        // Redo bitmaps of applied entries are freed; undo recreates them from the layer when they
        // are next needed.
        for (int i = 0; i < this.historyIndex; i++) {
            HistoryEntry entry = history.get(i);
            if (entry.redoBitmap != null) {
                entry.redoBitmap.release();
                entry.redoBitmap = null;
            }
        }

        HistoryEntry newEntry = new HistoryEntry();
        newEntry.layer = getCurrentLayerItem();
        // The caller's Rect is clipped to the canvas in place, so the caller sees the clipped
        // bounds afterwards.
        rect.intersect(this.canvasRect);
        // After the redo tail is dropped, size equals historyIndex. With the limit of 10, 10
        // entries become 9 here, and appending brings the count back to 10.
        if (this.history.size() == this.historyLimit) {
            trimOldestHistory();
        }
        newEntry.area.set(rect);
        // The undo bitmap covers only the clipped rect, not the whole layer; for example, a 40x30
        // rect stores a 40x30 bitmap.
        newEntry.undoBitmap = MutableLoader.getInstance().create(ImageManager.getInstance(), rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Rect entryRect = new Rect(0, 0, rect.width(), rect.height());
        ImageSource.BitmapRef entryRef = newEntry.undoBitmap.lockForWrite();
        ImageUtils.clearCanvasImage(entryRef);
        // The layer snapshot stays open through both the save and the commit below, and is
        // released only after the composite has been drawn onto it.
        ImageSource.BitmapRef layerRef = getCurrentLayerItem().getSnapshot(true);
        ImageUtils.drawBitmapRect(new BitmapCanvas(entryRef), layerRef.getBitmap(), rect, entryRect);
        entryRef.release();
        this.history.add(newEntry);
        this.historyIndex += 1;
        ImageSource.BitmapRef compositeRef = this.compositeBitmap.lockForWrite();
        BitmapCanvas canvas = new BitmapCanvas(layerRef);
        // In erase mode the composite rect is drawn onto the layer with layerPaint and the whole
        // composite is then cleared. Otherwise ImageUtils.drawBitmapRect copies the rect across.
        if (this.eraseMode) {
            canvas.drawBitmap(compositeRef.getBitmap(), rect, rect, this.layerPaint);
            ImageUtils.clearCanvasImage(compositeRef);
        } else {
            ImageUtils.drawBitmapRect(canvas, compositeRef.getBitmap(), rect, rect);
        }
        layerRef.release();
        compositeRef.release();
        getCurrentLayerItem().updateThumbnail();
    }

    public void setEraseMode(boolean erase) {
        this.eraseMode = erase;
    }

    /**
     * Rebuilds lowerOverlay from layers 0 to current-1 and upperOverlay from current+1 to the top.
     * Each is drawn at its opacity, and hidden, empty or zero-opacity layers are skipped.
     */
    public void rebuildOverlays() {
        if (this.lowerOverlay != null) {
            this.lowerOverlay.release();
        }
        if (this.upperOverlay != null) {
            this.upperOverlay.release();
        }
        this.lowerOverlay = null;
        this.upperOverlay = null;

        if (this.currentLayerIndex > 0) {
            this.lowerOverlay = MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            ImageSource.BitmapRef ref = this.lowerOverlay.lockForWrite();
            BitmapCanvas canvas = new BitmapCanvas(ref);
            for (int i = 0; i < this.currentLayerIndex; i++) {
                Layer layer = this.layers.get(i);
                if ((layer.getSource() != null) && (layer.visible) && (layer.opacity > 0)) {
                    ImageSource.BitmapRef snapshot = layer.getSnapshot(false);
                    this.layerPaint.setAlpha(layer.opacity);
                    // A null source rect with canvasRect as the destination stretches every source
                    // to the canvas, which is why the 1x1 background from fillLayerZero fills the
                    // whole view.
                    canvas.drawBitmap(snapshot.getBitmap(), null, this.canvasRect, this.layerPaint);
                    snapshot.release();
                }
            }
            ref.release();
        }
        if (this.currentLayerIndex < this.layers.size() - 1) {
            this.upperOverlay = MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            ImageSource.BitmapRef ref = this.upperOverlay.lockForWrite();
            BitmapCanvas canvas = new BitmapCanvas(ref);
            for (int i = this.currentLayerIndex + 1; i < this.layers.size(); i++) {
                Layer layer = this.layers.get(i);
                if ((layer.getSource() != null) && (layer.visible) && (layer.opacity > 0)) {
                    ImageSource.BitmapRef snapshot = layer.getSnapshot(false);
                    this.layerPaint.setAlpha(layer.opacity);
                    canvas.drawBitmap(snapshot.getBitmap(), null, this.canvasRect, this.layerPaint);
                    snapshot.release();
                }
            }
            ref.release();
        }
        // Restores full opacity because addHistory later draws with layerPaint in erase mode.
        this.layerPaint.setAlpha(255);
        if (this.brush != null) {
            this.brush.handleCommand(EventNames.invalidatedLayersEvent, false);
        }
    }

    /**
     * Draws lower and then upper, each at its own opacity, into a new canvas-sized layer that
     * replaces both at the lower index and becomes current. Visibility is not checked here, only
     * opacity.
     */
    public void mergeLayers(int upper, int lower) {
        // Layer 0 can never be merged, and upper must be above lower.
        if ((upper != 0) && (lower != 0) && (upper > lower)) {
            Layer upperLayer = this.layers.get(upper);
            Layer lowerLayer = this.layers.get(lower);
            Layer[] pair = new Layer[]{lowerLayer, upperLayer};
            Layer merged = new Layer();
            merged.setSource(MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
            merged.modified = true;
            ImageSource.BitmapRef mergedRef = merged.getSnapshot(true);
            BitmapCanvas canvas = new BitmapCanvas(mergedRef);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            for (Layer layer : pair) {
                if (layer.opacity > 0) {
                    ImageSource.BitmapRef snapshot = layer.getSnapshot(false);
                    paint.setAlpha(layer.opacity);
                    canvas.drawBitmap(snapshot.getBitmap(), null, new Rect(0, 0, canvasWidth, canvasHeight), paint);
                    snapshot.release();
                }
            }
            mergedRef.release();
            // Remove the higher index first so lower still points at the lower layer. Removing
            // the lower one first would shift the upper layer down by one.
            this.layers.remove(upper);
            this.layers.remove(lower);
            upperLayer.release();
            lowerLayer.release();
            merged.updateThumbnail();
            this.layers.add(lower, merged);
            // Entries recorded on either old layer no longer match any layer, so
            // pruneOrphanHistory drops them.
            selectLayerRefresh(lower, true);
            pruneOrphanHistory();
        }
    }

    public void resetLayers(boolean keepBackground) {
        Layer background;
        if ((keepBackground) && (this.layers.size() > 0)) {
            background = this.layers.get(0);
        } else {
            background = null;
        }
        // With keepBackground the background layer is kept and only the layers above it are
        // released. The result is always the background plus one empty layer, with layer 1
        // current.
        for (int i = keepBackground ? 1 : 0; i < this.layers.size(); i++) {
            this.layers.get(i).release();
        }
        // History and overlays are not touched here; callers such as resetCanvas and releaseAll
        // handle them.
        this.layers.clear();
        if (background == null) {
            // A fresh background layer is locked.
            background = new Layer() {
                {
                    locked = true;
                }
            };
        }
        this.layers.add(background);
        this.layers.add(new Layer());
        this.currentLayerIndex = 1;
    }

    /**
     * Frees every entry's bitmaps and empties the list, so neither undo nor redo has anything
     * left.
     */
    public void clearHistory() {
        for (int i = 0; i < this.history.size(); i++) {
            releaseEntry(this.history.get(i));
        }
        this.history.clear();
        this.historyIndex = 0;
    }

    /**
     * With freshBackground false, the existing background layer and its pixels are kept.
     */
    public void resetCanvas(boolean freshBackground) {
        // freshBackground true builds a fresh background and fills it white.
        resetLayers(!freshBackground);
        if (freshBackground) {
            // The fresh Layer only supplies default visibility and opacity for the new white
            // background.
            fillLayerZero(Color.WHITE, new Layer());
        }
        // Clears history, resets layer 1 to a blank canvas-sized bitmap, and allocates a new
        // composite.
        setInitialPaintImage(null);
        invalidate();
    }

    /**
     * Drops the oldest entry and shifts historyIndex down by one. A history of one entry is never
     * trimmed, and the return value tells whether an entry was removed.
     */
    public boolean trimOldestHistory() {
        boolean bool;
        if (this.history.size() > 1)
        {
            releaseEntry(history.get(0));
            this.history.remove(0);
            this.historyIndex -= 1;
            bool = true;
        }
        else
        {
            bool = false;
        }
        return bool;
    }

    /**
     * Steps historyIndex back and restores the entry's saved pixels into its area of its layer. If
     * the entry has no redo bitmap yet, it first saves the layer's current pixels in that area as
     * one.
     */
    public void undo() {
        m.c("paintview", "undo - " + this.historyIndex + "/" + this.history.size());
        if (this.historyIndex > 0) {
            this.historyIndex -= 1;
            HistoryEntry entry = this.history.get(this.historyIndex);
            // An entry whose layer was removed is skipped, but historyIndex still moves back past
            // it.
            if (this.layers.contains(entry.layer)) {
                ImageSource.BitmapRef layerRef = entry.layer.getSnapshot(true);
                if (entry.redoBitmap == null) {
                    entry.redoBitmap = MutableLoader.getInstance().create(ImageManager.getInstance(), entry.area.width(), entry.area.height(), Bitmap.Config.ARGB_8888);
                    ImageSource.BitmapRef redoRef = entry.redoBitmap.lockForWrite();
                    ImageUtils.drawBitmapRect(new BitmapCanvas(redoRef), layerRef.getBitmap(), entry.area, new Rect(0, 0, entry.area.width(), entry.area.height()));
                    redoRef.release();
                } else {
                    m.c("paintview", "already exist redo bmp");
                }

                ImageSource.BitmapRef undoRef = entry.undoBitmap.lockForRead();
                Rect sourceRect = new Rect(0, 0, undoRef.getBitmap().getWidth(), undoRef.getBitmap().getHeight());
                ImageUtils.drawBitmapRect(new BitmapCanvas(layerRef), undoRef.getBitmap(), sourceRect, entry.area);
                undoRef.release();
                layerRef.release();
                entry.layer.updateThumbnail();
                // Edits to the current layer reach the screen through refreshOverlay; an edit to
                // another layer also needs the overlays rebuilt.
                if (entry.layer != getCurrentLayerItem()) {
                    rebuildOverlays();
                }
                refreshOverlay();
                invalidate();
            }
        }
    }

    /**
     * Reapplies the entry at historyIndex by drawing its redo bitmap over its area. That bitmap
     * was made by the undo call that moved historyIndex back past this entry.
     */
    public void redo() {
        m.c("paintview", "redo - " + this.historyIndex + "/" + this.history.size());
        if (this.historyIndex < this.history.size()) {
            HistoryEntry entry = this.history.get(this.historyIndex);
            if (this.layers.contains(entry.layer)) {
                ImageSource.BitmapRef layerRef = entry.layer.getSnapshot(true);
                ImageSource.BitmapRef redoRef = entry.redoBitmap.lockForRead();
                Rect sourceRect = new Rect(0, 0, redoRef.getBitmap().getWidth(), redoRef.getBitmap().getHeight());
                ImageUtils.drawBitmapRect(new BitmapCanvas(layerRef), redoRef.getBitmap(), sourceRect, entry.area);
                redoRef.release();
                layerRef.release();
                entry.layer.updateThumbnail();
                if (entry.layer != getCurrentLayerItem()) {
                    rebuildOverlays();
                }
                refreshOverlay();
                invalidate();
            }
            // The index advances even when the entry's layer is gone, matching undo.
            this.historyIndex += 1;
        }
    }

    public Layer getCurrentLayerItem() {
        return this.layers.get(this.currentLayerIndex);
    }

    public int getLayerCount() {
        return this.layers.size();
    }

    public MutableLoader.MutableBitmap getMergedBitmap() {
        // Allocates a new canvas-sized bitmap and flattens all layers into it through
        // renderLayers.
        return renderLayers(MutableLoader.getInstance().create(ImageManager.getInstance(), this.canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888));
    }

    public ImageManager.ImageHandle getUnderBitmap()
    {
        // Returns a duplicate of the background's image handle, or null when it has no source.
        return getLayerBitmap(0);
    }

    /**
     * Removes entries whose layer is no longer in the list. historyIndex is reduced by the number
     * removed below it. For example, with [A,B,C,D] at index 3 and B and D orphaned, only B
     * counts, leaving [A,C] at index 2.
     */
    public void pruneOrphanHistory() {
        ArrayList<HistoryEntry> orphans = new ArrayList<>();
        int i = 0;
        for (int j = 0; j < this.history.size(); j++) {
            HistoryEntry entry = history.get(j);
            if (!layers.contains(entry.layer)) {
                orphans.add(entry);
                releaseEntry(entry);
                if (j < this.historyIndex) {
                    i++;
                }
            }
        }
        this.historyIndex -= i;
        this.history.removeAll(orphans);
    }

    /**
     * Frees history, recreates the background plus one layer, and drops the composite; onDraw
     * skips a null composite.
     */
    public void releaseAll() {
        clearHistory();
        resetLayers(false);
        if (this.compositeBitmap != null) {
            this.compositeBitmap.release();
        }
        this.compositeBitmap = null;
    }

    /**
     * Does nothing while the brush is an eraser. Otherwise it copies the current layer into the
     * composite, or, in erase mode, clears the composite, because onDraw then draws the layer
     * itself under it.
     */
    public void refreshOverlay() {
        if ((this.brush == null) || (!this.brush.isEraser())) {
            if (!this.eraseMode) {
                updateCompositeCache();
            } else {
                ImageSource.BitmapRef compositeRef = this.compositeBitmap.lockForWrite();
                ImageUtils.clearCanvasImage(compositeRef);
                compositeRef.release();
            }
        }
    }

    /**
     * Draws the current layer, stretched to the full canvas, into the composite.
     */
    public void updateCompositeCache() {
        ImageSource.BitmapRef compositeRef = this.compositeBitmap.lockForWrite();
        ImageSource.BitmapRef layerRef = getCurrentLayerItem().getSnapshot(false);
        BitmapCanvas canvas = new BitmapCanvas(compositeRef);
        ImageUtils.drawBitmapRect(canvas, layerRef.getBitmap(), null, new Rect(0, 0, canvasWidth, canvasHeight));
        layerRef.release();
        compositeRef.release();
    }

    /**
     * Paints in canvas space under the zoom matrix: the checkered pattern, the lower overlay, the
     * current layer itself only in erase mode, the composite at the layer's opacity, the upper
     * overlay, and the brush overlay. After restore, drawUnder paints in view coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(mMatrix);

        this.transparentPattern.setBounds(0, 0, canvasWidth, canvasHeight);
        this.transparentPattern.draw(canvas);

        if (!this.suppressOverlay) {
            if ((this.lowerOverlay != null) && (this.lowerOverlay.lockInto(this.scratchRef))) {
                canvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, null);
                this.scratchRef.release();
            }
        }
        // A hidden or zero-opacity current layer shows nothing, not even the composite holding the
        // brush work.
        Layer layer = getCurrentLayerItem();
        if ((layer != null) && (layer.visible) && (layer.opacity > 0))
        {
            if (!suppressOverlay) {
                if ((this.eraseMode) && (layer.lockInto(this.scratchRef))) {
                    this.alphaPaint.setAlpha(layer.opacity);
                    canvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, this.alphaPaint);
                    this.scratchRef.release();
                }
            }
            if ((this.compositeBitmap != null) && (this.compositeBitmap.lockInto(this.scratchRef))) {
                this.alphaPaint.setAlpha(layer.opacity);
                canvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, this.alphaPaint);
                this.scratchRef.release();
            }
        }
        if (!suppressOverlay) {
            if ((this.upperOverlay != null) && (this.upperOverlay.lockInto(this.scratchRef)))
            {
                canvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, null);
                this.scratchRef.release();
            }
        }
        if (this.brush != null)
        {
            this.brush.drawOverlay(canvas);
        }

        canvas.restore();
        if (this.brush != null)
        {
            this.brush.drawUnder(canvas);
        }
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Sizing runs only once. Layouts of 1 px or less, or of 4096 px or more, are ignored until
        // a usable one arrives.
        if (sizeInitialized == false)
        {
            int w = right - left;
            int h = bottom - top;

            if (w>1 && h > 1 && w < 4096 && h < 4096)
            {
                sizeInitialized = true;
                canvasWidth = right - left;
                canvasHeight = bottom - top;

                int maxSize = ImageManager.getInstance().getMemoryLimit();
                // Rough estimate of the memory needed for the layer buffers.
                int requireSize = canvasWidth*canvasHeight*4*7/2;
                // For a 720x1280 canvas the estimate is 720*1280*4*7/2 = 12,902,400 bytes. The
                // 4096 cap keeps the int product below overflow, since 4095*4095*4*7 is about 469
                // million.
                layerSupported = (requireSize <= maxSize);
                if (!layerSupported) {
                    m.a(TAG, "Layer not support. req size = " + requireSize + " maxLimit = " + maxSize);
                }
                this.setSourceSize(canvasWidth, canvasHeight);
                canvasRect.set(0, 0, canvasWidth, canvasHeight);
                // parentActivity must be set through setParentActivity before the first usable
                // layout, or this call throws.
                if (!isInEditMode())
                    parentActivity.initPaintView();
            }
        }
        m.c(TAG, "onLayout " + changed + " "+ canvasWidth + " " + canvasHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // When the zoom view consumes the event, a stroke in progress is abandoned: the composite
        // is refreshed from the layer, the point count is reset and the brush is told about the
        // scroll. Otherwise the brush gets the event, and the touch is always consumed.
        if (super.onTouchEvent(event)) {
            if (strokePointCount > 0) {
                refreshOverlay();
                strokePointCount = 0;
                invalidate();
                if (this.brush != null) {
                    this.brush.handleCommand(EventNames.scrollModeEvent, false);
                }
            }
        } else if (this.brush != null) {
            this.brush.onTouch(this, event);
        }
        return true;
    }

    /**
     * Unlike the three-argument version, this accepts null, leaves the static color and scale
     * alone, and refreshes the composite on every non-null set.
     */
    public void setBrush(BaseBrush newBrush) {
        this.brush = newBrush;
        if (newBrush != null) {
            newBrush.release();
            refreshOverlay();
        }
    }

    /**
     * Copies each source layer into layers 1, 2 and so on, reusing existing layers and appending
     * any that are missing. The background is untouched, and layers beyond the source count stay
     * as they were; for example, [background, A, B] with one source resets only A.
     */
    public void setInitialPaintImage(List<Layer> source) {
        clearHistory();
        if (source == null) {
            ArrayList<Layer> blank = new ArrayList<>();
            blank.add(new Layer());
            source = blank;
        }
        int i = 1;
        for (Layer from : source) {
            Layer layer;
            if (i < this.layers.size()) {
                layer = this.layers.get(i);
            } else {
                layer = null;
            }
            i++;
            if (layer == null) {
                layer = new Layer();
                this.layers.add(layer);
            }
            layer.locked = from.locked;
            layer.visible = from.visible;
            layer.opacity = from.opacity;
            if (from.getSource() != null) {
                layer.setSource(MutableLoader.getInstance().createCopy(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888, from.getSource()));
            } else {
                layer.setSource(MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
            }
        }
        if (this.compositeBitmap != null) {
            this.compositeBitmap.release();
            this.compositeBitmap = null;
        }
        // The composite is recreated at the current canvas size, which is what later
        // refreshOverlay and addHistory calls draw into.
        this.compositeBitmap = MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        this.layers.get(1).modified = true;
        // Forces layer 1 current and rebuilds the overlays and composite from the new pixels.
        selectLayerRefresh(1, true);
    }

    /**
     * Like setInitialPaintImage, but each layer's pixels are loaded from its filePath and every
     * layer is unlocked. A file that fails to load leaves that layer blank, and an empty list
     * requires layer 1 to exist already.
     */
    public void setInitialPaintImageLayer(List<Layer> saved) {
        clearHistory();
        int j = 1;
        for (int i = 0; i < saved.size(); i++) {
            Layer from = saved.get(i);
            Layer layer;
            if (j < this.layers.size()) {
                layer = this.layers.get(j);
            } else {
                layer = null;
            }
            j++;
            if (layer == null) {
                layer = new Layer();
                this.layers.add(layer);
            }
            layer.locked = false;
            layer.visible = from.visible;
            layer.opacity = from.opacity;
            layer.filePath = from.filePath;
            ImageManager.ImageHandle handle = ResourceLoader.getInstance().loadFile(ImageManager.getInstance(), from.filePath, null, true);
            if (handle != null) {
                layer.setSource(MutableLoader.getInstance().createCopy(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888, handle));
                handle.release();
            } else {
                layer.setSource(MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
            }
        }

        if (this.compositeBitmap != null) {
            this.compositeBitmap.release();
            this.compositeBitmap = null;
        }
        this.compositeBitmap = MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        this.layers.get(1).modified = true;
        selectLayerRefresh(1, true);
    }

    public void setParentActivity(Act_KatalkSketch activity)
    {
        parentActivity = activity;
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable)
    {
        boolean bool = true;
        // Counts the checkered pattern as this view's drawable, so its invalidation requests are
        // honored.
        if ((drawable != this.transparentPattern) && (super.verifyDrawable(drawable) == false) )
            bool = false;
        return bool;
    }

    /**
     * One undoable edit. area is the clipped canvas rectangle, undoBitmap holds the pixels from
     * before the edit, and redoBitmap holds the pixels from after it and is filled by undo. layer
     * is checked with layers.contains to find entries whose layer was removed.
     */
    public class HistoryEntry {
        public Rect area = new Rect();
        public MutableLoader.MutableBitmap undoBitmap = null;
        public MutableLoader.MutableBitmap redoBitmap = null;
        public Layer layer = null;

        public HistoryEntry() {
        }
    }
}
