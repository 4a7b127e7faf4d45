/*
 * Shows the layers of the activity's PaintView as a list of thumbnail rows, with buttons to add,
 * copy, remove, move and merge layers and a seek bar for the selected layer's opacity. init
 * inflates the layout once and wires every listener. Each edit calls into PaintView, then
 * refreshLayers to rebuild all rows and renderThumbnails to redraw the merged preview.
 * refreshLayers reselects the current layer through selectLayer, which keeps the highlighted row,
 * the seek bar and the move and merge buttons in step with that index. The back key and the
 * confirm button both go through handleBackPressed, which keeps the panel open while the
 * background layer (index 0) is selected; otherwise hide removes the panel from the activity's
 * optionFullLayout.
 */
package com.ixdedex.katalksketch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdedex.halib.img.ThumbnailDrawable;
import com.ixdedex.katalksketch.googlemarket.R;
import com.ixdedex.katalksketch.utilview.CommonOptionLayout;
import com.ixdedex.ui.CheckBox;
import com.ixdedex.ui.SeekBarHorz;
import com.ixdedex.ui.ViewAlphaSetter;

public class LayerPanelView extends RelativeLayout {

    /**
     * Stays null until init runs, and init uses that null to do its setup only once.
     */
    Act_KatalkSketch activity = null;

    // the container of the layer thumbnails
    LinearLayout layerContainer;

    // layer buttons
    View btnNewLayer;
    View btnCopyLayer;
    View btnRemoveLayer;
    View btnMoveUp;
    View btnMoveDown;
    View btnMergeDown;

    // the seekbar for adjusting the opacity of the chosen layer
    SeekBarHorz alphaSeekBar;

    // the views of the selected layer item
    View selectedItem = null;
    /**
     * The thumbnail inside selectedItem, whose alpha follows the seek bar while the user drags it.
     */
    ImageView selectedThumbnail = null;

    // the view that shows the merged thumbnails of all layers
    MergedThumbnailView mergedThumbnail;

    // the options at the bottom
    CommonOptionLayout bottomOptions;

    public LayerPanelView(Act_KatalkSketch activity) {
        this(activity, null);
    }

    public LayerPanelView(Act_KatalkSketch activity, AttributeSet attrs) {
        this(activity, attrs, 0);
    }

    /**
     * Each constructor ends here and passes the activity as the view's context.
     */
    public LayerPanelView(Act_KatalkSketch activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle);
        init(activity);
    }

    void handleBackPressed() {
        // The dialog only informs the user; the panel stays open so another layer can be picked.
        if (activity.paintView.getCurrentLayerIdx() == 0) {
            // the background layer can't stay selected when the panel closes
            new AlertDialog.Builder(this.getContext()).setTitle(R.string.confirm).
                    setMessage(R.string.msg_cant_select_bglayer).setPositiveButton(R.string.confirm, null).show();

        } else {
            hide();
        }
    }

    /**
     * pos is the layer index, where 0 is the bottom (background) layer, and v is that layer's row
     * view.
     */
    void selectLayer(int pos, View v) {
        PaintView paintView = activity.paintView;

        if (selectedItem != null) {
            selectedItem.setSelected(false);
        }
        selectedItem = v;
        selectedThumbnail = v.findViewById(R.id.iv_thumbnail);
        v.setSelected(true);

        paintView.selectLayer(pos, false, true);
        // Seek bar progress uses the same 0-255 range as the layer opacity, matching setMax(255).
        alphaSeekBar.setProgress(paintView.getCurrentLayerItem().opacity);

        mergedThumbnail.renderThumbnails();

        boolean canMoveUp = true;
        boolean canMoveDown = true;
        boolean canMergeDown = true;

        // With four layers, pos 0 hides all three buttons, pos 1 shows only move up, and pos 3
        // hides only move up; with two layers, pos 1 hides all three.
        if (pos == 0 || pos == 1) {
            // neither the background layer nor the layer just above it can move or merge down
            canMoveDown = false;
            canMergeDown = false;
            if (pos == 0) {
                // the background layer can't move up
                canMoveUp = false;
            }
        }
        if (pos + 1 == paintView.getLayerCount()) {
            // the last layer can't move to up
            canMoveUp = false;
        }

        // INVISIBLE rather than GONE keeps each button's space, so the button row does not shift
        // between layers.
        this.btnMergeDown.setVisibility(canMergeDown ? VISIBLE : INVISIBLE);
        this.btnMoveUp.setVisibility(canMoveUp ? VISIBLE : INVISIBLE);
        this.btnMoveDown.setVisibility(canMoveDown ? VISIBLE : INVISIBLE);
    }

    void init(Act_KatalkSketch activity) {
        // Guards against a second call registering the listeners again or re-inflating the layout.
        if (this.activity == null) {
            this.activity = activity;
            final PaintView paintView = activity.getPaintView();

            inflate(getContext(), R.layout.layout_layers, this);

            this.layerContainer = findViewById(R.id.ll_layers);
            this.btnNewLayer = findViewById(R.id.btn_new_layer);
            this.btnCopyLayer = findViewById(R.id.btn_copy_layer);
            this.btnRemoveLayer = findViewById(R.id.btn_remove_layer);
            this.btnMoveUp = findViewById(R.id.btn_move_layer_up);
            this.btnMoveDown = findViewById(R.id.btn_move_layer_down);
            this.btnMergeDown = findViewById(R.id.btn_merge_layer_down);
            this.alphaSeekBar = findViewById(R.id.seekbar_transparent);
            this.mergedThumbnail = findViewById(R.id.iv_merged_thumbnail);
            this.bottomOptions = findViewById(R.id.col_bottom);

            this.mergedThumbnail.setActivity(activity);
            // Clears any rows present in the inflated layout before refreshLayers fills the
            // container from the layer list.
            this.layerContainer.removeAllViews();
            this.alphaSeekBar.setMax(255);

            refreshLayers();
            this.mergedThumbnail.renderThumbnails();

            if (!PaintView.layerSupported) {
                // not support layer due to low memory
                this.btnNewLayer.setVisibility(INVISIBLE);
                this.btnCopyLayer.setVisibility(INVISIBLE);

                Toast.makeText(this.activity, "Layer is unavailable because low memory", Toast.LENGTH_LONG).show();
            }

            // add a new layer
            this.btnNewLayer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    paintView.addLayer(paintView.getCurrentLayerIdx());
                    refreshLayers();
                    mergedThumbnail.renderThumbnails();
                }
            });

            // duplicate the current selected layer
            this.btnCopyLayer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    paintView.insertLayer(paintView.getCurrentLayerIdx(), paintView.getCurrentLayerIdx());
                    refreshLayers();
                    mergedThumbnail.renderThumbnails();

                }
            });

            // remove the current selected layer
            this.btnRemoveLayer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Disabling the button blocks repeated taps from opening several dialogs; the
                    // dismiss listener enables it again after either yes or no.
                    v.setEnabled(false);
                    AlertDialog dlg =
                            new AlertDialog.Builder(LayerPanelView.this.getContext()).setTitle(R.string.confirm).
                                    setMessage(R.string.confirm_remove_layer).setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    paintView.removeLayer(paintView.getCurrentLayerIdx());
                                                    refreshLayers();
                                                    mergedThumbnail.renderThumbnails();
                                                }
                                            }).setNegativeButton(R.string.no, null).create();

                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            v.setEnabled(true);
                        }
                    });
                    dlg.show();
                }
            });

            // move up the current selected layer
            this.btnMoveUp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // swap it's content to the layer above
                    paintView.swapLayers(paintView.getCurrentLayerIdx(), paintView.getCurrentLayerIdx() + 1);
                    refreshLayers();
                    mergedThumbnail.renderThumbnails();
                }
            });

            // move down the current selected layer
            this.btnMoveDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // swap it's content to the layer below
                    paintView.swapLayers(paintView.getCurrentLayerIdx(), paintView.getCurrentLayerIdx() - 1);
                    refreshLayers();
                    mergedThumbnail.renderThumbnails();
                }
            });

            // merge down the current selected layer
            this.btnMergeDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setEnabled(false);
                    AlertDialog dlg =
                            new AlertDialog.Builder(LayerPanelView.this.getContext()).setTitle(R.string.confirm).
                                    setMessage(R.string.confirm_merge_layer).setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Merges the current layer into the one below it;
                                                    // the button is shown only from index 2, so the
                                                    // target is never the background.
                                                    paintView.mergeLayers(paintView.getCurrentLayerIdx(),
                                                            paintView.getCurrentLayerIdx() - 1);
                                                    refreshLayers();
                                                    mergedThumbnail.renderThumbnails();
                                                }
                                            }).setNegativeButton(R.string.no, null).create();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            v.setEnabled(true);
                        }
                    });
                    dlg.show();
                }
            });

            // the seekbar for modifying the transparent level of the current selected layer
            this.alphaSeekBar.setOnSeekBarChangeListener(new SeekBarHorz.SeekBarHorzListener() {
                @Override
                public void onStartTrackingTouch(final SeekBarHorz seekBar) {
                }

                @Override
                public void onProgressChanged(final SeekBarHorz seekBar, final int progress, final boolean fromUser) {

                    // Only user drags write the opacity back, so the setProgress call in
                    // selectLayer does not feed back into the layer.
                    if (fromUser) {
                        LayerPanelView.this.activity.getPaintView().getCurrentLayerItem().opacity = progress;

                        if (selectedItem != null) {
                            ((TextView) selectedItem.findViewById(R.id.tv_layer_alpha)).
                                    setText(String.format("%d%%", progress * 100 / 255));
                        }
                        if (selectedThumbnail != null) {
                            ViewAlphaSetter.setAlpha(selectedThumbnail, progress);
                        }
                        // Only invalidates the merged preview instead of calling renderThumbnails,
                        // so a drag does not rebuild the merged thumbnail on each step.
                        mergedThumbnail.invalidate();
                    }
                }

                @Override
                public void onStopTrackingTouch(final SeekBarHorz seekBar) {
                }
            });

            Button okBtn = bottomOptions.createButton(R.string.confirm);
            okBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm button shares the back-key path, so both refuse to close on the
                    // background layer.
                    handleBackPressed();
                }
            });

            bottomOptions.addToRight(okBtn);

        }
    }

    void hide() {

        PaintView paintView = activity.paintView;

        // Re-selects the current layer with the opposite pair of flags from the one selectLayer
        // passes.
        paintView.selectLayer(paintView.getCurrentLayerIdx(), true, false);
        // the canvas was drawn before the panel opened: redraw it with the changes made here
        paintView.invalidate();

        // Detaching the panel from its parent is what closes it.
        activity.optionFullLayout.removeView(this);
    }

    void refreshLayers() {
        // rebuild all layer views
        layerContainer.removeAllViews();

        PaintView paintView = activity.paintView;
        int size = paintView.layers.size();

        // Walks from the top index down to 0, so the top layer becomes the first row; with three
        // layers the rows are added for 2, 1, then 0.
        for (int i = size - 1; i >= 0; i--) {

            final Layer layer = paintView.layers.get(i);

            View v = inflate(activity, R.layout.layer_item, null);

            ImageView iv = v.findViewById(R.id.iv_thumbnail);
            iv.setImageDrawable(new ThumbnailDrawable(getResources(), layer.getThumbnail(), true, true));

            // The thumbnail's alpha mirrors the layer opacity, and the label shows the same value
            // as a percentage.
            ViewAlphaSetter.setAlpha(iv, layer.opacity);
            ((TextView) v.findViewById(R.id.tv_layer_alpha)).
                    setText(String.format("%d%%", layer.opacity * 100 / 255));

            if (i == 0) {
                // the bottom layer is marked as the background
                v.findViewById(R.id.tv_mark_bg).setVisibility(View.VISIBLE);
            }

            CheckBox cb = v.findViewById(R.id.cb_visiblity);
            cb.setChecked(layer.visible);
            // Toggling visibility only changes the layer flag and redraws the merged preview; the
            // rows are not rebuilt.
            cb.setOnCheckedChangeListener(new CheckBox.CheckBoxListener() {
                @Override
                public void onCheckedChanged(CheckBox cb, boolean checked) {
                    layer.visible = checked;
                    mergedThumbnail.renderThumbnails();
                }
            });

            // the layer index for closure
            final int capturedIdx = i;

            // click on the view to select
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectLayer(capturedIdx, v);
                }
            });

            layerContainer.addView(v);

            // Selecting here also restores the highlight, seek bar and button visibility, because
            // the old selectedItem belonged to a row that was just removed.
            if (i == paintView.getCurrentLayerIdx()) {
                // automatically select the current layer
                selectLayer(i, v);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Consumes the back key so the panel handles closing itself; other keys return false and
        // pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPressed();
            ret = true;
        }

        return ret;
    }
}
