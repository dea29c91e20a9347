/*
 * Binds each OmiseShopRecord in the list to one row of a RecyclerView that shows the shop's icon,
 * name, address, shop code, distance from the activity's stored coordinates, company name and an
 * add or open button. onCreateViewHolder inflates the row and captures the context, the
 * RootActivityImpl and the display metrics into fields, and re-reads the saved favorites JSON from
 * AppPreferences; onBindViewHolder relies on those fields being set first. Favorites decide both
 * the REGISTER flag sent when a row is tapped and which button bitmap is shown. Every bind resets
 * each view's size, text and image, because holders are reused for other shops.
 */
package app.shopedit;

import app.model.AppConfig;
import app.model.OmiseShopRecord;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * The adapter keeps the caller's list reference rather than a copy, so changes to that list show
 * up only after the caller notifies the adapter.
 */
public class ShopListAdapter5 extends RecyclerView.Adapter<ShopListAdapter5.ShopViewHolder>{

    /**
     * Set from the parent in onCreateViewHolder and reused by every later bind for preferences and
     * Glide.
     */
    public Context context;
    private List<OmiseShopRecord> shops;
    /**
     * Parsed favorites, shared by all rows and replaced each time a holder is created; null until
     * the first creation or when nothing is stored.
     */
    private List<OmiseShopRecord> favorites = null;
    /**
     * Guards the three click handlers; it is set before dispatch and cleared once onAppEvent
     * returns, and reset whenever a holder is created.
     */
    public boolean clickLocked = false;
    public ShopListAdapter5(List<OmiseShopRecord> items) {
        shops = items;
    }
    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row_omise_search, parent, false);
        context = parent.getContext();
        // The cast throws ClassCastException unless the parent's context is a RootActivityImpl, so
        // this adapter only works inside that activity.
        activity = (RootActivityImpl)context;
        metrics = context.getResources().getDisplayMetrics();

        // The favorites are re-read here and not in the constructor, so a holder created after a
        // shop is added sees the updated list; rows bound through existing holders use whatever
        // was last read.
        String sShops = AppPreferences.getInstance(context).getArrayShop();
        Gson gson = new Gson();
        Type type = new TypeToken<List<OmiseShopRecord>>() {}.getType();
        favorites = gson.fromJson(sShops, type);
        clickLocked = false;
        return new ShopViewHolder(view);
    }
    /**
     * These fields are filled in onCreateViewHolder; binding reads them without null checks.
     */
    DisplayMetrics metrics;
    RootActivityImpl activity;
    /**
     * Pixel size of one margin unit, recomputed on every bind.
     */
    int dpUnit;
    @Override
    public void onBindViewHolder(final ShopViewHolder holder, final int position) {
        final OmiseShopRecord shop = shops.get(position);

        // applyDimension gives pixels per dp (the screen density), which is then divided by
        // densityRatio and truncated; with density 3.0 and densityRatio 1.5 the unit is 2 px,
        // while density 2.0 and densityRatio 3.0 truncates to 0 and every margin below becomes 0.
        dpUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.densityRatio);

        //frameRow
        LinearLayout.LayoutParams layoutParamsRow = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Row params are reset on every bind, so sizes left on a recycled holder do not carry
        // over.
        holder.frameRow.setLayoutParams(layoutParamsRow);

        //frame
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 10 units on each side; with a unit of 2 px this is a 20 px inset around the card.
        layoutParams.setMargins(10 * dpUnit, 10 * dpUnit, 10 * dpUnit, 10 * dpUnit);
        holder.frame.setLayoutParams(layoutParams);
        // Tapping the card sends one of two events. An empty shop code sends only the record under
        // SHOP, while a non-empty one also sends the code, the app id and REGISTER. shop is
        // captured final, so the listener always refers to the record bound at this position.
        holder.frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;

                    Bundle data = new Bundle();
                    // getShopCode must not be null here; an empty string marks a shop without a
                    // code.
                    if(shop.getShopCode().equals("") ) {
                        data.putSerializable("SHOP", shop);
                        activity.onAppEvent("ShopOmise2Adapter", "move_shop_details_not_registered", data);
                    } else {
                        data.putBoolean("REGISTER", false);
                        data.putSerializable("SHOP", shop);
                        data.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        data.putInt("APP_ID", shop.getAppId());

                        // REGISTER stays false unless some favorite has the same shop code; the
                        // loop does not stop at the first match, so duplicate favorites just set
                        // true again.
                        if(favorites != null && !favorites.equals("")) {
                            for (int i = 0; i < favorites.size(); i++) {
                                OmiseShopRecord msr = favorites.get(i);
                                String shopCode = msr.getShopCode();
                                if ((shop.getShopCode()).equals(shopCode)) {
                                    data.putBoolean("REGISTER", true);
                                }
                            }
                        }

                        // The event name and the bundle keys are the contract with
                        // RootActivityImpl.onAppEvent, and the receiving side must read the same
                        // keys.
                        activity.onAppEvent("ShopOmise2Adapter", "move_shop_details", data);
                    }

                    clickLocked = false;
                }
            }
        });

        //shopImage
        String shopImgPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png";
        // The placeholder bitmap is always loaded, even when a remote icon exists, because its
        // scaled size sets the icon's layout box and the Glide override size.
        Bitmap bmpShop = DensityImageLoader.loadBitmap( new File(shopImgPath).getAbsolutePath() );
        // The icon is a square 0.24 times the zoom level; a zoom level of 1080 gives (int) 259.2,
        // so the box is 259 by 259 px.
        bmpShop = CommonMethod.scaleBitmap(bmpShop, (int)( activity.getZoomLevel() * 0.24), (int)(activity.getZoomLevel() * 0.24));

        LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(
                bmpShop.getWidth(),
                bmpShop.getHeight()
        );
        layoutParamsImage.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(layoutParamsImage);
        // The white background fills the box while Glide is still loading the remote icon.
        holder.shopImage.setBackgroundColor(Color.rgb(255, 255, 255));

        // A non-empty app icon URL is fetched with an HTTP Basic Authorization header built from
        // the user id and password in AppConfig, joined by a colon and Base64 encoded without line
        // wraps.
        if( !shop.getAppIcon().equals("")) {
            String userPass;
            userPass = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();

            String authentication = "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
            String url = shop.getAppIcon();
            LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder()
                    .addHeader("Authorization", authentication);
            // Because GlideUrl carries the header separately from the URL, the cache key depends
            // on the URL alone.
            GlideUrl glideUrl = new GlideUrl(url,headerBuilder.build());
            // DiskCacheStrategy.RESOURCE keeps the decoded image after it is resized to the
            // override size; the one millisecond cross-fade makes the swap almost instant.
            Glide.with(context)
                    .load(glideUrl)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .priority(Priority.IMMEDIATE)
                    .transition(DrawableTransitionOptions.withCrossFade(1))
                    .override(bmpShop.getWidth(), bmpShop.getHeight())
                    .into(holder.shopImage);
        } else {
            // Clearing cancels any Glide request still pending on this recycled view, so an icon
            // loaded for an earlier shop cannot replace the placeholder after it is set.
            Glide.with(context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap( bmpShop );
        }
        // Tapping the icon runs the same two-way dispatch as tapping the card, so any change to
        // the events or keys must be made in both listeners.
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    Bundle data = new Bundle();
                    if(shop.getShopCode().equals("") ) {
                        data.putSerializable("SHOP", shop);
                        activity.onAppEvent("ShopOmise2Adapter", "move_shop_details_not_registered", data);
                    } else {
                        data.putBoolean("REGISTER", false);
                        data.putSerializable("SHOP", shop);
                        data.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        data.putInt("APP_ID", shop.getAppId());

                        if(favorites != null && !favorites.equals("")) {
                            for (int i = 0; i < favorites.size(); i++) {
                                OmiseShopRecord msr = favorites.get(i);
                                String shopCode = msr.getShopCode();
                                if ((shop.getShopCode()).equals(shopCode)) {
                                    data.putBoolean("REGISTER", true);
                                }
                            }
                        }
                        activity.onAppEvent("ShopOmise2Adapter", "move_shop_details", data);
                    }
                    clickLocked = false;
                }
            }
        });

        //frameText
        LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Left margin of 10 units separates the text column from the icon.
        layoutParamsText.leftMargin = 10 * dpUnit;
        holder.frameText.setLayoutParams(layoutParamsText);

        //detailText
        String named = shop.getShopName();
        // Sizes are in sp scaled by the value from getScrollY and truncated to int; a factor of
        // 1.5 turns 14 into 21.
        holder.detailText.setTextSize( (int)( 14 * activity.getScrollY() ));
        holder.detailText.setTypeface(null,Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34,34,34));
        holder.detailText.setText(named);
        // Names longer than two lines end in an ellipsis.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.detailText.setLayoutParams(detailParams);
        // The text and layout params are replaced on a view that may already be drawn, and
        // invalidate asks for a redraw.
        holder.detailText.invalidate();

        //addressText
        String address = shop.getAddress();

        // Address text uses the same scaling as the name, from a base of 11.
        holder.addressText.setTextSize( (int)( 11 * activity.getScrollY() ));
        holder.addressText.setTypeface(null,Typeface.NORMAL);
        holder.addressText.setTextColor(Color.rgb(34,34,34));
        holder.addressText.setText(address);
        holder.addressText.setMaxLines(2);
        holder.addressText.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.addressText.setLayoutParams(addressParams);
        holder.addressText.invalidate();

        //shopcode
        if(!shop.getShopCode().equals("") ){
            LinearLayout.LayoutParams layoutParamsCode = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParamsCode.topMargin = 4 * dpUnit;
            holder.frameShopCode.setLayoutParams(layoutParamsCode);

            // The title image comes from the omiseapp folder by default, or from the ofurosearch
            // folder when hasRemoteData is set.
            File fileShopCode = new File( AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/shopcode-ttl_ver3.png" );
            String ImagePath =  fileShopCode.getAbsolutePath();
            if( activity.hasRemoteData ) {
                ImagePath = AppPreferences.getInstance(context).getUrlCommon() + "ofurosearch/shopcode-ttl.png";
            }
            fileShopCode = new File( ImagePath );

            Bitmap bmpShopCode = DensityImageLoader.loadBitmap(fileShopCode.getAbsolutePath());
            // Scaling is skipped when the factor is exactly 1; otherwise width and height are both
            // multiplied by it.
            if( activity.getScrollY() != 1) {
                bmpShopCode = CommonMethod.scaleBitmap(bmpShopCode, bmpShopCode.getWidth() * activity.getScrollY()  , bmpShopCode.getHeight() * activity.getScrollY() );
            }
            holder.shopCodeImage.setImageBitmap(bmpShopCode);

            LinearLayout.LayoutParams layoutParamsShopCode = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParamsShopCode.gravity = Gravity.CENTER_VERTICAL;
            holder.shopCodeImage.setLayoutParams(layoutParamsShopCode);

            String sCode = String.valueOf(shop.getShopCode());
            // The leading space separates the code from the title image beside it.
            holder.shopCodeText.setText(" " + sCode);
            holder.shopCodeText.setTextColor(Color.rgb(53, 141, 174));
            // hasRemoteData switches the code color, overriding the default set just above.
            if( activity.hasRemoteData ) {
                holder.shopCodeText.setTextColor(Color.rgb(58, 88, 138));
            }
            holder.shopCodeText.setTextSize((int)( 13 * activity.getScrollY() ));
            holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);

            LinearLayout.LayoutParams layoutParamsShopTitle = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            holder.shopCodeText.setLayoutParams(layoutParamsShopTitle);
        } else {
            LinearLayout.LayoutParams layoutParamsCode = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            holder.frameShopCode.setLayoutParams(layoutParamsCode);

            // With no bitmap, no text and a text size of 0, the code row takes no visible space
            // and leaves nothing from a recycled bind.
            holder.shopCodeImage.setImageBitmap(null);
            LinearLayout.LayoutParams layoutParamsShopTitle = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            holder.shopCodeText.setText("");
            holder.shopCodeText.setTextSize( 0 );
            holder.shopCodeText.setLayoutParams(layoutParamsShopTitle);
        }

        //frameDistance
        LinearLayout.LayoutParams layoutParamsDis = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParamsDis.topMargin = 3 * dpUnit;
        holder.frameDistance.setLayoutParams(layoutParamsDis);


        // The distance title image follows the same folder choice as the shop-code image.
        File fileDistance = new File( AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/distance-ttl.png" );
        String ImagePath =  fileDistance.getAbsolutePath();
        if( activity.hasRemoteData ) {
            ImagePath = AppPreferences.getInstance(context).getUrlCommon() + "ofurosearch/distance-ttl.png";
        }
        fileDistance = new File( ImagePath );

        Bitmap bmpPath = DensityImageLoader.loadBitmap( fileDistance.getAbsolutePath() );
        // Same scale rule as the shop-code image.
        if( activity.getScrollY() != 1){
            bmpPath = CommonMethod.scaleBitmap( bmpPath, bmpPath.getWidth() * activity.getScrollY()  , bmpPath.getHeight() * activity.getScrollY() );
        }
        holder.distanceImage.setImageBitmap( bmpPath );

        LinearLayout.LayoutParams layoutParamsDistanceImg = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParamsDistanceImg.gravity = Gravity.CENTER_VERTICAL;
        holder.distanceImage.setLayoutParams(layoutParamsDistanceImg);

        float[] results = new float[1];

        // Location.distanceBetween writes the distance in meters from the activity's latitude and
        // longitude to the shop into results[0].
        Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), results);
        double dis = results[0];

        String disp_dis= "</b>m";
        String dis_format = "";
        String htmltext ;
        // Under 1000 m the value is shown in whole meters, so 850.4 becomes 850 m; at 1000 m or
        // more it is divided by 1000 and shown with two decimals, so 12345.6 becomes 12.35 km and
        // exactly 1000 becomes 1.00 km. The format is locale dependent, so the grouping and
        // decimal marks follow the device locale.
        if( dis < 1000 ) {
            disp_dis = "</b>m";
            dis_format = "%,.0f";
            // When hasCachedTab is false a non-breaking space is put before the bold number; that
            // same case also sets a bold typeface below.
            if( !activity.hasCachedTab ) {
                htmltext  = "&nbsp;<b>"+ String.format(dis_format, dis) + disp_dis;
            } else {
                htmltext  = "<b>"+ String.format(dis_format, dis) + disp_dis;
            }
        }else {
            dis = dis / 1000;
            disp_dis =  "</b>km";
            dis_format = "%,.2f";
            if( !activity.hasCachedTab ) {
                htmltext  = "&nbsp;<b>"+ String.format(dis_format, dis) + disp_dis;
            } else {
                htmltext  = "<b>"+ String.format(dis_format, dis) + disp_dis;
            }
        }
        // The closing bold tag sits inside disp_dis, so only the number is bold and the unit is
        // plain.
        holder.distanceText.setText( Html.fromHtml( htmltext ));

        if( !activity.hasCachedTab ) {
            holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        holder.distanceText.setTextColor(Color.rgb(235, 104, 104));
        // hasRemoteData swaps the distance color, overriding the default.
        if( activity.hasRemoteData ) {
            holder.distanceText.setTextColor(Color.rgb(242, 31, 2));
        }
        holder.distanceText.setTextSize((int)( 13 * activity.getScrollY() ));
        LinearLayout.LayoutParams layoutParamsDistance = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.distanceText.setLayoutParams(layoutParamsDistance);

        // The category line shows the company name.
        holder.categoryText.setText(shop.getCompanyName());
        holder.categoryText.setTextSize((int)( 10 * activity.getScrollY() ));
        holder.categoryText.setTextColor(Color.rgb(171, 171, 171));

        LinearLayout.LayoutParams layoutParamsCat = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The top and right margins are in units of dpUnit.
        layoutParamsCat.topMargin = 6 * dpUnit;
        layoutParamsCat.rightMargin = 3 * dpUnit;
        holder.categoryText.setLayoutParams(layoutParamsCat);

        //buttonImage
        if(!shop.getShopCode().equals("") ) {
            holder.buttonImage.setVisibility(View.VISIBLE);

            File fileButton = new File( AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_add.png" );
            String ImagePathBtn =  fileButton.getAbsolutePath();
            if( activity.hasRemoteData ) {
                ImagePathBtn = AppPreferences.getInstance(context).getUrlCommon() + "ofurosearch/btn_add.png";
            }
            fileButton = new File( ImagePathBtn );
            Bitmap bmpButton = DensityImageLoader.loadBitmap( fileButton.getAbsolutePath() );

            // shops already registered get the "open" button instead of "add"
            if(favorites != null && !favorites.equals("")) {
                for(int i = 0; i < favorites.size(); i++) {
                    OmiseShopRecord msr = favorites.get(i);
                    String shopCode = msr.getShopCode();
                    if ((shop.getShopCode()).equals(shopCode)) {
                        fileButton = new File( AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_open.png" );
                        if( activity.hasRemoteData ) {
                            fileButton = new File( AppPreferences.getInstance(context).getUrlCommon() + "ofurosearch/btn_open.png" );
                        }
                        bmpButton = DensityImageLoader.loadBitmap( fileButton.getAbsolutePath() );
                    }
                }
            }

            // The button is scaled after the bitmap is chosen, so both add and open images use the
            // same factor.
            if( activity.getScrollY() != 1){
                bmpButton = CommonMethod.scaleBitmap( bmpButton, bmpButton.getWidth() * activity.getScrollY()  , bmpButton.getHeight() * activity.getScrollY() );
            }
            holder.buttonImage.setImageBitmap(bmpButton);

            LinearLayout.LayoutParams layoutParamsBtn = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // With hasCachedTab, the button is pushed down by 20 units times the scale factor; 20
            // units of 2 px at factor 1.5 gives 60 px.
            if( activity.hasCachedTab ) {
                layoutParamsBtn.topMargin = (int)( 20 * dpUnit * activity.getScrollY() );
            }
            holder.buttonImage.setLayoutParams(layoutParamsBtn);
            // This button sends a cart entry and a load event and not the details event, and it
            // increments the activity's appLoadCount before dispatch.
            holder.buttonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickLocked) {
                        clickLocked = true;

                        activity.storeCartEntry(shop.getId(), String.valueOf(shop.getShopCode()));
                        activity.appLoadCount ++;

                        Bundle data = new Bundle();
                        // The bundle key is SHOP_ID, but the value put under it is the app id.
                        data.putInt("SHOP_ID", shop.getAppId());
                        activity.onAppEvent("ShopOmiseSearchAdapter", "load_app_omise", data);
                        clickLocked = false;
                    }
                }
            });
        } else {
            holder.buttonImage.setVisibility(View.INVISIBLE);
        }

        //lineImage
        File fileLine = new File( AppPreferences.getInstance(context).getUrlCommonCommon() + "common/common_dot_line.png" );

        Bitmap bmplineImage = DensityImageLoader.loadBitmap( fileLine.getAbsolutePath() );
        if( activity.getScrollY() != 1 ) {
            // The separator is stretched to the zoom level in width while its height is kept;
            // FIT_XY below then fills the layout box.
            bmplineImage = CommonMethod.scaleBitmap(bmplineImage, activity.getZoomLevel(), bmplineImage.getHeight() );
        }
        holder.lineImage.setImageBitmap(bmplineImage);

        // The separator is 2 units tall and spans the row.
        LinearLayout.LayoutParams layoutParamsLine = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                2 * dpUnit
        );
        layoutParamsLine.gravity = Gravity.BOTTOM;

        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(layoutParamsLine);

        // For the last row only, the separator gets a bottom margin: 120 units by default, 160
        // when the zoom level is 540 or less, 150 when it is 1440 or more, so a zoom level of 1080
        // keeps 120. Other rows get the params above with no margin, which undoes this margin when
        // a holder is reused.
        if(shops.size() == position + 1){
            //上の処理をかけた上で再度処理する
            LinearLayout.LayoutParams layoutParamsLine2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    2 * dpUnit
            );
            layoutParamsLine2.gravity = Gravity.BOTTOM;
            layoutParamsLine2.bottomMargin = 120 * dpUnit;
            if( activity.getZoomLevel() <= 540 ) {
                layoutParamsLine2.bottomMargin = 160 * dpUnit;
            } else if( activity.getZoomLevel() >= 1440 ) {
                layoutParamsLine2.bottomMargin = 150 * dpUnit;
            }

            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(layoutParamsLine2);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list as it is now.
        return shops.size();
    }

    /**
     * Looks up each child view of the inflated row once by id, so binding does no further lookups;
     * every id must exist in the row layout or the field stays null.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder {
        ImageView shopImage, shopCodeImage, distanceImage, buttonImage , lineImage;

        TextView detailText, addressText, shopCodeText, distanceText,categoryText;

        LinearLayout frameRow, frame, frameText, frameShopCode, frameDistance;

        public ShopViewHolder(View itemView) {
            super(itemView);
            frameRow = (LinearLayout)itemView.findViewById(R.id.list_shop_frame_row);
            frame = (LinearLayout)itemView.findViewById(R.id.list_shop_frame);
            frameShopCode = (LinearLayout)itemView.findViewById(R.id.frame_shopcode);
            frameDistance = (LinearLayout)itemView.findViewById(R.id.frame_shop_distance);
            frameText = (LinearLayout)itemView.findViewById(R.id.frame_text);

            detailText = (TextView) itemView.findViewById(R.id.text_detail);
            addressText = (TextView) itemView.findViewById(R.id.text_address);
            shopCodeText = (TextView) itemView.findViewById(R.id.text_shop_code);
            distanceText = (TextView) itemView.findViewById(R.id.text_distance);
            categoryText = (TextView) itemView.findViewById(R.id.text_category);

            shopImage = (ImageView)itemView.findViewById(R.id.img_shop);
            shopCodeImage = (ImageView)itemView.findViewById(R.id.img_shopcode);
            distanceImage = (ImageView)itemView.findViewById(R.id.img_shop_distance);
            buttonImage = (ImageView)itemView.findViewById(R.id.img_button);
            lineImage = (ImageView)itemView.findViewById(R.id.img_line);
        }
    }
}
