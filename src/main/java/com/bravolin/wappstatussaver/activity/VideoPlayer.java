/*
 * Plays one WhatsApp status video passed in through the intent and offers save, repost, share and
 * delete from a floating menu. onCreate inflates the layout, then readIntentExtras loads the media
 * model, position and type and starts playback. setupListeners then wires the pull-down gesture
 * and the four buttons. Save, repost and share each log an analytics event where noted and run
 * their work behind a full-screen ad. Delete removes the media and returns its position with
 * RESULT_OK. Every view lookup goes through findViewCached, which keeps found views in viewCache.
 */
package com.bravolin.wappstatussaver.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bravolin.wappstatussaver.AppController;
import com.bravolin.wappstatussaver.BaseAdActivity;
import com.bravolin.wappstatussaver.AnalyticsHelper;
import com.bravolin.wappstatussaver.MediaFileSaver;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.ViewIds;
import com.bravolin.wappstatussaver.model.WAMediaModel;
import com.bravolin.wappstatussaver.ui.AVLoadingIndicatorView;
import com.bravolin.wappstatussaver.ui.PullDownLayout;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import ads.AdCallback;
import ads.AdManager;

import androidx.documentfile.provider.DocumentFile;

import app.util.ActivityTransitions;
import app.util.ShareHelper;
import app.util.ToastHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class VideoPlayer extends BaseAdActivity {
    /**
     * Maps view ids to views already found; only non-null lookups are stored.
     */
    public Map<Integer, View> viewCache;
    private MediaFileSaver mediaSaver;
    /**
     * Comes from the "extraMedia" extra. readIntentExtras calls getPath on it without a check, so
     * the intent has to carry it.
     */
    private WAMediaModel media;
    /**
     * The value from "extraPosition", sent back as "pos" when the video is deleted.
     */
    private int position;
    /**
     * The analytics value from the "WhatsAppType" extra, or an empty string when it is absent.
     */
    private String whatsAppType;
    /**
     * Built from the media path and used by deleteAndFinish when the media is not flagged isApi30.
     */
    private File file;

    public VideoPlayer() {
        super();
        this.whatsAppType = "";
        this.viewCache = new LinkedHashMap<>();
    }

    private final void setupListeners() {
        ((PullDownLayout) this.findViewCached(ViewIds.pullDownLayout)).setCallback(new PullDownLayout.Callback() {
            @Override
            public void onPullStart() {
            }

            @Override
            public void onPull(float progress) {


                // Every pull update pauses playback, and onPullCancel does not resume it, so the
                // video stays paused after a cancelled pull.
                Log.d("ta", "progress  --  " + progress);

                ((VideoView) VideoPlayer.this.findViewCached(ViewIds.videoView)).pause();
            }

            @Override
            public void onPullCancel() {
                Log.d("ta", "onPullCancel  --  ");
            }

            @Override
            public void onPullComplete() {
                // A completed pull finishes without calling setResult, so the caller gets the
                // activity's default canceled result.
                VideoPlayer.this.finish();
            }
        });
        ((FloatingActionButton) this.findViewCached(ViewIds.fabSave)).setOnClickListener(v -> onSaveClicked(this, v));
        ((FloatingActionButton) this.findViewCached(ViewIds.fabRepost)).setOnClickListener(v -> onRepostClicked(this, v));
        ((FloatingActionButton) this.findViewCached(ViewIds.fabDelete)).setOnClickListener(v -> onDeleteClicked(this, v));
        ((FloatingActionButton) this.findViewCached(ViewIds.fabShare)).setOnClickListener(v -> onShareClicked(this, v));
    }

    /**
     * Save, repost and share all run their work once the ad closes or fails. If the controller or
     * ad manager is null, the action silently does nothing.
     */
    private static final void onSaveClicked(VideoPlayer player, View v) {
        // Logged before the ad is shown, so the event counts taps even when the save never runs.
        AnalyticsHelper.getInstance(player).logEvent("video_save", "WhatsAppType", player.whatsAppType);
        player.closeFabMenu();

        try {
            AppController controller = AppController.Companion.getInstance();
            if (controller != null) {
                AdManager adManager = controller.adManager;
                if (adManager != null) {
                    adManager.showFullAd(player, new AdCallback() {
                        @Override
                        public void onAdClosed() {
                            // A fresh saver is built inside the callback. The path passed is null
                            // when getMedia returns null.
                            MediaFileSaver saver = new MediaFileSaver(player);
                            WAMediaModel model = player.getMedia();
                            saver.saveStatus(player, model != null ? model.getPath() : null);
                            // No result from saveStatus is checked, so this toast appears whenever
                            // that call returns.
                            ToastHelper.showToast(player.getApplicationContext(), "Video Saved to Gallery :)");
                        }

                        @Override
                        public void onAdFailed() {
                            // A failed ad still runs the save, so ad errors do not block the
                            // action.
                            onAdClosed();
                        }
                    }, (LinearLayout) player.findViewCached(ViewIds.adLayout), (AVLoadingIndicatorView) player.findViewCached(ViewIds.loadingIndicator));
                }
            }
        } catch (Exception e) {
            // Exceptions thrown while showing the ad are only printed.
            e.printStackTrace();
        }
    }

    private static final void onRepostClicked(VideoPlayer player, View v) {
        AnalyticsHelper.getInstance(player).logEvent("video_repost", "WhatsAppType", player.whatsAppType);
        player.closeFabMenu();

        // Unlike save and share, no try block surrounds this call, so an exception from showFullAd
        // reaches the click listener.
        AppController controller = AppController.Companion.getInstance();
        if (controller != null) {
            AdManager adManager = controller.adManager;
            if (adManager != null) {
                adManager.showFullAd(player, new AdCallback() {
                    @Override
                    public void onAdClosed() {
                        // The last argument is the WhatsApp package name here, while
                        // onShareClicked passes an empty string; that is the only difference
                        // between the two calls.
                        ShareHelper.shareMedia(player, player.getMedia(), "video/*", "", "", "com.whatsapp");
                    }

                    @Override
                    public void onAdFailed() {
                        onAdClosed();
                    }
                }, (LinearLayout) player.findViewCached(ViewIds.adLayout), (AVLoadingIndicatorView) player.findViewCached(ViewIds.loadingIndicator));
            }
        }

    }

    private static final void onDeleteClicked(VideoPlayer player, View v) {
        player.closeFabMenu();

        // Media flagged isApi30 is deleted through its Uri with DocumentFile, and other media goes
        // through deleteAndFinish. Both paths set RESULT_OK with "pos".
        if (player.media != null && player.media.isApi30()) {
            // requireNonNull throws before anything is deleted if the model has no Uri.
            DocumentFile document = DocumentFile.fromSingleUri(player, Objects.requireNonNull(player.media.getUri()));
            if (document != null) {
                // The result of delete is not checked; RESULT_OK is sent either way.
                document.delete();
            }
            Intent returnIntent = new Intent();
            // Sends back the position received in "extraPosition".
            returnIntent.putExtra("pos", player.position);
            player.setResult(Activity.RESULT_OK, returnIntent);
            player.finish();
        } else {
            player.deleteAndFinish();
        }
        // Uses the application context, which outlives this finishing activity.
        ToastHelper.showToast(player.getApplicationContext(), "Video Deleted");
    }

    private static final void onShareClicked(VideoPlayer player, View v) {
        AnalyticsHelper.getInstance(player).logEvent("video_share", "WhatsAppType", player.whatsAppType);
        player.closeFabMenu();

        try {
            AppController controller = AppController.Companion.getInstance();
            if (controller != null) {
                AdManager adManager = controller.adManager;
                if (adManager != null) {
                    adManager.showFullAd(player, new AdCallback() {
                        @Override
                        public void onAdClosed() {
                            // An empty target package is passed here, where repost passes the
                            // WhatsApp package.
                            ShareHelper.shareMedia(player, player.getMedia(), "video/*", "", "", "");
                        }

                        @Override
                        public void onAdFailed() {
                            onAdClosed();
                        }
                    }, (LinearLayout) player.findViewCached(ViewIds.adLayout), (AVLoadingIndicatorView) player.findViewCached(ViewIds.loadingIndicator));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void readIntentExtras() {
        this.mediaSaver = new MediaFileSaver(this);
        BaseBundle extras = this.getIntent().getExtras();
        // get returns an Object that is cast to the model. Missing extras leave media null, and
        // getPath below then throws.
        this.media = (WAMediaModel) (extras != null ? extras.get("extraMedia") : null);
        BaseBundle positionExtras = this.getIntent().getExtras();
        // Throws when the intent has no extras at all; a missing "extraPosition" key alone gives
        // 0.
        Objects.requireNonNull(positionExtras);
        this.position = positionExtras.getInt("extraPosition");
        BaseBundle typeExtras = this.getIntent().getExtras();
        String defaultType = "";
        // getString with a default returns "" for a missing key. The null branch only covers the
        // case where the intent has no extras at all.
        String type = typeExtras != null ? typeExtras.getString("WhatsAppType", "") : null;
        if (type == null) {
            type = defaultType;
        }

        this.whatsAppType = type;
        this.file = new File(this.media.getPath());

        MediaController mediaController = new MediaController(this);
        // Anchoring to the video view places the controller's playback bar over the video.
        mediaController.setAnchorView((VideoView) this.findViewCached(ViewIds.videoView));
        ((VideoView) this.findViewCached(ViewIds.videoView)).setMediaController(mediaController);

        // For isApi30 media the path is parsed with Uri.parse; otherwise it is passed to
        // setVideoPath as a file path.
        if (this.media.isApi30()) {
            ((VideoView) this.findViewCached(ViewIds.videoView))
                    .setVideoURI(Uri.parse(this.media.getPath()));
        } else {
            ((VideoView) this.findViewCached(ViewIds.videoView))
                    .setVideoPath(this.media.getPath());
        }

        ((VideoView) this.findViewCached(ViewIds.videoView)).requestFocus();
        ((VideoView) this.findViewCached(ViewIds.videoView)).start();
    }

    /**
     * Returns the cached view for an id, calling findViewById on the first request. A null result
     * is not cached, so a missing view is searched again on every call and the caller receives
     * null.
     */
    public View findViewCached(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            View found = this.findViewById(id);
            if (found != null) {
                view = found;
                cache.put(id, found);
            } else {
                view = null;
            }
        }

        return view;
    }

    public final void closeFabMenu() {
        // Only an open menu is closed; close(true) animates the collapse.
        if (((FloatingActionMenu) this.findViewCached(ViewIds.fabMenu)).isOpened()) {
            FloatingActionMenu menu = (FloatingActionMenu) this.findViewCached(ViewIds.fabMenu);
            if (menu != null) {
                menu.close(true);
            }
        }

    }

    public final WAMediaModel getMedia() {
        return this.media;
    }

    public final void deleteAndFinish() {
        // Deletes the file only if it exists. A missing file still reports RESULT_OK with the
        // position.
        if (this.file != null) {
            Objects.requireNonNull(this.file);
            if (this.file.exists()) {
                File existing = this.file;
                if (existing != null) {
                    existing.delete();
                }
            }
        }

        Intent result = new Intent();
        result.putExtra("pos", this.position);
        // Both delete paths report the same result to the caller.
        this.setResult(Activity.RESULT_OK, result);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports RESULT_CANCELED with an empty intent and finishes with the slide transition from
        // ActivityTransitions.
        this.setResult(Activity.RESULT_CANCELED, new Intent());
        ActivityTransitions.finishWithSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before readIntentExtras because findViewCached needs the inflated
        // views; without it, lookups return null.
        this.setContentView(R.layout.activity_video_player);
        this.readIntentExtras();
        // Listeners are attached after playback has already started.
        this.setupListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops playback when the screen leaves the foreground; no code here resumes
        // it.
        VideoView videoView = (VideoView) this.findViewCached(ViewIds.videoView);
        if (videoView != null) {
            videoView.pause();
        }
    }
}
