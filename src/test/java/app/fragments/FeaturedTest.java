/*
 * Robolectric tests of the Featured tab, reached from a real app start: a served config turns ads
 * off and lists two web ads. The setup waits for the splash screen to hand over to the main
 * screen, selects the fourth tab and finds its view through the pager's fragment tag. The tests
 * fill the chat form and tap its buttons, tap a web ad, and re-create tab views. Each check reads
 * the next activity started, or the field errors and toasts.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import app.util.ShareHelper;
import host.ConfigServer;
import host.Phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeaturedTest {
    private MainActivity main;
    private View tab;

    /** From the app's start, with WhatsApp and a config of two web ads, on the Featured tab. */
    @Before
    public void featuredTab() throws Exception {
        Phone.install("com.whatsapp");
        Phone.grantStorage();
        Path config = Files.createTempFile("config", ".json");
        // All ads are off, so only the two web ads appear, in this order.
        Files.writeString(config, ("{'is_show_ad':false,'is_show_web_ads':true,'web_ads_urls':[{'media':'one.png',"
                + "'url':'https://example.com/one'},{'media':'two.png','url':'https://example.com/two'}]}").replace('\'', '"'));
        // The server is closed once the main screen is reached; the config it served is already
        // stored.
        try (ConfigServer server = Phone.serve(config)) {
            Activity splash = Phone.launch().get();
            assertTrue(Phone.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
            main = Phone.follow(splash, MainActivity.class).get();
        }
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        Phone.waitFor(() -> true);
        // A FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
        // id>:<position>.
        tab = main.getSupportFragmentManager().findFragmentById(R.id.framelayout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":3").requireView();
        // Starts from the launch are cleared, so getNextStartedActivity below sees only what the
        // tests start.
        shadowOf(main).clearNextStartedActivities();
    }

    @Test
    public void opensAChatAndTheTappedWebAd() throws Exception {
        Intent chat = open(R.id.btnOpenChat, "91", "9876543210", "hi there");
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // Country code and number are joined by a space in the phone parameter, and the message is
        // form-encoded, so its space becomes "+".
        assertEquals("https://api.whatsapp.com/send?phone=91 9876543210&text=hi+there", chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());

        RecyclerView ads = tab.findViewById(R.id.recyclerView);
        assertEquals(2, ads.getChildCount());
        View item = ads.getChildAt(1);
        // A down and an up 20 ms apart, 5 px inside the second item, make a tap on it.
        long t = SystemClock.uptimeMillis();
        ads.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, item.getX() + 5, item.getY() + 5, 0));
        ads.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, item.getX() + 5, item.getY() + 5, 0));
        // The click is logged to analytics with the ad's media name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("web_ad_click {banner_url=two.png}")));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals("https://example.com/two", web.getDataString());
        // The session extra shows that the ad's URL opens in a Custom Tab.
        assertTrue(web.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void flagsTheFirstEmptyFieldAndNeedsTheChosenApp() throws Exception {
        // Only the first empty field gets an error: the country code here, while the phone field
        // stays clear.
        assertNull(open(R.id.btnOpenChat, "", "9876543210", "hi"));
        assertEquals("Enter Country Code", String.valueOf(((TextInputLayout) tab.findViewById(R.id.tilCountryCode)).getError()));
        assertNull(((TextInputLayout) tab.findViewById(R.id.tilPhone)).getError());
        assertNull(open(R.id.btnOpenBusiness, "91", "", "hi"));
        assertEquals("Enter Phone Number", String.valueOf(((TextInputLayout) tab.findViewById(R.id.tilPhone)).getError()));

        // Only the plain app is installed, so the business button starts nothing and shows a
        // toast.
        assertNull(open(R.id.btnOpenBusiness, "91", "9876543210", "hi"));
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        Phone.install("com.whatsapp.w4b");
        assertEquals("com.whatsapp.w4b", open(R.id.btnOpenBusiness, "91", "9876543210", "hi").getPackage());
    }

    /** A tab whose view is made again while the fragment is kept, as on its detach and attach, lists again. */
    @Test
    public void theFeaturedAndSavedTabsListAgainWhenTheirViewsAreMadeAgain() throws Exception {
        ShareHelper.publicStatusDirectory.mkdirs();
        // One file in the public status folder is what the Saved tab lists.
        Phone.put(ShareHelper.publicStatusDirectory, "a.jpg", new byte[1], 1000);
        FragmentManager tabs = main.getSupportFragmentManager().findFragmentById(R.id.framelayout).getChildFragmentManager();
        for (int page : new int[]{2, 3}) {
            Fragment fragment = tabs.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
            // Detaching and attaching with commitNow destroys and re-creates each page's view
            // while keeping its fragment.
            tabs.beginTransaction().detach(fragment).commitNow();
            tabs.beginTransaction().attach(fragment).commitNow();
            RecyclerView list = fragment.requireView().findViewById(R.id.recyclerView);
            // Page 2 (Saved) lists its one file; page 3 (Featured) lists the two web ads.
            assertEquals(page == 2 ? 1 : 2, list.getAdapter().getItemCount());
        }
    }

    /** Fills the fields, taps the button and returns the activity it started, if any. */
    private Intent open(int button, String code, String phone, String message) {
        ((TextView) tab.findViewById(R.id.etCountryCode)).setText(code);
        ((TextView) tab.findViewById(R.id.etPhone)).setText(phone);
        ((TextView) tab.findViewById(R.id.etMessage)).setText(message);
        tab.findViewById(button).performClick();
        // Returns null when the tap started nothing; otherwise it takes that intent off the queue.
        return shadowOf(main).getNextStartedActivity();
    }
}
