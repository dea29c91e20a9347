/*
 * Writes and reads images as PNG files named by image name in an images folder under the app cache
 * directory. The constructor makes the folder, saveBitmap compresses a bitmap into its file and
 * loadBitmap decodes that file back.
 */
package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's stored copy of the downloaded images, one PNG file per image name in the app's cache
 * folder; it outlives BitmapCache, the in-memory copy. RootActivityImpl holds it as
 * bitmapStore.
 */
public class ImageStore {
    private final File dir;

    public ImageStore(Context context) {
        dir = new File(context.getCacheDir(), "images");
        // The result isn't checked; when the folder already exists the call changes nothing.
        dir.mkdirs();
    }

    public void saveBitmap(String name, Bitmap bitmap) throws FileNotFoundException {
        if (name == null || bitmap == null) return;
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            // PNG is lossless, so the quality value is ignored by the format and the file decodes
            // back to the same pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closing in finally releases the file even when compress throws; an error while
            // closing is swallowed.
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The stored image, or null when there is none. */
    public Bitmap loadBitmap(String name) throws IOException {
        File f = new File(dir, name);
        // decodeFile also yields null for a file it can't decode, so null covers both no file and
        // an unreadable one.
        return f.isFile() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
    }
}
