/*
 * Lists media files from two status directories in a two-column grid, newest first, and opens a
 * tapped item in FullViewActivity. reloadFiles rebuilds the shared files list, creates the adapter
 * on the first load and replaces its data later, then hides the progress bar and updates the empty
 * view. Reloads happen in onCreate, on swipe-to-refresh, and when the viewer returns RESULT_OK for
 * request code 5. Tapping an item sometimes shows an ad before the viewer opens, while the share
 * icon on an item shares right away.
 */
package com.bravolin.wappstatussaver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravolin.wappstatussaver.AppController;
import com.bravolin.wappstatussaver.BaseAdActivity;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.ViewIds;
import com.bravolin.wappstatussaver.adapter.SavedMediaAdapter;
import com.bravolin.wappstatussaver.ui.AVLoadingIndicatorView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import ads.AdCallback;
import ads.AdManager;
import app.util.ActivityTransitions;
import app.util.ShareHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * SavedActivity shows a grid of the saved status files
 */
public final class SavedActivity extends BaseAdActivity {

    /**
     * Created on the first reloadFiles and reused afterwards; getAdapter exposes it to the
     * item-click listener.
     */
    private SavedMediaAdapter adapter;
    public Map<Integer,View> viewCache = new LinkedHashMap<Integer,View>();
    /**
     * Links startActivityForResultWithTransition in openViewer to the check in onActivityResult.
     */
    private final int requestCode = 5;

    /**
     * loadFiles appends to this list and returns it. reloadFiles clears it first, or each refresh
     * would add every file again.
     */
    private ArrayList<File> files = new ArrayList<File>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list reloads only when the viewer reports a deletion.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            refreshFiles();
        }
    }

    private final void setupListeners() {
        ((SwipeRefreshLayout) findViewCached(ViewIds.swipeRefreshLayout)).setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshFiles();
                }
            });
        ((RecyclerView) findViewCached(ViewIds.recyclerView)).addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
                super.onItemChildClick(baseQuickAdapter, view, i);
                if (SavedActivity.this.getAdapter() == null) {
                    return;
                }
                BaseQuickAdapter adapter = SavedActivity.this.getAdapter();
                File file = null;
                List data;
                if (adapter != null && (data = adapter.getData()) != null) {
                    // i indexes the adapter's data, which is the files list from the last reload.
                    file = (File) data.get(i);
                }
                // Only a click on the share icon is handled; other child views do nothing here.
                boolean isShare = view != null && view.getId() == R.id.imgShare;
                if (isShare) {
                    boolean isVideo = false;

                    String name = file != null ? file.getName() : null;
                    if (name != null) {
                        isVideo = name.endsWith(".mp4");
                    }
                    if (isVideo) {
                        Log.d("SSSSS", "onClick: "+ file);
                        ShareHelper.shareVideo(SavedActivity.this, file.getPath(), file);
                        return;
                    }
                    ShareHelper.shareImage(SavedActivity.this, file != null ? file.getPath() : null, file);
                }
            }

            @Override
            public void onSimpleItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
                openItemWithAd(i);
            }
        });
    }

    /**
     * Appends the entries of statusDirectory and then of publicStatusDirectory. A directory that
     * is null, missing, or returns null from listFiles is skipped, so with neither present the
     * list stays empty.
     */
    private final ArrayList<File> loadFiles() {
        File file = ShareHelper.statusDirectory;

        if (file != null && file.exists()) {
            File[] listFiles = ShareHelper.statusDirectory.listFiles();
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    if (file2 != null) {
                        ArrayList<File> arrayList = this.files;
                        if (arrayList != null) {
                            arrayList.add(file2);
                        }
                    }
                }
                if (this.files != null) {
                    Collections.sort(this.files, (File file1, File file2) -> compareInPrimaryDir(file1, file2));
                }
            }
        }
        File file3 = ShareHelper.publicStatusDirectory;

        if (file3 != null && file3.exists()) {
            File[] listFiles2 = ShareHelper.publicStatusDirectory.listFiles();
            if (listFiles2 != null) {
                for (File file4 : listFiles2) {
                    if (file4 != null) {
                        ArrayList<File> arrayList3 = this.files;
                        if (arrayList3 != null) {
                            arrayList3.add(file4);
                        }
                    }
                }
                if (this.files != null) {
                    // This sort runs over the whole list, so when both directories exist their
                    // entries are interleaved by time: a primary file modified at 100 and a public
                    // one at 200 end up as [public, primary]. With only the primary directory
                    // present, the first sort alone sets the order.
                    Collections.sort(this.files, (File file1, File file2) -> compareInSecondaryDir(file1, file2));
                }
            }
        }
        return this.files;
    }

    // Newest first
    private static final int compareInPrimaryDir(File file1, File file2) {
        // The arguments are swapped for a descending order: for times 100 (file1) and 200 (file2),
        // Long.compare(200, 100) is positive, so file2 sorts first.
        return Long.compare(file2.lastModified(), file1.lastModified());
    }

    // Newest first
    private static final int compareInSecondaryDir(File file1, File file2) {
        return Long.compare(file2.lastModified(), file1.lastModified());
    }

    private final void reloadFiles() {
        ArrayList<File> arrayList = this.files;
        if (arrayList != null) {
            arrayList.clear();
        }
        ArrayList<File> loadFiles = loadFiles();
        this.files = loadFiles;
        BaseQuickAdapter currentAdapter = this.adapter;
        if (currentAdapter == null) {
            // The adapter is bound to the RecyclerView once. Later reloads only pass the new list
            // through setNewData, which keeps the existing binding.
            this.adapter = loadFiles != null ? new SavedMediaAdapter(R.layout.wa_image_list_item, loadFiles) : null;
            ((RecyclerView) findViewCached(ViewIds.recyclerView)).setAdapter(this.adapter);
        } else if (currentAdapter != null) {
            currentAdapter.setNewData(loadFiles);
        }
        ((ProgressBar) findViewCached(ViewIds.progressBar)).setVisibility(View.GONE);
        updateEmptyView();
    }

    private final void initViews() {
        setSupportActionBar((Toolbar) findViewCached(ViewIds.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        // Follows setSupportActionBar, so the action bar returned here is the toolbar's and the up
        // arrow shows on it.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.saved));
        ((RecyclerView) findViewCached(ViewIds.recyclerView)).setHasFixedSize(true);
        ((RecyclerView) findViewCached(ViewIds.recyclerView)).setLayoutManager(new GridLayoutManager(this, 2));
        // Loads files and creates the adapter before onCreate registers the listeners.
        reloadFiles();
        ((SwipeRefreshLayout) findViewCached(ViewIds.swipeRefreshLayout))
            .setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimaryVariant);
    }

    @Override
    public void onBackPressed() {
        ActivityTransitions.finishWithActivityTransition(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.saved_list);
        // initViews must come first: it sets up the grid and adapter that setupListeners then
        // attaches refresh and click handlers to.
        initViews();
        setupListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { onBackPressed();  }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter holds this same files list, since reloadFiles gives it what loadFiles returns.
     * So the tapped grid index picks the same file when the whole list is passed to the viewer.
     */
    private final void openViewer(int position) {
        File item;
        BaseQuickAdapter baseQuickAdapter = this.adapter;
        if (baseQuickAdapter != null) {
            item = (File) baseQuickAdapter.getItem(position);
        } else { item = null; }
        if (item != null) {
            item.getPath();
        }

        try {
            Intent intent = new Intent(this, FullViewActivity.class);
            intent.putExtra("ImageDataFile", files);
            intent.putExtra("position", position);
            // requestCode lets onActivityResult reload the grid after the viewer reports a
            // deletion.
            ActivityTransitions.startActivityForResultWithTransition(this, intent, requestCode, true);
        } catch (Throwable throwable) {
            throw new NoClassDefFoundError(
                throwable.getMessage());
        }
    }

    /**
     * The empty view shows when files is null or has no entries.
     */
    private final void updateEmptyView() {
        ArrayList<File> fileArrayList = this.files;
        AppCompatTextView empty;
        int visibility;
        if (fileArrayList != null) {
            if(fileArrayList.size() > 0){
                empty = (AppCompatTextView) findViewCached(ViewIds.emptyView);
                visibility = View.GONE;
            } else{
                empty = (AppCompatTextView) findViewCached(ViewIds.emptyView);
                visibility = View.VISIBLE;
            }
        }else {empty = (AppCompatTextView) findViewCached(ViewIds.emptyView);visibility = View.VISIBLE;}
        empty.setVisibility(visibility);
    }

    /**
     * In the ad branch, the viewer opens only from the ad callback; without an AppController or
     * AdManager that tap opens nothing.
     */
    private final void openItemWithAd(int position) {
        // nextInt(15) gives 0 to 14, and 8 of those 15 values are even. So about 53% of taps show
        // an ad first and open the viewer only once it closes or fails.
        if (new Random().nextInt(15) % 2 == 0) {
            AppController appController = AppController.Companion.getInstance();
            if (appController != null) {
                AdManager adManager = appController.adManager;
                if (adManager != null) {
                    adManager.showFullAd(this, new AdCallback() {
                        @Override
                        public void onAdClosed() { openViewer(position); }
                        @Override
                        public void onAdFailed() { onAdClosed(); }
                    }, (LinearLayout) findViewCached(ViewIds.adLoadingLayout),(AVLoadingIndicatorView) findViewCached(ViewIds.adLoadingIndicator));
                }
            }
        } else {
            openViewer(position);
        }
    }

    /**
     * Same cache lookup as in FullViewActivity: non-null views are stored, and a missing id
     * returns null and is searched again next time.
     */
    public View findViewCached(int id){
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    public final SavedMediaAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Shared by the swipe gesture and onActivityResult. It reloads first, then stops the swipe
     * spinner whether or not a swipe started it.
     */
    public final void refreshFiles() {
        reloadFiles();
        ((SwipeRefreshLayout) findViewCached(ViewIds.swipeRefreshLayout)).setRefreshing(false);
    }
}
