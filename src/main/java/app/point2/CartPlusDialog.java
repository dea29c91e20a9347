/*
 * Shows the card number full screen as a barcode, with its text beneath. The prefix, the barcode
 * type and the number come from RootActivityImpl's static config and card objects, so these must
 * be loaded before the dialog opens.
 */
package app.point2;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import app.ticket.TicketBarcodeUtils;
import jp.gartador.yuzen.RootActivityImpl;

/**
 * The CartPlus card's barcode enlarged for the shop's reader (TYPE "CART_PLUS_SYSTEM"): the card number
 * with the settings' prefix as a barcode and as text; a tap closes it.
 */
public class CartPlusDialog extends DialogFragment {

    public static CartPlusDialog newInstance() {
        return new CartPlusDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity());
        // Spaces are dropped from the prefix only. For example, prefix "12 3" and card number
        // "456" give "123456".
        String code = RootActivityImpl.appConfig.getBarcodePrefix().replaceAll(" ", "") + RootActivityImpl.cartInfo.getCardNumber();
        int width = getResources().getDisplayMetrics().widthPixels;

        LinearLayout layout = new LinearLayout(requireActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        ImageView barcode = new ImageView(requireActivity());
        try {
            BarcodeFormat format = "1".equals(RootActivityImpl.contactConfig.getBarcodeType()) ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128;
            // The barcode is sized from the screen width: on a screen 1080 px wide it is 918 by
            // 270 px.
            Bitmap bitmap = TicketBarcodeUtils.encodeBitmap(code, format, (int) (width * 0.85), (int) (width * 0.25));
            // When the first format yields no bitmap, the same code is encoded again as CODE_128.
            if (bitmap == null) {
                bitmap = TicketBarcodeUtils.encodeBitmap(code, BarcodeFormat.CODE_128, (int) (width * 0.85), (int) (width * 0.25));
            }
            barcode.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }
        // After a WriterException the image stays empty, but the number text below is still shown.
        layout.addView(barcode);
        TextView number = new TextView(requireActivity());
        number.setText(code);
        number.setTextColor(Color.BLACK);
        number.setGravity(Gravity.CENTER);
        layout.addView(number);
        // The whole layout takes the tap, so touching anywhere on the dialog's content closes it.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        dialog.setContentView(layout);
        return dialog;
    }
}
