/*
 * Shows a RecyclerView list of shops, one row per shop. Each row holds an icon, a two-line
 * description, a shop code, a distance, a category badge, an add-or-open button and a divider
 * line. onCreateViewHolder captures the hosting activity, its display metrics and the saved list
 * of registered shops from preferences. onBindViewHolder relies on those fields when it sizes and
 * styles each row by the activity's scale factor. Tapping the button asks the activity to add the
 * shop. A shared loading flag lets only one add go through until the next holder is created.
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

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class ShopListAdapter6 extends RecyclerView.Adapter<ShopListAdapter6.ShopViewHolder> {

    /**
     * Set in onCreateViewHolder by casting the parent's context, so the adapter only works inside
     * a RootActivityImpl and can only bind after a holder has been created.
     */
    RootActivityImpl activity;

    /**
     * Kept as the caller's list reference, not a copy, so getItemCount and binding see any later
     * change the caller makes to that list.
     */
    private List<ShopAppInfoParser> shops;
    private Context context;
    DisplayMetrics displayMetrics;
    /**
     * Shops already saved in preferences, read again from JSON each time a holder is created. A
     * row whose shop code matches one of these gets the open button instead of the add button.
     */
    List<ShopAppInfoParser> openShops = null;
    /**
     * Blocks repeated add taps. A button click sets it, and within this class only
     * onCreateViewHolder clears it.
     */
    public boolean loading = false;

    /**
     * Pixels per layout unit, recomputed on every bind, used for all margins and the divider
     * height.
     */
    int unitSize;

    public ShopListAdapter6 (List<ShopAppInfoParser> list) { this.shops = list; }

    public class ShopViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rowFrame;
        LinearLayout listFrame;
        LinearLayout shopCodeFrame;
        LinearLayout buttonFrame;
        LinearLayout textFrame;

        TextView detailText;
        TextView shopCodeText;
        TextView distanceText;

        ImageView shopImage;
        ImageView shopCodeImage;
        ImageView categoryImage;
        ImageView buttonImage;
        ImageView lineImage;

        /**
         * Looks up every child view of one shop_list_row once, so binding only restyles cached
         * views.
         */
        public ShopViewHolder(View view) {
            super(view);

            // 一覧アイテム
            rowFrame = view.findViewById(R.id.list_shop_frame_row);
            listFrame = view.findViewById(R.id.list_shop_frame);
            shopCodeFrame = view.findViewById(R.id.frame_shopcode);
            buttonFrame = view.findViewById(R.id.frame_button);
            textFrame = view.findViewById(R.id.frame_text);

            detailText = view.findViewById(R.id.text_detail);
            shopCodeText = view.findViewById(R.id.text_shop_code);
            distanceText = view.findViewById(R.id.text_distance);

            shopImage = view.findViewById(R.id.img_shop);
            shopCodeImage = view.findViewById(R.id.img_shopcode);
            categoryImage = view.findViewById(R.id.img_category);
            buttonImage = view.findViewById(R.id.img_button);
            lineImage = view.findViewById(R.id.img_line);
        }

    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_list_row, viewGroup, false);
        context = viewGroup.getContext();
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
        Gson gson = new Gson();
        String jsonStr = AppPreferences.getInstance(context).getArrayShop();
        Type type = new TypeToken<List<ShopAppInfoParser>>(){}.getType();
        openShops = gson.fromJson(jsonStr, type);
        loading = false;
        return new ShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position) {
        final ShopAppInfoParser shop = shops.get(position);

        // One dip in pixels (the screen density) divided by the activity's densityScale, truncated
        // to int. For example, density 3.0 over scale 1.5 gives 2, and 2.625 over 1.0 gives 2. A
        // result below 1 becomes 0 and removes all margins.
        unitSize =
                (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,displayMetrics)/activity.densityScale);

        LinearLayout.LayoutParams lpFrameRow = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(lpFrameRow);

        LinearLayout.LayoutParams lpFrame = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpFrame.setMargins(10*unitSize,10*unitSize,10*unitSize,10*unitSize);
        holder.listFrame.setLayoutParams(lpFrame);

        Bitmap scroll = null;
        Bitmap shopImg;
        // The placeholder image sets the icon width and the size requested from Glide, so it is
        // loaded even when a remote icon will replace it.
        File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                +"news/news_list_no_img.png");
        shopImg = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        // getScrollY acts as a scale factor here. At 1.5, a 300x200 placeholder becomes 450x300,
        // and that scaled width is used for the layout below.
        if (activity.getScrollY() != 1.0f) {
            scroll = CommonMethod.scaleBitmap(shopImg, shopImg.getWidth() * activity.getScrollY(),
                    shopImg.getHeight() * activity.getScrollY());
            shopImg = scroll;
        }

        LinearLayout.LayoutParams lpShopImg = new LinearLayout.LayoutParams(shopImg.getWidth(),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpShopImg.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(lpShopImg);

        String iconFilesId = String.valueOf(shop.getIconFilesId());
        // An icon id of 0 means the shop has no remote icon. Otherwise the image is fetched from
        // base URL plus image request plus "id/" plus the id, with a Basic Authorization header
        // built from the configured user id and password. It is loaded at the placeholder's size
        // and bypasses Glide's memory cache.
        if (shop.getIconFilesId() != 0) {
            AppConfig config = AppConfig.getInstance();
            String authUsernamePassword = config.getUserId() + ":" + config.getUserPass();
            String auth = Base64.encodeToString(authUsernamePassword.getBytes(), Base64.NO_WRAP);
            String imgUrl = (config.getBaseUrl() + config.getImageRequest());
            String url = imgUrl + "id/" + iconFilesId;
            LazyHeaders.Builder builder = new LazyHeaders.Builder().addHeader("Authorization", "Basic "+ auth );
            GlideUrl authenticatedUrl = new GlideUrl(url, builder.build());
            Glide.with(context).load(authenticatedUrl).skipMemoryCache(true).override(shopImg.getWidth(), shopImg.getHeight()).into(holder.shopImage);
        } else {
            // Clearing first cancels any Glide load still pending for this recycled view, so a
            // previous shop's icon cannot land on top of the placeholder.
            Glide.with(context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap(shopImg);
        }
        // リスナ
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this bind's shop, so a recycled view opens the URL of the
                // shop it currently shows.
                activity.openWagamachiWeb(shop.getIntroductionUrl());
            }
        });

        LinearLayout.LayoutParams lpTextFrame =new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpTextFrame.leftMargin = 10*unitSize;
        holder.textFrame.setLayoutParams(lpTextFrame);

        String detail = shop.getAppDetail();

        // Text sizes are in sp and multiplied by the same scale factor as the images, so 14
        // becomes 21 at a factor of 1.5.
        holder.detailText.setTextSize(14*activity.getScrollY());
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34,34,34));
        holder.detailText.setText(detail);
        // Long descriptions are cut after two lines and end with an ellipsis.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams lpDetail = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(lpDetail);
        holder.detailText.invalidate();

        LinearLayout.LayoutParams lpShopCodeFrame = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpShopCodeFrame.topMargin = 8*unitSize;
        holder.shopCodeFrame.setLayoutParams(lpShopCodeFrame);

        Bitmap shopCodeTtl;
        Bitmap shopCodeScroll = null;
        file = new File(AppPreferences.getInstance(context).getUrlCommon() +"wagamachi/shopcode-ttl.png");
        shopCodeTtl = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        // The shop code title image is scaled the same way as the placeholder, but it is never
        // replaced remotely.
        if (activity.getScrollY() != 1.0f) {
            shopCodeScroll = CommonMethod.scaleBitmap(shopCodeTtl, shopCodeTtl.getWidth() * activity.getScrollY(),
                    shopCodeTtl.getHeight() * activity.getScrollY());
            shopCodeTtl = shopCodeScroll;
        }
        holder.shopCodeImage.setImageBitmap(shopCodeTtl);

        LinearLayout.LayoutParams lpShopCodeImage = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpShopCodeImage.gravity = Gravity.CENTER_VERTICAL;
        holder.shopCodeImage.setLayoutParams(lpShopCodeImage);

        String shopCode = shop.getShopCode();
        // The leading space separates the code text from the title image next to it.
        holder.shopCodeText.setText(" "+shopCode);

        holder.shopCodeText.setTextColor(Color.rgb(87,196,235));
        holder.shopCodeText.setTextSize(16*activity.getScrollY());
        holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams lpShopCode = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.shopCodeText.setLayoutParams(lpShopCode);

        // 1000m以上はkm表示
        String distance;
        // Distance arrives as a numeric string in meters. A value that does not parse throws
        // NumberFormatException during bind.
        float dis = Float.parseFloat(shop.getDistance());
        // Values of 1000 and above are shown in kilometers: 1534 becomes "1.53km" and 850 becomes
        // "850.00m". String.format uses the default locale, so the decimal separator can differ by
        // device.
        if (dis >= 1000) {
            dis = dis / 1000;
            distance = String.format("%.2fkm", dis);
        } else {
            distance = String.format("%.2fm", dis);
        }
        holder.distanceText.setText(distance);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(16*activity.getScrollY());
        holder.distanceText.setTextColor(Color.rgb(244,128,18));

        LinearLayout.LayoutParams lpDistance = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpDistance.gravity = Gravity.LEFT;
        lpDistance.topMargin = 8*unitSize;
        holder.distanceText.setLayoutParams(lpDistance);

        LinearLayout.LayoutParams lpFrameButton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.buttonFrame.setLayoutParams(lpFrameButton);

        // 業種名からカテゴリ画像のファイル名を決める
        Bitmap category = null;
        String industryType = shop.getIndustryType();
        String categoryFile = null;
        // Matches the industry type exactly against nine category names. Any other value leaves
        // categoryFile null, which concatenates as the text null into the image path.
        if ( industryType.equals("リラク・ボディケア") ) {
            categoryFile = "list_cate_1_relax.png";
        } else if ( industryType.equals("ビューティ") ) {
            categoryFile = "list_cate_2_beauty.png";
        } else if ( industryType.equals("医療") ) {
            categoryFile = "list_cate_3_medi.png";
        } else if ( industryType.equals("趣味・教育") ) {
            categoryFile = "list_cate_4_edu.png";
        } else if ( industryType.equals("暮らし・生活") ) {
            categoryFile = "list_cate_5_life.png";
        } else if ( industryType.equals("グルメ") ) {
            categoryFile = "list_cate_6_meal.png";
        } else if ( industryType.equals("お出かけ・レジャー") ) {
            categoryFile = "list_cate_7_out.png";
        } else if ( industryType.equals("ショッピング") ) {
            categoryFile = "list_cate_8_shop.png";
        } else if ( industryType.equals("ビジネス") ) {
            categoryFile = "list_cate_9_business.png";
        }
        file = new File(AppPreferences.getInstance(context).getUrlCommon()
                +"wagamachi/" +categoryFile );
        category = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        holder.categoryImage.setImageBitmap(category);
        LinearLayout.LayoutParams lpCategory = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCategory.gravity = Gravity.BOTTOM|Gravity.LEFT;
        lpCategory.topMargin = 8*unitSize;
        holder.categoryImage.setLayoutParams(lpCategory);

        // 登録済みのショップは「開く」ボタンにする
        Bitmap button = null;
        Bitmap btnScroll = null;
        file = new File(AppPreferences.getInstance(context).getUrlCommon()
                +"wagamachi/btn_add.png" );
        // The add image is the default. It is swapped for the open image when this shop's code
        // appears in the saved list.
        button = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (openShops != null && !openShops.equals("")) {
            // The loop does not stop at a match, so duplicate saved codes just reload the same
            // open image.
            for (int i = 0; i < openShops.size(); i++ ) {
                if (shop.getShopCode().equals(openShops.get(i).getShopCode())) {
                    file = new File(AppPreferences.getInstance(context).getUrlCommon()
                            +"wagamachi/btn_open.png" );
                    button = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                }
            }
        }
        // The button is scaled after the add-or-open choice, so both images get the same factor.
        if (activity.getScrollY() != 1.0f) {
            btnScroll = CommonMethod.scaleBitmap(button, button.getWidth() * activity.getScrollY(),
                    button.getHeight() * activity.getScrollY());
            button = btnScroll;
        }
        holder.buttonImage.setImageBitmap(button);
        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.buttonImage.setLayoutParams(lpButton);
        holder.buttonImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Only the first tap gets through until loading is cleared in onCreateViewHolder.
                // The tap adds the shop code, bumps the activity's add counter, and reports an
                // event carrying the shop's app id.
                if (!loading) {
                    loading = true;
                    activity.addItemToList(shop.getShopCode());
                    activity.shopAddCount++;

                    Bundle bundle = new Bundle();
                    bundle.putInt("SHOP_ID", shop.getAppId());
                    activity.onAppEvent("ShopOmiseAdapter", "load_app_omise", bundle);
                }
            }
        });

        Bitmap line = null;
        Bitmap stretch = null;
        file = new File(AppPreferences.getInstance(context).getUrlCommonCommon()
                +"common/common_line.png");
        line = DensityImageLoader.loadBitmap(file.getAbsolutePath());

        if (activity.getScrollY() != 1.0f) {
            stretch = CommonMethod.scaleBitmap(line, activity.getZoomLevel(), line.getHeight());
            line = stretch;
        }
        holder.lineImage.setImageBitmap(line);

        LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 2*unitSize);
        lpLine.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(lpLine);

        // 最終行は下に余白を取る
        if (shops.size() == (position+1)) {
            LinearLayout.LayoutParams lpLineAt = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, 2*unitSize);
            lpLineAt.gravity = Gravity.BOTTOM;
            lpLineAt.bottomMargin = 120*unitSize;
            if (activity.getZoomLevel() <= 540) {
                lpLineAt.bottomMargin = 160*unitSize;
            } else if (activity.getZoomLevel() >= 1440) {
                lpLineAt.bottomMargin = 150*unitSize;
            }
            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(lpLineAt);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list given to the constructor, which must not be null.
        return shops.size();
    }

}
