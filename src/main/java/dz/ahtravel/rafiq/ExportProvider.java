/*
 * Read-only content provider that lets other apps read files from the app's exports cache
 * directory. It guesses the MIME type from the file extension and answers the display-name and
 * size query that openable-document clients make. Every lookup resolves the canonical path, so a
 * name that leads outside the directory or into a subdirectory is refused. Files modified more
 * than one hour ago are treated as missing. Insert, update and delete are unsupported.
 */
package dz.ahtravel.rafiq;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ExportProvider extends ContentProvider {
    // Serves only recent files placed directly inside the private exports cache.
    private File file(Uri uri) throws FileNotFoundException {
        try {
            File directory = new File(getContext().getCacheDir(), "exports").getCanonicalFile();
            File target = new File(directory, uri.getLastPathSegment()).getCanonicalFile();
            // Comparing canonical parents rejects ".." segments and links that resolve elsewhere.
            // The age check expires files after 3,600,000 ms.
            if (!target.getParentFile().equals(directory) || !target.isFile()
                    || System.currentTimeMillis() - target.lastModified() > 60 * 60 * 1000)
                throw new FileNotFoundException();
            return target;
        } catch (IOException exception) { throw new FileNotFoundException(); }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Matched by suffix only, and any unrecognised extension is reported as image/jpeg.
        return name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".zip") ? "application/zip"
                : name.endsWith(".csv") ? "text/csv" : "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain read mode is allowed, so write or truncate modes fail as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        try {
            File source = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {source.getName(), source.length()});
            return cursor;
        } catch (Exception exception) { return null; }
    }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
