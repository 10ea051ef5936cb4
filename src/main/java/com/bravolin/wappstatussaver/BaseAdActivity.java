package com.bravolin.wappstatussaver;

import androidx.appcompat.app.AppCompatActivity;

import ads.AdManager;

import app.util.PreferencesHelper;

/**
 * Shows a banner on every resume and pauses or destroys ads with the activity lifecycle.
 */
public class BaseAdActivity extends AppCompatActivity {
    public AdManager adManager = null;

    private void initAds() {
        // The manager of the last resume is replaced, so its ads are destroyed first.
        if (adManager != null) adManager.destroyAds();
        adManager = new AdManager(this);
        adManager.showBannerAd(this);
    }

    public void refreshAds() {
        // This does nothing before the first onResume has created the manager.
        if (adManager != null) {
            if (PreferencesHelper.getConfigData(this).isRefreshAdsOnTabChange())
                adManager.showBannerAd(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed before its first resume has no manager.
        if (adManager != null) adManager.destroyAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adManager.pauseAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates a new manager on each resume.
        initAds();
        adManager.resumeAds();
    }
}
