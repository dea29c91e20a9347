/*
 * Builds the gallery pick intent that a screen starts for a result, with the choice limited to
 * image types.
 */
package app.util;

import android.content.Intent;
import android.provider.MediaStore;

public class ImagePickerIntents {

    // Lets the user pick one image from the gallery; the result's data is the image's Uri.
    public static Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }
}
