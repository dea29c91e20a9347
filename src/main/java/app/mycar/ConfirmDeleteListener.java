/*
 * Positive-button handler for the delete-image dialog: it puts the no-image picture back on the
 * long-pressed page and stores an empty string as that car's image URL, which the adapter and
 * DeleteLongClickListener treat as having no picture.
 */
package app.mycar;

import android.content.DialogInterface;

import java.io.File;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.common.method.CommonMethod;

class ConfirmDeleteListener implements DialogInterface.OnClickListener{

    final DeleteLongClickListener listener;
    ConfirmDeleteListener(DeleteLongClickListener listener){
        this.listener = listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Loads and scales the placeholder the same way instantiateItem does, writing into the
        // adapter's shared bitmap field.
        File file = new File(AppPreferences.getInstance(listener.adapter.activity.getApplicationContext()).getUrlCommon()+"gnote/mycardate_noimage.png");
        listener.adapter.bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if(listener.adapter.activity.getScaleRatio()!=1.0) {
            //デバイスの密度に応じて画像をリサイズ
            listener.adapter.bitmap =
                    CommonMethod.scaleBitmap(listener.adapter.bitmap, listener.adapter.bitmap.getWidth()* listener.adapter.activity.getScaleRatio(),
                            listener.adapter.bitmap.getHeight()* listener.adapter.activity.getScaleRatio());
        }
        listener.imageView.setImageBitmap(listener.adapter.bitmap);
        // Keyed by the local car id, so the next long press on this page shows no dialog.
        AppPreferences.getInstance(listener.adapter.context).storeRawStringNow( listener.adapter.cars.get(listener.position).getCarId(),"");
    }
}
