/*
 * Binds a list of shop records into swipe-capable rows that show an icon, the shop name, the
 * address, the shop code, the distance from the activity's stored location, the company name, an
 * open button, a delete panel and an unread badge. onCreateViewHolder fills the shared context,
 * activity, resources and favourites fields that onBindViewHolder reads, so every bind depends on
 * at least one holder having been created first. Each bind computes a pixel unit from the
 * activity's scale, then lays out the lower elements by accumulating a running top margin in
 * currentTop. Posted Runnables correct some margins once text line counts are known, and a Handler
 * loop fills the badge after activity.badgeDataReady turns true. Row clicks build a Bundle and
 * pass it to activity.onAppEvent, with the shared clickLocked flag blocking a second click while
 * one is being handled.
 */
package app.shopedit;

import app.model.AppConfig;
import app.model.OmiseShopRecord;
import app.model.ResourceListParser;
import app.ui.DrawerMenuView;
import app.ui.NavigationButton;
import app.ui.NavigationButton.MoveType;
import app.ui.NavigationButton.NavigationStyle;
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

import java.io.File;
import java.util.List;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import com.bumptech.glide.Glide;

/**
 * Each row is positioned entirely from code through new LayoutParams, and the final step of every
 * bind registers the row with the swipe library's item manager.
 */
public class FavouriteShopAdapter2 extends RecyclerSwipeAdapter<FavouriteShopAdapter2.ShopViewHolder> {

    /**
     * Stays null until the first onCreateViewHolder, which sets it from the parent's context.
     */
    protected Context context;
    /**
     * The same context cast to RootActivityImpl; it supplies the scale values, location, flags and
     * event entry points used throughout binding.
     */
    RootActivityImpl activity;
    /**
     * Read by position in getItemCount and onBindViewHolder, so it must be non-null; it is held by
     * reference, not copied.
     */
    private List<OmiseShopRecord> shops; // OmiseShopRecords オブジェクトをリストとして受け取る
    /**
     * Used for the address line spacing and for the delete dialog strings.
     */
    private Resources resources;
    /**
     * Used only to turn 1 dip into pixels when itemMargin is computed.
     */
    DisplayMetrics displayMetrics;
    /**
     * Re-parsed from the preferences JSON on each onCreateViewHolder; null when the stored string
     * is null or empty, in which case the click handlers leave REGISTER false.
     */
    List<OmiseShopRecord> favourites = null;
    /**
     * Shared by every row, so while any handler is running, clicks on all rows are ignored until
     * that handler resets the flag.
     */
    public boolean clickLocked = false; //タブ連打をさせない

    /**
     * Running top margin in pixels for the lower part of the row; every bind sets it again before
     * reading it, so its value between binds carries no meaning.
     */
    int currentTop = 0;
    /**
     * Base pixel unit for the whole row, recomputed at the start of each bind; every margin and
     * padding is a multiple of it.
     */
    int itemMargin;
    /**
     * コンストラクタ
     * @param list OmiseShopRecords オブジェクトをリストとして渡す
     */
    public FavouriteShopAdapter2(List<OmiseShopRecord> list) {
        shops = list;
    }

    /**
     * Tells whether the drawer configured for appId contains an entry of the given badge category.
     * It returns false when the activity, its drawer controller or the slide menu contents are
     * null, or when the stored JSON parses to null. Otherwise it builds a NavigationButton for
     * each entry and returns true at the first matching moveType: STAMP matches MOVE_STAMP or
     * MOVE_M3M, NEWS matches MOVE_NEWS or MOVE_M5M, and HISTORY, COUPON and TICKET each match a
     * single type. An unknown badgeType gives false.
     */
    private boolean hasBadgeCategory(String badgeType, String appId) {
        if (activity == null) {
            return false;
        }
        DrawerMenuView drawerController = activity.drawerController;
        if (drawerController == null || drawerController.getmSlideMenuContents() == null) {
            return false;
        }
        // The drawer setting is a JSON array of strings; Gson returns null for a null or empty
        // string, which the check below turns into false.
        String drawer = AppPreferences.getInstance(context).getDrawer(appId);
        List<String> drawerList = new Gson().fromJson(drawer, new TypeToken<List<String>>() {
        }.getType());
        if (drawerList == null) {
            return false;
        }
        // Each NavigationButton item is configured as for this app (activity.appId), then the shown app's id is put back.
        String shownAppId = activity.appId;
        for (String s : drawerList) {
            // When the application context is null, every entry is skipped and the method ends
            // with false.
            if (context.getApplicationContext() == null) {
                continue;
            }
            // The JSON is parsed and the buttons are rebuilt on every call, and the badge step
            // calls this once for each category whose id list is present, so one refresh can
            // repeat the work up to five times.
            NavigationButton item = new NavigationButton(context);
            activity.appId = appId;
            item.configureFull(s, NavigationStyle.NAVIGATION_DRAWER, false);
            activity.appId = shownAppId;
            // badgeType must be non-null, since equals is called on it.
            if (badgeType.equals("STAMP")
                && (item.moveType == MoveType.MOVE_STAMP
                || item.moveType == MoveType.MOVE_M3M)) {
                return true;
            }
            if (badgeType.equals("HISTORY") && item.moveType == MoveType.MOVE_HISTORY) {
                return true;
            }
            if (badgeType.equals("NEWS")
                && (item.moveType == MoveType.MOVE_NEWS || item.moveType == MoveType.MOVE_M5M)) {
                return true;
            }
            if (badgeType.equals("COUPON") && item.moveType == MoveType.MOVE_COUPON) {
                return true;
            }
            if (badgeType.equals("TICKET") && item.moveType == MoveType.MOVE_TICKET) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The swipe library looks up the swipe container by this id, which is the same for every
        // position.
        return R.id.swipe_layout;
    }

    @Override
    public int getItemCount() {
        // shops must be non-null, or both this method and binding fail.
        return shops.size();
    }

    /**
     * Rebinds every view of a reused holder, replacing its layout params, text, images and
     * listeners. The order of the blocks matters for currentTop: the name block sets it, it is
     * then reset, the address, shop code and distance blocks advance it, and the open button and
     * company name read the final value.
     */
    @Override
    public void onBindViewHolder(final ShopViewHolder holder, int position) {
        final OmiseShopRecord shop = shops.get(position); // リストから現在の OmiseShopRecords を取得

        // One dip in pixels, multiplied by getScrollY() and divided by scaleBase, then truncated;
        // for example a density of 3 with scrollY equal to scaleBase gives 3 px, so the 5-unit top
        // margin below becomes 15 px.
        itemMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScrollY() / activity.scaleBase);

        FrameLayout.LayoutParams frame_row_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        holder.frameRow.setLayoutParams(frame_row_params);

        FrameLayout.LayoutParams frame_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frame_params.topMargin = 5 * itemMargin;

        holder.frameShop.setLayoutParams(frame_params);
        // Opens the shop details: the Bundle carries the record, its code and app id, and
        // REGISTER, which tells whether the shop is among the stored favourites.
        holder.frameShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickLocked) {
                    return;
                }
                clickLocked = true;
                Bundle arguments = new Bundle();
                arguments.putSerializable("SHOP", shop);
                arguments.putBoolean("REGISTER", false);
                arguments.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                arguments.putInt("APP_ID", shop.getAppId());

                // REGISTER starts false and becomes true when any favourite has an equal shop
                // code; the loop runs on after a match, which only puts true again.
                // shop.getShopCode() must be non-null, since equals is called on it.
                if (favourites!= null && !favourites.equals("")) {
                    for (int p = 0; p < favourites.size(); p++) {
                        String code = shop.getShopCode();
                        String favouritesCode = favourites.get(p).getShopCode();
                        if (code.equals(favouritesCode)) {
                            arguments.putBoolean("REGISTER", true);
                        }
                    }
                }
                //店舗詳細画面に移動
                RootActivityImpl root = (RootActivityImpl) activity;
                root.onAppEvent("FavouriteShopAdapter", "move_shop_details",arguments);
                // Reset after onAppEvent returns, so later clicks on any row are accepted again.
                clickLocked = false;
            }
        });


        /*---------画像表示-----------*/
        FrameLayout.LayoutParams frame_icon_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frame_icon_params.gravity = Gravity.LEFT;
        // The icon frame gets 10 units of margin on the left and right and 5 units on the top and
        // bottom.
        frame_icon_params.setMargins(itemMargin * 10, itemMargin * 5, itemMargin * 10, itemMargin * 5);
        holder.frameIcon.setLayoutParams(frame_icon_params);

        // Placeholder shown when the shop has no icon URL; it is read as a local file under the
        // common path, and the result must be non-null because its size is read next.
        String file_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png";
        File file = new File(file_path);
        Bitmap bmp = DensityImageLoader.loadBitmap(file.getAbsolutePath());

        //オリジナルの大きさ
        int bitmapWidth = bmp.getWidth();
        int bitmapHeight = bmp.getHeight();
        // 指定サイズ
        float picture_width = bitmapWidth;
        float picture_height = bitmapHeight;

        // The same scaling pattern is repeated for every image in the row: each side is multiplied
        // by getScrollY(), so a 100 x 60 bitmap with scrollY 1.5 becomes 150 x 90, and no scaling
        // is done at exactly 1.
        if (activity.getScrollY() != 1) {
            picture_width = bitmapWidth * activity.getScrollY();
            picture_height = bitmapHeight * activity.getScrollY();

            bmp = CommonMethod.scaleBitmap(bmp, picture_width, picture_height);
        }

        FrameLayout.LayoutParams img_shop_params = new
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        img_shop_params.gravity = Gravity.CENTER;

        holder.imgShop.setLayoutParams(img_shop_params);

        // getAppIcon() must be non-null; an empty string selects the placeholder branch.
        if (!shop.getAppIcon().equals("")) {
            // Basic認証ヘッダ付きのURLを作成
            String userPass = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
            String base64EncodedCredentials = Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
            String url = shop.getAppIcon();

            LazyHeaders.Builder httpHeader = new LazyHeaders.Builder()
                    .addHeader("Authorization", "Basic " + base64EncodedCredentials);

            GlideUrl authUrl = new GlideUrl(url, httpHeader.build());

            //アイコン画像を表示
            Glide.with(this.context)
                    .load(authUrl)
                    .skipMemoryCache(true)
                    .override((int) (activity.getZoomLevel() * 0.24),
                            (int) (activity.getZoomLevel() * 0.24))
                    .into(holder.imgShop);
        } else {
            // Clearing first cancels any Glide request left over from an earlier bind of this
            // recycled holder, so a late remote icon cannot replace the placeholder.
            Glide.with(this.context).clear(holder.imgShop);
            holder.imgShop.setImageBitmap(bmp);
        }

        // Same handling as the frame click, so tapping the icon also opens the shop details.
        holder.imgShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickLocked) {
                    return;
                }
                clickLocked = true;
                Bundle arguments = new Bundle();
                arguments.putSerializable("SHOP", shop);
                arguments.putBoolean("REGISTER", false);
                arguments.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                arguments.putInt("APP_ID", shop.getAppId());

                if (favourites!= null && !favourites.equals("")) {
                    for (int p = 0; p < favourites.size(); p++) {
                        String code = shop.getShopCode();
                        String favouritesCode = favourites.get(p).getShopCode();
                        if (code.equals(favouritesCode)) {
                            arguments.putBoolean("REGISTER", true);
                        }
                    }
                }
                //店舗詳細画面に移動
                RootActivityImpl root = (RootActivityImpl) activity;
                root.onAppEvent("FavouriteShopAdapter", "move_shop_details",arguments);
                clickLocked = false;
            }
        });

        // The badge waits until activity.badgeDataReady. The first check comes after 500 ms, and
        // the Runnable then re-posts itself every 200 ms until the data is ready. Once the holder
        // is rebound to another shop, an earlier callback stops without writing to the row.
        holder.badgeShop = shop;
        // A Handler created with no argument uses the current thread's looper, so the badge
        // Runnable runs on the thread that binds the rows.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (holder.badgeShop != shop) {
                    return;
                }
                if (activity.badgeDataReady) {
                    // The stored user id for this shop's app selects the cart manager's resource
                    // lists; a null result gives a count of zero.
                    String userId = AppPreferences.getInstance(context).getUserId(String.valueOf(shop.getAppId()));
                    int listRecords;
                    int couponCount = 0;
                    int newsCount = 0;
                    int historyCount = 0;
                    int stampCount = 0;
                    int ticketCount = 0;
                    ResourceListParser resources;

                    final String appId = String.valueOf(shop.getAppId());
                    resources = RootActivityImpl.cartManager.findByUserId(userId);

                    if (resources != null) {
                        // The badge is the sum over the categories that are both present in the
                        // resources and shown in that app's drawer. For example, 2 coupon ids, 3
                        // news ids, 5 stamp ids, and no history or ticket lists give 2 + 3 + 1 =
                        // 6.
                        if (resources.couponIds!=null && hasBadgeCategory("COUPON", appId)) {
                            couponCount = resources.couponIds.size();
                            listRecords = couponCount;
                        } else {
                            listRecords = 0;
                        }

                        if (resources.newsIds!=null && hasBadgeCategory("NEWS", appId)) {
                            newsCount = resources.newsIds.size();
                            listRecords += newsCount;
                        }

                        if (resources.timelineIds!=null && hasBadgeCategory("HISTORY", appId)) {
                            historyCount = resources.timelineIds.size();
                            listRecords += historyCount;
                        }

                        // Stamps add at most 1 however many stamp ids exist, and nothing when the
                        // list is empty.
                        if (resources.stampIds!=null && hasBadgeCategory("STAMP", appId)
                                && resources.stampIds.size() > 0) {
                            stampCount = 1;
                            listRecords += stampCount;
                        }

                        if (resources.ticketIds!=null && hasBadgeCategory("TICKET", appId)) {
                            ticketCount = resources.ticketIds.size();
                            listRecords += ticketCount;
                        }
                    } else {
                        listRecords = 0;
                    }
                    /*---------バッジ表示-----------*/
                    int basis_zoom;
                    basis_zoom = 18;

                    // Font size is 18 times getScrollY(), truncated, and setTextSize takes it in
                    // sp; a scrollY of 1.2 gives 21.
                    int detail_font_size = (int) (activity.getScrollY() * basis_zoom);
                    holder.textBadge.setTextSize(detail_font_size);
                    FrameLayout.LayoutParams badge_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    badge_params.gravity = Gravity.END | Gravity.TOP;
                    holder.textBadge.setLayoutParams(badge_params);
                    holder.textBadge.setPadding(9 * itemMargin, 2 * itemMargin, 9 * itemMargin, 2 * itemMargin);

                    holder.textBadge.setTextColor(Color.WHITE);
                    String count = String.valueOf(listRecords);
                    holder.textBadge.setText(count);

                    // For one-digit counts the icon gets 4 units of right margin and 2 of top
                    // margin; for 10 or more it gets 6 and 3, and the badge loses its vertical
                    // padding. These params replace the centered ones set earlier in the bind.
                    if (listRecords > 0 && listRecords < 10) {
                        FrameLayout.LayoutParams img_params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        img_params.rightMargin = 4 * itemMargin;
                        img_params.topMargin = 2 * itemMargin;
                        holder.imgShop.setLayoutParams(img_params);
                    } else if (listRecords >= 10) {
                        FrameLayout.LayoutParams img_params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        img_params.rightMargin = 6 * itemMargin;
                        img_params.topMargin = 3 * itemMargin;
                        holder.textBadge.setPadding(6 * itemMargin, 0 * itemMargin, 6 * itemMargin, 0 * itemMargin);
                        holder.imgShop.setLayoutParams(img_params);
                    }

                    // A zero count uses INVISIBLE rather than GONE, so the badge keeps its space
                    // in the layout.
                    if (listRecords != 0) {
                        holder.textBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.textBadge.setVisibility(View.INVISIBLE);
                    }

                    // The loop ends here because nothing posts the Runnable again; the call also
                    // drops any pending post of this same Runnable.
                    handler.removeCallbacks(this);
                } else {
                    // Polling goes on every 200 ms for as long as the holder still shows this shop
                    // and the data is not ready.
                    handler.postDelayed(this,200);
                }

            }
        }, 500);

        FrameLayout.LayoutParams frame_text_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text starts to the right of the icon: the icon size plus 20 units, for example 259 +
        // 60 = 319 px at zoom 1080 with a 3 px unit.
        frame_text_params.leftMargin = (int)(activity.getZoomLevel() * 0.24) + 20 * itemMargin;

        holder.frameText.setLayoutParams(frame_text_params);

        /*---------詳細表示-----------*/
        String detail = shop.getShopName();
        // The name is 14 times getScrollY() in sp, bold, and limited to two lines with an ellipsis
        // at the end.
        int basis_zoom = 14;
        int detail_font_size = (int) (activity.getScrollY() * basis_zoom);
        holder.textDetail.setTextSize(detail_font_size);
        holder.textDetail.setTypeface(null, Typeface.BOLD);
        holder.textDetail.setTextColor(Color.rgb(34, 34, 34));
        holder.textDetail.setText(detail);
        holder.textDetail.setMaxLines(2);
        holder.textDetail.setEllipsize(TextUtils.TruncateAt.END);

        FrameLayout.LayoutParams tv_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        tv_params.topMargin = 10 * itemMargin;
        // currentTop starts at 10 units, the name's own top margin.
        currentTop = tv_params.topMargin;

        holder.textDetail.setLayoutParams(tv_params);
        holder.textDetail.invalidate();

        //２行の場合はスペースを広げる
        holder.textDetail.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = holder.textDetail.getLineCount();
                if (lineCount == 2) {
                    FrameLayout.LayoutParams frame_bottom_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    int spaceCount = activity.getZoomLevel() >= 1440 ? 20 : 10;
                    int font_size = 14;
                    frame_bottom_params.topMargin = spaceCount * itemMargin + lineCount * font_size * itemMargin;
                    holder.frameBottom.setLayoutParams(frame_bottom_params);
                }
            }
        });

        FrameLayout.LayoutParams frame_bottom_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Default for a one-line name: the current top plus 4 percent of the zoom level, for
        // example 30 + 43 = 73 px. The posted Runnable above runs later and overrides this for
        // two-line names.
        frame_bottom_params.topMargin = currentTop += (int)(activity.getZoomLevel() * 0.04);
        holder.frameBottom.setLayoutParams(frame_bottom_params);

        // The blocks that follow count again from 5 units; the value computed above is used only
        // for frameBottom.
        currentTop = itemMargin * 5;

        /*---------アドレス表示-----------*/
        String address = shop.getAddress();

        basis_zoom = 11;
        // The address is 11 times getScrollY() in sp, with 1.2 dip of extra line spacing and a
        // spacing multiplier of 1.
        detail_font_size = (int) (activity.getScrollY() * basis_zoom);
        holder.textAddress.setTextSize(detail_font_size);
        holder.textAddress.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, this.resources.getDisplayMetrics()), 1);

        holder.textAddress.setTypeface(null, Typeface.NORMAL);
        holder.textAddress.setTextColor(Color.rgb(34, 34, 34));
        holder.textAddress.setText(address);
        holder.textAddress.setMaxLines(2);
        // The right padding of 6 units keeps the ellipsis clear of the row edge.
        holder.textAddress.setPadding(0, 0, 6 * itemMargin, 0);
        holder.textAddress.setEllipsize(TextUtils.TruncateAt.END);

        FrameLayout.LayoutParams address_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        address_params.topMargin = currentTop;

        holder.textAddress.setLayoutParams(address_params);
        holder.textAddress.invalidate(); //行数算出のため

        // The shop code frame sits 4.5 percent of the zoom level below the address top, for
        // example 15 + 48 = 63 px at zoom 1080 with a 3 px unit.
        currentTop += (int)(activity.getZoomLevel() * 0.045);

        FrameLayout.LayoutParams shopcode_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        shopcode_params.topMargin = currentTop;

        holder.frameShopCode.setLayoutParams(shopcode_params);
        //住所が２行の場合は位置を下げる
        holder.frameShopCode.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = holder.textAddress.getLineCount();
                if (lineCount == 2) {
                    FrameLayout.LayoutParams frame_shopcode_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    frame_shopcode_params.topMargin = (int) (activity.getZoomLevel() * 0.1);
                    holder.frameShopCode.setLayoutParams(frame_shopcode_params);
                }
            }
        });

        /*---------ショップコード画像表示-----------*/
        file_path = AppPreferences.getInstance(this.context).getUrlCommon() + "omiseapp/shopcode-ttl_ver3.png";
        File shopcode = new File(file_path);

        // When hasRemoteData is true, the title image comes from the other folder; either file
        // must load to a non-null bitmap.
        if (activity.hasRemoteData) {
            file_path = AppPreferences.getInstance(this.context).getUrlCommon() + "ofurosearch/shopcode-ttl.png";
            shopcode = new File(file_path);
        }
        Bitmap sharedShopcode = DensityImageLoader.loadBitmap(shopcode.getAbsolutePath());

        //オリジナルの大きさ
        bitmapWidth = sharedShopcode.getWidth();
        bitmapHeight = sharedShopcode.getHeight();
        // 指定サイズ
        picture_width = bitmapWidth;
        picture_height = bitmapHeight;

        if (activity.getScrollY() != 1) {
            picture_width = bitmapWidth * activity.getScrollY();
            picture_height = bitmapHeight * activity.getScrollY();

            sharedShopcode = CommonMethod.scaleBitmap(sharedShopcode, picture_width, picture_height);
        }

        holder.imgShopCode.setImageBitmap(sharedShopcode);

        FrameLayout.LayoutParams frame_shopcode_img_params = new
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.imgShopCode.setLayoutParams(frame_shopcode_img_params);

        //ここからショップコードのテキスト設定
        String shopCode = String.valueOf(shop.getShopCode());
        // The leading space separates the code from the title image.
        holder.textShopCode.setText(" " + shopCode);
        // The code's colour depends on hasRemoteData, which selects the second colour.
        holder.textShopCode.setTextColor(Color.rgb(53, 141, 174));

        if (activity.hasRemoteData) {
            holder.textShopCode.setTextColor(Color.rgb(58, 88, 138));
        }
        basis_zoom = 13;

        detail_font_size = (int) (activity.getScrollY() * basis_zoom);
        holder.textShopCode.setTextSize(detail_font_size);
        holder.textShopCode.setTypeface(Typeface.DEFAULT_BOLD);

        FrameLayout.LayoutParams shopcode_tv_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // The code text begins just after the scaled title image, plus 3 units.
        shopcode_tv_params.leftMargin = sharedShopcode.getWidth() + 3 * itemMargin;

        holder.textShopCode.setLayoutParams(shopcode_tv_params);

        // Advanced by the scaled title height plus 5 units, so the distance frame lands below the
        // shop code.
        currentTop += sharedShopcode.getHeight() + 5 * itemMargin;

        FrameLayout.LayoutParams shopDistance_params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        shopDistance_params.topMargin = currentTop;

        holder.frameShopDistance.setLayoutParams(shopDistance_params);
        //住所が２行の場合は位置を下げる
        holder.frameShopDistance.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = holder.textAddress.getLineCount();
                if (lineCount == 2) {
                    FrameLayout.LayoutParams frame_shopDistance_params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    frame_shopDistance_params.topMargin = activity.getZoomLevel() >= 1080 ? (int) (activity.getZoomLevel() * 0.155) : (int) (activity.getZoomLevel() * 0.15);                    holder.frameShopDistance.setLayoutParams(frame_shopDistance_params);
                }
            }
        });

        /*---------距離画像表示-----------*/
        file_path = AppPreferences.getInstance(this.context).getUrlCommon() + "omiseapp/distance-ttl.png";
        File distance = new File(file_path);

        if (activity.hasRemoteData) {
            file_path = AppPreferences.getInstance(this.context).getUrlCommon() + "ofurosearch/distance-ttl.png";
            distance = new File(file_path);
        }

        Bitmap sharedDistance = DensityImageLoader.loadBitmap(distance.getAbsolutePath());

        //オリジナルの大きさ
        bitmapWidth = sharedDistance.getWidth();
        bitmapHeight = sharedDistance.getHeight();
        // 指定サイズ
        picture_width = bitmapWidth;
        picture_height = bitmapHeight;

        if (activity.getScrollY() != 1) {
            picture_width = bitmapWidth * activity.getScrollY();
            picture_height = bitmapHeight * activity.getScrollY();

            sharedDistance = CommonMethod.scaleBitmap(sharedDistance, picture_width, picture_height);
        }
        holder.imgShopDistance.setImageBitmap(sharedDistance);

        FrameLayout.LayoutParams frame_distance_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        holder.imgShopDistance.setLayoutParams(frame_distance_params);
        //ここから距離のテキスト設定
        double distanceResult ;
        float[] results = new float[1]; // 距離 [m]
        // distanceBetween writes the ellipsoidal distance in meters from the activity's stored
        // position to the shop into results[0].
        Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), results);
        distanceResult = results[0]; // mで取得

        String distanceDisplay;

        // Below 1000 m it shows whole meters, otherwise kilometers to two decimals, both with the
        // default locale's grouping; 1500 gives 1.50 km. The test comes before rounding, so 999.6
        // shows as 1,000 m.
        if (distanceResult < 1000) {
            distanceDisplay = String.format("%,.0f", distanceResult).toString();
            distanceDisplay = "&nbsp;<b>"+distanceDisplay+"</b>m";
        } else{

            distanceDisplay = String.format("%,.2f", distanceResult / 1000).toString();
            distanceDisplay = "&nbsp;<b>"+distanceDisplay+"</b>km";
        }

        // Html.fromHtml turns the markup into a non-breaking space and a bold number.
        holder.textDistance.setText(Html.fromHtml(distanceDisplay));

        if (!activity.hasCachedTab) {
            holder.textDistance.setTypeface(Typeface.DEFAULT_BOLD);
        }

        // hasSyncedData or hasCachedTab takes precedence over hasRemoteData; with none of them
        // set, the colour is left as it was.
        if (activity.hasSyncedData || activity.hasCachedTab) {
            holder.textDistance.setTextColor(Color.rgb(235, 104, 104));
        } else if (activity.hasRemoteData){
            holder.textDistance.setTextColor(Color.rgb(242, 31, 2));
        }

        basis_zoom = 13;
        detail_font_size = (int) (activity.getScrollY() * basis_zoom);
        holder.textDistance.setTextSize(detail_font_size);

        FrameLayout.LayoutParams distance_tv_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        distance_tv_params.leftMargin = sharedDistance.getWidth() + 3 * itemMargin;
        holder.textDistance.setLayoutParams(distance_tv_params);

        // Advanced again by the scaled distance title height plus 5 units; this is the final value
        // used by the button and the company name.
        currentTop += sharedDistance.getHeight() + 5 * itemMargin;

        /*---------ボタン画像表示-----------*/
        String name = "btn_open.png";

        file_path = AppPreferences.getInstance(this.context).getUrlCommon() + "omiseapp/" + name;
        File btnOpen = new File(file_path);

        Bitmap shareOpen = DensityImageLoader.loadBitmap(btnOpen.getAbsolutePath());

        //オリジナルの大きさ
        bitmapWidth = shareOpen.getWidth();
        bitmapHeight = shareOpen.getHeight();
        // 指定サイズ
        picture_width = bitmapWidth;
        picture_height = bitmapHeight;

        if (activity.getScrollY() != 1) {
            picture_width = bitmapWidth * activity.getScrollY();
            picture_height = bitmapHeight * activity.getScrollY();

            shareOpen = CommonMethod.scaleBitmap(shareOpen, picture_width, picture_height);
        }

        holder.imgButton.setImageBitmap(shareOpen);

        FrameLayout.LayoutParams frame_button_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The button is right-aligned with 10 units of margin, and its top is raised by 4.5
        // percent of the zoom level from the final currentTop.
        frame_button_params.topMargin = currentTop - (int) (activity.getZoomLevel() * 0.045);
        frame_button_params.gravity = Gravity.RIGHT;
        frame_button_params.rightMargin = 10 * itemMargin;

        holder.imgButton.setLayoutParams(frame_button_params);

        //ボタンが押されたとき
        holder.imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickLocked) {
                    return;
                }
                clickLocked = true;
                activity.storeCartEntry(shop.getId(), String.valueOf(shop.getShopCode()));

                //アプリオミセトップ画面へ遷移
                activity.omiseLaunchCount++;
                Bundle arguments = new Bundle();
                // The SHOP_ID key carries the app id, not getId().
                arguments.putInt("SHOP_ID", shop.getAppId());
                RootActivityImpl root = (RootActivityImpl) activity;
                root.onAppEvent("FavouriteShopOmiseSearchAdapter", "load_app_omise",arguments);
                clickLocked = false;
            }
        });

        //ここから商号のテキスト設定
        String category = shop.getCompanyName();
        holder.textCategory.setText(category);

        basis_zoom = 10;

        detail_font_size = (int) (activity.getScrollY() * basis_zoom);
        holder.textCategory.setTextSize(detail_font_size);
        holder.textCategory.setTextColor(Color.rgb(171, 171, 171));
        FrameLayout.LayoutParams category_tv_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        category_tv_params.topMargin = currentTop;
        // The right margin equals the button width plus 6 units, which keeps the name from running
        // under the open button.
        category_tv_params.rightMargin = shareOpen.getWidth() + 6 * itemMargin;
        holder.textCategory.setLayoutParams(category_tv_params);
        //住所が２行の場合は位置を下げる
        holder.textCategory.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = holder.textAddress.getLineCount();
                if (lineCount == 2) {
                    FrameLayout.LayoutParams frame_textCategory_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    frame_textCategory_params.topMargin = (int) (activity.getZoomLevel() * 0.21);
                    holder.textCategory.setLayoutParams(frame_textCategory_params);
                }
            }
        });

        holder.imgButton.setVisibility(View.VISIBLE);

        //ゴミ箱ボタン
        FrameLayout.LayoutParams frame_params_sl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The swipe container fills the row so that the delete panel covers its full height.
        holder.swipeLayout.setLayoutParams(frame_params_sl);

        //　swipeを無効にする
        holder.swipeLayout.setSwipeEnabled(false);

        holder.frameDelete.setBackgroundColor(Color.rgb(235, 104, 104));

        // The delete panel is 100 units wide and spans the row's height.
        FrameLayout.LayoutParams frame_delete_params = new FrameLayout.LayoutParams(100 * itemMargin, FrameLayout.LayoutParams.MATCH_PARENT);

        holder.frameDelete.setLayoutParams(frame_delete_params);

        // Shows a confirmation dialog with the shop name and the stored member number for its app,
        // then hands the shop record to showTertiaryDialog and closes the swipe layout.
        // clickLocked does not guard this handler.
        holder.frameDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String mobile_number = AppPreferences.getInstance(FavouriteShopAdapter2.this.context).getUserId(String.valueOf(shop.getAppId()));

                String titleText = resources.getString(R.string.dialog_confirm_title);
                String messageText = resources.getString(R.string.app_delete_attention)+"\nAPP :"+
                    shop.getShopName()+"\nモバイル会員番号 :"+mobile_number;
                String posText = resources.getString(R.string.dialog_button_yes);
                String negaText = resources.getString(R.string.dialog_button_cancel);
                activity.showTertiaryDialog(titleText,messageText,posText,negaText, shop);
                holder.swipeLayout.close();
            }
        });

        file_path = AppPreferences.getInstance(this.context).getUrlCommon() + "omiseapp/icon_list_delete.png";
        File btnDelete = new File(file_path);

        Bitmap shareDelete = DensityImageLoader.loadBitmap(btnDelete.getAbsolutePath());

        //オリジナルの大きさ
        bitmapWidth = shareDelete.getWidth();
        bitmapHeight = shareDelete.getHeight();
        // 指定サイズ
        picture_width = bitmapWidth;
        picture_height = bitmapHeight;

        if (activity.getScrollY() != 1) {
            picture_width = bitmapWidth * activity.getScrollY();
            picture_height = bitmapHeight * activity.getScrollY();

            shareDelete = CommonMethod.scaleBitmap(shareDelete, picture_width, picture_height);
        }

        holder.imgDelete.setImageBitmap(shareDelete);

        FrameLayout.LayoutParams imgDlete_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        imgDlete_params.gravity = Gravity.CENTER;

        holder.imgDelete.setLayoutParams(imgDlete_params);
        // The divider image comes from the common-common path rather than the common path used by
        // the other row images.
        file_path = AppPreferences.getInstance(this.context).getUrlCommonCommon() + "common/common_dot_line.png";
        File line = new File(file_path);

        Bitmap img_line = DensityImageLoader.loadBitmap(line.getAbsolutePath());

        //オリジナルの大きさ
        bitmapWidth = img_line.getWidth();
        bitmapHeight = img_line.getHeight();
        // 指定サイズ
        picture_width = bitmapWidth;
        picture_height = bitmapHeight;

        // Unlike the other images, the divider is stretched to the zoom level's width while its
        // height stays the same; FIT_XY then fits it into a view 2 units tall at the bottom of the
        // row.
        if (activity.getScrollY() != 1) {
            picture_width = activity.getZoomLevel();
            picture_height = bitmapHeight;

            img_line = CommonMethod.scaleBitmap(img_line, picture_width, picture_height);
        }

        holder.imgLine.setImageBitmap(img_line);
        FrameLayout.LayoutParams img_line_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                2 * itemMargin);
        img_line_params.gravity = Gravity.BOTTOM;
        holder.imgLine.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.imgLine.setLayoutParams(img_line_params);

        // Lets the swipe library's item manager track this row's swipe state for this position; it
        // runs after all views are set.
        mItemManger.bindView(holder.itemView, position);
    }

    /**
     * Inflates a row and, on every call, refreshes the shared fields that binding reads: context,
     * activity, resources, display metrics and favourites, re-parsed from preferences. It also
     * resets clickLocked. The cast fails with ClassCastException when the parent's context is not
     * a RootActivityImpl.
     */
    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // レイアウトXMLを読み込んで、ViewHolder のコンストラクタへ渡す
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_favourite_list_row, parent, false);
        context = parent.getContext();
        activity = (RootActivityImpl) context;
        resources = context.getResources();
        displayMetrics = this.context.getResources().getDisplayMetrics();
        String array_shop = AppPreferences.getInstance(this.context).getArrayShop();
        favourites = new Gson().fromJson(array_shop, new TypeToken<List<OmiseShopRecord>>(){}.getType());
        clickLocked = false;
        return new ShopViewHolder(view);
    }

    // ショップ情報のカードに表示する項目を定義するクラス
    public class ShopViewHolder extends RecyclerView.ViewHolder {
        /**
         * All views are looked up once in the constructor and reused on every bind.
         */
        FrameLayout frameRow, frameText, frameShop, frameShopCode, frameShopDistance,  frameDelete, frameIcon, frameBottom;
        TextView textDetail, textAddress, textShopCode, textDistance, textCategory, textBadge;
        ImageView imgShop, imgShopCode, imgShopDistance, imgButton, imgDelete, imgLine;
        SwipeLayout swipeLayout;
        /**
         * The shop last bound to this holder; pending badge callbacks compare against it by
         * identity and stop once the holder shows another shop.
         */
        OmiseShopRecord badgeShop;


        /**
         * The casts assume that the inflated row layout uses these exact view types for these ids.
         */
        public ShopViewHolder(View view) {
            super(view);

            /*---------レイアウトの設定-----------*/
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            frameRow = (FrameLayout) view.findViewById(R.id.list_shop_frame_row);
            frameShop = (FrameLayout) view.findViewById(R.id.list_shop_frame);
            frameShopCode = (FrameLayout) view.findViewById(R.id.frame_shopcode);
            frameShopDistance = (FrameLayout) view.findViewById(R.id.frame_shop_distance);
            frameText = (FrameLayout) view.findViewById(R.id.frame_text);
            frameBottom = (FrameLayout) view.findViewById(R.id.frame_bottom);
            frameDelete = (FrameLayout) view.findViewById(R.id.frame_delete);
            frameIcon = (FrameLayout) view.findViewById(R.id.frame_icon);

            textDetail = (TextView) view.findViewById(R.id.text_detail);
            textAddress = (TextView) view.findViewById(R.id.text_address);
            textShopCode = (TextView) view.findViewById(R.id.text_shop_code);
            textDistance = (TextView) view.findViewById(R.id.text_distance);
            textCategory = (TextView) view.findViewById(R.id.text_category);
            textBadge = (TextView) view.findViewById(R.id.txt_badge);

            imgShop = (ImageView) view.findViewById(R.id.img_shop);
            imgShopCode = (ImageView) view.findViewById(R.id.img_shopcode);
            imgShopDistance = (ImageView) view.findViewById(R.id.img_shop_distance);
            imgButton = (ImageView) view.findViewById(R.id.img_button);
            imgDelete = (ImageView) view.findViewById(R.id.img_delete);
            imgLine = (ImageView) view.findViewById(R.id.img_line);
        }
    }
}
