/*
 * Turns a comma-separated action string into the destination, link, page key, badge, icon images
 * and left/right header button types of one navigation button. configureFull drives the whole
 * flow. It splits the string and parses the move. It rewrites the move from per-app settings
 * unless the customize store has "button1". It then takes or resolves the link, and applyMove
 * derives the page key and badge and, when images are wanted, loads icon bitmaps into the
 * background. Last, it parses or derives the left and right button types. The lock flag from the
 * fourth field stops adjustMove, resolvePageKey and resolveLinkUrl from substituting anything.
 * Settings come from AppPreferences keyed by the activity's appId and from static fields on
 * RootActivityImpl.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import java.io.File;

import app.model.ButtonLayoutSettings;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONObject;

/**
 * Fields keep their initial values until configure or configureFull runs with a non-empty string:
 * moveType starts as MOVE_NONE, both button types as NAVIGATION_BUTTON_NONE, and badgeType,
 * linkUrl and pageKey start as null.
 */
public class NavigationButton extends Button {
    /**
     * Each constant carries an int code that fromValue matches when the move field is made only of
     * digits. Codes run from 0 to 34 and from 100 to 124, and MOVE_NONE has -1.
     */
    public enum MoveType {
        MOVE_NONE(-1),
        MOVE_HOME(0),
        MOVE_MEMBER(1),
        MOVE_STAMP(2),
        MOVE_HISTORY(3),
        MOVE_NEWS(4),
        MOVE_WEB(5),
        MOVE_FRIENDS(6),
        MOVE_COUPON(7),
        MOVE_ACCESS(8),
        MOVE_MENU(9),
        MOVE_SETTING(10),
        MOVE_MAIL(11),
        MOVE_TEL(12),
        MOVE_POINT(13),
        MOVE_SEARCH(14),
        MOVE_TICKET(15),
        MOVE_SOLVAREN(16),
        MOVE_CODE(17),
        MOVE_APPHOME(18),
        MOVE_CODELIST(19),
        MOVE_OPENAPP(20),
        MOVE_SHOPCODE(21),

        MOVE_OMISEAPP(22),
        MOVE_OPENWEB(23),
        MOVE_A2W(24),
        MOVE_M2W(25),
        MOVE_M1M(26),
        MOVE_M2M(27),
        MOVE_M5M(28),  // 通知一覧
        MOVE_M4M(29),
        MOVE_M3M(30),
        MOVE_C2M(31),
        MOVE_C2W(32),
        MOVE_WAGAMACHIAPP(33),
        MOVE_DRAWER(34),

        MOVE_WEB_SELECTED(100),
        MOVE_ACCESS_SELECTED(101),

        MOVE_MEACA(102),

        MOVE_AD(103),     // 広告
        MOVE_SHOPNEWS(104),
        MOVE_MYPAGE(105), // mypage
        MOVE_APILINK(106), // リンク

        MOVE_OMISE_SEARCH(107),

        MOVE_MYCARDATA(108),
        MOVE_APPLE_CAR(109),

        MOVE_ROADSERVICE(110),

        MOVE_OFURO_SEARCH(111),

        MOVE_POINT_UNIVA(112),
        MOVE_ZRMARKET(113),

        MOVE_ZUTTORIDE(114),
        MOVE_S2W(115),
        MOVE_H2FENLEDEX(116),
        MOVE_W2S(117),
        MOVE_MAIL_FENLEDEX(118), // お問い合わせメール送信
        MOVE_GNOTE(119),
        MOVE_LOGOUT_GNOTE(120),
        MOVE_UMEDIA_LOAD_SERVICE(121),
        MOVE_UMEDIA_LOGIN(122),
        MOVE_DOGGYS_NAVI(123),
        MOVE_TEL_CUSTOMIZE(124),

        ;

        private int value;

        private MoveType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans every constant in turn and returns null when no code matches. For example, 50
         * falls in the gap between 34 and 100, so it yields null, which parseMove then replaces
         * with MOVE_HOME.
         */
        public static MoveType fromValue(int value) {
            for (MoveType type : MoveType.values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The int values equal the numeric strings that parseButtonType accepts, so "2" and "BACK"
     * both give NAVIGATION_BUTTON_BACK.
     */
    public enum ButtonType {
        NAVIGATION_BUTTON_NONE(0),         // 何も表示しない
        NAVIGATION_BUTTON_MENU(1),         // ハンバーガーメニュー
        NAVIGATION_BUTTON_BACK(2),         // 戻るボタン
        NAVIGATION_BUTTON_CANCEL(3),       // キャンセルボタン
        NAVIGATION_BUTTON_MEMBER(4),       // 会員カード
        NAVIGATION_BUTTON_CLOSE(5),        // 閉じるボタン
        NAVIGATION_BUTTON_ADD(6),          // 追加ボタン
        NAVIGATION_BUTTON_DONE(7),         // 決定ボタン
        NAVIGATION_BUTTON_TRANSPARENT(8),  // 透明なボタン
        NAVIGATION_BUTTON_SETTING(9),      // 歯車ボタン
        NAVIGATION_BUTTON_MYPAGE(10);      // マイページボタン
        private int value;
        private ButtonType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Selects which icon file names applyMove builds and whether the images react to the pressed
     * state or the selected state.
     */
    public enum NavigationStyle {
        NAVIGATION_NONE,     // 表示しない
        NAVIGATION_TOP,     // トップバーの場合のNavigationButton
        NAVIGATION_DRAWER,  // ドロワーの場合のNavigationButton
        NAVIGATION_FOOTER,  // フッター
    }

    /**
     * Set by applyMove for the stamp, history, news, coupon, ticket and numbered news and stamp
     * moves, and reset to BADGE_NONE at the start of each configureFull.
     */
    public enum BadgeType {
        BADGE_NONE,
        BADGE_STAMP,
        BADGE_NEWS,
        BADGE_COUPON,
        BADGE_TIMELINE,
        BADGE_TICKET,
    }

    /**
     * Reset by configureFull, then set only by applyMove and cleared by adjustMove's
     * substitutions, so it describes the last configuration only.
     */
    public BadgeType badgeType;
    /**
     * Taken from the second field of the action string when that field is non-empty; otherwise
     * resolveLinkUrl fills it, and only for web, tel and openweb moves.
     */
    public String linkUrl;
    /**
     * Starts as the value the switch in applyMove gives. resolvePageKey may replace it, and a
     * non-empty third field replaces it in the end. The result becomes part of the icon file
     * names.
     */
    private String pageKey;
    /**
     * Both paths are rebuilt on each applyMove that needs images. A NAVIGATION_TOP button leaves
     * selectedIconPath null.
     */
    private String iconPath;
    private String selectedIconPath;
    /**
     * imageOn is loaded from iconPath and imageOff from selectedIconPath, or both are copies made
     * by setImages.
     */
    private Drawable imageOn = null;
    private Drawable imageOff = null;
    public ButtonType leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
    public ButtonType rightButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
    public NavigationStyle navigationStyle;
    public MoveType moveType = MoveType.MOVE_NONE;
    /**
     * Set when the action string has a fourth field. While set, adjustMove, resolvePageKey and
     * resolveLinkUrl return at once, so the move, page key and link stay as written.
     */
    boolean locked = false;

    private RootActivityImpl activity;

    public NavigationButton(Context context) {
        super(context);
        // Context must be a RootActivityImpl, or the cast throws ClassCastException. The activity
        // provides appId, image scale, resources and the imageLoadDisabled and meacaEnabled flags.
        this.activity = (RootActivityImpl)context;
    }

    // MoveType -> ページIDの設定
    private void applyMove(String pageName, boolean isImageOverrideNeeded) {
        // Every MoveType constant has a case, so pageKey is assigned for any non-null moveType.
        // Badges are only ever set here, never cleared; clearing relies on configureFull's reset.
        // Several moves share a key: member, meaca and umedia login all give "member".
        switch(moveType) {
            case MOVE_HOME:
                pageKey = "home";break;
            case MOVE_MEMBER:
            case MOVE_MEACA:
            case MOVE_UMEDIA_LOGIN:
                pageKey = "member";break;
            case MOVE_STAMP:
                pageKey = "stamp";
                badgeType = BadgeType.BADGE_STAMP;
                break;
            case MOVE_HISTORY:
                pageKey = "history";

                badgeType = BadgeType.BADGE_TIMELINE;

                break;
            case MOVE_NEWS:
                pageKey = "news";
                badgeType = BadgeType.BADGE_NEWS;
                break;
            case MOVE_WEB:
                pageKey = "homepage";break;
            case MOVE_LOGOUT_GNOTE:
                pageKey = "logout";break;
            case MOVE_FRIENDS:
                pageKey = "friends";break;
            case MOVE_COUPON:
                pageKey = "coupon";
                badgeType = BadgeType.BADGE_COUPON;
                break;
            case MOVE_ACCESS:
                pageKey = "access";break;
            case MOVE_MENU:
                pageKey = "menu";break;
            case MOVE_SETTING:
                pageKey = "setting";break;
            case MOVE_MAIL:
                pageKey = "";break;
            // TEL shares "homepage" with WEB, so resolvePageKey's homepage substitutions also
            // change the icon name of phone buttons.
            case MOVE_TEL:
                pageKey = "homepage";break;
            case MOVE_POINT:
            case MOVE_POINT_UNIVA:
                pageKey = "s2p";break;
            case MOVE_ZRMARKET:
            case MOVE_UMEDIA_LOAD_SERVICE:
                pageKey = "friends";break;
            case MOVE_SEARCH:
                pageKey = "search";break;
            case MOVE_TICKET:
                pageKey = "h2t";
                badgeType = BadgeType.BADGE_TICKET;
                break;
            case MOVE_SOLVAREN:{
                pageKey = "s2orix";
                break;
            }case MOVE_OPENAPP:
                pageKey = "";
                break;
            case MOVE_SHOPCODE:
                pageKey = "shopcode";
                break;
            case MOVE_DRAWER: {
                pageKey = "menu";
                break;
            }
            case MOVE_OMISEAPP:
            case MOVE_OMISE_SEARCH:
            case MOVE_APPLE_CAR:
            case MOVE_OFURO_SEARCH:
                pageKey = "omiseapp";
                break;
            case MOVE_AD:
                pageKey = "fav_flyer";
                break;
            case MOVE_SHOPNEWS:
                pageKey = "fav_news";
                break;
            case MOVE_MYPAGE:
                pageKey = "mypage";
                break;
            case MOVE_APILINK:
                pageKey = "";
                break;
            case MOVE_A2W:
                pageKey = "a2w";
                break;
            case MOVE_M2W:
                pageKey = "m2w";
                break;
            case MOVE_M2M:
                pageKey = "m-2_member";
                break;
            case MOVE_M1M:
                pageKey = "m-1_service";
                break;
            case MOVE_M5M: // 通知一覧
                pageKey = "m-5_news";
                badgeType = BadgeType.BADGE_NEWS;
                break;
            case MOVE_M4M:
                pageKey = "m-4_column";
                break;
            case MOVE_M3M:
                pageKey = "m-3_stamp";
                badgeType = BadgeType.BADGE_STAMP;
                break;
            case MOVE_C2M:
                pageKey = "c2m";
                break;
            case MOVE_C2W:
                pageKey = "c2w";
                break;
            case MOVE_WAGAMACHIAPP:
                pageKey ="wagamachi";
                break;
            case MOVE_MYCARDATA:
                pageKey = "p-1";
                break;
            case MOVE_ROADSERVICE:
                pageKey = "dial";
                break;
            case MOVE_ZUTTORIDE:
                pageKey = "w-5";
                break;
            case MOVE_S2W:
                pageKey = "s2w";
                break;
            case MOVE_H2FENLEDEX:
                pageKey = "h2hakuju";
                break;
            case MOVE_W2S:
                pageKey =  "w2s";
                break;
            case MOVE_MAIL_FENLEDEX:
                pageKey =  "sendmail";
                break;
            case MOVE_GNOTE:
                pageKey = "h2t";
                break;
            case MOVE_TEL_CUSTOMIZE:
            case MOVE_OPENWEB:
            case MOVE_WEB_SELECTED:
            case MOVE_ACCESS_SELECTED:
            case MOVE_DOGGYS_NAVI:
            case MOVE_CODE:
            case MOVE_APPHOME:
            case MOVE_CODELIST:
            case MOVE_NONE:
                pageKey = "";break;
        }
        // Without image override the method ends here. The page key keeps the raw switch value,
        // the third field is ignored, and the current background and drawables stay untouched.
        if (!isImageOverrideNeeded) return;

        // ボタンを動的に表示させる場合のみ適用
        resolvePageKey();

        // An explicit page key wins over both the switch and resolvePageKey, and it applies even
        // when the button is locked.
        if(pageName!=null && !pageName.equals("")) {
            pageKey = pageName;
        }

        // 画像の設定
        iconPath = null;
        selectedIconPath = null;
        if(navigationStyle == NavigationStyle.NAVIGATION_NONE){
            return;
        }else if(navigationStyle == NavigationStyle.NAVIGATION_TOP){
            iconPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_"+ pageKey +".png";
        }else if(navigationStyle == NavigationStyle.NAVIGATION_DRAWER){
            iconPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "drawer_menu_"+ pageKey +".png";
            selectedIconPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "drawer_menu_"+ pageKey +"_selected.png";
        }else if(navigationStyle == NavigationStyle.NAVIGATION_FOOTER){
            // For footers, iconPath takes the name ending in "_selected.png" and selectedIconPath
            // the plain name. The state list below then shows imageOff while the button is
            // selected and imageOn otherwise.
            iconPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "tab_bar_icon_"+ pageKey +"_selected.png";
            selectedIconPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "tab_bar_icon_"+ pageKey +".png";
        }

        // When image loading is disabled the paths are still updated, but imageOn and imageOff
        // keep any drawables from an earlier configuration.
        if (activity.imageLoadDisabled) return;

        // A bitmap that cannot be loaded ends the method and leaves the background as it was.
        Bitmap bmp = DensityImageLoader.loadBitmap(new File(iconPath).getAbsolutePath());
        if (bmp == null) return;

        // スケールが指定された場合は、拡大縮小する
        if(activity.getImageScale() != 1.0f){
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getImageScale(), bmp.getHeight() * activity.getImageScale());
        }
        imageOn = new BitmapDrawable(activity.getResources(), bmp);
        // Only top buttons reach this point with no second path, so they get one fixed background
        // with no pressed or selected variant.
        if(selectedIconPath == null) {
            BitmapDrawable background = (BitmapDrawable) imageOn;
            setBackground(background);
            setWidth(bmp.getWidth());
            setHeight(bmp.getHeight());
            return;
        }
        // If the second bitmap fails to load, imageOn is already replaced but the background is
        // not, so getImageOn and the visible button can differ.
        bmp = DensityImageLoader.loadBitmap(new File(selectedIconPath).getAbsolutePath());
        if (bmp == null) return;

        // スケールが指定された場合は、拡大縮小する
        if(activity.getImageScale() != 1.0f){
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getImageScale(), bmp.getHeight() * activity.getImageScale());
        }
        imageOff = new BitmapDrawable(activity.getResources(), bmp);

        // ボタンに押されている画像を設定
        StateListDrawable stateDrawable = new StateListDrawable();
        // Footerボタンの場合
        if(this.navigationStyle == NavigationStyle.NAVIGATION_FOOTER) {
            stateDrawable.addState(new int[]{android.R.attr.state_selected}, imageOff);
            stateDrawable.addState(new int[]{-android.R.attr.state_selected}, imageOn);
            this.setPadding(0, 0, 0, 0);  // paddingを設定しないとボタンのpaddingが効く
        }else{
            stateDrawable.addState(new int[] {android.R.attr.state_pressed}, imageOff);
            stateDrawable.addState(new int[] {-android.R.attr.state_pressed}, imageOn);
        }

        // ボタンの設定をする
        setBackground(stateDrawable);
        // The button's size comes from the second bitmap, the one loaded from selectedIconPath.
        setWidth(bmp.getWidth());
        setHeight(bmp.getHeight());
    }

    /**
     * Swaps generic page keys for feature-specific ones. A "history" key becomes "h2t" in ticket
     * mode, or "hospital" when the top-right button name is "hospital" in any case. A "homepage"
     * key becomes "pallet", "reservation" or "shop". An "access" key becomes "search" in search
     * mode. An empty stored button name falls back to the name of the configured default button.
     */
    private void resolvePageKey() {
        if (locked) return;

        if (pageKey.equals("history")) {
            String topRightButton = AppPreferences.getInstance(getContext().getApplicationContext()).getTopRightButton(activity.appId);

            if (topRightButton == null || topRightButton.length() == 0) {
                topRightButton = RootActivityImpl.baseRequest.getButtonName(RootActivityImpl.appConfig.getDefaultTopRightButton());
            }

            topRightButton = topRightButton.toLowerCase();

            if (RootActivityImpl.appConfig.isTicketMode()) {
                pageKey = "h2t";
            } else if (topRightButton.equals("hospital")) {
                pageKey = "hospital";
            }

        } else if (pageKey.equals("homepage")) {
            String topCenterButton = AppPreferences.getInstance(getContext().getApplicationContext()).getTopCenterButton(activity.appId);
            if (topCenterButton == null || topCenterButton.length() == 0) {
                topCenterButton = RootActivityImpl.baseRequest.getButtonName(RootActivityImpl.appConfig.getDefaultTopCenterButton());
            }
            topCenterButton = topCenterButton.toLowerCase();

            // Payment mode takes precedence over the stored name, so "Reservation" still yields
            // "pallet" when payment is enabled.
            if (RootActivityImpl.appConfig.isPaymentEnabled() || topCenterButton.equals("payment")) {
                pageKey = "pallet";
            } else if (topCenterButton.equals("reservation")) {
                pageKey = "reservation";
            } else if (topCenterButton.equals("cart")) {
                pageKey = "shop";
            }
        } else if (pageKey.equals("access")) {
            if (RootActivityImpl.appConfig.isSearchMode()) {
                pageKey = "search";
            }
        }

    }

    /**
     * Used only when the fifth field is empty. Only MAIL, TEL and TEL_CUSTOMIZE yield
     * NAVIGATION_BUTTON_NONE; every other move, including MOVE_NONE and those matched by the final
     * else, yields NAVIGATION_BUTTON_MENU.
     */
    private void updateLeftButton() {
        ButtonType buttonType = ButtonType.NAVIGATION_BUTTON_NONE;

        if (this.moveType.name().equals("MOVE_HOME")
                || this.moveType.name().equals("MOVE_MEMBER")
                || this.moveType.name().equals("MOVE_STAMP")
                || this.moveType.name().equals("MOVE_HISTORY")
                || this.moveType.name().equals("MOVE_NEWS")
                || this.moveType.name().equals("MOVE_WEB")
                || this.moveType.name().equals("MOVE_FRIENDS")
                || this.moveType.name().equals("MOVE_COUPON")
                || this.moveType.name().equals("MOVE_ACCESS")
                || this.moveType.name().equals("MOVE_MENU")
                || this.moveType.name().equals("MOVE_SETTING")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (this.moveType.name().equals("MOVE_MAIL")
                || this.moveType.name().equals("MOVE_TEL")
                || this.moveType.name().equals("MOVE_TEL_CUSTOMIZE")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (this.moveType.name().equals("MOVE_POINT")
                || this.moveType.name().equals("MOVE_ZRMARKET")
                || this.moveType.name().equals("MOVE_SEARCH")
                || this.moveType.name().equals("MOVE_TICKET")
                || this.moveType.name().equals("MOVE_OPENAPP")
                || this.moveType.name().equals("MOVE_WEB_SELECTED")
                || this.moveType.name().equals("MOVE_ACCESS_SELECTED")
                || this.moveType.name().equals("MOVE_MEACA")
                || this.moveType.name().equals("MOVE_AD")
                || this.moveType.name().equals("MOVE_SHOPNEWS")
                || this.moveType.name().equals("MOVE_MYPAGE")
                || this.moveType.name().equals("MOVE_APILINK")
                || this.moveType.name().equals("MOVE_SHOPCODE")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (this.moveType.name().equals("MOVE_OMISEAPP")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else {
            buttonType = ButtonType.NAVIGATION_BUTTON_MENU;
        }

        this.leftButtonType = buttonType;
    }

    /**
     * Rewrites the parsed move from per-app settings before the link and page key are derived, so
     * both of those see the replaced move. For example, a stamp move in a point-system app becomes
     * MOVE_POINT and then gets the page key "s2p".
     */
    private void adjustMove() {
        if (locked) return;

        // スタンダードスタンプである場合にはST2Pに変更
        if (AppPreferences.getInstance(getContext().getApplicationContext()).isPointSystem(activity.appId)) {
            if (this.moveType == MoveType.MOVE_STAMP) {
                this.moveType = MoveType.MOVE_POINT;
                this.badgeType = BadgeType.BADGE_NONE;
            }
        }else if(AppPreferences.getInstance(getContext().getApplicationContext()).isSolvaRen(activity.appId)) {
            if (this.moveType == MoveType.MOVE_STAMP) {
                this.moveType = MoveType.MOVE_SOLVAREN;
                this.badgeType = BadgeType.BADGE_NONE;
            }
        }

        // チケット機能が存在する場合はチケットに変更
        if (AppPreferences.getInstance(getContext().getApplicationContext()).isTicket(activity.appId)) {
            // The badge cleared here is set again afterwards, because applyMove gives MOVE_TICKET
            // the BADGE_TICKET badge.
            if (this.moveType == MoveType.MOVE_HISTORY) {
                this.moveType = MoveType.MOVE_TICKET;
                this.badgeType = BadgeType.BADGE_NONE;
            }
        }

        // Only a non-empty masking number turns a web move into a phone move. resolveLinkUrl then
        // supplies that number as the link when masking is enabled.
        if (RootActivityImpl.appConfig.isMaskingEnabled() && RootActivityImpl.appConfig.getMaskingTel() != null
                && !RootActivityImpl.appConfig.getMaskingTel().equals("") && this.moveType == MoveType.MOVE_WEB) {
            // [マスキングAPIの場合]TELがあればTEL
            this.moveType = MoveType.MOVE_TEL;
        }

        if (RootActivityImpl.appConfig.isSearchMode()) {
            if (this.moveType == MoveType.MOVE_ACCESS) {
                this.moveType = MoveType.MOVE_SEARCH;
                this.badgeType = BadgeType.BADGE_NONE;
            }
        }

        if (activity.meacaEnabled) {
            if (this.moveType == MoveType.MOVE_MEMBER) {
                this.moveType = MoveType.MOVE_MEACA;
                this.badgeType = BadgeType.BADGE_NONE;
            }
        }
    }

    /**
     * Matches the move field after upper-casing it, so "home" and "Home" both give MOVE_HOME. Any
     * unrecognized text, including an empty field, falls back to MOVE_HOME.
     */
    private void parseMove(String moveStr){
        MoveType type = MoveType.MOVE_NONE;
        String moveUpperStr = moveStr.toUpperCase();

        if (moveUpperStr.equals("HOME")) {
            type =  MoveType.MOVE_HOME;
        } else if (moveUpperStr.equals("MEMBER")) {
            type =  MoveType.MOVE_MEMBER;
        } else if (moveUpperStr.equals("STAMP")) {
            type =  MoveType.MOVE_STAMP;
        } else if (moveUpperStr.equals("HISTORY")) {
            type =  MoveType.MOVE_HISTORY;
        } else if (moveUpperStr.equals("NEWS")) {
            type =  MoveType.MOVE_NEWS;
        } else if (moveUpperStr.equals("WEB")) {
            type =  MoveType.MOVE_WEB;
        } else if (moveUpperStr.equals("FRIENDS")) {
            type =  MoveType.MOVE_FRIENDS;
        } else if (moveUpperStr.equals("COUPON")) {
            type =  MoveType.MOVE_COUPON;
        } else if (moveUpperStr.equals("ACCESS")) {
            type =  MoveType.MOVE_ACCESS;
        } else if (moveUpperStr.equals("MENU")) {
            type =  MoveType.MOVE_MENU;
        } else if (moveUpperStr.equals("SETTING")) {
            type =  MoveType.MOVE_SETTING;
        } else if (moveUpperStr.equals("MAIL")) {
            type =  MoveType.MOVE_MAIL;
        } else if (moveUpperStr.equals("TEL")) {
            type =  MoveType.MOVE_TEL;
        } else if (moveUpperStr.equals("TEL_CUSTOMIZE")) {
            type =  MoveType.MOVE_TEL_CUSTOMIZE;
        } else if (moveUpperStr.equals("POINT")) {
            type =  MoveType.MOVE_POINT;
        } else if (moveUpperStr.equals("SEARCH")) {
            type =  MoveType.MOVE_SEARCH;
        } else if (moveUpperStr.equals("TICKET")) {
            type =  MoveType.MOVE_TICKET;
        } else if (moveUpperStr.equals("SOLVAREN")) {
            type =  MoveType.MOVE_SOLVAREN;
        } else if (moveUpperStr.equals("OPENAPP")) {
            type =  MoveType.MOVE_OPENAPP;
        } else if (moveUpperStr.equals("DRAWER")) {
            type =  MoveType.MOVE_DRAWER;
        } else if (moveUpperStr.equals("WEB_SELECTED")) {
            type =  MoveType.MOVE_WEB_SELECTED;
        } else if (moveUpperStr.equals("ACCESS_SELECTED")) {
            type =  MoveType.MOVE_ACCESS_SELECTED;
        } else if (moveUpperStr.equals("SHOPCODE")) {
            type =  MoveType.MOVE_SHOPCODE;
        } else if (moveUpperStr.equals("OMISEAPP")) {
            type =  MoveType.MOVE_OMISEAPP;
        } else if (moveUpperStr.equals("OPENWEB")) {
            type =  MoveType.MOVE_OPENWEB;
        } else if (moveUpperStr.equals("MEACA")) {
            type =  MoveType.MOVE_MEACA;
        } else if (moveUpperStr.equals("AD")) {
            type =  MoveType.MOVE_AD;
        } else if (moveUpperStr.equals("SHOPNEWS")) {
            type =  MoveType.MOVE_SHOPNEWS;
        } else if (moveUpperStr.equals("MYPAGE")) {
            type =  MoveType.MOVE_MYPAGE;
        } else if (moveUpperStr.equals("APILINK")) {
            type =  MoveType.MOVE_APILINK;
        } else if (moveUpperStr.equals("A2W")) {
            type =  MoveType.MOVE_A2W;
        } else if (moveUpperStr.equals("M2W")) {
            type =  MoveType.MOVE_M2W;
        } else if (moveUpperStr.equals("M2M")) {
            type =  MoveType.MOVE_M2M;
        } else if (moveUpperStr.equals("M1M")) {
            type =  MoveType.MOVE_M1M;
        } else if (moveUpperStr.equals("M5M")) {
            type =  MoveType.MOVE_M5M; // 通知一覧
        } else if (moveUpperStr.equals("M4M")) {
            type =  MoveType.MOVE_M4M;
        } else if (moveUpperStr.equals("M3M")) {
            type =  MoveType.MOVE_M3M;
        } else if (moveUpperStr.equals("C2M")) {
            type =  MoveType.MOVE_C2M;
        }else if (moveUpperStr.equals("C2W")) {
            type =  MoveType.MOVE_C2W;
        } else if (moveUpperStr.equals("WAGAMACHIAPP")) {
            type =  MoveType.MOVE_WAGAMACHIAPP;
        } else if (moveUpperStr.equals("OMISE_SEARCH")) {
            type =  MoveType.MOVE_OMISE_SEARCH;
        } else if (moveUpperStr.equals("MYCARDATA")) {
            // マイカーデータページの表示
            type =  MoveType.MOVE_MYCARDATA;
        } else if (moveUpperStr.equals("APPLE_CAR")) {
            type =  MoveType.MOVE_APPLE_CAR;
        } else if(moveUpperStr.equals("MOVE_ROADSERVICE")) {
            type =  MoveType.MOVE_ROADSERVICE;
        } else if(moveUpperStr.equals("MOVE_ZRMARKET")) {
            type =  MoveType.MOVE_ZRMARKET;
        } else if(moveUpperStr.equals("OFURO_SEARCH")) {
            type =  MoveType.MOVE_OFURO_SEARCH;
        } else if(moveUpperStr.equals("POINT_UNIVA")) {
            type =  MoveType.MOVE_POINT_UNIVA;
        }else if(moveUpperStr.equals("MOVE_ZUTTORIDE")) {
            type =  MoveType.MOVE_ZUTTORIDE;
        } else if(moveUpperStr.equals("S2W")) {
            type =  MoveType.MOVE_S2W;
        } else if(moveUpperStr.equals("H2FENLEDEX")) {
            type =  MoveType.MOVE_H2FENLEDEX;
        } else if(moveUpperStr.equals("W2S")) {
            type =  MoveType.MOVE_W2S;
        } else if(moveUpperStr.equals("MAIL_FENLEDEX")) {
            type =  MoveType.MOVE_MAIL_FENLEDEX;
        } else if(moveUpperStr.equals("MOVE_GNOTE")) {
            type =  MoveType.MOVE_GNOTE;
        } else if(moveUpperStr.equals("MOVE_LOGOUT_GNOTE")) {
            type =  MoveType.MOVE_LOGOUT_GNOTE;
        } else if(moveUpperStr.equals("UMEDIA_LOAD_SERVICE")) {
            type =  MoveType.MOVE_UMEDIA_LOAD_SERVICE;
        } else if(moveUpperStr.equals("UMEDIA_LOGIN")) {
            type =  MoveType.MOVE_UMEDIA_LOGIN;
        } else if(moveUpperStr.equals("DOGGYS_NAVI")){
            type =  MoveType.MOVE_DOGGYS_NAVI;
        } else if (moveUpperStr.equals("NONE")) {
            //ボタン非表示
            moveType = MoveType.MOVE_NONE;
            // "NONE" disables the button and returns before the assignment below. No branch calls
            // setEnabled(true), so a button disabled once stays disabled when it is configured
            // again.
            this.setEnabled(false);
            return;
        } else if (moveUpperStr.matches("^[0-9]+$")) {
            type =  MoveType.fromValue(Integer.valueOf(moveUpperStr));
            if (type == null) type = MoveType.MOVE_HOME;
        } else {
            type =  MoveType.MOVE_HOME;
        }

        this.moveType = type;
    }

    /**
     * Compares names case-sensitively, unlike parseMove, so "back" is not recognized. Unknown or
     * mistyped values give NAVIGATION_BUTTON_NONE.
     */
    private ButtonType parseButtonType(String buttonParam) {
        ButtonType buttonType = ButtonType.NAVIGATION_BUTTON_NONE;
        if (buttonParam.equals("NONE") || buttonParam.equals("0")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (buttonParam.equals("MENU") || buttonParam.equals("1")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (buttonParam.equals("BACK") || buttonParam.equals("2")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_BACK;
        } else if (buttonParam.equals("CANCEL") || buttonParam.equals("3")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_CANCEL;
        } else if (buttonParam.equals("MEMBER") || buttonParam.equals("4")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_MEMBER;
        } else if (buttonParam.equals("CLOSE") || buttonParam.equals("5")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (buttonParam.equals("ADD") || buttonParam.equals("6")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_ADD;
        } else if (buttonParam.equals("DONE") || buttonParam.equals("7")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_DONE;
        } else if (buttonParam.equals("TRANSPARENT") || buttonParam.equals("8")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_TRANSPARENT;
        } else if (buttonParam.equals("SETTING") || buttonParam.equals("9")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_SETTING;
        } else if (buttonParam.equals("MYPAGE") || buttonParam.equals("10")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_MYPAGE;
        }
        return buttonType;
    }

    /**
     * HOME gives MEMBER, HISTORY gives ADD, and other moves give CLOSE. For MAIL, TEL and
     * TEL_CUSTOMIZE the right type is left as before and the left type is forced to NONE. Because
     * configureFull runs this after the left button is set, that override also replaces a left
     * button given explicitly in the fifth field.
     */
    private void updateRightButton() {
        ButtonType buttonType = ButtonType.NAVIGATION_BUTTON_NONE;

        if (this.moveType.name().equals("MOVE_HOME")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_MEMBER;
        } else if (this.moveType.name().equals("MOVE_MEMBER")
                || this.moveType.name().equals("MOVE_STAMP")
                ) {
            buttonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (this.moveType.name().equals("MOVE_HISTORY")) {
            buttonType = ButtonType.NAVIGATION_BUTTON_ADD;
        } else if (this.moveType.name().equals("MOVE_NEWS")
                || this.moveType.name().equals("MOVE_WEB")
                || this.moveType.name().equals("MOVE_FRIENDS")
                || this.moveType.name().equals("MOVE_COUPON")
                || this.moveType.name().equals("MOVE_ACCESS")
                || this.moveType.name().equals("MOVE_MENU")
                || this.moveType.name().equals("MOVE_SETTING")
                ) {
            buttonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (this.moveType.name().equals("MOVE_MAIL")
                || this.moveType.name().equals("MOVE_TEL")
                || this.moveType.name().equals("MOVE_TEL_CUSTOMIZE")
                ) {
            // 右側は変更せず、左側のボタンを非表示にする
            this.leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
            return;
        } else if (this.moveType.name().equals("MOVE_POINT")
                || this.moveType.name().equals("MOVE_ZRMARKET")
                || this.moveType.name().equals("MOVE_SEARCH")
                || this.moveType.name().equals("MOVE_TICKET")
                || this.moveType.name().equals("MOVE_OPENAPP")
                || this.moveType.name().equals("MOVE_WEB_SELECTED")
                || this.moveType.name().equals("MOVE_ACCESS_SELECTED")
                || this.moveType.name().equals("MOVE_MEACA")
                || this.moveType.name().equals("MOVE_AD")
                || this.moveType.name().equals("MOVE_SHOPNEWS")
                || this.moveType.name().equals("MOVE_MYPAGE")
                || this.moveType.name().equals("MOVE_APILINK")
                ) {
            buttonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        }else{
            buttonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        }

        this.rightButtonType = buttonType;
    }

    /**
     * Returns true only when the customize store exists, is loaded, has buttons visible and its
     * source JSON contains the key "button1"; configureFull then skips adjustMove.
     */
    private boolean hasButton1() {
        ButtonLayoutSettings settings = RootActivityImpl.customizeStore;
        if (settings == null || !settings.loaded || !settings.buttonVisible) return false;
        JSONObject source = settings.source;
        return source != null && source.has("button1");
    }

    /**
     * Same as configureFull with image loading on.
     */
    public void configure(String settingsStr, NavigationStyle navigationStyle) {
        configureFull(settingsStr, navigationStyle, true);
    }

    // act="{move},{link},{pageKey},{lock},{leftButton},{rightButton}" 空文字の場合は何も行わない
    // move : home,member,stamp,history,news 等、または MoveType の値
    // link : http://~ または tel:~ 。空の場合は設定から求める
    // pageKey : 画像ファイル名に使うID
    // lock : ロックフラグ(項目があればロック)
    // leftButton: NONE,MENU,BACK 等、または ButtonType の値
    // rightButton: NONE,MENU,BACK 等、または ButtonType の値
    public void configureFull(String settingsStr, NavigationStyle navigationStyle, boolean isImageOverrideNeeded) {

        // Null or empty input returns before anything is reset, so the previous configuration
        // stays in place.
        if (settingsStr == null || settingsStr.length() <= 0) return;

        String moveStr = "";
        String linkStr = "";
        String pageKeyStr = "";
        String leftButtonStr = "";
        String rightButtonStr = "";

        // The style and badge are reset before parsing, so the badge reflects only the move parsed
        // from this string.
        this.navigationStyle = navigationStyle;
        this.badgeType = BadgeType.BADGE_NONE;

        // split drops trailing empty strings, so "home,,," leaves one element and the button is
        // not locked. "home,,,,MENU" keeps five elements, so its empty fourth field still locks
        // the button. No field can contain a comma.
        String[] separatedStr = settingsStr.split(",");

        moveStr = separatedStr[0];
        if (separatedStr.length > 1 && separatedStr[1] != null) {
            linkStr = separatedStr[1];
        }

        if (separatedStr.length > 2 && separatedStr[2] != null) {
            pageKeyStr = separatedStr[2];
        }

        // Any fourth field locks the button, whatever its text, including an empty one.
        if (separatedStr.length > 3 && separatedStr[3] != null) {
            locked = true;
        }else{
            locked = false;
        }

        if (separatedStr.length > 4 && separatedStr[4] != null) {
            leftButtonStr = separatedStr[4];
        }

        if (separatedStr.length > 5 && separatedStr[5] != null) {
            rightButtonStr = separatedStr[5];
        }

        // The order matters. adjustMove must run before resolveLinkUrl and applyMove so that both
        // use the replaced move. The right button is handled last because updateRightButton may
        // overwrite the left type.
        parseMove(moveStr);

        if(!hasButton1())
            adjustMove();

        // An explicit link is used as given, without checking the move type or the lock.
        if (linkStr.length() > 0) {
            this.linkUrl = linkStr;
        } else {
            resolveLinkUrl();
        }

        // A non-empty third field reaches applyMove as the page name and overrides the derived key
        // when images are applied.
        if (pageKeyStr.length() > 0) {
            applyMove(pageKeyStr, isImageOverrideNeeded);
        } else {
            applyMove(null, isImageOverrideNeeded);
        }

        if (leftButtonStr.length() > 0) {
            this.leftButtonType = parseButtonType(leftButtonStr);
        } else {
            updateLeftButton();
        }

        // An explicit right type is only parsed, so the left type set above stays as it is, even
        // for phone and mail moves.
        if (rightButtonStr.length() > 0) {
            this.rightButtonType = parseButtonType(rightButtonStr);
        } else {
            updateRightButton();
        }
    }

    /**
     * Null until an applyMove with images loads the second bitmap, or until setImages runs.
     */
    public Drawable getImageOff() {
        return imageOff;
    }

    /** The page this button stands for after the settings' substitutions (e.g. "hospital"). */
    public String getPageKey() {
        return pageKey;
    }

    /**
     * Null until an applyMove with images loads the first bitmap, or until setImages runs.
     */
    public Drawable getImageOn() {
        return imageOn;
    }

    /**
     * Acts only for WEB, TEL and OPENWEB moves; other moves keep whatever linkUrl already holds.
     * Payment wins first, when it is enabled or when the stored centre button is exactly
     * "Payment". The masking URL serves web moves in link mode "1" or masking mode, and the
     * masking number serves phone moves. The search link is used in search mode, and the homepage
     * URL covers everything else.
     */
    public void resolveLinkUrl() {
        if (locked) return;

        if (this.moveType == MoveType.MOVE_WEB
                || this.moveType == MoveType.MOVE_TEL
                || this.moveType == MoveType.MOVE_OPENWEB
            ) {
            String topCenterButton = AppPreferences.getInstance(getContext().getApplicationContext()).getTopCenterButton(activity.appId);

            if (topCenterButton == null || topCenterButton.length() == 0) {
                topCenterButton = RootActivityImpl.baseRequest.getButtonName(RootActivityImpl.appConfig.getDefaultTopCenterButton());
            }

            if (RootActivityImpl.appConfig.isPaymentEnabled() || topCenterButton.equals("Payment")) {
                // 決済
                this.linkUrl = RootActivityImpl.appConfig.getPaymentUrl();
            } else if ((RootActivityImpl.appConfig.getLinkMode().equals("1") ||
                    RootActivityImpl.appConfig.isMaskingEnabled()) && MoveType.MOVE_WEB == this.moveType) {
                this.linkUrl = RootActivityImpl.appConfig.getMaskingUrl();

            } else if (RootActivityImpl.appConfig.isMaskingEnabled() && MoveType.MOVE_TEL == this.moveType) {
                // [マスキングAPIの場合]TELであった場合はTEL
                this.linkUrl = RootActivityImpl.appConfig.getMaskingTel();
            } else if (RootActivityImpl.appConfig.isSearchMode() &&
                    (this.linkUrl = RootActivityImpl.appConfig.getSearchLink()) != null
                    && !this.linkUrl.equals("")) {
                // The search link is assigned inside the condition. If it is null or empty, the
                // else branch overwrites it with the homepage URL, so linkUrl never keeps an empty
                // search link.
                return;
            } else {
                // This is the case for a phone move with masking off and no search link: it gets
                // the homepage URL, not a tel link.
                this.linkUrl = RootActivityImpl.locationHelper.getHomepageUrl();
            }

        }
    }

    /*
    * NavigationButtonが持つリソースを解放する
    * */
    public void clear() {
        // Drops the activity reference and both drawables, and sets pageKey and the paths to ""
        // and the enum fields to null rather than their initial defaults. A cleared button
        // therefore no longer holds its earlier values.
        activity = null;
        pageKey = "";
        iconPath = "";
        selectedIconPath= "";
        if(imageOn!=null){
            imageOn = null;
        }
        if(imageOff!=null){
            imageOff = null;
        }
        leftButtonType = null;
        rightButtonType = null;
        navigationStyle = null;
        moveType = null;
        badgeType = null;
        // Detaching the listener and background releases the last references to the state list and
        // its bitmaps that this view holds.
        this.setOnClickListener(null);
        this.setBackground(null);
    }

    /**
     * Both arguments must be non-null and return a non-null constant state, or a
     * NullPointerException follows. The copies switch on the pressed state, also for footer
     * buttons. Unlike applyMove, this does not change the button's width or height.
     */
    public void setImages(Drawable imageOn, Drawable imageOff) {
        this.imageOn = imageOn.getConstantState().newDrawable();
        this.imageOff = imageOff.getConstantState().newDrawable();
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, this.imageOff);
        stateDrawable.addState(new int[] {-android.R.attr.state_pressed}, this.imageOn);
        setBackground(stateDrawable);
    }
}
