/*
 * Robolectric tests of the ad flow as driven by stored config: banners, interstitials shown on
 * taps, the medium rectangle, and the app-open ad on a return from the background. Configs are
 * JSON strings saved through PreferencesHelper, and time rules are tested by storing timestamps a
 * chosen number of milliseconds in the past. Ad SDK activity is read back from ShadowLog lines
 * under the tags AdView, InterstitialAd and AppOpenAd. App-open tests first reset
 * ProcessLifecycleOwner, whose one instance lives through the whole run, and an @After hook resets
 * it again. Reflection reaches private fields such as listeners and the app-open manager's showing
 * flag.
 */
package ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.*;

import com.bravolin.wappstatussaver.*;
import com.bravolin.wappstatussaver.activity.*;
import com.bravolin.wappstatussaver.model.*;
import com.bravolin.wappstatussaver.ui.AVLoadingIndicatorView;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import app.util.PreferencesHelper;
import host.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Every ad flag is on, both first-show delays are zero, and each id list holds one short id,
     * so the log lines name the network by its id (fi, mi, mb, ao, mr).
     */
    static final String ON = "{'is_show_ad':true,'is_show_admob_banner':true,'is_show_admob_full_ad':true,'is_show_fb_banner':true,"
            + "'is_show_fb_full_ad':true,'is_show_admob_app_open_ad':true,'first_ad_show_time':0,'first_app_open_ad_show_time':0,"
            + "'ad_mob_banner_ids':['mb'],'fb_banner_ids':['fb'],'ad_mob_interstitial_ids':['mi'],'fb_interstitial_ids':['fi'],"
            + "'ad_mob_app_open_ids':['ao'],'ad_mob_medium_rectangle_ids':['mr']}";
    /**
     * A screen that has an llAdHolder layout, created only (never started or resumed), for tests
     * that build an AdManager by hand.
     */
    final Activity screen = Robolectric.buildActivity(SavedActivity.class).create().get(); // has llAdHolder
    /**
     * Counted by the action callback below, so tests can check whether a full-ad request ended in
     * a close or a failure.
     */
    int closed, failed;
    final AdCallback action = new AdCallback() {
        public void onAdClosed() { closed++; }
        public void onAdFailed() { failed++; }
    };

    /**
     * Joins each message for the tag, each followed by ";", e.g. three lines give "loadAd fi;show
     * fi;load mi;"; with no lines it gives "".
     */
    static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg + ";").collect(Collectors.joining());
    }

    static void config(String json, String key, Object value) {
        // ON has a single "}", at its end, so the new key goes in just before it; e.g. key
        // ads_duration with 60000 ends the JSON with ,"ads_duration":60000}. The single quotes
        // then become double quotes.
        json = json.replace("}", ",'" + key + "':" + value + "}").replace('\'', '"');
        PreferencesHelper.saveConfigData(new Gson().fromJson(json, ConfigData.class), RuntimeEnvironment.getApplication());
    }

    static void since(String key, long ms) {
        // Storing now minus ms makes the key read as ms milliseconds ago; e.g. 3,601,000 means an
        // hour and one second ago.
        PreferencesHelper.putLong(RuntimeEnvironment.getApplication(), key, System.currentTimeMillis() - ms);
    }

    static void idle(long ms) {
        // Runs main-looper tasks scheduled within the next ms milliseconds of the looper's clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * ProcessLifecycleOwner is one per test run and keeps every earlier test's app as an observer: start
     * it afresh (after each test too, so that later apps get no ON_START), run its initializer as a phone does.
     */
    @After
    public void freshProcessLifecycle() throws Exception {
        Object owner = ProcessLifecycleOwner.get();
        // A new registry drops every observer that earlier tests added.
        field(owner, "mRegistry").set(owner, new LifecycleRegistry((LifecycleOwner) owner));
        for (String counter : new String[]{"mStartedCounter", "mResumedCounter"}) field(owner, counter).setInt(owner, 0);
        // Counters at zero with both sent flags true match a process with no started activity, so
        // the next activity start dispatches ON_START again.
        for (String sent : new String[]{"mPauseSent", "mStopSent"}) field(owner, sent).setBoolean(owner, true);
    }

    void processLifecycle() throws Exception {
        // The order matters: reset first, then add the app's observer to the new registry, then
        // run the initializer so that activity callbacks feed the owner.
        freshProcessLifecycle();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(AppController.getAppController());
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    /** To the background (ProcessLifecycleOwner waits 700 ms) and back. */
    static void backAndForth(ActivityController<?> screen) {
        screen.pause().stop();
        // 1000 ms is past the owner's 700 ms wait, so the stop is dispatched before the screen
        // comes back.
        idle(1000);
        screen.restart().resume();
    }

    @Test
    public void fromTheStartScreensGetBannersInTurnTapsGetFullAdsAndTheReturnGetsTheAppOpenAd() throws Exception {
        processLifecycle();
        Phone.install("com.whatsapp");
        Phone.grantStorage();
        Path cfg = Files.createTempFile("config", ".json");
        // The served file needs real JSON, so the single quotes are turned into double quotes.
        Files.write(cfg, ON.replace('\'', '"').getBytes());
        try (ConfigServer server = Phone.serve(cfg)) {
            ActivityController<? extends Activity> splash = Phone.launch();
            assertTrue(Phone.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null));
            ActivityController<MainActivity> main = Phone.follow(splash.get(), MainActivity.class);
            splash.pause().stop().destroy();
            // Facebook's banner comes first; the viewer below gets AdMob's, which shows that
            // banners alternate between screens.
            assertTrue(((LinearLayout) main.get().findViewById(R.id.llAdHolder)).getChildAt(0) instanceof com.facebook.ads.AdView);

            Intent open = new Intent(main.get(), MediaViewer.class).putParcelableArrayListExtra("extraMediaList",
                    new ArrayList<>(Collections.singletonList(new WAMediaModel("content://s/a", Uri.parse("content://s/a")))));
            ActivityController<MediaViewer> viewer = Robolectric.buildActivity(MediaViewer.class, open).setup();
            assertTrue(((LinearLayout) viewer.get().findViewById(R.id.llAdHolder)).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
            // This first tap has nothing loaded, so it shares at once; it also starts the Facebook
            // interstitial's load.
            viewer.get().findViewById(R.id.fabShare).performClick(); // no ad loaded yet: shared at once
            assertNotNull(shadowOf(viewer.get()).getNextStartedActivity());
            viewer.get().findViewById(R.id.fabShare).performClick();
            // The second tap shows the progress view and holds the share until the ad has been
            // shown.
            assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.lnProgressViewAds).getVisibility());
            assertNull(shadowOf(viewer.get()).getNextStartedActivity());
            idle(1000);
            assertNotNull(shadowOf(viewer.get()).getNextStartedActivity());
            // The Facebook ad was loaded and then shown, after which the next load goes to AdMob.
            assertEquals("loadAd fi;show fi;load mi;", logs("InterstitialAd"));
            viewer.pause().stop().destroy();
            // The viewer's AdMob banner follows the screen: resume, pause and then destroy as the
            // viewer closes.
            assertTrue(logs("AdView").endsWith("resume mb;pause mb;destroy mb;"));

            backAndForth(main);
            backAndForth(main);
            // The first return only loads the ad; the second shows it and loads the next one.
            assertEquals("load ao;show ao;load ao;", logs("AppOpenAd"));
        }
    }

    @Test
    public void bannersWaitForTheirFirstShowTimeAlternateAndStopWithAllFlagsOff() {
        config(ON, "first_ad_show_time", 1.0);
        since("firstAppLaunchTime", 3599_000);
        LinearLayout holder = screen.findViewById(R.id.llAdHolder);
        AdManager ads = new AdManager(screen);
        ads.showBannerAd(screen);
        ads.showInterstitial();
        // Too soon: neither a banner nor an interstitial touched the SDKs.
        assertEquals("", logs("AdView") + logs("InterstitialAd"));
        since("firstAppLaunchTime", 3601_000);
        // Three calls on one AdManager alternate Facebook, AdMob and Facebook in the same holder.
        for (Class<?> expected : new Class<?>[]{com.facebook.ads.AdView.class, com.google.android.gms.ads.AdView.class, com.facebook.ads.AdView.class}) {
            ads.showBannerAd(screen);
            assertEquals(expected, holder.getChildAt(0).getClass());
        }
        // Every true in ON becomes false and is_show_ad is appended; the config read back still
        // has to report ads off.
        config(ON.replace("true", "false"), "is_show_ad", true);
        ShadowLog.clear();
        AdManager off = new AdManager(screen);
        assertFalse(off.config.isShowAd());
        off.showBannerAd(screen);
        off.showFullAd(screen, action, new LinearLayout(screen), new AVLoadingIndicatorView(screen));
        // With ads off, showFullAd calls onAdClosed at once, so the caller's action still runs.
        assertEquals(1, closed);
        assertEquals("", logs("AdView") + logs("InterstitialAd"));
    }

    @Test
    public void fullAdsKeepTheirIntervalAndAlternateNetworks() throws Exception {
        config(ON, "ads_duration", 60_000);
        LinearLayout loading = new LinearLayout(screen);
        AVLoadingIndicatorView progress = new AVLoadingIndicatorView(screen);
        AdManager ads = new AdManager(screen);
        ads.showFullAd(screen, action, loading, progress); // none loaded: at once, and a load starts
        Object fb = field(ads, "fbInterstitialAd").get(ads); // that load, had it failed, is no answer to this tap
        ((com.facebook.ads.InterstitialAdListener) field(fb, "listener").get(fb)).onError(null, new com.facebook.ads.AdError("no fill"));
        assertEquals(0, failed);
        ads.showFullAd(screen, action, loading, progress);
        // One second covers the progress delay before the ad is shown and the action runs.
        idle(1000); // ads_progress_duration
        assertEquals(2, closed);
        since("lastAdShowTime", 59_000);
        // The last show was 59 s ago, under 60 s: the action runs at once and the log gains
        // nothing.
        ads.showFullAd(screen, action, loading, progress);
        assertEquals(3, closed);
        assertEquals("loadAd fi;show fi;load mi;", logs("InterstitialAd"));
        since("lastAdShowTime", 61_000);
        // 61 s have passed, so AdMob's loaded ad is shown after the progress delay and the next
        // AdMob load starts.
        ads.showFullAd(screen, action, loading, progress);
        idle(1000);
        assertEquals(4, closed);
        assertEquals("loadAd fi;show fi;load mi;show mi;load mi;", logs("InterstitialAd"));
    }

    @Test
    public void aBannerAnsweringLateKeepsToItsOwnHolder() throws Exception {
        Phone.install("com.whatsapp");
        config(ON, "is_show_admob_native_ad", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout banner = main.findViewById(R.id.llAdHolder), rectangle = main.findViewById(R.id.llAdHolderMediumRectangle);
        PreferencesHelper.putString(main, "lastBannerAdType", "facebook"); // AdMob's banner next
        AdManager ads = new AdManager(main);
        ads.showBannerAd(main);
        ads.showNativeAd(main, "mr");
        com.google.android.gms.ads.AdView view = (com.google.android.gms.ads.AdView) banner.getChildAt(0);
        ((com.google.android.gms.ads.AdListener) field(view, "listener").get(view)).onAdFailedToLoad(null); // the banner's network: no ad
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, rectangle.getVisibility());
    }

    @Test
    public void aScreenClosedBeforeItsFirstResumeHasNoAdsToDestroy() {
        // Passes as long as destroy does not throw while no ads have been made.
        Robolectric.buildActivity(SavedActivity.class).create().destroy();
    }

    @Test
    public void featuredTabLoadsTheMediumRectangleOnlyWithItsFlag() throws Exception {
        Phone.install("com.whatsapp");
        // The log line for a 300x250 load with id mr must appear exactly when the flag is on.
        for (boolean on : new boolean[]{false, true}) {
            config(ON, "is_show_admob_native_ad", on);
            ShadowLog.clear();
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(on, logs("AdView").contains("loadAd mr 300x250"));
        }
    }

    @Test
    public void appOpenAdWaitsForItsTimeItsFlagAndTheOneShowing() throws Exception {
        processLifecycle();
        config(ON, "first_app_open_ad_show_time", 1.0);
        since("firstAppLaunchTime", 3599_000);
        ActivityController<SavedActivity> saved = Robolectric.buildActivity(SavedActivity.class).setup();
        backAndForth(saved);
        assertEquals("", logs("AppOpenAd"));
        since("firstAppLaunchTime", 3601_000);
        // The time has come but no ad is ready yet, so this return only loads one.
        backAndForth(saved); // not ready yet: loads
        config(ON, "is_show_admob_app_open_ad", false);
        backAndForth(saved);
        assertEquals("load ao;", logs("AppOpenAd"));
        config(ON, "first_app_open_ad_show_time", 0);
        Object manager = field(AppController.getAppController(), "appOpenAdManager").get(AppController.getAppController());
        saved.pause().stop();
        idle(1000);
        // A splash screen is started and backgrounded as well, before the saved screen comes back.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop();
        idle(1000);
        // Setting the manager's private flag stands for an ad already on screen, so this return
        // neither shows nor loads.
        field(manager, "showingAd").setBoolean(manager, true); // an ad on screen
        saved.restart().resume();
        assertEquals("load ao;", logs("AppOpenAd"));
        field(manager, "showingAd").setBoolean(manager, false);
        backAndForth(saved);
        // With the flag cleared, the next return shows the loaded ad and loads another.
        assertEquals("load ao;show ao;load ao;", logs("AppOpenAd"));
    }
}
