// Stand-in for the camera QR scanner view (scanner.BarcodeScannerView, a decorated zxing-android-embedded
// camera view). The camera is a device: instead of camera frames, a test hands the view a picture with
// scan(Bitmap), or a run names one with -Dqrcode.image=FILE (decoded on each resume). The picture is decoded by
// zxing with the decoder the screen set, and the result goes to the screen's callback as a camera scan would.
package scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoderFactory;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.HashMap;

public class BarcodeScannerView extends FrameLayout {

    /** The camera preview's settings: the decoder it reads the frames with. */
    public static class Preview {
        DecoderFactory decoderFactory = new DefaultDecoderFactory();

        public void setDecoderFactory(DecoderFactory factory) {
            decoderFactory = factory;
        }
    }

    private final Preview preview = new Preview();
    private BarcodeCallback callback;
    private boolean scanning = false;
    private boolean torch = false;

    public BarcodeScannerView(Context context) {
        super(context);
    }

    public BarcodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview getBarcodeView() {
        return preview;
    }

    /** Scans until a code is read, then hands it to the callback (continuous, as the screen resets its own flag). */
    public void decode(BarcodeCallback callback) {
        this.callback = callback;
    }

    public void resume() {
        scanning = true;
        String file = System.getProperty("qrcode.image");
        if (file != null && !file.isEmpty()) {
            Bitmap picture = BitmapFactory.decodeFile(file);
            if (picture != null) post(() -> scan(picture));
        }
    }

    public void pause() {
        scanning = false;
    }

    public void torchOn() {
        torch = true;
    }

    public void torchOff() {
        torch = false;
    }

    public boolean isTorchOn() {
        return torch;
    }

    /** Shows the picture to the "camera": returns whether a code was read (and handed to the callback). */
    public boolean scan(Bitmap picture) {
        if (!scanning || callback == null) return false;
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        Result result = preview.decoderFactory.createDecoder(new HashMap<DecodeHintType, Object>())
                .decode(new RGBLuminanceSource(w, h, pixels));
        if (result == null) return false;
        callback.barcodeResult(new BarcodeResult(result, null));
        return true;
    }
}
