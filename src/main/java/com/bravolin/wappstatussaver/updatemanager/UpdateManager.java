/*
 * A small builder for a Play in-app update: with(activity), then mode, then start. start asks Play
 * for update info and begins the flow for the chosen mode only when an update is available and
 * allows that mode. The result comes back to the activity under REQUEST_CODE.
 */
package com.bravolin.wappstatussaver.updatemanager;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Play in-app update. The mode is an AppUpdateType: 0 flexible, 1 immediate.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    /**
     * The request code under which the update flow's result reaches the activity's
     * onActivityResult.
     */
    public static final int REQUEST_CODE = 781;

    private final Activity activity;
    /**
     * Stays 0, the flexible type, when mode is never called.
     */
    private int mode;

    private UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public static UpdateManager with(Activity activity) {
        return new UpdateManager(activity);
    }

    public UpdateManager mode(int mode) {
        this.mode = mode;
        return this;
    }

    /** Starts the update flow when Play has an update that allows this mode. */
    public void start() {
        Log.d(TAG, "start mode " + mode);
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // Both checks must pass, so an update that does not allow this mode starts nothing.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(mode)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(info, mode, activity, REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // A failed launch is only logged, and the activity gets no result.
                    Log.e(TAG, "update flow failed", e);
                }
            }
        });
    }
}
