/*
 * Tries the cheaper sources first: a file path, then the provider's SIZE column, then the length
 * of an asset file descriptor. Only after those does it read the whole content and count its
 * bytes.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

// The size in bytes of the content a Uri names (a picked image).
public class UriSizeHelper {

    private final ContentResolver resolver;

    public UriSizeHelper(Context context) {
        this.resolver = context.getContentResolver();
    }

    // 0 when the Uri is null or its content can't be read.
    public long getSize(Uri uri) {
        if (uri == null) {
            return 0;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A missing file gives 0, as File.length does.
            return new File(uri.getPath()).length();
        }
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A null size falls through to the descriptor.
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getLong(index);
                }
            }
        } catch (RuntimeException e) {
            // no size column: measured below
        }
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
            // A negative length means the descriptor does not know the size, so the code falls
            // through to counting.
            if (fd != null && fd.getLength() >= 0) {
                return fd.getLength();
            }
        } catch (IOException | RuntimeException e) {
            // counted below
        }
        long size = 0;
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return 0;
            }
            byte[] buffer = new byte[8192];
            int n;
            // Reads to the end: reads of 8192, 8192 and 100 bytes give 16484.
            while ((n = in.read(buffer)) > 0) {
                size += n;
            }
        } catch (IOException | RuntimeException e) {
            // A read that fails partway gives 0, not the number of bytes counted so far.
            return 0;
        }
        return size;
    }
}
