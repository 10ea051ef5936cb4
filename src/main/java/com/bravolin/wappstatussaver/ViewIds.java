/*
 * Gives view ids from R.id names the code uses, so lookups such as
 * findViewById(ViewIds.recyclerView) go through this one table. Each field copies one R.id value,
 * and some ids are reached under two names.
 */
package com.bravolin.wappstatussaver;

// Each field is the R.id of the view, in the layout that uses it, that the code looks up.
public final class ViewIds {
    /**
     * Holds only constants and is never instantiated.
     */
    private ViewIds() {}

    public static final int btnOpenChat = R.id.btnOpenChat;
    public static final int btnOpenBusiness = R.id.btnOpenBusiness;
    public static final int cbBusiness = R.id.cbBusiness;
    public static final int etCountryCode = R.id.etCountryCode;
    public static final int etPhone = R.id.etPhone;
    public static final int etMessage = R.id.etMessage;
    public static final int tilCountryCode = R.id.tilCountryCode;
    public static final int tilPhone = R.id.tilPhone;
    /**
     * adLayout and adLoadingLayout hold the same id, so both look up one view.
     */
    public static final int adLayout = R.id.lnProgressViewAds;
    public static final int adLoadingLayout = R.id.lnProgressViewAds;
    /**
     * adLoadingIndicator and loadingIndicator hold the same id.
     */
    public static final int adLoadingIndicator = R.id.avIndicator;
    public static final int loadingIndicator = R.id.avIndicator;
    public static final int emptyView = R.id.tvEmpty;
    public static final int fabDelete = R.id.fabDelete;
    public static final int fabShare = R.id.fabShare;
    public static final int fabSave = R.id.fabSave;
    public static final int fabOpen = R.id.fabOpen;
    public static final int fabForward = R.id.fabForward;
    public static final int fabRepost = R.id.fabRePost;
    public static final int fabMenu = R.id.menu;
    public static final int imgBack = R.id.imgBack;
    public static final int navigationView = R.id.navigationView;
    public static final int pullDownLayout = R.id.pullDownLayout;
    public static final int progressBar = R.id.progressBar;
    public static final int recyclerView = R.id.recyclerView;
    public static final int swipeRefreshLayout = R.id.swipeRefreshLayout;
    public static final int tabLayout = R.id.tabLayout;
    public static final int toolbar = R.id.toolbar;
    public static final int videoView = R.id.videoView;
    public static final int viewPager = R.id.viewPager;
}
