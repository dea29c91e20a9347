/*
 * Builds one swipeable card per vehicle for a pager and handles the actions started from each
 * card. instantiateItem lays out a card from the vehicle at its position: a photo area, three
 * label and value rows, an inspection-date box and image buttons, all sized as fractions of
 * activity.getZoomLevel(). Button taps either send named events or navigations to the hosting
 * RootActivityImpl, or open a confirmation dialog or a MyCarDialogFragment. Per-vehicle photo
 * paths and the comma-separated list of hidden vehicle ids live in AppPreferences; the card reads
 * the first, and removeBikeId and confirmDeleteImage write them. Each card's click handlers read
 * bikes.get(position) when tapped, not the shared currentBike field, so they act on their own
 * card's vehicle.
 */
package app.mybike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.ViewPager;
import jp.gartador.yuzen.common.method.PagerAdapterBase;

import app.util.DensityImageLoader;
import app.util.AppPreferences;

/**
 * Pager adapter over a vehicle list. Each page is an inflated custom_mybike_data view, and that
 * view is also the page's key object.
 */
public class MyBikeCardAdapter extends PagerAdapterBase {

    /**
     * Passed as the event source when asking the activity to pick a photo.
     */
    final String logTag = "ZuttorideMarketMybikeAdapter";
    private Context context;
    /**
     * Backing list. getCount and every click handler read it by page position, so positions must
     * match its current order.
     */
    private ArrayList<VehicleList.Vehicle> bikes;
    private LayoutInflater inflater;
    /**
     * Scratch bitmap shared by every image load in this adapter. Each load overwrites it, so after
     * instantiateItem returns it holds the close-button image.
     */
    Bitmap cachedBitmap;
    RootActivityImpl activity;
    /**
     * Set to the vehicle of the page built most recently, and used only while that page is being
     * built.
     */
    VehicleList.Vehicle currentBike;
    DisplayMetrics displayMetrics;
    /**
     * Pages currently attached, keyed by position. instantiateItem adds an entry and destroyItem
     * removes it.
     */
    SparseArray<View> instantiatedViews = new SparseArray<>();
    boolean dirty = false;
    /**
     * Holds the detail dialog opened most recently from any card's close button.
     */
    MyCarDialogFragment detailDialog ;


    /**
     * The context must be a RootActivityImpl, because the cast below fails for any other context.
     * The inflater and display metrics are fetched once here and reused for every page.
     */
    public MyBikeCardAdapter(Context context, ArrayList<VehicleList.Vehicle> bikes) {
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bikes = bikes;
        activity = (RootActivityImpl) context;
        displayMetrics = activity.getResources().getDisplayMetrics() ;
    }

    /**
     * Hides a vehicle from the market list. If it is the only vehicle, a logout event is sent
     * instead, and the hidden list is left untouched.
     */
    private void removeBikeId(String id) {

        if(bikes.size()==1){
            activity.onAppEvent("", "zuttoride_market_logout", null);
        } else{
            // Appends the id to a comma-separated string. For example, a stored "A" and id "B"
            // give "A,B", and an empty string gives just "B". Existing ids are not checked, so
            // hiding the same id twice stores it twice.
            String hiddenBikList = AppPreferences.getInstance(context).getBikeMarketHiddenBikes();
            if(!hiddenBikList.equals("")){
                hiddenBikList = hiddenBikList + "," + id;
            } else{
                hiddenBikList = id;
            }
            AppPreferences.getInstance(context).setBikeMarketHiddenBikes(hiddenBikList);

            // IS_UPDATE asks the activity to reload the list. The local bikes list is not changed
            // here.
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_UPDATE", true);
            activity.onAppEvent("", "request_zuttoride_market_list", bundle);
        }

    }

    private void openMoveHistory() {
        // The caller stores the page index on the activity before this navigation.
        activity.navigateTo("", "move_history", null);
    }

    /**
     * Sends the vehicle id under "ID" with the maintenance-history list request.
     */
    private void openMaintenanceHistory(String vid) {
        Bundle bundle = new Bundle();
        bundle.putString("ID", vid);
        activity.onAppEvent("", "request_zuttoride_market_history_maintain_list", bundle);
    }

    /**
     * The chosen image is handled by the activity. This adapter only reads the resulting path from
     * AppPreferences under the bike id the next time a page is built.
     */
    private void pickBikeImage(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("BIKE_ID", id);
        activity.onAppEvent(logTag, "pick_bike_image", bundle);
    }

    private void openReservation() {
        activity.openMyCarWeb(activity.reservationPage);
    }


    /**
     * Asks before clearing a vehicle's custom photo. If AppPreferences holds an empty string for
     * the bike id, there is no photo and no dialog is shown.
     */
    private void confirmDeleteImage(final ImageView iv, final String bikeId) {

        String imageStr = AppPreferences.getInstance(context).getStoredValue(bikeId);
        if(imageStr.equals("")){
            return;
        }

        String dialog_title = activity.getResources().getString(R.string.dialog_confirm_title);
        String dialog_msg = activity.getResources().getString(R.string.dialog_confirm_delete);
        String yes = activity.getResources().getString(R.string.dialog_button_yes);
        String no = activity.getResources().getString(R.string.dialog_button_cancel);
        AlertDialog ad = new AlertDialog.Builder(context)
                .setTitle(dialog_title)
                .setMessage(dialog_msg)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {

                    // Puts the default no-image picture back in the given view, scaled the same
                    // way instantiateItem scales it. Then it stores "" for the bike id, so later
                    // pages skip the Glide load and show the default.
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // もとの画像に戻す
                        File image = new File(activity.getCommonCachePath() + "bikeshop/mycardate_noimage.png");
                        cachedBitmap = DensityImageLoader.loadBitmap(image.getAbsolutePath());
                        // getScrollY is used as a uniform scale factor. At exactly 1.0 the bitmap
                        // is kept as loaded, and at 1.5 a 200x100 image becomes 300x150.
                        if(activity.getScrollY() != 1.0f){
                            cachedBitmap = CommonMethod.scaleBitmap(cachedBitmap, cachedBitmap.getWidth() * activity.getScrollY(),cachedBitmap.getHeight() * activity.getScrollY());
                        }
                        iv.setImageBitmap(cachedBitmap);

                        AppPreferences.getInstance(context).storeRawString(bikeId, "");
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
        // Set after show(), so back presses and outside taps cannot dismiss the dialog; only its
        // two buttons close it.
        ad.setCancelable(false);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        ((ViewPager) container).removeView(view);
        // Keeps instantiatedViews limited to the pages that are still attached.
        instantiatedViews.remove(position);
    }

    @Override
    public int getCount() {
        // One page per vehicle. An empty list gives no pages.
        return bikes.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // always rebuild the pages when the data set changes
        return -2;
    }


    @Override
    public float getPageWidth(int position) {
        // Returned to the pager as each page's share of its width, so a page is narrower than the
        // pager itself.
        return 0.92f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = inflater.inflate(R.layout.custom_mybike_data, container, false);

        final FrameLayout frame_backgroup = itemView.findViewById(R.id.frame_backgroup);
        final FrameLayout frame_card_mycar = itemView.findViewById(R.id.frame_card_mycar);
        final CardView frame_slide_mycar = itemView.findViewById(R.id.frame_slide_mycar);
        final ImageView img_noimage = itemView.findViewById(R.id.img_noimage);
        final FrameLayout frame_document = itemView.findViewById(R.id.frame_document);
        final ImageView img_button_history = itemView.findViewById(R.id.img_button_history);
        final ImageView img_button_reservation = itemView.findViewById(R.id.img_button_reservation);
        final ImageView img_button_mygarage = itemView.findViewById(R.id.img_button_mygarage);
        final ImageView img_button_close = itemView.findViewById(R.id.img_button_close);

        // Tags the page view with its position.
        itemView.setTag(position);

        currentBike = bikes.get(position);

        // デザイン用に物差し取得
        int measure = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.densityRatio);

        // 部品の色変更
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (activity.getZoomLevel() * 0.05);
        frame_backgroup.setBackgroundColor(Color.rgb(238, 238, 238));
        frame_backgroup.setLayoutParams(params);


        FrameLayout.LayoutParams params_2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frame_card_mycar.setLayoutParams(params_2);

        FrameLayout.LayoutParams params_3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_3.topMargin = (int) (activity.getZoomLevel() * 0.02);
        params_3.leftMargin = (int) (activity.getZoomLevel() * 0.02);
        params_3.rightMargin = (int) (activity.getZoomLevel() * 0.02);

        frame_slide_mycar.setLayoutParams(params_3);

        // Loads the default no-image picture first. It is shown as-is when no photo is stored, and
        // it is the placeholder while a stored photo loads.
        File image = new File(activity.getCommonCachePath() + "bikeshop/mycardate_noimage.png");
        cachedBitmap = DensityImageLoader.loadBitmap(image.getAbsolutePath());
        if(activity.getScrollY() != 1.0f){
            cachedBitmap = CommonMethod.scaleBitmap(cachedBitmap, cachedBitmap.getWidth() * activity.getScrollY(),cachedBitmap.getHeight() * activity.getScrollY());
        }

        // The photo area spans the full width and is 59% of the zoom level tall. CENTER_CROP fills
        // it without distortion.
        FrameLayout.LayoutParams params_img = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getZoomLevel() * 0.59));
        img_noimage.setLayoutParams(params_img);
        img_noimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img_noimage.setImageBitmap(cachedBitmap);


        String imagePath;
        imagePath = AppPreferences.getInstance(context).getStoredValue(currentBike.getId());

        // A non-empty stored path is loaded over the default picture through Glide, which crops to
        // the same area and shows the default picture until the load finishes.
        if (imagePath != null && !imagePath.equals("")) {
            Drawable placeholderPhoto = new BitmapDrawable(context.getResources(), cachedBitmap);
            com.bumptech.glide.Glide.with(context).load(imagePath).skipMemoryCache(false).centerCrop().placeholder(placeholderPhoto).into(img_noimage);
        }

        // Tapping the photo asks for a new image, unless the vehicle id is exactly the temporary
        // marker "tempId__".
        img_noimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bikes.get(position).getId().equals("tempId__")) {
                    pickBikeImage(bikes.get(position).getId());
                }
            }
        });

        // A long press offers to clear the photo. For the temporary id it returns false, so the
        // press is not consumed.
        img_noimage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!bikes.get(position).getId().equals("tempId__")) {
                    confirmDeleteImage(img_noimage, bikes.get(position).getId());
                    return true;
                }
                return false;
            }
        });


        // Every row is a pair of TextViews added straight into the card: a bold label at the left
        // margin and a right-aligned value, both at the same top offset. Text sizes are multiplied
        // by the getScrollY scale.
        TextView textView_title = new TextView(activity.getApplicationContext());
        textView_title.setText("車種");
        textView_title.setTextColor(Color.rgb(55, 55, 55));
        textView_title.setTextSize(14 * activity.getScrollY());
        textView_title.setTypeface(Typeface.DEFAULT_BOLD);

        FrameLayout.LayoutParams params_title = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params_title.topMargin = (int)(activity.getZoomLevel() * 0.61) ;
        params_title.leftMargin = (int)(activity.getZoomLevel() * 0.05) ;
        textView_title.setLayoutParams(params_title);

        frame_slide_mycar.addView(textView_title);


        TextView textView_Data = new TextView(activity.getApplicationContext());
        String vehicleType = "";
        // A vehicle name equal to the text "null" is shown as an empty value.
        if (!currentBike.getName().equals("null")) {
            vehicleType = currentBike.getName();
        }
        textView_Data.setText(vehicleType);
        textView_Data.setTextColor(Color.rgb(52, 52, 52));
        textView_Data.setTextSize(14 * activity.getScrollY());

        FrameLayout.LayoutParams params_title_move = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params_title_move.gravity = Gravity.RIGHT ;
        params_title_move.topMargin = (int)(activity.getZoomLevel() * 0.61) ;
        params_title_move.rightMargin = (int)(activity.getZoomLevel() * 0.035) ;
        textView_Data.setLayoutParams(params_title_move);

        frame_slide_mycar.addView(textView_Data);


        // Thin grey divider between rows. Its height is the measure computed above.
        ImageView devide_line = new ImageView(activity.getApplicationContext());
        FrameLayout.LayoutParams params_devide = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, measure * 1);
        params_devide.topMargin = (int)(activity.getZoomLevel() * 0.68) ;
        params_devide.leftMargin = (int)(activity.getZoomLevel() * 0.035) ;
        params_devide.rightMargin = (int)(activity.getZoomLevel() * 0.035) ;
        devide_line.setLayoutParams(params_devide);
        devide_line.setBackgroundColor(Color.rgb(211, 211, 211));
        frame_slide_mycar.addView(devide_line);



        TextView textView_title2 = new TextView(activity.getApplicationContext());
        textView_title2.setText("初年度登録");
        textView_title2.setTextColor(Color.rgb(55, 55, 55));
        textView_title2.setTextSize(14 * activity.getScrollY());
        textView_title2.setTypeface(Typeface.DEFAULT_BOLD);

        FrameLayout.LayoutParams params_title2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params_title2.topMargin = (int)(activity.getZoomLevel() * 0.70) ;
        params_title2.leftMargin = (int)(activity.getZoomLevel() * 0.05) ;
        textView_title2.setLayoutParams(params_title2);

        frame_slide_mycar.addView(textView_title2);


        TextView textView_firstTime = new TextView(activity.getApplicationContext());
        String firstTime = currentBike.getFirstYearMonth();
        // An empty or literal "null" first-registration value leaves the value view without text.
        if (!firstTime.isEmpty() && !firstTime.equals("null")) {
            textView_firstTime.setText(firstTime);
        }
        textView_firstTime.setTextColor(Color.rgb(51, 51, 51));
        textView_firstTime.setTextSize(14 * activity.getScrollY());

        FrameLayout.LayoutParams params_firstTime = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params_firstTime.gravity = Gravity.RIGHT ;
        params_firstTime.topMargin = (int)(activity.getZoomLevel() * 0.70) ;
        params_firstTime.rightMargin = (int)(activity.getZoomLevel() * 0.035) ;
        textView_firstTime.setLayoutParams(params_firstTime);

        frame_slide_mycar.addView(textView_firstTime);


        ImageView devide_line2 = new ImageView(activity.getApplicationContext());
        FrameLayout.LayoutParams params_devide2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, measure * 1);
        params_devide2.topMargin = (int)(activity.getZoomLevel() * 0.77) ;
        params_devide2.leftMargin = (int)(activity.getZoomLevel() * 0.035) ;
        params_devide2.rightMargin = (int)(activity.getZoomLevel() * 0.035) ;
        devide_line2.setLayoutParams(params_devide2);
        devide_line2.setBackgroundColor(Color.rgb(211, 211, 211));
        frame_slide_mycar.addView(devide_line2);



        TextView textView_title3 = new TextView(activity.getApplicationContext());
        textView_title3.setText("自賠責有効期限");
        textView_title3.setTextColor(Color.rgb(55, 55, 55));
        textView_title3.setTextSize(14 * activity.getScrollY());
        textView_title3.setTypeface(Typeface.DEFAULT_BOLD);

        FrameLayout.LayoutParams params_title3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params_title3.topMargin = (int)(activity.getZoomLevel() * 0.79) ;
        params_title3.leftMargin = (int)(activity.getZoomLevel() * 0.05) ;
        textView_title3.setLayoutParams(params_title3);

        frame_slide_mycar.addView(textView_title3);


        TextView textView_Data3 = new TextView(activity.getApplicationContext());
        String oldTimeluga = currentBike.getCaliDate();
        // Same empty and "null" check as the registration value.
        if (!oldTimeluga.isEmpty() && !oldTimeluga.equals("null")) {
            textView_Data3.setText(oldTimeluga);
        }
        textView_Data3.setTextColor(Color.rgb(55, 55, 55));
        textView_Data3.setTextSize(14);

        FrameLayout.LayoutParams params_title_move2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params_title_move2.gravity = Gravity.RIGHT ;
        params_title_move2.topMargin = (int)(activity.getZoomLevel() * 0.79) ;
        params_title_move2.rightMargin = (int)(activity.getZoomLevel() * 0.035) ;
        textView_Data3.setLayoutParams(params_title_move2);

        frame_slide_mycar.addView(textView_Data3);


        // Bordered box for the inspection date: 11% of the zoom level tall, starting at 87%.
        FrameLayout.LayoutParams params_document = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getZoomLevel() * 0.11));
        params_document.topMargin = (int)(activity.getZoomLevel() * 0.87) ;
        params_document.leftMargin = (int)(activity.getZoomLevel() * 0.035) ;
        params_document.rightMargin = (int)(activity.getZoomLevel() * 0.035) ;

        frame_document.setLayoutParams(params_document);
        frame_document.setBackground( activity.getResources().getDrawable(R.drawable.border_mycar_document));


        TextView inspectionLimitView = new TextView(activity.getApplicationContext());
        String expiringTime = currentBike.getInspectionLimit();

        // A usable date is parsed with the pattern yyyy/MM/dd and formatted again with a trailing
        // slash. Splitting on "/" then gives year, month and day in pieces 0 to 2, which are
        // joined with 年, 月 and 日 after the label.
        if (!expiringTime.isEmpty() && !expiringTime.equals("null")) {

            String format = "yyyy/MM/dd";
            Date date = CommonMethod.parseDate(expiringTime, format);
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd/");
            String time2 = format2.format(date);
            String[] pieces = time2.split("/");

            inspectionLimitView.setText("車検満了日"+"  " + pieces[0] +"年" +pieces[1]  +"月" + pieces[2] +"日");

        } else {

            // With no date, only the label is shown. The right padding of 30% of the zoom level
            // moves the centred label to the left.
            inspectionLimitView.setText("車検満了日");
            inspectionLimitView.setPadding(0, 0, (int)(activity.getZoomLevel()  * 0.30 ), 0);

        }

        // The date text is red and bold, and is centred in the box.
        inspectionLimitView.setTextColor(Color.rgb(218, 44,  45));
        inspectionLimitView.setTypeface(null, Typeface.BOLD);
        inspectionLimitView.setTextSize(14 * activity.getScrollY());

        FrameLayout.LayoutParams params_inspection = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_inspection.gravity =  Gravity.CENTER ;

        inspectionLimitView.setLayoutParams(params_inspection);

        frame_document.addView(inspectionLimitView);


        // When reservations are enabled, the history button sits at the left and the reservation
        // button at the right. Otherwise one history button with a different image is centred, and
        // the reservation view gets no image or handler.
        if(activity.reservationEnabled){
            File image_button_history = new File(activity.getCommonCachePath() + "bikeshop/mycardate_button_history.png");
            cachedBitmap = DensityImageLoader.loadBitmap(image_button_history.getAbsolutePath());
            if(activity.getScrollY() != 1.0f){
                cachedBitmap = CommonMethod.scaleBitmap(cachedBitmap, cachedBitmap.getWidth() * activity.getScrollY(),cachedBitmap.getHeight() * activity.getScrollY());
            }

            FrameLayout.LayoutParams params_button_history = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params_button_history.gravity =  Gravity.LEFT ;
            params_button_history.leftMargin = (int)(activity.getZoomLevel() * 0.035);
            params_button_history.topMargin = (int)(activity.getZoomLevel() * 1.01);
            img_button_history.setLayoutParams(params_button_history);
            img_button_history.setImageBitmap(cachedBitmap);
                img_button_history.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the page position on the activity before leaving this screen.
                        activity.pageIndex = position;
                        openMoveHistory();
                    }
                });
            File image_button_reservation = new File(activity.getCommonCachePath() + "bikeshop/mycardate_button_reservation.png");
            cachedBitmap = DensityImageLoader.loadBitmap(image_button_reservation.getAbsolutePath());
            if(activity.getScrollY() != 1.0f){
                cachedBitmap = CommonMethod.scaleBitmap(cachedBitmap, cachedBitmap.getWidth() * activity.getScrollY(),cachedBitmap.getHeight() * activity.getScrollY());
            }

            FrameLayout.LayoutParams params_button_reservation = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params_button_reservation.gravity =  Gravity.RIGHT ;
            params_button_reservation.rightMargin = (int)(activity.getZoomLevel() * 0.035);
            params_button_reservation.topMargin = (int)(activity.getZoomLevel() * 1.01);
            img_button_reservation.setLayoutParams(params_button_reservation);
            img_button_reservation.setImageBitmap(cachedBitmap);
            img_button_reservation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.pageIndex = position;
                    openReservation();
                }
            });

        }else{
            File image_button_history = new File(activity.getCommonCachePath() + "bikeshop/mycardate_button_history2.png");
            cachedBitmap = DensityImageLoader.loadBitmap(image_button_history.getAbsolutePath());
            if(activity.getScrollY() != 1.0f){
                cachedBitmap = CommonMethod.scaleBitmap(cachedBitmap, cachedBitmap.getWidth() * activity.getScrollY(),cachedBitmap.getHeight() * activity.getScrollY());
            }

            FrameLayout.LayoutParams params_button_history = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params_button_history.gravity =  Gravity.CENTER_HORIZONTAL ;
            params_button_history.topMargin = (int)(activity.getZoomLevel() * 1.01);
            img_button_history.setLayoutParams(params_button_history);
            img_button_history.setImageBitmap(cachedBitmap);
            img_button_history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.pageIndex = position;
                    openMoveHistory();
                }
            });
        }


        // The garage button appears on every card, below the other buttons, with a bottom margin
        // that ends the card.
        File image_button_mygarage = new File(activity.getCommonCachePath() + "bikeshop/mycardate_button_mygarage.png");
        cachedBitmap = DensityImageLoader.loadBitmap(image_button_mygarage.getAbsolutePath());
        if(activity.getScrollY() != 1.0f){
            cachedBitmap = CommonMethod.scaleBitmap(cachedBitmap, cachedBitmap.getWidth() * activity.getScrollY(),cachedBitmap.getHeight() * activity.getScrollY());
        }

        FrameLayout.LayoutParams params_button_mygarage = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_button_mygarage.gravity =  Gravity.CENTER_HORIZONTAL ;
        params_button_mygarage.topMargin = (int)(activity.getZoomLevel() * 1.15);
        params_button_mygarage.bottomMargin = (int)(activity.getZoomLevel() * 0.04);

        img_button_mygarage.setLayoutParams(params_button_mygarage);
        img_button_mygarage.setImageBitmap(cachedBitmap);

            img_button_mygarage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here the id check uses contains, so any id that includes "tempId__" ignores
                    // the tap. The photo handlers instead compare the whole id.
                    if (!bikes.get(position).getId().contains("tempId__")) {

                        activity.pageIndex = position;
                        openMaintenanceHistory(bikes.get(position).getId());
                }
            }
        });

        // The close image comes from the common directory path, unlike the other images, which
        // come from the common cache path.
        File image_button_close = new File(activity.getCommonDirPath()+ "beacon/pop_close.png");
        cachedBitmap = DensityImageLoader.loadBitmap(image_button_close.getAbsolutePath());
        if(activity.getScrollY() != 1.0f){
            cachedBitmap = CommonMethod.scaleBitmap(cachedBitmap, cachedBitmap.getWidth() * activity.getScrollY(),cachedBitmap.getHeight() * activity.getScrollY());
        }

        FrameLayout.LayoutParams params_button_close = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_button_close.gravity =  Gravity.RIGHT | Gravity.TOP;

        img_button_close.setLayoutParams(params_button_close);
        img_button_close.setImageBitmap(cachedBitmap);
        img_button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog receives the tapped card's vehicle id under "id" and its position
                // under "position".
                Bundle args = new Bundle();
                args.putString("id", bikes.get(position).getId());
                args.putInt("position", position);

                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                detailDialog = MyCarDialogFragment.newInstance() ;
                detailDialog.setArguments(args);
                detailDialog.show(ft, "Tag");
            }
        });



        // ViewPager に追加.
        container.addView(itemView);
        // Records the page before returning it, so destroyItem can drop the same key.
        instantiatedViews.put(position, itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the page view itself as its key.
        return (view == object);
    }

    /**
     * Public entry point to the hiding logic, for use by classes outside this adapter.
     */
    public void removeBike(String id) {
        removeBikeId(id);
    }

}
