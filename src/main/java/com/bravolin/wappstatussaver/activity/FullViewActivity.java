/*
 * Shows the files passed in the launching intent as a swipeable pager, starting at the passed
 * index, with buttons to delete, share, open and forward the file on screen. The position field
 * follows the visible page, and every button reads it when its action runs rather than when it is
 * tapped. Share, open and forward each go through a full-screen ad from the app's AdManager first.
 * A delete removes the file from disk and from the list and sets the modified flag. onBackPressed
 * then returns RESULT_OK, so the launching screen can reload. The pull-down gesture, the back
 * image and the toolbar home item all close through onBackPressed, so that result is set on every
 * path.
 */
package com.bravolin.wappstatussaver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import com.bravolin.wappstatussaver.AppController;
import com.bravolin.wappstatussaver.BaseAdActivity;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.ViewIds;
import com.bravolin.wappstatussaver.ui.AVLoadingIndicatorView;
import com.bravolin.wappstatussaver.ui.PullDownLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ads.AdCallback;
import ads.AdManager;
import pager.ImagePagerAdapter;
import app.util.ActivityTransitions;
import app.util.ShareHelper;
import app.util.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FullViewActivity extends BaseAdActivity {

    /**
     * Read from the intent extra "ImageDataFile" in onCreate and stays null when the intent has no
     * extras. It is handed to the pager adapter, and removeFileAt notifies that adapter after each
     * removal so the pages match the list.
     */
    private ArrayList<File> fileList;
    /**
     * Index of the visible page: set from the intent, then updated by onPageSelected. Delete,
     * share, open and forward all index fileList with it.
     */
    private int position;
    /**
     * Set by removeFileAt after a delete; onBackPressed checks it to decide whether to send
     * RESULT_OK.
     */
    private boolean modified;

    /**
     * Maps a view id to the view found by findViewCached, so repeated lookups in initViews skip
     * findViewById; only views that were found get stored.
     */
    public Map<Integer,View> viewCache = new LinkedHashMap<Integer,View>();

    private ImagePagerAdapter pagerAdapter;

    /**
     * Needs setContentView to have run and fileList and position to be read first, since it builds
     * the adapter from fileList and jumps straight to position.
     */
    private final void initViews() {
        pagerAdapter = new ImagePagerAdapter(this, fileList);
        ((ViewPager) findViewCached(ViewIds.viewPager)).setAdapter(pagerAdapter);
        ((ViewPager) findViewCached(ViewIds.viewPager)).setCurrentItem(position);
        ((PullDownLayout) findViewCached(ViewIds.pullDownLayout)).setCallback(
            new PullDownLayout.Callback() {
                @Override
                public void onPullComplete() { onBackPressed(); }
                @Override
                public void onPull(float progress) { }
                @Override
                public void onPullCancel() { }
                @Override
                public void onPullStart() { }
            });
        ((ViewPager) findViewCached(ViewIds.viewPager)).setOnPageChangeListener(
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                @Override
                public void onPageScrollStateChanged(int state) { }
                @Override
                public void onPageSelected(int position) {
                    // Keeps every button on the page now visible: swiping from page 2 to page 3
                    // makes the next delete or share act on index 3.
                    FullViewActivity.this.position = position;
                    System.out.println("Current position=="+ FullViewActivity.this.position);
                    // refreshAds runs on each page selection.
                    FullViewActivity.this.refreshAds();
                }
            });
        ((FloatingActionButton) findViewCached(ViewIds.fabDelete)).setOnClickListener((View view) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton("Yes", (dialog, which) -> {
                // File.delete returns false when nothing was removed; the list, the pager and the
                // toast are then left as they were.
                if (this.fileList.get(this.position).delete()) {
                    removeFileAt(this.position);
                }
            });
            builder.setNegativeButton("No", (dialog, which) -> {
                dialog.cancel();
            });
            AlertDialog dialog = builder.create();
            dialog.setTitle(FullViewActivity.this.getString(R.string.do_u_want_to_dlt));
            dialog.show();
        });
        ((FloatingActionButton) findViewCached(ViewIds.fabShare)).setOnClickListener((View it) -> {
            try {
                AppController appController = AppController.Companion.getInstance();
                if (appController != null) {
                    AdManager adManager = appController.adManager;
                    if (adManager != null) {
                        // Sharing happens once the ad closes or fails. If there is no
                        // AppController or AdManager, the tap does nothing. position is read
                        // when the callback runs, not when the button was pressed.
                        adManager.showFullAd(this, new AdCallback() {
                            @Override
                            public void onAdClosed() {
                                FullViewActivity.this.shareFile(FullViewActivity.this.position);
                            }

                            @Override
                            public void onAdFailed() { onAdClosed(); }
                        }, (LinearLayout) FullViewActivity.this
                            .findViewCached(ViewIds.adLoadingLayout),(AVLoadingIndicatorView) FullViewActivity.this.findViewCached(ViewIds.adLoadingIndicator));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        ((FloatingActionButton) findViewCached(ViewIds.fabOpen)).setOnClickListener((View it) -> {
            try {
                AppController appController = AppController.Companion.getInstance();
                if (appController != null) {
                    AdManager adManager = appController.adManager;
                    if (adManager != null) {
                        // Same rule as share: the file opens once the ad closes or fails.
                        adManager.showFullAd(this, new AdCallback() {
                            @Override
                            public void onAdClosed() {
                                FullViewActivity.this.openFile();
                            }

                            @Override
                            public void onAdFailed() { onAdClosed(); }
                        }, (LinearLayout) FullViewActivity.this
                            .findViewCached(ViewIds.adLoadingLayout), (AVLoadingIndicatorView) FullViewActivity.this.findViewCached(ViewIds.adLoadingIndicator));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        ((FloatingActionButton) findViewCached(ViewIds.fabForward)).setOnClickListener((View it) -> {
            try {
                AppController appController = AppController.Companion.getInstance();
                if (appController != null) {
                    AdManager adManager = appController.adManager;
                    if (adManager != null) {
                        // Same rule as share: forwarding runs once the ad closes or fails.
                        adManager.showFullAd(this, new AdCallback() {
                            @Override
                            public void onAdClosed() {
                                FullViewActivity.this.forwardFile();
                            }

                            @Override
                            public void onAdFailed() { onAdClosed(); }
                        }, (LinearLayout) FullViewActivity.this
                            .findViewCached(ViewIds.adLoadingLayout), (AVLoadingIndicatorView) FullViewActivity.this.findViewCached(ViewIds.adLoadingIndicator));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        ((AppCompatImageView) findViewCached(ViewIds.imgBack)).setOnClickListener(
            (View it) -> onBackPressed());
    }

    /**
     * Chooses the video or the image share path by a case-sensitive ".mp4" suffix, so "clip.MP4"
     * takes the image path. The index i comes from position at the moment the ad callback fires.
     */
    private final void shareFile(int i) {
        boolean isVideo = false;
        if (this.fileList != null) {
            File file = this.fileList.get(i);
            if (file != null) {
                String name = file.getName();
                if (name != null) {
                    isVideo = name.endsWith(".mp4");
                }
            }
        }
        String filePath = "";
        if (isVideo) {
            Log.d("SSSSS", "onClick: "+ this.fileList.get(i));
            String path = this.fileList.get(i).getPath();
            // Video files return here, so the image branch below runs only for names not ending in
            // ".mp4".
            ShareHelper.shareVideo(this, path, this.fileList != null ? this.fileList.get(i) : null);
            return;
        }
        if (this.fileList != null) {
            File file = this.fileList.get(i);
            if (file != null) {
                String path = file.getPath();
                if (path != null) {filePath = path;}
            }
        }
        ShareHelper.shareImage(this, filePath, this.fileList != null ? this.fileList.get(i) : null);
    }

    private final void forwardFile() {
        // getName is called on fileList without a null check, so this needs fileList set and
        // position in range. The boolean passed to ShareHelper is true only for names ending in
        // ".mp4".
        String name = this.fileList.get(this.position).getName();
        String filePath = "";
        if (!name.endsWith(".mp4")) {
            if (this.fileList != null) {
                File file = this.fileList.get(this.position);
                if (file != null) {
                    String path = file.getPath();
                    if (path != null) { filePath = path; }
                }
            }
            ShareHelper.shareToInstagram(this, filePath, this.fileList != null ? this.fileList.get(this.position) : null, false);
            return;
        }
        if (this.fileList != null) {
            File file = this.fileList.get(this.position);
            if (file != null) {
                String path = file.getPath();
                if (path != null) { filePath = path; }
            }
        }
        ShareHelper.shareToInstagram(this, filePath, this.fileList != null ? this.fileList.get(this.position) : null, true);
    }

    private final void openFile() {
        // The same ".mp4" test picks the boolean passed to ShareHelper.shareToWhatsApp: true for
        // those names, false for all others.
        String name = this.fileList.get(this.position).getName();
        if (name.endsWith(".mp4")) {
            ShareHelper.shareToWhatsApp(this, this.fileList.get(this.position).getPath(), true);
            return;
        }
        ShareHelper.shareToWhatsApp(this, this.fileList.get(this.position).getPath(), false);
    }

    /**
     * Looks the id up in viewCache first and falls back to findViewById, caching only a non-null
     * result, so an id missing from the layout is searched again on every call and returns null.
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

    /**
     * Callers pass the current position. After the removal the pager adapter is notified, which
     * keeps the pages in step with the shortened list.
     */
    public final void removeFileAt(int i) {
        this.fileList.remove(i);
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        ToastHelper.showToast(this,getString(R.string.file_deleted));
        // Marked before a possible close so the caller still gets the result
        this.modified = true;
        // Once the last file is gone nothing is left to show, so the viewer closes; modified is
        // already true, so the caller still gets RESULT_OK.
        if (this.fileList.size() == 0) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (this.modified) {
            // Without this call the launching activity sees Android's default RESULT_CANCELED and
            // keeps its list as it was.
            setResult(RESULT_OK, new Intent());
        }
        ActivityTransitions.finishWithSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_full_view);

        if (getIntent().getExtras() != null) {
            // Unchecked cast: SavedActivity puts an ArrayList<File> under this key. The position
            // defaults to 0 when the extra is absent.
            fileList = (ArrayList<File>) getIntent().getSerializableExtra("ImageDataFile");
            position = getIntent().getIntExtra("position",0);
        }
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home item also goes through onBackPressed so the deletion result is set before the
        // super call runs.
        if (menuItem.getItemId() == android.R.id.home) { onBackPressed(); }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
