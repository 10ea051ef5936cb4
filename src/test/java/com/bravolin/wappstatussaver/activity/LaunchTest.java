/*
 * Runs SplashActivity under Robolectric after Phone.install, grantStorage and serve set up the
 * packages, permission and config server the splash sees. launch writes the JSON to a temp file,
 * or deletes the file for the error case, starts the splash and waits until it has either started
 * another activity or is showing a dialog. next then takes the started intent off the queue. The
 * tests check what each config or permission state leads to: saved config and first-launch time,
 * ads off after a purchase, the three update-dialog outcomes, a toast when the package is missing,
 * and a second permission prompt.
 */
package com.bravolin.wappstatussaver.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravolin.wappstatussaver.R;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.util.PreferencesHelper;
import host.ConfigServer;
import host.Phone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launch job: SplashActivity checks WhatsApp and storage, fetches the config, may prompt an update. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ConfigServer server;

    /**
     * launch overwrites server, so this only closes the last server started, which is why the
     * update test closes each one inside its loop.
     */
    @After public void stop() { if (server != null) server.close(); }

    /** Launches the splash with WhatsApp installed and the server answering json (null: an error). */
    private Activity launch(String json, boolean granted) throws Exception {
        Phone.install("com.whatsapp");
        if (granted) Phone.grantStorage();
        File config = tmp.newFile();
        // With no file to serve, the config fetch fails, and serverErrorStillOpensMain relies on
        // this case.
        if (json != null) Files.write(config.toPath(), json.getBytes()); else config.delete();
        server = Phone.serve(config.toPath());
        Activity splash = Phone.launch().get();
        // Both conditions are needed because some launches end by starting MainActivity and others
        // stop at an update or permission dialog.
        Phone.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return splash;
    }

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Gives the class name for an explicit intent, or the data URI for one with no component,
        // such as the store link, and null when nothing was started. Each call removes the intent
        // it returns.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
    }

    @Test public void launchSavesFetchedConfigAndOpensMain() throws Exception {
        Activity splash = launch("{\"is_update_app\":false,\"update_title\":\"fetched\"}", true);
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        assertEquals("fetched", PreferencesHelper.getConfigData(splash).getUpdateTitle());
        // A first launch stores a first-launch time greater than zero.
        assertTrue(PreferencesHelper.getLong(splash, "firstAppLaunchTime", 0) > 0);
    }

    @Test public void laterLaunchKeepsFirstLaunchTimeAndPurchaseTurnsAdsOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Values that the launch must keep (5) or act on (the purchase flag).
        PreferencesHelper.putLong(app, "firstAppLaunchTime", 5);
        PreferencesHelper.putBoolean(app, "isRemoveAdsPurchase", true);
        Activity splash = launch("{\"is_show_ad\":true}", true);
        assertEquals(MainActivity.class.getName(), next(splash));
        assertEquals(5, PreferencesHelper.getLong(splash, "firstAppLaunchTime", 0));
        // The server sends is_show_ad true, but the purchase flag makes the saved config false.
        assertFalse(PreferencesHelper.getConfigData(splash).isShowAd());
    }

    @Test public void updateDialogOpensStoreOrGoesOnOrClosesWhenForced() throws Exception {
        String update = "{\"is_update_app\":true,\"app_version\":\"2.4\",\"update_title\":\"New\","
                + "\"update_description\":\"Better\",\"is_force_update_app\":";
        // Each case gives the force flag, the button clicked and what must start: the store URI
        // for update, MainActivity for cancel, and nothing when the update is forced, though the
        // splash still finishes.
        Object[][] cases = {{"false", R.id.btnUpdate, "market://details?id=com.bravolin.wappstatussaver"},
                {"false", R.id.btnCancel, MainActivity.class.getName()}, {"true", R.id.btnCancel, null}};
        for (Object[] c : cases) {
            Activity splash = launch(update + c[0] + "}", true);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("New", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals("Better", ((TextView) dialog.findViewById(R.id.tvDescription)).getText().toString());
            dialog.findViewById((Integer) c[1]).performClick();
            assertEquals(c[2], next(splash));
            assertTrue(splash.isFinishing());
            // Closes this round's server before the next launch starts another.
            server.close();
        }
    }

    @Test public void withoutWhatsAppTheSplashToastsAndStays() throws Exception {
        Phone.grantStorage();
        Activity splash = Phone.launch().get();
        // Runs two seconds of main-looper time, so delayed work has its chance before the test
        // checks that only the toast appeared.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("WhatsApp Messenger not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(splash.isFinishing());
    }

    @Test public void deniedPermissionAsksAgain() throws Exception {
        Activity splash = launch("{}", false);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button makes the splash request the permission with request code 1, and a
        // denial must then show a new dialog, not the first one again.
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void serverErrorStillOpensMain() throws Exception {
        // A failed config fetch still goes on to MainActivity.
        assertEquals(MainActivity.class.getName(), next(launch(null, true)));
    }
}
