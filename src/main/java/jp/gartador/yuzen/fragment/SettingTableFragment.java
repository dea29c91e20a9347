/*
 * Builds a help screen that shows either a question-and-answer list (SETTING_ID 0) or a how-to
 * list (any other value) below a header image. onCreate reads the argument and shows the loading
 * dialog. onCreateView inflates the layout once, caches it in rootLayout and starts a thread whose
 * run posts the build to the main thread; there buildHeader runs first so headerHeight is known
 * before buildFaqTable or buildHowtoTable offsets its table, and then the dialog is hidden. Each
 * row is a SettingCell placed below the previous row by view id, and clicking a row toggles the
 * row whose tag is its own id plus one. The activity's isLoyaltyMode and isLimitedMode flags
 * shorten or reshape both lists.
 */
package jp.gartador.yuzen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import util.BitmapLoader;
import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * よくある質問／ヘルプ画面
 */
public class SettingTableFragment extends AbstractCommonFragment implements Runnable {

    // レイアウト
    RelativeLayout rootLayout;
    // Activity
    RootActivityImpl activity;
    // リソース
    Resources resources;
    // 設定用ID
    int settingId = 0;
    // ヘッダの高さ
    int headerHeight = 0;

    boolean loadedFlag = false;

    boolean pausedFlag = false;


    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag is the name passed to navigator.navigateTo when a title row in the how-to list opens
        // the detail screen.
        tag = "SettingTableFragment";

        Bundle args = getArguments();
        // getArguments() must be non-null here. Bundle.getInt returns 0 for a missing key, so a
        // bundle without SETTING_ID selects the question-and-answer table.
        settingId = args.getInt("SETTING_ID");

        // The cast requires the host activity to be a RootActivityImpl. The field is kept because
        // the builders and click listeners read its scale values and mode flags long after
        // onCreate.
        activity = (RootActivityImpl) getActivity();
        // The table builders check resources before each string lookup and use the built-in
        // Japanese texts when it is null. The loading dialog shown next stays up until the build
        // posted from run has finished.
        resources = getActivity().getResources();

        // ローディング　表示
        activity.showLoadingDialog(true);
    }

    /**
     * Returns the same view tree for the fragment's whole life: the first call inflates it and
     * starts the build, and later calls hand back the cached tree.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A view that already has a parent cannot be added to another container, so the cached
        // layout is detached first. No new thread is started on this path, so the rows are never
        // added a second time.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // The layout is built whenever no cached layout exists, including after recreation. The
        // worker thread started here does nothing but post the build to the main thread.
        if (rootLayout == null) {
            // Inflating with a null root gives a tree with no parent, which the framework then
            // attaches to container.
            LayoutInflater inflater2 = (LayoutInflater)getActivity().getLayoutInflater();
            rootLayout = (RelativeLayout) inflater2.inflate(R.layout.fragment_setting_table, null);

            rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));

            // 新規スレッド
            Thread newThread = new Thread(this);
            // The layout is returned still empty. The rows appear once the main thread handles the
            // post made in run.
            newThread.start();

        }

        return rootLayout;
    }

    /**
     * Clearing and nulling the cache means a later onCreateView starts from a fresh inflate and
     * build.
     */
    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    /**
     * The header button modes and the hidden footer are applied again on every resume, not only on
     * the first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        // activity is assigned in onCreate, which runs before any resume.
        if (activity != null) {
            activity.refreshMenuState();
            if (activity.headerBar != null) {
                activity.headerBar.setLeftButtonMode(1);
                activity.headerBar.setLeftSubButtonMode(1);
                activity.headerBar.setRightSubButtonMode(2);
                activity.headerBar.setRightButtonMode(2);
            }
            if (activity.footerBar != null) {
                activity.setFooterBarVisible(false);
            }
        }
    }

    ///////////////////////////
    // スレッド
    ///////////////////////////
    public void run() {

        // The try covers only creating the handler and posting. Anything thrown while building
        // happens later on the main thread, outside this block.
        try {
            // メインスレッド
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Views may only be changed on the main thread, so all building is posted to the main
            // looper.
            mainHandler.post(new Runnable() {

                // buildHeader must run before either table builder, because they read headerHeight
                // for the table's top margin; with the order reversed the table would start at 0
                // and sit under the header image.
                public void run() {

                    // ヘッダ
                    buildHeader();

                    // 設定／ヘルプ
                    if (settingId == 0) {
                        // Only 0 selects the question list; 1 or any other value builds the how-to
                        // list.
                        buildFaqTable();
                    } else {
                        buildHowtoTable();
                    }

                    // ローディング　非表示
                    activity.showLoadingDialog(false);
                }
            });
        } catch (Exception e) {

        }
    }

    ///////////////////////////
    // ヘッダの表示
    ///////////////////////////
    private void buildHeader() {

        // 画像ロード
        File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                + "setting/setting_table_header_img.png");
        // The file path is the common directory reported by AppPreferences plus a fixed relative
        // name. The same pattern is used for every image in this class.
        Bitmap headerImgBmp = BitmapLoader.loadBitmap(file.getAbsolutePath());
        // When getScrollY() is anything but 1, both sides are multiplied by it. For example, a
        // factor of 2 turns a 320×60 bitmap into 640×120.
        if (activity.getScrollY() != 1) {
            headerImgBmp = CommonMethod.scaleBitmap(headerImgBmp,
                    headerImgBmp.getWidth()	 * activity.getScrollY(),
                    headerImgBmp.getHeight()	 * activity.getScrollY());
        }

        // 画像表示
        ImageView headerImgView = new ImageView(getActivity());
        headerImgView.setImageBitmap(headerImgBmp);
        // The header image goes straight into rootLayout, outside the scroll view, and
        // headerHeight then keeps the scaled height so the table inside the frame can be pushed
        // down by exactly that amount.
        rootLayout.addView(headerImgView);

        // ヘッダの高さ保持
        headerHeight = headerImgBmp.getHeight();
    }

    ///////////////////////////
    // 設定／よくある質問リスト
    ///////////////////////////
    private void buildFaqTable() {

        // Both table builders fetch the same scroll view and the frame inside it. The table goes
        // into this frame, so the list scrolls while the header and title stay in rootLayout.
        ScrollView scrollview = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        // zoomRate, the product of getLastTouchX() and getScrollY(), scales every margin below.
        // For example, at 1.5 the title's top margin is (int)(1.5 × 25) = 37 and its left margin
        // is (int)(1.5 × 22) = 33.
        FrameLayout frameLayout = (FrameLayout) scrollview.findViewById(R.id.setting_table_frame);

        // 開始
        float zoomRate = activity.getLastTouchX() * activity.getScrollY();

        // タイトル
        String title = resources.getString(R.string.setting_table_faq);
        TextView titleView = new TextView(getActivity());
        titleView.setTextColor(Color.parseColor("#41413f"));
        // The font size is 15 times getScrollY(), so a factor of 2 gives 30.
        titleView.setTextSize(15 * activity.getScrollY());
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setText(title);

        // パラメータセット
        RelativeLayout.LayoutParams titleLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.topMargin = (int)(zoomRate * 25);
        titleLayoutParams.leftMargin = (int)(zoomRate * 22);
        titleView.setLayoutParams(titleLayoutParams);

        // レイアウトへタイトルをセット
        rootLayout.addView(titleView);


        // リスト
        RelativeLayout table = new RelativeLayout(getActivity());

        // 設定情報紐づけ
        final String texts[] = new String[18];
        // The 18 entries form 9 pairs: even indexes hold questions and the following odd index
        // holds that question's answer. buildContent and the click handler below both rely on this
        // order.
        if (resources != null) {
            texts[0] = resources.getString(R.string.faq_spec_title);
        } else {
            texts[0] = "推奨環境を教えて下さい。";
        }

        if (resources != null) {
            texts[1] = resources.getString(R.string.faq_spec_text);
        } else {
            texts[1] = "推奨環境は以下になります。\n・iOS6以上\n・Android OS 2.3以上";
        }

        if (resources != null) {
            texts[2] = resources.getString(R.string.faq_coupon_kind_title);
        } else {
            texts[2] = "クーポンの種類を教えて下さい。";
        }

        if (resources != null) {
            texts[3] = resources.getString(R.string.faq_coupon_kind_text);
        } else {
            texts[3] = "お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。";
        }

        if (resources != null) {
            texts[4] = resources.getString(R.string.faq_coupon_used_title);
        } else {
            texts[4] = "クーポンの使い方を教えて下さい。";
        }
        if (resources != null) {
            texts[5] = resources.getString(R.string.faq_coupon_used_text);
        } else {
            texts[5] = "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。";
        }

        if (resources != null) {
            texts[6] = resources.getString(R.string.faq_coupon_reversion_title);
        } else {
            texts[6] = "誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？";
        }

        if (resources != null) {
            texts[7] = resources.getString(R.string.faq_coupon_reversion_text);
        } else {
            texts[7] = "ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。";
        }

        if (resources != null) {
            texts[8] = resources.getString(R.string.faq_stamp_get_title);
        } else {
            texts[8] = "スタンプはどうやってもらえるのですか？";
        }

        if (resources != null) {
            texts[9] = resources.getString(R.string.faq_stamp_get_text);
        } else {
            texts[9] = "お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\nその他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。";
        }

        if (resources != null) {
            texts[10] = resources.getString(R.string.faq_stamp_complete_title);
        } else {
            texts[10] = "スタンプが貯まるとどうなるのですか？";
        }

        if (resources != null) {
            texts[11] = resources.getString(R.string.faq_stamp_complete_text);
        } else {
            texts[11] = "お得なクーポンをプレゼント致します。";
        }

        if (resources != null) {
            texts[12] = resources.getString(R.string.faq_history_title);
        } else {
            texts[12] = "来店履歴のタイムラインからお店にお問合せは出来るのですか？";
        }

        if (resources != null) {
            texts[13] = resources.getString(R.string.faq_history_text);
        } else {
            texts[13] = "来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";
        }

        if (resources != null) {
            texts[14] = resources.getString(R.string.faq_reserve_title);
        } else {
            texts[14] = "次回来店予定を登録するとどうなるのですか？";
        }

        if (resources != null) {
            texts[15] = resources.getString(R.string.faq_reserve_text);
        } else {
            texts[15] = "予約日の前日に、プッシュ通知にてお知らせ致します。";
        }

        if (resources != null) {
            texts[16] = resources.getString(R.string.faq_introduce_title);
        } else {
            texts[16] = "お友達にどうやって紹介するのですか？";
        }

        if (resources != null) {
            texts[17] = resources.getString(R.string.faq_introduce_text);
        } else {
            texts[17] = "「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";
        }

        // ロイヤリティモードは先頭の質問のみ
        int cellNumber = activity.isLoyaltyMode ? 2 : texts.length;

        // 読み込み
        for (int i = 0; i < cellNumber; i++) {

            // セル
            SettingCell cell = new SettingCell(getActivity());
            // The loop covers all 18 texts, or only 2 in loyalty mode (the first question and its
            // answer). Row i gets id and tag i+1, so ids run 1 to 18 with no gaps.
            cell.setId(i + 1);
            cell.setTag(i + 1);
            RelativeLayout.LayoutParams cellLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (i > 0) {
                // Row i is placed below the view with id i, which is the row just before it. Row 0
                // has no rule and stays at the top.
                cellLayout.addRule(RelativeLayout.BELOW, i);
            }

            cell.setLayoutParams(cellLayout);
            // buildContent fills the cell with its children and returns the cell itself, so the
            // cell is what gets added to the table with the layout params set above.
            table.addView(cell.buildContent(i, texts[i]));

            // 質問と回答の表示を切り替え
            if (i % 2 != 0) {
                // Odd rows are answers and start hidden. They get no listener, so only question
                // rows react to clicks.
                cell.setVisibility(View.GONE);
            } else {
                // id is copied into a final local so the listener can use it. For the question at
                // i=4, id is 5.
                final int id = i + 1;
                cell.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {

                                SettingCell settingCellButton = (SettingCell)v;

                                // The answer is the row tagged id+1; for i=4 that is tag 6, which
                                // is row i=5. findViewWithTag compares with equals, so the boxed
                                // Integer tag is found.
                                SettingCell targetView = (SettingCell)
                                        table.findViewWithTag(id + 1);

                                // The click does nothing if no row carries that tag.
                                if (targetView == null) {
                                    return;
                                }

                                // Opening shows the answer and loads the down image into the
                                // question's icon. Closing hides it and loads the up image again,
                                // which is the image buildContent set at first.
                                if (targetView.getVisibility() == View.GONE) {
                                    settingCellButton.setExpandedIcon(false);
                                    targetView.setVisibility(View.VISIBLE);

                                } else {
                                    settingCellButton.setExpandedIcon(true);
                                    targetView.setVisibility(View.GONE);
                                }
                            }
                        }
                );
            }
        }

        // レイアウト修正
        FrameLayout.LayoutParams tableLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // headerHeight is the scaled header bitmap height stored by buildHeader, so the first row
        // starts just under the header image.
        tableLayout.topMargin = headerHeight;
        // At a zoomRate of 1 this leaves 150 units of space below the last row.
        tableLayout.bottomMargin = (int)(zoomRate * 150);
        table.setLayoutParams(tableLayout);

        table.setBackgroundColor(Color.BLACK);

        // レイアウトへセット
        frameLayout.addView(table);
    }

    ///////////////////////////
    // 設定／ヘルプリスト
    ///////////////////////////
    private void buildHowtoTable() {

        // The same scroll view and frame are used as in buildFaqTable; only one of the two
        // builders runs for a given settingId.
        ScrollView scrollview = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) scrollview.findViewById(R.id.setting_table_frame);

        // 開始
        float zoomRate = activity.getLastTouchX() * activity.getScrollY();

        // タイトル
        String title = resources.getString(R.string.setting_table_howto);
        TextView titleView = new TextView(getActivity());
        titleView.setTextColor(Color.parseColor("#41413f"));
        titleView.setTextSize(15 * activity.getScrollY());
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setText(title);

        // パラメータセット
        RelativeLayout.LayoutParams titleLayoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These title margins are the same as in the question list (25 and 22 times zoomRate), but
        // here the title is only as wide as its text.
        titleLayoutParams.topMargin = (int)(zoomRate * 25);
        titleLayoutParams.leftMargin = (int)(zoomRate * 22);
        titleView.setLayoutParams(titleLayoutParams);

        // レイアウトへタイトルをセット
        rootLayout.addView(titleView);

        // リスト
        RelativeLayout table = new RelativeLayout(getActivity());

        // 設定情報紐づけ
        int cellNumber = 17;
        // Loyalty mode shows 10 rows, five heading-and-text pairs; otherwise all 17 cases are
        // tried.
        if (activity.isLoyaltyMode) {
            cellNumber = 10;
        }
        // 表示しないセルではIDを進めない
        int id = 1;
        // In limited mode (not loyalty) i 0–5 become ids 1–6, i 6–12 and 15–16 are skipped, and i
        // 13 and 14 become ids 7 and 8. The same id can therefore point to different rows in
        // different modes.
        for (int i = 0; i < cellNumber; i++) {

            // セル
            SettingCell cell = new SettingCell(getActivity());
            // タグをセット
            cell.setId(id);
            // The tag equals the id so that click handlers can find the next row with
            // findViewWithTag(id + 1).
            cell.setTag(id);

            RelativeLayout.LayoutParams cellLayout =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);


            if (i > 0) {
                // id-1 is the id of the last row actually added. Skipped cases don't consume ids,
                // so the chain of BELOW rules has no gaps.
                cellLayout.addRule(RelativeLayout.BELOW, id - 1);
            }

            cell.setLayoutParams(cellLayout);

            // isExpand marks a detail row that starts hidden. isTitle marks a row drawn with the
            // arrow style that opens the detail screen instead of toggling.
            boolean isExpand = false;
            String text = "";
            boolean isTitle = false;
            // The loyalty branch ignores isLimitedMode: all ten cases are always added,
            // alternating heading (even i) and detail text (odd i).
            if (activity.isLoyaltyMode) {

                switch (i) {
                    case 0:
                        if (resources != null) {
                            text = resources.getString(R.string.howto_add_member_title);
                        } else {
                            text = "クーポン";
                        }
                        break;
                    case 1:
                        isExpand = true;
                        if (resources != null) {
                            text = resources.getString(R.string.howto_add_member_text);
                        } else {
                            text = "お店で使えるお得なクーポンが配信されます。";
                        }
                        break;
                    case 2:
                        if (resources != null) {
                            text = resources.getString(R.string.howto_news_title);
                        } else {
                            text = "ニュース";
                        }
                        break;
                    case 3:
                        isExpand = true;
                        if (resources != null) {
                            text = resources.getString(R.string.howto_news_text_zuttoride);
                        } else {
                            text = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
                        }
                        break;
                    case 4:
                        if (resources != null) {
                            text = resources.getString(R.string.howto_request_load_service_title_zuttoride);
                        } else {
                            text = "メニュー";
                        }
                        break;
                    case 5:
                        isExpand = true;
                        if (resources != null) {
                            text = resources.getString(R.string.howto_request_load_service_text_zuttoride);
                        } else {
                            text = "お店の商品やサービスなどを確認出来ます。";
                        }
                        break;
                    case 6:
                        if (resources != null) {
                            text = resources.getString(R.string.howto_stamp_title);
                        } else {
                            text = "";
                        }
                        break;
                    case 7:
                        isExpand = true;
                        if (resources != null) {
                            text = resources.getString(R.string.howto_stamp_text_zuttoride);
                        } else {
                            text = "";
                        }
                        break;
                    case 8:
                        if (resources != null) {
                            text = resources.getString(R.string.howto_setting_title);
                        } else {
                            text = "";
                        }
                        break;
                    case 9:
                        isExpand = true;
                        if (resources != null) {
                            text = resources.getString(R.string.howto_setting_text_zuttoride);
                        } else {
                            text = "";
                        }
                        break;
                    default:
                        break;
                }

            } else {

                // In the normal branch, cases 6–12, 15 and 16 are dropped in limited mode; the
                // coupon, news, menu and setting pairs always remain.
                switch (i) {
                    case 0:
                        if (resources != null) {
                            text = resources.getString(R.string.howto_coupon_title);
                        } else {
                            text = "クーポン";
                        }
                        break;
                    case 1:
                        isExpand = true;
                        if (resources != null) {
                            text = resources.getString(R.string.howto_coupon_text);
                        } else {
                            text = "お店で使えるお得なクーポンが配信されます。";
                        }
                        break;
                    case 2:
                        if (resources != null) {
                            text = resources.getString(R.string.howto_news_title);
                        } else {
                            text = "ニュース";
                        }
                        break;
                    case 3:
                        isExpand = true;
                        if (resources != null) {
                            text = resources.getString(R.string.howto_news_text);
                        } else {
                            text = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
                        }
                        break;
                    case 4:
                        if (resources != null) {
                            text = resources.getString(R.string.howto_menu_title);
                        } else {
                            text = "メニュー";
                        }
                        break;
                    case 5:
                        isExpand = true;
                        if (resources != null) {
                            text = resources.getString(R.string.howto_menu_text);
                        } else {
                            text = "お店の商品やサービスなどを確認出来ます。";
                        }
                        break;
                    case 6:
                        // continue jumps past the id++ at the end of the loop, so the cell created
                        // above is neither added nor given an id.
                        if (!activity.isLimitedMode) {
                            if (resources != null) {
                                text = resources.getString(R.string.howto_history_title);
                            } else {
                                text = "来店履歴";
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 7:
                        if (!activity.isLimitedMode) {
                            isExpand = true;
                            // Cases 7 and 8 set both flags. The row is hidden at first like a
                            // detail row, but it is built as a title row and opens the detail
                            // screen when clicked.
                            isTitle = true;
                            if (resources != null) {
                                text = resources.getString(R.string.howto_history_reserve_text);
                            } else {
                                text = "次回来店予定とは";
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 8:
                        if (!activity.isLimitedMode) {
                            isExpand = true;
                            isTitle = true;
                            if (resources != null) {
                                text = resources.getString(R.string.howto_history_timeline_text);
                            } else {
                                text = "タイムラインとは";
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 9:
                        if (!activity.isLimitedMode) {
                            if (resources != null) {
                                text = resources.getString(R.string.howto_introduce_title);
                            } else {
                                text = "お友達に紹介";
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 10:
                        if (!activity.isLimitedMode) {
                            isExpand = true;
                            if (resources != null) {
                                text = resources.getString(R.string.howto_introduce_text);
                            } else {
                                text = "お友達にご紹介してスタンプをGET!\n"
                                        + "お友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n"
                                        + "※スタンププレゼントは、お一人10人までとなります。";
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 11:
                        if (!activity.isLimitedMode) {
                            if (resources != null) {
                                text = resources.getString(R.string.howto_stamp_title);
                            } else {
                                text = "スタンプ";
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 12:
                        if (!activity.isLimitedMode) {
                            isExpand = true;
                            if (resources != null) {
                                text = resources.getString(R.string.howto_stamp_text);
                            } else {
                                text = "スタンプを貯めてお得なクーポンをGETしよう!"
                                        +"クーポンは、来店時に係員までご提示下さい。";
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 13:
                        // The setting pair has no isLimitedMode check, so it appears in both
                        // limited and full modes.
                        if (resources != null) {
                            text = resources.getString(R.string.howto_setting_title);
                        } else {
                            text = "設定";
                        }
                        break;
                    case 14:
                        isExpand = true;
                        if (resources != null) {
                            text = resources.getString(R.string.howto_setting_text);
                        } else {
                            text = "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\n"
                                    +"その他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";
                        }
                        break;
                    case 15:
                        if (!activity.isLimitedMode) {
                            if (resources != null) {
                                text = resources.getString(R.string.howto_access_title);
                            } else {
                                text = "アクセス";
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 16:
                        if (!activity.isLimitedMode) {
                            isExpand = true;
                            if (resources != null) {
                                text = resources.getString(R.string.howto_access_text);
                            } else {
                                text = "店舗の住所や電話番号などの店舗情報を確認出来ます。";
                            }
                        } else {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
            }
            // f freezes this row's id for the listeners; id itself keeps changing as the loop
            // continues.
            final int f = id;
            // buildRow chooses the cell style from the flags: title rows, detail rows and heading
            // rows are each built differently by buildContent.
            table.addView(cell.buildRow(isExpand, text, isTitle));
            // Detail rows start hidden and get no listener. A title row is also hidden here,
            // because it has isExpand set too, but it still gets the navigation listener further
            // down.
            if (isExpand) {
                cell.setVisibility(View.GONE);
            } else if (!isTitle) {
                // Only heading rows reach this branch; each one toggles the row tagged f+1
                // directly below it.
                cell.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {

                                SettingCell settingCellButton = (SettingCell)v;

                                // タグ番号リレーションで設定
                                SettingCell targetView = (SettingCell)
                                        table.findViewWithTag(f + 1);

                                if (targetView == null) {
                                    return;
                                }

                                if (targetView.getVisibility() == View.GONE) {
                                    settingCellButton.setExpandedIcon(false);
                                    targetView.setVisibility(View.VISIBLE);

                                } else {
                                    settingCellButton.setExpandedIcon(true);
                                    targetView.setVisibility(View.GONE);
                                }

                                // 次回来店予定は開閉連動
                                if (f == 7) {
                                    // In limited mode id 7 is the setting heading, and in loyalty
                                    // mode it is the stamp heading, so the second toggle is
                                    // limited to full mode.
                                    if (!activity.isLimitedMode && !activity.isLoyaltyMode) {
                                        SettingCell sharwView = (SettingCell)
                                                table.findViewWithTag(f + 2);
                                        // The tag-9 row is switched on its own visibility. Both
                                        // rows start hidden and change together, so they stay in
                                        // step.
                                        if (sharwView.getVisibility() == View.GONE) {
                                            sharwView.setVisibility(View.VISIBLE);
                                        } else {
                                            sharwView.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                );
            }

            // Title rows exist only in full mode. Because they also set isExpand, they got no
            // toggle listener above, so this is their only listener.
            if (isTitle && !activity.isLimitedMode) {
                final int resId = f;
                cell.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("SETTING_ID",
                                        (resId == 8 ? 0 : 1));
                                // The new screen receives its SETTING_ID through this bundle, the
                                // same key onCreate reads.
                                navigator.navigateTo(tag, "move_setting_detail", bundle);
                            }
                        }
                );
            }
            // Reached only by rows that were added, which keeps the ids dense.
            id++;
        }

        // レイアウト修正
        FrameLayout.LayoutParams tableLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // As in the question list, the table starts under the header and keeps 150 times zoomRate
        // of space at the bottom.
        tableLayout.topMargin = headerHeight;
        tableLayout.bottomMargin = (int)(zoomRate * 150);
        table.setLayoutParams(tableLayout);

        table.setBackgroundColor(Color.BLACK);

        // レイアウトへセット
        frameLayout.addView(table);
    }

    /////////////////////////////
    // セル定義
    /////////////////////////////
    private class SettingCell extends FrameLayout {

        /**
         * icon holds the image view last created by buildContent. Each cell's buildContent runs
         * once, so for a heading or question cell it is that cell's own attached icon.
         */
        ImageView icon;

        public SettingCell(Context context) {
            super(context);
        }

        /////////////////////////////
        // ＋－アイコンセット
        /////////////////////////////
        private void setExpandedIcon(boolean isExpand) {

            // true loads the up image and false the down image. Both are loaded from disk on every
            // click.
            Bitmap iconBmp;

            if (isExpand) {
                iconBmp = BitmapLoader.loadBitmap(
                        (new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                                +"setting/setting_faq_icon_up.png")).getAbsolutePath());
            } else {
                iconBmp = BitmapLoader.loadBitmap(
                        (new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                                +"setting/setting_faq_icon_down.png")).getAbsolutePath());
            }

            // The image is scaled the same way as the header, by getScrollY() on each side, so it
            // matches the size set in buildContent.
            if (activity.getScrollY() != 1) {
                iconBmp = CommonMethod.scaleBitmap(iconBmp,
                        iconBmp.getWidth()	 * activity.getScrollY(),
                        iconBmp.getHeight()	 * activity.getScrollY());
            }

            // invalidate asks the view to redraw with the new bitmap.
            icon.setImageBitmap(iconBmp);
            icon.invalidate();
        }

        /////////////////////////////
        // コンテンツ詳細
        /////////////////////////////
        private FrameLayout buildContent(int i, String text) {

            // 開始
            float zoomRate = activity.getLastTouchX() * activity.getScrollY();

            // Only answers in the question list (settingId 0, odd i) get the extra image on the
            // left. buildHowtoTable runs only when settingId is not 0, so its rows never reach
            // this branch.
            if (settingId == 0 && i % 2 != 0) {	// 回答部分

                // キャラクター部分
                Bitmap charaBmp = BitmapLoader.loadBitmap(
                        (new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                                +"setting/setting_faq_icon_a.png")).getAbsolutePath());
                if (activity.getScrollY() != 1) {
                    charaBmp = CommonMethod.scaleBitmap(charaBmp,
                            charaBmp.getWidth()	 * activity.getScrollY(),
                            charaBmp.getHeight()	 * activity.getScrollY());
                }

                ImageView charaView = new ImageView(getActivity());
                // The view is sized to the scaled bitmap below, and CENTER scaling draws the
                // bitmap unscaled in the middle.
                charaView.setScaleType(ImageView.ScaleType.CENTER);
                charaView.setImageBitmap(charaBmp);

                // パラメータ修正反映
                FrameLayout.LayoutParams charaLayoutParams =
                        new FrameLayout.LayoutParams(
                                charaBmp.getWidth(), charaBmp.getHeight());

                // The image sits at 35 times zoomRate from the left, inside the 90 times zoomRate
                // text indent set for these answers.
                charaLayoutParams.topMargin = (int)(zoomRate * 20);
                charaLayoutParams.leftMargin = (int)(zoomRate * 35);
                charaView.setLayoutParams(charaLayoutParams);

                addView(charaView);
            }

            // テキスト
            TextView textView = new TextView(getActivity());
            // The font is 14 times getScrollY(); for example, a factor of 1.5 gives 21.
            textView.setTextSize(14 * activity.getScrollY());
            textView.setTypeface(null, Typeface.BOLD);
            // The arguments are an extra 1.2 pixels per line and a 1.2 line-height multiplier.
            textView.setLineSpacing(1.2f, 1.2f);
            textView.setTextColor(Color.parseColor((i % 2 != 0 ? "#5b5b5a" : "#5b5b5a")));
            textView.setText(text);

            FrameLayout.LayoutParams textLayoutParams;
            // The text width is a fraction of getZoomLevel(). For example, at 1000 a question-list
            // answer is 730 wide, starting 90 times zoomRate from the left to leave room for the
            // image.
            if (settingId == 0 && i % 2 != 0) {
                textLayoutParams = new FrameLayout.LayoutParams(
                        (int)(activity.getZoomLevel() * 0.73),
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                textLayoutParams.leftMargin = (int)(90 * zoomRate);
            } else {
                if (settingId == 1 && i % 2 != 0) {
                    textLayoutParams = new FrameLayout.LayoutParams(
                            (int)(activity.getZoomLevel() * 0.73),
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    // With settingId 1 and an odd i, the text ends up 0.85 of getZoomLevel() wide
                    // with a left margin of 50 times zoomRate. Detail rows (i=1) and title rows
                    // (i=21) of the how-to list take this path.
                    textLayoutParams = new FrameLayout.LayoutParams(
                            (int)(activity.getZoomLevel() * 0.85),
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    textLayoutParams.leftMargin = (int)(50 * zoomRate);
                } else {
                    // This width (0.83 of getZoomLevel(), with a left margin of 30 times zoomRate)
                    // covers questions, how-to headings (i=0), and odd how-to rows when settingId
                    // is neither 0 nor 1.
                    textLayoutParams = new FrameLayout.LayoutParams(
                            (int)(activity.getZoomLevel() * 0.83),
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    textLayoutParams.leftMargin = (int)(30 * zoomRate);
                }
            }

            // The top and bottom margins of 20 times zoomRate give the cell its padding, since the
            // text height is WRAP_CONTENT.
            textLayoutParams.topMargin = (int)(20 * zoomRate);
            textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            textLayoutParams.bottomMargin = (int)(20 * zoomRate);
            // The params are passed to addView directly instead of being set on the view first.
            addView(textView, textLayoutParams);

            // 画像ロード
            Bitmap iconBmp = BitmapLoader.loadBitmap(
                    (new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                            +"setting/setting_faq_icon_up.png")).getAbsolutePath());
            // The up image is the first state of every heading or question icon; setExpandedIcon
            // later swaps it for the down image.
            if (activity.getScrollY() != 1) {
                iconBmp = CommonMethod.scaleBitmap(iconBmp,
                        iconBmp.getWidth()	 *activity.getScrollY(),
                        iconBmp.getHeight()	 *activity.getScrollY());
            }

            // ＋アイコン
            icon = new ImageView(getActivity());
            // A new image view is made for every cell, and the field always points at the newest
            // one.
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setImageBitmap(iconBmp);
            FrameLayout.LayoutParams buttonParams;
            // Only buildRow passes 21, for title rows. The check comes before the odd test because
            // 21 is odd and would otherwise take the detail-row path.
            if (i == 21) {
                // 背景
                Bitmap cellBackBmp = BitmapLoader.loadBitmap(
                        (new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                                +"setting/setting_table_history_cell.png")).getAbsolutePath());
                Drawable cellBack = new BitmapDrawable(getResources(), cellBackBmp);
                // Title rows get the history cell background image instead of the question cell
                // image.
                setBackground(cellBack);

                // 位置修正
                Bitmap arrowImgBmp = BitmapLoader.loadBitmap(
                        (new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                                +"setting/setting_howto_arrow.png")).getAbsolutePath());
                if (activity.getScrollY() != 1) {
                    arrowImgBmp = CommonMethod.scaleBitmap(arrowImgBmp,
                            arrowImgBmp.getWidth()	 * activity.getScrollY(),
                            arrowImgBmp.getHeight()	 * activity.getScrollY());
                }
                // The arrow replaces the up image, so a title row shows an arrow rather than a
                // plus or minus icon.
                icon.setImageBitmap(arrowImgBmp);

                buttonParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
            } else if (i % 2 != 0) {	// 回答部分

                // 背景
                setBackgroundColor(Color.WHITE);
                // Detail and answer rows get a white background, and this color replaces the one
                // set earlier. The early return means no icon is added, although the field still
                // points at the icon view made above.
                textView.setTextColor(Color.parseColor("#c86b67"));
                return this;
            } else {	// 質問部分

                // 背景
                Bitmap cellBackBmp = BitmapLoader.loadBitmap(
                        (new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                                +"setting/setting_table_question_cell.png")).getAbsolutePath());
                // Question and heading rows use the question cell image as their background.
                Drawable cellBack = new BitmapDrawable(getResources(), cellBackBmp);
                setBackground(cellBack);

                buttonParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
            }

            // The icon is placed at the right edge, centered vertically, 25 times zoomRate in from
            // the right.
            buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            buttonParams.rightMargin = (int)(zoomRate * 25);
            addView(icon, buttonParams);

            return this;
        }

        /////////////////////////////
        // ロー指定
        /////////////////////////////
        private FrameLayout buildRow(boolean isExpand, String text, boolean isTitle) {
            // The three row styles map to fixed indexes for buildContent: title rows use 21,
            // detail rows use 1 (an odd index, so the answer style) and heading rows use 0 (an
            // even index, so the question style).
            if (isTitle) {
                return buildContent(21, text);
            } else {
                if (isExpand) {
                    return buildContent(1, text);
                } else {
                    return buildContent(0, text);
                }
            }
        }

    }

}
