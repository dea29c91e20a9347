/*
 * Offers to save a bitmap to the shared external image store through a dialog with save and cancel
 * buttons. Choosing save dismisses the dialog and calls saveBitmap. saveBitmap picks an unused
 * numbered title by checking existing titles with containsImageTitle, inserts a new MediaStore
 * entry and writes the compressed bitmap into it. The activity passed in must be a
 * RootActivityImpl, since the constructor casts it and the dialog sizes are read from it.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/**
 * The Class TimelineImageSaver.
 * ダイアログを表示し画像を保存する仕組みのクラス
 */
public class TimelineImageSaver {
	Activity activity;
	RootActivityImpl rootActivity;

	public TimelineImageSaver(Activity activity){
		super();
		this.activity = activity;
		this.rootActivity = (RootActivityImpl) activity;
	}

	//同じ画像が2枚登録されないため
    public static boolean containsImageTitle(final Activity activity, final String imageTitle) {
        final ArrayList<String> imageTitles = new ArrayList<>();
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = {MediaStore.Images.Media.TITLE};
        // Reads every image title in external storage. The match is by substring, so a stored
        // title that carries a file extension still matches its base name.
        final Cursor c = activity.getContentResolver().query(uri, projection, null, null, null);
        int indexOfTitle = c.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
        boolean hasContainsTitle = false;
        while (c.moveToNext()) {
            final String title = c.getString(indexOfTitle);
            imageTitles.add(title);
            if (title.contains(imageTitle)) {
                hasContainsTitle = true;
                break;
            }
        }
        c.close();
        return hasContainsTitle;
    }

	/**
	 * 保存するBitmapを受け取って保存する
	 * @param bm 保存する画像
	 */
	public void saveBitmap(Bitmap bm){

		ContentValues cv = new ContentValues();
		String fileType;

		// decodeに読み込ませているbmが透過情報がある場合は透過情報を考慮してpngで保存する
		if (bm.hasAlpha()) {
			cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

			fileType = ".png";
		} else {
			cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			fileType = ".jpg";
		}

		//画像のタイトル
		int fileName = 001;
		String imgTitle = "timeline_img_0001";

		while (containsImageTitle(rootActivity, imgTitle)){
			fileName++;
			if(fileName >= 2 && fileName <= 9) {
				imgTitle = "timeline_img_000" + fileName;
			} else if (fileName >= 10 && fileName <= 99){
				imgTitle = "timeline_img_00" + fileName;
			} else if (fileName >= 100 && fileName <= 999){
				imgTitle = "timeline_img_0" + fileName;
			} else if (fileName > 999){
				imgTitle = "timeline_img_" + fileName;
			}
		};

		// TITLE carries the extension, which is why containsImageTitle tests by substring;
		// DISPLAY_NAME is the bare numbered name.
		cv.put(MediaStore.Images.Media.TITLE, imgTitle + fileType);
		//デフォルトで保存されるファイル名
		cv.put(MediaStore.Images.Media.DISPLAY_NAME, imgTitle);

		//登録データベース準備
		ContentResolver cr = rootActivity.getContentResolver();
		Uri uri =cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

		// try-with-resources closes the stream after compressing. PNG is lossless and ignores the
		// quality argument, while JPEG uses the highest quality, 100.
		try (OutputStream out = rootActivity.getContentResolver().openOutputStream(uri)) {

			if(fileType.equals(".png")){
				// 保存開始
				bm.compress(Bitmap.CompressFormat.PNG, 0/*quality*/, out);
			}else{
				bm.compress(Bitmap.CompressFormat.JPEG, 100/*quality*/, out);
			};
		} catch (IOException e) {}

	}

	// ダイアログ表示のmethod
	public void showSaveDialog(final Bitmap bitmapImageFile){

		// Both button positions scale by this product of getLastTouchX and getScrollY, taken as
		// they stand.
		float tapY = rootActivity.getLastTouchX() * rootActivity.getScrollY();

		// ダイアログ生成
		final Dialog dialog = new Dialog(rootActivity);

		// レイアウト設定
		View view = rootActivity.getLayoutInflater().inflate(R.layout.custom_dialog_timeline, null);
		dialog.setContentView(view);

		// キャンセル不可設定
		dialog.setCancelable(false);

		// The dialog cannot be cancelled, so only these two buttons close it. The save button
		// spans 98% of the getZoomLevel value, and its top margin is 740 times tapY.
		Button yesBtn = (Button) view.findViewById(R.id.btn_save_image);
		RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(
				(int)(rootActivity.getZoomLevel() * 0.98), (int)(rootActivity.getZoomScale() * 0.085));
		int margin = (int)(0.03 * tapY);
		saveParams.setMargins(0, (int)(740 * tapY), 0, margin);
		yesBtn.setGravity(Gravity.CENTER);
		yesBtn.setLayoutParams(saveParams);
		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before saving; saveBitmap then runs on the UI thread
				// inside this click handler.
				dialog.dismiss();
				saveBitmap(bitmapImageFile);
			}
		});

		Button noBtn = (Button) view.findViewById(R.id.btn_cancel);
		RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
				(int)(rootActivity.getZoomLevel() * 0.98), (int)(rootActivity.getZoomScale() * 0.08));
		// The cancel button's top margin adds its own height to 774 times tapY.
		cancelParams.setMargins(0, (int)(774 * tapY) + (int)(rootActivity.getZoomScale() * 0.08), 0, margin);
		noBtn.setGravity(Gravity.CENTER);
		noBtn.setLayoutParams(cancelParams);
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// ボタンの角丸設定
		final GradientDrawable gdPurchase = new GradientDrawable();
		gdPurchase.setShape(GradientDrawable.RECTANGLE);
		gdPurchase.setCornerRadius(10);
		// One GradientDrawable instance backs both buttons, so a later change to it affects both.
		gdPurchase.setColor(Color.WHITE);
		yesBtn.setBackground(gdPurchase);
		noBtn.setBackground(gdPurchase);

		dialog.show();
	}

}
