// Host stand-in for the phone's external-storage document provider: a DocumentsProvider over a
// folder of this machine (roots, child listing, open, delete), which the app's Android 11+ code
// reaches through DocumentFile. Used by the start and the tests only.
package host;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import static org.robolectric.Shadows.shadowOf;

public final class LocalDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    /** The phone's storage root; document "primary:a/b" is the file root/a/b. */
    private static File root;

    /** Puts the provider in place of the phone's, over the given folder. */
    public static void install(File storageRoot) {
        root = storageRoot;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Transport.documents = new LocalDocumentsProvider();
        Transport.documents.attachInfo(RuntimeEnvironment.getApplication(), info);
        Robolectric.buildContentProvider(Transport.class).create(info);
    }

    /**
     * Robolectric's resolver calls the pre-Android-O query form, which a DocumentsProvider refuses;
     * this passes each call on in the form the phone's resolver uses.
     */
    public static final class Transport extends ContentProvider {
        static LocalDocumentsProvider documents;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return documents.query(uri, projection, new Bundle(), null);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Plays the user in the folder picker: picks the folder it was opened at. Returns whether the
     * activity had asked for a folder.
     */
    public static boolean answerFolderPicker(Activity activity) {
        Intent asked = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                : shadowOf(activity).getNextStartedActivityForResult().intent;
        if (asked == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.getAction())) return false;
        Uri initial = asked.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, DocumentsContract.getDocumentId(initial));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        return true;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        cursor.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
                .add(Root.COLUMN_TITLE, "Internal storage").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String[] names = file(parentId).list();
        for (String name : names != null ? names : new String[0]) {
            addRow(cursor, parentId + (parentId.endsWith(":") ? "" : "/") + name);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        // Any id that begins with the parent id counts as its child here, by plain string prefix;
        // the phone's external storage provider compares the file paths, so "primary:a" does not
        // contain "primary:ab" there.
        return documentId.startsWith(parentId);
    }

    private static File file(String documentId) {
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        String mime = file.isDirectory() ? Document.MIME_TYPE_DIR
                : file.getName().endsWith(".mp4") ? "video/mp4" : URLConnection.guessContentTypeFromName(file.getName());
        // Every document, folders included, reports only FLAG_SUPPORTS_DELETE; the phone's
        // provider also flags writable files as supporting write and rename, so checks for those
        // flags fail in this stub.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mime).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
    }
}
