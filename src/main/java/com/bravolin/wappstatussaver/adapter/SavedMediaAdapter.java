/*
 * Binds each saved File to a grid row. Glide decodes the file path into the thumbnail, and the
 * checked icon follows checkedItems. The save icon is hidden while save and share child clicks
 * stay registered, and the play icon is shown or hidden by the file's extension.
 */
package com.bravolin.wappstatussaver.adapter;

import android.util.SparseBooleanArray;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bravolin.wappstatussaver.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.util.ArrayList;

public final class SavedMediaAdapter extends BaseQuickAdapter<File, BaseViewHolder> {

    /**
     * Keyed by adapter position; SparseBooleanArray.get returns false for an absent key, so any
     * position not stored here keeps its checked icon gone.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    /**
     * i is the row layout resource that BaseQuickAdapter inflates for each row; arrayList is the
     * data it binds.
     */
    public SavedMediaAdapter(int i, ArrayList<File> arrayList) {
        super(i,arrayList);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, File file) {
        ImageView view = baseViewHolder.getView(R.id.imgMedia);

        // The decode size is the ImageView's current width and height, and centerCrop fills that
        // box by trimming whichever side overflows.
        RequestOptions options = new RequestOptions().override(view.getWidth(), view.getHeight()).centerCrop();
        Glide.with(mContext)
                .asBitmap()
                .apply(options)
                .load(file.getPath())
                .transition(BitmapTransitionOptions.withCrossFade())
                .into(view);

        SparseBooleanArray sparseBooleanArray = checkedItems;
        if (sparseBooleanArray != null) {
            baseViewHolder.setGone(R.id.imgChecked, sparseBooleanArray.get(baseViewHolder.getAdapterPosition()));
        }
        // The save button is hidden in this list: its files are saved already, and its screens
        // answer only the share button.
        baseViewHolder.setGone(R.id.imgSave, false);
        // Registered child clicks reach the listener the host sets through BaseQuickAdapter's
        // child-click hook, along with the row position.
        baseViewHolder.addOnClickListener(R.id.imgSave);
        baseViewHolder.addOnClickListener(R.id.imgShare);
        boolean showPlay = true;
        try {
            String name = file.getName();

            // A name with no dot makes lastIndexOf return -1, and substring(-1) throws, which
            // sends control to the catch. For "clip.mkv" the extension ".mkv" fails the equality
            // test but passes the endsWith check, so the icon shows; "photo.jpg" passes none and
            // hides it.
            String substring = name.substring(name.lastIndexOf("."));
            if (!".mp4".equals(substring)) {
                if (!name.endsWith(".avi")) {
                    if (!name.endsWith(".mkv")) {
                        if (!name.endsWith(".gif")) {
                            showPlay = false;
                        }
                    }
                }
            }
            // Play icon only for videos and GIFs
            baseViewHolder.setGone(R.id.imgPlay, showPlay);
        } catch (Exception ignored) {
            // A name without an extension leaves the play icon untouched
        }
    }

}
