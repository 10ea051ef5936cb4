/*
 * Turns a country code, phone number and message typed by the user into a WhatsApp send link,
 * opened in either the regular or the business app. It also lists configured web ads, which open
 * in a custom tab when tapped. Views are looked up through findViewCached, which fills viewCache
 * from the current layout, and onDestroyView empties that cache and drops the adapter so the next
 * view starts fresh. onViewCreated runs setupAds and then setupClickListeners, both of which need
 * the inflated layout. The business checkbox is the state shared between the two buttons and
 * openWhatsAppChat: each button sets it before validation, and the chat method reads it to pick
 * the package and the analytics flag.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;
import app.util.PreferencesHelper;

import com.bravolin.wappstatussaver.AnalyticsHelper;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.ViewIds;
import com.bravolin.wappstatussaver.adapter.WebAdsAdapter;
import com.bravolin.wappstatussaver.model.ConfigData;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Featured fragment (fragment_featured.xml): opens a WhatsApp chat for an entered
 * number and shows web ads.
 */
public final class FeaturedFragment extends Fragment {

    /**
     * Single shared factory holder; its create method just calls the public no-argument
     * constructor.
     */
    public static final Companion Companion = new Companion();

    public FeaturedFragment() { }

    /**
     * Null until setupAds creates it and again after onDestroyView; it also stays null when web
     * ads are enabled but the config has no URL list.
     */
    private WebAdsAdapter webAdsAdapter;
    /**
     * Read from preferences in setupAds; the ad checks there and loadMediumRectangleAd all use
     * this value afterwards.
     */
    private ConfigData configData;
    /**
     * Views keyed by resource id; only views that were found are stored, so a miss is searched
     * again on the next call.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_featured, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears cached views so later lookups search the current layout again instead of
        // returning stale ones; the adapter goes with the old list, so a new view gets its own.
        clearViewCache();
        webAdsAdapter = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAds();
        setupClickListeners();
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    /**
     * Finds a view in the fragment's layout and caches it; null if there is no view.
     */
    public View findViewCached(int id) {
        // A cached entry wins; otherwise the current root view is searched. Before onCreateView
        // returns a view, or after it is destroyed, getView is null, so the method returns null
        // and caches nothing.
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

    public final WebAdsAdapter getWebAdsAdapter() {
        return webAdsAdapter;
    }

    private void setupClickListeners() {
        // Both buttons run the same validation and open path; they differ only in the checkbox
        // state set first, which openWhatsAppChat later reads to choose the package.
        MaterialButton btnOpen = (MaterialButton) findViewCached(ViewIds.btnOpenChat);
        btnOpen.setOnClickListener(v -> {
            ((AppCompatCheckBox) findViewCached(ViewIds.cbBusiness)).setChecked(false);
            if (validateInputs()) {
                // The number is the country code, a space, then the phone text, e.g. "44" and "20"
                // give "44 20"; the message goes in as plain text and is encoded inside
                // openWhatsAppChat.
                openWhatsAppChat(
                        ((TextInputEditText) findViewCached(ViewIds.etCountryCode)).getText() + " " +
                        ((TextInputEditText) findViewCached(ViewIds.etPhone)).getText(),
                        String.valueOf(((TextInputEditText) findViewCached(ViewIds.etMessage)).getText())
                );
            }
        });

        MaterialButton btnOpenBiz = (MaterialButton) findViewCached(ViewIds.btnOpenBusiness);
        btnOpenBiz.setOnClickListener(v -> {
            ((AppCompatCheckBox) findViewCached(ViewIds.cbBusiness)).setChecked(true);
            if (validateInputs()) {
                openWhatsAppChat(
                        ((TextInputEditText) findViewCached(ViewIds.etCountryCode)).getText() + " " +
                        ((TextInputEditText) findViewCached(ViewIds.etPhone)).getText(),
                        String.valueOf(((TextInputEditText) findViewCached(ViewIds.etMessage)).getText())
                );
            }
        });

        RecyclerView rvWebAds = (RecyclerView) findViewCached(ViewIds.recyclerView);
        // Taps are reported by adapter position, which indexes webAdsAdapter's data list.
        rvWebAds.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                try {
                    // logEvent receives a key followed by its value; the banner media is logged as
                    // null when the adapter, its data or the item is missing.
                    AnalyticsHelper.getInstance(getActivity()).logEvent(
                            "web_ad_click",
                            new String[]{
                                    "banner_url",
                                    webAdsAdapter != null && webAdsAdapter.getData() != null
                                            && webAdsAdapter.getData().get(position) != null ?
                                            webAdsAdapter.getData().get(position).getMedia() : null
                            }
                    );

                    // requireNonNull makes a detached fragment throw, and that exception, like a
                    // null URL or an out-of-range position, is caught below, so the tap then does
                    // nothing.
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    CustomTabsIntent customTabsIntent = builder
                            .setStartAnimations(Objects.requireNonNull(getActivity()),
                                    R.anim.slide_up, R.anim.hold)
                            .setExitAnimations(Objects.requireNonNull(getActivity()),
                                    R.anim.hold, R.anim.slide_down)
                            .setToolbarColor(Color.parseColor("#004d40"))
                            .enableUrlBarHiding()
                            .build();
                    customTabsIntent.launchUrl(Objects.requireNonNull(getActivity()),
                            Uri.parse(
                                    Objects.requireNonNull(
                                            Objects.requireNonNull(webAdsAdapter.getData()).get(position).getUrl())
                            )
                    );
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void openWhatsAppChat(String phoneNumber, String message) {
        // Logged before any check, so opens that later fail are counted too; isBusiness reflects
        // the checkbox the calling button just set.
        AnalyticsHelper.getInstance(getActivity()).logEvent(
                "open_chat_clicked",
                new String[]{
                        "country_code",
                        String.valueOf(((TextInputEditText) findViewCached(ViewIds.etCountryCode)).getText()),
                        "isBusiness",
                        String.valueOf(((AppCompatCheckBox) findViewCached(ViewIds.cbBusiness)).isChecked())
                }
        );

        PackageManager packageManager = requireActivity().getPackageManager();
        Intent whatsApp = new Intent(Intent.ACTION_VIEW);
        try {
            // URLEncoder uses form encoding, so a message "hi there" becomes "hi+there"; the phone
            // part is appended exactly as built by the caller.
            String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" +
                    URLEncoder.encode(message, "UTF-8");
            // Limiting the intent to one package makes resolveActivity check only that app, so the
            // toast below appears when the chosen variant is absent even if the other one is
            // installed.
            whatsApp.setPackage(
                    ((AppCompatCheckBox) findViewCached(ViewIds.cbBusiness)).isChecked() ?
                            "com.whatsapp.w4b" : "com.whatsapp"
            );
            whatsApp.setData(Uri.parse(url));
            if (whatsApp.resolveActivity(packageManager) != null) {
                Context ctx = getContext();
                // The context is checked again because the fragment may have detached since the
                // click.
                if (ctx != null) ctx.startActivity(whatsApp);
            } else {
                Toast.makeText(requireContext(), "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), "Please check input", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean validateInputs() {
        boolean isValid = true;
        // Country code is checked first and the phone only when a code is present, so at most one
        // error is set per call; a false result stops the chat from opening.
        if (String.valueOf(((TextInputEditText) findViewCached(ViewIds.etCountryCode)).getText()).length() == 0) {
            ((TextInputLayout) findViewCached(ViewIds.tilCountryCode)).setError("Enter Country Code");
            isValid = false;
        } else if (String.valueOf(((TextInputEditText) findViewCached(ViewIds.etPhone)).getText()).length() == 0) {
            ((TextInputLayout) findViewCached(ViewIds.tilPhone)).setError("Enter Phone Number");
            isValid = false;
        }
        return isValid;
    }

    public final void setupAds() {
        // The requireNonNull below makes a missing stored config throw NullPointerException, so
        // later code assumes configData is set.
        configData = PreferencesHelper.getConfigData(getActivity());

        if (Objects.requireNonNull(configData).isShowWebAds()) {
            // The adapter is created and attached once per view. Later calls only swap its data,
            // so the RecyclerView keeps the same adapter.
            if (webAdsAdapter == null) {
                // When the config has no URL list the adapter stays null and the RecyclerView gets
                // no adapter, so the next call takes this branch again.
                webAdsAdapter = configData != null && configData.getWebAdsUrls() != null ?
                        new WebAdsAdapter(R.layout.web_ads_item, configData.getWebAdsUrls()) : null;
                RecyclerView rv = (RecyclerView) findViewCached(ViewIds.recyclerView);
                rv.setAdapter(webAdsAdapter);
            } else {
                webAdsAdapter.setNewData(configData != null ? configData.getWebAdsUrls() : null);
            }
        }

        // With no stored launch time the default 0 makes the threshold just the delay counted from
        // the epoch, so the time check passes.
        long FIRST_APP_LAUNCH_TIME = PreferencesHelper.getLong(getContext(), "firstAppLaunchTime", 0);
        // The delay converts hours to milliseconds: a value of 2 gives 2 × 3,600,000 = 7,200,000
        // ms after first launch before the native ad may load.
        if (Objects.requireNonNull(configData).isShowAd()) {
            // first ad show time is configured in hours
            if ((double) System.currentTimeMillis() > FIRST_APP_LAUNCH_TIME +
                    (Objects.requireNonNull(configData).getFirstAdShowTime()) * 60 * 60 * 1000) {
                // The native ad loads only when ads are on, the delay has passed and native ads
                // are enabled; any false check skips it without notice.
                if (Objects.requireNonNull(configData).isShowAdmobNativeAd()) {
                    loadMediumRectangleAd();
                }
            }
        }
    }

    private void loadMediumRectangleAd() {
        // The first configured medium rectangle id is used, and an empty list falls back to the
        // unit id from string resources; a null list throws through requireNonNull.
        new AdManager(getActivity()).showNativeAd(getActivity(), (Objects.requireNonNull(configData).getAdMobMediumRectangleIds()).size() > 0 ?
                (Objects.requireNonNull(configData).getAdMobMediumRectangleIds()).get(0) :
                this.getString(R.string.medium_rectangle_unit_id));
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Takes no arguments and puts nothing in the fragment's arguments bundle.
         */
        public final FeaturedFragment create() {
            return new FeaturedFragment();
        }
    }
}
