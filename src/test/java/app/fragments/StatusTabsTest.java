/*
 * Robolectric tests of the status tabs, built on a fake status folder whose files hold their own
 * names and get rising modification times. The main screen is started over that folder, the folder
 * picker is answered, and then lists, pages and adapters are read back through the pager's
 * fragment tags. Touch events with real coordinates drive taps, long presses and a pull to
 * refresh. Saves are checked by reading the StorySaver folder under Pictures, mapping each saved
 * file back to its status name through its contents.
 */
package app.fragments;

import android.content.Intent;
import android.os.*;
import android.view.*;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.activity.*;
import com.bravolin.wappstatussaver.adapter.WAImageAdapter;
import com.bravolin.wappstatussaver.model.WAMediaModel;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;
import host.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusTabsTest {
    private MainActivity main;
    private File folder;

    /** The main screen over a status folder of the named files, oldest first, and a .nomedia. */
    private void start(boolean business, String... names) throws Exception {
        // Only the chosen app is installed, so the screen must read that app's folder.
        Phone.install(business ? "com.whatsapp.w4b" : "com.whatsapp");
        Phone.grantStorage();
        folder = Phone.statusFolder(business);
        // The .nomedia file is the newest of all, at 9,000,000, and the lists must still leave it
        // out.
        Phone.put(folder, ".nomedia", new byte[0], 9_000_000);
        // File i gets time 1,000,000 × (i + 1), so the first name is the oldest; each file's bytes
        // are its name, which saved() uses.
        for (int i = 0; i < names.length; i++) Phone.put(folder, names[i], names[i].getBytes(), 1_000_000L * (i + 1));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> LocalDocumentsProvider.answerFolderPicker(main)));
        Phone.waitFor(() -> true);
        // Clears the activities started during setup, so each test sees only its own.
        shadowOf(main).clearNextStartedActivities();
    }

    private StatusTabsFragment tabs() {
        return (StatusTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private View page(int tab) {
        return tabs().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).requireView();
    }

    private RecyclerView list(int tab) {
        return page(tab).findViewById(R.id.recyclerView);
    }

    private List<WAMediaModel> items(int tab) {
        return ((WAImageAdapter) list(tab).getAdapter()).getData();
    }

    private static String name(WAMediaModel item) {
        // The URI's last segment can hold a path, and getName keeps only the part after its last
        // separator.
        return new File(item.getUri().getLastPathSegment()).getName();
    }

    private List<String> shown(int tab) {
        return items(tab).stream().map(StatusTabsTest::name).collect(Collectors.toList());
    }

    private int checks() {
        int n = 0;
        // Counts the check marks shown in the rows of the first tab that are laid out.
        for (int i = 0; i < list(0).getChildCount(); i++) n += list(0).getChildAt(i).findViewById(R.id.imgChecked).isShown() ? 1 : 0;
        return n;
    }

    /** Pictures/StorySaver's files, each as its content (a status's name) if its name ends with that. */
    public static Set<String> saved() throws Exception {
        Set<String> out = new TreeSet<>();
        // listFiles gives null when the folder does not exist, which yields an empty set.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StorySaver").listFiles();
        for (File f : files == null ? new File[0] : files) {
            String content = new String(Files.readAllBytes(f.toPath()));
            // A saved file whose name ends with its contents maps back to that status: contents
            // "a.jpg" in a file named "x_a.jpg" give "a.jpg".
            out.add(f.getName().endsWith(content) ? content : f.getName());
        }
        return out;
    }

    private void selectTab(int i) throws Exception {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(i).view.performClick();
        Phone.waitFor(() -> true);
    }

    /** A finger's tap or long press on an item, or on its child view of the given id. */
    private void touch(int tab, int pos, int childId, boolean longPress) throws Exception {
        RecyclerView rv = list(tab);
        View target = rv.findViewHolderForAdapterPosition(pos).itemView;
        if (childId != 0) target = target.findViewById(childId);
        int[] r = new int[2], t = new int[2];
        rv.getLocationOnScreen(r);
        target.getLocationOnScreen(t);
        // dispatchTouchEvent on the list takes the list's own coordinates, so the target's centre
        // is offset by the list's position on screen.
        float x = t[0] - r[0] + target.getWidth() / 2f, y = t[1] - r[1] + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, ACTION_DOWN, x, y, 0));
        // Idling 50 ms past the long-press timeout between down and up makes the press a long
        // press.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), ACTION_UP, x, y, 0));
        Phone.waitFor(() -> true);
    }

    @Test
    public void listsImagesAndVideosNewestFirstAndOpensTheViewers() throws Exception {
        start(false, "a.jpg", "v1.mp4", "b.jpg", "v2.mp4", "c.jpg");
        assertEquals(List.of("c.jpg", "b.jpg", "a.jpg"), shown(0));
        touch(0, 1, 0, false);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("extraPosition", -1));
        assertEquals(items(0), viewer.getParcelableArrayListExtra("extraMediaList"));

        selectTab(1);
        assertEquals(List.of("v2.mp4", "v1.mp4"), shown(1));
        touch(1, 1, 0, false);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("v1.mp4", name(player.getParcelableExtra("extraMedia")));
    }

    @Test
    public void businessReadsItsOwnFolderAndAnEmptyTabShowsTheEmptyText() throws Exception {
        Phone.put(Phone.statusFolder(false), "plain.jpg", new byte[1], 1000);
        start(true, "biz.jpg");
        assertEquals(List.of("biz.jpg"), shown(0));
        assertEquals(View.GONE, page(0).findViewById(R.id.tvEmpty).getVisibility());
        selectTab(1);
        assertEquals(List.of(), shown(1));
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void itemIconsSaveToStorySaverAndShare() throws Exception {
        start(false, "a.jpg", "b.jpg");
        // The list is b then a, so position 1's save icon saves a.jpg, shows a toast and starts
        // nothing.
        touch(0, 1, R.id.imgSave, false);
        assertEquals(Set.of("a.jpg"), saved());
        assertEquals("Saved to Gallery :)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        touch(0, 0, R.id.imgShare, false);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps a send intent whose stream is the tapped item's URI.
        assertEquals(items(0).get(0).getUri(), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void longPressStartsASelectionThatTapsToggleSaveSavesAndSwitchingTabsEnds() throws Exception {
        start(false, "a.jpg", "b.jpg", "c.jpg");
        // The list is c, b, a: a long press on c starts the selection with one item.
        touch(0, 0, 0, true);
        assertEquals("1 selected", tabs().getActionMode().getTitle());
        touch(0, 1, 0, false);
        touch(0, 2, 0, false);
        touch(0, 1, 0, false);
        // Taps on b, on a, then on b again toggle b off and leave c and a, which opens nothing.
        assertEquals("2 selected", tabs().getActionMode().getTitle());
        assertEquals(2, checks());
        assertNull(shadowOf(main).getNextStartedActivity());
        ArrayList<View> save = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(save, main.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT);
        // Tapping the action mode's Save item saves both selected statuses and ends the selection.
        save.get(0).performClick();
        Phone.waitFor(() -> true);
        assertEquals(Set.of("a.jpg", "c.jpg"), saved());
        assertNull(tabs().getActionMode());
        assertEquals(0, checks());

        touch(0, 1, 0, true);
        // Switching tabs during a selection ends it and clears the check marks.
        selectTab(1);
        assertNull(tabs().getActionMode());
        assertEquals(0, checks());
    }

    @Test
    public void pullToRefreshListsFilesAddedSince() throws Exception {
        start(false, "a.jpg");
        // The new file's time of 5,000,000 is later than a.jpg's 1,000,000, so it must come first
        // after the refresh.
        Phone.put(folder, "new.jpg", new byte[1], 5_000_000);
        SwipeRefreshLayout swipe = page(0).findViewById(R.id.swipeRefreshLayout);
        long down = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 340; y += 30)
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, y < 340 ? ACTION_MOVE : ACTION_UP, 100, y, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner's animation calls the listener when it ends, which Robolectric's legacy graphics never
        // draws (native graphics does, but aborts the JVM at random while Glide decodes on its threads).
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(List.of("new.jpg", "a.jpg"), shown(0));
    }
}
