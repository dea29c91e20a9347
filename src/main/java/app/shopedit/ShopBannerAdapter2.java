/*
 * Builds one pager page per shop as a banner card. Each page gets a background image, the shop
 * icon, name, company name and distance to the activity's stored position, with sizes taken from
 * the activity's getZoomLevel() and getScrollY() values. Tapping a card hands the shop to
 * activity.onAppEvent, with a REGISTER flag telling whether its shop code is already in the list
 * saved in preferences. The context passed in must be a RootActivityImpl, and images is read by
 * the same index as shops.
 */
package app.shopedit;

import app.guide.OmiseSearchMapFragment;
import app.model.OmiseShopRecord;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.PagerAdapterBase;

/**
 * Description: 店舗マップ
 */
public class ShopBannerAdapter2 extends PagerAdapterBase {
	/**
	 * Marker bitmaps read by the same index as shops; the icon is taken from here only when this
	 * list is non-empty.
	 */
	private List<OmiseSearchMapFragment.ShopMarker> images;
	private List<OmiseShopRecord> shops;
	private RootActivityImpl activity;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * The context is cast to RootActivityImpl, so any other Context type throws ClassCastException
	 * here.
	 */
	public ShopBannerAdapter2(Context context, List<OmiseShopRecord> shops, List<OmiseSearchMapFragment.ShopMarker> images) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.shops = shops;
		this.images = images;
		activity = (RootActivityImpl) this.context;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		// object is the view that instantiateItem added and returned, so removing it undoes
		// exactly that addView.
		view.removeView((View) object);
	}

	@Override
	public int getCount() {
		return shops.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
		// changed shop data is always redrawn.
		return POSITION_NONE;
	}

	@Override
	public float getPageWidth(int position) {
		// Each page takes 90% of the pager width, leaving the edge of the next banner visible.
		return 0.9f;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public Object instantiateItem(ViewGroup view, int position) {

		// attachToRoot is false because the view is added to the container explicitly at the end
		// of this method.
		View inflateView = inflater.inflate(R.layout.map_shop_banner, view, false);

		// バナーカードビューを作成
		CardView banner_cardview = (CardView) inflateView.findViewById(R.id.shop_banner);
		ImageView shopIcon = (ImageView) inflateView.findViewById(R.id.shop_icon);
		TextView shopTitle = (TextView) inflateView.findViewById(R.id.shop_name);
		TextView shopDistance = (TextView) inflateView.findViewById(R.id.shop_distance);
		TextView shopCategory = (TextView) inflateView.findViewById(R.id.shop_company_name);

		final OmiseShopRecord shop = shops.get(position);

		// バナーの設定
		final int elevation = 1;
		// One dp in pixels, used as the unit for the shadow and all margins below; for example,
		// density 3.0 gives 3, so marginPx becomes 15.
		int elevationPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elevation, activity.getResources().getDisplayMetrics());

		// バナー画像を取得
		File fileEditbase = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/map_float-btn.png");
		// With hasRemoteData set, the banner image comes from the ofurosearch folder instead of
		// omiseapp.
		if (activity.hasRemoteData) {
			fileEditbase = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/map_float-btn.png");
		}
		// Both width and height are multiplied by the getScrollY() factor unless it is exactly
		// 1.0; for example, 300x100 at 1.5 becomes 450x150.
		Bitmap originalBitmap = DensityImageLoader.loadBitmap(fileEditbase.getAbsolutePath());


		// 画像リサイズ設定
		if (activity.getScrollY() != 1.0f) {
			// リサイズする場合
			originalBitmap = CommonMethod.scaleBitmap(originalBitmap, originalBitmap.getWidth() * activity.getScrollY(), originalBitmap.getHeight() * activity.getScrollY());
		}

		// バナーカードビューの設定
		LinearLayout.LayoutParams newsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (activity.getZoomLevel() * 0.2));
		// The params built above make the card height 20% of getZoomLevel(), e.g. 1080 gives 216
		// px, with the width following the content.
		newsParams.gravity = Gravity.CENTER_HORIZONTAL;
		banner_cardview.setLayoutParams(newsParams);
		banner_cardview.setCardElevation(elevationPx * 2);  // バナーの影
		banner_cardview.setPreventCornerOverlap(false);  // バナーの角丸
		BitmapDrawable banner = new BitmapDrawable(activity.getResources(), originalBitmap);
		banner_cardview.setBackground(banner);
		// A non-empty shop code leads to move_shop_details with code, app id and REGISTER flag; an
		// empty one sends only the record as move_shop_details_not_registered.
		banner_cardview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle;
				String action = "";
				// getShopCode() must not return null here, or the tap throws NullPointerException.
				if (!shop.getShopCode().equals("")) {
					bundle = new Bundle();
					bundle.putBoolean("REGISTER", false);
					bundle.putSerializable("SHOP", shop);
					bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
					bundle.putInt("APP_ID", shop.getAppId());

					// ローカルストレージ更新(既に登録済みか判断)
					String arrayShop = AppPreferences.getInstance(activity.getApplicationContext()).getArrayShop();
					Type listType = new TypeToken<List<OmiseShopRecord>>() {
					}.getType();
					// The saved list is stored as JSON; a null parse result skips the lookup and
					// leaves REGISTER false.
					List<OmiseShopRecord> omiseShopRecordList = new Gson().fromJson(arrayShop, listType);
					if (omiseShopRecordList != null && !omiseShopRecordList.equals("")) {
						// The loop has no break, so duplicate matches only set REGISTER to true
						// again.
						for (int i = 0; i < omiseShopRecordList.size(); i++) {
							if (shop.getShopCode().equals(omiseShopRecordList.get(i).getShopCode())) {
								bundle.putBoolean("REGISTER", true);
							}
						}
					}
					action = "move_shop_details";
				} else {
					bundle = new Bundle();
					bundle.putSerializable("SHOP", shop);
					action = "move_shop_details_not_registered";
				}
				activity.onAppEvent("ShopBannerMapAdapter", action, bundle);
			}
		});

		//
		// ーーー以下、バナー内コントローラーーーーーーーーーーーーーーーーーーーーーーー
		//
		// キャッチ画像を取得
		File fileCache = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png");
		// Placeholder icon, used when the shop has no app icon or no marker bitmaps were supplied.
		Bitmap cacheBitmap = DensityImageLoader.loadBitmap(fileCache.getAbsolutePath());

		// 画像リサイズ設定
		if (activity.getScrollY() != -1.0f) {
			// リサイズする場合
			cacheBitmap = CommonMethod.scaleBitmap(cacheBitmap, cacheBitmap.getWidth() * activity.getScrollY(), cacheBitmap.getHeight() * activity.getScrollY());
		}

		// アイコンの設定
		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.115), (int) (activity.getZoomLevel() * 0.115));
		int marginPx = elevationPx * 5;
		iconParams.leftMargin = marginPx;
		iconParams.topMargin = marginPx;
		shopIcon.setLayoutParams(iconParams);

		// getAppIcon() must be non-null, and a non-empty images list must reach this position.
		if (!shop.getAppIcon().equals("") && images.size() > 0) {
			shopIcon.setImageBitmap(images.get(position).getBitmap());
		} else {
			shopIcon.setImageBitmap(cacheBitmap);
		}

		// タイトルの設定
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The title starts past the icon: icon width plus 15 dp units; with zoom level 1080 and
		// elevationPx 3 that is 124 + 45 = 169 px.
		textParams.leftMargin = ((int) (activity.getZoomLevel() * 0.115)) + elevationPx * 15;
		textParams.rightMargin = elevationPx * 10;
		textParams.topMargin = marginPx;
		shopTitle.setLayoutParams(textParams);
		shopTitle.setTextColor(Color.rgb(34, 34, 34));
		shopTitle.setTypeface(null, Typeface.BOLD);
		shopTitle.setMaxLines(1);
		// Text size in sp is the base size times the getScrollY() factor, e.g. 14 × 1.2 = 16.8.
		shopTitle.setTextSize(activity.getScrollY() * 14.0f);
		shopTitle.setEllipsize(TextUtils.TruncateAt.END);
		shopTitle.setText(shop.getShopName());

		// 会社名の設定
		FrameLayout.LayoutParams companyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The company name sits at the bottom-left in white, one line.
		companyParams.gravity = Gravity.START | Gravity.BOTTOM;
		companyParams.leftMargin = elevationPx * 6;
		companyParams.rightMargin = elevationPx * 6;
		companyParams.bottomMargin = marginPx;
		shopCategory.setLayoutParams(companyParams);
		shopCategory.setTextColor(Color.rgb(255, 255, 255));
		shopCategory.setTextSize(activity.getScrollY() * 11.0f);
		shopCategory.setMaxLines(1);
		shopCategory.setText(shop.getCompanyName());

		// 距離の設定
		FrameLayout.LayoutParams distanceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		distanceParams.gravity = Gravity.END | Gravity.TOP;
		distanceParams.rightMargin = elevationPx * 25;
		// The distance label's top offset is 8.5% of the zoom level value.
		distanceParams.topMargin = (int) (activity.getZoomLevel() * 0.085);
		shopDistance.setLayoutParams(distanceParams);

		// If none of the three flags is set, the distance keeps the layout's own color.
		if (activity.hasSyncedData || activity.hasCachedTab) {
			shopDistance.setTextColor(Color.rgb(235, 104, 104));
		} else if (activity.hasRemoteData) {
			shopDistance.setTextColor(Color.rgb(242, 31, 2));
		}
		shopDistance.setTextSize(activity.getScrollY() * 14.0f);
		shopDistance.setTypeface(null, Typeface.BOLD);
		float[] resultsDistance = new float[1];
		// distanceBetween writes the distance in metres into resultsDistance[0].
		Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), resultsDistance);
		double distance = resultsDistance[0];
		String distanceText;
		// Under 1000 m it shows whole metres with grouping, e.g. 456.7 becomes "457m"; otherwise
		// kilometres to two places, e.g. 1234.5 becomes "1.23km", in the default locale.
		if (distance < 1000) {
			distanceText = String.format("%,.0fm", distance);
		} else {
			distanceText = String.format("%,.2fkm", (double) distance / (double) 1000);
		}
		shopDistance.setText(distanceText);

		// Returning the same view that was added lets isViewFromObject match pages by identity.
		view.addView(inflateView);
		return inflateView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
