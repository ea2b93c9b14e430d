package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host's part for screenshots: Robolectric has no media provider, so this plain stand-in answers
 * for the "media" authority. It keeps each inserted row and writes the file under
 * target/pictures/ at the row's relative path.
 */
public class MediaStoreStandIn extends ContentProvider {
    static final File ROOT = new File("target/pictures");
    private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    private long next = 1;

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // An unknown row gives null here, where Android's media provider throws
        // FileNotFoundException.
        if (row == null) return null;
        File file = file(row);
        file.getParentFile().mkdirs();
        try { return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode)); }
        catch (Exception unwritable) { return null; }
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] arguments) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String where, String[] arguments) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        return row != null && file(row).delete() ? 1 : 0;
    }

    /**
     * Projection, selection, arguments and sort order are all ignored, so every row comes back,
     * unlike the media provider, which filters and sorts.
     */
    @Override public Cursor query(Uri uri, String[] projection, String where, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING, MediaStore.Images.Media.DATA});
        for (Map.Entry<Long, ContentValues> row : rows.entrySet())
            cursor.addRow(new Object[]{row.getKey(), row.getValue().getAsString(MediaStore.Images.Media.DISPLAY_NAME),
                    row.getValue().getAsString(MediaStore.Images.Media.RELATIVE_PATH), row.getValue().getAsInteger(MediaStore.Images.Media.IS_PENDING),
                    file(row.getValue()).getPath()});
        return cursor;
    }

    /**
     * Every uri gets the same type.
     */
    @Override public String getType(Uri uri) { return "image/png"; }

    private static File file(ContentValues row) {
        return new File(new File(ROOT, row.getAsString(MediaStore.Images.Media.RELATIVE_PATH)), row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }
}
