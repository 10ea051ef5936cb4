/*
 * Binds status media to grid rows and keeps a multi-selection keyed by adapter position. Each bind
 * loads the model's path through Glide, shows the checked icon for selected positions and the play
 * icon only for the video tab, and registers save and share child clicks. toggleSelection flips
 * one entry through setItemChecked, which rebinds every row so the icons follow; clearSelection
 * starts a fresh empty set.
 */
package com.bravolin.wappstatussaver.adapter;

import android.util.SparseBooleanArray;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.model.WAMediaModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.fragments.StatusTabsFragment.MediaType;

import java.util.ArrayList;

public final class WAImageAdapter extends BaseQuickAdapter<WAMediaModel, BaseViewHolder> {

    /**
     * Fixed at construction, it decides the play icon for every row of this adapter.
     */
    private MediaType mediaType;
    private SparseBooleanArray selectedItems;

    public WAImageAdapter(final int i, ArrayList<WAMediaModel> arrayList, MediaType mediaType) {
        super(i, arrayList);
        this.mediaType = mediaType;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, WAMediaModel wAMediaModel) {
        ImageView view = baseViewHolder.getView(R.id.imgMedia);
        RequestOptions options = new RequestOptions().override(view.getWidth(), view
                .getHeight()).centerCrop();
        Glide.with(mContext)
                .asBitmap()
                .apply(options)
                .load(wAMediaModel.getPath())
                .transition(BitmapTransitionOptions.withCrossFade())
                .into(view);

        SparseBooleanArray sparseBooleanArray = selectedItems;
        if (sparseBooleanArray != null) {
            baseViewHolder.setGone(R.id.imgChecked, sparseBooleanArray.get
                            (baseViewHolder.getAdapterPosition()));
        }
        baseViewHolder.setGone(R.id.imgPlay, mediaType == MediaType.VIDEO);
        baseViewHolder.addOnClickListener(R.id.imgSave);
        baseViewHolder.addOnClickListener(R.id.imgShare);
    }

    /**
     * Counts entries, not true values: setItemChecked deletes a key rather than storing false, so
     * each stored entry is a selected row.
     */
    public final int getSelectedCount() {
        SparseBooleanArray sparseBooleanArray = selectedItems;
        return sparseBooleanArray != null ? sparseBooleanArray.size() : 0;
    }

    /**
     * Returns the live array; clearSelection swaps in a new one, so a reference taken earlier
     * keeps the old selection.
     */
    public final SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public final void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Selecting stores true and deselecting removes the key, which keeps size() equal to the
     * selected count. notifyDataSetChanged then rebinds all rows so each checked icon is redrawn.
     */
    public final void setItemChecked(final int i, final boolean z) {
        if (z) {
            SparseBooleanArray sparseBooleanArray = selectedItems;
            if (sparseBooleanArray != null) {
                sparseBooleanArray.put(i, z);
            }
        } else {
            SparseBooleanArray sparseBooleanArray = selectedItems;
            if (sparseBooleanArray != null) {
                sparseBooleanArray.delete(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Example: toggling position 3 twice first reads false and stores true (count 1), then reads
     * true and deletes it (count 0).
     */
    public final void toggleSelection(int i) {
        SparseBooleanArray sparseBooleanArray = selectedItems;
        Boolean bool = sparseBooleanArray != null ? Boolean.valueOf(sparseBooleanArray.get(i)) : null;
        setItemChecked(i, !bool.booleanValue());
    }

}
