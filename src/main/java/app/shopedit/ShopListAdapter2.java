package app.shopedit;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import app.model.AppConfig;
import app.model.ResourceListParser;
import app.model.ShopAppInfoParser;
import app.ui.NavigationButton;
import app.ui.NavigationButton.NavigationStyle;
import app.ui.NavigationButton.MoveType;
import app.swipe.SwipeRecyclerAdapter;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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

import java.io.File;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class ShopListAdapter2 extends SwipeRecyclerAdapter<ShopListAdapter2.ShopRowHolder> {

    private List<ShopAppInfoParser> shopList;
    private Context context;
    RootActivityImpl activity;

    Resources resources;
    DisplayMetrics displayMetrics;
    int dpUnit;
    int lineCount;
    List<ShopAppInfoParser> shops = null ;

    public ShopListAdapter2(List<ShopAppInfoParser> shopList) {
        this.shopList = shopList;
    }

    //スライドメニューに該当する項目があるかを調べる
    private boolean hasSlideMenuItem(String key, String appId)
    {
        // Returns false while the activity, its drawerController or the menu contents are missing,
        // or the row's app has no stored drawer (AppPreferences.getDrawer). The adapter's activity
        // is only set in onCreateViewHolder, so before that every key counts as absent.
        List<String> items = new Gson().fromJson(AppPreferences.getInstance(context).getDrawer(appId), new TypeToken<List<String>>(){}.getType());
        if(activity == null || activity.drawerController == null || activity.drawerController.getmSlideMenuContents() == null || items == null)
        {
            return false;
        }

        // A NavigationButton is built and configured as for the row's app (activity.appId) for each
        // menu file only to read its moveType, then the shown app's id is put back.
        // The scan stops at the first match, and a key other than the five listed never matches.
        String shownAppId = activity.appId;
        for (String filename : items) {
            NavigationButton nvBtn = new NavigationButton(this.context);
            activity.appId = appId;
            nvBtn.configureFull(filename , NavigationStyle.NAVIGATION_DRAWER, false);
            activity.appId = shownAppId;

            if(key.equals("STAMP") && nvBtn.moveType == MoveType.MOVE_STAMP)
            {
                return true;
            }
            else if(key.equals("HISTORY") && nvBtn.moveType == MoveType.MOVE_HISTORY)
            {
                return true;
            }
            else if(key.equals("NEWS") && nvBtn.moveType == MoveType.MOVE_NEWS)
            {
                return true;
            }
            else if(key.equals("COUPON") && nvBtn.moveType == MoveType.MOVE_COUPON)
            {
                return true;
            }
            else if(key.equals("TICKET") && nvBtn.moveType == MoveType.MOVE_TICKET)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSwipeLayoutId(int position) {
        return R.id.swipe_layout;
    }
    @Override
    public int getItemCount() {
        return shopList.size();
    }

    @Override
    public void onBindViewHolder(final ShopRowHolder holder, int position) {
        final  ShopAppInfoParser shopInfo = shopList.get(position);

        // One dp in pixels divided by scaleRatio, truncated to int. Every margin below is a
        // multiple of this unit, so if it truncates to 0 all those margins become 0. For example a
        // density of 2.0 with scaleRatio 1.5 gives (int)1.33 = 1.
        dpUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.scaleRatio);

        //外枠レイアウト([1])
        FrameLayout.LayoutParams frameRowParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(frameRowParam);

        //枠レイアウト(白背景)
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParam.gravity = Gravity.TOP;
        holder.shopFrame.setLayoutParams(frameParam);

        holder.shopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.myListShopWagamachiFragment.isCollapsed = true;
                activity.countA5++;

                Bundle params = new Bundle();
                params.putInt("SHOP_ID", shopInfo.getAppId());
                activity.loadFragment("", "load_app_omise", params);
            }
        });

        // The placeholder bitmap is loaded even when a remote image is used, because its scaled
        // width and height set the image view's width and the 90% target size of the download.
        Bitmap bmpImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png").getAbsolutePath());
        if (activity.getScaleFactor() != 1) {
            // Scaling is skipped at factor 1 to avoid making an identical copy. The loaded bitmap
            // is not null-checked, so a missing file fails here or at getWidth below.
            bmpImage = CommonMethod.scaleBitmap(bmpImage, bmpImage.getWidth() * activity.getScaleFactor(), bmpImage.getHeight() * activity.getScaleFactor());
        }
        //アイコンレイアウト
        FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams(bmpImage.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParam.gravity = Gravity.LEFT;
        imageParam.topMargin = dpUnit * 10;
        imageParam.leftMargin = dpUnit * 10;
        imageParam.bottomMargin = dpUnit * 10;
        holder.shopImage.setLayoutParams(imageParam);

        String url_id = String.valueOf(shopInfo.getImageId());
        // An imageId of 0 means there is no remote image, and the local placeholder is shown
        // instead.
        if (shopInfo.getImageId() != 0) {
            String id = AppConfig.getInstance().getUserId();
            String pass = AppConfig.getInstance().getUserPass();
            String imagePass = id + ":" + pass;

            // The credentials are sent as HTTP Basic auth: "id:pass" encoded as Base64 with
            // NO_WRAP, so no line break ends up inside the header value.
            String byteImagePass = Base64.encodeToString(imagePass.getBytes(), Base64.NO_WRAP); // Base64の設定
            String imageBaseUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getImageRequest();
            String imgUrl = imageBaseUrl + "id/" + url_id;

            LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + byteImagePass);
            GlideUrl dbViewUrl = new GlideUrl(imgUrl, headerBuilder.build());
            // The memory cache is skipped for these authenticated images. The override asks for
            // 90% of the placeholder size, so a 200x150 placeholder gives a 180x135 request.
            Glide.with(context).load(dbViewUrl).skipMemoryCache(true).
                    override((int) (bmpImage.getWidth() * 0.9), (int) (bmpImage.getHeight() * 0.9)).
                    into(holder.shopImage);

        } else {
            Glide.with(context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap(bmpImage);
        }

        //バッジレイアウト
        // B5待ち
        final Handler handler = new Handler();
        // The badge is filled in only after isB5Ready is true: the first check runs 500 ms after
        // binding, then it re-posts itself every 200 ms until then, with no limit on retries. Once
        // the row is recycled and rebound to another shop, an earlier callback stops without
        // writing to badgeText.
        holder.badgeShop = shopInfo;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.badgeShop != shopInfo) {
                    return;
                }
                if (activity.isB5Ready) {
                    String rowAppId = String.valueOf(shopInfo.getAppId());
                    String userId = AppPreferences.getInstance(context).getUserId(rowAppId); //app_id選択
                    final ResourceListParser resourceList = RootActivityImpl.cartManager.findByUserId(userId);

                    int totalCount = 0;
                    if (resourceList != null) {
                        // Each resource type counts toward the badge only when the slide menu has
                        // a matching entry, so counts for screens the user cannot reach stay out
                        // of the total.
                        if (resourceList.couponIds != null && hasSlideMenuItem("COUPON", rowAppId)) {
                            totalCount += resourceList.couponIds.size();
                        }
                        if (resourceList.newsIds != null && hasSlideMenuItem("NEWS", rowAppId)) {
                            totalCount += resourceList.newsIds.size();
                        }
                        if (resourceList.timelineIds != null && hasSlideMenuItem("HISTORY", rowAppId)) {
                            totalCount += resourceList.timelineIds.size();
                        }
                        // Stamps add at most 1 however many IDs there are, unlike the other types,
                        // which add their full list size. For example 3 coupons and 5 stamps give
                        // a badge of 4.
                        if (resourceList.stampIds != null && hasSlideMenuItem("STAMP", rowAppId)) {
                            if (resourceList.stampIds.size() > 0) {
                                totalCount += 1;
                            }
                        }
                        if (resourceList.ticketIds != null && hasSlideMenuItem("TICKET", rowAppId)) {
                            totalCount += resourceList.ticketIds.size();
                        }
                    }

                    //バッチポジション
                    float imgDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, resources.getDisplayMetrics());
                    int leftMargin =  (int)(imgDensity / activity.scaleRatio);

                    //バッチサイズ
                    int badgeWidthHeight =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics());

                    FrameLayout.LayoutParams badgeParams;
                    // Counts 0 to 9 get a fixed square badge, 25 dp divided by scaleRatio on each
                    // side. Counts of 10 or more get WRAP_CONTENT so the wider text still fits. A
                    // negative count also takes the WRAP_CONTENT branch.
                    if (0 <= totalCount && totalCount < 10) {
                        badgeParams = new FrameLayout.LayoutParams((int)(badgeWidthHeight / activity.scaleRatio),(int)(badgeWidthHeight / activity.scaleRatio));
                        badgeParams.gravity = Gravity.TOP | Gravity.LEFT;
                        badgeParams.leftMargin = leftMargin;
                        // The single-digit badge moves its margin for zoom levels of 1440 and
                        // above, while the multi-digit branch checks only for exactly 1440. Any
                        // other zoom level keeps the 90 dp left margin divided by scaleRatio.
                        if(activity.getZoomLevel() >= 1440)
                        {
                            badgeParams.leftMargin = dpUnit * 120;
                        }
                        else if(activity.getZoomLevel() == 768)
                        {
                            badgeParams.leftMargin = dpUnit * 94;
                        }
                        else if(activity.getZoomLevel() == 480)
                        {
                            badgeParams.leftMargin = dpUnit * 110;
                        }
                        holder.badgeText.setTextSize(13.0f * activity.getScaleFactor());
                        holder.badgeText.setLayoutParams(badgeParams);
                        holder.badgeText.setTextColor(Color.WHITE);

                    } else {
                        badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        badgeParams.gravity = Gravity.TOP | Gravity.LEFT;
                        badgeParams.leftMargin = leftMargin;
                        if(activity.getZoomLevel() == 1440)
                        {
                            badgeParams.leftMargin = dpUnit * 120;
                        }
                        else if(activity.getZoomLevel() == 768)
                        {
                            badgeParams.leftMargin = dpUnit * 94;
                        }
                        else if(activity.getZoomLevel() == 480)
                        {
                            badgeParams.leftMargin = dpUnit * 110;
                        }
                        holder.badgeText.setTextSize(12.0f * activity.getScaleFactor());
                        holder.badgeText.setLayoutParams(badgeParams);
                    }
                    holder.badgeText.setText(String.valueOf(totalCount));

                    // A zero badge is INVISIBLE rather than GONE, so it still takes up layout
                    // space and the text beside it does not shift.
                    if (totalCount == 0) {
                        holder.badgeText.setVisibility(View.INVISIBLE);
                    } else {
                        holder.badgeText.setVisibility(View.VISIBLE);
                    }

                    // Once the badge is drawn the runnable is not posted again; this removal
                    // clears any other pending copy of this same runnable on the handler.
                    handler.removeCallbacks(this);

                } else {
                    handler.postDelayed(this, 200);
                }
            }
        },500);

        //テキストレイアウト
        FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParam.leftMargin = dpUnit * 120;
        // The default text margin is 120 units. Specific zoom levels replace it: 1440 and above,
        // 768, 540 and 480 are matched exactly, and any other level keeps the default.
        if(activity.getZoomLevel() >= 1440)
        {
            textParam.leftMargin = dpUnit * 155;
        }
        else if(activity.getZoomLevel() == 768)
        {
            textParam.leftMargin = dpUnit * 127;
        }
        else if(activity.getZoomLevel() == 540)
        {
            textParam.leftMargin = dpUnit * 170;
        }

        else if(activity.getZoomLevel() == 480)
        {
            textParam.leftMargin = dpUnit * 150;
        }

        textParam.topMargin = dpUnit * 10;
        textParam.rightMargin = dpUnit * 10;
        textParam.bottomMargin = dpUnit * 10;

        holder.textFrame.setLayoutParams(textParam);

        //テキスト(店舗名)
        String text_name = shopInfo.getShopName();
        float f_size = 14;
        f_size *= activity.getScaleFactor();
        holder.detailText.setTextSize(f_size);
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34,34,34));
        holder.detailText.setText(text_name);
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams detailParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        holder.detailText.setLayoutParams(detailParam);

        holder.detailText.invalidate();

        //App名
        String app_name = shopInfo.getAppName();
        holder.appNameText.setText(app_name);
        f_size = 14;
        f_size *= activity.getScaleFactor();
        holder.appNameText.setTextSize(f_size);
        holder.appNameText.setTextColor(Color.rgb(131,131,131));
        holder.appNameText.setMaxLines(2);
        holder.appNameText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams appParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        appParam.topMargin = dpUnit * 40;
        // Zoom levels from 720 through 1080 inclusive use smaller top offsets here and for the
        // category icon, both in this pass and in the two-line adjustment below.
        if (activity.getZoomLevel() >= 720 && activity.getZoomLevel() <= 1080) {
            appParam.topMargin = dpUnit * 30;
        }

        holder.appNameText.setLayoutParams(appParam);

        //カテゴリーアイコンレイアウト
        String  iconName = null;
        String  componentName = shopInfo.getCategoryName();
        // An unrecognised category leaves iconName null, so the loaded path ends in "null". The
        // category name is not null-checked before equals.
        if (componentName.equals("リラク・ボディケア")) {
            iconName = "list_cate_1_relax.png";
        } else if (componentName.equals("ビューティ")) {
            iconName = "list_cate_2_beauty.png";
        } else if (componentName.equals("医療")) {
            iconName = "list_cate_3_medi.png";
        } else if (componentName.equals("趣味・教育")) {
            iconName = "list_cate_4_edu.png";
        } else if (componentName.equals("暮らし・生活")) {
            iconName = "list_cate_5_life.png";
        } else if (componentName.equals("グルメ")) {
            iconName = "list_cate_6_meal.png";
        } else if (componentName.equals("お出かけ・レジャー")) {
            iconName = "list_cate_7_out.png";
        } else if (componentName.equals("ショッピング")) {
            iconName = "list_cate_8_shop.png";
        } else if (componentName.equals("ビジネス")) {
            iconName = "list_cate_9_business.png";
        }
        String wagamachiCommonPath = AppPreferences.getInstance(this.context).getUrlCommon() + "wagamachi/";
        Bitmap bmpCategory = DensityImageLoader.loadBitmap(new File(wagamachiCommonPath + iconName).getAbsolutePath());
        holder.categoryImage.setImageBitmap(bmpCategory);
        FrameLayout.LayoutParams categoryParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryParam.topMargin = dpUnit * 85;
        if (activity.getZoomLevel() >= 720 && activity.getZoomLevel() <= 1080) {
            categoryParam.topMargin = dpUnit * 65;
        }
        categoryParam.bottomMargin = dpUnit * 10;
        categoryParam.gravity = Gravity.BOTTOM | Gravity.LEFT;

        holder.categoryImage.setLayoutParams(categoryParam);

        //スワイプレイアウト
        FrameLayout.LayoutParams swipeFrameParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        holder.swipeLayout.setLayoutParams(swipeFrameParam);

        //スワイプ内の枠レイアウト(削除ボタン背景)
        holder.deleteFrame.setBackgroundColor(Color.rgb(243,118,0));
        FrameLayout.LayoutParams deleteFrameParam = new FrameLayout.LayoutParams(
                100*dpUnit,
                ViewGroup.LayoutParams.MATCH_PARENT);

        holder.deleteFrame.setLayoutParams(deleteFrameParam);

        //削除ボタンイベント
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // confirm dialog
                String userId = AppPreferences.getInstance(context).getUserId(String.valueOf(shopInfo.getShopId())); //app_id選択
                String strTitle = resources.getString(R.string.dialog_confirm_title);
                // The member number shown in the dialog is looked up by the shop ID, not by the
                // app ID used for the badge.
                String strMsg =  resources.getString(R.string.app_delete_attention) + "\n" + "APP :" + shopInfo.getAppName() + "\n" + "モバイル会員番号 :" + userId;
                String yBtn = resources.getString(R.string.dialog_button_yes);
                String nBtn = resources.getString(R.string.dialog_button_cancel);
                activity.showPrimaryDialog(strTitle, strMsg, yBtn, nBtn, shopInfo);
                // The open swipe row is closed once the dialog has been requested; the actual
                // deletion is handed to the activity together with shopInfo.
                holder.swipeLayout.close();
            }
        });

        Bitmap bmpThumbnail = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.context).getUrlCommon() + "wagamachi/icon_list_delete.png").getAbsolutePath());
        if (activity.getScaleFactor() != 1) {
            bmpThumbnail = CommonMethod.scaleBitmap(bmpThumbnail ,bmpThumbnail.getWidth() * activity.getScaleFactor() ,bmpThumbnail.getHeight() * activity.getScaleFactor());
        }
        holder.deleteImage.setImageBitmap(bmpThumbnail);

        FrameLayout.LayoutParams smileBitmapPram = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        smileBitmapPram.gravity = Gravity.CENTER;
        holder.deleteImage.setLayoutParams(smileBitmapPram);

        //区切り線(グレー)
        holder.lineFrame.setBackgroundColor(Color.rgb(184,184,184));

        int lineHeight = 1;
        FrameLayout.LayoutParams frameParam1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
        frameParam1.gravity = Gravity.BOTTOM;
        holder.lineFrame.setLayoutParams(frameParam1);

        // 店舗名が2行の場合はApp名とカテゴリーアイコンを下げる
        holder.detailText.post(new Runnable() {
            @Override
            public void run() {
                // lineCount is an adapter field shared by all rows, so it only holds the value
                // from the most recently run post.
                lineCount = holder.detailText.getLineCount();
                if (lineCount == 2) {
                    FrameLayout.LayoutParams textpram = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textpram.topMargin = dpUnit * 55;
                    if (activity.getZoomLevel() >= 720 && activity.getZoomLevel() <= 1080) {
                        textpram.topMargin = dpUnit * 45;
                    }
                    holder.appNameText.setLayoutParams(textpram);

                    FrameLayout.LayoutParams imagePram = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imagePram.topMargin = dpUnit * 95;
                    if (activity.getZoomLevel() >= 720 && activity.getZoomLevel() <= 1080) {
                        imagePram.topMargin = dpUnit * 75;
                    }
                    imagePram.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    holder.categoryImage.setLayoutParams(imagePram);
                }
            }
        });

        // This must stay after all row views are set up, so the swipe item manager can apply the
        // open or closed state for this position.
        itemManager.bindView(holder.itemView, position);

    }


    @Override
    public ShopRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shop_my_list_row, parent, false);
        // Context, activity, resources and display metrics are captured when a holder is created,
        // and onBindViewHolder depends on them. The context must be a RootActivityImpl or the cast
        // fails.
        context = parent.getContext();

        activity = (RootActivityImpl) context;

        resources = context.getResources();
        displayMetrics = context.getResources().getDisplayMetrics();
        Gson gson = new Gson();
        String arrayList = AppPreferences.getInstance(context).getArrayShop();
        // The shop array stored in preferences is parsed again for every new holder and kept in
        // shops. Rows themselves are bound from shopList.
        shops = gson.fromJson(arrayList, new TypeToken<List<ShopAppInfoParser>>(){}.getType());

        return new ShopRowHolder(view);
    }

    /**
     * Caches the child views of one row from shop_my_list_row. The swipe layout ID must match
     * getSwipeLayoutId.
     */
    public class ShopRowHolder extends RecyclerView.ViewHolder {

        // row 枠
        public SwipeLayout swipeLayout;
        FrameLayout rowFrame;

        // list item
        FrameLayout shopFrame;
        TextView detailText,appNameText;
        FrameLayout textFrame;
        TextView badgeText;
        ImageView shopImage,categoryImage;
        ShopAppInfoParser badgeShop;
        FrameLayout lineFrame;
        // dark cell
        FrameLayout deleteFrame;
        ImageView deleteImage;

        public ShopRowHolder(View view) {
            super(view);
            rowFrame = (FrameLayout) view.findViewById(R.id.list_shop_frame_row);
            shopFrame = (FrameLayout) view.findViewById(R.id.list_shop_frame);

            textFrame = (FrameLayout) view.findViewById(R.id.frame_text);
            detailText = (TextView) view.findViewById(R.id.text_detail);
            appNameText = (TextView) view.findViewById(R.id.text_app_name);

            shopImage = (ImageView) view.findViewById(R.id.img_shop);
            badgeText = (TextView) view.findViewById(R.id.txt_badge);

            categoryImage = (ImageView) view.findViewById(R.id.img_category);

            lineFrame = (FrameLayout) view.findViewById(R.id.frame_line);

            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            deleteFrame = (FrameLayout) view.findViewById(R.id.frame_delete);
            deleteImage = (ImageView) view.findViewById(R.id.img_delete);
        }
    }
}
