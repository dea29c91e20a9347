/*
 * Builds the horizontally paged shop banners: each page is a card inflated from map_shop_banner
 * that shows a shop's icon, name, company and straight-line distance from the activity's latitude
 * and longitude. instantiateItem creates the page view, adds it to the container and returns that
 * same view as the page key, which isViewFromObject and destroyItem rely on. Sizes come from the
 * host activity's getScrollY() and getZoomLevel() values and from a dp-to-pixel unit. Tapping a
 * card sends an app event to the activity, with a REGISTER flag worked out from the shop list
 * stored in AppPreferences.
 */
package app.shopedit;

import app.model.ShopRecord;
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

public class ShopBannerAdapter extends PagerAdapterBase {
    private Context context;
    private List<ShopRecord> shops;
    /**
     * Read at the same position as shops whenever it is non-empty, so in that case it must hold at
     * least as many entries as shops.
     */
    private List<app.coupon.AppleCarMapFragment.MarkerItem> banners;
    private LayoutInflater inflater;
    private RootActivityImpl activity;

    /**
     * The context must be a RootActivityImpl, because it is cast to one here and that activity
     * supplies paths, sizes, location and the event sink for every page.
     */
    public ShopBannerAdapter(Context context, List<ShopRecord> shops, List<app.coupon.AppleCarMapFragment.MarkerItem> banners) {
        this.context=context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shops=shops;
        this.banners=banners;
        this.activity = (RootActivityImpl) this.context;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the inflated page view itself as the page key.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2: always recreate the page
        return -2;
    }

    @Override
    public int getCount() {
        // The page count comes from shops alone; banners does not limit it.
        return shops.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Returning 0.9 gives each banner nine tenths of the width allotted to a page, so a strip
        // of the next banner stays visible.
        return 0.9f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the page view returned by instantiateItem, so it can be removed
        // directly.
        container.removeView((View)object);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.map_shop_banner, container, false);
        CardView cardView = (CardView) view.findViewById(R.id.shop_banner);
        ImageView shop_icon = view.findViewById(R.id.shop_icon);
        TextView shop_name = view.findViewById(R.id.shop_name);
        TextView shop_distance = view.findViewById(R.id.shop_distance);
        TextView company = view.findViewById(R.id.shop_company_name);
        final ShopRecord shop = shops.get(position);
        // Pixels in one dp, truncated to int: at a density of 2.75 this gives 2, so margins such
        // as unitsize*5 become 10 px.
        int unitsize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.activity.getResources().getDisplayMetrics()));

        // 背景作成
        Bitmap bg = DensityImageLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/map_float-btn.png").getAbsolutePath());
        // The background is multiplied by the getScrollY() factor, e.g. a 100x40 image with factor
        // 2 becomes 200x80; a factor of exactly 1 skips the scaling work.
        if (activity.getScrollY() != 1) {
            bg = CommonMethod.scaleBitmap(bg, bg.getWidth() * activity.getScrollY()
                    , bg.getHeight() * activity.getScrollY());
        }
        // Card height is a fifth of getZoomLevel(): a value of 1080 gives a 216 px card, while the
        // width wraps its content.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) (activity.getZoomLevel() * 0.20));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        cardView.setLayoutParams(layoutParams);
        cardView.setCardElevation(2 * unitsize);
        cardView.setPreventCornerOverlap(false);
        cardView.setBackground(new BitmapDrawable(activity.getResources(), bg));
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args;
                // A shop with a non-empty code opens the details view with shop, code and app id;
                // a shop without one opens the not-registered variant with only the shop.
                if (!shop.getShopCode().equals("")) {
                    args = new Bundle();
                    args.putBoolean("REGISTER", false);
                    args.putSerializable("SHOP", shop);
                    args.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    args.putInt("APP_ID", shop.getAppId());
                    // The stored list is read and parsed on every tap, so a change to the stored
                    // shops is seen by the next tap without rebuilding the page.
                    String arrayShop_json = AppPreferences.getInstance(activity.getApplicationContext()).getArrayShop();
                    Gson gson = new Gson();
                    Type typeShop = new TypeToken<List<ShopRecord>>() {
                    }.getType();
                    List<ShopRecord> registeredShops = gson.fromJson(arrayShop_json, typeShop);
                    // A null result means nothing in storage parsed into a list, and REGISTER then
                    // stays false.
                    if (null != registeredShops) {
                        if (!registeredShops.equals("")) {
                            // REGISTER becomes true when any stored shop has the same code; the
                            // loop does not stop at the first match, which leaves the result
                            // unchanged.
                            for (int j = 0; j < registeredShops.size(); j++) {
                                if (shop.getShopCode().equals(registeredShops.get(j).getShopCode())) {
                                    args.putBoolean("REGISTER", true);
                                }
                            }
                        }
                    }
                    activity.onAppEvent("ShopBannerMapAdapter", "move_shop_details_apple_car", args);
                } else {
                    args = new Bundle();
                    args.putSerializable("SHOP", shop);
                    activity.onAppEvent("ShopBannerMapAdapter", "move_shop_details_not_registered_apple_car", args);
                }
            }
        });
        // アイコン作成
        Bitmap icon = DensityImageLoader.loadBitmap(new File(activity.getCommonDirPath() + "news/news_list_no_img.png").getAbsolutePath());
        // The placeholder icon is scaled by the getScrollY() factor unless that value is -1.
        if (activity.getScrollY() != -1) {
            icon = CommonMethod.scaleBitmap(icon, icon.getWidth() * activity.getScrollY()
                    , icon.getHeight() * activity.getScrollY());
        }
        // The icon is a square of 0.115 × getZoomLevel(): 1080 gives 124 px.
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
                (int) (activity.getZoomLevel() * 0.115),
                (int) (activity.getZoomLevel() * 0.115));
        layoutParams1.leftMargin = unitsize*5;
        layoutParams1.topMargin = unitsize*5;
        shop_icon.setLayoutParams(layoutParams1);
        ImageView shop_banner_icon = shop_icon;
        // The preloaded banner bitmap is used only when the shop has an app icon and banners is
        // non-empty; otherwise the placeholder is shown.
        if (!shop.getAppIcon().equals("")&&  banners.size() > 0) {
            shop_banner_icon.setImageBitmap(banners.get(position).getImage());
        } else {
            shop_banner_icon.setImageBitmap(icon);
        }
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The name starts right of the icon: icon left margin (5 units) plus icon width plus a 10
        // unit gap, e.g. unitsize 3 and getZoomLevel() 1080 give 45 + 124 = 169 px.
        layoutParams2.leftMargin = unitsize*15 + (int) (activity.getZoomLevel() * 0.115);
        layoutParams2.rightMargin = unitsize*10;
        layoutParams2.topMargin = unitsize*5;
        shop_name.setLayoutParams(layoutParams2);
        shop_name.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        shop_name.setTypeface(null, Typeface.BOLD);
        shop_name.setMaxLines(1);
        // Text sizes are in sp and grow with the getScrollY() factor: factor 2 gives 28 sp for the
        // name.
        shop_name.setTextSize(activity.getScrollY() * 14);
        shop_name.setEllipsize(TextUtils.TruncateAt.END);
        shop_name.setText(shop.getShopName());// 店舗名
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The company line sits at the card's bottom-left in white.
        layoutParams3.gravity = Gravity.BOTTOM | Gravity.START;
        layoutParams3.leftMargin = unitsize*6;
        layoutParams3.rightMargin = unitsize*6;
        layoutParams3.bottomMargin = unitsize*5;
        company.setLayoutParams(layoutParams3);
        company.setTextColor(Color.rgb(255, 255, 255));// 会社
        company.setTextSize(activity.getScrollY() * 11);
        company.setMaxLines(1);
        company.setText(shop.getCompanyName());
        // 距離作成
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.gravity = Gravity.TOP | Gravity.END;
        // The distance label is placed below the top edge by 0.085 × getZoomLevel(), e.g. 91 px
        // for 1080.
        layoutParams4.topMargin = (int) (activity.getZoomLevel() * 0.085);
        layoutParams4.rightMargin = unitsize*25;
        shop_distance.setLayoutParams(layoutParams4);
        shop_distance.setTextColor(Color.rgb(237, 2, 2));
        shop_distance.setTextSize(activity.getScrollY() * 14);
        shop_distance.setTypeface(null, Typeface.BOLD);
        float[] distance = new float[1];
        // Writes the distance in metres between the activity's stored position and the shop into
        // distance[0].
        Location.distanceBetween(activity.latitude, activity.longitude,
                shop.getLatitude(), shop.getLongitude(), distance);
        double distanceDouble = distance[0];
        String distanceStr;
        // Under a kilometre the value is shown in whole metres, e.g. 850.4 becomes "850m"; from
        // 1000 on it is shown in kilometres with two decimals, e.g. 1234.5 becomes "1.23km".
        if (distanceDouble < 1000) {
            distanceStr = String.format("%.0fm", distanceDouble);

        } else {
            distanceStr = String.format("%.2fkm", distanceDouble / 1000);
        }
        shop_distance.setText(distanceStr);
        // The page must be added to the container before it is returned as the key.
        container.addView(view);
        return view;
        }
}
