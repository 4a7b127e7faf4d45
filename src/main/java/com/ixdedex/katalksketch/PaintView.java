package com.ixdedex.katalksketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
    public static int canvasWidth = 1;
    public static int canvasHeight = 1;
    public static StrokePoint[] tilePool = new StrokePoint[100];
    public static int pendingCommit = 0;
    public int historyLimit = 10;
    public ArrayList<HistoryEntry> history = new ArrayList<>();
    public ArrayList<Layer> layers = new ArrayList<>();
    public MutableLoader.MutableBitmap compositeLoader = null;
    MutableLoader.MutableBitmap upperLoader = null;
    MutableLoader.MutableBitmap lowerLoader = null;
    public Rect canvasRect = new Rect();
    /**
     * Flag 7 is ANTI_ALIAS | FILTER_BITMAP | DITHER.
     */
    public Paint clearPaint = new Paint(7);
    public Paint layerPaint = new Paint(7);
    Paint alphaPaint = new Paint();
    public Drawable transparentPattern;
    int historyIndex;
    public static int brushIndex = 0;
    public static float brushScale = 1.0f;
    public BaseBrush brush = null;
    public boolean sizeInitialized = false;
    public float scale = 1.0f;
    public TwoFingerGestureDetector scaleDetector = null;
    public final boolean isFrozen = false;
    public Handler handler;
    private int currentLayerIndex = 0;
    private boolean suppressOverlay = false;
    private boolean eraseMode = false;
    Act_KatalkSketch parentActivity = null;
    public static boolean layerSupported = true;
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
            startScale = PaintView.this.scale;
            startSpan = Math.abs(detector.getCurrentSpan());
            return false;
        }

        @Override
        public boolean onGestureUpdate(TwoFingerGestureDetector detector) {
            float width = PaintView.this.getWidth();
            float height = PaintView.this.getHeight();
            double baseScale = startScale;
            // The span change is measured against the view diagonal and tripled, then applied to
            // the scale at gesture start. On a 1080x1920 view the diagonal is about 2203 px, so
            // spreading the fingers 734 px further apart gives (3*734/2203 + 1) ≈ 2.0 times
            // startScale.
            float newScale = (float) ((3.0 * (detector.getCurrentSpan() - startSpan) / Math.sqrt(width * width + height * height) + 1.0) * baseScale);
            // The clamped scale is computed but not applied.
            Math.min(2.0F, Math.max(newScale < PaintView.this.scale ? (newScale + PaintView.this.scale * 2.0F) / 3.0F : newScale, 1.0F));
            return true;
        }
    };

    public PaintView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        init();
    }

    public PaintView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        init();
    }

    public PaintView(Context paramContext) {
        super(paramContext);
        init();
    }

    private void releaseEntry(HistoryEntry paramHistoryEntry) {
        MutableLoader.MutableBitmap localb2 = paramHistoryEntry.undoBitmap;
        MutableLoader.MutableBitmap localb1 = paramHistoryEntry.redoBitmap;
        if (localb2 != null) {
            localb2.release();
        }
        // The fields are nulled so a later release skips them.
        paramHistoryEntry.undoBitmap = null;
        if (localb1 != null) {
            localb1.release();
        }
        paramHistoryEntry.redoBitmap = null;
    }

    private ImageManager.ImageHandle getLayerBitmap(int paramInt) {
        Layer localLayer;
        if (paramInt < this.layers.size()) {
            localLayer = this.layers.get(paramInt);
        } else {
            localLayer = null;
        }
        return (localLayer != null) && (localLayer.getSource() != null) ? localLayer.getSource().duplicate() : null;
    }

    public static int getThumbnailHeight() {
        // Integer division: a 1080-wide canvas gives a 216-wide thumbnail.
        return canvasHeight / 5;
    }

    public static int getThumbnailWidth() {
        return canvasWidth / 5;
    }

    public MutableLoader.MutableBitmap renderLayers(MutableLoader.MutableBitmap paramb2) {
        ImageSource.BitmapRef localBitmapRef = paramb2.lockForWrite();
        ImageUtils.clearCanvasImage(localBitmapRef);
        BitmapCanvas localCanvas = new BitmapCanvas(localBitmapRef);
        // The order is lower overlay, current layer at its opacity, then upper overlay. scratchRef
        // is shared, so it is released after each draw.
        if ((this.lowerLoader != null) && (this.lowerLoader.lockInto(this.scratchRef))) {
            localCanvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, null);
            this.scratchRef.release();
        }
        Layer localLayer = getCurrenLayerItem();
        if ((localLayer != null) && (localLayer.visible) && (localLayer.opacity > 0) && (localLayer.getSource() != null) && (localLayer.accepts(this.scratchRef))) {
            this.alphaPaint.setAlpha(localLayer.opacity);
            localCanvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, this.alphaPaint);
            this.scratchRef.release();
        }
        if ((this.upperLoader != null) && (this.upperLoader.lockInto(this.scratchRef))) {
            localCanvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, null);
            this.scratchRef.release();
        }
        localBitmapRef.release();
        return paramb2;
    }

    public void addLayer(int paramInt) {
        insertLayer(paramInt, -1);
    }

    public void insertLayer(int paramInt1, int paramInt2) {
        Layer localLayer = new Layer();
        if (paramInt2 >= 0) {
            Layer localLayer2 = this.layers.get(paramInt2);
            localLayer.visible = localLayer2.visible;
            localLayer.opacity = localLayer2.opacity;
            localLayer.setSource(MutableLoader.getInstance().createCopy(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888, localLayer2.getSource()));
        } else {
            localLayer.setSource(MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
        }
        localLayer.modified = true;
        // The new layer goes directly above paramInt1 and becomes current. With paramInt2 >= 0 it
        // copies that layer's pixels, visibility and opacity.
        this.layers.add(paramInt1 + 1, localLayer);
        this.currentLayerIndex = (paramInt1 + 1);
        rebuildOverlays();
    }

    public void fillLayerZero(int paramInt, Layer paramLayer) {
        Layer localLayer = this.layers.get(0);
        // A 1x1 bitmap filled with the color is enough: rebuildOverlays stretches sources to
        // canvasRect. With -1, which is Color.WHITE, it gives a white background.
        MutableLoader.MutableBitmap localb2 = MutableLoader.getInstance().create(ImageManager.getInstance(), 1, 1, Bitmap.Config.ARGB_8888);
        ImageSource.BitmapRef localBitmapRef = localb2.lockForWrite();
        localBitmapRef.getBitmap().eraseColor(paramInt);
        localBitmapRef.release();
        if (paramLayer != null) {
            localLayer.visible = paramLayer.visible;
            localLayer.opacity = paramLayer.opacity;
        }
        localLayer.setSource(localb2);
        localLayer.modified = true;
        rebuildOverlays();
        invalidate();
    }

    public int getCurrentLayerIdx()
    {
        return currentLayerIndex;
    }

    public void selectLayerRefresh(int paramInt, boolean paramBoolean) {
        selectLayer(paramInt, paramBoolean, false);
    }

    public void selectLayer(int paramInt, boolean paramBoolean1, boolean paramBoolean2) {
        // The index is clamped into range. paramBoolean1 forces a refresh even when the index is
        // unchanged, and paramBoolean2 only moves the selection.
        if (paramInt < 0) {
            paramInt = 0;
        }
        if (paramInt >= getLayerCount()) {
            paramInt = getLayerCount() - 1;
        }
        if ((paramBoolean1) || (paramInt != this.currentLayerIndex)) {
            this.currentLayerIndex = paramInt;
            if (paramBoolean2 == false) {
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

    public void invalidateRect(Rect rect)
    {
        rawRect.set(rect);
        mMatrix.mapRect(mappedRect, rawRect);
        // The 2 px margin covers the int truncation of the mapped edges and antialiased stroke
        // edges.
        invalidate((int)mappedRect.left - 2, (int)mappedRect.top - 2, (int)mappedRect.right + 2, (int)mappedRect.bottom + 2);
    }

    public void setBackgroundImage(ImageManager.ImageHandle paramImageHandle, Layer paramLayer) {
        Layer localLayer = this.layers.get(0);
        if (paramLayer != null) {
            localLayer.visible = paramLayer.visible;
            localLayer.opacity = paramLayer.opacity;
        }
        localLayer.setSource(paramImageHandle.duplicate());
        localLayer.modified = true;
        rebuildOverlays();
        invalidate();
    }

    public void setBrush(BaseBrush paramBaseBrush, int paramBrushIndex, float paramBrushScale) {
        // Brush scale is floored at 0.6, and brushIndex and brushScale are static, shared by all
        // views.
        float max = Math.max(0.6F, paramBrushScale);
        brushIndex = paramBrushIndex;
        brushScale = max;
        boolean changed = this.brush != paramBaseBrush;
        this.brush = paramBaseBrush;
        paramBaseBrush.release();
        if (changed) {
            refreshOverlay();
        }
    }

    public void setSuppressOverlay(boolean paramBoolean) {
        this.suppressOverlay = paramBoolean;
        invalidate();
    }

    public boolean isSizeInitialized()
    {
        return sizeInitialized;
    }

    public void init() {
        this.transparentPattern = getResources().getDrawable(R.drawable.transparent_pattern_repeat);
        initialize(false, false, false);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // 10 is Thread.MAX_PRIORITY, applied to the thread that builds the view.
        Thread.currentThread().setPriority(10);
        this.handler = new Handler();
        // tilePool is static, so each new view refills the shared pool.
        for (int i = 0; i < tilePool.length; i++) {
            tilePool[i] = new StrokePoint();
        }
        resetLayers(false);
    }

    public void removeLayer(int paramInt) {
        // Layer 0 is never removed, only refilled with white.
        if ((paramInt > 0) && (paramInt < this.layers.size())) {
            Layer localLayer = this.layers.get(paramInt);
            this.layers.remove(paramInt);
            localLayer.release();
            // If only the background is left after removing layer 1, a blank layer is added so a
            // drawable layer always remains.
            if ((this.layers.size() == 1) && (paramInt == 1)) {
                addLayer(0);
            }
            selectLayerRefresh(Math.min(paramInt, this.layers.size() - 1), true);
            pruneOrphanHistory();
        } else if (paramInt == 0) {
            fillLayerZero(-1, null);
        }
    }

    public void swapLayers(int paramInt1, int paramInt2) {
        // The background layer never moves. The selection follows the current layer if it was one
        // of the two swapped.
        if ((paramInt1 > 0) && (paramInt2 > 0) && (paramInt1 < this.layers.size()) && (paramInt2 < this.layers.size()) && (paramInt1 != paramInt2)) {
            Collections.swap(this.layers, paramInt1, paramInt2);
            if (paramInt1 == this.currentLayerIndex) {
                selectLayerRefresh(paramInt2, true);
            } else if (paramInt2 == this.currentLayerIndex) {
                selectLayerRefresh(paramInt1, true);
            } else {
                rebuildOverlays();
            }
        }
    }

    public void addHistory(Rect paramRect)
    {
        m.c("paintview", "addHistory - " + this.historyIndex + "/" + this.history.size() + " rt=" + paramRect.toString());
        // A new edit discards the redo branch, so every entry at or after historyIndex is
        // released.
        for (int i = this.history.size() - 1; i >= this.historyIndex; i--) {
            releaseEntry(history.get(i));
            history.remove(i);
        }
        // The kept entries lose their redo bitmaps. undo captures a fresh one when it finds the
        // field null.
        for (int i = 0; i < this.historyIndex; i++) {
            HistoryEntry localHistoryEntry = history.get(i);
            if (localHistoryEntry.redoBitmap != null) {
                localHistoryEntry.redoBitmap.release();
                localHistoryEntry.redoBitmap = null;
            }
        }

        HistoryEntry localHistoryEntry1 = new HistoryEntry();
        localHistoryEntry1.layer = getCurrenLayerItem();
        // The caller's rect is clipped to the canvas in place, and the undo bitmap and area use
        // the clipped size.
        paramRect.intersect(this.canvasRect);
        // The oldest entry is dropped before the append, so the size never goes past historyLimit.
        // With a limit of 10 and 10 entries, the list trims to 9 (index 9) and then grows back to
        // 10 (index 10).
        if (this.history.size() == this.historyLimit) {
            trimOldestHistory();
        }
        localHistoryEntry1.area.set(paramRect);
        localHistoryEntry1.undoBitmap = MutableLoader.getInstance().create(ImageManager.getInstance(), paramRect.width(), paramRect.height(), Bitmap.Config.ARGB_8888);
        Rect localRect = new Rect(0, 0, paramRect.width(), paramRect.height());
        ImageSource.BitmapRef localEntryRef = localHistoryEntry1.undoBitmap.lockForWrite();
        ImageUtils.clearCanvasImage(localEntryRef);
        // The layer pixels are saved into undoBitmap before the composite is written onto them.
        // Doing it the other way round would store the stroke as the undo state.
        ImageSource.BitmapRef localLayerRef = getCurrenLayerItem().getSnapshot(true);
        ImageUtils.drawBitmapRect(new BitmapCanvas(localEntryRef), localLayerRef.getBitmap(), paramRect, localRect);
        localEntryRef.release();
        this.history.add(localHistoryEntry1);
        this.historyIndex += 1;
        ImageSource.BitmapRef localCompositeRef = this.compositeLoader.lockForWrite();
        BitmapCanvas localCanvas = new BitmapCanvas(localLayerRef);
        // In erase mode the composite is drawn onto the layer through layerPaint and then cleared.
        // Otherwise the composite already holds the layer plus the stroke and is copied straight
        // over the area.
        if (this.eraseMode) {
            localCanvas.drawBitmap(localCompositeRef.getBitmap(), paramRect, paramRect, this.layerPaint);
            ImageUtils.clearCanvasImage(localCompositeRef);
        } else {
            ImageUtils.drawBitmapRect(localCanvas, localCompositeRef.getBitmap(), paramRect, paramRect);
        }
        localLayerRef.release();
        localCompositeRef.release();
        getCurrenLayerItem().updateThumbnail();
    }

    public void setEraseMode(boolean paramBoolean) {
        this.eraseMode = paramBoolean;
    }

    public void rebuildOverlays() {
        if (this.lowerLoader != null) {
            this.lowerLoader.release();
        }
        if (this.upperLoader != null) {
            this.upperLoader.release();
        }
        this.lowerLoader = null;
        this.upperLoader = null;

        // The lower overlay flattens every layer below the current one, using each layer's
        // opacity. There is none when layer 0 is current.
        if (this.currentLayerIndex > 0) {
            this.lowerLoader = MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            ImageSource.BitmapRef localb2 = this.lowerLoader.lockForWrite();
            BitmapCanvas localCanvas = new BitmapCanvas(localb2);
            for (int i = 0; i < this.currentLayerIndex; i++) {
                Layer localLayer2 = this.layers.get(i);
                if ((localLayer2.getSource() != null) && (localLayer2.visible) && (localLayer2.opacity > 0)) {
                    ImageSource.BitmapRef localb2_3 = localLayer2.getSnapshot(false);
                    this.layerPaint.setAlpha(localLayer2.opacity);
                    localCanvas.drawBitmap(localb2_3.getBitmap(), null, this.canvasRect, this.layerPaint);
                    localb2_3.release();
                }
            }
            localb2.release();
        }
        // The upper overlay flattens the layers above the current one. There is none when the top
        // layer is current.
        if (this.currentLayerIndex < this.layers.size() - 1) {
            this.upperLoader = MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            ImageSource.BitmapRef localb2 = this.upperLoader.lockForWrite();
            BitmapCanvas localCanvas = new BitmapCanvas(localb2);
            for (int i = this.currentLayerIndex + 1; i < this.layers.size(); i++) {
                Layer localLayer1 = this.layers.get(i);
                if ((localLayer1.getSource() != null) && (localLayer1.visible) && (localLayer1.opacity > 0)) {
                    ImageSource.BitmapRef localb2_2 = localLayer1.getSnapshot(false);
                    this.layerPaint.setAlpha(localLayer1.opacity);
                    localCanvas.drawBitmap(localb2_2.getBitmap(), null, this.canvasRect, this.layerPaint);
                    localb2_2.release();
                }
            }
            localb2.release();
        }
        // layerPaint is shared with addHistory's erase path, so its alpha goes back to opaque.
        this.layerPaint.setAlpha(255);
        if (this.brush != null) {
            this.brush.handleCommand(EventNames.invalidatedLayersEvent, false);
        }
    }

    public void mergeLayers(int paramInt1, int paramInt2) {
        // Layer 0 can never be merged, and paramInt1 must be the upper layer.
        if ((paramInt1 != 0) && (paramInt2 != 0) && (paramInt1 > paramInt2)) {
            Layer localLayer2 = this.layers.get(paramInt1);
            Layer localLayer1 = this.layers.get(paramInt2);
            // The lower layer is drawn first, so the upper layer lands on top of it, just as the
            // stack shows them. Each layer uses its own opacity, and the merged layer starts at
            // full opacity.
            Layer[] localLayers = new Layer[]{localLayer1, localLayer2};
            Layer localMerged = new Layer();
            localMerged.setSource(MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
            localMerged.modified = true;
            ImageSource.BitmapRef localb2 = localMerged.getSnapshot(true);
            BitmapCanvas localCanvas = new BitmapCanvas(localb2);
            Paint localPaint = new Paint(7);
            for (Layer localLayer3 : localLayers) {
                if (localLayer3.opacity > 0) {
                    ImageSource.BitmapRef localb2_1 = localLayer3.getSnapshot(false);
                    localPaint.setAlpha(localLayer3.opacity);
                    localCanvas.drawBitmap(localb2_1.getBitmap(), null, new Rect(0, 0, canvasWidth, canvasHeight), localPaint);
                    localb2_1.release();
                }
            }
            localb2.release();
            // Remove the higher index first so paramInt2 still points at the lower layer. Removing
            // the lower one first would shift the upper layer down by one.
            this.layers.remove(paramInt1);
            this.layers.remove(paramInt2);
            localLayer2.release();
            localLayer1.release();
            localMerged.updateThumbnail();
            // The merged layer takes the lower slot. History entries that point at either removed
            // layer are then dropped.
            this.layers.add(paramInt2, localMerged);
            selectLayerRefresh(paramInt2, true);
            pruneOrphanHistory();
        }
    }

    public void resetLayers(boolean paramBoolean) {
        Layer localLayer;
        if ((paramBoolean) && (this.layers.size() > 0)) {
            localLayer = this.layers.get(0);
        } else {
            localLayer = null;
        }
        // With paramBoolean the background layer is kept and only the layers above it are
        // released. The result is always the background plus one empty layer, with layer 1
        // current.
        for (int i = paramBoolean ? 1 : 0; i < this.layers.size(); i++) {
            this.layers.get(i).release();
        }
        this.layers.clear();
        if (localLayer == null) {
            // A fresh background layer is locked.
            localLayer = new Layer() {
                {
                    locked = true;
                }
            };
        }
        this.layers.add(localLayer);
        this.layers.add(new Layer());
        this.currentLayerIndex = 1;
    }

    public void clearHistory() {
        for (int i = 0; i < this.history.size(); i++) {
            releaseEntry(this.history.get(i));
        }
        this.history.clear();
        this.historyIndex = 0;
    }

    public void resetCanvas(boolean paramBoolean) {
        // paramBoolean true builds a fresh background and fills it white.
        resetLayers(!paramBoolean);
        if (paramBoolean) {
            fillLayerZero(-1, new Layer());
        }
        setInitialPaintImage(null);
        invalidate();
    }

    public boolean trimOldestHistory() {
        boolean bool;
        // At least one entry is always kept. addHistory only calls this when size equals
        // historyIndex, so the index stays at zero or above.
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

    public void undo() {
        m.c("paintview", "undo - " + this.historyIndex + "/" + this.history.size());
        // historyIndex is decremented first, so the entry just below the old index is the one
        // undone.
        if (this.historyIndex > 0) {
            this.historyIndex -= 1;
            HistoryEntry localHistoryEntry = this.history.get(this.historyIndex);
            // An entry whose layer is gone is skipped, but the index still moves past it.
            if (this.layers.contains(localHistoryEntry.layer)) {
                ImageSource.BitmapRef localLayerRef = localHistoryEntry.layer.getSnapshot(true);
                // The layer's current pixels are kept as the redo image only once. Later undo/redo
                // cycles of the same entry reuse it until addHistory releases it.
                if (localHistoryEntry.redoBitmap == null) {
                    localHistoryEntry.redoBitmap = MutableLoader.getInstance().create(ImageManager.getInstance(), localHistoryEntry.area.width(), localHistoryEntry.area.height(), Bitmap.Config.ARGB_8888);
                    ImageSource.BitmapRef localb2 = localHistoryEntry.redoBitmap.lockForWrite();
                    ImageUtils.drawBitmapRect(new BitmapCanvas(localb2), localLayerRef.getBitmap(), localHistoryEntry.area, new Rect(0, 0, localHistoryEntry.area.width(), localHistoryEntry.area.height()));
                    localb2.release();
                } else {
                    m.c("paintview", "already exist redo bmp");
                }

                ImageSource.BitmapRef localb21 = localHistoryEntry.undoBitmap.lockForRead();
                Rect localRect = new Rect(0, 0, localb21.getBitmap().getWidth(), localb21.getBitmap().getHeight());
                ImageUtils.drawBitmapRect(new BitmapCanvas(localLayerRef), localb21.getBitmap(), localRect, localHistoryEntry.area);
                localb21.release();
                localLayerRef.release();
                localHistoryEntry.layer.updateThumbnail();
                // The overlays bake in every non-current layer, so they must be rebuilt when the
                // entry belongs to another layer.
                if (localHistoryEntry.layer != getCurrenLayerItem()) {
                    rebuildOverlays();
                }
                refreshOverlay();
                invalidate();
            }
        }
    }

    public void redo() {
        m.c("paintview", "redo - " + this.historyIndex + "/" + this.history.size());
        // The index advances even when the entry's layer no longer exists.
        if (this.historyIndex < this.history.size()) {
            HistoryEntry localHistoryEntry = this.history.get(this.historyIndex);
            if (this.layers.contains(localHistoryEntry.layer)) {
                ImageSource.BitmapRef localLayerRef = localHistoryEntry.layer.getSnapshot(true);
                // Every entry at or after historyIndex got there through undo. When its layer
                // still exists, undo has always set redoBitmap.
                ImageSource.BitmapRef localb22 = localHistoryEntry.redoBitmap.lockForRead();
                Rect localRect = new Rect(0, 0, localb22.getBitmap().getWidth(), localb22.getBitmap().getHeight());
                ImageUtils.drawBitmapRect(new BitmapCanvas(localLayerRef), localb22.getBitmap(), localRect, localHistoryEntry.area);
                localb22.release();
                localLayerRef.release();
                localHistoryEntry.layer.updateThumbnail();
                if (localHistoryEntry.layer != getCurrenLayerItem()) {
                    rebuildOverlays();
                }
                refreshOverlay();
                invalidate();
            }
            this.historyIndex += 1;
        }
    }

    public Layer getCurrenLayerItem() {
        return this.layers.get(this.currentLayerIndex);
    }

    public int getLayerCount() {
        return this.layers.size();
    }

    public MutableLoader.MutableBitmap getMergedBitmap() {
        MutableLoader localMutableLoader = MutableLoader.getInstance();
        ImageManager localImageManager = ImageManager.getInstance();
        return renderLayers(localMutableLoader.create(localImageManager, this.canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888));
    }

    public ImageManager.ImageHandle getUnderBitmap()
    {
        return getLayerBitmap(0);
    }

    public void pruneOrphanHistory() {
        ArrayList<HistoryEntry> localArrayList = new ArrayList<>();
        int i = 0;
        // Entries removed below historyIndex shift the index down. With index 3 and entries 0 and
        // 4 removed, the index becomes 2.
        for (int j = 0; j < this.history.size(); j++) {
            HistoryEntry localHistoryEntry = history.get(j);
            if (!layers.contains(localHistoryEntry.layer)) {
                localArrayList.add(localHistoryEntry);
                releaseEntry(localHistoryEntry);
                if (j < this.historyIndex) {
                    i++;
                }
            }
        }
        this.historyIndex -= i;
        this.history.removeAll(localArrayList);
    }

    public void releaseAll() {
        clearHistory();
        resetLayers(false);
        if (this.compositeLoader != null) {
            this.compositeLoader.release();
        }
        this.compositeLoader = null;
    }

    public void refreshOverlay() {
        // With an eraser brush, the composite is left as it is.
        if ((this.brush == null) || (!this.brush.isEraser())) {
            if (!this.eraseMode) {
                updateCompositeCache();
            } else {
                ImageSource.BitmapRef localb2 = this.compositeLoader.lockForWrite();
                ImageUtils.clearCanvasImage(localb2);
                localb2.release();
            }
        }
    }

    public void updateCompositeCache() {
        ImageSource.BitmapRef localb2 = this.compositeLoader.lockForWrite();
        ImageSource.BitmapRef localBitmap = getCurrenLayerItem().getSnapshot(false);
        BitmapCanvas localCanvas = new BitmapCanvas(localb2);
        ImageUtils.drawBitmapRect(localCanvas, localBitmap.getBitmap(), null, new Rect(0, 0, canvasWidth, canvasHeight));
        localBitmap.release();
        localb2.release();
    }

    @Override
    protected void onDraw(Canvas paramCanvas)
    {
        super.onDraw(paramCanvas);
        paramCanvas.save();
        // From here on, drawing is in canvas coordinates through the zoom/scroll matrix.
        paramCanvas.concat(mMatrix);

        // The repeating pattern shows through the transparent areas of the layers.
        this.transparentPattern.setBounds(0, 0, canvasWidth, canvasHeight);
        this.transparentPattern.draw(paramCanvas);

        if (!this.suppressOverlay) {
            if ((this.lowerLoader != null) && (this.lowerLoader.lockInto(this.scratchRef))) {
                paramCanvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, null);
                this.scratchRef.release();
            }
        }
        Layer localLayer = getCurrenLayerItem();
        if ((localLayer != null) && (localLayer.visible) && (localLayer.opacity > 0))
        {
            if (!suppressOverlay) {
                // In erase mode the composite holds only the erase stroke, so the layer itself is
                // drawn under it. Otherwise the composite already contains a copy of the layer.
                if ((this.eraseMode) && (localLayer.accepts(this.scratchRef))) {
                    this.alphaPaint.setAlpha(localLayer.opacity);
                    paramCanvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, this.alphaPaint);
                    this.scratchRef.release();
                }
            }
            if ((this.compositeLoader != null) && (this.compositeLoader.lockInto(this.scratchRef))) {
                this.alphaPaint.setAlpha(localLayer.opacity);
                paramCanvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, this.alphaPaint);
                this.scratchRef.release();
            }
        }
        if (!suppressOverlay) {
            if ((this.upperLoader != null) && (this.upperLoader.lockInto(this.scratchRef)))
            {
                paramCanvas.drawBitmap(this.scratchRef.getBitmap(), 0.0F, 0.0F, null);
                this.scratchRef.release();
            }
        }
        if (this.brush != null)
        {
            this.brush.drawOverlay(paramCanvas);
        }

        // drawUnder runs after restore, so it draws in view coordinates, not canvas coordinates.
        paramCanvas.restore();
        if (this.brush != null)
        {
            this.brush.drawUnder(paramCanvas);
        }
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (sizeInitialized == false)
        {
            int w = right - left;
            int h = bottom - top;

            // Size is taken only once, from the first layout with both sides between 2 and 4095.
            // canvasWidth and canvasHeight are static, so every PaintView shares the last size
            // set.
            if (w>1 && h > 1 && w < 4096 && h < 4096)
            {
                sizeInitialized = true;
                canvasWidth = right - left;
                canvasHeight = bottom - top;

                int maxSize = ImageManager.getInstance().getMemoryLimit();
                // Rough estimate of the memory needed for the layer buffers.
                int requireSize = canvasWidth*canvasHeight*4*7/2;
                layerSupported = (requireSize <= maxSize);
                if (!layerSupported) {
                    m.a(TAG, "Layer not support. req size = " + requireSize + " maxLimit = " + maxSize);
                }
                this.setSourceSize(canvasWidth, canvasHeight);
                canvasRect.set(0, 0, canvasWidth, canvasHeight);
                // This runs only once per view, because sizeInitialized is set just before. It is
                // skipped in the layout editor, where parentActivity is not set.
                if (!isInEditMode())
                    parentActivity.initPaintView2();
            }
        }
        m.c(TAG, "onLayout " + changed + " "+ canvasWidth + " " + canvasHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent)
    {
        // When the superclass consumes the touch for zoom or scroll, a pending commit is flushed
        // and the brush is told. The brush sees touches only when the superclass does not consume
        // them.
        if (super.onTouchEvent(paramMotionEvent)) {
            if (pendingCommit > 0) {
                refreshOverlay();
                pendingCommit = 0;
                invalidate();
                if (this.brush != null) {
                    this.brush.handleCommand(EventNames.scrollModeEvent, false);
                }
            }
        } else if (this.brush != null) {
            this.brush.onTouch(this, paramMotionEvent);
        }
        return true;
    }

    public void setBrush(BaseBrush paramBaseBrush) {
        this.brush = paramBaseBrush;
        if (paramBaseBrush != null) {
            paramBaseBrush.release();
            refreshOverlay();
        }
    }

    public void setInitialPaintImage(List<Layer> paramArrayList) {
        clearHistory();
        if (paramArrayList == null) {
            ArrayList<Layer> localArrayList = new ArrayList<>();
            localArrayList.add(new Layer());
            paramArrayList = localArrayList;
        }
        // Layers are filled from index 1 up, reusing existing ones and appending as needed. A null
        // list means one blank layer.
        int i = 1;
        for (Layer localLayer2 : paramArrayList) {
            Layer localLayer1;
            if (i < this.layers.size()) {
                localLayer1 = this.layers.get(i);
            } else {
                localLayer1 = null;
            }
            i++;
            if (localLayer1 == null) {
                localLayer1 = new Layer();
                this.layers.add(localLayer1);
            }
            localLayer1.locked = localLayer2.locked;
            localLayer1.visible = localLayer2.visible;
            localLayer1.opacity = localLayer2.opacity;
            if (localLayer2.getSource() != null) {
                localLayer1.setSource(MutableLoader.getInstance().createCopy(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888, localLayer2.getSource()));
            } else {
                localLayer1.setSource(MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
            }
        }
        if (this.compositeLoader != null) {
            this.compositeLoader.release();
            this.compositeLoader = null;
        }
        this.compositeLoader = MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        // Index 1 always exists, because resetLayers leaves two layers and the list adds at least
        // one.
        this.layers.get(1).modified = true;
        selectLayerRefresh(1, true);
    }

    public void setInitialPaintImageLayer(List<Layer> paramArrayList) {
        clearHistory();
        int j = 1;
        for (int i = 0; i < paramArrayList.size(); i++) {
            Layer localLayer3 = paramArrayList.get(i);
            String str = localLayer3.filePath;
            Layer localLayer2;
            if (j < this.layers.size()) {
                localLayer2 = this.layers.get(j);
            } else {
                localLayer2 = null;
            }
            j++;
            if (localLayer2 == null) {
                localLayer2 = new Layer();
                this.layers.add(localLayer2);
            }
            // Loaded layers are always unlocked, and a path that fails to load gives a blank
            // layer.
            localLayer2.locked = false;
            localLayer2.visible = localLayer3.visible;
            localLayer2.opacity = localLayer3.opacity;
            localLayer2.filePath = localLayer3.filePath;
            ImageManager.ImageHandle localHandle = ResourceLoader.getInstance().loadFile(ImageManager.getInstance(), str, null, true);
            if (localHandle != null) {
                localLayer2.setSource(MutableLoader.getInstance().createCopy(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888, localHandle));
                localHandle.release();
            } else {
                localLayer2.setSource(MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
            }
        }

        if (this.compositeLoader != null) {
            this.compositeLoader.release();
            this.compositeLoader = null;
        }
        this.compositeLoader = MutableLoader.getInstance().create(ImageManager.getInstance(), canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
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
        // The pattern must be recognized here for its invalidations to reach this view.
        if ((drawable != this.transparentPattern) && (super.verifyDrawable(drawable) == false) )
            bool = false;
        return bool;
    }

    public class HistoryEntry {
        public Rect area = new Rect();
        public MutableLoader.MutableBitmap undoBitmap = null;
        public MutableLoader.MutableBitmap redoBitmap = null;
        public Layer layer = null;

        public HistoryEntry() {
        }
    }
}
