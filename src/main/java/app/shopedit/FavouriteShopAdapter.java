package app.shopedit;

import app.model.AppConfig;
import app.model.ResourceListParser;
import app.model.ShopRecord;
import app.ui.NavigationButton;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import com.bumptech.glide.Glide;

/**
 * 登録サイトリストの作成及び設定を行う
 */
public class FavouriteShopAdapter extends RecyclerSwipeAdapter<FavouriteShopAdapter.ShopViewHolder>{
	/**
	 * Rows for the favourite-shop list. Each bound row shows the shop icon with an unread badge,
	 * name, address, shop code, distance from the activity's stored location, an open button and a
	 * delete action behind a swipe layout. Context, activity, resources and display metrics are
	 * only set in onCreateViewHolder, so binding before any holder is created would dereference
	 * null.
	 */
	private List<ShopRecord> shops;
	private Context context; // holds the activity's context
	private Resources resources;
	/**
	 * Favourites decoded from preferences when each view holder is created. The click handlers
	 * read it to set "REGISTER"; it stays null when nothing is stored.
	 */
	List<ShopRecord> favourites = null;
	RootActivityImpl activity;
	/**
	 * Guards the row's click handlers against re-entry. It is shared by every row of this adapter,
	 * and each handler sets it back to false right after posting its event.
	 */
	public boolean clickLocked = false;
	/**
	 * Pixels per dp divided by the activity's display scale, truncated to int. At a density of 3.0
	 * and a scale of 1.0 this is 3, so "5 * densityUnit" gives 15px. A ratio below 1 truncates to
	 * 0 and collapses every margin built from it.
	 */
	int densityUnit;
	DisplayMetrics displayMetrics;
	/**
	 * Running top margin for the stacked rows inside the bottom frame. It is recomputed on every
	 * bind, and each section adds its own height plus spacing before the next one uses it.
	 */
	int topOffset = 0;

	public FavouriteShopAdapter(List<ShopRecord> shopList) {
		this.shops = shopList;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe_layout;
	}

	@Override
	public int getItemCount() { 
		return shops.size();
	}


	@Override
	public void onBindViewHolder(final ShopViewHolder viewHolder, final int i) {
		// get the data model based on position
		final ShopRecord shop = this.shops.get(i);
		// Recomputed on every bind because displayMetrics and the activity's scale are only known
		// after onCreateViewHolder.
		densityUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,displayMetrics)/activity.displayScale);


		// src row
		ViewGroup.LayoutParams listShopFrameRowParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		viewHolder.rowFrame.setLayoutParams(listShopFrameRowParam);

		// src frame
		ViewGroup.LayoutParams listShopFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) listShopFrameParams).topMargin = 5 * densityUnit;
		viewHolder.shopFrame.setLayoutParams(listShopFrameParams);
		viewHolder.shopFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!clickLocked) {
					clickLocked = true;
					Bundle bundle = new Bundle();
					bundle.putSerializable("SHOP", shop);
					bundle.putBoolean("REGISTER", false);
					bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
					bundle.putInt("APP_ID", shop.getAppId());

					// REGISTER becomes true when this shop's code matches any favourite. The loop
					// stops at the first match.
					if (favourites != null && !favourites.equals("")) {
						for (int i = 0; i < favourites.size(); i++) {
							if (shop.getShopCode().equals(favourites.get(i).getShopCode())) {
								bundle.putBoolean("REGISTER", true);
								break;
							}
						}
					}
					activity.onAppEvent("FavouriteShopAdapter", "move_shop_details_apple_car", bundle);
					clickLocked = false;
				}
			}
		});

		// icon frame
		ViewGroup.LayoutParams listIconFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) listIconFrameParams).gravity = Gravity.LEFT;
		((FrameLayout.LayoutParams) listIconFrameParams).setMargins(10 * densityUnit, 5 * densityUnit, 10 * densityUnit, 5 * densityUnit);
		viewHolder.iconFrame.setLayoutParams(listIconFrameParams);
		String path = activity.getCommonDirPath() + "news/news_list_no_img.png";
		Bitmap bitmap = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
		// Every bundled bitmap is rescaled by getScrollY() unless it is exactly 1.0, so image
		// sizes follow the same factor as the text sizes.
		if (activity.getScrollY() != 1.0f) {
			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
		}

		// shop image
		ViewGroup.LayoutParams shopImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) shopImageParams).gravity = Gravity.CENTER;
		viewHolder.shopImage.setLayoutParams(shopImageParams);
		// When the icon URL is non-empty, the image is fetched with HTTP Basic auth built from the
		// app-wide user id and password as "id:pass" in Base64 without line breaks. Otherwise the
		// local placeholder loaded above is shown. A null icon value throws here.
		if (!shop.getAppIcon().equals("")) {
			String userId = AppConfig.getInstance().getUserId();
			String userPass = AppConfig.getInstance().getUserPass();
			String authHeader = Base64.encodeToString((userId + ":" + userPass).getBytes(), Base64.NO_WRAP);

			String imageUrl = shop.getAppIcon();
			LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + authHeader);

			// Wrap the URL and headers together
			GlideUrl authenticatedUrl = new GlideUrl(imageUrl, headersBuilder.build());

			Glide.with(context)
					.load(authenticatedUrl)
					.skipMemoryCache(true)
					.override((int) (0.24 * activity.getZoomLevel()), (int) (0.24 * activity.getZoomLevel()))
					.into(viewHolder.shopImage);
		} else {
			Glide.with(context).clear(viewHolder.shopImage);
			viewHolder.shopImage.setImageBitmap(bitmap);
		}
		viewHolder.shopImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!clickLocked) {
					clickLocked = true;
					Bundle bundle = new Bundle();
					bundle.putSerializable("SHOP", shop);
					bundle.putBoolean("REGISTER", false);
					bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
					bundle.putInt("APP_ID", shop.getAppId());

					if (favourites != null && !favourites.equals("")) {
						for (int i = 0; i < favourites.size(); i++) {
							if (shop.getShopCode().equals(favourites.get(i).getShopCode())) {
								bundle.putBoolean("REGISTER", true);
							}
						}
					}
					activity.onAppEvent("FavouriteShopAdapter", "move_shop_details_apple_car", bundle);
					clickLocked = false;
				}
			}
		});

		// Polls every 200ms, after a first 500ms delay, until the activity reports badge data
		// ready, then draws the badge once. Once the holder is rebound to another shop, an earlier
		// runnable stops without writing to the row.
		viewHolder.badgeShop = shop;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (viewHolder.badgeShop != shop) {
					return;
				}
				if(activity.badgeDataReady) {
					String userId = AppPreferences.getInstance(context).getUserId(String.valueOf(shop.getAppId()));
					String targetGaId = String.valueOf(shop.getAppId());
					ResourceListParser listData = activity.cartManager.findByUserId(userId);
					int num = 0;
					// only content types that the app's drawer menu offers are counted
					if (listData != null) {
						if(listData.couponIds != null && hasBadge("COUPON", targetGaId)) {
							num += listData.couponIds.size();
						}
						if(listData.newsIds != null && hasBadge("NEWS", targetGaId)){
							num += listData.newsIds.size();
						}
						if (listData.timelineIds != null && hasBadge("HISTORY", targetGaId)) {
							num += listData.timelineIds.size();
						}
						if (listData.stampIds != null && hasBadge("STAMP", targetGaId) && listData.stampIds.size() > 0) {
							num += 1;
						}
						if (listData.ticketIds != null && hasBadge("TICKET", targetGaId)) {
							num += listData.ticketIds.size();
						}
					}

					viewHolder.badgeText.setTextSize(13 * activity.getScrollY());
					ViewGroup.LayoutParams parameter = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((FrameLayout.LayoutParams) parameter).gravity = Gravity.END | Gravity.TOP;
					viewHolder.badgeText.setLayoutParams(parameter);
					viewHolder.badgeText.setPadding(densityUnit * 7, densityUnit * 1, densityUnit * 7, densityUnit * 1);
					viewHolder.badgeText.setTextColor(Color.WHITE);
					viewHolder.badgeText.setText(String.valueOf(num));
					// When a badge is shown, the icon is re-laid with a right and top margin,
					// wider for two-digit counts (8dp/5dp against 5dp/3dp), so the badge does not
					// cover it. With no badge the icon keeps its centred layout.
					if (num > 0 && num < 10) {
						FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						paramsFrame.rightMargin = densityUnit * 5;
						paramsFrame.topMargin = densityUnit * 3;
						viewHolder.shopImage.setLayoutParams(paramsFrame);
					} else if (num >= 10) {
						FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						paramsFrame.rightMargin = densityUnit * 8;
						paramsFrame.topMargin = densityUnit * 5;
						viewHolder.shopImage.setLayoutParams(paramsFrame);
					}
					// Uses INVISIBLE rather than GONE so the badge keeps its space when the count
					// is 0.
					viewHolder.badgeText.setVisibility((num == 0) ? View.INVISIBLE : View.VISIBLE);
					handler.removeCallbacks(this);
				}else{
					handler.postDelayed(this, 200);

				}
			}
		}, 500);

		// text frame
		ViewGroup.LayoutParams listTextFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) listTextFrameParams).leftMargin = (int) (0.24 * activity.getZoomLevel()) + 20 * densityUnit;
		viewHolder.textFrame.setLayoutParams(listTextFrameParams);
		String detail = shop.getShopName();
		viewHolder.detailText.setTextSize(14 * activity.getScrollY());
		viewHolder.detailText.setTypeface(null, Typeface.BOLD);
		viewHolder.detailText.setTextColor(Color.rgb(34, 34, 34));
		viewHolder.detailText.setText(detail);
		viewHolder.detailText.setMaxLines(2);
		viewHolder.detailText.setEllipsize(TextUtils.TruncateAt.END);
		FrameLayout.LayoutParams detailTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Also resets topOffset for this row. It starts at 5dp before the bottom frame's offset is
		// added.
		detailTextParams.topMargin = topOffset = 5 * densityUnit;
		viewHolder.detailText.setLayoutParams(detailTextParams);
		viewHolder.detailText.invalidate();
		// Line count is only known after layout, so the check runs posted. A two-line name pushes
		// the bottom frame down by 14dp per line plus 20dp on screens 1440 wide or more, or 10dp
		// otherwise. For example, with densityUnit 3 at 1440 this is 60 + 84 = 144px.
		viewHolder.detailText.post(new Runnable() {
			@Override
			public void run() {
				int lineCount = viewHolder.detailText.getLineCount();
				if (lineCount == 2) {
					ViewGroup.LayoutParams listTextFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((FrameLayout.LayoutParams) listTextFrameParams).topMargin = (activity.getZoomLevel() >= 1440) ? (20 * densityUnit) + (lineCount * 14 * densityUnit) : (10 * densityUnit) + (lineCount * 14 * densityUnit);
					viewHolder.bottomFrame.setLayoutParams(listTextFrameParams);
				}
			}
		});

		// frame bottom
		ViewGroup.LayoutParams listBottomFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) listBottomFrameParams).topMargin = topOffset = topOffset + (int) (0.04 * activity.getZoomLevel());
		viewHolder.bottomFrame.setLayoutParams(listBottomFrameParams);
		// Reset for the contents of the bottom frame, whose own offset has already been applied.
		topOffset = 5 * densityUnit;

		// address
		String address = shop.getAddress();
		viewHolder.addressText.setTextSize(11 * activity.getScrollY());
		viewHolder.addressText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, resources.getDisplayMetrics()), 1);
		viewHolder.addressText.setTypeface(null, Typeface.NORMAL);
		viewHolder.addressText.setTextColor(Color.rgb(34, 34, 34));
		viewHolder.addressText.setText(address);
		viewHolder.addressText.setMaxLines(2);
		viewHolder.addressText.setPadding(0,0,densityUnit*6,0);
		viewHolder.addressText.setEllipsize(TextUtils.TruncateAt.END);
		FrameLayout.LayoutParams addressTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addressTextParams.topMargin = topOffset;
		viewHolder.addressText.setLayoutParams(addressTextParams);
		viewHolder.addressText.invalidate();
		topOffset = topOffset + (int) (0.045 * activity.getZoomLevel());

		// shop code
		ViewGroup.LayoutParams shopCodeFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) shopCodeFrameParams).topMargin = topOffset;
		viewHolder.shopCodeFrame.setLayoutParams(shopCodeFrameParams);
		// A two-line address overrides the computed offset with a fixed 10% of getZoomLevel(). The
		// distance frame and the category text below do the same with 15–15.5% and 21%.
		viewHolder.shopCodeFrame.post(new Runnable() {
			@Override
			public void run() {
				if (viewHolder.addressText.getLineCount() == 2) {
					ViewGroup.LayoutParams shopCodeFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((FrameLayout.LayoutParams) shopCodeFrameParams).topMargin = (int) (0.1 * activity.getZoomLevel());
					viewHolder.shopCodeFrame.setLayoutParams(shopCodeFrameParams);
				}
			}
		});

		path = activity.getCommonCachePath() + "omiseapp/shopcode-ttl_ver3.png";
		Bitmap bitmapShopCode = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
		if (activity.getScrollY() != 1.0f) {
			bitmapShopCode = CommonMethod.scaleBitmap(bitmapShopCode, bitmapShopCode.getWidth() * activity.getScrollY(), bitmapShopCode.getHeight() * activity.getScrollY());
		}
		viewHolder.shopCodeImage.setImageBitmap(bitmapShopCode);
		ViewGroup.LayoutParams shopCodeImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		viewHolder.shopCodeImage.setLayoutParams(shopCodeImageParams);
		String code = String.valueOf(shop.getShopCode());
		viewHolder.shopCodeText.setText(" " + code);
		viewHolder.shopCodeText.setTextColor(Color.rgb(67, 187, 7));
		viewHolder.shopCodeText.setTextSize(13 * activity.getScrollY());
		viewHolder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
		ViewGroup.LayoutParams shopCodeTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) shopCodeTextParams).leftMargin =  bitmapShopCode.getWidth() + (densityUnit * 3);
		viewHolder.shopCodeText.setLayoutParams(shopCodeTextParams);
		int shopCodeHeight = bitmapShopCode.getHeight();
		// The next section starts below the shop-code image plus 5dp of spacing. The distance
		// section adds its own image height in the same way.
		topOffset = topOffset + shopCodeHeight + 5 * densityUnit;

		// distance frame
		ViewGroup.LayoutParams distanceFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) distanceFrameParams).topMargin = topOffset;
		viewHolder.distanceFrame.setLayoutParams(distanceFrameParams);
		viewHolder.distanceFrame.post(new Runnable() {
			@Override
			public void run() {
				if (viewHolder.addressText.getLineCount() == 2) {
					ViewGroup.LayoutParams distanceFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((FrameLayout.LayoutParams) distanceFrameParams).topMargin = (int) ((activity.getZoomLevel() >= 1080) ? (0.155 * activity.getZoomLevel()) : (0.15 * activity.getZoomLevel()));
					viewHolder.distanceFrame.setLayoutParams(distanceFrameParams);
				}
			}
		});

		// image distance
		path = activity.getCommonCachePath() + "omiseapp/distance-ttl.png";
		Bitmap bitmapDistance = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
		if (activity.getScrollY() != 1.0f) {
			bitmapDistance = CommonMethod.scaleBitmap(bitmapDistance, bitmapDistance.getWidth() * activity.getScrollY(), bitmapDistance.getHeight() * activity.getScrollY());
		}
		viewHolder.distanceImage.setImageBitmap(bitmapDistance);
		FrameLayout.LayoutParams distanceImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		viewHolder.distanceImage.setLayoutParams(distanceImageParams);

		float[] results = new float[1];
		Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), results);
		double distance = results[0];
		String strDistance;
		// Under 1000 m the distance is shown as whole metres with grouping, for example "850m".
		// From 1000 m up it is shown in km with two decimals, so 1234.5 m becomes "1.23km". The
		// leading &nbsp; and the bold tag are why it goes through Html.fromHtml.
		if (distance < 1000) {
			strDistance = "&nbsp;<b>"+String.format("%,.0f", distance)+"</b>m";
		} else {
			strDistance = "&nbsp;<b>"+String.format("%,.2f", distance / 1000)+"</b>km";
		}
		viewHolder.distanceText.setText(Html.fromHtml(strDistance));
		viewHolder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
		viewHolder.distanceText.setTextSize(13 * activity.getScrollY());
		viewHolder.distanceText.setTextColor(Color.rgb(237, 2, 2));
		ViewGroup.LayoutParams distanceTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) distanceTextParams).leftMargin =  bitmapDistance.getWidth() + (densityUnit * 3);
		viewHolder.distanceText.setLayoutParams(distanceTextParams);
		int distanceHeight = bitmapDistance.getHeight();
		topOffset = topOffset + distanceHeight + 5 * densityUnit;

		// image button
		path = activity.getCommonCachePath() + "omiseapp/btn_open.png";
		Bitmap bitmapButton = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
		if (activity.getScrollY() != 1.0f) {
			bitmapButton = CommonMethod.scaleBitmap(bitmapButton, bitmapButton.getWidth() * activity.getScrollY(), bitmapButton.getHeight() * activity.getScrollY());
		}
		viewHolder.buttonImage.setImageBitmap(bitmapButton);
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) buttonParams).topMargin = topOffset - (int) (0.045 * activity.getZoomLevel());
		((FrameLayout.LayoutParams) buttonParams).gravity = Gravity.RIGHT;
		((FrameLayout.LayoutParams) buttonParams).rightMargin = 10 * densityUnit;
		viewHolder.buttonImage.setLayoutParams(buttonParams);
		viewHolder.buttonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!clickLocked) {
					clickLocked = true;
					activity.storeOrderEntry(shop.getId(),String.valueOf(shop.getShopCode()));
					// Posts its event under the name "FavouriteShopAppleCarAdapter" with the app
					// id under "SHOP_ID", unlike the detail handlers, which send "APP_ID".
					activity.appLoadCount++;
					Bundle bundle = new Bundle();
					bundle.putInt("SHOP_ID", shop.getAppId());
					activity.onAppEvent("FavouriteShopAppleCarAdapter", "load_app_omise", bundle);
					clickLocked = false;
				}
			}
		});

		// category
		viewHolder.categoryText.setText(shop.getCompanyName());
		viewHolder.categoryText.setTextSize(10 * activity.getScrollY());
		viewHolder.categoryText.setTextColor(Color.rgb(171, 171, 171));
		FrameLayout.LayoutParams categoryTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		categoryTextParams.topMargin = topOffset;
		categoryTextParams.rightMargin = bitmapButton.getWidth() + 6 * densityUnit;
		viewHolder.categoryText.setLayoutParams(categoryTextParams);
		viewHolder.categoryText.post(new Runnable() {
			@Override
			public void run() {
				if (viewHolder.addressText.getLineCount() == 2) {
					ViewGroup.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((FrameLayout.LayoutParams) param).topMargin = (int)(0.21 * activity.getZoomLevel());
					viewHolder.categoryText.setLayoutParams(param);
				}
			}
		});

		viewHolder.buttonImage.setVisibility(View.VISIBLE);

		// swipe layout 
		ViewGroup.LayoutParams swipeLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		viewHolder.swipeLayout.setLayoutParams(swipeLayoutParams);
		// Swiping is disabled, so the delete frame behind the row is not reached by a swipe
		// gesture here.
		viewHolder.swipeLayout.setSwipeEnabled(false);
		viewHolder.deleteFrame.setBackgroundColor(Color.rgb(235, 104, 104));
		ViewGroup.LayoutParams deleteFrameParams = new FrameLayout.LayoutParams(100 * densityUnit, ViewGroup.LayoutParams.MATCH_PARENT);
		viewHolder.deleteFrame.setLayoutParams(deleteFrameParams);
		viewHolder.deleteFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String strUserId = AppPreferences.getInstance(context).getUserId(String.valueOf(shop.getAppId()));
				String msgTitle = resources.getString(R.string.dialog_confirm_title);
				String msg = resources.getString(R.string.app_delete_attention) + "\nAPP :" + shop.getShopName() + "\nモバイル会員番号 :" + strUserId;
				String msgButtonOk = resources.getString(R.string.dialog_button_yes);
				String msgButtonCancel = resources.getString(R.string.dialog_button_cancel);
				activity.showSecondaryDialog(msgTitle, msg, msgButtonOk, msgButtonCancel, shop);
				// Closes the swipe layout after the confirmation dialog is shown. Deletion itself
				// is left to the activity's dialog handling.
				viewHolder.swipeLayout.close();
			}
		});
		Bitmap deleteBitmap = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "omiseapp/icon_list_delete.png").getAbsolutePath());
		if (activity.getScrollY() != 1.0f) {
			deleteBitmap = CommonMethod.scaleBitmap(deleteBitmap, deleteBitmap.getWidth() * activity.getScrollY(), deleteBitmap.getHeight() * activity.getScrollY());
		}
		viewHolder.deleteImage.setImageBitmap(deleteBitmap);
		FrameLayout.LayoutParams deleteImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		deleteImageParams.gravity = Gravity.CENTER;
		viewHolder.deleteImage.setLayoutParams(deleteImageParams);

		String pathLine = activity.getCommonDirPath() + "common/common_dot_line.png";
		Bitmap bitmapLimit = DensityImageLoader.loadBitmap(new File(pathLine).getAbsolutePath());
		if (activity.getScrollY() != 1.0f) {
			// The dotted line is stretched to the full zoom width while keeping its height. The
			// ImageView's FIT_XY scaling then fills the 2dp strip.
			bitmapLimit = CommonMethod.scaleBitmap(bitmapLimit, activity.getZoomLevel(), bitmapLimit.getHeight());
		}
		viewHolder.lineImage.setImageBitmap(bitmapLimit);
		FrameLayout.LayoutParams lineImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * densityUnit);
		lineImageParams.gravity = Gravity.BOTTOM;
		viewHolder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
		viewHolder.lineImage.setLayoutParams(lineImageParams);

		mItemManger.bindView(viewHolder.itemView, i);
	}

	@Override
	public ShopViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		// inflate the item Layout
		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		View v = inflater.inflate(R.layout.shop_favourite_list_row, viewGroup, false);

		// The context is captured here and used as the RootActivityImpl. Inflating into a parent
		// whose context is not that activity throws ClassCastException.
		context = viewGroup.getContext();
		activity = (RootActivityImpl) context;
		resources = context.getResources();

		displayMetrics = context.getResources().getDisplayMetrics();

		Gson gson = new Gson();
		String arrayFavourite = AppPreferences.getInstance(context).getArrayShop();

		Type type = new TypeToken<List<ShopRecord>>() {
		}.getType();
		// Favourites are re-read from preferences on each holder creation, so rows created earlier
		// share whatever list was last loaded.
		favourites = new Gson().fromJson(arrayFavourite, type);
		clickLocked = false;

		// create a new view
		return new ShopViewHolder(v);
	}

	//クラス宣言
	public class ShopViewHolder extends RecyclerView.ViewHolder {
		SwipeLayout swipeLayout;
		FrameLayout rowFrame;
		FrameLayout shopFrame;
		FrameLayout shopCodeFrame;
		FrameLayout distanceFrame;
		FrameLayout textFrame;
		FrameLayout bottomFrame;
		FrameLayout deleteFrame;
		FrameLayout iconFrame;
		TextView detailText;
		TextView addressText;
		TextView shopCodeText;
		TextView distanceText;
		TextView categoryText;
		ImageView shopImage;
		ImageView shopCodeImage;
		ImageView distanceImage;
		ImageView buttonImage;
		ImageView deleteImage;
		ImageView lineImage;
		TextView badgeText;
		ShopRecord badgeShop;

		public ShopViewHolder(View itemLayoutView) {
			super(itemLayoutView);

			swipeLayout = (SwipeLayout) itemLayoutView.findViewById(R.id.swipe_layout);
			rowFrame = (FrameLayout) itemLayoutView.findViewById(R.id.list_shop_frame_row);
			shopFrame = (FrameLayout) itemLayoutView.findViewById(R.id.list_shop_frame);
			shopCodeFrame = (FrameLayout) itemLayoutView.findViewById(R.id.frame_shopcode);
			distanceFrame = (FrameLayout) itemLayoutView.findViewById(R.id.frame_shop_distance);
			textFrame = (FrameLayout) itemLayoutView.findViewById(R.id.frame_text);
			bottomFrame = (FrameLayout) itemLayoutView.findViewById(R.id.frame_bottom);
			deleteFrame = (FrameLayout) itemLayoutView.findViewById(R.id.frame_delete);
			iconFrame = (FrameLayout) itemLayoutView.findViewById(R.id.frame_icon);
			detailText = (TextView) itemLayoutView.findViewById(R.id.text_detail);
			addressText = (TextView) itemLayoutView.findViewById(R.id.text_address);
			shopCodeText = (TextView) itemLayoutView.findViewById(R.id.text_shop_code);
			distanceText = (TextView) itemLayoutView.findViewById(R.id.text_distance);
			categoryText = (TextView) itemLayoutView.findViewById(R.id.text_category);
			badgeText = (TextView) itemLayoutView.findViewById(R.id.txt_badge);
			shopImage = (ImageView) itemLayoutView.findViewById(R.id.img_shop);
			shopCodeImage = (ImageView) itemLayoutView.findViewById(R.id.img_shopcode);
			distanceImage = (ImageView) itemLayoutView.findViewById(R.id.img_shop_distance);
			buttonImage = (ImageView) itemLayoutView.findViewById(R.id.img_button);
			deleteImage = (ImageView) itemLayoutView.findViewById(R.id.img_delete);
			lineImage = (ImageView) itemLayoutView.findViewById(R.id.img_line);
		}
	}

	private boolean hasBadge(String badgeType, String targetGaId){
		// Returns false when the drawer menu is not ready. Otherwise it checks whether the app's
		// stored drawer items include a destination for the given badge type. STAMP also accepts
		// M3M and NEWS also accepts M5M. Each item is configured as for the target app (activity.appId),
		// then the shown app's id is put back. A drawer JSON that decodes to null throws at the loop.
		if(activity != null && activity.drawerController != null && activity.drawerController.getmSlideMenuContents() != null){
			String drawerJson = AppPreferences.getInstance(context).getDrawer(targetGaId);
			List<String> itemIds = new Gson().fromJson(drawerJson, new TypeToken<List<String>>(){}.getType());
			String shownAppId = activity.appId;
			for(String id:itemIds){
				if(context.getApplicationContext() == null){
					continue;
				}
				// A button is built and configured for each item id only to read its moveType.
				NavigationButton imageButton = new NavigationButton(context);
				activity.appId = targetGaId;
				imageButton.configureFull(id, NavigationButton.NavigationStyle.NAVIGATION_DRAWER, false);
				activity.appId = shownAppId;
				if(badgeType.equals("STAMP") && (imageButton.moveType == NavigationButton.MoveType.MOVE_STAMP || imageButton.moveType == NavigationButton.MoveType.MOVE_M3M)){
					return true;
				}
				if(badgeType.equals("HISTORY") && (imageButton.moveType == NavigationButton.MoveType.MOVE_HISTORY)) {
					return true;
				}
				if(badgeType.equals("NEWS") && (imageButton.moveType == NavigationButton.MoveType.MOVE_NEWS || imageButton.moveType == NavigationButton.MoveType.MOVE_M5M)) {
					return true;
				}
				if(badgeType.equals("COUPON") && (imageButton.moveType == NavigationButton.MoveType.MOVE_COUPON)) {
					return true;
				}
				if(badgeType.equals("TICKET") && (imageButton.moveType == NavigationButton.MoveType.MOVE_TICKET)) {
					return true;
				}
			}
		}
		return false;
	}
}
