/*
 * Builds one card per CarData as the pages of a swiping pager. instantiateItem inflates a layout,
 * places every row at pixel offsets computed from the screen width, fills in the car's rank,
 * maker, name, first registration date, number and inspection date, and wires the taps. Tapping
 * the image, the history button or imgButtonClose passes the car's id to the host activity or to a
 * dialog; the reservation button opens a built URL; a long press goes through
 * DeleteLongClickListener. The bitmap and clickLocked fields are shared by every page and by the
 * delete listeners, and viewsByPosition tracks the pages that are currently attached.
 */
package app.mycar;

import app.model.CarData;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.Glide;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.PagerAdapterBase;
import jp.gartador.yuzen.common.method.ViewPager;

public class CustomMyCarDataAdapter extends PagerAdapterBase {

    Context context;
    /**
     * The same object as context, cast once in the constructor; sizes, resources, scale ratio and
     * navigation calls all go through it.
     */
    RootActivityImpl activity;
    /**
     * Holds the most recently shown MyCarDialogFragment and is replaced on each imgButtonClose tap
     * that passes the click lock.
     */
    MyCarDialogFragment optionsDialog;
    private LayoutInflater inflater;
    /**
     * Page data: the page count is its size, and pages and listeners index it by page position, so
     * its order is the page order.
     */
    ArrayList<CarData> cars;
    /**
     * Passed as the sender name to handleAction and handleMove.
     */
    final String tag="CustomMyCarDataAdapter";
    //画像読み込み用
    Bitmap bitmap;

    /**
     * Maps a page position to its attached view: filled at the end of instantiateItem and cleared
     * in destroyItem, so it holds only pages still in the container.
     */
    SparseArray<View> viewsByPosition = new SparseArray();
    DisplayMetrics metrics; //デバイスピクセル密度取得

    //ボタン連打ロックフラグ
    boolean clickLocked=false;

    /**
     * Replaced on every instantiateItem call, so it describes the page being built only while that
     * method runs; the click handlers read cars.get(position) instead.
     */
    CarData selectedCar;

    /**
     * context must be a RootActivityImpl because it is cast to one; any other Context throws
     * ClassCastException here.
     */
    public CustomMyCarDataAdapter(Context context, ArrayList<CarData> cars){
        this.context=context;
        inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cars=cars;
        activity=(RootActivityImpl)context;
        //デバイスピクセル密度取得
        metrics = activity.getResources().getDisplayMetrics();
    }

    @Override
    public float getPageWidth(int position) {
        // Each page asks for 92% of the pager's width, which leaves 8% of the width beside it.
        return 0.92f;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE is returned for every object, so no page is ever reported as still valid
        // at its old position when the data changes.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false; the view is added to the container by hand at the end,
        // after every child has been built.
        View view=inflater.inflate(R.layout.custom_mycar_data, container, false);
        FrameLayout.LayoutParams layoutParams;

        //背景領域
        final FrameLayout frameLayout = view.findViewById(R.id.frame_backgroup);
        //カード全体
        final FrameLayout frameLayoutCard = view.findViewById(R.id.frame_card_mycar);
        //白い箱（カードView）
        final CardView frameLayoutSlide = view.findViewById(R.id.frame_slide_mycar);

        //車両画像
        final ImageView imgNoImage = view.findViewById(R.id.img_noimage);

        //車検満了日表示領域
        final FrameLayout frameLayoutDocument = view.findViewById(R.id.frame_document);
        //履歴ボタン
        final ImageView imgButtonHistory = view.findViewById(R.id.img_button_history);
        //予約ボタン
        final ImageView imgButtonReservation = view.findViewById(R.id.img_button_reservation);
        //閉じるボタン
        final ImageView imgButtonClose = view.findViewById(R.id.img_button_close);


        //positionを保持
        view.setTag(position);
        //車両情報リストから該当順番の車両情報を一件取得
        selectedCar = cars.get(position);

        //1dpを画面の比率に合わせたピクセル数を取得
        int dpi=(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,this.metrics)*activity.getScaleRatio()/activity.densityBase);

        layoutParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top gap is 5% of the screen width, e.g. 54px on a 1080px-wide screen; every vertical
        // offset below is also a fraction of the width, not of the height.
        layoutParams.topMargin=(int)((activity.getScreenWidth()*0.05));

        frameLayout.setBackgroundColor(Color.rgb(238,238,238));
        frameLayout.setLayoutParams(layoutParams);

        // A fresh LayoutParams is made for each view, because setLayoutParams keeps the object it
        // is given and sharing one would couple the views' margins.
        layoutParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutCard.setLayoutParams(layoutParams);

        layoutParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutSlide.setLayoutParams(layoutParams);

        // Loads the no-image picture from the getUrlCommon directory into the shared bitmap field;
        // the field is reassigned three more times below for the button images.
        bitmap= DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"gnote/mycardate_noimage.png").getAbsolutePath());

        // Exact comparison with 1.0: at ratio 1.0 the loaded bitmap is used as it is; otherwise
        // both sides are multiplied, e.g. 600x400 at ratio 1.5 becomes 900x600.
        if(activity.getScaleRatio()!=1.0) {
            //デバイスの密度に応じて画像をリサイズ
            bitmap = CommonMethod.scaleBitmap(this.bitmap,
                    this.bitmap.getWidth()*activity.getScaleRatio(),
                    this.bitmap.getHeight()*activity.getScaleRatio());
        }


        // The image is 59% of the screen width high (637px at 1080px wide); the first rule below
        // starts at that same 0.59 offset, right under the picture.
        layoutParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,((int)(activity.getScreenWidth()*0.59)));
        imgNoImage.setLayoutParams(layoutParams);
        // CENTER_CROP fills the whole box and trims the overflow while keeping the aspect ratio.
        imgNoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //密度が合わせられたBitmapをセット
        imgNoImage.setImageBitmap(this.bitmap);




        // The car's image URL is stored in AppPreferences under the local car id; an empty string
        // means no picture, and that is the value ConfirmDeleteListener writes.
        final String url= AppPreferences.getInstance(context).getRawValue(selectedCar.getCarId());
        // Only a non-null, non-empty value starts Glide; otherwise the placeholder set above
        // stays.
        if((url!=null)&&(!url.equals(""))){
            // The placeholder drawable is built from bitmap at this call, while the field still
            // holds the no-image picture, so this call must come before bitmap is reassigned to
            // the history button image.
            Glide.with(context)
                    .load(url)
                    .skipMemoryCache(false)
                    .centerCrop()
                    .placeholder(new BitmapDrawable(context.getResources(),bitmap))
                    .into(imgNoImage);
        }

        //車両画像選択
        imgNoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // Sends the local car id, the same key used for the preferences lookup above, read
                // from cars by this page's fixed position.
                bundle.putString("CAR_ID",cars.get(position).getCarId());
                activity.handleAction(tag,"pick_car_image", bundle);
            }
        });

        // The listener keeps this position and this ImageView, so a confirmed delete resets the
        // picture on exactly this page.
        imgNoImage.setOnLongClickListener(new DeleteLongClickListener(this,position,imgNoImage));

        // An empty rank skips the rank row, and every later row then takes the smaller of its two
        // offsets; getUserRank must not return null, since equals is called on it.
        if(!selectedCar.getUserRank().equals("")){

            //ランクが登録されている場合のライン
            ImageView imgPopupInfolineThin1 = new ImageView(activity.getApplicationContext());
            // dpi is the pixel size of 1dp times scaleRatio divided by densityBase, truncated to
            // int: with density 3.0, scaleRatio 1.0 and densityBase 3.0 it is 1, so each rule is
            // 1px high.
            layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * dpi);
            // The rank rule sits at the image's bottom edge (0.59 of the width), and its texts sit
            // 2% lower at 0.61.
            layoutParams.topMargin = (int)((activity.getScreenWidth()*0.59));
            imgPopupInfolineThin1.setLayoutParams(layoutParams);
            imgPopupInfolineThin1.setBackgroundColor(Color.rgb(211, 211, 211));
            frameLayoutSlide.addView(imgPopupInfolineThin1);

            //テキスト（ランク）
            TextView carNumber = new TextView(activity.getApplicationContext());
            carNumber.setText(activity.getResources().getString(R.string.mycar_data_car_user_rank));
            carNumber.setTextColor(Color.rgb(55, 55, 55));
            // setTextSize takes sp by default, so the size is 14sp times the scale ratio, e.g.
            // 16.8sp at ratio 1.2; every text on the card uses this formula.
            carNumber.setTextSize(activity.getScaleRatio() * 14);

            layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = (int)((activity.getScreenWidth()*0.61));
            layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.05);
            carNumber.setLayoutParams(layoutParams);
            frameLayoutSlide.addView(carNumber);

            //テキスト（ランク）
            TextView carNumberReText = new TextView(activity.getApplicationContext());
            carNumberReText.setText(selectedCar.getUserRank());
            carNumberReText.setTextColor(Color.rgb(55, 55, 55));
            carNumberReText.setTextSize(activity.getScaleRatio() * 14);

            layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Label and value share one topMargin: the label keeps a 5% left margin and the value
            // is pushed right by Gravity.RIGHT with a 5% right margin, so both land on the same
            // row.
            layoutParams.gravity= Gravity.RIGHT;
            layoutParams.topMargin = (int)((activity.getScreenWidth()*0.61));
            layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.05);
            carNumberReText.setLayoutParams(layoutParams);
            frameLayoutSlide.addView(carNumberReText);
        }


        //車メーカーの文言の前のライン
        ImageView imgPopupInfolineMaker = new ImageView(activity.getApplicationContext());
        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  1 * dpi);
        // With a rank, later rows move down: this rule sits at 0.59 of the width without a rank
        // and 0.68 with one, i.e. 637px or 734px on a 1080px-wide screen; the gap stays 0.09 until
        // the vehicle-number rule, where it becomes 0.10.
        layoutParams.topMargin=(int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.59):(activity.getScreenWidth()*0.68));
        // Rules are inset 3.5% of the width on each side, inside the 5% text margins.
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.035);
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.035);
        imgPopupInfolineMaker.setLayoutParams(layoutParams);
        //ランクの有無でラインの種類を切り替える
        if(selectedCar.getUserRank().equals("")){
            //ランク未登録の場合
            imgPopupInfolineMaker.setBackgroundColor(Color.rgb(211, 211, 211));
        }else{
            //ランク登録済みの場合
            imgPopupInfolineMaker.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        }
        frameLayoutSlide.addView(imgPopupInfolineMaker);

        //テキスト（車メーカー）
        TextView carMaker = new TextView(activity.getApplicationContext());
        carMaker.setText(activity.getResources().getString(R.string.mycar_data_car_maker));
        carMaker.setTextColor(Color.rgb(55, 55, 55));
        carMaker.setTextSize(activity.getScaleRatio() * 14);

        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = (int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.61):(activity.getScreenWidth()*0.7));
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.05);
        carMaker.setLayoutParams(layoutParams);
        frameLayoutSlide.addView(carMaker);

        //テキスト（車メーカ）
        TextView carMakerReText = new TextView(activity.getApplicationContext());
        carMakerReText.setText(selectedCar.getMaker());
        carMakerReText.setTextColor(Color.rgb(55, 55, 55));
        carMakerReText.setTextSize(activity.getScaleRatio() * 14);

        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity= Gravity.RIGHT;
        // Must equal the label's topMargin above so the value stays on the label's row.
        layoutParams.topMargin = (int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.61):(activity.getScreenWidth()*0.7));
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.05);

        carMakerReText.setLayoutParams(layoutParams);
        frameLayoutSlide.addView(carMakerReText);


        //ラインを作成
        ImageView imgPopupInfolineModel = new ImageView(activity.getApplicationContext());
        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  1 * dpi);
        // Sits 0.09 of the width below the previous rule in both layouts (0.68 without rank, 0.77
        // with), and the texts of its row sit 0.02 lower.
        layoutParams.topMargin=(int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.68):(activity.getScreenWidth()*0.77));
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.035);
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.035);
        imgPopupInfolineModel.setLayoutParams(layoutParams);
        imgPopupInfolineModel.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        frameLayoutSlide.addView(imgPopupInfolineModel);

        //テキスト（車名）
        TextView carModel = new TextView(activity.getApplicationContext());
        carModel.setText(activity.getResources().getString(R.string.mycar_data_car_name));
        carModel.setTextColor(Color.rgb(55, 55, 55));
        carModel.setTextSize(activity.getScaleRatio() * 14);

        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = (int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.7):(activity.getScreenWidth()*0.79));
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.05);
        carModel.setLayoutParams(layoutParams);
        frameLayoutSlide.addView(carModel);


        //テキスト（車名）
        TextView carModelReText = new TextView(activity.getApplicationContext());
        carModelReText.setText(selectedCar.getCarName());
        carModelReText.setTextColor(Color.rgb(55, 55, 55));
        carModelReText.setTextSize(activity.getScaleRatio() * 14);

        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity= Gravity.RIGHT;
        layoutParams.topMargin = (int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.7):(activity.getScreenWidth()*0.79));
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.05);
        carModelReText.setLayoutParams(layoutParams);
        frameLayoutSlide.addView(carModelReText);




        //ラインを作成
        ImageView imgPopupInfoline = new ImageView(activity.getApplicationContext());
        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  1 * dpi);
        layoutParams.topMargin=(int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.77):(activity.getScreenWidth()*0.86));
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.035);
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.035);
        imgPopupInfoline.setLayoutParams(layoutParams);
        imgPopupInfoline.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        frameLayoutSlide.addView(imgPopupInfoline);

        //テキスト（初度登録年）
        TextView carRegistrationYear = new TextView(activity.getApplicationContext());
        carRegistrationYear.setText(activity.getResources().getString(R.string.mycar_data_regis_fisrt_date));
        carRegistrationYear.setTextColor(Color.rgb(55, 55, 55));
        carRegistrationYear.setTextSize(activity.getScaleRatio() * 14);
        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = (int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.79):(activity.getScreenWidth()*0.88));
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.05);
        carRegistrationYear.setLayoutParams(layoutParams);
        frameLayoutSlide.addView(carRegistrationYear);


        //テキスト（初度登録年）
        TextView carRegistrationYearEditText = new TextView(activity.getApplicationContext());
        // Shown exactly as the getter returns it; no formatting is applied here.
        carRegistrationYearEditText.setText(selectedCar.getFirstRegistrationDate());
        carRegistrationYearEditText.setTextColor(Color.rgb(55, 55, 55));
        carRegistrationYearEditText.setTextSize(activity.getScaleRatio() * 14);
        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity= Gravity.RIGHT;
        layoutParams.topMargin = (int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.79):(activity.getScreenWidth()*0.88));
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.05);
        carRegistrationYearEditText.setLayoutParams(layoutParams);
        frameLayoutSlide.addView(carRegistrationYearEditText);


        //ラインを作成
        ImageView imgPopupInfolineMenkyo = new ImageView(activity.getApplicationContext());
        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  1 * dpi);
        // From this rule on, the rank shift is 0.10 of the width rather than 0.09 (0.86 without
        // rank, 0.96 with).
        layoutParams.topMargin=(int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.86):(activity.getScreenWidth()*0.96));
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.035);
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.035);
        imgPopupInfolineMenkyo.setLayoutParams(layoutParams);
        imgPopupInfolineMenkyo.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        frameLayoutSlide.addView(imgPopupInfolineMenkyo);

        //テキスト（車両番号）
        TextView carMenkyoNumbEditText = new TextView(activity.getApplicationContext());
        carMenkyoNumbEditText.setText(activity.getResources().getString(R.string.mycar_data_car_number));
        carMenkyoNumbEditText.setTextColor(Color.rgb(55, 55, 55));
        carMenkyoNumbEditText.setTextSize(activity.getScaleRatio() * 14);

        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = (int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.88):(activity.getScreenWidth()*0.98));
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.05);
        carMenkyoNumbEditText.setLayoutParams(layoutParams);
        frameLayoutSlide.addView(carMenkyoNumbEditText);


        //テキスト（車両番号）
        TextView carMenkyoNumbEditTextReText = new TextView(activity.getApplicationContext());
        carMenkyoNumbEditTextReText.setText(selectedCar.getCarNumber());
        carMenkyoNumbEditTextReText.setTextColor(Color.rgb(55, 55, 55));
        carMenkyoNumbEditTextReText.setTextSize(activity.getScaleRatio() * 14);

        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity= Gravity.RIGHT;
        layoutParams.topMargin = (int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.88):(activity.getScreenWidth()*0.98));
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.05);
        carMenkyoNumbEditTextReText.setLayoutParams(layoutParams);
        frameLayoutSlide.addView(carMenkyoNumbEditTextReText);


        //車検満了日の白い箱
        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(activity.getScreenWidth()*0.11));
        layoutParams.topMargin=(int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*0.96):(activity.getScreenWidth()*1.06));
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.035);
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.035);
        frameLayoutDocument.setLayoutParams(layoutParams);
        frameLayoutDocument.setBackground(activity.getResources().getDrawable(R.drawable.border_mycar_document));

        //白い箱に乗っているテキスト
        TextView car_document_text = new TextView(activity.getApplicationContext());
        // The parts are joined as the getters return them, with no padding or checks, so a
        // single-digit month or day prints as one digit.
        car_document_text.setText("車検満了日  " + selectedCar.getInspectionYear() + "年" + selectedCar.getInspectionMonth() + "月" + selectedCar.getInspectionDay() + "日");
        car_document_text.setTextColor(Color.rgb(218, 44, 45));
        car_document_text.setTypeface(null, Typeface.BOLD);
        car_document_text.setTextSize(activity.getScaleRatio() * 14);

        layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        car_document_text.setLayoutParams(layoutParams);
        frameLayoutDocument.addView(car_document_text);

        // bitmap now switches to the history button image; imgNoImage and the Glide placeholder
        // keep their own references to the no-image picture, so they are not affected.
        bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"gnote/mycardate_button_history.png").getAbsolutePath());
        if(activity.getScaleRatio()!=1.0) {
            //デバイスの密度に応じて画像をリサイズ
            bitmap = CommonMethod.scaleBitmap(this.bitmap, this.bitmap.getWidth()*activity.getScaleRatio(), this.bitmap.getHeight()*activity.getScaleRatio());
        }

        //車両過去履歴ボタン
        layoutParams  = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity =Gravity.BOTTOM | Gravity.LEFT;
        // The button is anchored bottom-left, 4% of the width above the bottom edge; its topMargin
        // of 1.1 (no rank) or 1.2 (rank) widths keeps room for it below the inspection box.
        layoutParams.topMargin=(int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*1.1):(activity.getScreenWidth()*1.2));
        layoutParams.leftMargin = (int)(activity.getScreenWidth()*0.035);
        layoutParams.bottomMargin = (int)(activity.getScreenWidth()*0.04);
        imgButtonHistory.setLayoutParams(layoutParams);
        //画像をセット
        imgButtonHistory.setImageBitmap(bitmap);


        //車両過去履歴ボタン押下
        imgButtonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickLocked is one flag shared by the history, reservation and imgButtonClose
                // buttons of every page, so the first accepted tap blocks all of them until the
                // field is set back to false.
                if(!clickLocked){
                    clickLocked=true;
                    Bundle bundle = new Bundle();
                    // The car ID and POSITION both come from the position this page was built
                    // for, so they agree even if the tap lands on a partly visible neighbouring
                    // card.
                    bundle.putString("CAR_ID",cars.get(position).getCarId());
                    bundle.putInt("POSITION", position);
                    // The host activity handles the move, identified by tag and the
                    // move_history_car action name.
                    activity.handleMove( tag, "move_history_car", bundle);
                }
            }
        });


        bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"gnote/mycardate_button_reservation.png").getAbsolutePath());
        if(activity.getScaleRatio()!=1.0) {
            //デバイスの密度に応じて画像をリサイズ
            bitmap = CommonMethod.scaleBitmap(this.bitmap, this.bitmap.getWidth()*activity.getScaleRatio(), this.bitmap.getHeight()*activity.getScaleRatio());
        }

        //車検予約アイコン
        layoutParams  = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity =Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.topMargin=(int)(selectedCar.getUserRank().equals("")?(activity.getScreenWidth()*1.1):(activity.getScreenWidth()*1.2));
        layoutParams.rightMargin = (int)(activity.getScreenWidth()*0.035);
        layoutParams.bottomMargin = (int)(activity.getScreenWidth()*0.04);
        imgButtonReservation.setLayoutParams(layoutParams);
        //画像をセット
        imgButtonReservation.setImageBitmap(bitmap);

        imgButtonReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clickLocked){
                    clickLocked=true;
                    //予約URLを取得
                    String loginUrl = activity.contactConfig.getReservationUrl();
                    // A URL that has a ? and no &members gets &members= appended; any other gets
                    // ?members=. E.g. base?shop=1 becomes base?shop=1&members=M&cars=R, and base
                    // becomes base?members=M&cars=R, with M the member id and R the remote car id.
                    if(loginUrl.contains("?")&& !loginUrl.contains("&members")){
                        loginUrl=loginUrl+"&members=";
                    }else{
                        loginUrl=loginUrl+"?members=";
                    }
                    // Sends the remote car id, while the history button sends the local getCarId
                    // value.
                    loginUrl=loginUrl+ activity.userInfo.getMemberId() +"&cars="+cars.get(position).getRemoteCarId();
                    activity.openMyCarWeb(loginUrl);
                }
            }
        });


        // This image is read through getUrlCommonCommon, a different getter from the one the other
        // three images use.
        bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"beacon/pop_close_dots.png").getAbsolutePath());
        if(activity.getScaleRatio()!=1.0) {
            //デバイスの密度に応じて画像をリサイズ
            bitmap = CommonMethod.scaleBitmap(this.bitmap, this.bitmap.getWidth()*activity.getScaleRatio(), this.bitmap.getHeight()*activity.getScaleRatio());
        }

        //車両詳細ポップアップ表示ボタン
        layoutParams  = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Sits in the top-right corner of its parent, with no margins.
        layoutParams.gravity=Gravity.TOP | Gravity.RIGHT;
        imgButtonClose.setLayoutParams(layoutParams);
        //画像をセット
        imgButtonClose.setImageBitmap(bitmap);

        imgButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clickLocked){
                    clickLocked=true;
                    Bundle bundle = new Bundle();
                    // The dialog receives the remote car id under the lowercase keys car_id and
                    // position, not the CAR_ID and POSITION keys the history button uses.
                    bundle.putString("car_id",cars.get(position).getRemoteCarId());
                    bundle.putInt("position", position);
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // A new fragment is made for each accepted tap and shown in its own
                    // transaction under the tag Tag; optionsDialog keeps only the latest one.
                    optionsDialog = MyCarDialogFragment.newInstance();
                    optionsDialog.setArguments(bundle);
                    optionsDialog.show(transaction, "Tag");
                }
            }
        });
        //ViewPagerに追加
        container.addView(view);
        // Registered only after the view is attached, and removed again in destroyItem.
        viewsByPosition.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the View that instantiateItem returned, which is why isViewFromObject can
        // compare by identity.
        View view=(View)object;
        ((ViewPager) container).removeView(view);
        // Keeps viewsByPosition limited to pages still held by the container.
        viewsByPosition.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // One page per car; an empty list gives zero pages.
        return this.cars.size();
    }

}
