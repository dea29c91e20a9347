/*
 * Drives a top navigation bar: a frame with one icon button on each side, a centred title text or
 * logo image, and count badges on the menu buttons. onCreate captures the host activity, its
 * resources and an image presenter whose listener is this fragment. onCreateView needs those
 * fields: it inflates the bar, applies a scaled background bitmap, sizes the logo and may start a
 * coupon-count image request that comes back through onImageLoaded. Screens change the buttons
 * through the icon and click-listener setters or the mode wrappers at the end. Each icon setter
 * recomputes sizes with updateButtonSizes, rebuilds the button's layout params and records its
 * type in the side state fields, which updateBadges reads to decide which badge to show. Clicks
 * reach fragmentListener as actions tagged with the side and the stored event type, and onDestroy
 * drops views, listeners and the presenter.
 */
package jp.gartador.yuzen.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Objects;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.model.ResourceListParser;
import app.ui.NavigationButton;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * アプリのナビゲーションUI コントロールクラス
 */
public class NavigationFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener {

    // ルートの親フレームレイアウト
    FrameLayout root;

    /**
     * Bar background built in onCreateView; setNavVisible puts it back when the bar is shown
     * again, and it stays null when onCreateView skips the background.
     */
    Drawable background;
    /**
     * Height of the background bitmap times screenScale, set once in onCreateView; getBarHeight
     * returns 0 before that.
     */
    int barHeight = 0;
    Button leftButton;
    Button rightButton;
    TextView messageText;
    ImageView imageView;
    // クーポンのバッジを表示するためのビュー
    TextView badgeView;
    /**
     * Host activity cast in onCreate and nulled in onDestroy; the sizing and icon code reads its
     * zoomLevel, screenScale and getScrollY() factors.
     */
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;

    //ナビゲーションサイズ計算用
    int buttonWidth;
    /**
     * buttonWidth, buttonHeight, spacing and the margins below are rewritten by each
     * updateButtonSizes run, so icon setters call it before building layout params.
     */
    int buttonHeight;
    int spacing;
    int sideMargin;
    /**
     * Shared by both buttons and also overwritten by the icon setters with a 6dp or 8dp value for
     * some types; that value stays until the next updateButtonSizes run.
     */
    int verticalMargin;      // 上下マージン（通常時）
    int largeTopMargin;      // 1080px以上時の topMargin 用
    /**
     * Image request helper created in onCreate with this fragment as listener, released and nulled
     * in onDestroy.
     */
    PalletImageCallbacks presenter;
    Runnable pendingRunnable;
    /**
     * The state fields use -1 for none. leftState/rightState hold the type given to
     * setLeftNavIcon/setRightNavIcon, and leftIconState/rightIconState the type given to
     * setNavIcon. Each setter resets the other field of its side to -1 (except the early hide path
     * of setRightNavIcon), so updateBadges can tell which setter styled a side.
     */
    int leftState = -1;
    int rightState = -1;
    int leftIconState = -1;
    int rightIconState = -1;

    // 表示するバッジの件数
    int badgeCount = 0;

    /**
     * スライドメニューに指定のセクションが存在するかチェック
     */
    private boolean hasSlideMenuSection(String sectionId) {
        // With no activity, drawer controller or menu content list there is nothing to match, so
        // every section reads as absent and adds nothing to the badge count.
        if (activity == null || activity.drawerController == null || activity.drawerController.getmSlideMenuContents() == null) {
            return false;
        }

        // NavigationButtonのhelper関数を使用してセクションの存在を確認
        for (String value : activity.drawerController.getmSlideMenuContents()) {
            // Each menu entry is parsed by configuring a throwaway NavigationButton in drawer
            // style and reading its moveType. Entries are skipped while the fragment has no
            // activity, and the first entry whose moveType matches the requested section returns
            // true.
            if (this.getActivity() != null) {
                NavigationButton navigationButton = new NavigationButton(getActivity());
                navigationButton.configureFull(value, NavigationButton.NavigationStyle.NAVIGATION_DRAWER, false);

                // STAMP and NEWS each accept two move types, while HISTORY, COUPON and TICKET
                // accept one; any other sectionId never matches, so the result for it is false.
                if (sectionId.equals("STAMP")) {
                    if (navigationButton.moveType == NavigationButton.MoveType.MOVE_STAMP || navigationButton.moveType == NavigationButton.MoveType.MOVE_M3M) {
                        return true;
                    }
                }
                if (sectionId.equals("HISTORY")) {
                    if (navigationButton.moveType == NavigationButton.MoveType.MOVE_HISTORY) {
                        return true;
                    }
                }
                if (sectionId.equals("NEWS")) {
                    if (navigationButton.moveType == NavigationButton.MoveType.MOVE_NEWS || navigationButton.moveType == NavigationButton.MoveType.MOVE_M5M) {
                        return true;
                    }
                }
                if (sectionId.equals("COUPON")) {
                    if (navigationButton.moveType == NavigationButton.MoveType.MOVE_COUPON) {
                        return true;
                    }
                }
                if (sectionId.equals("TICKET")) {
                    if (navigationButton.moveType == NavigationButton.MoveType.MOVE_TICKET) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /*
     * デバイス種別とScrollYに基づいてボタンサイズを計算
     */
    private void updateButtonSizes() {
        // Returns without touching the size fields when detached or without an activity, so
        // callers then lay out with the previous values (0 before the first successful run).
        if (isDetached() || getActivity() == null || activity == null)
            return;
        // dp values become pixels through applyDimension (dp times display density), then are
        // divided by screenScale and multiplied by getScrollY(). Example: density 3, screenScale 1
        // and getScrollY() 1 give 60dp -> 180 px wide and 42dp -> 126 px high.
        float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);
        buttonWidth = (int) (widthPx / activity.screenScale * activity.getScrollY());

        float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, displayMetrics);
        buttonHeight = (int) (heightPx / activity.screenScale * activity.getScrollY());

        // 1080・1440 の場合の調整
        if (activity.zoomLevel == 1080) {
            // At zoomLevel 1080 and 1440 the general size is replaced by fixed dp sizes that are
            // divided by screenScale but not multiplied by getScrollY().
            float tabletWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, displayMetrics);
            buttonWidth = (int) (tabletWidthPx / activity.screenScale);

            float tabletHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, displayMetrics);
            buttonHeight = (int) (tabletHeightPx / activity.screenScale);
        }

        if (activity.zoomLevel == 1440) {
            float tabletWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 61, displayMetrics);
            buttonWidth = (int) (tabletWidthPx / activity.screenScale);

            float tabletHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, displayMetrics);
            buttonHeight = (int) (tabletHeightPx / activity.screenScale);
        }

        // spacing is 9 times getScrollY(), truncated to an int, with no density conversion.
        spacing = (int) (9 * activity.getScrollY());

        float marginSideDp = 4;
        float marginSidePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginSideDp, displayMetrics);
        sideMargin = (int) (marginSidePx / activity.screenScale * activity.getScrollY());

        float marginVerticalDp = 4;
        float marginVerticalPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginVerticalDp, displayMetrics);
        // Default top and bottom margin, 4dp scaled like the sizes. It is the final value for
        // every zoomLevel other than 1440, because the branch below returns early for those.
        verticalMargin = (int) (marginVerticalPx / activity.screenScale * activity.getScrollY());

        // 1080時用の大きめの上マージン
        float largeTopDp = 8;
        float largeTopPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, largeTopDp, displayMetrics);
        // largeTopMargin is read only by setLeftNavIcon, for types 4 and 5 at zoomLevel 1080 or
        // more.
        largeTopMargin = (int) (largeTopPx / activity.screenScale * activity.getScrollY());

        float topMarginPx;
        // At zoomLevel 1440 the vertical margin is replaced. On page 640 in loyalty mode it is 8dp
        // divided by screenScale (no getScrollY factor); otherwise it is 10dp divided by
        // screenScale times getScrollY(). Example: density 2, screenScale 1 and getScrollY() 1
        // give 16 or 20 px.
        if (activity.zoomLevel == 1440 && activity.pendingPage == 640 && activity.isLoyaltyMode) {
            float msgBottomDp = 8;
            float msgBottomPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, msgBottomDp, displayMetrics);
            topMarginPx = msgBottomPx / activity.screenScale;
        } else if (activity.zoomLevel != 1440) {
            return;
        } else {
            float defaultMarginDp = 10f;
            float defaultMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultMarginDp, displayMetrics);
            defaultMarginPx = defaultMarginPx / activity.screenScale;
            topMarginPx = defaultMarginPx * activity.getScrollY();
        }
        // The float result is truncated toward zero when stored.
        verticalMargin = (int) topMarginPx;

    }

    public int getBarHeight() {
        return barHeight;
    }

    /**
     * ボタンを非表示にする ナビゲーションバーの背景、テキストは残す
     */
    public void hideButtons() {
        // INVISIBLE keeps the views laid out. Only the left badge held in badgeView is hidden; the
        // right badge view keeps its visibility.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        // badgeView is null until updateBadges has reached its badge setup, hence the check.
        if (badgeView != null) {
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * テキストを消す
     */
    public void clearMessage() {
        messageText.setText("");
    }

    /**
     * 指定ビットマップのデータを永続的に保存
     *
     * @param presText     画像データ
     * @param presImageUrl 画像URL
     */
    public void cacheBitmap(Bitmap presText, String presImageUrl) {
        AppPreferences preferences;
        // Stores the image as Base64 text keyed by presImageUrl. A non-empty stored value for that
        // key means it is already cached and nothing is written, so a changed image under the same
        // key is not replaced.
        preferences = AppPreferences.getInstance(activity);

        String jsonEncodeText = preferences.getEncodeHeaderImg(presImageUrl);
        if (jsonEncodeText.isEmpty() == false) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output. The bytes are
        // Base64 encoded with DEFAULT flags, which insert line breaks.
        presText.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String temp = Base64.encodeToString(b, Base64.DEFAULT);
        preferences.setEncodeHeaderImg(presImageUrl, temp);
    }

    /**
     * ナビゲーションボタンのアイコンを設定 ボタンのレイアウトを再設定
     *
     * @param pIconType：アイコンの種類
     * @param pSide：左右どちら
     */
    public void setNavIcon(int pIconType, int pSide) {
        Button pButton;
        Drawable mDrawable;

        // ボタンの取得
        if (pSide == 0) {
            if (leftButton == null)
                return;// ボタンがない場合
            // pSide 0 selects the left button and any other value the right. Recording the icon
            // type and clearing leftState/rightState marks the side as styled by this method for
            // updateBadges.
            pButton = leftButton;
            leftIconState = pIconType;
            this.leftState = -1;
        } else {
            if (rightButton == null)
                return;// ボタンがない場合
            pButton = rightButton;
            rightIconState = pIconType;
            this.rightState = -1;
        }

        // Types 0 and 8 hide both the button and its side's badge and return before any size or
        // layout change. Type 1 shows the side's badge, and every other type hides it.
        if (pIconType == 0 || pIconType == 8) {
            if (pSide == 0) {
                TextView leftTopText = (TextView) root.findViewById(R.id.navi_badge);
                leftTopText.setVisibility(View.INVISIBLE);
            } else {
                TextView topRightText = (TextView) root.findViewById(R.id.right_navi_badge);
                topRightText.setVisibility(View.INVISIBLE);
            }
            pButton.setVisibility(View.INVISIBLE);
            return;
        } else if (pIconType == 1) {
            if (pSide == 0) {
                TextView leftTopText = (TextView) root.findViewById(R.id.navi_badge);
                leftTopText.setVisibility(View.VISIBLE);
            } else {
                TextView topRightText = (TextView) root.findViewById(R.id.right_navi_badge);
                topRightText.setVisibility(View.VISIBLE);
            }
        } else {
            if (pSide == 0) {
                TextView leftTopText = (TextView) root.findViewById(R.id.navi_badge);
                leftTopText.setVisibility(View.INVISIBLE);
            } else {
                TextView topRightText = (TextView) root.findViewById(R.id.right_navi_badge);
                topRightText.setVisibility(View.INVISIBLE);
            }
        }

        // Sizes are recomputed after the button is made visible, so the layout params below use
        // current values.
        pButton.setVisibility(View.VISIBLE);
        updateButtonSizes();

        File file;
        Bitmap bitmap = null;

        // Icons are read from the navigation icon directory, and types 1-7, 9 and 10 each map to a
        // file. Type 4 picks the settings icon when isArbeitApp is set and the member icon
        // otherwise. Any other type leaves bitmap null, which gives a BitmapDrawable with no
        // bitmap.
        switch (pIconType) {

            case 1:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_menu.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;

            case 2:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_back.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;

            case 3:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_cancel.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;

            case 4:
                if (activity.isArbeitApp) {
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_setting.png");
                    bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                } else {
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_member.png");
                    bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                }
                break;

            case 5:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_close.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;

            case 6:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_add.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;

            case 7:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_done.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;

            case 9:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_setting.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;

            case 10:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_mypage.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
        }

        mDrawable = new BitmapDrawable(getResources(), bitmap);
        pButton.setBackground(mDrawable);

        // Both sides share the same top and bottom verticalMargin and sideMargin; only the gravity
        // and which side margin is set differ.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        if (pSide == 0) {
            params.gravity = Gravity.LEFT;
            params.topMargin = verticalMargin;
            params.leftMargin = sideMargin;
        } else {
            params.gravity = Gravity.RIGHT;
            params.topMargin = verticalMargin;
            params.rightMargin = sideMargin;
        }
        params.bottomMargin = verticalMargin;

        // For the menu, back and close icons (types 1, 2, 5), verticalMargin is replaced by 6dp
        // divided by screenScale, but it reaches params only at zoomLevel 1080. The bottom margin
        // already copied keeps the earlier value, and the new field value carries over to later
        // layouts until updateButtonSizes runs again.
        if (pIconType == 1 || pIconType == 2 || pIconType == 5) {
            float topOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
            topOffsetPx = topOffsetPx / activity.screenScale;
            verticalMargin = (int) (topOffsetPx);

            if (activity.getZoomLevel() == 1080) {
                params.topMargin = verticalMargin;
            }

        }

        // Type 4 at zoomLevel 1080 uses a top margin of 1.75% of the zoom level: 1080 × 0.0175 =
        // 18.9, truncated to 18.
        if (pIconType == 4) {
            if (activity.getZoomLevel() == 1080) {
                params.topMargin = (int) (activity.getZoomLevel() * 0.0175);
            }
        }

        pButton.setLayoutParams(params);

        // Only the menu icon carries a badge, so badges are refreshed just for type 1.
        if (pIconType == 1) {
            updateBadges();
        }
    }

    /**
     * ナビゲーションボタンにクリックイベントリスナを設定
     *
     * @param pEventType：イベントのタイプ
     * @param pSide：左右どちら
     */
    public void setNavClickListener(int pEventType, int pSide) {
        Button pButton;
        if (pSide == 0) {
            // ボタンの取得
            if (leftButton == null)
                return;// ボタンがない場合
            pButton = leftButton;
        } else {
            // ボタンの取得
            if (rightButton == null)
                return;// ボタンがない場合
            pButton = rightButton;
        }

        // OnClickListenerを一旦クリア
        pButton.setOnClickListener(null);
        // OnClickListenerをリセット
        pButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pEventType is captured when the listener is created, so a later call replaces
                // the listener along with its type. Unlike the left and right click setters, this
                // listener does not check RootActivityImpl.isRefreshing.
                fragmentListener.onFragmentAction(fragmentTag, "navigation_custom", pEventType);
            }
        });

    }

    /**
     * クーポンのカウントを取得
     */
    public void loadCount() {
        // クーポンのカウントを取得する
        String couponCountStr = RootActivityImpl.locationHelper.getCouponCount();
        // A null or empty count string counts as 0, and a non-numeric one makes Integer.valueOf
        // throw NumberFormatException.
        int couponCount = 0;
        if (couponCountStr != null && !couponCountStr.equals("")) {
            couponCount = Integer.valueOf(couponCountStr);
        }
        // カウントデータが1件以上あれば
        if (couponCount > 0) {
            // With at least one coupon, the count string is passed as both base name and image
            // URL. The presenter's result arrives through the listener set in onCreate, that is
            // onImageLoaded.
            String baseName = couponCountStr;
            String imageUrl = couponCountStr;

            presenter.requestImageWithContext(activity, baseName, imageUrl, activity);
        } else {
            // Without coupons the bar shows the title text from locationHelper instead of an
            // image.
            messageText.setText(RootActivityImpl.locationHelper.getTitleText());
        }

    }

    /**
     * 左ボタンにアイコンを設定 ボタンのレイアウトを再設定
     *
     * @param pIconType：アイコンの種類
     */
    public void setLeftNavIcon(int pIconType) {

        // ボタンの取得
        Button pButton;
        if (leftButton == null)
            return; // ボタンがない場合
        pButton = leftButton;
        // 空白ボタンだったら非表示にする
        if (pIconType == 3) {
            // Type 3 clears both left state fields, so updateBadges later treats the left side as
            // carrying no badge. It then returns before any size or layout work.
            leftIconState = -1;
            this.leftState = -1;
            TextView leftTopText = (TextView) root.findViewById(R.id.navi_badge);
            leftTopText.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.INVISIBLE);
            return;
        } else {

            pButton.setVisibility(View.VISIBLE);
        }
        updateButtonSizes();

        // leftState records the type and leftIconState is reset, marking the left side as styled
        // by this method. For this path, updateBadges shows the left badge only when leftState is
        // 0.
        this.leftState = pIconType;
        leftIconState = -1;

        File file = null;
        Bitmap bitmap = null;

        // Types 4 and 5 load from the omiseapp folder under the template root. Types 0, 1 and 2
        // load the menu, back and cancel icons from the navigation icon directory; any other type
        // leaves bitmap null.
        switch (pIconType) {

            case 4:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getTemplateRootPath() + "omiseapp/nav_icon_top.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 5:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getTemplateRootPath() + "omiseapp/nav_icon_back.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 1:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_back.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 0:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_menu.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 2:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_cancel.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());

        }

        // When getScrollY() is not 1 the icon bitmap is resized by that factor, matching the
        // factor already used for buttonWidth and buttonHeight.
        if (activity.getScrollY() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
        }

        Drawable mDrawable = new BitmapDrawable(getResources(), bitmap);
        leftButton.setBackground(mDrawable);

        // アイコンボタンのレイアウトを再設定
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        params.gravity = Gravity.LEFT;
        params.topMargin = verticalMargin;
        params.leftMargin = sideMargin;
        params.bottomMargin = verticalMargin;

        // Types 4 and 5 use largeTopMargin at zoomLevel 1080 or above, and the normal
        // verticalMargin otherwise.
        if (pIconType == 4 || pIconType == 5) {
            params.topMargin = verticalMargin;
            if (activity.getZoomLevel() >= 1080) {
                params.topMargin = largeTopMargin;
            }
        }

        // Menu and back (types 0 and 1) replace the shared verticalMargin with 6dp / screenScale,
        // applied to params only at zoomLevel 1080. At other zoom levels the field changes but
        // this layout keeps the earlier top margin.
        if (pIconType == 0 || pIconType == 1) {
            float topOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
            topOffsetPx = topOffsetPx / activity.screenScale;
            verticalMargin = (int) (topOffsetPx);
            if (activity.getZoomLevel() == 1080) {
                params.topMargin = verticalMargin;
            }

        }

        // On page 640 in loyalty mode at zoomLevel 1440, all earlier top and bottom choices give
        // way to 8dp / screenScale, the same value updateButtonSizes computes for that case.
        if (activity.zoomLevel == 1440 && activity.pendingPage == 640 && activity.isLoyaltyMode) {
            float msgBottomDp = 8;
            float msgBottomPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, msgBottomDp, displayMetrics);
            verticalMargin = (int) (msgBottomPx / activity.screenScale);
            params.topMargin = verticalMargin;
            params.leftMargin = sideMargin;
            params.bottomMargin = verticalMargin;
        }

        // 調整したレイアウトを適応
        leftButton.setLayoutParams(params);

        // Badges are refreshed for every visible left icon type, not only the menu icon.
        updateBadges();

    }

    /**
     * 左ボタンにクリックリスナを設定
     *
     * @param pEventType：イベントのタイプ
     */
    public void setLeftClickListener(int pEventType) {

        // ボタンの取得
        if (leftButton == null)
            return;// ボタンがない場合
        final Button pButton = leftButton;

        // 一旦クリア
        pButton.setOnClickListener(null);

        // OnClickListenerをリセット
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ルートActivityで現在連打防止中なら無視処理
                if (RootActivityImpl.isRefreshing) {
                    return;
                }
                // Reports the event type captured at listener creation under the navigation_left
                // action.
                fragmentListener.onFragmentAction(fragmentTag, "navigation_left", pEventType);
            }
        });

    }

    /**
     * 右ボタンにアイコンを設定 ボタンのレイアウトを再設定
     *
     * @param pIconType：アイコンの種類
     */
    public void setRightNavIcon(int pIconType) {
        // ボタンの取得
        Button button;

        if (rightButton == null)
            return;// ボタンがない場合
        button = rightButton;
        // 表示しない設定であれば
        if (pIconType == 4) {
            // Type 4 hides the button and returns without touching rightState, rightIconState or
            // the badge, so updateBadges still sees the previous state.
            button.setVisibility(View.INVISIBLE);
            return;
        } else {

            button.setVisibility(View.VISIBLE);
        }
        // The right badge is hidden for every type set here, and rightIconState is reset below. As
        // a result updateBadges never shows the right badge for icons set through this method.
        TextView rightTopText = (TextView) root.findViewById(R.id.right_navi_badge);
        rightTopText.setVisibility(View.INVISIBLE);

        updateButtonSizes();

        // アイコンのファイル
        File file = null;
        // アイコンのBitmap格納用
        Bitmap bitmap = null;
        this.rightState = pIconType;
        rightIconState = -1;
        // 右ボタン用のアイコンを用意
        switch (pIconType) {
            // Type 0 picks the settings or member icon the same way as setNavIcon type 4. Types 5
            // and 12 come from template subfolders and type 11 from the activity's common
            // directory; any other type leaves bitmap null.
            case 0:
                if (activity.isArbeitApp) {
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_setting.png");
                    bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                } else {
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_member.png");
                    bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                }
                break;
            case 1:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_add.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 2:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_close.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 3:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_done.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 5:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getTemplateRootPath() + "omiseapp/nav_icon_close.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 10:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getNavigationIconPath() + "nav_icon_mypage.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 11:
                file = new File(activity.getCommonDirPath() + "omiseapp/nav_icon_close.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            case 12:
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getTemplateRootPath() + "ofurosearch/nav_icon_close.png");
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                break;
            default:
                break;
        }
        // A null bitmap skips the scaling and leaves the button's previous background in place.
        if (bitmap != null) {
            if (activity.getScrollY() != 1) {
                bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
            }
            Drawable mDrawable = new BitmapDrawable(getResources(), bitmap);
            rightButton.setBackground(mDrawable);
        }

        // アイコンボタンのレイアウトを再設定
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        params.gravity = Gravity.RIGHT;
        params.topMargin = verticalMargin;
        params.rightMargin = sideMargin;
        params.bottomMargin = verticalMargin;
        // Types 0, 2 and 5 replace the shared verticalMargin with 6dp / screenScale, applied to
        // params only at zoomLevel 1080.
        if (pIconType == 0 || pIconType == 2 || pIconType == 5) {
            float topOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
            topOffsetPx = topOffsetPx / activity.screenScale;
            verticalMargin = (int) (topOffsetPx);
            if (activity.getZoomLevel() == 1080) {
                params.topMargin = verticalMargin;
            }

        }
        // Same page-640 loyalty override as the left button, with the side margin on the right.
        if (activity.zoomLevel == 1440 && activity.pendingPage == 640 && activity.isLoyaltyMode) {
            float msgBottomDp = 8;
            float msgBottomPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, msgBottomDp, displayMetrics);
            verticalMargin = (int) (msgBottomPx / activity.screenScale);
            params.topMargin = verticalMargin;
            params.rightMargin = sideMargin;
            params.bottomMargin = verticalMargin;
        }
        button.setLayoutParams(params);

    }

    /**
     * 右ボタンにクリックリスナを設定
     *
     * @param pEventType：イベントのタイプ
     */
    public void setRightClickListener(int pEventType) {
        // ボタンの取得
        if (rightButton == null)
            return;// ボタンがない場合

        final Button pButton = rightButton;

        // OnClickListenerを一旦クリア
        pButton.setOnClickListener(null);

        // OnClickListenerをリセット
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ルートActivityで現在連打防止中なら無視処理
                if (RootActivityImpl.isRefreshing) {
                    return;
                }
                // Clicks are ignored while RootActivityImpl.isRefreshing is set; otherwise the
                // captured type is reported as navigation_right.
                fragmentListener.onFragmentAction(fragmentTag, "navigation_right", pEventType);
            }
        });

    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String key) {
        // The maintenance key is forwarded to the listener as a maintenance action, and no image
        // is shown or cached.
        if (key.equals("maintenance")) {
            fragmentListener.onFragmentAction(fragmentTag, "maintenance", null);
            return;
        }

        // A loaded image goes to scaleBitmap with the zoom level as width and its height times
        // rate as height, then is shown in imageView and cached under its key. A null bitmap is
        // ignored.
        if (bitmap != null) {
            float rate = activity.getZoomLevel() / bitmap.getWidth();
            int tay = (int) (bitmap.getHeight() * rate);
            bitmap = CommonMethod.scaleBitmap(bitmap, activity.getZoomLevel(), tay);
            imageView.setImageBitmap(bitmap);
            cacheBitmap(bitmap, key);
        }
    }

    /**
     * メッセージを表示
     *
     * @param pMessage：メッセージ
     */
    public void showMessage(String pMessage, float pFontSize, int pColor, boolean pIsBold) {
        // Shows the text and removes the logo image with GONE. A bold typeface is only ever set
        // here, so once bold the text stays bold on later calls with pIsBold false.
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(pMessage);
        messageText.setTextSize(pFontSize);
        messageText.setTextColor(pColor);

        if (pIsBold) {
            messageText.setTypeface(Typeface.DEFAULT_BOLD);
        }

        imageView.setVisibility(View.GONE);
    }

    /**
     * @param pVisible：ナビゲーションの表示 / 非表示
     */
    public void setNavVisible(boolean pVisible) {
        // Returns without change when detached, when the fragment has no activity, or after
        // onDestroy has cleared activity.
        if (isDetached() || getActivity() == null)
            return;
        if (activity == null)
            return;

        int visibility;
        // Showing restores the stored background, which is null when onCreateView skipped it.
        if (pVisible) {
            imageView.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            visibility = View.VISIBLE;
            root.setBackground(background);
        } else {
            imageView.setVisibility(View.INVISIBLE);
            messageText.setVisibility(View.INVISIBLE);
            visibility = View.INVISIBLE;
            if (badgeView != null)
                badgeView.setVisibility(View.INVISIBLE);
            // When the activity has synced, cached-tab or remote data, hiding only clears the
            // background and hides the content. Root itself stays visible and keeps its place in
            // the layout.
            if (activity.hasSyncedData || activity.hasCachedTab || activity.hasRemoteData) {
                root.setBackground(null);
                return;
            }
        }

        // バーの表示・非表示を決定
        root.setVisibility(visibility);
    }

    public void updateBadges() {
        // First pass: a side not showing the menu badge gets its badge hidden (left when leftState
        // is not 0 and leftIconState is not 1, right when rightIconState is not 1). If both sides
        // were hidden in this pass the method stops; if only one was, it goes on to count for the
        // other.
        if ((this.leftState != 0 && this.leftIconState != 1) || this.rightIconState != 1) {
            TextView leftTopText = null;
            TextView topRightText = null;

            if (this.leftState != 0 && this.leftIconState != 1) {
                leftTopText = (TextView) root.findViewById(R.id.navi_badge);
                leftTopText.setVisibility(View.INVISIBLE);
            }

            if (this.rightIconState != 1) {
                topRightText = (TextView) root.findViewById(R.id.right_navi_badge);
                topRightText.setVisibility(View.INVISIBLE);
            }


            if (leftTopText != null && leftTopText.getVisibility() == View.INVISIBLE && topRightText != null && topRightText.getVisibility() == View.INVISIBLE) {
                return;
            }
        }
        // Counting needs a user code and resources; resources is null after onDestroy, so the
        // method stops here then.
        if (RootActivityImpl.userInfo.getUserCode() == null)
            return;
        if (RootActivityImpl.userInfo.equals(""))
            return;
        if (resources == null)
            return;

        String prefName = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
        // Badges are computed only when the install tag stored for this app reads INSTALL_END and
        // the user code is non-empty. The preference file name joins the configured key and appId
        // with an underscore.
        String installTag = sharedPreferences.getString("INSTALL_TAG_" + activity.appId, "");

        if (installTag.equals("INSTALL_END") && !RootActivityImpl.userInfo.getUserCode().equals("")) {
            // badgeView is bound here to the left badge view, which is why hideButtons and
            // setNavVisible null-check it.
            badgeView = (TextView) root.findViewById(R.id.navi_badge);
            float badgePos = 38;
            float badgePosPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, badgePos, displayMetrics);
            // The badge offset from the bar edge is 38dp, scaled like the button sizes. Example:
            // density 2, screenScale 1 and getScrollY() 1 give 76 px, used as the left badge's
            // left margin and the right badge's right margin.
            int topRightMarginRight = (int) (badgePosPx / activity.screenScale * activity.getScrollY());

            TextView topRightText = (TextView) root.findViewById(R.id.right_navi_badge);

            // With skipBadgeUpdate set, no count is computed and the views keep their text and
            // visibility, apart from the badgeCount check at the end.
            if (!activity.skipBadgeUpdate) {

                final int finalTopRightMarginRight = topRightMarginRight;
                final TextView finalTopRightText = topRightText;
                // A Handler built with no arguments binds to the calling thread's Looper, so
                // updateBadges must run on a thread that has one.
                final Handler handler = new Handler();
                // The runnable first runs after 500 ms and re-posts itself every 200 ms until
                // isBadgeDataLoaded is true. It stops re-posting once activity is null, so a
                // destroyed fragment ends the loop.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (activity != null && activity.isBadgeDataLoaded == true) {
                            // The count restarts at 0 on each run and sums the item lists of the
                            // user's resource entry, each only if its section exists in the slide
                            // menu. With no entry for the user the count stays 0.
                            badgeCount = 0;
                            String userId = AppPreferences.getInstance(getContext()).getUserId(activity.appId);
                            ResourceListParser resources = RootActivityImpl.cartManager.findByUserId(userId);

                            if (resources != null) {
                                if (resources.couponIds != null) {
                                    if (hasSlideMenuSection("COUPON")) {
                                        badgeCount = badgeCount + resources.couponIds.size();
                                    }
                                }
                                if (resources.newsIds != null) {
                                    if (hasSlideMenuSection("NEWS")) {
                                        badgeCount = badgeCount + resources.newsIds.size();
                                    }
                                }
                                if (resources.timelineIds != null) {
                                    if (hasSlideMenuSection("HISTORY")) {
                                        badgeCount = badgeCount + resources.timelineIds.size();
                                    }
                                }
                                if (resources.stampIds != null) {
                                    if (hasSlideMenuSection("STAMP")) {
                                        if (resources.stampIds.size() > 0) {
                                            // スタンプは件数に関わらず1件としてカウント
                                            badgeCount++;
                                        }
                                    }
                                }
                                if (resources.ticketIds != null) {
                                    if (hasSlideMenuSection("TICKET")) {
                                        badgeCount = badgeCount + resources.ticketIds.size();
                                    }
                                }

                            }

                            // The font size is 11 times getScrollY(), truncated to an int before
                            // setTextSize, which takes scaled pixels.
                            int fontSize = (int) (11 * activity.getScrollY());

                            badgeView.setTextSize(fontSize);
                            finalTopRightText.setTextSize(fontSize);
                            badgeView.setTextColor(Color.WHITE);
                            finalTopRightText.setTextColor(Color.WHITE);
                            // Counts of 10 or more, and negative ones, get wrap-content badges so
                            // longer numbers fit. Counts 0 to 9 get a fixed square of 21dp scaled
                            // like the other sizes, e.g. 42 px at density 2, screenScale 1 and
                            // getScrollY() 1.
                            if (badgeCount < 0 || badgeCount >= 10) {
                                FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                backParams.gravity = Gravity.TOP | Gravity.LEFT;
                                backParams.leftMargin = finalTopRightMarginRight;
                                badgeView.setLayoutParams(backParams);
                                badgeView.setText(String.valueOf(badgeCount));

                                FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                rightParams.gravity = Gravity.TOP | Gravity.RIGHT;
                                rightParams.rightMargin = finalTopRightMarginRight;
                                finalTopRightText.setLayoutParams(rightParams);
                            } else {
                                float wPos = 21;
                                float wPosPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wPos, displayMetrics);
                                int wMargin = (int) (wPosPx / activity.screenScale * activity.getScrollY());

                                FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(wMargin, wMargin);
                                backParams.gravity = Gravity.TOP | Gravity.LEFT;
                                backParams.leftMargin = finalTopRightMarginRight;
                                badgeView.setLayoutParams(backParams);
                                badgeView.setText(String.valueOf(badgeCount));

                                FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(wMargin, wMargin);
                                rightParams.gravity = Gravity.TOP | Gravity.RIGHT;
                                rightParams.rightMargin = finalTopRightMarginRight;
                                finalTopRightText.setLayoutParams(rightParams);
                            }
                            finalTopRightText.setText(String.valueOf(badgeCount));

                            // Visibility is changed only for sides currently showing the menu
                            // icon, so badges hidden in the first pass stay hidden.
                            if (badgeCount != 0) {
                                if (leftIconState == 1 || leftState == 0) {
                                    badgeView.setVisibility(View.VISIBLE);
                                }
                                if (rightIconState == 1) {
                                    finalTopRightText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (leftIconState == 1 || leftState == 0) {
                                    badgeView.setVisibility(View.INVISIBLE);
                                }
                                if (rightIconState == 1) {
                                    finalTopRightText.setVisibility(View.INVISIBLE);
                                }
                            }
                            // Drops any pending post of this runnable once a full count has been
                            // applied.
                            handler.removeCallbacks(this);

                        } else if (activity != null) {

                            // The data is not loaded yet, so the same runnable tries again in 200
                            // ms.
                            handler.postDelayed(this, 200);
                        }
                    }
                }, 500);

            }
            // This runs right after the delayed runnable is scheduled, before it executes. It
            // therefore tests the count from the previous run and hides the left badge when that
            // was 0.
            if (badgeCount == 0) {
                badgeView.setVisibility(View.INVISIBLE);
            }
        }


    }


    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // fragmentTag is the tag sent with every onFragmentAction call from the click listeners
        // and onImageLoaded.
        fragmentTag = "NavigationFragment";

        // The fields are set whenever this instance is created, including after a state restore.
        if (savedState == null || activity == null) {
            // onCreateView reads activity for paths and sizes, so these fields must exist first.
            // Objects.requireNonNull throws if the fragment has no activity yet.
            activity = (RootActivityImpl) getActivity();
            resources = Objects.requireNonNull(getActivity()).getResources();
            displayMetrics = resources.getDisplayMetrics();
            presenter = new PalletImageCallbacks(getActivity());
            presenter.setListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState == null || root == null) {
            // The bar is built only once per instance: a restored state with an existing root
            // returns that root unchanged.
            root = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_navigation, null);

            // 背景画像にカスタマイズ画像を利用

            String navBarImageName = "nav_bar_bg.png";
            // 背景のbitmap作成
            File navBarImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() + navBarImageName);
            // The background bitmap comes from nav_bar_bg.png in the common template location. It
            // is resized by getScrollY() only on API 24 and later.
            Bitmap bm = DensityImageLoader.loadBitmap(navBarImg.getAbsolutePath());
            if (Integer.valueOf(Build.VERSION.SDK_INT) >= 24) {
                if (activity.getScrollY() != 1) {
                    bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
                }
            }

            // The background is skipped only when allowExit and hideNavBackground are both set.
            // Otherwise it is applied and kept in background for setNavVisible.
            if (activity.allowExit) {
                if (activity.hideNavBackground == false) {
                    Drawable navBarBackground = new BitmapDrawable(getResources(), bm);
                    background = navBarBackground;
                    root.setBackground(navBarBackground);
                }
            } else {
                Drawable navBarBackground = new BitmapDrawable(getResources(), bm);
                background = navBarBackground;
                root.setBackground(navBarBackground);
            }
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER_VERTICAL;
            root.setLayoutParams(param);

            // barHeight uses the bitmap height after any resizing above, times screenScale.
            barHeight = (int) (bm.getHeight() * activity.screenScale);

            leftButton = (Button) root.findViewById(R.id.Button1);
            rightButton = (Button) root.findViewById(R.id.Button2);
            messageText = (TextView) root.findViewById(R.id.textView1);
            imageView = (ImageView) root.findViewById(R.id.imageView1);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The logo size is a fraction of the zoom level times screenScale: 55% by 10%
            // normally, 45% by 8% in loyalty mode. Example: zoomLevel 1080 and screenScale 1 give
            // 594 x 108 px, or 486 x 86 px in loyalty mode.
            double logoWidth = 0.55;
            double logoHeight = 0.1;
            FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * logoWidth * activity.screenScale), (int) (activity.getZoomLevel() * logoHeight * activity.screenScale));

            if (activity.isLoyaltyMode) {
                double logoWidth2 = 0.45;
                double logoHeight2 = 0.08;
                logoParams = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * logoWidth2 * activity.screenScale), (int) (activity.getZoomLevel() * logoHeight2 * activity.screenScale));
            }
            logoParams.gravity = Gravity.CENTER;

            // At zoomLevel 1440 on page 640 the logo gets a bottom margin of 4dp / screenScale.
            if (activity.getZoomLevel() == 1440 && activity.pendingPage == 640) {
                float msgBottomDp = 4;
                float msgBottomPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, msgBottomDp, displayMetrics);
                logoParams.bottomMargin = (int) (msgBottomPx / activity.screenScale);
            }
            imageView.setLayoutParams(logoParams);

            // The coupon count request runs under the same condition that applies the background:
            // not both allowExit and hideNavBackground.
            if (!activity.allowExit || !activity.hideNavBackground) {
                loadCount();
            }
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Teardown clears drawables and listeners on each view before dropping the references.
        // Afterwards the methods that check activity or the buttons return early, and a pending
        // badge runnable stops once it sees activity is null.
        if (root != null) {
            root.setBackground(null);
            root.removeAllViews();
            root = null;
        }

        activity = null;
        resources = null;
        displayMetrics = null;

        if (presenter != null) {
            presenter.release();
            presenter = null;
        }

        if (leftButton != null) {
            leftButton.setBackground(null);
            leftButton.setOnClickListener(null);
            leftButton = null;
        }
        if (rightButton != null) {
            rightButton.setBackground(null);
            rightButton.setOnClickListener(null);
            rightButton = null;
        }
        if (background != null) {
            background = null;
        }

        if (messageText != null) {
            messageText.setBackground(null);
            messageText.setOnClickListener(null);
            messageText = null;
        }

        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }

        pendingRunnable = null;

        if (badgeView != null) {
            badgeView.setBackground(null);
            badgeView.setOnClickListener(null);
            badgeView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resets the bar to left type 0 (menu icon) and right type 0, each with event
        // type 0, replacing any modes a screen set before. The icon setters also recompute sizes
        // themselves.
        updateButtonSizes();
        setLeftNavIcon(0);
        setLeftClickListener(0);

        // Right type 0 shows the settings icon when isArbeitApp is set, and the member icon otherwise.
        setRightNavIcon(0);
        setRightClickListener(0);

    }

    // The modes that screens set on the bar. A side's button mode is its icon type and
    // click event (as setLeftNavIcon / setLeftClickListener); the bar has one button per side, so
    // a sub button mode sets that side's button. Header mode 0 hides the bar; footer mode 2 hides
    // the footer tab bar.
    public void setLeftButtonMode(int pType) { setLeftNavIcon(pType); setLeftClickListener(pType); }
    public void setRightButtonMode(int pType) { setRightNavIcon(pType); setRightClickListener(pType); }
    public void setLeftSubButtonMode(int pType) { setLeftButtonMode(pType); }
    public void setRightSubButtonMode(int pType) { setRightButtonMode(pType); }
    /**
     * Any header mode other than 0 shows the bar.
     */
    public void setHeaderMode(int pMode) { setNavVisible(pMode != 0); }
    // For the timeline: the navigation mode is the left button's mode, the action mode the right
    // button's, the tab mode the header mode
    public void setNavigationMode(int pMode) { setLeftButtonMode(pMode); }
    public void setActionMode(int pMode) { setRightButtonMode(pMode); }
    public void setTabMode(int pMode) { setHeaderMode(pMode); }
    /**
     * Any footer mode other than 2 shows the footer. Nothing happens when the activity or its
     * mainFragment is null, which includes after onDestroy.
     */
    public void setFooterMode(int pMode) {
        if (activity != null && activity.mainFragment != null) activity.mainFragment.setFooterVisible(pMode != 2);
    }
}
