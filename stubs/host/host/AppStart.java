// The app's start on its host, Robolectric (README: the start command). It plays the phone and the
// user: WhatsApp (or, with -Dbusiness=true, Business) installed, storage granted, the status folder
// filled from -Dstatuses=DIR, the folder picker answered, the config server started over
// -Dconfig=FILE. Then it launches the launcher activity, lets the splash go on, prints what the main
// screen shows and saves a screenshot to -Dscreenshot (default target/screenshot.png).
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        boolean business = Boolean.getBoolean("business");
        // The host doesn't start the manifest's providers; this one starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Phone.install(business ? "com.whatsapp.w4b" : "com.whatsapp");
        Phone.grantStorage();
        File folder = Phone.statusFolder(business);
        File[] given = new File(System.getProperty("statuses", "example/statuses")).listFiles();
        for (File file : given != null ? given : new File[0]) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
            new File(folder, file.getName()).setLastModified(file.lastModified());
        }
        // The native graphics runtime looks up its java.nio classes on the first buffer call; made here, on
        // the main thread, and not first on an image loader's thread, where that lookup can fail.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        try (ConfigServer server = Phone.serve(Paths.get(System.getProperty("config", "example/config.json")))) {
            Activity splash = Phone.launch().get();
            System.out.println("Splash: " + splash.getClass().getSimpleName());
            if (!Phone.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null)) {
                System.out.println("The splash stays (no WhatsApp, no config answer, or an update dialog).");
                return;
            }
            MainActivity main = Phone.follow(splash, MainActivity.class).get();
            TabLayout tabs = main.findViewById(R.id.tabLayout);
            System.out.println("Folder picker answered: " + Phone.waitFor(() -> LocalDocumentsProvider.answerFolderPicker(main)));
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                Phone.waitFor(() -> true);
                Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.framelayout)
                        .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
                RecyclerView list = page == null ? null : page.requireView().findViewById(R.id.recyclerView);
                shown.append("  ").append(tabs.getTabAt(i).getText()).append(": ")
                        .append(list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()).append('\n');
            }
            tabs.getTabAt(0).select();
            Phone.waitFor(() -> true);
            System.out.println("Title: " + main.getTitle() + "\nTabs and list counts:\n" + shown);
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Glide cross-fades the thumbnails in over the frames drawn: draw a phone's frames for about two seconds.
            for (int frame = 0; frame < 40; frame++) {
                Phone.waitFor(() -> true);
                root.draw(new Canvas(bitmap));
            }
            String shot = System.getProperty("screenshot", "target/screenshot.png");
            try (OutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + shot);
        }
    }
}
