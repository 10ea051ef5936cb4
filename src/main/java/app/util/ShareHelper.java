/*
 * Builds share intents for saved or listed statuses and also holds two screen-size helpers. Every
 * share method turns its input into a content uri and passes it to send. send either opens a
 * chooser or targets one named package, and shows a toast when no app can take the intent.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.bravolin.wappstatussaver.model.WAMediaModel;

import java.io.File;

/**
 * Where saved statuses live, and the share intents for them.
 */
public final class ShareHelper {
    /**
     * Where MediaFileSaver saves below Android 11.
     */
    public static File statusDirectory = new File(Environment.getExternalStorageDirectory(), "StorySaver");
    /**
     * Where MediaFileSaver saves from Android 11 on.
     */
    public static File publicStatusDirectory = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StorySaver");

    private ShareHelper() {
    }

    public static void shareImage(Context context, String path, File file) {
        // A non-null file is used, and otherwise the path.
        send(context, fileUri(context, file != null ? file : new File(path)), "image/*", "", "", "");
    }

    public static void shareVideo(Context context, String path, File file) {
        send(context, fileUri(context, file != null ? file : new File(path)), "video/*", "", "", "");
    }

    /**
     * Items read through a document uri go out through it; others through the FileProvider.
     */
    public static void shareMedia(Context context, WAMediaModel media, String mime, String subject,
                                  String text, String packageName) {
        // Items read through a granted document tree already have a content uri, while file-based
        // items go through the FileProvider.
        Uri uri = media.isApi30() ? media.getUri() : fileUri(context, new File(media.getPath()));
        send(context, uri, mime, subject, text, packageName);
    }

    public static void shareToWhatsApp(Context context, String path, boolean isVideo) {
        send(context, fileUri(context, new File(path)), isVideo ? "video/*" : "image/*", "", "", "com.whatsapp");
    }

    public static void shareToInstagram(Context context, String path, File file, boolean isVideo) {
        send(context, fileUri(context, file != null ? file : new File(path)),
                isVideo ? "video/*" : "image/*", "", "", "com.instagram.android");
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 16dp at density 2.75 gives 44.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the platform has no such dimen, and the height is then 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    private static Uri fileUri(Context context, File file) {
        // The authority is the package name plus ".provider". FileProvider throws
        // IllegalArgumentException for a file outside its configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * A chooser, or straight to the given package's app when one is named.
     */
    private static void send(Context context, Uri uri, String mime, String subject, String text, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Empty or null subject and text are left out, as all shown callers pass "".
        if (!TextUtils.isEmpty(subject)) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!TextUtils.isEmpty(text)) intent.putExtra(Intent.EXTRA_TEXT, text);
        // Lets the receiving app read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // A null or empty package opens a chooser; a named one goes straight to that app, and
            // if it is missing ActivityNotFoundException leads to the toast.
            if (TextUtils.isEmpty(packageName)) {
                context.startActivity(Intent.createChooser(intent, "Share Via"));
            } else {
                intent.setPackage(packageName);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToast(context, "App not installed");
        }
    }
}
