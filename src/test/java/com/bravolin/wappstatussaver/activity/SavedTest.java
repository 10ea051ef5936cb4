/*
 * Tests the saved-files list, both in SavedActivity and in MainActivity's saved tab, and
 * FullViewActivity, the pager that shares, opens, forwards and deletes those files. Before each
 * test both saved folders are emptied, and three one-byte files get modified times that order them
 * across the folders. Items are tapped with real touch events at their centres, and the viewer is
 * built from the started intent after a Parcel round trip. Viewer results are handed back with
 * receiveResult, and the list must reload only on RESULT_OK.
 */
package com.bravolin.wappstatussaver.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravolin.wappstatussaver.AppController;
import com.bravolin.wappstatussaver.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.ShareHelper;
import host.Phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {
    /**
     * own is the app's status folder and pub the public one, and the list merges the files from
     * both.
     */
    private final File own = ShareHelper.statusDirectory, pub = ShareHelper.publicStatusDirectory;
    /**
     * The expected order, newest modified time first.
     */
    private final List<String> all = Arrays.asList("new.jpg", "mid.mp4", "old.jpg");

    /** Newest first across the two folders: new.jpg (own), mid.mp4 (public), old.jpg (own). */
    @Before
    public void saved() throws Exception {
        // Clears files left by earlier tests, so only these three exist.
        empty();
        Phone.put(own, "old.jpg", new byte[1], 1_000_000);
        Phone.put(pub, "mid.mp4", new byte[1], 2_000_000);
        Phone.put(own, "new.jpg", new byte[1], 3_000_000);
    }

    @Test
    public void drawerSavedOpensAFileAndDeletesIt() throws Exception {
        // Built directly, with no launch and no installed packages.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_saved, 0);
        SavedActivity saved = Phone.follow(main, SavedActivity.class).get();
        RecyclerView list = saved.findViewById(R.id.recyclerView);
        assertEquals(all, names(list));
        // Two columns. Row 0 is new.jpg, so its play icon is gone, and row 1 is mid.mp4, so its
        // icon is visible.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        Phone.waitFor(() -> true);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imgPlay).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imgPlay).getVisibility());

        // Tapping position 1 (mid.mp4) starts the viewer for a result, open on that page.
        tap(list, 1, 0);
        Intent asked = shadowOf(saved).getNextStartedActivityForResult().intent;
        FullViewActivity full = viewer(asked);
        ViewPager pager = full.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        // Delete asks first. Confirming removes the file from pub, shows a toast and leaves the
        // pager with 2 pages.
        full.findViewById(R.id.fabDelete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(full.getString(R.string.do_u_want_to_dlt),
                ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);
        assertFalse(new File(pub, "mid.mp4").exists());
        assertEquals(full.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pager.getAdapter().getCount());

        full.findViewById(R.id.imgBack).performClick();
        assertTrue(full.isFinishing());
        // Passes the viewer's result code and intent back, and SavedActivity must then reload
        // without mid.mp4.
        shadowOf(saved).receiveResult(asked, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        assertEquals(Arrays.asList("new.jpg", "old.jpg"), names(list));
    }

    @Test
    public void viewerActsOnTheCurrentPageAndCloses() throws Exception {
        // The viewer takes the files as an ArrayList extra under "ImageDataFile", and the first
        // file is page 0.
        FullViewActivity full = Robolectric.buildActivity(FullViewActivity.class, new Intent().putExtra("ImageDataFile",
                new ArrayList<>(Arrays.asList(new File(pub, "mid.mp4"), new File(own, "new.jpg"))))).setup().get();
        Intent share = click(full, R.id.fabShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/mid.mp4"));
        // Open targets com.whatsapp with the current file's type.
        Intent open = click(full, R.id.fabOpen);
        assertEquals("com.whatsapp video/*", open.getPackage() + " " + open.getType());
        ((ViewPager) full.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        Intent forward = click(full, R.id.fabForward);
        assertEquals("com.instagram.android image/*", forward.getPackage() + " " + forward.getType());
        assertTrue(forward.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/new.jpg"));
        // Dragging down from y 10 to 400 closes the viewer with RESULT_CANCELED, as nothing was
        // deleted.
        touch(full.findViewById(R.id.pullDownLayout), 100, 10, 100, 400);
        assertTrue(full.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(full).getResultCode());

        full = Robolectric.buildActivity(FullViewActivity.class, new Intent().putExtra("ImageDataFile",
                new ArrayList<>(Arrays.asList(new File(own, "old.jpg"))))).setup().get();
        // Deleting the only file finishes the viewer with RESULT_OK.
        full.findViewById(R.id.fabDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);
        assertTrue(full.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
    }

    @Test
    public void savedTabSharesRefreshesAndReloadsOnlyOnOk() throws Exception {
        Phone.install("com.whatsapp");
        Phone.grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        Phone.waitFor(() -> true);
        // Tab 2 is the saved tab. Its fragment sits in the child manager under the tag
        // FragmentPagerAdapter uses, "android:switcher:" plus the pager id and position.
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.framelayout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":2").requireView();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        assertEquals(all, names(list));
        tap(list, 1, R.id.imgShare);
        assertEquals("video/*", shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        tap(list, 0, R.id.imgShare);
        assertEquals("image/*", shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        // newest.jpg only appears after a pull-to-refresh drag over the refresh layout.
        Phone.put(pub, "newest.jpg", new byte[1], 4_000_000);
        ViewGroup refresh = tab.findViewById(R.id.swipeRefreshLayout);
        touch(refresh, 100, 10, 100, 400);
        // Robolectric runs view animations without View.onAnimationEnd, which ends the spinner's: played here
        ReflectionHelpers.callInstanceMethod(refresh.getChildAt(1), "onAnimationEnd");
        // Its time, 4_000_000, puts it first.
        assertEquals("newest.jpg", names(list).get(0));

        tap(list, 0, 0);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(0, viewer(asked).<ViewPager>findViewById(R.id.viewPager).getCurrentItem());
        // The files are deleted before the result arrives. RESULT_CANCELED must keep all 4 stale
        // items, while RESULT_OK must reload to none and show the empty label.
        empty();
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(4, names(list).size());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent());
        assertEquals(0, names(list).size());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void whenTheFullAdFailsTapsStillOpenTheViewerAndItsButtonsStillAct() throws Exception {
        Phone.install("com.whatsapp");
        Phone.grantStorage();
        // Swaps in an ad manager whose full-screen ads fail.
        AppController.getAppController().adManager = ViewersTest.failingAds();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        Phone.waitFor(() -> true);
        SavedActivity saved = Robolectric.buildActivity(SavedActivity.class).setup().get();
        RecyclerView tab = main.getSupportFragmentManager().findFragmentById(R.id.framelayout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":2").requireView().findViewById(R.id.recyclerView);
        for (Activity screen : new Activity[]{main, saved}) {
            // Every tap on either screen must start the viewer, whether or not it went through the
            // ad.
            for (int i = 0; i < 12; i++) { // about half the taps go through the ad
                tap(screen == main ? tab : saved.findViewById(R.id.recyclerView), 0, 0);
                assertNotNull(shadowOf(screen).getNextStartedActivityForResult());
            }
        }
        FullViewActivity full = Robolectric.buildActivity(FullViewActivity.class, new Intent().putExtra("ImageDataFile",
                new ArrayList<>(Arrays.asList(new File(own, "new.jpg"))))).setup().get();
        // Each action button must still start an activity.
        for (int fab : new int[]{R.id.fabShare, R.id.fabOpen, R.id.fabForward}) assertNotNull(click(full, fab));
    }

    /**
     * Makes both folders if they are absent, so listFiles has a folder to list, then deletes every
     * file in them.
     */
    private void empty() {
        for (File dir : new File[]{own, pub}) {
            dir.mkdirs();
            for (File f : dir.listFiles()) f.delete();
        }
    }

    /**
     * Reads the adapter's data rather than its views, so rows that are not laid out still count.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Object f : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) names.add(((File) f).getName());
        return names;
    }

    /** The viewer started with the intent as the system would, its extras parcelled. */
    private static FullViewActivity viewer(Intent asked) {
        // The Parcel round trip rebuilds the intent and its extras as new objects, as happens when
        // the system hands them to another activity.
        Parcel p = Parcel.obtain();
        asked.writeToParcel(p, 0);
        p.setDataPosition(0);
        return Robolectric.buildActivity(FullViewActivity.class, Intent.CREATOR.createFromParcel(p)).setup().get();
    }

    private static Intent click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // Waits until the click has started something, then takes it off the queue, or gives null
        // if nothing started.
        Phone.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Taps the item at position, or its child view id, and runs the clock past a full-screen ad. */
    private static void tap(RecyclerView list, int position, int id) throws Exception {
        Phone.waitFor(() -> true);
        // An id of 0 means the whole row, and any other id means that child of the row.
        View item = list.findViewHolderForAdapterPosition(position).itemView, v = id == 0 ? item : item.findViewById(id);
        int[] at = new int[2], origin = new int[2];
        v.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The touch is relative to the list: the view's window position minus the list's, plus
        // half its size. A 200-wide view at window x 300 in a list at x 0 is touched at x 400.
        touch(list, at[0] - origin[0] + v.getWidth() / 2f, at[1] - origin[1] + v.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Down at ys[0], moves through the others, up at the last. */
    private static void touch(View v, float x, float... ys) {
        long t = SystemClock.uptimeMillis();
        // Sends ys.length + 1 events, 20 ms apart with the same down time: down at ys[0], a move
        // at each later y, and an up that reuses the last y. touch(v, 100, 10, 400) gives down at
        // 10, move to 400 and up at 400. A single y gives a down and an up at the same point, a
        // tap.
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x, ys[Math.min(i, ys.length - 1)], 0));
        }
    }
}
