/*
 * Runs MainActivity under Robolectric, reached either through the real launch in start or by
 * building it directly. start serves the config from a temp file, launches the splash, follows its
 * intent into MainActivity, runs the looper for a second and empties the started-activity queue,
 * so later checks only see what the test itself started. find searches a view tree depth first,
 * and shows and tap use it to match dialog text and to click drawer items as a user does.
 * BillingManager's static owned set is reached by reflection and is cleared in a finally block, so
 * what a test adds to it does not carry into later tests.
 */
package com.bravolin.wappstatussaver.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.model.ConfigData;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.function.Predicate;

import app.fragments.StatusTabsFragment;
import app.util.PreferencesHelper;
import app.util.ShareHelper;
import billing.BillingManager;
import host.ConfigServer;
import host.Phone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity: the status tabs, the drawer, the options menu and the in-app update check. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The app's start with the given packages installed and config served, up to MainActivity. */
    private MainActivity start(String json, String... packages) throws Exception {
        for (String p : packages) Phone.install(p);
        Phone.grantStorage();
        File config = tmp.newFile();
        Files.write(config.toPath(), json.getBytes());
        MainActivity main;
        // The server closes once MainActivity exists, since the splash only moves on after the
        // fetch has had its turn.
        try (ConfigServer server = Phone.serve(config.toPath())) {
            Activity splash = Phone.launch().get();
            // follow can only build MainActivity once the splash has queued the intent for it.
            assertTrue(Phone.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
            main = Phone.follow(splash, MainActivity.class).get();
        }
        // Runs one second of looper time, then loops until getNextStartedActivity returns null,
        // however many intents are queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (shadowOf(main).getNextStartedActivity() != null) ; // the status folder picker
        return main;
    }

    /**
     * Returns the first view, root included, that p accepts, or null. The instanceof check in the
     * loop condition keeps leaf views out of the loop.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean shows(Dialog d, String text) {
        // A dialog matches only while it is showing and only if some TextView under its decor view
        // contains the text as a substring.
        return d.isShowing() && find(d.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)) != null;
    }

    private static void assertTabs(MainActivity main, String type) {
        // The fragment in framelayout reports which type it shows, and both types must have four
        // tabs.
        assertEquals(type, ((StatusTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.framelayout)).getWhatsAppType());
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());
    }

    /** Opens the drawer, taps the item as the user does, and checks the drawer closed. */
    private static void tap(MainActivity main, int id) throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opens without animation, so the drawer is open before the item is clicked.
        drawer.openDrawer(GravityCompat.START, false);
        Phone.waitFor(() -> true);
        // Matches on the menu item id, so the click goes through the item view's own listener. An
        // id with no view makes find return null, and the click throws.
        find(main.findViewById(R.id.navigationView), v -> v instanceof NavigationMenuItemView
                && ((NavigationMenuItemView) v).getItemData().getItemId() == id).performClick();
        // Robolectric draws no frames: computeScroll plays them for the closing slide.
        assertTrue(Phone.waitFor(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(GravityCompat.START); }));
    }

    @Test public void startShowsWhatsAppStatusTabs() throws Exception {
        MainActivity main = start("{}", "com.whatsapp");
        // Title and version label when only com.whatsapp is installed.
        assertEquals("WhatsApp Status", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Version: 2.3", ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());
        assertTabs(main, "WHATSAPP");
        // Start must also have created the public status directory.
        assertTrue(ShareHelper.publicStatusDirectory.isDirectory());
    }

    @Test public void businessOnlyShowsBusinessTabsAndDrawerSwitches() throws Exception {
        // With only the business package installed, the screen opens on business tabs, and the
        // drawer switches to the other type and back.
        MainActivity main = start("{}", "com.whatsapp.w4b");
        assertTabs(main, "WHATSAPP_BUSINESS");
        tap(main, R.id.nav_whatsapp);
        assertTabs(main, "WHATSAPP");
        tap(main, R.id.nav_business);
        assertTabs(main, "WHATSAPP_BUSINESS");
    }

    @Test public void businessItemWithoutBusinessToastsAndKeepsTabs() throws Exception {
        MainActivity main = start("{}", "com.whatsapp");
        Object before = main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
        // Without the business package the item toasts, stays unchecked, and assertSame shows the
        // fragment was not replaced.
        tap(main, R.id.nav_business);
        assertEquals("Business Whatsapp Not Installed", ShadowToast.getTextOfLatestToast());
        assertFalse(((NavigationView) main.findViewById(R.id.navigationView)).getMenu().findItem(R.id.nav_business).isChecked());
        assertSame(before, main.getSupportFragmentManager().findFragmentById(R.id.framelayout));
    }

    @Test public void drawerOpensSavedAndRating() throws Exception {
        MainActivity main = start("{}", "com.whatsapp");
        tap(main, R.id.nav_saved);
        // The saved item starts SavedActivity, and the rate item shows a dialog containing "Rate
        // this app".
        assertEquals(SavedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, R.id.nav_rate);
        assertTrue(shows(ShadowDialog.getLatestDialog(), "Rate this app"));
    }

    @Test @SuppressWarnings("unchecked")
    public void removeAdsPurchasesOrReportsOwned() throws Exception {
        MainActivity main = start("{}", "com.whatsapp");
        tap(main, R.id.menu_remove_ads);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first tap shows the remove-ads text, and confirming it logs "remove_ads started"
        // under the BillingManager tag while the purchase flag stays false.
        assertTrue(shows(dialog, main.getString(R.string.remove_ads_text)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);
        assertTrue(ShadowLog.getLogsForTag("BillingManager").get(0).msg.contains("remove_ads started"));
        assertFalse(PreferencesHelper.getBoolean(main, "isRemoveAdsPurchase", false));
        // Adding "remove_ads" to the static owned set makes the second tap report the product as
        // owned, set the purchase flag and turn ads off in the saved config.
        Field f = BillingManager.class.getDeclaredField("owned");
        f.setAccessible(true);
        Set<String> owned = (Set<String>) f.get(null);
        owned.add("remove_ads"); // the stand-in reports the product owned
        try {
            tap(main, R.id.menu_remove_ads);
            assertTrue(shows(ShadowDialog.getLatestDialog(), "already Removed Ads"));
            assertTrue(PreferencesHelper.getBoolean(main, "isRemoveAdsPurchase", false));
            assertFalse(PreferencesHelper.getConfigData(main).isShowAd());
        } finally {
            owned.clear();
        }
    }

    @Test public void menuShowsHelpSharesAndOpensWebAd() throws Exception {
        // A web_ad_menu_url in the config makes the web-ad item visible, and its action view opens
        // that URL.
        MainActivity main = start("{\"web_ad_menu_url\":\"https://example.com/ad\"}", "com.whatsapp");
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_help, 0);
        assertTrue(shows(ShadowDialog.getLatestDialog(), main.getString(R.string.tut_title)));
        // Share starts a chooser whose wrapped intent carries text naming the app.
        menu.performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("'Status Saver for WhatsApp'"));
        assertTrue(menu.findItem(R.id.action_qlite).isVisible());
        menu.findItem(R.id.action_qlite).getActionView().performClick();
        assertEquals("https://example.com/ad", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The web-ad item and the in-app update follow the saved config. */
    @Test public void configHidesWebAdAndPicksUpdateMode() throws Exception {
        // The config is saved directly and MainActivity is built without the splash. Since no URL
        // is set, the web-ad item stays hidden, and "start mode N" is logged for 0 and 1 but not
        // for -1.
        for (int mode : new int[]{0, 1, -1}) {
            ConfigData config = new ConfigData();
            config.setInAppUpdateMode(mode);
            PreferencesHelper.saveConfigData(config, RuntimeEnvironment.getApplication());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Phone.waitFor(() -> true);
            assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_qlite).isVisible());
            assertEquals(mode >= 0, ShadowLog.getLogsForTag("UpdateManager").stream().anyMatch(l -> l.msg.equals("start mode " + mode)));
        }
    }
}
