/*
 * Wraps ShopListAdapter5's binding for a special list. Before each bind it switches the activity's
 * directories to the container app's id and stored language. After the parent binds, it hides the
 * address, distance icon and category text, sets the divider bitmap and recolors the shop code and
 * distance. Because these changes come after the parent's bind, they are what the row finally
 * shows.
 */
package app.shopedit;

import app.model.AppConfig;
import app.model.OmiseShopRecord;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

import jp.gartador.yuzen.common.method.CommonMethod;

public class ShopSpecialAdapter extends ShopListAdapter5 {

	public ShopSpecialAdapter(List<OmiseShopRecord> shops) {
		super(shops);
	}


	@Override
	public void onBindViewHolder(@NonNull ShopViewHolder holder, int position) {

		// アプリ用ディレクトリ切り替え
		final String container_app_id = AppConfig.getInstance().getContainerAppId();
		// The language is read per container app id and passed with it to setupDirectories.
		String language = AppPreferences.getInstance(context).getLanguage(container_app_id);
		activity.setupDirectories(container_app_id, language);


		// Runs after the directory switch, so the parent's binding happens with those directories
		// set.
		super.onBindViewHolder(holder, position);

		setupDividers(holder);

		applyHolderColors(holder);
	}


	@NonNull
	@Override
	public ShopViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
		return super.onCreateViewHolder(viewGroup, i);
	}


	// テキストの色変更
	public void applyHolderColors(ShopViewHolder holder) {
		// 店舗コード
		holder.shopCodeText.setTextColor(Color.rgb(34, 34, 34));
		// 距離
		holder.distanceText.setTextColor(Color.rgb(230, 4, 4));
	}


	public void setupDividers(ShopViewHolder holder) {
		// GONE also removes these views from layout, not only from view.
		holder.addressText.setVisibility(View.GONE);

		holder.distanceImage.setVisibility(View.GONE);

		holder.categoryText.setVisibility(View.GONE);

		File imageViewFileLine = new File(AppPreferences.getInstance(context).getUrlCommonCommon() + "common/common_line.png");
		String filePathLine = imageViewFileLine.getAbsolutePath();
		Bitmap bitmapLine = DensityImageLoader.loadBitmap(filePathLine);

		// 画像リサイズ設定
		if (activity.getScrollY() != 1.0f) {
			// リサイズする場合
			bitmapLine = CommonMethod.scaleBitmap(bitmapLine, activity.getZoomLevel(), bitmapLine.getHeight());
		}
		holder.lineImage.setImageBitmap(bitmapLine);
	}
}
