// Stand-in for Android's media store (the host's MediaStore provider, which Robolectric lacks):
// a content provider for MediaStore's authority that keeps each inserted file in a folder, as
// <folder>/<id>-<display name>. Registered by whatever runs the app under Robolectric.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {
    private File folder;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getFilesDir().getParentFile(), "mediastore");
        return folder.mkdirs() || folder.isDirectory();
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        String prefix = ContentUris.parseId(uri) + "-";
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix));
        if (files == null || files.length == 0) throw new FileNotFoundException(uri.toString());
        return files[0];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = System.nanoTime();
        try {
            // Ids come from System.nanoTime, not from a table as in Android's media store.
            if (!new File(folder, id + "-" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return fileOf(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always gives null, whereas Android's media store answers with a cursor of matching rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every item is typed image/jpeg, whatever was inserted.
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
