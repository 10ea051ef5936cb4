package com.bravolin.wappstatussaver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;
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

/**
 * Full-screen pager over the files passed in under "ImageDataFile", opened at "position". Deleting
 * a file marks the screen modified, so closing it returns RESULT_OK and the caller can reload.
 */
public final class FullViewActivity extends BaseAdActivity {

    private ArrayList<File> fileList;
    private int position;
    /**
     * Set only by removeFileAt. onBackPressed reads it to decide whether to return RESULT_OK.
     */
    private boolean modified;

    /**
     * Each id is looked up once and the view kept. Only found views are stored, so a missing id is
     * looked up again on every call.
     */
    public Map<Integer,View> viewCache = new LinkedHashMap<Integer,View>();

    private ImagePagerAdapter pagerAdapter;

    /**
     * Needs fileList and position from onCreate. position is the first page shown.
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
                    // Keeps position equal to the visible page. Delete, share, open and forward
                    // all act on this index.
                    FullViewActivity.this.position = position;
                    System.out.println("Current position=="+ FullViewActivity.this.position);
                    FullViewActivity.this.refreshAds();
                }
            });
        ((FloatingActionButton) findViewCached(ViewIds.fabDelete)).setOnClickListener((View view) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton("Yes", (dialog, which) -> {
                ArrayList<File> arrayList = this.fileList;
                // The entry leaves the list only if the file was deleted on disk. If deletion
                // fails, the list and pager stay as they were and no message is shown.
                if (arrayList.get(this.position).delete()) {
                    removeFileAt(this.position);
                }
            });
            builder.setNegativeButton("No", (dialog, which) -> {
                dialog.cancel();
            });
            androidx.appcompat.app.AlertDialog create = builder.create();
            create.setTitle(FullViewActivity.this.getString(R.string.do_u_want_to_dlt));
            create.show();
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
                // Exceptions from the ad call are printed and dropped, and the tap then has no
                // effect.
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
     * The ".mp4" suffix check is case-sensitive. "clip.mp4" goes to shareVideo, while "clip.MP4"
     * and every other name go to shareImage.
     */
    private final void shareFile(int i) {
        ArrayList<File> fileArrayList = this.fileList;
        boolean z = false;
        if (fileArrayList != null) {
            File file = fileArrayList.get(i);
            if (file != null) {
                String name = file.getName();
                if (name != null) {
                    z = name.endsWith(".mp4");
                }
            }
        }
        String objUri = "";
        if (z) {
            ArrayList<File> arrayList = this.fileList;
            Log.d("SSSSS", "onClick: "+ arrayList.get(i));
            ArrayList<File> arrayList2 = this.fileList;
            String path = arrayList2.get(i).getPath();
            ArrayList<File> arrayList3 = this.fileList;
            ShareHelper.shareVideo(this, path, arrayList3 != null ? arrayList3.get(i) : null);
            return;
        }
        ArrayList<File> arrayList = this.fileList;
        if (arrayList != null) {
            File arrayList1 = arrayList.get(i);
            if (arrayList1 != null) {
                String path = arrayList1.getPath();
                if (path != null) {objUri = path;}
            }
        }
        ArrayList<File> arrayList2 = this.fileList;
        ShareHelper.shareImage(this, objUri, arrayList2 != null ? arrayList2.get(i) : null);
    }

    /**
     * Both branches pass the same path and file. The last argument is true for ".mp4" names and
     * false for anything else.
     */
    private final void forwardFile() {
        ArrayList<File> arrayList = this.fileList;
        String name = arrayList.get(this.position).getName();
        String filePath = "";
        if (!name.endsWith(".mp4")) {
            ArrayList<File> arrayList1 = this.fileList;
            if (arrayList1 != null) {
                File file = arrayList1.get(this.position);
                if (file != null) {
                    String path = file.getPath();
                    if (path != null) { filePath = path; }
                }
            }
            ArrayList<File> arrayList2 = this.fileList;
            ShareHelper.shareToInstagram(this, filePath, arrayList2 != null ? arrayList2.get(this.position) : null, false);
            return;
        }
        ArrayList<File> arrayList3 = this.fileList;
        if (arrayList3 != null) {
            File file2 = arrayList3.get(this.position);
            if (file2 != null) {
                String path2 = file2.getPath();
                if (path2 != null) { filePath = path2; }
            }
        }
        ArrayList<File> arrayList4 = this.fileList;
        ShareHelper.shareToInstagram(this, filePath, arrayList4 != null ? arrayList4.get(this.position) : null, true);
    }

    /**
     * The path is always passed to shareToWhatsApp. The flag is true only for names ending in
     * ".mp4".
     */
    private final void openFile() {
        ArrayList<File> arrayList = this.fileList;
        String name = arrayList.get(this.position).getName();
        if (name.endsWith(".mp4")) {
            ArrayList<File> arrayList2 = this.fileList;
            ShareHelper.shareToWhatsApp(this, arrayList2.get(this.position).getPath(), true);
            return;
        }
        ArrayList<File> arrayList3 = this.fileList;
        ShareHelper.shareToWhatsApp(this, arrayList3.get(this.position).getPath(), false);
    }

    public View findViewCached(int id){
        Map<Integer,View> viewCache = this.viewCache;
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
     * The entry is removed before notifyDataSetChanged so the pager drops that page. Only this
     * screen's list changes; the caller sees the deletion through the result.
     */
    public final void removeFileAt(int i) {
        ArrayList<File> arrayList = this.fileList;
        arrayList.remove(i);
        PagerAdapter pagerAdapter = this.pagerAdapter;
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        ToastHelper.showToast(this,getString(R.string.file_deleted));
        // Marked before a possible close so the caller still gets the result
        this.modified = true;
        ArrayList<File> arrayList2 = this.fileList;
        // Once the last file is gone there is nothing left to show. Closing here returns RESULT_OK
        // because modified was just set.
        if (arrayList2.size() == 0) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Without a deletion no result is set. The caller then gets the default RESULT_CANCELED
        // and does not reload.
        if (this.modified) {
            setResult(RESULT_OK, new Intent());
        }
        ActivityTransitions.finishWithSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_full_view);

        // With no extras, fileList stays null and position stays 0.
        if (getIntent().getExtras() != null) {
            // Unchecked cast: the extra must be an ArrayList<File>.
            fileList = (ArrayList<File>) getIntent().getSerializableExtra("ImageDataFile");
            position = getIntent().getIntExtra("position",0);
        }
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) { onBackPressed(); }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
