/*
 * Shows each advertisement's image in a row: Glide loads the media string of a WebAdsUrl into
 * imgMedia at the view's current size, with a cross-fade.
 */
package com.bravolin.wappstatussaver.adapter;

import android.util.SparseBooleanArray;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.model.WebAdsUrl;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

public final class WebAdsAdapter extends BaseQuickAdapter<WebAdsUrl, BaseViewHolder> {
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    /**
     * i is the row layout resource that BaseQuickAdapter inflates; arrayList holds the ads to
     * show.
     */
    public WebAdsAdapter(int i, ArrayList<WebAdsUrl> arrayList) {
        super(i, arrayList);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, WebAdsUrl webAdsUrl) {
        ImageView view = baseViewHolder.getView(R.id.imgMedia);
        mContext.getResources().getDisplayMetrics();
        // No crop is requested here, so Glide applies the transform that matches the ImageView's
        // scale type.
        RequestOptions options = new RequestOptions().override(view.getWidth(), view.getHeight());
        Glide.with(mContext)
                .asBitmap()
                .apply(options).load
                        (webAdsUrl
                                .getMedia())
                .transition(BitmapTransitionOptions.withCrossFade())
                .into
                        (view);

    }
}
