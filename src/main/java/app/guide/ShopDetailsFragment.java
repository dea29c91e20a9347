/*
 * Shows one shop's details: name, address and company rows and a bordered list of category labels
 * with icons, below a navigation bar with a back icon. The OmiseShopRecord comes from the SHOP
 * argument. onCreate reads that record and, when hasCachedTab is set, swaps the built-in category
 * labels for a resource array. onCreateView inflates an empty layout, shows the loading dialog and
 * starts a thread on this fragment's own run method. That method waits 500 ms, then posts
 * buildContent to the main thread and hides the dialog. Images load from cached PNG files, and
 * most of them, like text sizes and margins, are scaled by the activity's getScrollY() factor.
 */
package app.guide;

import app.model.AppConfig;
import app.model.OmiseShopRecord;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Implements Runnable so the fragment itself is the body of the delay thread. It also implements
 * ImageLoadListener only through an empty method.
 */
public class ShopDetailsFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable {
    protected RootActivityImpl activity;
    public Bundle args;
    /**
     * Set in onCreate. buildContent reads its fields, so it must be set before the content is
     * built.
     */
    OmiseShopRecord shop = null;
    LinearLayout rootLayout;
    DisplayMetrics displayMetrics;
    /**
     * label and icon are reused for each text row and image in turn, so afterwards they refer only
     * to the last ones created.
     */
    TextView label;
    ImageView icon;
    protected TextView nameText;
    protected TextView categoryText;
    protected TextView registeredText;
    /**
     * Category labels indexed by id minus 1. onCreate replaces the array with a resource array
     * when hasCachedTab is set.
     */
    public String[] categories = new String[]{"リラク・ボディケア", "ビューティー", "医療", "趣味・教育", "暮らし・生活", "グルメ", "お出かけ・レジャー", "ショッピング", "ビジネス", "ファッション", "ペット", "エンターテーメント", "アプリのあるお店"};

    /**
     * Returns the bitmap unchanged at factor 1.0. Otherwise it returns CommonMethod.scaleBitmap's
     * result with both sides multiplied, so 40x30 at factor 1.5 asks for 60x45.
     */
    private Bitmap scaleBitmap(Bitmap bm) {
        if (this.activity.getScrollY() != 1.0f) {
            return CommonMethod.scaleBitmap(bm, bm.getWidth() * this.activity.getScrollY(), bm.getHeight() * this.activity.getScrollY());
        }
        return bm;
    }

    /**
     * Must run on the main thread after rootLayout is inflated and shop and displayMetrics are
     * set, because it adds views to R.id.navi and R.id.content and reads the record.
     */
    private void buildContent() {
        FrameLayout navi = this.rootLayout.findViewById(R.id.navi);
        LinearLayout layout = this.rootLayout.findViewById(R.id.content);
        // One dp in pixels, times getScrollY(), over baseScale, truncated to int. Density 2.0,
        // factor 1.5 and baseScale 1.0 give 3.
        int unitDip = (int) ((this.activity.getScrollY() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.displayMetrics)) / this.activity.baseScale);

        // Images come from the ofurosearch folder when hasCachedTab is set, and from omiseapp
        // otherwise.
        File file1 = this.activity.hasCachedTab ? new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png") : new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
        Bitmap bm = DensityImageLoader.loadBitmap(file1.getAbsolutePath());
        bm = scaleBitmap(bm);
        navi.setBackground(new BitmapDrawable(getResources(), bm));

        registeredText = new TextView(getActivity());
        registeredText.setText(R.string.app_shop_details_registered_navi);
        // The size is 12 times the factor, truncated, for example 18 at factor 1.5.
        registeredText.setTextSize((int) (this.activity.getScrollY() * 12.0f));
        registeredText.setBackgroundColor(Color.rgb(255, 255, 255));
        registeredText.setTextColor(Color.rgb(34, 34, 34));

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER;
        registeredText.setLayoutParams(frameParams);
        navi.addView(registeredText);

        File file2 = this.activity.hasCachedTab ? new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_back.png") : new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_back.png");
        // The back icon is used at its loaded size. Unlike the other images here, it does not go
        // through scaleBitmap.
        bm = DensityImageLoader.loadBitmap(file2.getAbsolutePath());
        ImageView iconBack = new ImageView(getActivity());
        iconBack.setImageBitmap(bm);
        frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        frameParams.leftMargin = unitDip * 7;
        iconBack.setLayoutParams(frameParams);

        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is forwarded to the activity as the page_back event.
                ShopDetailsFragment.this.activity.onAppEvent(ShopDetailsFragment.this.screenName, "page_back", null);
            }
        });
        navi.addView(iconBack);

        LinearLayout info = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = unitDip * 10;
        layoutParams.leftMargin = unitDip * 10;
        layoutParams.bottomMargin = unitDip * 8;
        info.setLayoutParams(layoutParams);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackgroundColor(Color.rgb(255, 255, 255));
        this.nameText = new TextView(getActivity());
        this.nameText.setText(this.shop.getShopName());
        this.nameText.setTextSize((int) (this.activity.getScrollY() * 20.0f));
        this.nameText.setTextColor(Color.rgb(34, 34, 34));
        this.nameText.setTypeface(null, Typeface.BOLD);
        this.nameText.setLayoutParams(layoutParams);
        info.addView(this.nameText);
        layout.addView(info);

        this.icon = new ImageView(getActivity());
        // A full-width rule one unitDip tall in light grey, inset 20 units on each side, separates
        // the name from the rows below.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (((float) unitDip) * 1.0f));
        layoutParams.leftMargin = unitDip * 20;
        layoutParams.rightMargin = unitDip * 20;
        this.icon.setLayoutParams(layoutParams);
        this.icon.setBackgroundColor(Color.rgb(209, 209, 209));
        layout.addView(this.icon);

        LinearLayout Address = new LinearLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = unitDip * 20;
        Address.setLayoutParams(layoutParams);
        Address.setOrientation(LinearLayout.HORIZONTAL);

        File file3 = this.activity.hasCachedTab ? new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/shop_icon-pin.png") : new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/shop_icon-pin.png");
        bm = DensityImageLoader.loadBitmap(file3.getAbsolutePath());
        bm = scaleBitmap(bm);
        // icon is reassigned to the pin image, and the rule added above stays in the layout.
        this.icon = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = unitDip * 12;
        this.icon.setLayoutParams(layoutParams);
        this.icon.setImageBitmap(bm);
        Address.addView(this.icon);

        this.label = new TextView(getActivity());
        this.label.setText(this.shop.getAddress());
        this.label.setTextColor(Color.rgb(34, 34, 34));
        this.label.setTextSize((int) (this.activity.getScrollY() * 14.0f));
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The address text sits 8 units right of the pin, with its own 10-unit top margin.
        layoutParams.leftMargin = unitDip * 8;
        layoutParams.topMargin = unitDip * 10;
        this.label.setLayoutParams(layoutParams);
        Address.addView(this.label);
        layout.addView(Address);

        LinearLayout company = new LinearLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = unitDip * 20;
        company.setLayoutParams(layoutParams);

        company.setOrientation(LinearLayout.HORIZONTAL);

        File file4 = this.activity.hasCachedTab ? new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/shop_icon-co.png") : new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/shop_icon-co.png");
        bm = DensityImageLoader.loadBitmap(file4.getAbsolutePath());
        bm = scaleBitmap(bm);

        this.icon = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = unitDip * 10;
        this.icon.setLayoutParams(layoutParams);
        this.icon.setImageBitmap(bm);
        company.addView(this.icon);
        this.label = new TextView(getActivity());
        this.label.setText(this.shop.getCompanyName());
        this.label.setTextColor(Color.rgb(34, 34, 34));
        this.label.setTextSize((int) (this.activity.getScrollY() * 14.0f));
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Company text margins: 8 units from the icon, 5 above and 15 below, which ends this row
        // before the category box.
        layoutParams.leftMargin = unitDip * 8;
        layoutParams.bottomMargin = unitDip * 15;
        layoutParams.topMargin = unitDip * 5;
        this.label.setLayoutParams(layoutParams);
        company.addView(this.label);
        layout.addView(company);

        LinearLayout categories = new LinearLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categories.setLayoutParams(layoutParams);
        categories.setOrientation(LinearLayout.VERTICAL);
        // These margins are set after setLayoutParams, yet they apply because the view holds this
        // same params object.
        layoutParams.leftMargin = unitDip * 20;
        layoutParams.rightMargin = unitDip * 20;
        categories.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));
        LinearLayout categoriesLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams categoriesTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        categoriesLayout.setOrientation(LinearLayout.HORIZONTAL);
        categoriesTextParams.topMargin = unitDip * 10;
        categoriesTextParams.bottomMargin = unitDip * 10;
        categoriesLayout.setLayoutParams(categoriesTextParams);
        this.categoryText = new TextView(getActivity());
        this.categoryText.setText("カテゴリ");
        this.categoryText.setTextColor(Color.rgb(60, 60, 60));
        this.categoryText.setTextSize((int) (this.activity.getScrollY() * 13.0f));
        // This padding is in raw pixels, so unitDip does not scale it.
        this.categoryText.setPadding(40, 0, 20, 0);
        // The heading column is a fixed 120 units wide, so with unitDip 3 the icon list starts 360
        // px in.
        layoutParams = new LinearLayout.LayoutParams(unitDip * 120, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.categoryText.setLayoutParams(layoutParams);
        categoriesLayout.addView(this.categoryText);
        LinearLayout icons = new LinearLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        icons.setOrientation(LinearLayout.VERTICAL);
        icons.setLayoutParams(layoutParams);
        // Category ids are 1-based and joined with '+'
        String[] ids = this.shop.getCategoryId().split("\\+");

        // Ids outside 1 to categories.length are skipped. For example, "3+14" with 13 labels shows
        // only label index 2. An empty id is skipped; any other id that is not a number makes
        // parseInt throw.
        for (String id : ids) {
            if (!id.isEmpty() && Integer.parseInt(id) - 1 < this.categories.length && Integer.parseInt(id) - 1 >= 0) {
                File file = null;
                // Icons come from omiseapp when hasSyncedData or hasRemoteData is set, otherwise
                // from ofurosearch when hasCachedTab is set. When none is set, file stays null and
                // the id gets no row.
                if (this.activity.hasSyncedData || this.activity.hasRemoteData) {
                    file = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_icon_" + id + ".png");
                } else if (this.activity.hasCachedTab) {
                    file = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_icon_" + id + ".png");
                }
                bm = file != null ? DensityImageLoader.loadBitmap(file.getAbsolutePath()) : null;
                // A category is shown only when its icon loads, so a missing icon file drops its
                // label too.
                if (bm != null) {
                    bm = scaleBitmap(bm);
                    // After factor scaling the icon is halved again: an 80x80 file at factor 1.5
                    // becomes 120x120, then 60x60.
                    bm = Bitmap.createScaledBitmap(bm, (int) (((double) bm.getWidth()) * 0.5d), (int) (((double) bm.getHeight()) * 0.5d), true);

                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = unitDip * 3;
                    this.label = new TextView(getActivity());
                    // The id is parsed again to pick the label, so id 3 shows categories[2].
                    this.label.setText(this.categories[Integer.parseInt(id) - 1]);
                    this.label.setTextColor(Color.rgb(60, 60, 60));
                    this.label.setGravity(Gravity.CENTER_VERTICAL);
                    this.label.setTextSize((int) (this.activity.getScrollY() * 11.0f));
                    this.label.setLayoutParams(layoutParams);
                    this.label.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bm), null, null, null);
                    // The icon is drawn left of the text, 10 units away from it.
                    this.label.setCompoundDrawablePadding(unitDip * 10);
                    icons.addView(this.label);
                }
            }
        }
        categoriesLayout.addView(icons);
        categories.addView(categoriesLayout);
        layout.addView(categories);
    }

    /**
     * Required by ImageLoadListener. Nothing in this class starts an image load, and the arguments
     * are ignored.
     */
    @Override
    public void onImageLoaded(Bitmap map, String url) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.screenName = "ShopDeatails";
        // Fields are filled in only on a fresh start. After a restore, activity, args and shop
        // stay null and the built-in labels stay in place.
        if (savedInstanceState == null) {
            this.activity = (RootActivityImpl) getActivity();
            this.displayMetrics = getResources().getDisplayMetrics();
            this.args = getArguments();
            // getArguments() returns null when no arguments were set, and then this line throws.
            this.shop = (OmiseShopRecord) this.args.getSerializable("SHOP");
            if (this.activity.hasCachedTab) {
                // The resource array replaces the 13 built-in labels, so its length decides which
                // ids the category loop accepts.
                this.categories = getResources().getStringArray(R.array.ofuro_search_catelogy);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        // A layout kept from earlier is detached from its old parent and returned without starting
        // another build.
        if (this.rootLayout != null) {
            ViewGroup viewGroup = (ViewGroup) this.rootLayout.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(this.rootLayout);
            }
            return this.rootLayout;
        }
        // Only a fresh start inflates and builds. On a restore with no kept layout, the method
        // returns null.
        if (savedInstanceState == null) {
            // Inflated with no parent, so the layout_ attributes on the XML root are not applied.
            this.rootLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details, null);
            this.rootLayout.setBackgroundColor(-1);
            // The thread runs this fragment's run method, which hides the loading dialog shown
            // next.
            new Thread(this).start();
            this.activity.showLoadingDialog(true);
        }
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        // With the layout dropped, a delayed build still pending skips buildContent, because run
        // checks rootLayout first.
        if (this.rootLayout != null) {
            this.rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.activity != null) {
            String prefName = AppConfig.getInstance().getPrefKey() + "_" + this.activity.appId;
            getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            // Resets the install-cancel flag and the call attempt counter each time this screen
            // resumes.
            this.activity.isInstallCancelled = false;
            this.activity.clearPendingFlag();
            this.activity.callAttempts = 0;
            NavigationFragment fragment = this.activity.navigationFragment;
            if (fragment != null) {
                fragment.setLeftNavIcon(3);
                this.activity.navigationFragment.setLeftClickListener(3);
                this.activity.navigationFragment.setRightNavIcon(4);
                this.activity.navigationFragment.setRightClickListener(4);
            }
            if (this.activity.mainFragment != null) {
                this.activity.setFragmentVisible(false);
            }
            // Marks the screen as ready once the nav bar is set up and any main fragment is
            // hidden.
            this.activity.isScreenReady = true;
        }
    }

    // Builds the content on the main thread after a short delay
    @Override
    public void run() {
        try {
            // The wait runs on the worker thread, so the main thread stays free. If the wait is
            // interrupted, nothing is posted and the dialog is not hidden here.
            Thread.sleep(500);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be destroyed or detached by the time this runs. Then
                    // nothing is built, but the dialog is still hidden.
                    if (ShopDetailsFragment.this.rootLayout != null && ShopDetailsFragment.this.isAdded()) {
                        ShopDetailsFragment.this.buildContent();
                    }
                    ShopDetailsFragment.this.activity.showLoadingDialog(false);
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
