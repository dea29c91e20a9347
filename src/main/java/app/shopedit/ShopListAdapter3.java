/*
 * Fills a RecyclerView with one row per ShopRecord, inflated from shop_list_row_omise_search.
 * onCreateViewHolder captures the host activity and display metrics and reloads the stored shop
 * list from AppPreferences into registeredShops, which every later bind and tap reads, so a change
 * to that list shows up only after a new holder is created. onBindViewHolder sizes everything from
 * a dp unit scaled by getScrollY()/baseScale, loads the shop icon through Glide or uses a local
 * placeholder, and fills name, address, shop code, distance and company. Taps on a row or its icon
 * send details events to the activity, and the button sends a load event; rows with an empty shop
 * code hide the code and the button.
 */
package app.shopedit;

import app.model.AppConfig;
import app.model.ShopRecord;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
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

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Every layout parameter, text size and bitmap is set again on each bind, and each branch resets
 * what the other branch sets, because recycled holders keep the values of the row they showed
 * before.
 */
public class ShopListAdapter3 extends RecyclerView.Adapter<ShopListAdapter3.ShopViewHolder> {
    private List<ShopRecord> shops;
    private Context context;
    /**
     * Public, so a tap is ignored whenever it is true, whether it was set here or from outside;
     * the handlers here set it only while they dispatch an event.
     */
    public boolean clickLocked = false;
    /**
     * Recomputed on every bind from metrics and the activity's current getScrollY() and baseScale.
     */
    int unitSize;
    DisplayMetrics metrics;

    RootActivityImpl activity;
    /**
     * Stays null until the first holder is created, and also when the stored JSON does not parse
     * into a list.
     */
    private List<ShopRecord> registeredShops = null;

    // コンストラクタ
    public ShopListAdapter3(List<ShopRecord> shops) {
        // The list is kept as passed in, so getItemCount and each bind read its current contents.
        this.shops = shops;
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row_omise_search, parent, false);
        // The parent's context must be a RootActivityImpl; context, activity and metrics are set
        // here and are needed by every bind.
        this.context = parent.getContext();
        activity = (RootActivityImpl) this.context;
        metrics = this.context.getResources().getDisplayMetrics();

        // Parsed again for each new holder, so registeredShops holds the stored list as it was
        // when the latest holder was created.
        String arrayShop_json = AppPreferences.getInstance(context).getArrayShop();
        Gson gson = new Gson();
        Type typeShop = new TypeToken<List<ShopRecord>>() {
        }.getType();
        registeredShops = gson.fromJson(arrayShop_json, typeShop);
        clickLocked = false;
        return new ShopViewHolder(view);
    }

    // リストに項目のバインド処理を行う
    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position) {
        final ShopRecord shop = shops.get(position);
        // Computed in float before truncation: density 3, getScrollY() 1 and baseScale 2 give 1.5,
        // stored as 1.
        unitSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * activity.getScrollY() / activity.baseScale);
        LinearLayout.LayoutParams layoutParams = null;
        Bitmap bmp;

        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.shopFrameRow.setLayoutParams(layoutParams);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 10 unit margin on every side separates the rows.
        layoutParams.setMargins(10 * unitSize, 10 * unitSize, 10 * unitSize, 10 * unitSize);
        holder.shopFrame.setLayoutParams(layoutParams);
        holder.shopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    Bundle args;
                    // Same rule as the icon tap: a non-empty code sends the details event with
                    // REGISTER set when any registered shop has the same code, otherwise the
                    // not-registered event with only the shop.
                    if (!shop.getShopCode().equals("")) {
                        args = new Bundle();
                        args.putBoolean("REGISTER", false);
                        args.putSerializable("SHOP", shop);
                        args.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        args.putInt("APP_ID", shop.getAppId());
                        if (null != registeredShops) {
                            if (!registeredShops.equals("")) {
                                for (int j = 0; j < registeredShops.size(); j++) {
                                    if (shop.getShopCode().equals(registeredShops.get(j).getShopCode())) {
                                        args.putBoolean("REGISTER", true);
                                    }
                                }
                            }
                        }
                        activity.onAppEvent("ShopAppleCarAdapter", "move_shop_details_apple_car", args);
                    } else {
                        args = new Bundle();
                        args.putSerializable("SHOP", shop);
                        activity.onAppEvent("ShopOmise2Adapter", "move_shop_details_not_registered_apple_car", args);
                    }
                    clickLocked = false;
                }

            }
        });
        // アイコンイメージ作成
        //通常サイズ指定
        bmp = DensityImageLoader.loadBitmap(new File(activity.getCommonDirPath() + "news/news_list_no_img.png").getAbsolutePath());
        // The placeholder is scaled to a square of 0.24 × getZoomLevel(), e.g. 259 px for 1080;
        // its size also sets the Glide target size below.
        bmp = CommonMethod.scaleBitmap(bmp, (int) (activity.getZoomLevel() * 0.24), (int) (activity.getZoomLevel() * 0.24));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(layoutParams);
        // The app icon URL is fetched with an HTTP Basic Authorization header built from the user
        // id and password in AppConfig, Base64-encoded without line breaks.
        if (!shop.getAppIcon().equals("")) {
            String auth = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
            auth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            com.bumptech.glide.load.model.GlideUrl authenticatedUrl = null;
            authenticatedUrl = new com.bumptech.glide.load.model.GlideUrl(shop.getAppIcon(),
                    new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", auth).build());
            // The memory cache is skipped and the image is decoded at the placeholder's size, so
            // loaded icons and the placeholder share one size.
            com.bumptech.glide.Glide.with(this.context)
                    .load(authenticatedUrl)
                    .skipMemoryCache(true)
                    .override(bmp.getWidth(), bmp.getHeight())
                    .into(holder.shopImage);

        } else {
            // Clearing cancels any Glide load still pending for this reused view, so an icon from
            // a previous row cannot replace the placeholder later.
            com.bumptech.glide.Glide.with(this.context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap(bmp);
        }
        // Same handling as the row tap, under the same clickLocked check.
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    Bundle args;
                    if (!shop.getShopCode().equals("")) {
                        args = new Bundle();
                        args.putBoolean("REGISTER", false);
                        args.putSerializable("SHOP", shop);
                        args.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        args.putInt("APP_ID", shop.getAppId());
                        if (null != registeredShops) {
                            if (!registeredShops.equals("")) {
                                for (int j = 0; j < registeredShops.size(); j++) {
                                    if (shop.getShopCode().equals(registeredShops.get(j).getShopCode())) {
                                        args.putBoolean("REGISTER", true);
                                    }
                                }
                            }
                        }
                        activity.onAppEvent("ShopAppleCarAdapter", "move_shop_details_apple_car", args);
                    } else {
                        args = new Bundle();
                        args.putSerializable("SHOP", shop);
                        activity.onAppEvent("ShopAppleCarAdapter", "move_shop_details_not_registered_apple_car", args);
                    }
                    clickLocked = false;
                }
            }
        });
        // テキストエリア
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves a 10 unit gap between the icon and the text column.
        layoutParams.leftMargin = 10 * unitSize;
        holder.textFrame.setLayoutParams(layoutParams);
        //詳細タイトル
        {
            String word = shop.getShopName();
            holder.detailText.setTextSize(activity.getScrollY() * 14);
            holder.detailText.setTypeface(null, Typeface.BOLD);
            holder.detailText.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            holder.detailText.setText(word);
            // Name and address are each cut to two lines, ending with an ellipsis.
            holder.detailText.setMaxLines(2);
            holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.detailText.setLayoutParams(layoutParams);
            holder.detailText.invalidate();
            word = shop.getAddress();
            holder.addressText.setTextSize(activity.getScrollY() * 11);
            holder.addressText.setTypeface(null, Typeface.NORMAL);
            holder.addressText.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            holder.addressText.setText(word);
            holder.addressText.setMaxLines(2);
            holder.addressText.setEllipsize(TextUtils.TruncateAt.END);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.addressText.setLayoutParams(layoutParams);
            holder.addressText.invalidate();
        }
        //専用アプリ詳細
        if (!shop.getShopCode().equals("")) {
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 4 * unitSize;
            holder.shopCodeFrame.setLayoutParams(layoutParams);
            // This image and the distance and button images are read from the common cache path,
            // while the placeholder and dotted line come from the common dir path.
            bmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "omiseapp/shopcode-ttl_ver3.png").getAbsolutePath());
            if (activity.getScrollY() != 1) {
                bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY()
                        , bmp.getHeight() * activity.getScrollY());
            }
            holder.shopCodeImage.setImageBitmap(bmp);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            holder.shopCodeImage.setLayoutParams(layoutParams);
            String shopCode = String.valueOf(shop.getShopCode());
            // The leading space keeps the code apart from the title image.
            holder.shopCodeText.setText(" " + shopCode);
            holder.shopCodeText.setTextColor(Color.rgb(67, 187, 7));
            holder.shopCodeText.setTextSize(activity.getScrollY() * 13);
            holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.shopCodeFrame.setLayoutParams(layoutParams);
            holder.shopCodeImage.setImageBitmap(null);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.shopCodeText.setText("");
            // Text size 0 makes the empty code take no visible space.
            holder.shopCodeText.setTextSize(0);
        }
        // Receives the wrap-content parameters made in whichever branch ran.
        holder.shopCodeText.setLayoutParams(layoutParams);
        //距離
        {
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 3 * unitSize;
            holder.distanceFrame.setLayoutParams(layoutParams);
            bmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "omiseapp/distance-ttl.png").getAbsolutePath());
            if (activity.getScrollY() != 1) {
                bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY()
                        , bmp.getHeight() * activity.getScrollY());
            }
            holder.distanceImage.setImageBitmap(bmp);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            holder.distanceImage.setLayoutParams(layoutParams);
            float[] distance = new float[1];
            // Writes the distance in metres between the activity's stored position and the shop
            // into distance[0].
            Location.distanceBetween(activity.latitude, activity.longitude,
                    shop.getLatitude(), shop.getLongitude(), distance);
            double distanceDouble = distance[0];
            String distanceStr;
            // Numbers are grouped in the default locale: 850.4 gives "850"m, 999.6 rounds to
            // "1,000"m, and 12345.6 gives "12.35"km.
            if (distanceDouble < 1000) {
                distanceStr = "&nbsp;<b>" + String.format("%,.0f", distanceDouble) + "</b>m";
            } else {
                distanceStr = "&nbsp;<b>" + String.format("%,.2f", distanceDouble / 1000) + "</b>km";
            }
            // The string is parsed as HTML so the non-breaking space and the bold number render.
            holder.distanceText.setText(Html.fromHtml(distanceStr));
            holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
            holder.distanceText.setTextSize(activity.getScrollY() * 13);
            holder.distanceText.setTextColor(Color.rgb(0xed, 0x02, 0x02));
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.distanceText.setLayoutParams(layoutParams);
        }
        //企業・カフェ等
        {
            // The company name is shown in the category line, in light grey.
            holder.categoryText.setText(shop.getCompanyName());
            holder.categoryText.setTextSize(activity.getScrollY() * 10);
            holder.categoryText.setTextColor(Color.rgb(0xab, 0xab, 0xab));
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 6 * unitSize;
            layoutParams.rightMargin = 3 * unitSize;
            holder.categoryText.setLayoutParams(layoutParams);
        }
        // ボタン
        if (!shop.getShopCode().equals("")) {
            holder.buttonImage.setVisibility(View.VISIBLE);
            bmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "omiseapp/btn_add.png").getAbsolutePath());
            if (null != registeredShops) {
                if (!registeredShops.equals("")) {
                    for (int j = 0; j < registeredShops.size(); j++) {
                        if (shop.getShopCode().equals(registeredShops.get(j).getShopCode())) {
                            bmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "omiseapp/btn_open.png").getAbsolutePath());
                        }
                    }
                }
            }
            if (activity.getScrollY() != 1) {
                bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY()
                        , bmp.getHeight() * activity.getScrollY());
            }
            holder.buttonImage.setImageBitmap(bmp);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.buttonImage.setLayoutParams(layoutParams);

            holder.buttonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickLocked) {
                        clickLocked = true;
                        // The tap records an order entry for this shop, raises the activity's
                        // appLoadCount, and sends load_app_omise with the shop's app id under
                        // SHOP_ID.
                        activity.storeOrderEntry(shop.getId(), String.valueOf(shop.getShopCode()));
                        activity.appLoadCount++;
                        Bundle args = new Bundle();
                        args.putInt("SHOP_ID", shop.getAppId());
                        activity.onAppEvent("ShopAppleCarAdapter", "load_app_omise", args);
                        clickLocked = false;
                    }

                }
            });
        } else {
            // INVISIBLE keeps the button's space in the row, so rows with and without a code keep
            // the same layout.
            holder.buttonImage.setVisibility(View.INVISIBLE);
        }
        // 下線
        //通常サイズ指定
        bmp = DensityImageLoader.loadBitmap(new File(activity.getCommonDirPath() + "common/common_dot_line.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            // When getScrollY() is not 1 the dotted line is stretched to getZoomLevel() pixels
            // wide and keeps its height; FIT_XY below stretches it to the view anyway.
            bmp = CommonMethod.scaleBitmap(bmp, activity.getZoomLevel(),
                    bmp.getHeight());
        }
        holder.lineImage.setImageBitmap(bmp);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                2 * unitSize);

        layoutParams.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(layoutParams);

        // The last row gets a large bottom margin so it can scroll clear of the bottom of the
        // screen.
        if (shops.size() == position + 1) {
            //通常サイズ指定
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    2 * unitSize);

            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.bottomMargin = 120 * unitSize;
            // 120 units by default, 160 when getZoomLevel() is at most 540, 150 when it is at
            // least 1440; with unitSize 2 and 1080 that is 240 px.
            if (activity.getZoomLevel() <= 540) {
                layoutParams.bottomMargin = 160 * unitSize;
            } else if (activity.getZoomLevel() >= 1440) {
                layoutParams.bottomMargin = 150 * unitSize;
            }
            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(layoutParams);
        }

    }

    @Override
    public int getItemCount() {
        // The count follows the shops list passed to the constructor.
        return shops.size();
    }

    // 各アイテムのレイアウトを取得するViewHolderクラス
    public class ShopViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder so binds only set values on these views.
         */
        LinearLayout shopFrameRow, shopFrame, shopCodeFrame, distanceFrame, textFrame;
        ImageView shopImage, shopCodeImage, distanceImage, buttonImage, lineImage;
        TextView detailText, shopCodeText, distanceText, categoryText, addressText;

        public ShopViewHolder(View itemView) {
            super(itemView);
            shopFrameRow = itemView.findViewById(R.id.list_shop_frame_row);
            shopFrame = itemView.findViewById(R.id.list_shop_frame);
            shopCodeFrame = itemView.findViewById(R.id.frame_shopcode);
            distanceFrame = itemView.findViewById(R.id.frame_shop_distance);
            textFrame = itemView.findViewById(R.id.frame_text);
            detailText = itemView.findViewById(R.id.text_detail);
            addressText = itemView.findViewById(R.id.text_address);
            shopCodeText = itemView.findViewById(R.id.text_shop_code);
            distanceText = itemView.findViewById(R.id.text_distance);
            categoryText = itemView.findViewById(R.id.text_category);
            shopImage = itemView.findViewById(R.id.img_shop);
            shopCodeImage = itemView.findViewById(R.id.img_shopcode);
            distanceImage = itemView.findViewById(R.id.img_shop_distance);
            buttonImage = itemView.findViewById(R.id.img_button);
            lineImage = itemView.findViewById(R.id.img_line);
        }
    }

}
