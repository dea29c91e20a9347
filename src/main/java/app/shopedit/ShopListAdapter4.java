/*
 * Binds one RecyclerView row per ShopAppInfoParser: a shop icon fetched with Glide from an
 * authenticated URL, or a local placeholder, plus detail text, shop code, distance, a category
 * badge and an add-or-open button. onCreateViewHolder must run before any bind, because it sets
 * the context, activity, metrics and saved list that onBindViewHolder reads. The parent's context
 * must be a RootActivityImpl. Image and text sizes scale by activity.getScrollY(), and margins by
 * dpScale. The shared clicking flag lets one add tap through until the next onCreateViewHolder
 * resets it.
 */
package app.shopedit;

import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import com.bumptech.glide.Glide;

public class ShopListAdapter4 extends RecyclerView.Adapter<ShopListAdapter4.ShopViewHolder> {

	private Context context;
	private List<ShopAppInfoParser> shops;
	/**
	 * Shops read from the JSON stored in preferences during onCreateViewHolder; a matching shop
	 * code switches a row's button to btn_open.
	 */
	List<ShopAppInfoParser> savedShops = null;
	/**
	 * Set on the first add tap and cleared only in onCreateViewHolder or from outside, so further
	 * taps in between do nothing.
	 */
	public boolean clicking = false;
	DisplayMetrics metrics;
	RootActivityImpl activity; // RootActivityImplのAPIを使用するためのコード
	/**
	 * Pixels per dp divided by activity.displayScale, truncated to int; for example, density 3.0
	 * with displayScale 1.5 gives 2, and any ratio under 1 gives 0.
	 */
	int dpScale;

	/**
	 * Only stores the list; everything that needs a context is set up in onCreateViewHolder.
	 */
	public ShopListAdapter4(List<ShopAppInfoParser> shops) {
		this.shops = shops;
	}

	@Override
	public void onBindViewHolder(@NonNull ShopViewHolder holder, int position) {
		final ShopAppInfoParser shop = shops.get(position);
		// Recomputed on every bind from the metrics captured in onCreateViewHolder.
		dpScale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.displayScale);

		// 周囲を囲むフレーム
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.frameRow.setLayoutParams(rowParams);
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A margin of 10 dpScale units on all sides, e.g. 20 px when dpScale is 2.
		frameParams.setMargins(10 * dpScale, 10 * dpScale, 10 * dpScale, 10 * dpScale);
		holder.frame.setLayoutParams(frameParams);

		// キャッチ画像を取得
		File fileCache = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png");
		String filePathCache = fileCache.getAbsolutePath();
		// This placeholder is loaded even when a remote icon exists, because its scaled size fixes
		// the image slot.
		Bitmap bitmapCache = DensityImageLoader.loadBitmap(filePathCache);

		// 画像リサイズ設定
		if (activity.getScrollY() != 1.0f) {
			// リサイズする場合
			bitmapCache = CommonMethod.scaleBitmap(bitmapCache, bitmapCache.getWidth() * activity.getScrollY(), bitmapCache.getHeight() * activity.getScrollY());
		}

		// ショップ画像
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(bitmapCache.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		// The slot width set above is the scaled placeholder width, so remote icons and the
		// placeholder take the same space.
		imageParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		holder.shopImage.setLayoutParams(imageParams);

		String icon_files_id = String.valueOf(shop.getIconFilesId());
		// An id of 0 means no remote icon; clearing Glide stops a load from a recycled holder's
		// earlier row landing in this view.
		if (shop.getIconFilesId() != 0) {
			// Basic credentials are base64 of "userId:userPass"; NO_WRAP keeps the header value on
			// one line with no trailing newline.
			String basicAuth = Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
			String baseUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getNewDbUrl();
			// The URL is base URL + new DB path + "id/" + icon id, e.g. an id of 42 ends in
			// "id/42".
			String imageUrl = baseUrl + "id/" + icon_files_id;

			// ヘッダー情報
			LazyHeaders.Builder headerBuilder =
					new LazyHeaders.Builder().addHeader("Authorization", "Basic " + basicAuth);

			// 認証付きURLを作成
			GlideUrl authenticatedUrl = new GlideUrl(imageUrl, headerBuilder.build());
			// The memory cache is skipped and the image is resized to the placeholder's width and
			// height.
			Glide.with(context)
					.load(authenticatedUrl)
					.skipMemoryCache(true)
					.override(bitmapCache.getWidth(), bitmapCache.getHeight())
					.into(holder.shopImage);
		} else {
			Glide.with(context).clear(holder.shopImage);
			holder.shopImage.setImageBitmap(bitmapCache);
		}

		holder.shopImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the icon opens the shop's introduction URL through the activity.
				activity.openOmiseWeb(shop.getIntroductionUrl());
			}
		});

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = 10 * dpScale;
		holder.frameText.setLayoutParams(textParams);

		// 店　アプリ詳細
		String detail = shop.getAppDetail();
		holder.detailText.setTextSize(activity.getScrollY() * 14.0f);
		holder.detailText.setTypeface(null, Typeface.BOLD);
		holder.detailText.setTextColor(Color.rgb(34, 34, 34));
		holder.detailText.setText(detail);
		// The detail text is capped at two lines with a trailing ellipsis.
		holder.detailText.setMaxLines(2);
		holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.detailText.setLayoutParams(detailParams);
		holder.detailText.invalidate();

		// 店舗コードアイコン
		LinearLayout.LayoutParams shopcodeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		shopcodeParams.topMargin = 8 * dpScale;
		holder.frameShopCode.setLayoutParams(shopcodeParams);
		// The shop code title image comes from getUrlCommon(), a different base from the
		// placeholder's getUrlCommonCommon().
		File fileImageViewShopcode = new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/shopcode-ttl.png");
		String filePathImageViewShopcode = fileImageViewShopcode.getAbsolutePath();
		Bitmap bitmapImageViewShopcode = DensityImageLoader.loadBitmap(filePathImageViewShopcode);

		// 画像リサイズ設定
		if (activity.getScrollY() != 1.0f) {
			// リサイズする場合
			bitmapImageViewShopcode = CommonMethod.scaleBitmap(bitmapImageViewShopcode, bitmapImageViewShopcode.getWidth() * activity.getScrollY(), bitmapImageViewShopcode.getHeight() * activity.getScrollY());
		}
		holder.shopCodeImage.setImageBitmap(bitmapImageViewShopcode);
		LinearLayout.LayoutParams shopcodeimageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		shopcodeimageParams.gravity = Gravity.CENTER_VERTICAL;
		holder.shopCodeImage.setLayoutParams(shopcodeimageParams);

		// 店舗コード
		String shopcode = shop.getShopCode();
		// The leading space separates the code from the title image next to it.
		holder.shopCodeText.setText(" " + shopcode);
		holder.shopCodeText.setTextColor(Color.rgb(53, 141, 174));
		holder.shopCodeText.setTextSize(activity.getScrollY() * 16.0f);
		holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams shopcodetextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.shopCodeText.setLayoutParams(shopcodetextParams);

		// 距離
		float distanceFloat = Float.parseFloat(shop.getDistance());
		// getDistance() must return numeric text, or parseFloat throws.
		String distanceString;
		// 1000 or more shows kilometres, e.g. 1500 gives "1.50km"; smaller values show metres to
		// two places, e.g. 850 gives "850.00m", without grouping.
		if (distanceFloat >= 1000.0f) {
			distanceString = String.format("%.2fkm", distanceFloat / 1000);
		} else {
			distanceString = String.format("%.2fm", distanceFloat);
		}
		holder.distanceText.setText(distanceString);
		holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
		holder.distanceText.setTextSize(activity.getScrollY() * 16.0f);
		holder.distanceText.setTextColor(Color.rgb(235, 104, 104));
		LinearLayout.LayoutParams distanceTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		distanceTextParams.gravity = Gravity.LEFT;
		distanceTextParams.topMargin = 8 * dpScale;
		holder.distanceText.setLayoutParams(distanceTextParams);


		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.frameButton.setLayoutParams(buttonParams);

		// カテゴリ
		String category = shop.getIndustryType();
		String filename;
		// Exact string match on the industry type; any other value leaves filename null.
		if (category.equals("リラク・ボディケア")) {
			filename = "list_cate_1_relax.png";
		} else if (category.equals("ビューティ")) {
			filename = "list_cate_2_beauty.png";
		} else if (category.equals("医療")) {
			filename = "list_cate_3_medi.png";
		} else if (category.equals("趣味・教育")) {
			filename = "list_cate_4_edu.png";
		} else if (category.equals("暮らし・生活")) {
			filename = "list_cate_5_life.png";
		} else if (category.equals("グルメ")) {
			filename = "list_cate_6_meal.png";
		} else if (category.equals("お出かけ・レジャー")) {
			filename = "list_cate_7_out.png";
		} else if (category.equals("ショッピング")) {
			filename = "list_cate_8_shop.png";
		} else if (category.equals("ビジネス")) {
			filename = "list_cate_9_business.png";
		} else {
			filename = null;
		}
		File fileCategory = new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/" + filename);
		String filePathImgCate = fileCategory.getAbsolutePath();
		Bitmap bitmapImgCate = DensityImageLoader.loadBitmap(filePathImgCate);
		// The badge is not scaled by the getScrollY() factor, unlike the other images.
		holder.categoryImage.setImageBitmap(bitmapImgCate);
		LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		catParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		catParams.topMargin = 8 * dpScale;
		holder.categoryImage.setLayoutParams(catParams);

		// ボタン
		File fileImageViewTag = new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_add.png");
		String filePathImageViewTag = fileImageViewTag.getAbsolutePath();
		Bitmap bitmapImageViewTag = DensityImageLoader.loadBitmap(filePathImageViewTag);

		// The default image is btn_add; it becomes btn_open when the saved list holds the same
		// shop code, and the loop has no break.
		if (savedShops != null && !savedShops.equals("")) {
			for (int j = 0; j < savedShops.size(); j++) {
				if (shop.getShopCode().equals(savedShops.get(j).getShopCode())) {
					// 既にお気に入りタブ登録されている場合
					filePathImageViewTag = new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_open.png").getAbsolutePath();
					bitmapImageViewTag = DensityImageLoader.loadBitmap(filePathImageViewTag);
				}
			}
		}

		// 画像リサイズ設定
		if (activity.getScrollY() != 1.0f) {
			// リサイズする場合
			bitmapImageViewTag = CommonMethod.scaleBitmap(bitmapImageViewTag, bitmapImageViewTag.getWidth() * activity.getScrollY(), bitmapImageViewTag.getHeight() * activity.getScrollY());
		}
		holder.buttonImage.setImageBitmap(bitmapImageViewTag);
		LinearLayout.LayoutParams pupuParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.buttonImage.setLayoutParams(pupuParams);
		holder.buttonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first tap acts: it adds the shop code, counts the addition and sends
				// load_app_omise with SHOP_ID set to the app id.
				if (!clicking) {
					clicking = true;

					activity.addItemToList(shop.getShopCode());
					activity.shopAddCount++;

					Bundle bundle = new Bundle();
					bundle.putInt("SHOP_ID", shop.getAppId());
					// アクションを呼びお気に入り登録
					activity.onAppEvent("ShopOmiseAdapter", "load_app_omise", bundle);
				}
			}
		});


		File imageViewFileLine = new File(AppPreferences.getInstance(context).getUrlCommonCommon() + "common/common_line.png");
		String filePathLine = imageViewFileLine.getAbsolutePath();
		Bitmap bitmapLine = DensityImageLoader.loadBitmap(filePathLine);

		// 画像リサイズ設定
		if (activity.getScrollY() != 1.0f) {
			// リサイズする場合
			bitmapLine = CommonMethod.scaleBitmap(bitmapLine, activity.getZoomLevel(), bitmapLine.getHeight());
		}
		holder.lineImage.setImageBitmap(bitmapLine);
		// Every row first gets the plain 2-unit divider, so a recycled holder loses the last-row
		// margin set below.
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2 * dpScale);
		lineParams.gravity = Gravity.BOTTOM;
		holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
		holder.lineImage.setLayoutParams(lineParams);

		// The last row gets an extra bottom margin: 120 units, or 160 when zoom level ≤ 540, or
		// 150 when ≥ 1440; for example, at 1080 with dpScale 2 that is 240 px.
		if (shops.size() == position + 1) {
			// 最後はマージンをとる
			lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2 * dpScale);
			lineParams.gravity = Gravity.BOTTOM;
			lineParams.bottomMargin = 120 * dpScale;
			if (activity.getZoomLevel() <= 540) {
				lineParams.bottomMargin = 160 * dpScale;
			}
			else if (activity.getZoomLevel() >= 1440) {
				lineParams.bottomMargin = 150 * dpScale;
			}
			holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.lineImage.setLayoutParams(lineParams);
		}
	}

	@NonNull
	@Override
	public ShopViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
		final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_list_row, viewGroup, false);
		// These fields are shared by all binds; the cast fails unless the parent's context is a
		// RootActivityImpl.
		context = viewGroup.getContext();
		activity = (RootActivityImpl) context;
		metrics = context.getResources().getDisplayMetrics();

		// ローカル・ストレージ参照
		Gson gson = new Gson();
		String arrayShop = AppPreferences.getInstance(context).getArrayShop();
		Type listType = new TypeToken<List<ShopAppInfoParser>>() {
		}.getType();
		// The stored list is parsed again for each new holder, so binds after that see the latest
		// saved shops.
		savedShops = new Gson().fromJson(arrayShop, listType);
		// Resets the tap guard whenever a holder is created.
		clicking = false;
		return new ShopViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return shops.size();
	}

	/**
	 * Caches the views of shop_list_row, looked up once per holder.
	 */
	public class ShopViewHolder extends RecyclerView.ViewHolder {
		LinearLayout frameRow;
		LinearLayout frame;
		LinearLayout frameShopCode;
		LinearLayout frameButton;
		LinearLayout frameText;
		TextView detailText;
		TextView shopCodeText;
		TextView distanceText;
		ImageView shopImage;
		ImageView shopCodeImage;
		ImageView categoryImage;
		ImageView buttonImage;
		ImageView lineImage;


		public ShopViewHolder(@NonNull View itemView) {
			super(itemView);
			this.frameRow = (LinearLayout) itemView.findViewById(R.id.list_shop_frame_row);
			this.frame = (LinearLayout) itemView.findViewById(R.id.list_shop_frame);
			this.frameShopCode = (LinearLayout) itemView.findViewById(R.id.frame_shopcode);
			this.frameButton = (LinearLayout) itemView.findViewById(R.id.frame_button);
			this.frameText = (LinearLayout) itemView.findViewById(R.id.frame_text);
			this.detailText = (TextView) itemView.findViewById(R.id.text_detail);
			this.shopCodeText = (TextView) itemView.findViewById(R.id.text_shop_code);
			this.distanceText = (TextView) itemView.findViewById(R.id.text_distance);
			this.shopImage = (ImageView) itemView.findViewById(R.id.img_shop);
			this.shopCodeImage = (ImageView) itemView.findViewById(R.id.img_shopcode);
			this.categoryImage = (ImageView) itemView.findViewById(R.id.img_category);
			this.buttonImage = (ImageView) itemView.findViewById(R.id.img_button);
			this.lineImage = (ImageView) itemView.findViewById(R.id.img_line);

		}
	}
}
