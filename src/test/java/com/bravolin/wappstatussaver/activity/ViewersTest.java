/*
 * Robolectric tests of the two status screens, the image pager MediaViewer and the VideoPlayer.
 * The items helper writes real files into the status folder and hands them to the screens as
 * document URIs under the LocalDocumentsProvider authority, so saving, sharing and deleting go
 * through that provider. Each test launches a screen from intent extras, clicks its buttons and
 * checks the outcome: the saved set from StatusTabsTest, the latest toast, the started intents,
 * what is left in the folder, and the activity result. drag feeds a timed gesture and then draws
 * frames so that pager and pull-down animations can finish; the ad tests replace AppController's
 * adManager before a screen is opened.
 */
package com.bravolin.wappstatussaver.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.DocumentsContract;
import android.view.*;
import android.widget.LinearLayout;
import android.widget.VideoView;
import androidx.viewpager.widget.ViewPager;
import com.bravolin.wappstatussaver.*;
import com.bravolin.wappstatussaver.model.*;
import com.bravolin.wappstatussaver.ui.AVLoadingIndicatorView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.io.File;
import java.time.Duration;
import java.util.*;
import ads.AdCallback;
import ads.AdManager;
import app.fragments.StatusTabsTest;
import app.util.PreferencesHelper;
import host.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    /**
     * Document id of the WhatsApp status folder under the "primary" root; the provider maps
     * "primary:a/b" to storage/a/b, so this names the same directory as folder.
     */
    private static final String DIR = "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
    /**
     * Runs for each test instance, and each call installs the document provider over external
     * storage again before any file is written.
     */
    private final File folder = Phone.statusFolder(false);

    /** Statuses as the tabs hand them over: files of the granted folder, by their document uris. */
    private ArrayList<WAMediaModel> items(String... names) throws Exception {
        ArrayList<WAMediaModel> out = new ArrayList<>();
        for (String name : names) {
            // Each file holds its own name as bytes and is dated 1000 ms after the epoch.
            Phone.put(folder, name, name.getBytes(), 1000);
            // Builds a tree URI on DIR and then a document inside that tree; "a.jpg" gets document
            // id DIR + "/a.jpg", which the provider resolves to folder/a.jpg.
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(
                    DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, DIR), DIR + "/" + name);
            // The URI string doubles as the model's path, which is why the video test can compare
            // getPath() with the player's URI string.
            out.add(new WAMediaModel(doc.toString(), doc));
        }
        return out;
    }

    private static MediaViewer viewer(ArrayList<WAMediaModel> items, int position) {
        // setup() drives the activity through create, start and resume, so the pager and its pages
        // exist on return.
        return Robolectric.buildActivity(MediaViewer.class, new Intent().putParcelableArrayListExtra("extraMediaList", items)
                .putExtra("extraPosition", position)).setup().get();
    }

    private static VideoPlayer player(WAMediaModel item) {
        // The position is always 4, and the video tests expect that same 4 back as "pos" in the
        // result intent.
        return Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("extraMedia", item)
                .putExtra("extraPosition", 4)).setup().get();
    }

    private static ShadowVideoView video(VideoPlayer player) {
        return shadowOf((VideoView) player.findViewById(R.id.videoView));
    }

    /** Full-screen ads as a network reports them when one fails to show. */
    static AdManager failingAds() {
        return new AdManager(RuntimeEnvironment.getApplication()) {
            @Override
            public void showFullAd(Activity activity, AdCallback callback, LinearLayout adHolder, AVLoadingIndicatorView progress) {
                // Fails at once and on the calling thread, so no looper time is needed before the
                // screen carries on with the action.
                callback.onAdFailed();
            }
        };
    }

    /** The page the viewer shows. */
    private static View shown(MediaViewer viewer) {
        // The pager keeps neighbouring pages as children too; the visible one is the child whose
        // left edge equals the pager's horizontal scroll.
        ViewGroup pager = viewer.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        // No child lines up while a scroll is still between pages.
        throw new AssertionError("no page shown");
    }

    /** A one-finger drag over the view, and the frames the screen draws meanwhile. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Every event of the gesture shares this down time, so the views treat them as one
        // gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, ACTION_DOWN, x0, y0, 0));
        // Ten steps, 10 ms of looper time apart, each at i/10 of the way; from x 300 to 20, step 5
        // lands at 160 and step 10 is the ACTION_UP at 20, so 280 px pass in about 100 ms.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i < 10 ? ACTION_MOVE
                    : ACTION_UP, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // Sixty 16 ms frames, just under a second, drawn into a 320 by 470 bitmap so that scroll
        // and close animations advance and settle before the test checks.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.getRootView().draw(screen);
        }
    }

    /** The share the activity started (for a chooser, the share inside it). */
    private static Intent sent(Activity activity, String action) {
        // Only one pending start is read per call, and the assertion fails if its action differs;
        // for a chooser the share itself travels as EXTRA_INTENT.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return Intent.ACTION_CHOOSER.equals(action) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void mediaViewerShowsTheTappedImageSwipesAndSavesSharesRepostsDeletes() throws Exception {
        ArrayList<WAMediaModel> items = items("a.jpg", "b.jpg", "c.jpg");
        // Opens at index 1, "b.jpg"; a right-to-left drag of 280 px should land on index 2,
        // "c.jpg".
        MediaViewer viewer = viewer(items, 1);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        drag(pager, 300, 100, 20, 100);
        assertEquals(2, pager.getCurrentItem());
        View page = shown(viewer);
        // The wallpaper button is expected hidden on this page.
        assertEquals(View.GONE, page.findViewById(R.id.fabSetWallpaper).getVisibility());
        page.findViewById(R.id.fabSave).performClick();
        // Only the shown item is saved, not the one the viewer opened at.
        assertEquals(Set.of("c.jpg"), StatusTabsTest.saved());
        assertEquals("Image Saved to Gallery :)", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.fabShare).performClick();
        // The share must carry the item's document URI itself as its stream.
        assertEquals(items.get(2).getUri(), sent(viewer, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_STREAM));
        page.findViewById(R.id.fabRePost).performClick();
        assertEquals("com.whatsapp", sent(viewer, Intent.ACTION_SEND).getPackage());

        page.findViewById(R.id.fabDelete).performClick();
        // The delete goes through the document URI; the listing is sorted because File.list gives
        // no order.
        assertArrayEquals(new String[]{"a.jpg", "b.jpg"}, Arrays.stream(folder.list()).sorted().toArray());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // "pos" reports the index of the deleted page in the list that was passed in.
        assertEquals(2, shadowOf(viewer).getResultIntent().getIntExtra("pos", -1));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void videoPlayerPlaysTheUriAndSavesSharesRepostsDeletes() throws Exception {
        WAMediaModel item = items("v.mp4").get(0);
        VideoPlayer player = player(item);
        assertEquals(item.getPath(), video(player).getVideoURIString());
        // Playback is expected to have started during setup, before any button is pressed.
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        player.findViewById(R.id.fabSave).performClick();
        assertEquals(Set.of("v.mp4"), StatusTabsTest.saved());
        assertEquals("Video Saved to Gallery :)", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.fabShare).performClick();
        assertEquals(item.getUri(), sent(player, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_STREAM));
        player.findViewById(R.id.fabRePost).performClick();
        assertEquals("com.whatsapp", sent(player, Intent.ACTION_SEND).getPackage());

        player.findViewById(R.id.fabDelete).performClick();
        assertFalse(new File(folder, "v.mp4").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(4, shadowOf(player).getResultIntent().getIntExtra("pos", -1));
        assertTrue(player.isFinishing());
    }

    @Test
    public void itemsWithAPathArePlayedAndDeletedAsFiles() throws Exception {
        items("a.jpg", "v.mp4");
        File image = new File(folder, "a.jpg"), video = new File(folder, "v.mp4");
        // The one-argument model carries a plain file path and no document URI.
        MediaViewer viewer = viewer(new ArrayList<>(List.of(new WAMediaModel(image.getPath()))), 0);
        shown(viewer).findViewById(R.id.fabDelete).performClick();
        assertFalse(image.exists());
        assertTrue(viewer.isFinishing());
        VideoPlayer player = player(new WAMediaModel(video.getPath()));
        // A path item reaches the VideoView as a path, not as a URI string.
        assertEquals(video.getPath(), video(player).getVideoPath());
        player.findViewById(R.id.fabDelete).performClick();
        assertFalse(video.exists());
        assertTrue(player.isFinishing());
    }

    @Test
    public void pullingDownClosesTheViewerAndPausesThenClosesThePlayer() throws Exception {
        ArrayList<WAMediaModel> items = items("a.jpg", "v.mp4");
        MediaViewer viewer = viewer(items, 0);
        // A 280 px downward drag on the pull-down layout.
        drag(viewer.findViewById(R.id.pullDownLayout), 100, 20, 100, 300);
        assertTrue(viewer.isFinishing());
        VideoPlayer player = player(items.get(1));
        drag(player.findViewById(R.id.pullDownLayout), 100, 20, 100, 300);
        // The player has to be paused as well as finishing.
        assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void withAnAdReadyTheActionWaitsUntilTheAdCloses() throws Exception {
        AppController app = AppController.getAppController();
        ConfigData config = new ConfigData();
        // Full-screen ads are switched on in saved preferences, and a fresh AdManager loads an
        // interstitial before the viewer is opened.
        config.setShowAdmobFullAd(true);
        PreferencesHelper.saveConfigData(config, app);
        app.adManager = new AdManager(app);
        app.adManager.showInterstitial();
        View page = shown(viewer(items("a.jpg"), 0));
        page.findViewById(R.id.fabSave).performClick();
        // Nothing is saved or announced straight after the click.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Advances the main looper's clock by the configured ad progress duration; only after that
        // are the save and its toast expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.getAdsProgressDuration()));
        assertEquals(Set.of("a.jpg"), StatusTabsTest.saved());
        assertEquals("Image Saved to Gallery :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheFullAdFailsTheViewerAndPlayerStillSaveShareAndRepost() throws Exception {
        // Set before either screen is created.
        AppController.getAppController().adManager = failingAds();
        MediaViewer viewer = viewer(items("a.jpg"), 0);
        VideoPlayer player = player(items("v.mp4").get(0));
        // The player's buttons are looked up from its content view, and on each screen they are
        // pressed in the order save, share, repost.
        for (View screen : new View[]{shown(viewer), player.findViewById(android.R.id.content)})
            for (int fab : new int[]{R.id.fabSave, R.id.fabShare, R.id.fabRePost}) screen.findViewById(fab).performClick();
        assertEquals(Set.of("a.jpg", "v.mp4"), StatusTabsTest.saved());
        // Each activity's shadow keeps its own started intents, so both are read separately for
        // each screen.
        for (Activity screen : new Activity[]{viewer, player}) {
            sent(screen, Intent.ACTION_SEND); // the repost, then the share
            sent(screen, Intent.ACTION_CHOOSER);
        }
    }
}
