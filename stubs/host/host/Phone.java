// The phone's and the user's part for the start and the tests, on Robolectric: WhatsApp installed,
// storage granted, a status folder filled, the config server stand-in started, the launcher run.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import api.ApiClient;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    private Phone() {
    }

    /** An app with an activity that opens https links and takes shares. */
    public static void install(String packageName) throws Exception {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The Android 11+ status folder of WhatsApp or Business, with the document provider over storage. */
    public static File statusFolder(boolean business) {
        File storage = Environment.getExternalStorageDirectory();
        LocalDocumentsProvider.install(storage);
        File folder = new File(storage, business ? "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"
                : "Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
        folder.mkdirs();
        return folder;
    }

    /** A file of the given name and bytes, modified at the given time. */
    public static File put(File folder, String name, byte[] bytes, long modified) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        file.setLastModified(modified);
        return file;
    }

    /** Starts the config server over the file and points the app's setting at it. */
    public static ConfigServer serve(Path config) throws IOException {
        ConfigServer server = new ConfigServer(config);
        ApiClient.setBaseUrl(server.url());
        return server;
    }

    /** Runs the main looper (its clock too) until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The manifest's launcher activity, created and shown. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static <T extends AppCompatActivity> ActivityController<T> follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(cls, next).setup();
    }
}
