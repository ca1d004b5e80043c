/*
 * Gives other apps read-only access to sound files kept in the app's "adhan" files folder.
 * openFile checks the mode and resolves the file through file, which turns every rejection into
 * FileNotFoundException. getType picks the MIME type from the file extension alone. There are no
 * rows to query, and writes are not supported.
 */
package dz.ahtravel.rafiq;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves stored Adhan/notification sounds read-only. */
public final class AdhanProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        try {
            String name = uri.getLastPathSegment();
            // Accepts only names made of lowercase letters, a dash, 64 hex digits and an ogg, oga
            // or mp3 extension.
            if (name == null || !name.matches("[a-z]+-[a-f0-9]{64}\\.(ogg|oga|mp3)")) throw new IOException();
            File base = new File(getContext().getFilesDir(), "adhan").getCanonicalFile();
            File f = new File(base, name).getCanonicalFile();
            // After canonicalizing, the file must sit directly in the adhan folder and be a
            // regular file, so paths that resolve outside it are refused.
            if (!base.equals(f.getParentFile()) || !f.isFile()) throw new IOException();
            return f;
        } catch (Exception e) { throw new FileNotFoundException(); }
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // Any name without a .mp3 ending, including a missing name, is reported as audio/ogg.
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".mp3") ? "audio/mpeg" : "audio/ogg";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every mode except plain "r" is refused, including "rw".
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Has no table data, so queries get null rather than a cursor.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
