/*
 * Copies a media file into a StorySaver folder and makes it known to the media scanner. saveStatus
 * picks the route by platform level. From Android 11 (API 30) the argument is read as a content
 * uri and saveToGalleryFolder streams it into Pictures/StorySaver. Older levels treat it as a file
 * path, copyFile it into StorySaver at the storage root and scan it. saveStatus catches and logs
 * every error, so callers never learn whether the save worked; getLatestFile separately returns
 * the newest entry of a folder.
 */
package com.bravolin.wappstatussaver;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class MediaFileSaver {
    /**
     * Used only for the media scan in the file path branch of saveStatus; the other branches use
     * the context passed in.
     */
    Context context;

    public MediaFileSaver(Context cxt) {
        this.context = cxt;
    }

    /**
     * Creates missing parent folders and the target, and truncates an existing target. Copy errors
     * are printed and passed on, so the caller doesn't take a partial copy as saved.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // The whole source, from 0 to its size, is requested in one transfer into the start of
            // dst.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inChannel != null)
                inChannel.close();

            if (outChannel != null)
                outChannel.close();
        }


    }

    /**
     * Null when the path has no listable entries; on equal times the earlier entry wins, so times
     * 5, 9, 9 give the second entry.
     */
    public static File getLatestFile(String str) {
        File[] listFiles = new File(str).listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return null;
        }
        File file = listFiles[0];
        for (int i = 1; i < listFiles.length; i++) {
            if (file.lastModified() < listFiles[i].lastModified()) {
                file = listFiles[i];
            }
        }
        return file;
    }

    public static boolean saveToGalleryFolder(Context context, String str) {
        // The document's own name: its id, the uri's last segment decoded, ends with it after the
        // last '/'. ".../document/primary%3AMedia%2F.Statuses%2Fa.jpg" gives "a.jpg".
        String name = new File(Uri.parse(str).getLastPathSegment()).getName();
        // Public Pictures/StorySaver, created if missing.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "StorySaver" + File.separator);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The target keeps the source document's name inside that folder.
        Uri fromFile = Uri.fromFile(new File(file + "/" + name));
        // Both streams are closed however the copy ends.
        try (InputStream openInputStream = context.getContentResolver().openInputStream(Uri.parse(str));
             OutputStream openOutputStream = context.getContentResolver().openOutputStream(fromFile, "w")) {
            byte[] bArr = new byte[1024];
            while (true) {
                int read = openInputStream.read(bArr);
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) {
                    break;
                }
                openOutputStream.write(bArr, 0, read);
            }
            openInputStream.close();
            openOutputStream.flush();
            openOutputStream.close();
            // Asks the media scanner to index the new file so gallery apps list it; true is
            // returned only after this.
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(fromFile);
            context.sendBroadcast(intent);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void saveStatus(Context context, String pathOfFile) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // The string is parsed as a content uri; any failure here is only printed and
                    // the file path branch is not tried.
                    DocumentFile fromSingleUri = DocumentFile.fromSingleUri(context, Uri.parse(pathOfFile));
                    saveToGalleryFolder(context, fromSingleUri.getUri().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            File src = new File(pathOfFile);
            // Unlike the API 30 branch this writes to StorySaver at the external storage root, not
            // under Pictures.
            String dstPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "StorySaver" + File.separator;
            copyFile(src, new File(dstPath + src.getName()));
            // Scanned without mime types or a completion callback.
            MediaScannerConnection.scanFile(this.context, new String[]{dstPath + src.getName()}, null, null);
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.e("Status Saver", " " + e2.getMessage());
        }
    }


}
