/*
 * Lists saved status media from two directories held by ShareHelper in a two-column grid, newest
 * first, and lets the user share an item or open it full screen. refreshMediaList rebuilds the
 * shared mediaFiles list through loadMediaFiles and hands it to the adapter. It runs once while
 * the view is set up, then again through reloadMedia on each resume, each swipe-to-refresh and
 * each OK result from the full view. A tap may first show a full-screen ad and then starts
 * FullViewActivity with the whole list and the tapped position. onViewCreated sets up the grid
 * before the listeners, and both look views up through findViewCached.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ads.AdCallback;
import ads.AdManager;
import app.util.ShareHelper;

import com.bravolin.wappstatussaver.AppController;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.ViewIds;
import com.bravolin.wappstatussaver.activity.FullViewActivity;
import com.bravolin.wappstatussaver.adapter.SavedMediaAdapter;
import com.bravolin.wappstatussaver.ui.AVLoadingIndicatorView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Gallery fragment showing all downloaded media (fragment_wa_image.xml)
 */
public final class MediaGalleryFragment extends Fragment {

    /**
     * Single shared factory holder; its create method returns a plain new instance.
     */
    public static final Companion Companion = new Companion();

    /**
     * Created by the first refresh of each view and dropped in onDestroyView.
     */
    private SavedMediaAdapter savedMediaAdapter;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Request code for FullViewActivity; onActivityResult has a parameter of the same name, so the
     * check there reads this.requestCode.
     */
    private final int requestCode = 5;
    /**
     * One list that loadMediaFiles appends to and returns, that the adapter shows and that
     * FullViewActivity receives; refreshMediaList clears it before each load so entries do not
     * pile up.
     */
    private ArrayList<File> mediaFiles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wa_image, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed layout; clearing them makes findViewCached search
        // the next layout instead.
        clearViewCache();
        // The adapter goes with the old list, so a new view gets its own.
        savedMediaAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment returns to the foreground, so files saved elsewhere appear;
        // on first start this follows the load already done in onViewCreated.
        reloadMedia();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupRecyclerView();
        setupListeners();
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    /**
     * Finds a view in the fragment's layout and caches it; null if there is no view.
     */
    public View findViewCached(int id) {
        // A cached entry wins; otherwise the current root view is searched, and when getView is
        // null the method returns null and caches nothing.
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null) {
                    viewCache.put(id, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    public final SavedMediaAdapter getSavedMediaAdapter() {
        return savedMediaAdapter;
    }

    private void setupListeners() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewCached(ViewIds.swipeRefreshLayout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMedia();
            }
        });

        RecyclerView rvSaved = (RecyclerView) findViewCached(ViewIds.recyclerView);
        // Taps on child views such as the share button arrive in onItemChildClick, taps on the
        // item itself in onSimpleItemClick.
        rvSaved.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                super.onItemChildClick(adapter, view, position);

                // A tap that arrives with no adapter in place is ignored.
                if (savedMediaAdapter == null) return;

                File data = savedMediaAdapter != null && savedMediaAdapter.getData() != null ?
                        savedMediaAdapter.getData().get(position) : null;

                if (view != null && view.getId() == R.id.imgShare) {
                    // Only a name ending in ".mp4" counts as a video; every other file name goes
                    // to shareImage.
                    boolean isVideo = data != null && data.getName() != null
                            && data.getName().endsWith(".mp4");
                    if (isVideo) {
                        Log.d("SSSSS", "onClick: " + data);
                        ShareHelper.shareVideo(getActivity(), data.getPath(), data);
                    } else {
                        ShareHelper.shareImage(getActivity(), data != null ? data.getPath() : null, data);
                    }
                }
            }

            @Override
            public void onSimpleItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                MediaGalleryFragment.this.showAdThenOpen(position);
            }
        });
    }

    private ArrayList<File> loadMediaFiles() {
        // Load status directory files
        if (ShareHelper.statusDirectory != null && ShareHelper.statusDirectory.exists()) {
            // listFiles returns null when the path cannot be listed as a directory, and that case
            // adds nothing.
            File[] files = ShareHelper.statusDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && mediaFiles != null) {
                        mediaFiles.add(file);
                    }
                }
                if (mediaFiles != null) {
                    // Sorting by lastModified in descending order puts the newest first; the
                    // second sort below reorders the combined list so files from both directories
                    // interleave by time.
                    Collections.sort(mediaFiles, (f1, f2) ->
                            Long.compare(f2.lastModified(), f1.lastModified()));
                }
            }
        }

        // Load public status directory files
        if (ShareHelper.publicStatusDirectory != null && ShareHelper.publicStatusDirectory.exists()) {
            File[] files = ShareHelper.publicStatusDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && mediaFiles != null) {
                        mediaFiles.add(file);
                    }
                }
                if (mediaFiles != null) {
                    Collections.sort(mediaFiles, (f1, f2) ->
                            Long.compare(f2.lastModified(), f1.lastModified()));
                }
            }
        }

        // Returns the field list itself, so the caller's assignment keeps the reference the
        // adapter already holds.
        return mediaFiles;
    }

    private void refreshMediaList() {
        // Clearing first is needed because loadMediaFiles appends to this same list.
        if (mediaFiles != null) {
            mediaFiles.clear();
        }
        mediaFiles = loadMediaFiles();

        // The adapter is created once per view, holding mediaFiles; later refreshes pass the new
        // list through setNewData.
        if (savedMediaAdapter == null) {
            savedMediaAdapter = mediaFiles != null ?
                    new SavedMediaAdapter(R.layout.wa_image_list_item, mediaFiles) : null;
            // The RecyclerView must already be in the layout here, which holds because the first
            // refresh runs from setupRecyclerView after the view exists.
            RecyclerView rvSaved = (RecyclerView) findViewCached(ViewIds.recyclerView);
            rvSaved.setAdapter(savedMediaAdapter);
        } else {
            savedMediaAdapter.setNewData(mediaFiles);
        }

        // Hidden after the first load; later reloads leave it hidden.
        ProgressBar progress = (ProgressBar) findViewCached(ViewIds.progressBar);
        progress.setVisibility(View.GONE);
        updateEmptyView();
    }

    private void setupRecyclerView() {
        RecyclerView rvSaved = (RecyclerView) findViewCached(ViewIds.recyclerView);
        rvSaved.setHasFixedSize(true);
        // Two items per row.
        rvSaved.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The first fill of the list happens here, before any listener is attached.
        refreshMediaList();

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewCached(ViewIds.swipeRefreshLayout);
        swipe.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary,
                R.color.colorPrimaryVariant);
    }

    private void openFullView(int pos) {
        if (savedMediaAdapter != null) {
            File data = savedMediaAdapter != null ? (File) savedMediaAdapter.getItem(pos) : null;
            if (data != null) data.getPath();
        }

        Intent intent;
        try {
            // The full list goes under "ImageDataFile" and the tapped index under "position", so
            // the full view can start at that item within the same ordering.
            intent = new Intent(getActivity(), FullViewActivity.class);
            intent.putExtra("ImageDataFile", mediaFiles);
            intent.putExtra("position", pos);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Started from this fragment with requestCode so that a RESULT_OK return reaches
                // this fragment's onActivityResult and triggers a reload.
                startActivityForResult(intent, requestCode);
                // The entry animation is applied on the activity right after launch so the new
                // screen slides up over a held one.
                activity.overridePendingTransition(R.anim.slide_up, R.anim.hold);
            }
        } catch (Throwable th) {
            throw new NoClassDefFoundError(th.getMessage());
        }
    }

    private void updateEmptyView() {
        // The empty text shows when the list is null or has no items; with 0 files it is VISIBLE,
        // with 1 or more it is GONE.
        int visibility = (mediaFiles != null && mediaFiles.size() > 0) ?
                View.GONE : View.VISIBLE;
        AppCompatTextView tvEmpty = (AppCompatTextView) findViewCached(ViewIds.emptyView);
        tvEmpty.setVisibility(visibility);
    }

    private void showAdThenOpen(int pos) {
        // roughly every other click shows a full-screen ad before opening the item
        if (new Random().nextInt(15) % 2 == 0) {
            AppController appInstance = AppController.Companion.getInstance();
            if (appInstance != null) {
                AdManager adManager = appInstance.adManager;
                if (adManager != null) {
                    adManager.showFullAd(getActivity(), new AdCallback() {
                        @Override
                        public void onAdFailed() {
                            // A failed ad takes the same route as a closed one, so the item still
                            // opens.
                            onAdClosed();
                        }

                        @Override
                        public void onAdClosed() {
                            // In the ad path the item opens only once the ad is closed or failed.
                            openFullView(pos);
                        }
                    }, (LinearLayout) findViewCached(ViewIds.adLoadingLayout),
                            (AVLoadingIndicatorView) findViewCached(ViewIds.adLoadingIndicator));
                }
            }
        } else {
            // An odd draw opens the item straight away with no ad.
            openFullView(pos);
        }
    }

    public final void reloadMedia() {
        refreshMediaList();
        // The spinner is stopped only after the list has been rebuilt, whether the reload came
        // from a swipe, a resume or a result.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewCached(ViewIds.swipeRefreshLayout);
        swipe.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results and other request codes leave the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            reloadMedia();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Takes no arguments and sets no fragment arguments.
         */
        public final MediaGalleryFragment create() {
            return new MediaGalleryFragment();
        }
    }
}
