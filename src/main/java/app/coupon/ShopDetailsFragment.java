/*
 * Shows one shop record, passed in the arguments under the key SHOP. The screen has a navigation
 * bar with a title and a back icon, the shop name, a separator line, address and company rows with
 * icons, and a bordered box listing the shop's categories. onCreate reads the record and the
 * category name array only on a fresh start. onCreateView inflates the root once and starts a
 * thread with this fragment as its Runnable. run sleeps half a second and then posts
 * buildDetailsContent to the main thread, which fills the inflated layout's navigation and content
 * containers and hides the loading dialog. Most images are read from files and rescaled through
 * scaleBitmap by the activity's getScrollY() factor.
 */
package app.coupon;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.model.ShopRecord;
import app.util.DensityImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 *  店舗詳細表示画面
 */
public class ShopDetailsFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable{

    /**
     * Inflated once on a fresh start, filled later by buildDetailsContent, and released in
     * onDestroy.
     */
    LinearLayout rootView;
    /**
     * Set only in onCreate on a fresh start. onResume checks it for null, but buildDetailsContent
     * and run use it directly.
     */
    RootActivityImpl activity;
    /**
     * The record being shown. buildDetailsContent reads its name, address, company and category
     * ids, so it must be non-null by then.
     */
    ShopRecord shop = null;
    public Bundle args;
    /**
     * Reused for every text view that buildDetailsContent creates, so it ends up pointing at the
     * last one built; imgView below works the same way.
     */
    TextView txtView;
    ImageView imgView;
    /**
     * Category display names, looked up with a category id minus one.
     */
    private String[] category;
    DisplayMetrics displayMetrics;

    @Override
    public void onImageLoaded(Bitmap bitmap, String imageType) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTag = "ShopDeatails";
        // Fields are set only on a fresh start. After a restore, activity, shop and category stay
        // null, and onResume then skips its work.
        if (savedInstanceState == null) {
            this.activity = (RootActivityImpl) getActivity();
            displayMetrics = getResources().getDisplayMetrics();
            // The arguments must be non-null and hold a ShopRecord under SHOP. Otherwise
            // getArguments() fails here, or the cast throws, or shop stays null.
            args = getArguments();
            shop = (ShopRecord) args.getSerializable("SHOP");
            category = getResources().getStringArray(R.array.array_catelogy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //containerがnullの場合は何もしない
        if (container == null) {
            return null;
        }
        // 前回Viewが生成済みの場合は削除する
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // A reused view is only detached and returned here, and no new build thread is started
            // for it.
            if (parent != null)
                parent.removeView(rootView);
        } else {
            if (savedInstanceState == null) {
                // Inflated without a parent, so layout parameters declared on the XML root are not
                // applied.
                rootView = (LinearLayout) getActivity().getLayoutInflater()
                        .inflate(R.layout.fragment_shop_details, null);
                rootView.setBackgroundColor(Color.WHITE);
                // The new thread calls run() on this fragment, which builds the content on the
                // main thread after a delay. On a restore, rootView stays null and onCreateView
                // returns null.
                new Thread(this).start();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releasing the view means a later fresh onCreateView inflates the layout again and starts
        // a new build.
        if (rootView != null) {
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(activity!=null) {
            // This reads the preferences with the app key plus the activity's suffix, but the
            // result is not used.
            getActivity().getSharedPreferences(
                    AppConfig.getInstance().getPrefKey() + "_" + this.activity.prefNameSuffix, Context.MODE_PRIVATE);
            // Each resume resets the activity's install-cancel flag, its pending flag and its
            // attempt counter before the navigation bar is set up.
            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;
            NavigationFragment fragmentV2 = activity.fragmentV2;
            // Sets the shared navigation fragment to mode 3 on the left and 4 on the right,
            // matching the list screen.
            if (fragmentV2 != null) {
                fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);

                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            }
            if (activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }
            activity.isFragmentReady = true;
        }
    }

    /**
     * Runs on the main thread, posted by run(). It needs activity, shop, category and
     * displayMetrics from onCreate and rootView from onCreateView. Each call adds new children to
     * the navigation and content containers, so a second call would add everything again.
     */
    private void buildDetailsContent() {
        //ナビゲーションバー作成=======================================
        FrameLayout framelayout_navigation = (FrameLayout) rootView.findViewById(R.id.navi);
        LinearLayout layout_content = (LinearLayout) rootView.findViewById(R.id.content);

        int n = 1;
        // One dp adjusted by the activity's density ratio. All margins below are multiples of it.
        // For example, unit = 2 gives a 20 px side margin from 10 * unit.
        int unit = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, n, displayMetrics) / activity.densityRatio);

        Bitmap artworkBitmap_navi = DensityImageLoader.loadBitmap(
                new File(activity.getCommonDirPath() + "omiseapp/"
                        + "nav_bar_bg.png").getAbsolutePath());
        // scaleBitmap returns the same bitmap when the factor is 1.
        artworkBitmap_navi = scaleBitmap(artworkBitmap_navi);
        Drawable dr = new BitmapDrawable(getResources(), artworkBitmap_navi);
        framelayout_navigation
                .setBackground(dr);

        // ナビゲーションタイトル
        txtView = new TextView(getActivity());

        // レイアウトの設定
        FrameLayout.LayoutParams layoutParams_lavel_news = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // 　位置設定
        // レイアウトに要素を追加する
        layoutParams_lavel_news.gravity = Gravity.CENTER;
        txtView.setLayoutParams(layoutParams_lavel_news);
        txtView.setText(R.string.app_shop_details_registered_navi);
        txtView.setTypeface(null, Typeface.BOLD);
        txtView.setTextSize(12 * activity.getScrollY());
        txtView.setTextColor(Color.rgb(255, 255, 255));
        framelayout_navigation.addView(txtView);


        // The back icon is not passed through scaleBitmap, so it keeps its file size, unlike the
        // other images on this screen.
        Bitmap artworkBitmap_navi_ret = DensityImageLoader.loadBitmap(
                new File(activity.getCommonDirPath() + "omiseapp/"
                        + "nav_icon_back.png").getAbsolutePath());
        ImageView img_navi = new ImageView(getActivity());
        img_navi.setImageBitmap(artworkBitmap_navi_ret);
        FrameLayout.LayoutParams layoutParams_navi = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams_navi.gravity = Gravity.CENTER_VERTICAL;
        layoutParams_navi.leftMargin = 7 * unit;
        img_navi.setLayoutParams(layoutParams_navi);
        img_navi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Sends a page-back event through the activity; this screen itself does not remove
                // anything.
                activity.onAppEvent(fragmentTag, "page_back", null);
            }
        });
        framelayout_navigation.addView(img_navi);
        //=======================ナビゲーションここまで
        //ヘッダー部生成===========================================
        LinearLayout linearlayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout_params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params1.topMargin = 10 * unit;
        layout_params1.leftMargin = 10 * unit;
        layout_params1.bottomMargin = 8 * unit;
        linearlayout.setLayoutParams(layout_params1);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        linearlayout.setBackgroundColor(Color.rgb(255, 255, 255));

        //タイトルをセットする
        txtView = new TextView(getActivity());
        txtView.setText(shop.getShopName());

        txtView.setTextSize(20 * activity.getScrollY());
        txtView.setTextColor(Color.rgb(237, 2, 2));
        txtView.setTypeface(null, Typeface.BOLD);
        // The same LayoutParams object set on the header container is reused for the title inside
        // it, so the title also gets the 10, 10 and 8 unit top, left and bottom margins.
        txtView.setLayoutParams(layout_params1);

        linearlayout.addView(txtView);
        layout_content.addView(linearlayout);
        //=============header part here

        //セパレータ (yokosen)
        imgView = new ImageView(getActivity());
        // A 1 * unit tall line drawn with its background color as the row separator. When unit is 0,
        // it is zero height.
        LinearLayout.LayoutParams layout_params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1 * unit);

        // Inset 20 units on each side; with unit 2 the line stops 40 px short of both edges.
        layout_params2.leftMargin = 20 * unit;
        layout_params2.rightMargin = 20 * unit;
        imgView.setLayoutParams(layout_params2);
        imgView.setBackgroundColor(Color.rgb(209,209,209));
        layout_content.addView(imgView);
        //==========yokosen here

        //address
        LinearLayout linearlayout1 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout_params_address = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params_address.leftMargin = 20 * unit;
        linearlayout1.setLayoutParams(layout_params_address);
        linearlayout1.setOrientation(LinearLayout.HORIZONTAL);
        // The pin icon gets a 12-unit top margin and the address text a 10-unit one, so their tops
        // differ by 2 units.
        Bitmap loc_icon = DensityImageLoader.loadBitmap(
                new File(activity.getCommonDirPath() + "omiseapp/"
                        + "shop_icon-pin.png").getAbsolutePath());
        loc_icon = scaleBitmap(loc_icon);
        imgView = new ImageView(getActivity());
        LinearLayout.LayoutParams layout_params3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params3.topMargin = 12 * unit;
        imgView.setLayoutParams(layout_params3);
        imgView.setImageBitmap(loc_icon);
        linearlayout1.addView(imgView);

        txtView = new TextView(getActivity());
        txtView.setText(shop.getAddress());
        txtView.setTextColor(Color.rgb(34, 34, 34));
        txtView.setTextSize(14 * activity.getScrollY());
        LinearLayout.LayoutParams layout_params4_address = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params4_address.leftMargin = 8 * unit;
        layout_params4_address.topMargin = 10 * unit;
        txtView.setLayoutParams(layout_params4_address);
        linearlayout1.addView(txtView);

        layout_content.addView(linearlayout1);
        //==========address ここまで

        //Company
        linearlayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout_params_company = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params_company.leftMargin = 20 * unit;
        linearlayout.setLayoutParams(layout_params_company);
        linearlayout.setOrientation(LinearLayout.HORIZONTAL);
        Bitmap schedule_icon = DensityImageLoader.loadBitmap(
                new File(activity.getCommonDirPath() + "omiseapp/"
                        + "shop_icon-co.png").getAbsolutePath());
        schedule_icon = scaleBitmap(schedule_icon);
        imgView = new ImageView(getActivity());
        LinearLayout.LayoutParams layout_params4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params4.topMargin = 10 * unit;
        imgView.setLayoutParams(layout_params4);
        imgView.setImageBitmap(schedule_icon);
        linearlayout.addView(imgView);

        txtView = new TextView(getActivity());
        txtView.setText(shop.getCompanyName());
        txtView.setTextColor(Color.rgb(34, 34, 34));
        txtView.setTextSize(14 * activity.getScrollY());
        LinearLayout.LayoutParams layout_params5_schedule = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params5_schedule.leftMargin = 8 * unit;
        // The 15-unit bottom margin on the company text sets the gap before the category box.
        layout_params5_schedule.bottomMargin = 15 * unit;
        layout_params5_schedule.topMargin = 5 * unit;
        txtView.setLayoutParams(layout_params5_schedule);
        linearlayout.addView(txtView);
        layout_content.addView(linearlayout);

        //category===================
        LinearLayout content_left = new LinearLayout(getActivity());
        LinearLayout.LayoutParams l_left = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        content_left.setLayoutParams(l_left);
        content_left.setOrientation(LinearLayout.VERTICAL);
        // These margins are set after setLayoutParams, and they still take effect because the view
        // holds this same params object when it is laid out.
        l_left.leftMargin = 20 * unit;
        l_left.rightMargin = 20 * unit;
        content_left.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

        LinearLayout content_left_cel2 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams cel2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        content_left_cel2.setOrientation(LinearLayout.HORIZONTAL);
        cel2.topMargin = 10 * unit;
        cel2.bottomMargin = 10 * unit;
        content_left_cel2.setLayoutParams(cel2);

        txtView = new TextView(getActivity());
        txtView.setText(R.string.apple_car_category);
        txtView.setTextColor(Color.rgb(60, 60, 60));
        txtView.setTextSize(13 * activity.getScrollY());
        // Padding is in raw pixels, not multiples of unit, so it does not follow the density
        // adjustment.
        txtView.setPadding(40, 0, 20, 0);
        // A fixed label column 120 units wide (240 px with unit 2), so the category entries always
        // start at the same x position.
        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
                120 * unit, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtView.setLayoutParams(layout_params);
        content_left_cel2.addView(txtView);

        LinearLayout tv_cel = new LinearLayout(getActivity());
        LinearLayout.LayoutParams l_tv_cel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tv_cel.setOrientation(LinearLayout.VERTICAL);
        tv_cel.setLayoutParams(l_tv_cel);
        // Category ids are joined with plus signs. Splitting on the escaped pattern gives each id,
        // and empty pieces from doubled or leading separators are skipped. For example, "2+5"
        // yields the ids 2 and 5.
        String[] mStrings = shop.getCategoryId().split("\\+");
        for (String m_temp : mStrings) {
            if (m_temp.isEmpty()) continue;
            // Each id picks its own icon file; id 2 loads pop_icon_2.png and shows category[1].
            Bitmap icon_img = DensityImageLoader.loadBitmap(
                    new File(activity.getCommonDirPath() + "omiseapp/"
                            + "pop_icon_" + m_temp + ".png").getAbsolutePath());
            icon_img = scaleBitmap(icon_img);
            // The icon is halved after the factor scaling. For example, a 60 x 40 icon with factor
            // 2 becomes 120 x 80, then 60 x 40.
            int img_size_re = (int) (icon_img.getWidth() * 0.5);
            int img_size_re_h = (int) (icon_img.getHeight() * 0.5);
            icon_img = Bitmap.createScaledBitmap(icon_img, img_size_re, img_size_re_h, true);
            LinearLayout.LayoutParams layout_params_img = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layout_params_img.bottomMargin = 3 * unit;
            txtView = new TextView(getActivity());
            // A non-numeric id throws NumberFormatException. An id below 1 or above the array
            // length throws ArrayIndexOutOfBoundsException. Either one stops the rest of the
            // build.
            txtView.setText(category[Integer.parseInt(m_temp) - 1]);
            txtView.setTextColor(Color.rgb(60, 60, 60));
            txtView.setGravity(Gravity.CENTER_VERTICAL);
            txtView.setTextSize(11 * activity.getScrollY());
            txtView.setLayoutParams(layout_params_img);
            Drawable dr_img = new BitmapDrawable(getResources(), icon_img);
            // The icon is drawn at its own pixel size to the left of the name, with a 10-unit gap
            // between them.
            txtView.setCompoundDrawablesWithIntrinsicBounds(dr_img, null, null, null);
            txtView.setCompoundDrawablePadding(10 * unit);
            tv_cel.addView(txtView);
        }

        content_left_cel2.addView(tv_cel);
        content_left.addView(content_left_cel2);

        layout_content.addView(content_left);
    }

    @Override
    public void run() {
        // Runs on the background thread started in onCreateView, so the view work is posted to the
        // main looper rather than done here.
        try {
            // 0.5秒待つ
            Thread.sleep(500);

            // メインスレッドで画面を構築
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // During the sleep the view may have been released or the fragment detached,
                    // and in that case building is skipped. The dialog is hidden either way.
                    if (rootView != null && isAdded()) {
                        buildDetailsContent();
                    }
                    activity.showLoadingDialog(false);
                }
            });
        } catch (InterruptedException e) {
            // If the sleep is interrupted, nothing is posted, so the content is not built and the
            // dialog is not hidden.
            e.printStackTrace();
        }
    }

    /**
     * Multiplies both sides by the activity's getScrollY() factor and returns the original bitmap
     * when the factor is 1. For example, factor 2 turns a 48 x 48 icon into 96 x 96.
     */
    private Bitmap scaleBitmap(Bitmap artworkBitmap) {
        if (activity.getScrollY() != 1){
            int preWidth = artworkBitmap.getWidth();
            int preHeight = artworkBitmap.getHeight();
            artworkBitmap = CommonMethod.scaleBitmap(
                    artworkBitmap,
                    activity.getScrollY() * preWidth, activity.getScrollY() * preHeight);
        }
        return artworkBitmap;
    }
}
