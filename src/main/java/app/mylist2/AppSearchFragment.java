/*
 * Builds a shop-app search screen in code and drives searches, genre selection, nearby search and
 * the move to the saved shop list through the host activity's listeners. onCreate caches the
 * activity and display metrics. onCreateView inflates and caches the root view once, creates the
 * logo loader, and starts a thread whose only job is to post buildLayout to the main looper.
 * buildLayout asks the loader for the shop logo, and onImageLoaded later scales it into logoView.
 * The searching flag is shared by the search bar and the genre button to block repeated taps, and
 * it is cleared only in onResume.
 */
package app.mylist2;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * お店アプリの検索画面
 */
public class AppSearchFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable {
    final private int defaultOffset = -1;
    final private int defaultSpan = -1;

    ImageView logoView;
    EditText searchInput;
    /**
     * Set by buildLayout to 32 unit heights and added to the search bar's top margin.
     */
    int searchTopOffset = 0;
    /**
     * Set to true when a text search or the genre dialog starts, and reset to false only in
     * onResume, so a second tap does nothing until the screen resumes.
     */
    public boolean searching = false;

    /**
     * Created in onCreateView before the layout thread starts, because buildLayout calls
     * requestImage on it. Results come back through onImageLoaded.
     */
    PalletImageCallbacks omiseLoader;

    /**
     * Must run on the UI thread and after onCreate and onCreateView have set rootActivity,
     * displayMetrics, rootLayout and omiseLoader. Each call appends a fresh set of views to
     * omiseFrame, so a rebuild has to clear that frame first.
     */
    private void buildLayout() {
        //scrollView で囲まれたフレームレイアウト
        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
        FrameLayout omiseFrame = scrollView.findViewById(R.id.search_app_omise_frame);
        omiseFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        //ベースとなるリニアレイアウト
        LinearLayout baseLayout = new LinearLayout(getActivity());
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        // The base layout's height is the activity's zoom scale truncated to int pixels.
        baseLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) this.rootActivity.getZoomScale()));

        //dpをpxに変換してメモリごとの画面サイズ(Density)に合わせた大きさにする
        float baseHeight = this.rootActivity.getScrollY();
        float res = 1;
        float dp1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res, this.displayMetrics);
        // One dp in pixels, times the activity's scale, divided by screenRatio, then truncated.
        // For example, a density of 2, a scale of 1.5 and a ratio of 1 give 3 px. A result below 1
        // truncates to 0, which removes every padding and margin that is built from it.
        int unitHeight = (int) (dp1*baseHeight/this.rootActivity.screenRatio);

        //背景バーとなる部分
        String imagePathNavBar = AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";
        // Every image on this screen is read from a local file path built from a stored prefix and
        // decoded by DensityImageLoader.
        File fileBarBg = new File(imagePathNavBar);
        Bitmap bitmapBarBg = DensityImageLoader.loadBitmap(fileBarBg.getAbsolutePath());
        //もとの仕様にあうサイズ（width=640px）に設定
        if (baseHeight != 1){
            // Each scaled image is resized by the same factor on both axes. For example, a 640 px
            // wide bar with a factor of 1.5 becomes 960 px wide. With a factor of exactly 1, the
            // bitmap is used as loaded.
            bitmapBarBg = CommonMethod.scaleBitmap(bitmapBarBg, bitmapBarBg.getWidth() * baseHeight, bitmapBarBg.getHeight() * baseHeight);//引き延ばしをかける
        }
        FrameLayout navFrame = new FrameLayout(getActivity());
        Drawable drawableBarBg = new BitmapDrawable(getResources(), bitmapBarBg);
        navFrame.setBackground(drawableBarBg);
        navFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        //このフラグがfalseの時には×ボタンを配置しない
        if (this.rootActivity.isFirstLaunch3){
            // The close button is added only while isFirstLaunch3 is true.
            String imagePathCrose = AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_close.png";
            File fileCrose = new File(imagePathCrose);
            Bitmap bitmapCrose = DensityImageLoader.loadBitmap(fileCrose.getAbsolutePath());
            //もとの仕様にあうサイズに設定
            if (baseHeight != 1){
                bitmapCrose = CommonMethod.scaleBitmap(bitmapCrose, bitmapCrose.getWidth() * baseHeight, bitmapCrose.getHeight() * baseHeight);//引き延ばしをかける
            }

            ImageView viewClose = new ImageView(getActivity());
            //右寄せ
            FrameLayout.LayoutParams fParamsCrose = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fParamsCrose.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            viewClose.setLayoutParams(fParamsCrose);
            viewClose.setImageBitmap(bitmapCrose);

            //xボタン押下時の処理
            viewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //表示されている店舗が有るかを確認
                    String strShops = AppPreferences.getInstance(getContext()).getArrayShop();
                    Gson gson = new Gson();
                    final Type arryList = new TypeToken<List<ShopAppInfoParser>>() {}.getType();
                    ArrayList<ShopAppInfoParser> arrayShop = gson.fromJson(strShops, arryList);

                    // Goes back when the stored JSON shop list holds at least one entry.
                    // Otherwise, the first-launch flag is cleared and the whole screen is rebuilt.
                    if (arrayShop.size() >= 1){
                        //前画面に遷移
                        rootActivity.onAppEvent(fragmentTag, "page_back",null);
                    }
                    else {
                        //初回起動時のフラグを落として再表示する
                        if (rootActivity.isFirstLaunch3){
                            // The flag is cleared before the rebuild, so the new layout is built
                            // without the close button.
                            rootActivity.isFirstLaunch3 = false;
                            // The rebuild is sent to the main thread by run(). buildLayout adds
                            // new views to omiseFrame, so the old ones are removed first.
                            ((FrameLayout) rootLayout.findViewById(R.id.search_app_omise_frame)).removeAllViews();
                            Thread t = new Thread(AppSearchFragment.this);
                            t.start();
                        }
                    }
                }
            });
            navFrame.addView(viewClose);
        }

        logoView = new ImageView(getActivity());
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is 55% wide and 10% high of zoomLevel times screenRatio. It sits centred on
        // the navigation bar.
        FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams((int)(0.55 * this.rootActivity.getZoomLevel() * this.rootActivity.screenRatio), (int)(0.1 * this.rootActivity.getZoomLevel() * this.rootActivity.screenRatio));
        flayoutParams.gravity = Gravity.CENTER;
        logoView.setLayoutParams(flayoutParams);

        AppPreferences prefs = AppPreferences.getInstance(getContext());
        String codeOmise = prefs.getImageOmise();
        int id = 0;
        // The stored code is parsed as a decimal integer, and only a positive value triggers a
        // logo request. The code string is passed as both arguments to requestImage.
        if (codeOmise != null && !codeOmise.equals("")){
            //会社のロゴを設定
            id = Integer.valueOf(codeOmise);
        }

        if (id > 0){
            omiseLoader.requestImage(getActivity(), codeOmise, codeOmise);
        }

        navFrame.addView(logoView);

        baseLayout.addView(navFrame);
        //説明言語を出す
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setBackgroundColor(Color.WHITE);
        relativeLayout.setLayoutParams(new FrameLayout.LayoutParams((int) this.rootActivity.getZoomLevel(), FrameLayout.LayoutParams.WRAP_CONTENT));
        String text = getResources().getString(R.string.app_search_home_explain);
        TextView txtReadMore = new TextView(getActivity());
        txtReadMore.setText(text);
        // Text sizes on this screen are sp values scaled by getScrollY: 12 here, 15 for the label,
        // and 14 or 20 for the input.
        txtReadMore.setTextSize(this.rootActivity.getScrollY() * 12);
        txtReadMore.setTextColor(Color.rgb(95, 95, 95));
        txtReadMore.setPadding(unitHeight*16,unitHeight*16,unitHeight*16,unitHeight*16);

        relativeLayout.addView(txtReadMore);
        baseLayout.addView(relativeLayout);
        //アプリ名入力枠の表示
        FrameLayout frameLabel = new FrameLayout(getActivity());
        frameLabel.setLayoutParams(new FrameLayout.LayoutParams((int) this.rootActivity.getZoomLevel(), FrameLayout.LayoutParams.WRAP_CONTENT));
        String labelString = getResources().getString(R.string.app_search_label);
        TextView labelView = new TextView(getActivity());
        labelView.setText(labelString);
        labelView.setTextSize(this.rootActivity.getScrollY() * 15);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setTextColor(Color.rgb(34, 34, 34));
        labelView.setPadding(0, unitHeight*16, 0, unitHeight*10);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
        labelView.setLayoutParams(labelParams);
        frameLabel.addView(labelView);

        // The search bar gets a top margin of 20 + 32 = 52 unit heights. With a unit height of 3,
        // that is 156 px.
        searchTopOffset = 32*unitHeight;
        String imagePathTop = AppPreferences.getInstance(getContext()).getUrlCommonCommon()+"omiseapp/top_input_code.png";
        File fileTypeface = new File(imagePathTop);
        Bitmap bitmapSearchBar = DensityImageLoader.loadBitmap(fileTypeface.getAbsolutePath());
        if (baseHeight != 1){
            bitmapSearchBar = CommonMethod.scaleBitmap(bitmapSearchBar, bitmapSearchBar.getWidth() * baseHeight, bitmapSearchBar.getHeight() * baseHeight);//引き延ばし
        }
        Drawable drawableSearchBar = new BitmapDrawable(getResources(), bitmapSearchBar);

        //タップ可能な部分
        FrameLayout layoutSearchBar = new FrameLayout(getActivity());
        layoutSearchBar.setBackground(drawableSearchBar);
        // The tappable frame takes the exact size of the scaled search-bar bitmap, so the input's
        // width depends on that image.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmapSearchBar.getWidth(), bitmapSearchBar.getHeight());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = 20*unitHeight + searchTopOffset;
        layoutParams.bottomMargin = 20*unitHeight;
        layoutSearchBar.setLayoutParams(layoutParams);

        //文字を打ち込む欄
        String inputHint = getResources().getString(R.string.app_search_placeholder);
        searchInput = new EditText(getActivity());
        //デフォルトの下線を消す（背景色と連動して）
        searchInput.setBackground(null);

        searchInput.bringToFront();
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setTextSize(this.rootActivity.getScrollY() * 14);
        searchInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

        searchInput.setHint(inputHint);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setSingleLine();
        searchInput.setHintTextColor(Color.rgb(198, 198, 198));
        searchInput.setEnabled(true);
        searchInput.setPadding(unitHeight*16, 0, 0, 0);
        searchInput.setMaxLines(1);
        //入力文字数制限
        int maxLength = 15;
        // Limits input to 15 characters. Longer pasted text is cut by the filter.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        searchInput.setFilters(fArray);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // After each edit, an empty field shrinks back to hint size and hint colour. Any
                // non-empty text switches to the larger size and a dark colour.
                String text = searchInput.getText().toString();
                if (text == null || text.equals("")) {
                    searchInput.setTextSize(rootActivity.getScrollY() * 14);
                    searchInput.setHintTextColor(Color.rgb(198, 198, 198));
                } else {
                    searchInput.setTextSize(rootActivity.getScrollY() * 20);
                    searchInput.setTextColor(Color.rgb(34, 34, 34));
                }
            }
        });

        // The input is narrowed by 80 unit heights to leave space on the right. For example, a 600
        // px bar with a unit height of 3 gives a 360 px input.
        int searchInputRightMargin = 80*unitHeight;//余白確保

        FrameLayout.LayoutParams laoutParamsInput = new FrameLayout.LayoutParams(bitmapSearchBar.getWidth() - searchInputRightMargin, bitmapSearchBar.getHeight());
        searchInput.setLayoutParams(laoutParamsInput);

        //検索領域外をタップした時のためにタップ処理ここに記述
        layoutSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is blank after trimming shows the error dialog. Otherwise, a search
                // starts only when none is running. The untrimmed text is sent as SEARCH_WORD, and
                // the loading dialog is shown before the action fires.
                if (searchInput.getText().toString().trim() == null || searchInput.getText().toString().trim().equals("")){
                    String message = getResources().getString(R.string.app_search_no_input);
                    showErrorDialog(message);
                }
                else if(!searching) {
                    rootActivity.showLoadingDialog(true);
                    Bundle bundle = new Bundle();
                    bundle.putString("SEARCH_WORD", String.valueOf(searchInput.getText()));
                    actionListener.onAction(fragmentTag, "search_app_omise", bundle);
                    searching = true;
                }
            }
        });

        layoutSearchBar.addView(searchInput);
        frameLabel.addView(layoutSearchBar);

        baseLayout.addView(frameLabel);

        //ジャンル・近所ボタン表示
        LinearLayout linearBtn = new LinearLayout(getActivity());
        linearBtn.setOrientation(LinearLayout.HORIZONTAL);
        linearBtn.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        //ジャンルボタンの表示
        String imagePathGenre = AppPreferences.getInstance(getContext()).getUrlCommon()+"omiseapp/top_searchbtn_genre.png";
        File fileBtnGenre = new File(imagePathGenre);
        Bitmap bitmapBtnGenre = DensityImageLoader.loadBitmap(fileBtnGenre.getAbsolutePath());
        //もとの仕様にあうサイズに設定
        if (baseHeight != 1){
            bitmapBtnGenre = CommonMethod.scaleBitmap(bitmapBtnGenre, bitmapBtnGenre.getWidth() * baseHeight, bitmapBtnGenre.getHeight() * baseHeight);//引き延ばしをかける
        }
        ImageView viewBtnGenre = new ImageView(getActivity());
        viewBtnGenre.setImageBitmap(bitmapBtnGenre);
        viewBtnGenre.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        //ボタン押下時の処理
        viewBtnGenre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the genre dialog with TYPE_SEARCH set to "searchList". This also sets
                // searching, which blocks text searches until onResume.
                if(!searching) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    final FragmentTransaction ft = fm.beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_SEARCH", "searchList");
                    genreDialog = SelectAppDialogFragment.newInstance();
                    genreDialog.setArguments(bundle);
                    genreDialog.show(ft, "Tag");
                    searching = true;
                }
            }
        });
        linearBtn.addView(viewBtnGenre);

        //近所ボタンの表示
        String imagePathNeighbor = AppPreferences.getInstance(getContext()).getUrlCommon()+"omiseapp/top_searchbtn_gps.png";
        File fileNeighbor = new File(imagePathNeighbor);
        Bitmap bitmapNeighbor = DensityImageLoader.loadBitmap(fileNeighbor.getAbsolutePath());
        //もとの仕様にあうサイズに設定
        if (baseHeight != 1){
            bitmapNeighbor = CommonMethod.scaleBitmap(bitmapNeighbor, bitmapNeighbor.getWidth() * baseHeight, bitmapNeighbor.getHeight() * baseHeight);//引き延ばしをかける
        }
        ImageView viewNeighbor = new ImageView(getActivity());
        viewNeighbor.setImageBitmap(bitmapNeighbor);
        viewNeighbor.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        //ボタン押下時の処理
        viewNeighbor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two search paths, this one is not guarded by searching.
                // Repeated taps send repeated nearby-search actions.
                actionListener.onAction(fragmentTag, "search_all_app_omise", null);
                rootActivity.showLoadingDialog(true);
            }
        });
        linearBtn.addView(viewNeighbor);
        baseLayout.addView(linearBtn);

        //マイリストへ遷移するボタンを表示
        omiseFrame.addView(baseLayout);
        // The shop-list button is added to omiseFrame after baseLayout, so it is drawn on top of
        // it at bottom gravity.
        LinearLayout linearLayout3 = new LinearLayout(getActivity());
        FrameLayout.LayoutParams layoutParamsBtnMylist = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // gravityを取り付ける
        layoutParamsBtnMylist.gravity = Gravity.BOTTOM;
        // ボタンを配置するLinearLayoutにlayoutParamsを取り付ける
        linearLayout3.setLayoutParams(layoutParamsBtnMylist);

        String imagePathMyList = AppPreferences.getInstance(getContext()).getUrlCommon() + "omiseapp/top_btn_mylist.png";
        File fileMyList = new File(imagePathMyList);
        Bitmap bitmapMyList = DensityImageLoader.loadBitmap(fileMyList.getAbsolutePath());
        //もとの仕様にあうサイズに設定
        if (baseHeight != 1){
            bitmapMyList = CommonMethod.scaleBitmap(bitmapMyList, bitmapMyList.getWidth() * baseHeight, bitmapMyList.getHeight() * baseHeight);//引き延ばしをかける
        }
        ImageView viewMyList = new ImageView(getActivity());
        viewMyList.setImageBitmap(bitmapMyList);
        viewMyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //マイリストボタン押下時の処理
                rootActivity.fullScreen = true;
                // fullScreen is set before the move action so that the activity sees it when it
                // handles the move.
                actionListener.onMoveAction(fragmentTag, "move_my_list_shop", null);
            }
        });

        linearLayout3.addView(viewMyList);
        omiseFrame.addView(linearLayout3);

    }

    /**
     * Replaced with a new instance on each genre tap.
     */
    SelectAppDialogFragment genreDialog;

    /**
     * Shows a one-button error dialog. setCancelable is applied to the dialog returned by show, so
     * back presses and outside taps do not close it.
     */
    public void showErrorDialog(String message) {
        String title = getResources().getString(R.string.error_title);
        String button = getResources().getString(R.string.dialog_button_close);

        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show()
                .setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String mediaId) {
        if (bitmap != null) {
            // Fits the logo inside a square of 44% of zoomLevel while keeping its aspect ratio.
            // For example, a size of 440 and a 200x100 bitmap give a ratio of min(2.2, 4.4) = 2.2,
            // so the logo becomes 440x220. A null bitmap leaves the logo empty.
            int size = (int)(0.44 * this.rootActivity.getZoomLevel());
            float ratio = Math.min(
                    (float)size / (bitmap.getWidth()),
                    (float)size / (bitmap.getHeight()));
            Bitmap newBitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
            logoView.setImageBitmap(newBitmap);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Set once in onCreate. buildLayout, onImageLoaded and onResume read their scale values and
     * flags from it.
     */
    RootActivityImpl rootActivity;
    DisplayMetrics displayMetrics;

    /**
     * Sets the tag used in every action sent to the listeners, and caches the host activity and
     * display metrics. These must be in place before onCreateView starts the layout thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTag = "AppSearchOmiseFragment";
        this.rootActivity = (RootActivityImpl) getActivity();
        this.displayMetrics = this.getActivity().getResources().getDisplayMetrics();

    }

    RelativeLayout rootLayout;
    /**
     * Returns null when there is no container. The view, loader and layout are created only on the
     * first call with a container, and later calls reuse the cached view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container == null) {
            return null;
        }

        // rootView が呼び出し済みの場合は、前回のビューを再利用しここでは生成しない
        if ( rootLayout != null ) {
            // A cached view still attached to an earlier parent is detached first, because a view
            // can have only one parent.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if ( parent != null ) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }
        // The layout and image loader are created whenever no cached view exists, including after
        // a restore.
        if( rootLayout == null ) {
            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_search_app_omise,null);

            this.rootLayout.setBackgroundColor(Color.rgb(242, 240, 235 ));

            // The loader must exist before the thread below runs buildLayout, which calls
            // requestImage on it.
            omiseLoader = new PalletImageCallbacks(getActivity());
            omiseLoader.setListener(this);

            // The background thread does no layout work itself. run only posts buildLayout to the
            // main looper.
            Thread t = new Thread(this);
            t.start();
        }
        return rootLayout;
    }

    /**
     * Drops the cached root view and tells the activity that the search screen is no longer
     * active.
     */
    @Override
    public void onDestroy() {

        if (this.rootLayout != null ) {
            this.rootLayout = null;
        }
        this.rootActivity.isSearchActive = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each resume re-enables searching, resets the activity's pending and retry state, restarts
     * its background task without the flag, sets the navigation icons, and marks the search screen
     * active.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppConfig config = AppConfig.getInstance();
        String prefKey = config.getPrefKey() + "_" + this.rootActivity.appId;
        getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // This is the only place that clears searching, so returning from the genre dialog or a
        // search result re-enables both buttons.
        searching = false;
        if ( rootActivity !=null ) {
            rootActivity.isInstallCancelled = false;
            rootActivity.clearPendingFlag();
            rootActivity.callAttempts = 0;
            this.rootActivity.startBackgroundTask(false);
            NavigationFragment navFragment = rootActivity.navigationFragment;
            if(navFragment != null){
                //ナビゲーションバー表示
                navFragment.setLeftNavIcon(3);
                navFragment.setRightNavIcon(4);
            }

            //検索画面の表示中フラグを立てる
            this.rootActivity.isSearchActive = true;

            // mainFragment が存在する場合、フラグを戻す
            if (rootActivity.mainFragment != null) {
                // When a main fragment exists, the activity is told that it is not visible while
                // this screen is shown.
                this.rootActivity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Posts one layout pass to the UI thread, which builds the views and then hides the loading
     * dialog. This is used both for the first build and for the rebuild after the close button.
     */
    @Override
    public void run() {
        try {
            // ハンドラの作成
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Posting to the main looper keeps all view creation on the UI thread, even though run
            // itself executes on a worker thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // UIスレッドで実行される処理
                    buildLayout();
                    rootActivity.showLoadingDialog(false);
                }
            });
        } catch (Exception e) {
        }
    }
}
