/*
 * Start-up runs as a chain of asynchronous requests: onCreate registers or reuses the stored user,
 * startApp sends the settings requests, and every answer returns through onResult, which switches
 * on the request name and stores the parsed result in static holders the screens read. The
 * APPS_REQUEST answer applies the settings and starts the artwork download on a worker thread,
 * which posts buildScreens back to the main thread. Screens call back through navigateTo or its
 * aliases, keyed by move strings. Worker threads return through runOnUiThread, and moves that need
 * shops park their arguments in a pending field until GET_SHOP or SHOP_INFO_REQUEST answers.
 */
package jp.gartador.yuzen;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.api.RequestLoader;
import app.cache.ImageStore;
import app.model.AppConfig;
import app.model.DeepLinkHandler;
import app.model.ButtonLayoutSettings;
import app.model.MemberInfoListParser;
import app.model.MemberProfile;
import app.model.ResourceListParser;
import app.model.ResponseParser;
import app.model.ShellSettings;
import app.model.ShopInfoData;
import app.model.ShopSettings;
import app.model.TokenResponse;
import app.model.ThemeButtonParser;
import app.ui.DrawerMenuView;
import app.ui.NavigationButton;
import app.util.AppPreferences;
import jp.gartador.yuzen.fragment.FooterFragment;
import jp.gartador.yuzen.fragment.NavigationFragment;
import jp.gartador.yuzen.fragment.TopFragment;

/**
 * The app's only main screen. On create it reads the app's configuration, asks the server for the
 * user, the app's settings and its artwork, and then shows the header, the footer tab bar, the side
 * drawer and the home screen. It moves between the screens: navigateTo for the move keys and
 * events that the screens send, navigate for the buttons of the header, footer, drawer and home.
 */
public class RootActivityImpl extends FragmentActivity implements RequestLoader.ResultCallback {
	/**
	 * Also used as the tag whenever this activity itself calls navigateTo, so the log lines of
	 * unknown keys show it as the sender.
	 */
	static final String LOG_TAG = "RootActivityImpl";

	public static boolean isRefreshing = false;
	public static boolean batchInstallMode = false;
	public static boolean BatchInstallMode = false;

	// settings of the app from the APPS response, under the names the screens use
	public static ShopSettings appSession;
	/**
	 * contactConfig is the main holder; the four names after it start as the very same object, and
	 * applySettings points all five at one object again once APPS_REQUEST arrives.
	 */
	public static ShellSettings contactConfig = new ShellSettings();
	public static ShellSettings appConfig = contactConfig;
	public static ShellSettings appSettings2 = contactConfig;
	public static ShellSettings configStore = contactConfig;
	public static ShellSettings locationHelper = contactConfig;
	/**
	 * Holds the GET_TEMPLATE_ID answer; loadApp replaces it with a new parser, and the
	 * GET_TEMPLATE_ID case points sessionCache at it again after parsing.
	 */
	public static ThemeButtonParser baseRequest = new ThemeButtonParser();
	public static ThemeButtonParser sessionCache = baseRequest;
	// the shop the screens show, and the member cards of the partner logins
	public static ShopInfoData screenState = new ShopInfoData();
	/**
	 * The partner member cards; appState is only cleared and refilled by setPartner,
	 * loadMemberCards and onVehicleResult, never replaced, so the aliases that point at it stay
	 * valid.
	 */
	public static MemberInfoListParser appState = new MemberInfoListParser();
	// the home screen's and drawer's layout from the template (layout.json)
	public static ButtonLayoutSettings customizeStore = new ButtonLayoutSettings();
	public static ButtonLayoutSettings localeSettings = customizeStore;
	/**
	 * Starts with an empty user id; startApp replaces it with the known user's profile and points
	 * userInfo at the new object too.
	 */
	public static MemberProfile memberInfo = new MemberProfile("");
	public static MemberProfile userInfo = memberInfo;
	/**
	 * Filled by loadUnread from the user_unread JSON on the main thread, after which the footer
	 * and drawer badges are redrawn.
	 */
	public static ResourceListParser cartManager = new ResourceListParser();
	/** Drawer background: "r,g,b" and an opacity 0..1. */
	public static String bgColorMenu = "242,242,242";
	public static String bgOpacityMenu = "1.0";

	/**
	 * Empty until onCreate reads the container id; loadApp switches it to a shop app's id, and
	 * most request parameters and AppPreferences keys are built from it.
	 */
	public String appId = "";
	public DrawerLayout drawerLayout;
	/**
	 * The four NavigationFragment names, and the three FooterFragment names below, are all set to
	 * one instance in buildScreens and stay null until then, which is why the badge and layout
	 * methods check them for null.
	 */
	public NavigationFragment navigationFragment;
	public NavigationFragment fragmentV2;
	public NavigationFragment headerFragment;
	public NavigationFragment headerBar;
	public FooterFragment mainFragment;
	public FooterFragment footerFragment;
	public FooterFragment footerBar;
	/**
	 * Null before buildScreens and again from loadApp until the next buildScreens, so loadUnread
	 * and endFirstRun skip the drawer in between.
	 */
	public DrawerMenuView drawerController;
	/**
	 * Created in onCreate with this activity as its callback; every startRequest made through it
	 * answers in onResult under the same request name.
	 */
	RequestLoader requestLoader;
	/** The deep link the app was opened with, handled once the screens are built. */
	DeepLinkHandler deepLink;
	/**
	 * Set from the shell settings in applySettings.
	 */
	public boolean isAccountLinkEnabled = false;
	/** The stored copies of the downloaded images. */
	public ImageStore bitmapStore;

	// act strings "{move},{link},..." of the footer tabs (also drawer items), in tab order
	public String footerHomeAct = "", footerCouponAct = "", footerAccessAct = "", footerMenuAct = "", footerSettingAct = "";
	// act strings of the home screen's five buttons (also drawer items)
	public String topButton1Act = "", topButton2Act = "", topButton3Act = "", topButton4Act = "", topButton5Act = "";
	// act strings of the drawer items of the loyalty layout
	public String loyaltyMenu1Act = "", loyaltyMenu2Act = "", loyaltyMenu3Act = "", loyaltyMenu4Act = "", loyaltyMenu5Act = "",
			loyaltyMenu6Act = "", loyaltyMenu7Act = "", loyaltyMenu8Act = "";
	// web pages opened from the home screen
	public String nightUrl = "", arbeitUrl = "", bootstrapUrl = "";

	// modes and features of the app
	public boolean isLoyaltyMode = false, isAutoMode = false, allowExit = true, isGuest = false;
	public boolean isMeacaEnabled = false, meacaEnabled = false, isMyPageEnabled = false, isMailMenuMode = false;
	public boolean isOmiseApp = false, isWagamachiApp = false, hasSyncedData = false, hasRemoteData = false,
			hasCachedTab = false, hasLocalData = false;
	public boolean useLogoutMenu = false, showMemberMenu = true, memberUrlEnabled = false;
	public boolean hideNavBackground = false, hasRightMenu = false, isRightMenuHidden = false, hasNotices = false;
	public boolean bannerAutoScroll = true;
	public int bannerInterval = 3000;
	public boolean imageLoadDisabled = false;

	// state the screens set and read
	public boolean isArbeitApp = false;
	public boolean isBackBlocked = false;
	public boolean isPending = false;
	public boolean isFirstLaunch = true;
	/**
	 * Reset to zero by syncOrderState and resetValuesOnResume whenever a screen comes to the
	 * front.
	 */
	public int callAttempts = 0;
	public boolean canFinishOnBack = false, isDetailShown = false, isMovingPage = false, isSubPageShown = false;
	public boolean isInstallCancelled = false, isRestoreEnabled = false, isLanguageChanged = false;
	public boolean isResourceReady = false, isBadgeDataLoaded = false, skipBadgeUpdate = false;
	public int pendingPage = 0;
	public int zoomLevel = 0;
	public float screenScale = 1f;
	public String currentTag = "";
	public String deviceId = "0";

	/**
	 * The order matters: AppConfig.init must run before the container app id is read,
	 * setupDirectories before any artwork path is used, and requestLoader must exist before the
	 * user check sends its first request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the screens are built again from the server's settings, not restored
		super.onCreate(null);
		setContentView(R.layout.activity_root);
		drawerLayout = findViewById(R.id.root_drawer);
		// getZoomLevel returns the screen width in pixels, so zoomLevel is that width cut to an
		// int, e.g. 1080.
		zoomLevel = (int) getZoomLevel();

		// The image store is made before any request, since the IMAGE_REQUEST answer saves the
		// member picture through it.
		bitmapStore = new ImageStore(this);
		AppConfig.init(this);
		appId = AppConfig.getInstance().getContainerAppId();
		setupDirectories(appId, AppPreferences.getInstance(this).getLanguage(appId));
		contactConfig = new ShellSettings(); // this start's settings, not those of the app shown last in the process
		shopCategories = new app.model.ShopCategoryParser(); // nor its shop categories: those of this start are asked for (loadApp)

		// The deep link is only parsed here; openDeepLink acts on it from buildScreens, because
		// the screens it would open on do not exist yet.
		deepLink = new DeepLinkHandler(this);
		deepLink.parse(getIntent().getData());

		// The loading overlay stays up through the whole start-up chain until buildScreens or an
		// error path hides it.
		showLoadingDialog(true);
		requestLoader = new RequestLoader(this);
		requestLoader.setCallback(this);
		String userId = AppPreferences.getInstance(this).getUserId(appId);
		// A missing or empty stored id means this installation has no user for the app yet:
		// USER_REGIST's answer stores the new id and then calls startApp; otherwise startApp runs
		// at once.
		if (userId == null || userId.isEmpty()) {
			requestLoader.startRequest("USER_REGIST", this, "apps_id=" + appId, null);
		} else {
			startApp(userId);
		}
	}

	/** The start-up requests after the user is known: the app's settings and the button names. */
	void startApp(String userId) {
		// memberInfo is replaced before the requests go out, because several of them and their
		// answers read memberInfo.getUserId(); the requests are sent one after another without
		// waiting for any answer.
		memberInfo = new MemberProfile(userId);
		userInfo = memberInfo;
		requestLoader.startRequest("GET_TEMPLATE_ID", this, "apps_id=" + appId, null);
		requestLoader.startRequest("BASE_REQUEST", this, "apps_id=" + appId, null);
		requestLoader.startRequest("APPS_REQUEST", this, "apps_id=" + appId, null);
		requestLoader.startRequest("FAVORITE_REQUEST", this, "apps_id=" + appId + "&users_id=" + userId, null); // the user's favourite shops (adList)
		// Runs on its own thread and sets hasNotices only after a successful sync.
		syncInAppMessages(userId);
		startAppSettings();
	}

	/**
	 * The rest of the start-up for the app of appId and its user: pushes of the app are shown
	 * (MyFirebaseMessagingService compares their app_id with APP_ID_{appId}), the keys of the app's
	 * stored secrets, the shop-app settings, the app's languages and the newest version.
	 */
	void startAppSettings() {
		// The app id is stored with itself as both key and value.
		AppPreferences.getInstance(this).setAppId(appId, appId);
		jp.gartador.yuzen.common.method.CryptoUtil.initKeys(this);
		requestLoader.startRequest("APP_SETING_OMISE", this, "apps_id=" + appId, null);
		requestLoader.startRequest("GET_LANGUAGE", this, "apps_id=" + appId, null);
		requestLoader.startRequest("GET_VERSION_UPDATE", this, "apps_id=" + appId, null);
	}

	/** The app's languages: the one kept for the app, else the device's if the app has it, else its first; a new choice is sent to the server. */
	void onLanguages(String response) throws Exception {
		// A fresh parser is made on every answer, and clearLanguages empties it before parsing, so
		// languages from an earlier answer are not carried over.
		app.model.LanguageParser parser = new app.model.LanguageParser();
		parser.clearLanguages();
		parser.parse(response);
		java.util.List<String> languages = parser.getLanguages();
		AppPreferences prefs = AppPreferences.getInstance(this);
		// Nothing is written when the server lists no languages or already lists the one kept for
		// the app, so UPDATE_LANGUAGE is sent only when a new choice is made.
		if (languages.isEmpty() || languages.contains(prefs.getLanguage(appId))) return;
		// Example: the server lists ja and en and nothing is kept yet; a device set to en stores
		// en, while a device set to fr stores ja, the first one listed.
		String device = java.util.Locale.getDefault().getLanguage();
		String language = languages.contains(device) ? device : languages.get(0);
		prefs.setLanguage(appId, language);
		// The chosen language is Uri-encoded; onResult ignores the UPDATE_LANGUAGE answer.
		requestLoader.startRequest("UPDATE_LANGUAGE", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId() + "&language=" + Uri.encode(language), null);
	}

	/** VersionChecker: a newer version of the app than this one asks the user to update. */
	void checkVersion() {
		// The update dialog appears only when the checker's callback reports 1; any other result
		// shows nothing.
		app.api.VersionChecker checker = new app.api.VersionChecker(this);
		checker.setCallback(result -> {
			if (result != 1) return;
			// The positive button opens this package's store listing through openExternal, which
			// only logs when no installed app can open it.
			new AlertDialog.Builder(this).setTitle(R.string.dialog_update_title).setMessage(R.string.dialog_update_message)
					.setPositiveButton(R.string.dialog_update_button, (d, w) -> openExternal("market://details?id=" + getPackageName()))
					.setNegativeButton(R.string.dialog_button_cancel, null).show();
		});
		// checkVersion is called from the GET_VERSION_UPDATE case, after that answer has been
		// parsed into contactConfig.
		checker.checkForUpdate(this);
		checker.release();
	}

	/**
	 * Shows the app of this id in the shell: its user (registered when it is first opened), its
	 * settings, artwork and home screen, by the requests of the start.
	 */
	void loadApp(String id) {
		// the screens close while their own artwork is still in place: those over the home, then the bars,
		// the home screen and the drawer's rows, which buildScreens makes anew from the app's artwork
		getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		androidx.fragment.app.FragmentTransaction shell = getSupportFragmentManager().beginTransaction();
		// The header, footer and content containers are emptied in one transaction; commitNow
		// makes sure they are gone before the drawer views are removed and the settings holders
		// are replaced.
		for (int place : new int[] {R.id.header, R.id.footer, R.id.root_content}) {
			androidx.fragment.app.Fragment screen = getSupportFragmentManager().findFragmentById(place);
			if (screen != null) shell.remove(screen);
		}
		shell.commitNow();
		((android.view.ViewGroup) findViewById(R.id.root_drawer_menu)).removeAllViews();
		// Clearing drawerController keeps loadUnread and endFirstRun away from the old drawer's
		// rows until buildScreens makes a new drawer.
		drawerController = null;
		// From here on every request, preference key and artwork path uses the new app's id.
		appId = id;
		// With isResourceReady false, onNewIntent only parses a new deep link and leaves opening
		// it to the next buildScreens.
		isResourceReady = false;
		contactConfig = new ShellSettings();
		baseRequest = new ThemeButtonParser();
		// the shop categories and favourite shops of the app before are not this app's
		shopCategories = new app.model.ShopCategoryParser();
		adList = new app.model.FavoriteIdList();
		setupDirectories(appId, AppPreferences.getInstance(this).getLanguage(appId));
		// The same register-or-start step as onCreate follows, so a shop app opened for the first
		// time gets its own user.
		showLoadingDialog(true);
		String userId = AppPreferences.getInstance(this).getUserId(appId);
		if (userId == null || userId.isEmpty()) {
			requestLoader.startRequest("USER_REGIST", this, "apps_id=" + appId, null);
		} else {
			startApp(userId);
		}
	}

	/**
	 * Every answer of requestLoader arrives here by request name. params is the extra the request
	 * was started with, e.g. "shops_id", a move key or a coupon id, and lets one request name
	 * serve several callers. Any exception from a case is logged and hides the loading overlay, so
	 * a bad answer leaves the current screen as it is.
	 */
	@Override
	public void onResult(String requestName, String response, String params) {
		try {
			switch (requestName) {
				case "USER_REGIST": {
					ResponseParser parser = new ResponseParser();
					parser.load(response, false);
					// The first parsed user id is taken; an empty list gives "", which is then
					// stored and used as the user id.
					String userId = parser.getUserIds().isEmpty() ? "" : parser.getUserIds().get(0);
					// the transfer code and the token of the new user authenticate its later requests
					MemberProfile registered = new MemberProfile(userId);
					registered.parse(response);
					AppPreferences prefs = AppPreferences.getInstance(this);
					// The id, transfer code and token are stored before startApp, so the next
					// launch skips registration.
					prefs.setUserId(appId, userId);
					prefs.setTransperCode(appId, registered.getTransperCode());
					prefs.setAppToken(appId, registered.getToken());
					startApp(userId);
					break;
				}
				// BASE_REQUEST, APP_SETING_OMISE, GET_VERSION_UPDATE and APPS_REQUEST are all
				// parsed into the one contactConfig object, whichever order they arrive in.
				case "BASE_REQUEST":
					contactConfig.parse(response);
					break;
				case "GET_TEMPLATE_ID":
					baseRequest.parse(response);
					// sessionCache is pointed at baseRequest again because loadApp may have
					// replaced baseRequest with a new parser since the last answer.
					sessionCache = baseRequest;
					break;
				case "APP_SETING_OMISE": // the shop-app settings: the pages (privacy_url ...) and the bars' logo
					contactConfig.parse(response);
					// The logo's image id is kept in preferences, where the bars can read it.
					AppPreferences.getInstance(this).setImageOmise(contactConfig.omiseImageId);
					break;
				case "GET_LANGUAGE":
					onLanguages(response);
					break;
				case "UPDATE_LANGUAGE":
					break;
				case "GET_VERSION_UPDATE": // the newest version and its least build code
					contactConfig.parse(response);
					// The version check starts only after the version answer has been parsed.
					checkVersion();
					break;
				case "RETRY_DOWNLOAD": // the server is ready again: the artwork is fetched once more
					// The download runs on a new thread because it does network and file work; it
					// posts buildScreens back to the main thread when done.
					new Thread(this::downloadArtwork).start();
					break;
				case "APPS_REQUEST": {
					// appSession must be set before the download thread starts, because
					// downloadArtwork reads its top images; attributeConfig points at the same
					// ShopSettings, and the theme id is stored per app.
					ShopSettings settings = new ShopSettings(this);
					settings.parse(response);
					appSession = settings;
					attributeConfig = settings;
					AppPreferences.getInstance(this).setThemeId(appId, settings.getThemeId());
					contactConfig.parse(response);
					applySettings(contactConfig);
					new Thread(this::downloadArtwork).start();
					break;
				}
				case "TokenNew": { // the loader renewed the token: keep it and send again the request of the extra "name:extra:params"
					// params has the form name:extra:params and is split into at most three parts,
					// so colons inside the form survive. Example:
					// "COUPON_REQUEST:null:apps_id=1&users_id=2" sends COUPON_REQUEST again with a
					// null extra and the form "apps_id=1&users_id=2".
					TokenResponse token = new TokenResponse();
					token.parse(response);
					AppPreferences.getInstance(this).setAppToken(appId, token.getOnetimeToken());
					String[] request = params.split(":", 3);
					requestLoader.startRequest(request[0], this, request[2], request[1].equals("null") ? null : request[1]);
					break;
				}
				case "TokenNewError": // no new token after the loader's retries: stop waiting
					// Hiding the overlay is all that happens; the original request is not sent
					// again.
					showLoadingDialog(false);
					break;
				// ---- responses of the parts' requests: each part adds its cases here ----
				case "USER_REQUEST": // the membership cards
					// params here is the key the card request was started with, which decides
					// whether the list opens or reloads.
					onMembershipCards(response, params);
					break;
				case "USER_UPDATE_REQUEST": // a registration's shops are now the user's favourites (sendFavoriteShops)
					// Only the update sent by sendFavoriteShops carries "shops_id"; the answers of
					// the other USER_UPDATE_REQUEST callers are ignored.
					if ("shops_id".equals(params)) requestLoader.startRequest("FAVORITE_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), null);
					break;
				case "USER_CHECK_REQUEST":
					onTransferResult(response);
					break;
				case "IMAGE_REQUEST": // the uploaded photo is the member's picture, kept under the member's id as the legacy settings read it
					// profilePhoto is the bitmap onSettingPhoto kept; it is put in the memory
					// cache and saved to disk under the member id.
					app.cache.BitmapCache.putBitmap(memberInfo.getMemberId(), profilePhoto);
					bitmapStore.saveBitmap(memberInfo.getMemberId(), profilePhoto);
					showLoadingDialog(false);
					break;
				// The three partners share one handler, which tells the log-in, member info and
				// mail answers apart by the end of the request name.
				case "ZUTTORIDE_LOGIN": case "UMEDIA_LOGIN": case "SUZUKI_WORLD_LOGIN":
				case "ZUTTORIDE_MEMBER_INFO": case "UMEDIA_MEMBER_INFO": case "SUZUKI_WORLD_MEMBER_INFO":
				case "SEND_MAIL_ZUTTORIDE": case "SEND_MAIL_LOAD_SERVICE":
					onVehicleResult(requestName, response, params);
					break;
				case "BEACON_REQUEST":
				case "BEACON_AD_REQUEST":
				case "BEACON_NOTICE_REQUEST":
				case "RESERVE_REQUEST":
				case "RESERVE_ADD_REQUEST":
					onNoticeResult(requestName, response, params);
					break;
				case "QRCODE_STAMP_REQUEST":
				case "STAMP_ADD_REQUEST":
				case "STAMP_REQUEST":
				case "COUPON_USE_REQUEST":
				case "COUPON_REQUEST":
				case "STAMP_COUPON_REQUEST":
				case "COUPON_SCRATCH_REQUEST":
					onLoyaltyResult(requestName, response, params);
					break;
				case "TICKET_REQUEST": // tickets
				case "TICKET_USE_REQUEST":
				case "TICKET_READ_REQUEST": case "QRCODE_TICKET_REQUEST":
					onTicketResult(requestName, response, params);
					break;
				case "GET_POINT": // points
					onPointResult(response, params);
					break;
				case "SOLVAREN_REGIST":
					onSolvaRenRegist(response);
					break;
				case "MENU_REQUEST":
				case "NEWS_REQUEST":
				case "NEWS_READ_REQUEST":
				case "GET_SHOP":
					onContentResult(requestName, response, params);
					break;
				case "SHOP_INFO_REQUEST": case "FAVORITE_REQUEST": case "FAVORITE_REGIST_REQUEST": case "FAVORITE_DELETE_REQUEST":
				case "TIMELINE_REQUEST": case "TIMELINE_ADD_REQUEST": case "IMAGE_REGIST":
					onShopTimelineResult(requestName, response, params);
					break;
				case "LIST_SHOP_CODE": case "LOAD_MORE_APP":
					onShopAppResult(requestName, response);
					break;
				default:
					// An unknown name is only logged, so a request without a case here has its
					// answer dropped.
					Log.d(LOG_TAG, "no handler for " + requestName);
			}
		} catch (Exception e) {
			// The catch also covers the part handlers called above, so none of their parse errors
			// reaches the loader.
			Log.e(LOG_TAG, requestName + " failed", e);
			showLoadingDialog(false);
		}
	}

	/** Holds the settings under the names the screens read them by. */
	void applySettings(ShellSettings shell) {
		// All five static names are pointed at shell, which brings them back together after
		// onCreate or loadApp replaced contactConfig alone.
		contactConfig = appConfig = appSettings2 = configStore = locationHelper = shell;
		// the choice grid's buttons, in order
		String[] pages = (shell.choicePages + ",,,,,,").split(",", -1), branches = (shell.choiceBranches + ",,,,,,").split(",", -1);
		choicePage1 = pages[0]; choicePage2 = pages[1]; choicePage3 = pages[2]; choicePage4 = pages[3]; choicePage5 = pages[4]; choicePage6 = pages[5]; choicePage7 = pages[6];
		choiceBranch1 = branches[0]; choiceBranch2 = branches[1]; choiceBranch3 = branches[2]; choiceBranch4 = branches[3];
		choiceBranch5 = branches[4]; choiceBranch6 = branches[5]; choiceBranch7 = branches[6];
		featureSettings = barcodeSettings = memberCardSettings = shopSettings = shell; // the member card screens'
		footerHomeAct = shell.homePageIds;
		footerCouponAct = shell.couponPageIds;
		footerAccessAct = shell.accessPageIds;
		footerMenuAct = shell.menuPageIds;
		footerSettingAct = shell.settingPageIds;
		// topButtons must hold at least five entries and loyaltyMenu eight; a shorter array throws
		// here, and onResult's catch then ends the APPS_REQUEST case before the artwork download
		// starts.
		topButton1Act = shell.topButtons[0];
		topButton2Act = shell.topButtons[1];
		topButton3Act = shell.topButtons[2];
		topButton4Act = shell.topButtons[3];
		topButton5Act = shell.topButtons[4];
		isAccountLinkEnabled = shell.isAccountLinkEnabled();
		isLoyaltyMode = shell.loyaltyMode;
		loyaltyMenu1Act = shell.loyaltyMenu[0]; loyaltyMenu2Act = shell.loyaltyMenu[1]; loyaltyMenu3Act = shell.loyaltyMenu[2];
		loyaltyMenu4Act = shell.loyaltyMenu[3]; loyaltyMenu5Act = shell.loyaltyMenu[4]; loyaltyMenu6Act = shell.loyaltyMenu[5];
		loyaltyMenu7Act = shell.loyaltyMenu[6]; loyaltyMenu8Act = shell.loyaltyMenu[7];
		isPartnerApiEnabled = shell.partnerStampEnabled;
		hasCachedTab = shell.bikeShop; // the app's kind
		isCtcApp = shell.ctcApp;
		// an app with a footer tab bar: the home screen runs on under it and the drawer lists its tabs too
		isGuest = !(shell.homePageIds + shell.couponPageIds + shell.accessPageIds + shell.menuPageIds + shell.settingPageIds).isEmpty();
		pointNewUserUrl = shell.pointNewUserUrl;
		pointAboutUrl = shell.pointAboutUrl;
		pointHistoryUrl = shell.pointHistoryUrl;
	}

	/**
	 * Tells the server the app version in use, fetches the common and the template artwork (zip
	 * files) into the template folders and the home screen's banners, reads the home screen's layout and then builds the screen on the main
	 * thread.
	 */
	void downloadArtwork() {
		// Runs on a worker thread and ends by posting buildScreens, also after a failed download;
		// only the first failure of this activity returns early to ask for RETRY_DOWNLOAD instead.
		AppPreferences prefs = AppPreferences.getInstance(this);
		try {
			// the server learns the version in use first
			app.api2.EventTracker.INSTANCE.checkAppUpdate(getApplicationContext(), appId, memberInfo.getUserId());
		} catch (RuntimeException e) {
			// A failure to report the version is logged and does not stop the artwork download.
			Log.w(LOG_TAG, "app version not sent", e);
		}
		try {
			// fetch puts the base URL in front and adds Basic authentication; the app id is
			// appended to each download path, so each archive is per app.
			byte[] common = fetch(AppConfig.getInstance().getDownloadCommon() + appId);
			byte[] template = fetch(AppConfig.getInstance().getDownloadTemplateUpdate() + appId);
			// getCommonDirPath and getUrlTemplate both return the root set by setupDirectories, so
			// both archives land in one folder and a template file overwrites a common file of the
			// same name.
			unzip(common, new File(getCommonDirPath()));
			unzip(template, new File(prefs.getUrlTemplate()));
			// the shop-app screens (my list) read the same artwork from {app_name}_{app id}/common/ja and template/ja of the external files
			File shopApp = new File(getExternalFilesDir(null), getString(R.string.app_name) + "_" + AppConfig.getInstance().getContainerAppId());
			unzip(common, new File(shopApp, "common/ja"));
			unzip(template, new File(shopApp, "template/ja"));
			// the home screen's banners, by their image ids
			AppConfig config = AppConfig.getInstance();
			// Each banner is loaded synchronously on this worker thread and written as PNG at
			// quality 100 to its image path; a banner that loads as null is skipped and the rest
			// go on.
			for (ShopSettings.TopImage image : appSession.getTopImages()) {
				android.graphics.Bitmap banner = new app.api.PalletImageLoader(this, config.getServerUrl() + config.getImagePath(),
						String.valueOf(image.getImageId()), config.getUserId(), config.getUserPass(), true).loadInBackground();
				if (banner == null) continue;
				try (FileOutputStream out = new FileOutputStream(image.getImagePath())) {
					banner.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			File layout = new File(prefs.getUrlTemplate(), "layout.json");
			customizeStore.reset(); // an app without a layout has the default home, not the last app's
			// layout.json is read whole as UTF-8 text and parsed as one JSON object; a parse error
			// goes to the catch below like a failed download.
			if (layout.exists()) {
				customizeStore.parseJson(new JSONObject(new String(java.nio.file.Files.readAllBytes(layout.toPath()), StandardCharsets.UTF_8)));
			}
			// the area map's settings come with its artwork in the common artwork
			File map = new File(prefs.getImageDirectory(), "doggys_island/map_config.json");
			if (map.exists()) mapConfig = new app.model.MapConfig(new JSONObject(new String(java.nio.file.Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			Log.e(LOG_TAG, "artwork download failed", e);
			if (!downloadRetried) { // once: the server readies the downloads again (RETRY_DOWNLOAD), whose answer fetches them anew
				downloadRetried = true;
				// The retry request is started on the main thread; its answer, the RETRY_DOWNLOAD
				// case, starts a new download thread, and with downloadRetried now true a second
				// failure goes on to build the screens from whatever files are there.
				runOnUiThread(() -> requestLoader.startRequest("RETRY_DOWNLOAD", this, "apps_id=" + appId, null));
				return;
			}
		}
		// buildScreens touches fragments and views, so it is posted to the main thread.
		runOnUiThread(this::buildScreens);
	}
	/**
	 * Never reset in the shown code, so only the first failed download of this activity asks for a
	 * retry.
	 */
	boolean downloadRetried = false;

	/**
	 * The badges' unread ids (user_unread). Its answer is JSON, so it is fetched here rather than
	 * by the request loader, which reads every answer as XML.
	 */
	void loadUnread() {
		// The query is built on the calling thread, so it uses the user id that is current at the
		// time of the call.
		final String query = "?apps_id=" + appId + "&users_id=" + memberInfo.getUserId();
		new Thread(() -> {
			try {
				final JSONObject json = new JSONObject(new String(fetch(AppConfig.getInstance().getUserUnread() + query), StandardCharsets.UTF_8));
				runOnUiThread(() -> {
					// All three ready flags are set together, so the screens that read any one of
					// them agree.
					cartManager.parseResources(json, 1);
					isBadgeDataLoaded = badgeDataReady = isB5Ready = true;
					// Both screens are checked for null because loadUnread is also called from
					// news_read and addTop, possibly while loadApp has torn the screens down.
					if (mainFragment != null) mainFragment.updateAllBadges();
					if (drawerController != null) drawerController.refreshBadges();
				});
			} catch (Exception e) {
				Log.e(LOG_TAG, "unread ids not fetched", e);
			}
		}).start();
	}

	/**
	 * A GET on the base URL plus path, with Basic credentials from AppConfig; the whole body is
	 * kept in memory. An error status makes getInputStream throw an IOException, which
	 * downloadArtwork treats as a failed download.
	 */
	byte[] fetch(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.getInstance().getBaseUrl() + path).openConnection();
		String auth = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
		// NO_WRAP keeps line breaks out of the encoded credentials, which a header value cannot
		// contain.
		c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Unpacks every entry under dir, overwriting existing files; the archive must be complete in
	 * memory, and a broken one throws IOException to the caller.
	 */
	static void unzip(byte[] zip, File dir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			byte[] buf = new byte[8192];
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				File f = new File(dir, e.getName());
				if (e.isDirectory()) { f.mkdirs(); continue; }
				// Each file's parent folder is made, so entries listed without their own directory
				// entry still get their folders.
				f.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(f)) {
					for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				}
			}
		}
	}

	/** The header, the footer tab bar, the drawer and the home screen. */
	void buildScreens() {
		// The download thread may post this after the user has left, so nothing is built for a
		// finishing activity.
		if (isFinishing()) return;
		// The aliases are set together so every screen that reads one of the names sees the same
		// header and footer.
		navigationFragment = fragmentV2 = headerFragment = headerBar = new NavigationFragment();
		mainFragment = footerFragment = footerBar = new FooterFragment();
		// commitNow makes the three screens exist at once, before the drawer is built and before
		// the registration or deep-link move is pushed on top of TopFragment.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.header, navigationFragment, "NavigationFragment")
				.replace(R.id.footer, mainFragment, "FooterFragment")
				.replace(R.id.root_content, new TopFragment(), "TopFragment")
				.commitNow();
		drawerController = new DrawerMenuView(this);
		// Drawer rows are NavigationButtons; a tap closes the drawer first, then navigates with
		// the drawer's tag.
		drawerController.setOnClickListener(v -> {
			drawerLayout.closeDrawer(Gravity.LEFT);
			navigate("DrawerMenuView", (NavigationButton) v);
		});
		LinearLayout menu = new LinearLayout(this);
		menu.setOrientation(LinearLayout.VERTICAL);
		((android.view.ViewGroup) findViewById(R.id.root_drawer_menu)).removeAllViews();
		((android.view.ViewGroup) findViewById(R.id.root_drawer_menu)).addView(menu);
		drawerController.buildView(menu);
		// the saved shop rows' badges count what each app's drawer holds (AppPreferences.getDrawer)
		AppPreferences.getInstance(this).setDrawer(appId, new com.google.gson.Gson().toJson(drawerController.getmSlideMenuContents()));
		// From now on onNewIntent opens deep links directly, and loadApp clears this again.
		isResourceReady = true;
		isFirstLaunch = false;
		showLoadingDialog(false);
		// a new install is led through the registration first (member_regist or a transfer ends it)
		if (!isInstallComplete()) navigateTo(LOG_TAG, "move_registration_top", null);
		// Called after the registration move, so a deep-link page opens on top of the registration
		// screen.
		openDeepLink();
		onNoticeScreensReady();
		// the badges' unread ids, once the footer and the drawer that show them are built
		loadUnread();
	}

	/**
	 * setIntent keeps getIntent current for later reads; the deep link is replaced and opened at
	 * once only when the screens exist, otherwise buildScreens opens it, and openNoticeIntent
	 * ignores the intent until noticeReady is set.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		deepLink = new DeepLinkHandler(this);
		deepLink.parse(intent.getData());
		if (isResourceReady) openDeepLink();
		openNoticeIntent(intent);
	}

	/** A teltalor account link (password or mail reset) opens its web page. */
	void openDeepLink() {
		// deepLink is cleared before navigating, so buildScreens and onNewIntent cannot open the
		// same link twice.
		if (deepLink != null && deepLink.handleAccountLink()) {
			Bundle args = new Bundle();
			args.putString("MOVE_URL", deepLink.targetUrl);
			deepLink = null;
			navigateTo("DeepLinkHandler", "move_web", args);
		}
	}

	/** Sets the folders of the artwork for the app and language. */
	public void setupDirectories(String appId, String language) {
		AppPreferences prefs = AppPreferences.getInstance(this);
		// Every template and common path points at one folder per app id ending in a slash, e.g.
		// .../files/template/123/ for app 123, and mkdirs creates it if missing.
		String root = new File(getFilesDir(), "template/" + appId).getAbsolutePath() + "/";
		prefs.setTemplateRootPath(root);
		prefs.setUrlTemplate(root);
		prefs.setUrlTemplateCommon(root);
		prefs.setNavigationIconPath(root);
		prefs.setNavigationImagePath(root);
		prefs.setDrawerImagePath(root);
		// the common artwork is unzipped here too: the screens read it under urlCommon / urlCommonCommon
		prefs.setUrlCommon(root);
		prefs.setUrlCommonCommon(root);
		// mkdirs does nothing when the folder already exists, so calling this again for the same
		// app is harmless.
		new File(root).mkdirs();
	}

	public String getCommonDirPath() {
		return AppPreferences.getInstance(this).getTemplateRootPath();
	}

	// ---- navigation: buttons ----

	/** A button of the header, footer, drawer or home screen: its move type names the screen. */
	public void navigate(String tag, NavigationButton button) {
		// A null button or move type returns quietly; linkUrl, when set, goes into the arguments
		// as MOVE_URL for every case that navigates.
		if (button == null || button.moveType == null) return;
		Bundle args = new Bundle();
		if (button.linkUrl != null) args.putString("MOVE_URL", button.linkUrl);
		switch (button.moveType) {
			case MOVE_NONE:
				break;
			case MOVE_DRAWER:
				drawerLayout.openDrawer(Gravity.LEFT);
				break;
			case MOVE_TEL:
			case MOVE_TEL_CUSTOMIZE:
				// A "tel:" prefix is stripped so the confirm dialog shows the bare number;
				// showCallConfirm adds it back when dialing.
				showCallConfirm(button.linkUrl == null ? "" : button.linkUrl.replace("tel:", ""));
				break;
			case MOVE_MAIL:
			case MOVE_MAIL_FENLEDEX:
				// "mailto:" is always put in front, so a null linkUrl opens an empty mail.
				openExternal("mailto:" + (button.linkUrl == null ? "" : button.linkUrl));
				break;
			case MOVE_OPENWEB:
			case MOVE_OPENAPP:
			case MOVE_APILINK:
				// openExternal ignores a null or empty URL, so a button without a link does
				// nothing here.
				openExternal(button.linkUrl);
				break;
			case MOVE_HISTORY: // the "hospital" top-right button makes the history a day's reservation; ticket mode ("h2t") the ticket list
				navigateTo(tag, "hospital".equals(button.getPageKey()) ? "move_reserve" : "h2t".equals(button.getPageKey()) ? "move_ticket" : moveKey(button.moveType), args);
				break;
			default:
				// Every other move type is turned into its move key, so buttons and screens reach
				// the same cases of navigateTo.
				navigateTo(tag, moveKey(button.moveType), args);
				break;
		}
	}

	/**
	 * Another name for the button entry point, used by the screens.
	 */
	public void onFragmentAction(String tag, NavigationButton button) { navigate(tag, button); }

	/** The move key of the screen of a move type: the same keys the screens send to navigateTo. */
	static String moveKey(NavigationButton.MoveType type) {
		switch (type) {
			case MOVE_HOME: return "move_home";
			case MOVE_MEMBER: case MOVE_MEACA: return "move_member";
			case MOVE_STAMP: case MOVE_M3M: return "move_stamp";
			case MOVE_NEWS: case MOVE_M5M: return "move_news";
			case MOVE_COUPON: return "move_coupon";
			case MOVE_WEB: return "move_web";
			case MOVE_POINT: return "move_point";
			case MOVE_ACCESS: return "move_access";
			case MOVE_MYPAGE: case MOVE_C2M: return "move_mypage";
			// the timeline: "move_history" is the bike garage's history
			case MOVE_HISTORY: return "move_timeline";
			case MOVE_SHOPCODE: return "send_code_omise_search";
			// the app's own road service (the roadservice screens); Umedia's is move_umedia_load_service
			case MOVE_ROADSERVICE: return "move_loadservice_common";
			// Other types drop the five characters of "MOVE_" and are lower-cased, e.g.
			// MOVE_TICKET gives "move_ticket".
			default: return "move_" + type.name().substring(5).toLowerCase();
		}
	}

	// ---- navigation: move keys and events ----

	/**
	 * The one implementation of the screens' move/event contract: the key names the screen to
	 * open or the event to handle; extra is a Bundle of arguments, a String, a number or null.
	 */
	public void navigateTo(String tag, String key, Object extra) {
		if (key == null) return;
		// args is the Bundle extra or a fresh empty Bundle, so cases can put values in it freely;
		// a String or Integer extra is read only by the cases that expect one (navigation_*, the
		// membership cards, CALLING).
		Bundle args = extra instanceof Bundle ? (Bundle) extra : new Bundle();
		switch (key) {
			case "move_home":
				// Pops every entry, so TopFragment, which buildScreens commits without a
				// back-stack entry, is shown again.
				getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			case "page_back":
			case "move_back":
				getSupportFragmentManager().popBackStack();
				break;
			case "navigation_left":
			case "navigation_right":
			case "navigation_custom":
				if (key.equals("navigation_right") && onTimelineDone()) break; // the timeline editor's done button
				int type = extra instanceof Integer ? (Integer) extra : 0;
				// the left button's 0 is its menu icon and 1 its back icon, the right button's 0 the member icon
				if (key.equals("navigation_left") && (type == 0 || type == 1)) type++;
				else if (key.equals("navigation_right") && type == 0) type = 4;
				// Examples: navigation_left with 0 becomes 1 (menu) and with 1 becomes 2 (back);
				// navigation_right with 0 becomes 4 (member card); any other value goes to
				// onNavigationButton unchanged.
				onNavigationButton(type);
				break;
			// ---- screens of the parts: each part adds its cases here ----
			// Univa point card (MOVE_POINT_UNIVA)
			case "move_point_univa":
				// The card is requested as the screen opens; the answer replaces univaPointCard
				// and redraws the screen only if it is refreshing then.
				fetchInitialData();
				showScreen(new app.point.PointUnivaDetailFragment(), "PointUnivaDetailFragment", args);
				break;
			// partner memberships (TeltaLor SMS, Fenledex, CTC my-page)
			case "move_teltalor_tutorial": case "move_teltalor_sms_tel": case "move_teltalor_sms_code": case "move_teltalor_sms_complete":
			case "request_teltalor_api_sms_tel": case "request_teltalor_api_sms_code": case "request_teltalor_api_user_status":
			case "move_h2fenledex": case "move_register_fenledex": case "move_confirm_register_fenledex":
			case "request_login_fenledex": case "request_regist_user_fenledex": case "get_location_fenledex":
			case "move_mypage": case "move_ad": case "move_shopnews": case "move_c2w":
				// The partner keys share one handler, which builds the partner URLs from string
				// resources.
				onPartnerKey(tag, key, args);
				break;
			// the reservation of a day (RESERVE_DATE yyyy/MM/dd, else picked in a date picker); saving or removing it
			case "move_reserve":
				if (!args.containsKey("RESERVE_DATE")) { // the "hospital" button: the user picks the day first
					java.util.Calendar today = java.util.Calendar.getInstance();
					new android.app.DatePickerDialog(this, (picker, year, month, day) -> {
						// DatePicker months count from 0, hence month + 1, and Locale.US keeps the
						// digits ASCII; month 0 and day 5 give "01" and "05".
						args.putString("RESERVE_DATE", String.format(java.util.Locale.US, "%04d/%02d/%02d", year, month + 1, day));
						openReserve(args);
					}, today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH)).show();
					break;
				}
				// openReserve fills in RESERVE_ID from the stored reservations of that day.
				openReserve(args);
				break;
			case "reserve_add":
				sendReserve(args);
				break;
			// in-app web pages; a PDF opens in the same page
			case "move_web": case "move_web_pdf":
				// The CookieManager singleton is fetched when the first web page opens and kept
				// for the web screens after that.
				if (cookieManager == null) cookieManager = android.webkit.CookieManager.getInstance();
				showScreen(new jp.gartador.yuzen.fragment.WebPageFragment(), key, args);
				break;
			// registration, member card, legacy settings
			case "move_registration_top":
				showScreen(new app.registration.RegistrationTopFragment(), key, args);
				break;
			case "move_settingtrans": // the settings' transfer row: the transfer page with the member's code
			case "move_transfer":
				// the first run's transfer page of an app that asks for the attributes is step 1 (page 2: its "next" leads to them)
				args.putInt("MEMBER_ID", appSession.isRegistrationInProgress() && !isInstallComplete() ? 2 : 0);
				// the settings' transfer row: the page shows the member's own code, to carry to a new phone
				if (key.equals("move_settingtrans")) args.putString("TRANSFER_CODE", AppPreferences.getInstance(this).getTransperCode(appId));
				// The page reads MEMBER_ID and, for the settings row, TRANSFER_CODE from its
				// arguments.
				showScreen(new jp.gartador.yuzen.fragment.MemberFragment(), key, args);
				break;
			case "move_registration":
				// The static flag stays true once any registration form has been asked for.
				registrationActive = true;
				// the form's kept favourite shops are looked up among the app's shops: GET_SHOP first while none are loaded, as move_category
				if ((appShops.getShops().isEmpty() || shopCategories.getCategories().isEmpty()) && pendingRegistration == null) {
					// pendingRegistration both marks the wait and carries the arguments; the
					// GET_SHOP answer comes back into this case with them, and because the field
					// is then non-null the form opens even if the shops are still empty.
					pendingRegistration = args;
					showLoadingDialog(true);
					requestLoader.startRequest("GET_SHOP", this, null, null);
					break;
				}
				// Cleared so a later move_registration with no shops asks for them again.
				pendingRegistration = null;
				// the CTC (coopdeli) app has its own form: favourite shops and the agreement
				showScreen(isCtcApp ? new app.registration.RegistrationFragment() : (registrationForm = new app.registration.RegistrationFragment2()), key, args);
				break;
			case "ATTR_ALERT":
				onAttrAlert();
				break;
			case "move_setting_old":
				showScreen(settingFragment = new jp.gartador.yuzen.fragment.SettingFragment(), key, args);
				break;
			// Request code 1007 sends the picked image to onSettingPhoto.
			case "setting_img_get": { // the legacy settings' profile picture: a photo from the gallery
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(pick, 1007);
				break;
			}
			case "setting_img_regist": // the picked photo is uploaded, then made the member's picture (onProfilePhoto)
				showLoadingDialog(true);
				// settingFragment must be the legacy settings screen that took the photo; the key
				// goes as the extra, so the IMAGE_REGIST answer is handed to onProfilePhoto.
				requestLoader.startRequest("IMAGE_REGIST", this, settingFragment.getPhotoUri().toString(), key);
				break;
			case "move_contact": // the settings' and search apps' contact rows: the mailer
				// The address comes from the shell settings parsed at start-up.
				openExternal("mailto:" + contactConfig.getContactEmail());
				break;
			case "update_name": case "update_mail_address": case "update_gender": case "update_work": case "update_age":
			case "update_attr1": case "update_attr2": case "setting_regist_birth":
				// All these keys send one user field each; sendUserField works out the field name
				// from the key.
				sendUserField(key, args);
				break;
			case "member_regist":
				onMemberRegist(args);
				break;
			case "move_member":
				if (contactConfig.customMember) { // the list of membership cards, once the server has named them
					// The key goes as the extra, so onMembershipCards opens the list when the
					// cards arrive.
					requestLoader.startRequest("USER_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), key);
					break;
				}
				openMemberCard(key, args);
				break;
			case "move_member_barcode":
				showScreen(new jp.gartador.yuzen.fragment.MemberCardScanFragment(), key, args);
				break;
			case "insert_membership_number": case "delete_membership_number": case "update_membership_name":
				// The extra is passed on untouched: a String for insert and delete, a Bundle for
				// the name update.
				sendMembershipCard(key, extra);
				break;
			case "move_member_old":
				args.putInt("MEMBER_ID", -1); // the old member screen's card page (any page but 0, 2, 3), with a back button
				showScreen(new jp.gartador.yuzen.fragment.MemberFragment(), key, args);
				break;
			case "update_card_number":
				// The four numbers are read from userInfo, where the card screen put them.
				saveCardNumbers();
				break;
			// my car, my bike, road service, partner member log-in, bike-shop search top
			case "move_mycardata": case "move_gnote": case "move_mycar_login": case "move_history_car": case "MYCAR_LOGIN": case "MYCAR_LOGIN_REFRESH": case "MYCAR_UPDATE_LIST": case "request_ott_gnote": case "pick_car_image": case "move_logout_gnote":
			case "move_zrmarket": case "request_zuttoride_market_login": case "request_zuttoride_market_list": case "request_zuttoride_market_history_maintain_list": case "zuttoride_market_logout": case "pick_bike_image": case "move_history":
			case "move_roadservice": case "move_umedia_load_service": case "move_loadservice": case "move_loadservice_bikeshop": case "move_loadservice_common": case "move_road_service": case "move_road_service_input_common": case "SEND_MAIL_ZUTTORIDE": case "SEND_MAIL_LOAD_SERVICE":
			case "move_umedia_login": case "move_zuttoride": case "move_zuttoride_login": case "move_zuttoride_member_login": case "zuttoride_login": case "get_zuttoride_member_info": case "request_one_time_token_umedia": case "move_web_zuttoride": case "move_bikeshop":
				// All vehicle and road-service keys share one handler.
				onVehicleKey(tag, key, args);
				break;
			// the app's guide (tutorial) pages
			case "move_guide": case "move_introduction_guide":
				pendingInitCheck = !isInstallComplete(); // the first run's guide: its skip leads on to the confirmation
				showScreen(new jp.gartador.yuzen.fragment.GuideFragment(), key, args);
				break;
			// shop-app container
			case "move_omise_search": case "move_ofuro_search": case "move_omise_search_app": case "move_apple_car": case "move_omiseapp": case "move_wagamachiapp": case "move_edit_shop_omise_search": case "move_edit_shop_apple_car": case "move_advanced_search": case "move_advanced_search_apple_car": case "move_shop_details": case "move_shop_details_apple_car": case "move_shop_details_not_registered": case "move_shop_details_not_registered_apple_car": case "back_omise_search_app": case "back_apple_car_app": case "back_omise_app": case "back_wagamachi_app": case "move_my_list_shop": case "move_app_omise": case "move_edit_shop": case "search_app_omise_search": case "search_all_app_omise_search": case "search_all_app_omise_search_map": case "search_app_shop_omise_search": case "load_more_app_shop_omise_search": case "select_ids_omise_app": case "search_app_apple_car": case "search_all_app_apple_car": case "search_all_app_apple_car_map": case "load_more_app_shop_apple_car": case "select_ids_apple_car": case "search_app_omise": case "search_app_shop": case "search_all_app_omise": case "search_all_app_wagamachi": case "load_more_app_shop": case "load_app_omise":
			// the guide pages of the shop apps
			case "move_guide_omise_search_fragment": case "move_guide_apple_car_fragment":
				// The boolean the handler returns is not needed here, since only its own keys
				// reach it.
				handleShopAppKey(tag, key, args);
				break;
			// user account screens
			case "move_user_account_login":
				showScreen(new jp.gartador.yuzen.fragment.user.LoginFragment(), key, args);
				break;
			case "move_user_account_register":
				showScreen(new jp.gartador.yuzen.fragment.user.UserAccountRegistrationFragment(), key, args);
				break;
			case "move_user_account_authentication":
				showScreen(new jp.gartador.yuzen.fragment.user.UserAccountAuthenticationFragment(), key, args);
				break;
			case "move_user_account_change_complete":
				showScreen(new jp.gartador.yuzen.fragment.user.UserAccountCompleteFragment(), key, args);
				break;
			case "move_user_account_change":
				showScreen(new jp.gartador.yuzen.fragment.user.UserAccountFragment(), key, args);
				break;
			case "move_user_account_email_change":
				showScreen(new jp.gartador.yuzen.fragment.user.UserAccountEmailChangeFragment(), key, args);
				break;
			case "move_user_account_password_change":
				showScreen(new jp.gartador.yuzen.fragment.user.UserAccountPasswordChangeFragment(), key, args);
				break;
			case "move_user_account_delete":
				showScreen(new jp.gartador.yuzen.fragment.user.UserAccountDeleteFragment(), key, args);
				break;
			case "move_user_account_edit":
				showScreen(new jp.gartador.yuzen.fragment.user.UserAccountEditFragment(), key, args);
				break;
			case "move_user_account_password_reset":
				showScreen(new jp.gartador.yuzen.fragment.user.UserAccountPasswordResetFragment(), key, args);
				break;
			case "move_user_favorite_shop": case "move_user_register_favorite_shop":
				// the list is the app's shops (SHOP_INFO_REQUEST), asked for first while none are loaded
				if (screenState.getShops().isEmpty() && pendingFavoriteShops == null) {
					// Same wait as move_registration: the key waits in pendingFavoriteShops, the
					// SHOP_INFO_REQUEST answer comes back here, and because the field is then
					// non-null the list opens even if no shops came back.
					pendingFavoriteShops = key;
					showLoadingDialog(true);
					requestLoader.startRequest("SHOP_INFO_REQUEST", this, null, null);
				} else {
					pendingFavoriteShops = null;
					showScreen(key.equals("move_user_favorite_shop") ? new jp.gartador.yuzen.fragment.user.FavoriteShopFragment() : new jp.gartador.yuzen.fragment.user.UserRegisterFavoriteShopFragment(), key, args);
				}
				break;
			case "move_user_info_edit":
				showScreen(new jp.gartador.yuzen.fragment.user.UserInfoEditFragment(), key, args);
				break;
			case "move_user_register_confirm":
				showScreen(new jp.gartador.yuzen.fragment.user.RegisterConfirmFragment(), key, args);
				break;
			case "move_setting":
				// use_new_ui picks the generation of the settings screen, as it does the registration top's
				if (useNewUi == null) useNewUi = Integer.parseInt(getString(R.string.use_new_ui)) == 1;
				// useNewUi is decided once per activity; R.string.use_new_ui must be a number, or
				// parseInt throws.
				if (useNewUi) showScreen(new jp.gartador.yuzen.fragment.SettingsFragment(), key, args);
				else showScreen(settingFragment = new jp.gartador.yuzen.fragment.SettingFragment(), key, args);
				break;
			case "move_user_birthday_registration":
				showScreen(new jp.gartador.yuzen.fragment.user.UserBirthdayRegistrationFragment(), key, args);
				break;
			case "PUBLISH_UPDATE":
				// NEWS_PUBLISH defaults to 1 when the bundle does not carry it.
				updateNewsPublish(args.getInt("NEWS_PUBLISH", 1));
				break;
			case "move_user_account_dialog":
				showUserAccountLoginError();
				break;
			case "addTop": // a log-in to an account (user_data): its favourite shops and unread ids, as the start asks them; the first run, if it is still on, has ended
				requestLoader.startRequest("FAVORITE_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), null);
				loadUnread();
				// endFirstRun is skipped once the first run has already ended, so the install tag
				// and badge key are written only once.
				if (!isInstallComplete()) endFirstRun();
				navigateTo(tag, "move_home", null);
				break;
			case "beacon_notice":
				onNoticeEvent(tag, key, args);
				break;
			// content screens
			case "move_search":
			case "move_category":
			case "move_news":
			case "move_news_detail":
			case "news_read":
			case "move_menu":
			case "move_menu_detail":
			case "move_faq":
			case "move_howto":
			case "move_setting_detail":
				// These keys share openContentScreen, which asks for the data before the screens
				// that need it.
				openContentScreen(tag, key, args);
				break;
			// shop access and list, favourites, timeline, the settings' web pages
			case "move_shop": case "move_shop_member": case "move_access": case "move_branch": case "move_access_branch":
			case "FAVORITE_CHANGE": case "CALLING": case "open_map": case "open_mail":
			case "move_timeline": case "move_timeline_editor": case "move_timeline_howto": case "move_rule": case "move_privacy": case "move_license":
			case "update_unread_timeline": case "timeline_edit_get": case "timeline_edit_remove": case "move_friends":
				// The raw extra goes along for CALLING, which takes the phone number as a String.
				onShopTimelineEvent(tag, key, extra, args);
				break;
			case "move_doggys_navi": // the area navigation map
				showScreen(new app.cart.NaviMapFragment(), "NaviFragment", args);
				break;
			case "move_web_selected": case "move_access_selected": // the grid of event pages, or (CHOICE_ID 1) of access branches
				// ChoiceFragment reads CHOICE_ID: 1 for the access branches, 0 for the event
				// pages.
				args.putInt("CHOICE_ID", key.equals("move_access_selected") ? 1 : 0);
				showScreen(new jp.gartador.yuzen.fragment.ChoiceFragment(), "GridFragment", args);
				break;
			// tickets
			case "move_ticket": case "update_ticket": case "move_ticket_detail": case "ticket_use_ticket": case "update_read_ticket":
				onTicketEvent(tag, key, args);
				break;
			// loyalty screens
			case "move_qrcode":
			case "qrcode_stamp":
			case "nfc_stamp":
			case "move_solvaren_detail":
			case "move_solvaren_history":
			case "move_coupon":
			case "move_stamp":
			case "unread_stamp_update":
			case "nec_stamp_add":
			case "open_nfc_dialog":
			case "move_coupon_detail":
			case "COUPON_USE":
			case "coupon_stamp_end":
			case "scratch_clear": case "move_scratch":
			case "complete_stamp": case "request_teltalor_api_user_stamp":
				onLoyaltyEvent(tag, key, args);
				break;
			// points
			case "move_point": case "GET_POINT_REQUEST_START": case "move_solvaren":
			case "solvaren_regist_number": case "solvaren_activate":
				onPointEvent(key, args);
				break;
			// the CartPlus card's coupon and stamp buttons open the app's coupons and stamp card
			case "move_coupon_cart_plus":
				navigateTo(tag, "move_coupon", args);
				break;
			case "move_stamp_cart_plus":
				navigateTo(tag, "move_stamp", args);
				break;
			default:
				// An unknown key is only logged, so a screen sending a key without a case here
				// gets no answer.
				Log.d(LOG_TAG, "no screen for " + key + " from " + tag);
				break;
		}
	}

	/** A header button, by its NavigationButton.ButtonType value. */
	void onNavigationButton(int buttonType) {
		// Values not listed below do nothing.
		switch (buttonType) {
			case 1: // menu
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) drawerLayout.closeDrawer(Gravity.LEFT);
				else drawerLayout.openDrawer(Gravity.LEFT);
				break;
			case 2: // back
			case 3: // cancel
			case 5: // close
				getSupportFragmentManager().popBackStack();
				break;
			case 4: // member card
				navigateTo(LOG_TAG, "move_member", null);
				break;
			case 9: // setting
				navigateTo(LOG_TAG, "move_setting", null);
				break;
			case 10: // my page
				navigateTo(LOG_TAG, "move_mypage", null);
				break;
			case 11: // a ticket detail opened from the list goes back to the list
				// popBackStack with flags 0 keeps TicketListFragment itself and pops only the
				// entries above it.
				hasTicketOpened = false;
				getSupportFragmentManager().popBackStack("TicketListFragment", 0);
				break;
			case 12: // the coupon detail goes back to the coupon list; a detail opened from a push gives way to the list
				// popBackStackImmediate returns false when there is no CouponFragment entry, e.g.
				// for a detail opened from a push; then the detail is popped and the list is asked
				// for again.
				if (getSupportFragmentManager().popBackStackImmediate("CouponFragment", 0)) break;
				getSupportFragmentManager().popBackStack();
				navigateTo(LOG_TAG, "move_coupon", null);
				break;
		}
	}

	/**
	 * These aliases let screens use the names they call the contract by; each passes straight to
	 * navigateTo.
	 */
	public void onAppEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	public void navigate(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void onAction(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void onMove(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void handleMove(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void handleAction(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void onNavigationEvent(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void onAppAction(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void loadFragment(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	/** A request by name with its form's fields, e.g. ("SEND_MAIL_LOAD_SERVICE", "", bundle). */
	public void dispatchRequest(String requestName, String tag, Bundle extra) { navigateTo(tag, requestName, extra); }
	/** A request by name alone, e.g. ("SEND_MAIL_ZUTTORIDE", null). */
	public void callWithoutExtra(String requestName, String extra) { navigateTo(LOG_TAG, requestName, extra); }

	/** Opens a screen in the container; the back key returns to the one before. */
	public void showScreen(Fragment fragment, String tag, Bundle args) {
		// The arguments are set before the transaction, because a fragment's arguments must be set
		// before it is added.
		if (args != null) fragment.setArguments(args);
		// The tag is both the fragment tag and the back-stack entry name, which popBackStack(name,
		// ...) and findFragmentByTag rely on; commitAllowingStateLoss lets answers that arrive
		// after the state is saved still open their screen, and such a transaction is not kept in
		// the saved state.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.root_content, fragment, tag)
				.addToBackStack(tag)
				.commitAllowingStateLoss();
	}

	/** Opens a URL outside the app (browser, dialer, mailer). */
	public void openExternal(String uri) {
		// A null or empty URI is ignored; when no installed app can open it, the exception is
		// logged instead of thrown.
		if (uri == null || uri.isEmpty()) return;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (android.content.ActivityNotFoundException e) {
			Log.w(LOG_TAG, "nothing opens " + uri);
		}
	}

	// ---- header, footer, dialogs ----

	/**
	 * Shows the header and the footer tab bar. With overFooter the screen runs on under the footer,
	 * which is drawn over it (such screens keep their last rows clear of it by the footer's height);
	 * otherwise the screen ends above the footer.
	 */
	public void setFragmentVisible(boolean overFooter) {
		new LayoutRunnable(this, true).run();
		// Before buildScreens there is no footer, and only the header step above runs.
		if (mainFragment == null) return;
		mainFragment.setFooterVisible(true);
		android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) drawerLayout.getLayoutParams();
		// addRule with 0 removes the rule, so exactly one of ABOVE the footer and
		// ALIGN_PARENT_BOTTOM is in force at a time.
		params.addRule(android.widget.RelativeLayout.ABOVE, overFooter ? 0 : R.id.footer);
		params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM, overFooter ? android.widget.RelativeLayout.TRUE : 0);
		drawerLayout.setLayoutParams(params);
		// The footer is brought to the front so it is drawn over a screen that runs on under it.
		findViewById(R.id.footer).bringToFront();
	}

	/** Highlights the footer tab whose act string starts with act ("" selects none). */
	public void selectFooterItem(String act, Object extra) {
		// selectAll runs first; then the first tab whose act string starts with act is selected.
		// Example: act "5" with footerCouponAct "5,web" selects tab 1, and "5" would also match a
		// tab whose act begins "50".
		if (mainFragment == null || act == null) return;
		String[] tabs = {footerHomeAct, footerCouponAct, footerAccessAct, footerMenuAct, footerSettingAct};
		mainFragment.selectAll();
		for (int i = 0; i < tabs.length; i++) {
			if (!act.isEmpty() && tabs[i] != null && tabs[i].startsWith(act)) {
				mainFragment.selectTab(i);
				return;
			}
		}
	}

	/**
	 * Posts through runOnUiThread, so worker threads may call it; a layout without root_loading
	 * makes it do nothing.
	 */
	public void showLoadingDialog(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View v = findViewById(R.id.root_loading);
				if (v != null) v.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void showAlertWithOk(String title, String message, String button) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
	}

	public void showErrorDialog(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** Asks before calling the number. */
	public void showCallConfirm(final String tel) {
		// The number is shown as the message, and only the OK button dials it.
		new AlertDialog.Builder(this).setMessage(tel)
				.setPositiveButton(android.R.string.ok, (d, w) -> openExternal("tel:" + tel))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Shows the in-app messages that the event codes trigger (joined by the messages part). */
	public void showTriggeredMessages(List<String> eventCodes) {
		// the dialog (TriggeredMessageDialogTask) only when a stored message has one of the codes
		new Thread(() -> {
			// The database query runs on a new thread; the dialog task is posted to the main
			// thread only when a stored message matches one of the codes.
			if (jp.gartador.yuzen.omiseapp.OmiseAppApplication.database.messageListDao().getFirstByTriggers(eventCodes) != null) {
				runOnUiThread(new TriggeredMessageDialogTask(this, eventCodes));
			}
		}).start();
	}

	public void clearPendingFlag() {
		isPending = false;
	}

	/** Starts the work that follows a built screen: the footer badges. */
	public void startBackgroundTask(boolean restore) {
		// Before buildScreens there is no footer, and this does nothing.
		if (mainFragment != null) mainFragment.updateAllBadges();
	}

	/** Called as the first run's guide is left: while the first run has not ended, its confirmation follows. */
	public void checkAppInitState() {
		// Clears the cancelled flag, then sends the user to the confirmation while the first run
		// has not ended.
		isInstallCancelled = false;
		if (!isInstallComplete()) navigateTo(LOG_TAG, "move_user_register_confirm", null);
	}

	/** A screen came to the front (with clearPendingFlag): its count of call attempts starts again. */
	public void syncOrderState() {
		// Only the call counter is reset here; resetValuesOnResume also clears the pending flag.
		callAttempts = 0;
	}

	// ---- screen metrics: artwork is drawn for a 640 px wide screen ----

	DisplayMetrics metrics() {
		// Every size getter reads the current display metrics, so the values follow rotation and
		// resizes.
		return getResources().getDisplayMetrics();
	}

	/** Screen width in pixels. */
	public float getZoomLevel() { return metrics().widthPixels; }
	public float getDisplayWidth() { return metrics().widthPixels; }
	public float getScreenWidth() { return metrics().widthPixels; }
	public float getScreenHeight() { return metrics().heightPixels; }
	/** Height of the home screen's image area in pixels: a square as wide as the screen. */
	public float getZoomScale() { return metrics().widthPixels; }
	/** The scale of the 640 px artwork to this screen. */
	public float getScrollY() { return getZoomLevel() / 640f; }
	public float getImageScale() { return getScrollY(); }
	public float getScaleRate() { return getScrollY(); }
	/** Pixels per dp. */
	public float getLastTouchX() { return metrics().density; }

	// ---- members that the parts add below ----
	// points
	/** The point card on screen; its popup clears dialogShown when it closes. */
	public jp.gartador.yuzen.fragment.PointFragment homeFragment;
	/** The popup flags of the other screen that opens the point popup (the form); the member card list is memberFragment. */
	public static class PopupOwner {
		public boolean dialogShowing, popupShowing;
		/**
		 * Returns itself, so callers that go through an adapter reach the same flags.
		 */
		public PopupOwner getCardAdapter() { return this; }
		public void setDialogShowing(boolean showing) { dialogShowing = showing; }
	}
	public PopupOwner pointPopupForm;
	/** Shop type C: the point card's barcode is always EAN-13. */
	public boolean isShopTypeC;
	/** The SolvaRen register screen's name for the scale of the 640 px artwork. */
	public float getDisplayScale() { return getImageScale(); }
	/** The points, rank and expiry of the GET_POINT response. */
	public static app.model.PointInfoParser pointInfo = new app.model.PointInfoParser();
	/** The point card's web pages: new member, about the points, history. */
	public String pointNewUserUrl = "", pointAboutUrl = "", pointHistoryUrl = "";
	/**
	 * Uses the platform's e-mail pattern; the whole string has to match.
	 */
	public boolean isValidMailAddress(String mail) { return android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches(); }

	/** The point card's log-in form, its log-in (GET_POINT with the mail address and name) and the SolvaRen card's registration. */
	void onPointEvent(String key, Bundle args) {
		// Each case either opens a point screen or sends the request whose answer opens it.
		switch (key) {
			case "move_point":
				// the CartPlus systems ("3" J-POINT, "2" members) show their own card once it is fetched
				if (appConfig.getSystemType().equals("3") || appConfig.getSystemType().equals("2")) {
					showLoadingDialog(true);
					// System type "3" asks for app_info and "2" for user_info; open set to true
					// makes the answer open the card screen.
					fetchCartPlus(appConfig.getSystemType().equals("3") ? "app_info" : "user_info", true);
					break;
				}
				// The point card is kept in homeFragment so its popup can reach it.
				homeFragment = new jp.gartador.yuzen.fragment.PointFragment();
				showScreen(homeFragment, "PointFragment", args);
				break;
			case "GET_POINT_REQUEST_START":
				// The mail address and kana name are Uri-encoded; the extra "login" makes
				// onPointResult open the detail screen.
				requestLoader.startRequest("GET_POINT", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId()
						+ "&mail_address=" + Uri.encode(args.getString("mail_address")) + "&name_kana=" + Uri.encode(args.getString("name_kana")), "login");
				break;
			case "move_solvaren":
				showScreen(new app.solvaren.SolvaRenRegistFragment(), "SolvaRenRegistFragment", args);
				break;
			case "solvaren_regist_number": // the card server knows the card number and PIN: the number is kept and registered with the app's server
				// Acts only while the registration form is the screen in the container; otherwise
				// the key is ignored.
				if (shownScreen() instanceof app.solvaren.SolvaRenRegistFragment) {
					app.solvaren.SolvaRenRegistFragment form = (app.solvaren.SolvaRenRegistFragment) shownScreen();
					form.saveCardNumber();
					showLoadingDialog(true);
					// The form supplies the rest of the parameters after the user id.
					requestLoader.startRequest("SOLVAREN_REGIST", this, "users_id=" + memberInfo.getUserId() + form.getCardNumberParam(), null);
				}
				break;
			case "solvaren_activate": // the registration page's button: the kept card is activated on the card server
				if (shownScreen() instanceof app.solvaren.SolvaRenRegistFragment) ((app.solvaren.SolvaRenRegistFragment) shownScreen()).activateCard();
				break;
		}
	}

	/** The card number is registered: the registration page activates the card, then opens it. */
	void onSolvaRenRegist(String response) throws Exception {
		// Any result other than "OK" shows the server error and stays; "OK" opens a fresh
		// registration form with REGISTRATION and INSTALL set.
		showLoadingDialog(false);
		app.model.ResultParser registered = new app.model.ResultParser();
		registered.parse(response);
		if (!"OK".equals(registered.result)) {
			showAlertWithOk(getString(R.string.dialog_server_error_title), getString(R.string.future_pay_regist_server_error), getString(R.string.dialog_button_close));
			return;
		}
		Bundle args = new Bundle();
		args.putBoolean("REGISTRATION", true);
		args.putBoolean("INSTALL", true);
		showScreen(new app.solvaren.SolvaRenRegistFragment(), "SolvaRenRegistFragment", args);
	}

	/** The points arrived: a log-in opens the points and rank screen, a refresh leaves it to redraw itself. */
	void onPointResult(String response, String params) {
		showLoadingDialog(false);
		// A new parser is made for every answer, so a failed parse never leaves the old points in
		// place.
		pointInfo = new app.model.PointInfoParser();
		try {
			pointInfo.parse(response);
		} catch (Exception e) {
			// A parse failure sets the result code to "999" instead of throwing, so the detail
			// screen still opens on log-in and can show the error.
			pointInfo.resultCode = "999";
		}
		// A refresh passes another extra and leaves the screen already shown to redraw itself.
		if ("login".equals(params)) {
			showScreen(new jp.gartador.yuzen.fragment.PointDetailFragment(), "PointDetailFragment", null);
		}
	}
	// Univa
	/** The Univa point card (URL_GET_POINT_UNIVA): card number, points, expiry and the points about to expire. */
	public static app.model.PointInfo univaPointCard = new app.model.PointInfo();

	/** Asks the Univa point server for the member's card; a pull on the card's screen redraws it with the answer. */
	public void fetchInitialData() {
		// The form is built on the calling thread; the POST and the JSON parse run on the new
		// thread, and the card is replaced on the main thread only on success, so a failure keeps
		// the old card and is only logged.
		final String url = AppConfig.getInstance().getUrlGetPoint();
		final String form = "apps_id=" + appId + "&users_id=" + memberInfo.getUserId();
		new Thread(() -> {
			try {
				final JSONObject json = new JSONObject(postForm(url, form));
				runOnUiThread(() -> {
					app.model.PointInfo info = new app.model.PointInfo();
					info.parseJson(json);
					univaPointCard = info;
					Fragment shown = shownScreen();
					if (shown instanceof app.point.PointUnivaDetailFragment && ((app.point.PointUnivaDetailFragment) shown).refreshing) {
						((app.point.PointUnivaDetailFragment) shown).refreshPointView();
					}
				});
			} catch (Exception e) {
				Log.e(LOG_TAG, "Univa point request failed: " + url, e);
			}
		}).start();
	}
	// CartPlus point card (app.point2)
	/** The member's CartPlus card: the J-POINT card (system type "3") or the members' card (system type "2"). */
	public static app.point2.CartPlusCard cartInfo = new app.point2.CartPlusCard();

	/** The J-POINT card again from the card server; a pull on the card redraws it with the answer. */
	public void fetchAppInfo() { fetchCartPlus("app_info", false); }

	/** The members' card again from the card server. */
	public void fetchUserInfo() { fetchCartPlus("user_info", false); }

	/** Asks the card server for the member's card, then opens the card screen (open) or redraws the card shown. */
	void fetchCartPlus(String info, final boolean open) {
		// Unlike fetchInitialData, a failed call still replaces cartInfo with an empty card and,
		// when open is set, still opens the card screen.
		final String url = AppConfig.getInstance().getNewDbUrl() + "cartplus/" + info;
		final String form = "apps_id=" + appId + "&users_id=" + memberInfo.getUserId();
		new Thread(() -> {
			final app.point2.CartPlusCard card = new app.point2.CartPlusCard();
			try {
				card.parse(new JSONObject(postForm(url, form)));
			} catch (Exception e) {
				Log.e(LOG_TAG, "CartPlus card request failed: " + url, e);
			}
			// cartInfo is replaced on the main thread, where the card screens read it.
			runOnUiThread(() -> {
				cartInfo = card;
				Fragment shown = shownScreen();
				if (open) {
					showScreen(new app.point2.PointFragment(), "CartPlusPointFragment", null);
				} else if (shown instanceof app.point2.PointFragment && ((app.point2.PointFragment) shown).refreshing) {
					((app.point2.PointFragment) shown).refreshContent();
				}
			});
		}).start();
	}
	// partner memberships (Fenledex, CTC my-page, TeltaLor SMS)
	/** The user's font scale: the Fenledex fields divide their sizes by it, the SMS dialogs multiply. */
	public float textScale = 1f;
	public float getTextScale() { return textScale; }
	/** The back-key locks of the TeltaLor screens; each screen sets and reads its own. */
	public boolean backKeyBlocked = false, backPressBlocked = false, blockBackPress = false, overrideBackPress = false;
	public boolean resumeFlag = false;
	/** CTC screens: the CTC (coopdeli) artwork, a favourites / link page is shown, the member chose its shop. */
	public boolean isCtcApp = false, isCtcPageShown = false, isCtcShopChosen = false;
	/** The Fenledex log-in may be skipped; the navigation bar is to be hidden / is hidden. */
	public boolean loginSkippable = false, hideNavigation = false, navigationHidden = false;
	/** The Fenledex point history, read by its screen. */
	public static app.model.PointHistoryParser fenledexHistory = new app.model.PointHistoryParser();
	public float getDisplayHeight() { return metrics().heightPixels; }
	/** The screen's own scale (screenScale), which the introduce page multiplies with the artwork's scale. */
	public float getScrollX() { return screenScale; }
	/** A screen came back to the front: its call attempts and pending flag start again. */
	public void resetValuesOnResume() {
		// Same as a screen coming to the front: the pending flag and call counter start again.
		clearPendingFlag();
		callAttempts = 0;
	}
	/** The Fenledex member logged in during this session ("" while none). */
	public String fenledexId = "";
	/** The Fenledex form's arguments while the shops it lists are being loaded. */
	Bundle pendingFenledexForm;
	/** The registration form's arguments while the app's shops are being loaded (GET_SHOP). */
	Bundle pendingRegistration;
	/** move_ad / move_shopnews waiting for the app's shops (GET_SHOP). */
	String pendingFavoriteList;
	public static app.model.PointSummaryParser fenledexSummary = new app.model.PointSummaryParser();

	/**
	 * Lets answer handlers throw; partnerCall logs such failures.
	 */
	interface PartnerAnswer { void accept(JSONObject json) throws Exception; }

	/** Posts a form to a partner's API off the main thread; the answer is null when the call failed. */
	void partnerCall(final String url, final String form, final PartnerAnswer answer) {
		// The overlay is shown before the call and hidden before the answer runs; answer always
		// runs on the main thread, with null when the POST or the JSON parse failed, so every
		// handler must check for null.
		showLoadingDialog(true);
		new Thread(() -> {
			JSONObject json = null;
			try {
				json = new JSONObject(postForm(url, form));
			} catch (Exception e) {
				Log.e(LOG_TAG, "partner request failed: " + url, e);
			}
			final JSONObject result = json;
			// The result is copied into a final local, since the lambda below cannot capture json,
			// which is assigned twice.
			runOnUiThread(() -> {
				showLoadingDialog(false);
				try {
					answer.accept(result);
				} catch (Exception e) {
					Log.e(LOG_TAG, "partner answer failed: " + url, e);
				}
			});
		}).start();
	}

	Fragment shownScreen() {
		// The screen in the content container, or null before buildScreens.
		return getSupportFragmentManager().findFragmentById(R.id.root_content);
	}

	/** The screens and requests of the TeltaLor, Fenledex and CTC screens. */
	void onPartnerKey(String tag, String key, final Bundle args) {
		// The base URLs come from string resources, and the endpoint names are appended to them,
		// e.g. teltalor + "sms/tel".
		String teltalor = getString(R.string.teltalor_api_base_url);
		String fenledex = getString(R.string.fenledex_api_base_url);
		final AppPreferences prefs = AppPreferences.getInstance(this);
		switch (key) {
			case "move_teltalor_tutorial":
				showScreen(new app.teltalor.TeltaLorTutorialFragment(), key, args);
				break;
			case "move_teltalor_sms_tel":
				showScreen(new app.teltalor.TeltaLorSmsTelFragment(), key, args);
				break;
			case "move_teltalor_sms_code":
				showScreen(new app.teltalor.SmsCodeFragment(), key, args);
				break;
			case "move_teltalor_sms_complete":
				showScreen(new app.teltalor.SmsCompleteFragment(), key, args);
				break;
			case "request_teltalor_api_sms_tel":
				partnerCall(teltalor + "sms/tel", "telephone=" + Uri.encode(args.getString("telephone", ""))
						+ "&mobile_number=" + Uri.encode(args.getString("mobile_number", "")), json -> {
					// The answer is passed on only if the SMS screen is still shown; a failed call
					// reaches it as an empty result.
					if (shownScreen() instanceof app.teltalor.TeltaLorSmsTelFragment) {
						((app.teltalor.TeltaLorSmsTelFragment) shownScreen()).onSendResult(json == null ? "" : json.optString("result"));
					}
				});
				break;
			case "request_teltalor_api_sms_code":
				partnerCall(teltalor + "sms/code", "code=" + Uri.encode(args.getString("code", ""))
						+ "&mobile_number=" + Uri.encode(args.getString("mobile_number", "")), json -> {
					if (shownScreen() instanceof app.teltalor.SmsCodeFragment) {
						((app.teltalor.SmsCodeFragment) shownScreen()).onSmsSendResult(json == null ? "" : json.optString("result"),
								json != null && json.optBoolean("allow_sms_code"));
					}
				});
				break;
			case "request_teltalor_api_user_status": {
				// the code screen (set_store) goes on to the completion once the number is verified; the
				// web page's store check (check_store) opens the user's store page, or asks for the number first
				final boolean setStore = args.getString("response_tag", "").endsWith("set_store");
				// The phone number is the only value sent; the response_tag decided above picks
				// what the answer does.
				partnerCall(teltalor + "user/status", "mobile_number=" + Uri.encode(args.getString("mobile_number", "")), json -> {
					boolean verified = json != null && "verified".equals(json.optString("status"));
					// Outcomes: no answer shows a connection error; from set_store, verified goes
					// to the completion and anything else shows the SMS error; from the web page,
					// verified opens the store page with store_id put into the query template, and
					// anything else opens the SMS number screen marked as coming from the web.
					if (json == null) {
						showErrorDialog(getString(R.string.partner_connection_error));
					} else if (setStore && verified) {
						navigateTo(tag, "move_teltalor_sms_complete", null);
					} else if (setStore) {
						showErrorDialog(getString(R.string.teltalor_sms_error_explain_text));
					} else if (verified) {
						openUrl(jp.gartador.yuzen.common.method.CommonMethod.concat(getString(R.string.teltalor_web_base_url),
								getString(R.string.teltalor_url_store_query).replace("{store_id}", json.optString("store_id"))));
					} else {
						Bundle web = new Bundle();
						web.putBoolean("IS_COME_FROM_WEB", true);
						web.putString("API_SMS_PARAM", "1");
						navigateTo(tag, "move_teltalor_sms_tel", web);
					}
				});
				break;
			}
			case "move_h2fenledex":
				// fenledexId is set only by a successful log-in in this session, so every new
				// session starts at the log-in screen even though the id is also stored in
				// preferences.
				if (fenledexId.isEmpty()) {
					showScreen(new app.fenledex.LoginFenledexFragment(), key, args);
				} else {
					openFenledexHistory(fenledex);
				}
				break;
			case "move_register_fenledex": {
				// the form's prefecture and shop lists are the app's categories and shops (GET_SHOP), asked for first while none are loaded
				// (the categories are emptied when the app starts or another app is loaded, the shops are not)
				if ((appShops.getShops().isEmpty() || shopCategories.getCategories().isEmpty()) && pendingFenledexForm == null) {
					// Same wait as move_registration: the GET_SHOP answer comes back here with
					// these arguments, and the non-null field then lets the form open.
					pendingFenledexForm = args;
					showLoadingDialog(true);
					requestLoader.startRequest("GET_SHOP", this, null, null);
					break;
				}
				// Cleared so a later visit asks for the lists again if they are still empty.
				pendingFenledexForm = null;
				final app.fenledex.RegisterFenledexFragment form = new app.fenledex.RegisterFenledexFragment();
				// the birthday picker hands a FENLEDEX date to dateSearchFragment: the form shows it and sends it
				dateSearchFragment = new DateField() {
					@Override
					public void setDateText(String date) {
						super.setDateText(date);
						form.setBirthday(date);
						// The request value drops the slashes, so "yyyy/MM/dd" becomes "yyyyMMdd".
						form.birthdayParam = date.replace("/", "");
					}
				};
				showScreen(form, key, args);
				break;
			}
			case "move_confirm_register_fenledex":
				showScreen(new app.fenledex.ConfirmRegisterFenledexFragment(), key, args);
				break;
			case "request_login_fenledex": {
				final String id = args.getString("fenledex_id", "");
				// The id, password and phone number are each Uri-encoded into the form body.
				partnerCall(fenledex + "login", "fenledex_id=" + Uri.encode(id) + "&password=" + Uri.encode(args.getString("password", ""))
						+ "&mobile_number=" + Uri.encode(args.getString("mobile_number", "")), json -> {
					// The summary is reset before parsing, so a failed call leaves no earlier
					// member's data.
					fenledexSummary.reset();
					if (json != null) fenledexSummary.parse(json.toString());
					// 100 is the result code this handler takes as success.
					if (fenledexSummary.getResultCode() == 100) {
						fenledexId = id;
						// The id is stored per app under "fenledex_id_" plus the app id.
						prefs.putString("fenledex_id_" + appId, id);
						openFenledexHistory(fenledex);
					} else if (shownScreen() instanceof app.fenledex.LoginFenledexFragment) {
						// the screen sends no second log-in until its flag is cleared
						app.fenledex.LoginFenledexFragment login = (app.fenledex.LoginFenledexFragment) shownScreen();
						login.loginInProgress = false;
						login.showGeneralError(getString(json == null ? R.string.partner_connection_error : R.string.fenledex_login_error));
					}
				});
				break;
			}
			case "request_regist_user_fenledex": {
				// The phone number is zero-padded to at least seven digits, e.g. 12345 becomes
				// 0012345; after it, only the String values of the bundle are added, each name and
				// value Uri-encoded.
				StringBuilder form = new StringBuilder("mobile_number=" + String.format("%1$07d", memberInfo.getMobileNumber()));
				for (String name : args.keySet()) {
					if (args.get(name) instanceof String) form.append('&').append(Uri.encode(name)).append('=').append(Uri.encode(args.getString(name)));
				}
				partnerCall(fenledex + "register", form.toString(), json -> {
					if (json == null || json.optInt("result_code") != 100) {
						showErrorDialog(getString(json == null ? R.string.partner_connection_error : R.string.fenledex_register_error));
						return;
					}
					// The new member id is stored per app before the screens are changed.
					prefs.putString("fenledex_id_" + appId, json.getString("fenledex_id"));
					// back to the log-in, which shows the new member number
					getSupportFragmentManager().popBackStack("move_register_fenledex", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
					// Both log-in and registration entries are popped inclusively before a fresh
					// log-in screen is pushed under the same name, so back then leads to what was
					// under the first log-in.
					getSupportFragmentManager().popBackStack("move_h2fenledex", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
					showScreen(new app.fenledex.LoginFenledexFragment(), "move_h2fenledex", new Bundle());
					// The error dialog is used as a notice here, showing the new member id.
					showErrorDialog(getString(R.string.fenledex_register_done, json.getString("fenledex_id")));
				});
				break;
			}
			case "get_location_fenledex":
				partnerCall(fenledex + "zipcode", "zipcode=" + Uri.encode(args.getString("zipcode", "")), json -> {
					// The address is set only when the call succeeded with result code 100 and the
					// registration form is still the screen shown.
					if (json != null && json.optInt("result_code") == 100 && shownScreen() instanceof app.fenledex.RegisterFenledexFragment) {
						((app.fenledex.RegisterFenledexFragment) shownScreen()).setAddress(json.getString("address"));
					}
				});
				break;
			case "move_mypage":
				// before the first CTC log-in the tutorial leads to it (its last page is the log-in)
				if (new app.ctc.CtcService(this, null).isLoggedIn()) {
					showScreen(new app.ctc.CtcMyPageFragment(), key, args);
				} else {
					showScreen(new app.ctc.TutorialFragment(), key, args);
				}
				break;
			case "move_ad": case "move_shopnews":
				// the favourite shops are looked up among the app's shops: GET_SHOP first while none are loaded, as move_category
				if ((appShops.getShops().isEmpty() || shopCategories.getCategories().isEmpty()) && pendingFavoriteList == null) {
					pendingFavoriteList = key;
					showLoadingDialog(true);
					requestLoader.startRequest("GET_SHOP", this, null, null);
					break;
				}
				pendingFavoriteList = null;
				// CtcFavoriteFragment reads isAD: true for move_ad, false for move_shopnews.
				args.putBoolean("isAD", key.equals("move_ad"));
				showScreen(new app.ctc.CtcFavoriteFragment(), key, args);
				break;
			case "move_c2w":
				// the area map: the button's link is the JSON list of the areas' codes and pages
				args.putString("TARGET_URL", args.getString("MOVE_URL", ""));
				showScreen(new app.ctc.CtcLinkPageFragment(), key, args);
				break;
		}
	}

	/** The Fenledex member's point history, newest first. */
	void openFenledexHistory(String fenledex) {
		// The history is cleared whatever the outcome, so a failed call shows the error with an
		// empty history rather than the last one.
		partnerCall(fenledex + "history", "fenledex_id=" + Uri.encode(fenledexId), json -> {
			fenledexHistory.clear();
			if (json == null) {
				showErrorDialog(getString(R.string.partner_connection_error));
				return;
			}
			fenledexHistory.parse(json.toString());
			showScreen(new app.fenledex.PointHistoryFenledexFragment(), "PointHistoryFenledexFragment", new Bundle());
		});
	}
	// the in-app web pages and partner memberships
	/** The web views' cookie store (set when the first web page opens). */
	public android.webkit.CookieManager cookieManager;
	// the TeltaLor store pages and the CTC link of the web page; no settings response turns them on
	public boolean isStoreLinkEnabled = false, isCtcLinkEnabled = false;
	public boolean isLoggedIn = false, footerMenuEnabled = false;
	// the web page takes the back key / a sub screen is shown over the page and may be closed
	public boolean overrideBackKeyEvent = false, isSubScreenShown = false, isSubScreenReturnable = false;
	/**
	 * Holds the web page's file callback between openFileChooser and onActivityResult, which hands
	 * request code 1005 back to it.
	 */
	private final app.model.ImageChooser imageChooser = new app.model.ImageChooser();

	/** The TeltaLor store id: the member's id. */
	public String getCurrentUserId() { return memberInfo.getMemberId(); }

	/** A URL that the web page must not hand to a native screen (none are listed). */
	public boolean isInExcludeList(String url) { return false; }

	/** A web page's file input: the chooser of a photo or a camera shot answers the page's callback. */
	public void openFileChooser(android.webkit.WebView webView, android.webkit.ValueCallback<Uri[]> callback,
			android.webkit.WebChromeClient.FileChooserParams params) {
		// The callback must be set before the chooser launches, since the result is delivered back
		// through it.
		imageChooser.setCallback(callback, params);
		imageChooser.launchChooser(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1005 the web page's file chooser, 1006 the timeline photo, 1007 the
		// settings photo; each result goes only to the handler of its own code.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1005) imageChooser.onActivityResult(this, resultCode, data);
		if (requestCode == 1006) onTimelinePhoto(resultCode, data); // the timeline editor's photo
		if (requestCode == 1007) onSettingPhoto(resultCode, data); // the legacy settings' profile picture
	}


	// registration, member card, legacy settings
	public boolean registrationStarted = false, registrationResumed = false, isFeatureA = false, isFeatureF = false,
			isDirectRegistration = false, pendingMemberRegist = false, needsRefresh = false, registrationTopVisited = false;
	/**
	 * Reads the stored user id through user_data each time it is asked.
	 */
	public final UserInfoState userInfoState = new UserInfoState();
	// the registration form: which pages and boxes it shows (no settings response turns the user page on)
	public boolean isMembershipEnabled = false, isNameEnabled = false, isBirthdayEnabled = false,
			isAttributeInputEnabled = true, isManualSlide = false;
	/** The form's attribute settings (the APPS_REQUEST settings) and its name row / terms links. */
	public static ShopSettings attributeConfig;
	/**
	 * Points at the ShellSettings that contactConfig held when the class was loaded; applySettings
	 * does not point this name anywhere else.
	 */
	public static ShellSettings appSetting = contactConfig;
	public static boolean registrationActive = false;
	private app.registration.RegistrationFragment2 registrationForm;
	public static final ContactInfo contactInfo = new ContactInfo();
	public static final ShopList shopData = new ShopList();

	/** The member's contact details are complete once the name and the birthday are entered. */
	public static class ContactInfo {
		/**
		 * Both the name and the birthday must be non-empty; it reads the static userInfo, which
		 * startApp replaces.
		 */
		public boolean isContactCompleted() {
			return !userInfo.getName().isEmpty() && !userInfo.getBirthday().isEmpty();
		}
	}

	/** The shops of the app (GET_SHOP), of which the member picks favourites. */
	public static class ShopList {
		/**
		 * Both methods read appShops at the time of the call, so they see the latest GET_SHOP
		 * answer.
		 */
		public java.util.ArrayList<app.model.ShopCategoryData> getCategories() {
			return appShops.getShops();
		}
		public java.util.ArrayList<app.model.ShopCategoryData> getShopCategories() {
			return appShops.getShops();
		}
	}

	// the legacy settings screen (move_setting_old): which of its sections it shows; no settings
	// response names them
	public jp.gartador.yuzen.fragment.SettingFragment settingFragment;
	public boolean showSettingHeader = true, isFeatureB = true, isF6Ready = true, showAttributes = true,
			isJVisible = true, showFavorites = true, showRulesRow = true, showPrivacyRow = true, settingDestroyed = false;
	/** The FAQ page of the member's session (used only with isCtcApp). */
	public String lastSessionId = "";
	/** The birthday picker's other callers: the prepaid card's profile and the Fenledex date search (not in this build). */
	public DateField dateSearchFragment;
	public SolvaRenProfile solvaRenFragment = new SolvaRenProfile();
	public static class DateField {
		/**
		 * The Fenledex registration subclasses this so a picked date also reaches its form.
		 */
		public String dateValue = "";
		public void setDateText(String date) { dateValue = date; }
	}
	public static class SolvaRenProfile {
		public final ProfileView profileView = new ProfileView();
	}
	public static class ProfileView {
		/**
		 * The birthday is written straight into the shared userInfo.
		 */
		public void setBirthday(String birthday) { userInfo.setBirthday(birthday); }
	}

	/** update_*: a field the member changed on the settings screen is sent as USER_{FIELD}. */
	void sendUserField(String key, Bundle args) {
		// Examples: update_gender drops "update_", seven characters, to get GENDER, reads the
		// bundle key GENDER and sends USER_GENDER; setting_regist_birth sends USER_BIRTHDAY from
		// the key Birthday; update_mail_address sends USER_MAIL from the key NAME. A missing value
		// is sent empty.
		String field = key.equals("setting_regist_birth") ? "BIRTHDAY" : key.equals("update_mail_address") ? "MAIL" : key.substring(7).toUpperCase(java.util.Locale.ROOT);
		String value = args.getString(key.equals("setting_regist_birth") ? "Birthday" : key.equals("update_mail_address") ? "NAME" : field, "");
		requestLoader.startRequest("USER_UPDATE_REQUEST", this, "apps_id=" + appId + "&USER_" + field + "=" + Uri.encode(value), null);
	}

	// the member screen (MemberFragment): a card member sees the card layouts; the work attribute and
	// several cards are not used by this app
	public boolean needsReload = false, isCardMember = false, useWorkAttribute = false, useMultipleCards = false;
	/** The favourite shops (adList) as the member screen reads them. */
	public static final FavoriteData favoriteData = new FavoriteData();
	public static class FavoriteData {
		/**
		 * Reads the static adList when called, so it follows loadApp's replacement and the latest
		 * FAVORITE_REQUEST.
		 */
		public java.util.ArrayList<Integer> getFavoriteIds() { return adList.getFavoriteIds(); }
	}
	/** Pixels per dp. */
	public float getDensityRate() { return getResources().getDisplayMetrics().density; }

	/** USER_CHECK_REQUEST: the member of the transfer code becomes this installation's user. */
	void onTransferResult(String response) throws Exception {
		// A new profile is parsed from the answer, and its user id decides whether the transfer
		// worked.
		MemberProfile moved = new MemberProfile("");
		moved.parse(response);
		// An empty user id means the code matched nobody; the alert is shown and nothing is
		// stored.
		if (moved.getUserId().isEmpty()) {
			showAlertWithOk(getString(R.string.dialog_error_title), getString(R.string.dialog_transfer_error), getString(R.string.dialog_button_close));
			return;
		}
		AppPreferences prefs = AppPreferences.getInstance(this);
		prefs.setUserId(appId, moved.getUserId());
		prefs.setTransperCode(appId, moved.getTransperCode());
		prefs.setAppToken(appId, moved.getToken());
		// The start-up requests run again for the moved user, the first run is marked ended and
		// the back stack is cleared to home.
		startApp(moved.getUserId());
		endFirstRun();
		navigateTo(LOG_TAG, "move_home", null);
	}

	/** ATTR_ALERT: the registration form has an item left empty. */
	void onAttrAlert() {
		showAlertWithOk(getString(R.string.dialog_error_title), getString(R.string.dialog_attr_alert), getString(R.string.dialog_button_close));
	}

	/** The free user-info form can be filled in once the user is registered (has an id). */
	public class UserInfoState {
		public boolean isAvailable() {
			// Reads the stored id through user_data, so it becomes true as soon as registration
			// has stored one.
			return !user_data.getUser_ID().isEmpty();
		}
	}

	/**
	 * member_regist: the user was registered as the app started, so this ends the first-run
	 * registration; an introducer's number (INVITE) is sent with the user's fields first.
	 */
	void onMemberRegist(Bundle args) {
		// Order of the branches: a transfer code wins and returns before anything else is sent;
		// then the invite goes out; ATTR_SET shows the attributes page and returns without ending
		// the first run; otherwise each form's favourites are sent, the questionnaire is submitted
		// and the first run ends.
		String invite = args.getString("INVITE", "");
		String transfer = args.getString("TRANSFER", "").trim();
		// The code is trimmed, so a code of only spaces counts as none.
		if (!transfer.isEmpty()) {
			// the transfer page: the member's data come back by its code (USER_CHECK_REQUEST)
			requestLoader.startRequest("USER_CHECK_REQUEST", this, "apps_id=" + appId + "&transfer_code=" + Uri.encode(transfer), null);
			return;
		}
		if (!invite.isEmpty() && !invite.equals("-")) { // the transfer page sends "-" for no introducer
			requestLoader.startRequest("USER_UPDATE_REQUEST", this, "apps_id=" + appId + "&USER_INVITE=" + Uri.encode(invite), null);
		}
		if (args.getBoolean("ATTR_SET")) { // the transfer page of step 1: the attributes page follows
			// MemberFragment reads 3 as its attributes page.
			args.putInt("MEMBER_ID", 3);
			showScreen(new jp.gartador.yuzen.fragment.MemberFragment(), "MemberFragment", args);
			return;
		}
		if (shownScreen() instanceof app.registration.RegistrationFragment) { // the CTC form: its favourite shops
			// The CTC form's favourites are sent with the app id only.
			sendFavoriteShops("apps_id=" + appId, ((app.registration.RegistrationFragment) shownScreen()).getFavoriteIds());
		}
		// registrationForm is cleared after sending, so a second member_regist does not send it
		// again.
		if (registrationForm != null && registrationForm.isAdded()) {
			// the registration form: its fields and favourite shops are kept and sent
			registrationForm.saveInputValues();
			String params = "apps_id=" + appId + registrationForm.buildQueryParams();
			sendFavoriteShops(params, registrationForm.getFavoriteIds());
			registrationForm = null;
		}
		// the new UI's first run: the favourite shops and the questionnaire's answers that its screens kept
		if (!getOmiseViewModel().isSelectedIdsEmpty()) {
			sendFavoriteShops("apps_id=" + appId, new java.util.ArrayList<>(getOmiseViewModel().getSelectedIds()));
		}
		// The answers are submitted even when the questionnaire was never shown.
		getOmiseViewModel().submitAnswers(getContainer_app_id(), memberInfo.getUserId());
		endFirstRun();
		navigateTo(LOG_TAG, "move_home", null);
	}

	/**
	 * The first run has ended (INSTALL_END): from now on the footer and the drawer show the badges
	 * of the user's unread items, which are kept under the user's id (BadgeKey).
	 */
	void endFirstRun() {
		// The tag is stored under the container app id, which is appId whenever appId is set.
		saveInstallTag(getContainer_app_id(), "INSTALL_END");
		AppPreferences.getInstance(this).setBadgeKey(appId, memberInfo.getUserId());
		if (drawerController != null) drawerController.refreshBadges(); // its rows were bound while the key was empty
	}

	/** The registration's fields with the favourite shops as shops_id[n]. */
	void sendFavoriteShops(String params, java.util.ArrayList<Integer> favorites) {
		// Example: params "apps_id=5" with favourites 3 and 8 becomes
		// "apps_id=5&shops_id[0]=3&shops_id[1]=8"; a null or empty list sends params unchanged.
		for (int i = 0; favorites != null && i < favorites.size(); i++) {
			params += "&shops_id[" + i + "]=" + favorites.get(i);
		}
		// The "shops_id" extra makes the answer ask for FAVORITE_REQUEST again, so adList picks up
		// the new favourites.
		requestLoader.startRequest("USER_UPDATE_REQUEST", this, params, "shops_id");
	}

	/** The member card shows four number fields instead of one. */
	public boolean isAccountShown = false;
	/** The flavour id of a build made for one client app (none here). */
	public String lastFlavor = "";

	/** One unit of the member screens' margins in pixels. */
	public float getTotalScroll() {
		// The same value as getDensityRate, under the name the member screens call.
		return getResources().getDisplayMetrics().density;
	}

	/** The member card with the numbers stored for the app. */
	void openMemberCard(String key, Bundle args) {
		// The four stored numbers are copied into userInfo before the card opens, so it shows what
		// was saved for this app.
		AppPreferences prefs = AppPreferences.getInstance(this);
		userInfo.setCardNumber1(prefs.getCardNumber(appId));
		userInfo.setCardNumber2(prefs.getCardNumber2(appId));
		userInfo.setCardNumber3(prefs.getCardNumber3(appId));
		userInfo.setCardNumber4(prefs.getCardNumber4(appId));
		showScreen(new jp.gartador.yuzen.fragment.MemberCardFragment(), key, args);
	}

	/** update_card_number: the numbers entered are kept for the app and sent with the user's fields. */
	void saveCardNumbers() {
		// All four numbers are kept locally, but only the first is sent to the server as
		// USER_CARD_NUMBER.
		AppPreferences prefs = AppPreferences.getInstance(this);
		prefs.setCardNumber(appId, userInfo.getCardNumber1());
		prefs.setCardNumber2(appId, userInfo.getCardNumber2());
		prefs.setCardNumber3(appId, userInfo.getCardNumber3());
		prefs.setCardNumber4(appId, userInfo.getCardNumber4());
		requestLoader.startRequest("USER_UPDATE_REQUEST", this, "apps_id=" + appId + "&USER_CARD_NUMBER=" + Uri.encode(userInfo.getCardNumber1()), null);
	}

	// the member card list (MemberCardFragment2), adding a card (MemberCardScanFragment)
	// and its barcode dialog; the settings holders of these screens are the app's basis settings
	public static ShellSettings featureSettings = contactConfig, barcodeSettings = contactConfig,
			memberCardSettings = contactConfig, shopSettings = contactConfig;
	/**
	 * Set by onMembershipCards when it opens the list, and read back when a card is deleted.
	 */
	public jp.gartador.yuzen.fragment.MemberCardFragment2 memberFragment;
	/** Several membership cards (basis member_cards); the member's own card is the last (ownCardFirst: the first). */
	public boolean isCustomMember = false, ownCardFirst = false, showDefaultIcon = true, showNameInput = true;
	/** Adding a card: the camera scan row (no camera on this device), the shop name row; the scan screen is open. */
	public boolean barcodeScanEnabled = false, shopNameInputEnabled = false, memberScreenShown = false;
	public int currentCardPosition = 0;
	public String pendingLabel = "", pendingSubLabel = "", inputMemberNumber = "", inputShopName = "";
	public java.util.ArrayList<Integer> selectedIds = new java.util.ArrayList<Integer>();
	/** The barcode dialog's name for the scale of the 640 px artwork. */
	public float getScale() { return getScrollY(); }

	/** insert_/delete_membership_number, update_membership_name: the card change goes with USER_REQUEST, which answers the cards. */
	void sendMembershipCard(String key, Object extra) {
		// The user's ids go with every change, and USER_REQUEST's answer brings back the whole
		// card list.
		String params = "apps_id=" + appId + "&users_id=" + memberInfo.getUserId();
		if (key.equals("insert_membership_number")) {
			// Example: "0123,4,Shop A" gives membership_number=0123, shops_id=4 and
			// shop_name=Shop%20A; a missing third part sends an empty name, and the shop id is not
			// encoded.
			String[] card = String.valueOf(extra).split(",", 3); // "number,shopId,shopName"
			params += "&membership_number=" + Uri.encode(card[0]) + "&shops_id=" + card[1] + "&shop_name=" + Uri.encode(card.length > 2 ? card[2] : "");
		} else if (key.equals("delete_membership_number")) {
			params += "&delete_membership_number=" + Uri.encode(String.valueOf(extra));
		} else {
			// Any key other than insert and delete expects a Bundle holding "number" and "name".
			Bundle card = (Bundle) extra;
			params += "&membership_number=" + Uri.encode(card.getString("number", "")) + "&membership_name=" + Uri.encode(card.getString("name", ""));
		}
		requestLoader.startRequest("USER_REQUEST", this, params, key);
	}

	/** USER_REQUEST: the cards are kept; the list opens, or shows them again once a card was added or deleted. */
	void onMembershipCards(String response, String key) throws Exception {
		// The cards are parsed first, so every branch below sees the new list; key is the extra
		// the request was started with.
		memberInfo.parseCards(response);
		showLoadingDialog(false);
		if ("move_member".equals(key)) {
			// The flag tells the member screens that several cards are in use.
			isCustomMember = true;
			showScreen(memberFragment = new jp.gartador.yuzen.fragment.MemberCardFragment2(), key, null);
		} else if ("insert_membership_number".equals(key)) {
			inputMemberNumber = "";
			getSupportFragmentManager().popBackStack(); // back to the list, which is drawn again
		} else if ("delete_membership_number".equals(key) && memberFragment != null && memberFragment.isAdded()) {
			// The position goes back to the first card, since the deleted card's position may be
			// gone.
			currentCardPosition = 0;
			memberFragment.reloadCards();
		}
	}

	/** The photo last picked for the member's picture. */
	android.graphics.Bitmap profilePhoto;

	/** A photo picked for the legacy settings' profile picture: shown there, which sends setting_img_regist. */
	void onSettingPhoto(int resultCode, Intent data) {
		// Ignored unless the pick succeeded and the legacy settings screen is still attached.
		if (resultCode != RESULT_OK || data == null || data.getData() == null || settingFragment == null || !settingFragment.isAdded()) return;
		try (InputStream in = getContentResolver().openInputStream(data.getData())) {
			android.graphics.Bitmap picked = android.graphics.BitmapFactory.decodeStream(in);
			if (picked == null) return;
			// profilePhoto changes only for an image that decodes; the IMAGE_REQUEST answer caches
			// it later.
			profilePhoto = picked;
			settingFragment.setProfileImage(picked, data.getData());
		} catch (IOException e) {
			Log.w(LOG_TAG, "photo not read", e);
		}
	}

	/** IMAGE_REGIST of the profile picture: IMAGE_REQUEST makes the uploaded image the member's picture. */
	void onProfilePhoto(String response) throws Exception {
		ResponseParser parser = new ResponseParser();
		parser.load(response, false);
		// No current id means the upload gave no image id; the overlay is hidden and the picture
		// is left unchanged.
		if (parser.getCurrentId() == null) {
			showLoadingDialog(false);
			return;
		}
		// The answer to IMAGE_REQUEST caches and saves profilePhoto under the member id.
		requestLoader.startRequest("IMAGE_REQUEST", this, "users_id=" + memberInfo.getUserId() + "&image_id=" + parser.getCurrentId(), null);
	}

	// my car (GNote), my bike (Zuttoride Market), road service, partner member log-in
	// (Zuttoride / Umedia / Suzuki World) and the bike-shop search top
	/** The partner member cards screen while it is shown. */
	public app.fragment.ListMemberCardFragment listMemberCardFragment;
	/** The partner of the member log-in: Umedia (read under three names), Suzuki World, else Zuttoride. */
	public boolean isUmediaLogin = false, isUmediaMemberLogin = false, isPartnerMode = false, isMyBikeLogin = false;
	public boolean loginFromRoadService = false, isBikeshopMode = false, isBikeShopTopActive = false;
	public boolean isMemberCardLocked = false, isMemberCardMenuShown = false;
	/** The member number typed last on the partner log-in. */
	public String cardNumber = "";
	/** The card that opened the screen shown now (car, bike). */
	public int pageIndex = 0;
	/** The coupon link of the my-bike log-in and the bike reservation page (APPS settings). */
	public boolean isCouponEnabled = false, reservationEnabled = false;
	public String couponTitle = "", reservationPage = "";
	public int currentScreen = 0;
	/** Layout factors of the vehicle screens: their artwork is drawn for the 640 px screen too. */
	public float uiScale = 1f, widthScale = 1f, ratio = 1f, densityBase = 1f;
	public float getDisplayDensity() { return metrics().density; }
	public float getScaleRatio() { return getScrollY(); }
	/** The user's GNote cars, read under two names. */
	public static app.model.CarListParser carListStore = new app.model.CarListParser(), mycar_car_info_list = carListStore;
	/** The user's bikes and the garage of one bike (Zuttoride Market). */
	public static app.mybike.VehicleList vehicleList = new app.mybike.VehicleList();
	public static app.mybike.MaintenanceStatus maintenanceStatus = new app.mybike.MaintenanceStatus();
	/**
	 * Bound when the class was loaded to the contactConfig of that moment; applySettings does not
	 * point these names anywhere else.
	 */
	public static ShellSettings homeConfig = contactConfig, linkConfig = contactConfig;
	/** The partner member cards, put in order of expiry before the road service opens. */
	public static MemberInfoListParser locationHelper2 = appState;

	/** The pager of the car cards, and whether its delete dialog is open. */
	public static class CarScreen { public androidx.viewpager.widget.ViewPager pager; public DialogState dialogState = new DialogState(); }
	/**
	 * A plain flag holder shared with the car screens.
	 */
	public static class DialogState { public boolean showing; }
	/** The bike cards, which the bike's hide dialog works on. */
	public static class BikeScreen { public BikeCards myCarFragment = new BikeCards(); }
	/**
	 * The adapter is set by the bike screen, so selectCar does nothing until then.
	 */
	public static class BikeCards {
		public boolean dialogShowing;
		public app.mybike.MyBikeCardAdapter adapter;
		/** The dialog's yes: the bike is hidden (the last one logs out). */
		public void selectCar(String bikeId) { if (adapter != null) adapter.removeBike(bikeId); }
	}
	/**
	 * Final holders: their inner fields change, the objects stay the same for the activity's life.
	 */
	public final CarScreen carScreen = new CarScreen();
	public final BikeScreen bikeScreen = new BikeScreen();

	/** A web page inside the app. */
	public void openUrl(String url) {
		// Goes through navigateTo, so the page opens through the same move_web case as any button.
		Bundle args = new Bundle();
		args.putString("MOVE_URL", url);
		navigateTo(LOG_TAG, "move_web", args);
	}

	/** The GNote / reservation web page of a car or bike. */
	public void openMyCarWeb(String url) {
		// Pushed directly under the tag MyCarWebFragment, without going through navigateTo.
		Bundle args = new Bundle();
		args.putString("MOVE_URL", url);
		showScreen(new app.mycar.MyCarWebFragment(), "MyCarWebFragment", args);
	}

	/** The window's full-screen mode (no status bar), which the web pages leave while they are shown. */
	public void setFullScreen(boolean full) {
		// The flag is added or cleared on this activity's window only.
		if (full) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void refreshNavigation() {
		// Re-lays out the bars with the screen running on under the footer, but only once the
		// header exists.
		if (navigationFragment != null) setFragmentVisible(true);
	}

	/** Back from the road service screens: to the screen before the road service top. */
	public void popLoadServiceFragment() {
		// Inclusive, so the road service top and every screen above it are popped.
		getSupportFragmentManager().popBackStack("LoadServiceFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/** Back from the bike-shop road service: to the bike-shop search top. */
	public void popBikeshopFragments() {
		// Flags 0 keep DrawerMenuFragment itself and pop only the screens above it.
		isBikeshopMode = false;
		getSupportFragmentManager().popBackStack("DrawerMenuFragment", 0);
	}

	/** Which partner the member screens are for; the cards in memory are the partner's own. */
	void setPartner(boolean umedia, boolean suzukiWorld) {
		// The cached cards are dropped only when the partner changes; e.g. switching from the
		// default partner to umedia clears appState, while choosing the same partner again keeps
		// it. umedia sets three flags together.
		if (umedia != isUmediaLogin || suzukiWorld != isMyBikeLogin) appState.clearMembers();
		isUmediaLogin = isUmediaMemberLogin = isPartnerMode = umedia;
		isMyBikeLogin = suzukiWorld;
	}

	/** A user logged in to My Bike (Zuttoride Market) has the Suzuki World member screens (IS_MY_BIKE_LOGIN). */
	boolean hasMyBikeLogin() {
		// A non-empty token stored under "token_" plus the app id counts as logged in.
		return !AppPreferences.getInstance(this).getBikeMarketToken("token_" + appId).isEmpty();
	}

	String partnerRequest(String suffix) {
		// Example: with isUmediaLogin false and isMyBikeLogin true, "_LOGIN" gives
		// "SUZUKI_WORLD_LOGIN"; umedia is chosen first when both flags are set.
		return (isUmediaLogin ? "UMEDIA" : isMyBikeLogin ? "SUZUKI_WORLD" : "ZUTTORIDE") + suffix;
	}

	/** The screens and events of the vehicle and road service screens. */
	void onVehicleKey(String tag, String key, final Bundle args) {
		// userId is read once here, so every call and answer below uses the user that was current
		// when the key arrived.
		final AppPreferences prefs = AppPreferences.getInstance(this);
		final String userId = memberInfo.getUserId();
		switch (key) {
			// my car
			case "move_mycardata": case "move_gnote": case "MYCAR_LOGIN_REFRESH":
				// "{}" is the stored value for no car log-in, which move_logout_gnote writes;
				// otherwise the saved car and phone numbers log in again, and a stored value that
				// is not valid JSON falls back to the log-in screen.
				if (prefs.getUserMycar().equals("{}")) {
					showScreen(new app.mycar.MycarLoginFragment(), "MycarLoginFragment", args);
				} else {
					try {
						JSONObject login = new JSONObject(prefs.getUserMycar());
						args.putString("USER_CAR_NUMBER", login.optString("car_no"));
						args.putString("USER_PHONE_NUMBER", login.optString("phone_no"));
						// MYCAR_LOGIN_REFRESH passes refresh as true, so an open car list is
						// reloaded in place instead of pushed again.
						loginMyCar(args, key.equals("MYCAR_LOGIN_REFRESH"));
					} catch (org.json.JSONException e) {
						showScreen(new app.mycar.MycarLoginFragment(), "MycarLoginFragment", args);
					}
				}
				break;
			case "move_mycar_login":
				showScreen(new app.mycar.MycarLoginFragment(), "MycarLoginFragment", args);
				break;
			case "MYCAR_LOGIN":
				loginMyCar(args, false);
				break;
			case "move_history_car":
				showScreen(new app.mycar.MyCarMaintenanceHistoryFragment(), "MyCarMaintenanceHistoryFragment", args);
				break;
			case "MYCAR_UPDATE_LIST": {
				final String carId = args.getString("car_id", "");
				// The delete answer carries the updated car list; a refusal stops before the open
				// list is reloaded.
				runVehicleCall(() -> gnote.GNoteRepository.getInstance().deleteCar(this, appId, userId, carId), response -> {
					if (!readCars(response)) return;
					androidx.fragment.app.Fragment shown = getSupportFragmentManager().findFragmentByTag("MyCarDataFragment");
					if (shown instanceof app.mycar.MyCarDataFragment) ((app.mycar.MyCarDataFragment) shown).reloadCards();
				});
				break;
			}
			case "request_ott_gnote":
				runVehicleCall(() -> gnote.GNoteRepository.getInstance().requestOneTimeToken(this, appId, userId), response -> {
					// The one-time token is read from the answer's ott element and Uri-encoded
					// into the web page's query.
					openMyCarWeb(getString(R.string.gnote_api_url) + "web?ott=" + Uri.encode(xmlValue(response, "ott")));
				});
				break;
			case "move_logout_gnote":
				prefs.setUserMycar("{}");
				// The cars in memory are cleared with the stored log-in, so no screen shows them
				// afterwards.
				carListStore.APP_DATA_MYCAR_LIST.clear();
				navigateTo(tag, "move_home", null);
				break;
			case "pick_car_image": case "pick_bike_image":
				// the photo of a car or bike comes from the gallery, which this stand-in device lacks
				Log.d(LOG_TAG, key + " needs a gallery app");
				break;
			// my bike
			case "move_zrmarket":
				// An empty token means no bike log-in for this app; otherwise the list is fetched
				// at once.
				if (prefs.getBikeMarketToken("token_" + appId).isEmpty()) {
					showScreen(new app.mybike.MybikeLoginFragment(), "MybikeLoginFragment", args);
				} else {
					navigateTo(tag, "request_zuttoride_market_list", args);
				}
				break;
			case "request_zuttoride_market_login": {
				// Both values are Uri-encoded into the form body.
				final String form = "login_id=" + Uri.encode(args.getString("login_id", "")) + "&password=" + Uri.encode(args.getString("password", ""));
				runVehicleCall(() -> postForm(getString(R.string.zuttoride_market_api_url) + "login", form), response -> {
					JSONObject json = new JSONObject(response);
					// 100 is the result code taken as success.
					if (json.optInt("result_code") != 100) {
						// the log-in screen shows the refusal under its fields and takes taps again
						((app.mybike.MybikeLoginFragment) getSupportFragmentManager().findFragmentByTag("MybikeLoginFragment")).setErrorVisible(true);
						return;
					}
					// The token is kept per app, and the list is asked for with an empty bundle,
					// so it opens as a new screen.
					prefs.setBikeMarketToken("token_" + appId, json.getString("token"));
					navigateTo(tag, "request_zuttoride_market_list", new Bundle());
				});
				break;
			}
			case "request_zuttoride_market_list": {
				// IS_UPDATE decides between reloading the list shown and opening a new one.
				final boolean update = args.getBoolean("IS_UPDATE", false);
				final String form = "token=" + Uri.encode(prefs.getBikeMarketToken("token_" + appId));
				runVehicleCall(() -> postForm(getString(R.string.zuttoride_market_api_url) + "vehicles", form), response -> {
					// The list is cleared before parsing, so nothing of an earlier answer remains.
					vehicleList.clear();
					vehicleList.parseResponse(response);
					if (vehicleList.getResultCode() != 100) {
						// an expired token logs out
						prefs.setBikeMarketToken("token_" + appId, "");
						showScreen(new app.mybike.MybikeLoginFragment(), "MybikeLoginFragment", new Bundle());
						return;
					}
					// Bikes the user has hidden are dropped before any screen reads the list.
					vehicleList.removeHiddenVehicles(this);
					androidx.fragment.app.Fragment shown = getSupportFragmentManager().findFragmentByTag("MyBikeDataFragment");
					// With IS_UPDATE and the bike list on screen it reloads in place; otherwise
					// the log-in entries are popped and a new list is pushed, so back does not
					// return to the log-in.
					if (update && shown instanceof app.mybike.MyCarDataFragment) {
						((app.mybike.MyCarDataFragment) shown).reloadCars();
					} else {
						getSupportFragmentManager().popBackStack("MybikeLoginFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
						showScreen(new app.mybike.MyCarDataFragment(), "MyBikeDataFragment", new Bundle());
					}
				});
				break;
			}
			case "request_zuttoride_market_history_maintain_list": {
				final String form = "token=" + Uri.encode(prefs.getBikeMarketToken("token_" + appId)) + "&id=" + Uri.encode(args.getString("ID", ""));
				runVehicleCall(() -> postForm(getString(R.string.zuttoride_market_api_url) + "maintenance", form), response -> {
					// Replaced with a new status object before parsing, so the garage never shows
					// another bike's data.
					maintenanceStatus = new app.mybike.MaintenanceStatus();
					maintenanceStatus.parseResponse(response);
					showScreen(new app.mybike.MyGarageFragment(), "MyGarageFragment", new Bundle());
				});
				break;
			}
			case "move_history": {
				// the history of the card's bike (pageIndex; the empty card of no bikes has none): its maintenance is asked for first
				Bundle bike = new Bundle();
				// Example: pageIndex 2 with three bikes sends the third bike's id; pageIndex 3,
				// the empty card, sends an empty ID.
				bike.putString("ID", pageIndex < vehicleList.getVehicles().size() ? vehicleList.getVehicles().get(pageIndex).getId() : "");
				onVehicleKey(tag, "request_zuttoride_market_history_maintain_list", bike);
				break;
			}
			case "zuttoride_market_logout":
				// Logging out clears the token, the hidden-bike list and the bikes in memory.
				prefs.setBikeMarketToken("token_" + appId, "");
				prefs.setBikeMarketHiddenBikes("");
				vehicleList.clear();
				navigateTo(tag, "move_home", null);
				break;
			// road service
			case "move_roadservice": case "move_loadservice":
				// The partner is the bike-market one when the user is logged in there, else the
				// default; the cards are cleared if that changes.
				setPartner(false, hasMyBikeLogin());
				showScreen(new app.fragment.LoadServiceFragment(), "LoadServiceFragment", args);
				break;
			case "move_umedia_load_service":
				setPartner(true, false);
				showScreen(new app.fragment.LoadServiceFragment(), "LoadServiceFragment", args);
				break;
			case "move_loadservice_bikeshop":
				// Cleared again by popBikeshopFragments when the bike-shop screens are left.
				isBikeshopMode = true;
				showScreen(new app.fragment.LoadServiceFragment(), "LoadServiceFragment", args);
				break;
			case "move_loadservice_common":
				showScreen(new roadservice.RoadServiceMapFragment(), "RoadServiceMapFragment", args);
				break;
			case "move_road_service":
				// Bike-shop mode shows another screen under the same tag, so shownRoadService
				// returns null for it.
				showScreen(isBikeshopMode ? new app.stamp.NavBarPageFragment() : new app.fragment.RoadServiceInputFragment(), "RoadServiceInputFragment", args);
				break;
			case "move_road_service_input_common":
				showScreen(new roadservice.RoadServiceInputFragment(), "RoadServiceInputCommonFragment", args);
				break;
			case "SEND_MAIL_ZUTTORIDE": {
				// the request of the member on the card shown: accident or breakdown, as chosen on the top
				MemberInfoListParser.MemberInfo member = appState.members.isEmpty() ? null : appState.members.get(listMemberCardFragment != null && listMemberCardFragment.viewPager != null ? Math.min(listMemberCardFragment.viewPager.getCurrentItem(), appState.members.size() - 1) : 0);
				// Example: with three members and the pager on item 5, min(5, 2) = 2 picks the
				// last one; without a pager the first member is taken, and with no members the
				// typed cardNumber and an empty name are sent. The phone number comes from the
				// road service form when it is open.
				String params = "apps_id=" + appId + "&users_id=" + userId + "&title=" + Uri.encode(prefs.getBikeServiceTitle())
						+ "&member=" + Uri.encode(member == null ? cardNumber : member.getMember()) + "&name=" + Uri.encode(member == null ? "" : member.getName())
						+ "&tel=" + Uri.encode(shownRoadService() == null ? "" : shownRoadService().telInput.getText().toString().trim());
				requestLoader.startRequest("SEND_MAIL_ZUTTORIDE", this, params, null);
				break;
			}
			case "SEND_MAIL_LOAD_SERVICE": {
				// Every field comes from the bundle, each Uri-encoded and empty when missing.
				String params = "apps_id=" + appId + "&users_id=" + userId + "&name=" + Uri.encode(args.getString("NAME", ""))
						+ "&tel=" + Uri.encode(args.getString("TEL", "")) + "&note=" + Uri.encode(args.getString("NOTE", ""))
						+ "&address=" + Uri.encode(args.getString("ADDRESS_DESCRIPTION", "")) + "&position=" + Uri.encode(args.getString("POSITION", ""));
				requestLoader.startRequest("SEND_MAIL_LOAD_SERVICE", this, params, null);
				break;
			}
			// partner member log-in and cards
			case "move_umedia_login":
				setPartner(true, false);
				openMemberCards(args);
				break;
			case "move_zuttoride":
				// IS_MY_BIKE_LOGIN is put in the arguments so the card screens can read it too.
				args.putBoolean("IS_MY_BIKE_LOGIN", hasMyBikeLogin());
				setPartner(false, args.getBoolean("IS_MY_BIKE_LOGIN"));
				openMemberCards(args);
				break;
			case "move_zuttoride_login": case "move_zuttoride_member_login":
				// the home's member button opens the Zuttoride log-in, Suzuki World's for a user logged in to My Bike
				if (key.equals("move_zuttoride_login") && !args.containsKey("IS_MY_BIKE_LOGIN")) args.putBoolean("IS_MY_BIKE_LOGIN", hasMyBikeLogin());
				// Only an explicit IS_MY_BIKE_LOGIN changes the partner, so
				// move_zuttoride_member_login without it keeps the current one.
				if (args.containsKey("IS_MY_BIKE_LOGIN")) setPartner(false, args.getBoolean("IS_MY_BIKE_LOGIN"));
				// Bike-shop mode shows another screen under the same tag.
				showScreen(isBikeshopMode ? new app.stamp.NavBarFragment() : new app.fragment.MemberLoginFragment(), "MemberLoginFragment", args);
				break;
			case "zuttoride_login": {
				showLoadingDialog(true);
				// The overlay is hidden again in onVehicleResult when the log-in answer arrives.
				String params = "apps_id=" + appId + "&users_id=" + userId + "&member=" + Uri.encode(args.getString("USER_MOBILE", ""))
						+ "&name=" + Uri.encode(args.getString("USER_NAME", ""));
				// The member number also goes as the extra, so onVehicleResult can store the token
				// under it and add it to the list of numbers.
				requestLoader.startRequest(partnerRequest("_LOGIN"), this, params, args.getString("USER_MOBILE", ""));
				break;
			}
			case "get_zuttoride_member_info":
				loadMemberCards(null);
				break;
			case "request_one_time_token_umedia":
				// The one-time token's address is the log-in address with "/login" replaced by
				// "/ott".
				runVehicleCall(() -> postForm(getString(R.string.member_login_umedia).replace("/login", "/ott"), "users_id=" + Uri.encode(userId)), response -> {
					openUrl(getString(R.string.umedia_store_top) + "ott/" + Uri.encode(xmlValue(response, "ott")));
				});
				break;
			case "move_web_zuttoride":
				showScreen(new app.fragment.WebFragment(), "WebFragment", args);
				break;
			case "move_bikeshop":
				// The screen is kept under both fields that the shop-search code reads.
				showScreen(omiseSearchFragment = activeFragment = new app.stamp.DrawerMenuFragment(), "DrawerMenuFragment", args);
				break;
		}
	}

	/** The road service request form shown now, or null. */
	app.fragment.RoadServiceInputFragment shownRoadService() {
		// Returns null unless the road service form is open and its phone field exists.
		androidx.fragment.app.Fragment shown = getSupportFragmentManager().findFragmentByTag("RoadServiceInputFragment");
		return shown instanceof app.fragment.RoadServiceInputFragment && ((app.fragment.RoadServiceInputFragment) shown).telInput != null
				? (app.fragment.RoadServiceInputFragment) shown : null;
	}

	/** The member cards when a member has logged in, else the log-in. */
	void openMemberCards(final Bundle args) {
		// Cards already in memory open at once; otherwise they are loaded first, and
		// showMemberCards falls back to the log-in when none came back.
		if (appState.members.isEmpty()) {
			loadMemberCards(() -> showMemberCards(args));
		} else {
			showMemberCards(args);
		}
	}

	void showMemberCards(Bundle args) {
		// An empty list after loading means no member is logged in, so the log-in screen opens.
		if (appState.members.isEmpty()) {
			showScreen(new app.fragment.MemberLoginFragment(), "MemberLoginFragment", args);
		} else {
			listMemberCardFragment = new app.fragment.ListMemberCardFragment();
			showScreen(listMemberCardFragment, "ListMemberCardFragment", args);
		}
	}

	/**
	 * The partner's cards of the member numbers logged in on this phone (their tokens), asked of the
	 * partner's server; a number of another partner gets no card there.
	 */
	void loadMemberCards(final Runnable then) {
		// One POST per stored member number that has a token, all on one worker thread; answers
		// whose result is "1" are joined inside a cards element with their XML declarations
		// removed, so MemberInfoListParser reads them in one pass. Example: numbers "A,B" with
		// only A's token stored give a cards element holding A's answer alone.
		final AppPreferences prefs = AppPreferences.getInstance(this);
		final String url = getString(isUmediaLogin ? R.string.get_info_member_umedia : isMyBikeLogin ? R.string.get_info_member_suzuki_world : R.string.get_info_member_zuttoride);
		runVehicleCall(() -> {
			// The wrapper element makes the joined answers one XML document.
			StringBuilder cards = new StringBuilder("<cards>");
			for (String number : prefs.getArrayUser().split(",")) {
				if (prefs.getBikeServiceToken(number).isEmpty()) continue;
				String card = postForm(url, "token=" + Uri.encode(prefs.getBikeServiceToken(number)));
				// replaceFirst removes each answer's leading XML declaration, which may not appear
				// inside the wrapper.
				if ("1".equals(xmlValue(card, "result"))) cards.append(card.replaceFirst("<\\?xml[^>]*>", ""));
			}
			return cards.append("</cards>").toString();
		}, response -> {
			MemberInfoListParser info = new MemberInfoListParser();
			info.parse(response);
			// The list is cleared before the new cards are added, so this replaces rather than
			// adds.
			appState.clearMembers();
			appState.members.addAll(info.members);
			appState.refresh();
			// The cards are also stored as JSON in preferences.
			prefs.setBikeServiceData(new com.google.gson.Gson().toJson(appState.members));
			if (then != null) then.run();
		});
	}

	/** The responses of the partner log-in, member info and road service mails. */
	void onVehicleResult(String requestName, String response, String extra) throws Exception {
		// Dispatched by the end of the request name: _LOGIN, _MEMBER_INFO, and otherwise one of
		// the two mail requests.
		showLoadingDialog(false);
		AppPreferences prefs = AppPreferences.getInstance(this);
		// The log-in answer is read directly from its XML; the token must be there for the next
		// step.
		if (requestName.endsWith("_LOGIN")) {
			// <root><result>1</result><token/></root> (read here, not through app.model.LoginResult)
			String token = xmlValue(response, "token");
			// Fails when result is not "1" or the token is empty; the error text depends on
			// whether the umedia partner is active.
			if (!"1".equals(xmlValue(response, "result")) || token.isEmpty()) {
				showErrorDialog(getString(isUmediaLogin ? R.string.member_login_error_umedia : R.string.member_login_error));
				return;
			}
			// extra is the member number: the token is stored under it, and the number is appended
			// to the comma list, e.g. "A" then "A,B".
			prefs.setBikeServiceToken(extra, token);
			String numbers = prefs.getArrayUser();
			// The first number is stored alone, later ones after a comma, matching the split in
			// loadMemberCards.
			prefs.setArrayUser(numbers.isEmpty() ? extra : numbers + "," + extra);
			requestLoader.startRequest(partnerRequest("_MEMBER_INFO"), this, "token=" + Uri.encode(token), extra);
		} else if (requestName.endsWith("_MEMBER_INFO")) {
			MemberInfoListParser info = new MemberInfoListParser();
			info.parse(response);
			// Unlike loadMemberCards, the new member's cards are added to the ones already in
			// memory.
			appState.members.addAll(info.members);
			appState.refresh();
			prefs.setBikeServiceData(new com.google.gson.Gson().toJson(appState.members));
			// The log-in screen is popped before the cards open, so back does not return to it.
			getSupportFragmentManager().popBackStack("MemberLoginFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			openMemberCards(new Bundle());
		} else {
			app.model.ResultCodeParser sent = new app.model.ResultCodeParser();
			sent.parse(response);
			// Any result code other than "100" shows the required-input dialog; success shows
			// nothing.
			if (!"100".equals(sent.getResultCode())) showErrorDialog(getString(R.string.dialog_required_input));
		}
	}

	/** Logs in to GNote with the car number and phone number and shows the car cards. */
	void loginMyCar(Bundle args, boolean refresh) {
		// On success the numbers are stored as JSON with car_no and phone_no, which move_mycardata
		// reads back to log in again.
		final String carNo = args.getString("USER_CAR_NUMBER", ""), phoneNo = args.getString("USER_PHONE_NUMBER", "");
		runVehicleCall(() -> gnote.GNoteRepository.getInstance().login(this, appId, memberInfo.getUserId(), carNo, phoneNo), response -> {
			if (!readCars(response)) {
				showErrorDialog(getString(R.string.text_mycar_login_error_1));
				return;
			}
			// JSONObject.put returns the object, which lets both values be chained into one
			// string.
			AppPreferences.getInstance(this).setUserMycar(new JSONObject().put("car_no", carNo).put("phone_no", phoneNo).toString());
			getSupportFragmentManager().popBackStack("MycarLoginFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// A refresh reloads the open car list; otherwise a new list is pushed after the log-in
			// is popped.
			if (refresh && getSupportFragmentManager().findFragmentByTag("MyCarDataFragment") instanceof app.mycar.MyCarDataFragment) {
				((app.mycar.MyCarDataFragment) getSupportFragmentManager().findFragmentByTag("MyCarDataFragment")).reloadCards();
			} else {
				showScreen(new app.mycar.MyCarDataFragment(), "MyCarDataFragment", new Bundle());
			}
		});
	}

	/** Takes the car list of a GNote answer; false when the server refused. */
	boolean readCars(String response) {
		// The list is cleared and parsed again whatever the result, so callers read the answer's
		// list; the method returns true only for result code "100".
		carListStore.clearResult();
		carListStore.parseResult(response);
		carListStore.refresh();
		carListStore.commit();
		return "100".equals(carListStore.resultCode);
	}

	/**
	 * Both interfaces let their lambdas throw; runVehicleCall catches and reports either failure.
	 */
	interface VehicleCall { String call() throws Exception; }
	interface VehicleAnswer { void accept(String response) throws Exception; }

	/** Runs a call to the GNote / Zuttoride Market / partner server off the main thread. */
	void runVehicleCall(VehicleCall call, VehicleAnswer answer) {
		// The overlay is shown here and hidden on the main thread before the answer runs.
		showLoadingDialog(true);
		new Thread(() -> {
			String response = null;
			try {
				// Any exception from the call, including a network failure, leaves the response
				// null.
				response = call.call();
			} catch (Exception e) {
				Log.e(LOG_TAG, "vehicle request failed", e);
			}
			final String result = response;
			runOnUiThread(() -> {
				showLoadingDialog(false);
				// A null response shows the generic error on the main thread; an exception inside
				// answer is logged and shows the same error.
				if (result == null) {
					showErrorDialog(getString(R.string.text_mycar_login_error_2));
					return;
				}
				try {
					answer.accept(result);
				} catch (Exception e) {
					Log.e(LOG_TAG, "vehicle answer failed", e);
					showErrorDialog(getString(R.string.text_mycar_login_error_2));
				}
			});
		}).start();
	}

	/** The text of the first element named tag in an XML answer ("" when there is none). */
	static String xmlValue(String xml, String tag) throws Exception {
		// A new pull parser is made for each call, so calls do not share any state.
		org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
		parser.setInput(new java.io.StringReader(xml));
		for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Returns the text of the first start tag with that name, e.g. "result" in a root
			// element holding result 1 gives "1"; nextText throws if that element holds child
			// elements, and the exception reaches the caller.
			if (event == org.xmlpull.v1.XmlPullParser.START_TAG && parser.getName().equals(tag)) return parser.nextText();
		}
		return "";
	}

	/** A form POST; the answer's text. */
	static String postForm(String url, String form) throws IOException {
		// The form must already be URL-encoded; it is sent as UTF-8, and the body is read back as
		// UTF-8 text.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body is written before the answer is read, which the connection requires for a
			// POST.
			try (java.io.OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			// An error status makes getInputStream throw IOException; disconnect runs in every
			// case.
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				return out.toString("UTF-8");
			}
		} finally {
			c.disconnect();
		}
	}

	// shop-app container (shop search, my list of shop apps, shop editing)
	/** Omise/Ofuro search results out of shop_db: the list that the list, map and edit screens share. */
	public static app.model.OmiseShopRecord leftDrawerHelper = new app.model.OmiseShopRecord();
	/** Apple Car search results out of shop_db. */
	public static app.model.ShopRecord appleCarShopList = new app.model.ShopRecord();
	/** My-list search results (search_app_omise on the server), page by page. */
	public static app.model.ShopAppInfoParser itemStore = new app.model.ShopAppInfoParser();
	static {
		// The shared result lists start empty when the class loads.
		leftDrawerHelper.clearOmiseShops();
		appleCarShopList.clearAppleCarShops();
	}
	/**
	 * The number of shops in one list page, for both shop searches.
	 */
	static final int SHOP_PAGE_SIZE = 10;
	/** Where a search starts from while the app knows no location. */
	static final double SHOP_DEFAULT_LAT = 35.65654754638672, SHOP_DEFAULT_LON = 139.6995849609375;

	public app.guide.OmiseSearchTopFragment omiseSearchFragment, activeFragment;
	public app.coupon.AppleCarTopFragment appleCarTopFragment;
	public app.guide.AdvancedSearchFragment advancedSearchFragment, appleCarAdvancedFragment;
	public app.mylist2.MyListShopFragment myListShopFragment;
	public app.mylist.MyListShopFragment myListShopWagamachiFragment;
	public app.mylist2.AppSearchFragment appSearchOmiseFragment;
	public app.mylist.AppSearchFragment appSearchWagamachiFragment;
	public app.guide.EditShopFragment omiseSearchEditShopFragment;
	public app.mylist2.EditShopFragment editShopFragment;
	public app.mylist.EditShopFragment editShopWagamachiFragment;
	/**
	 * Start at the default origin; updateLocation replaces them with the last known fix.
	 */
	public double latitude = SHOP_DEFAULT_LAT, longitude = SHOP_DEFAULT_LON;
	public int countA5, appLoadCount, shopAddCount, shopLoadCount, omiseLaunchCount, itemCount, imageScrollInterval = 3000;
	public boolean appSearchRequested, forceReload, fullScreen, isFirstLaunch3, isBusy, isBeta, isB5Ready, isE5Ready, imageReady,
			badgeDataReady, isAdvancedSearchShown, isAppSearchActive, isEditShopShown, isFragmentReady, isMyListShown,
			isOmiseListActive, isSearchActive, isShopListActive, isShopListShown, isSubPageOpen, isTopScreenActive,
			isViewAttached, navigationLocked, subScreenShown, topScreenShown, editShopActive;
	public int scrollMode;
	public String prefNameSuffix = "";
	/** Pixels per dp: the divisor of the screens' dp units. */
	public final float densityRatio = android.content.res.Resources.getSystem().getDisplayMetrics().density,
			densityScale = densityRatio, displayRatio = densityRatio, displayScale = densityRatio, dpiRate = densityRatio,
			baseDensity = densityRatio, scaleBase = densityRatio, scaleFactor = densityRatio, scaleRatio = densityRatio;
	public final float layoutRatio = 1f;
	/** Pixels per dp under the names of the screens of the shop search (also read by the loyalty, partner membership and vehicle screens). */
	public final float density = densityRatio, baseScale = densityRatio;
	/** The factor of the boxes sized from the screen width (1: as drawn). */
	public final float scale = 1f, screenRatio = 1f;

	/** The folder of the common artwork (the shop search's guide pages, buttons and icons). */
	public String getCommonCachePath() { return getCommonDirPath(); }

	/** True when every one of the permissions has been granted. */
	public static boolean hasAllPermissions(android.app.Activity activity, String... permissions) {
		// An empty list of permissions returns true.
		for (String permission : permissions) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}
	/**
	 * Holds the current my-list search: "all", "search_word" or "industry_category", with its
	 * value, kept between the first page and load_more_app_shop.
	 */
	private String shopSearchType = "all", shopSearchValue = "";
	/**
	 * Both databases are made on first use by omiseDb and appleCarDb.
	 */
	private app.payment.ShopDatabase2 omiseShopDb;
	private app.payment.ShopDatabase appleCarShopDb;

	/** The scale of the artwork under its other names. */
	public float getStdPadding() { return getScrollY(); }
	public float getScaleFactor() { return getScrollY(); }
	public float getLayoutWidth() { return getZoomLevel(); }

	/** Moves and events of the shop search, Apple Car search and my-list screens; false for any other key. */
	boolean handleShopAppKey(String tag, String key, Bundle args) {
		switch (key) {
			// the screens of the MoveTypes OMISE_SEARCH, OFURO_SEARCH, APPLE_CAR, OMISEAPP, WAGAMACHIAPP
			case "move_omise_search": case "move_ofuro_search": case "move_omise_search_app":
				// hasRemoteData is true only for the ofuro key, hasSyncedData only for the other
				// two keys in an app that is not a bike shop; e.g. move_omise_search in a plain
				// app gives false and true.
				hasRemoteData = key.equals("move_ofuro_search");
				hasSyncedData = !hasRemoteData && !hasCachedTab; // the Omise search: its screens take the omiseapp artwork
				// The table is updated on a worker thread, so the search screen opens without
				// waiting for it.
				loadShopTable();
				// the bike-shop app's search top is its own, with the Zuttoride rows in its drawer
				if (hasCachedTab) navigateTo(tag, "move_bikeshop", null);
				else showScreen(omiseSearchFragment = activeFragment = new app.guide.OmiseSearchTopFragment(), "OmiseSearchTopFragment", null);
				break;
			case "move_apple_car":
				// The Apple Car search reads shop_db like the Omise search, after the same table
				// update.
				hasLocalData = true;
				loadShopTable();
				showScreen(appleCarTopFragment = new app.coupon.AppleCarTopFragment(), "AppleCarTopFragment", null);
				break;
			case "move_omiseapp": openMyList(false); break;
			case "move_wagamachiapp": openMyList(true); break;
			case "move_edit_shop_omise_search": showScreen(omiseSearchEditShopFragment = new app.guide.EditShopFragment(), key, args); break;
			case "move_edit_shop_apple_car": showScreen(new app.coupon.EditShopFragment(), key, args); break;
			case "move_advanced_search": showScreen(advancedSearchFragment = new app.guide.AdvancedSearchFragment(), key, args); break;
			case "move_advanced_search_apple_car": showScreen(appleCarAdvancedFragment = new app.guide.AdvancedSearchFragment(), key, args); break;
			case "move_shop_details": showScreen(new app.guide.ShopDetailsRegisteredFragment(), key, args); break;
			case "move_shop_details_apple_car": showScreen(new app.coupon.ShopDetailsRegisteredFragment(), key, args); break;
			case "move_shop_details_not_registered": showScreen(new app.guide.ShopDetailsFragment(), key, args); break;
			case "move_shop_details_not_registered_apple_car": showScreen(new app.coupon.ShopDetailsFragment(), key, args); break;
			case "move_guide_omise_search_fragment": showScreen(new app.guide.SearchGuideFragment(), key, args); break;
			case "move_guide_apple_car_fragment": showScreen(new app.coupon.AppGuideFragment(), key, args); break;
			case "back_omise_search_app": case "back_apple_car_app":
				getSupportFragmentManager().popBackStack();
				break;
			case "back_omise_app": case "back_wagamachi_app": // the my list's screens close: back to the app's screen under them
				getSupportFragmentManager().popBackStack("MyListShopFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			case "move_my_list_shop":
				getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// Every screen is popped before the my list opens again for the brand in use.
				openMyList(isWagamachiApp);
				break;
			case "move_app_omise":
				// The search screen was made by openMyList; it is null if the my list was never
				// opened for this brand.
				if (isWagamachiApp) showScreen(appSearchWagamachiFragment, key, args);
				else showScreen(appSearchOmiseFragment, key, args);
				break;
			case "move_edit_shop":
				if (isWagamachiApp) showScreen(editShopWagamachiFragment = new app.mylist.EditShopFragment(), key, args);
				else showScreen(editShopFragment = new app.mylist2.EditShopFragment(), key, args);
				break;
			// the Omise / Ofuro search (app.guide) searches shop_db through ShopDatabase2
			case "search_app_omise_search": searchOmiseShops(args, args.getString("SEARCH_WORD"), null, false); break;
			case "search_all_app_omise_search": searchOmiseShops(args, null, null, false); break;
			case "search_all_app_omise_search_map": searchOmiseShops(args, null, null, true); break;
			case "search_app_shop_omise_search": // the advanced search of the Apple Car list raises it too: then it searches the car shops
				if (appleCarAdvancedFragment != null && appleCarAdvancedFragment.isResumed()) searchAppleCarShops(args, null, args.getString("INDUSTRY_CATEGORY"), false);
				else searchOmiseShops(args, null, args.getString("INDUSTRY_CATEGORY"), false);
				break;
			case "load_more_app_shop_omise_search": {
				int page = args.getInt("PAGE");
				// A page is loaded only when it is past the current one, and the held list is
				// replaced with that page of SHOP_PAGE_SIZE shops.
				if (page > leftDrawerHelper.getCurrentPage()) {
					leftDrawerHelper.getOmiseShops().clear();
					leftDrawerHelper.getOmiseShops().addAll(omiseDb().takeShops(page, SHOP_PAGE_SIZE));
					leftDrawerHelper.setCurrentPage(page);
				}
				break;
			}
			case "select_ids_omise_app":
				omiseDb().loadShopsByCodes(args.getStringArrayList("shop_code"));
				break;
			// the Apple Car search (app.coupon) searches shop_db through ShopDatabase
			case "search_app_apple_car": searchAppleCarShops(args, args.getString("SEARCH_WORD"), null, false); break;
			case "search_all_app_apple_car": searchAppleCarShops(args, null, null, false); break;
			case "search_all_app_apple_car_map": searchAppleCarShops(args, null, null, true); break;
			case "load_more_app_shop_apple_car": {
				int page = args.getInt("PAGE");
				// The same paging rule for the Apple Car list.
				if (page > appleCarShopList.getCurrentPage()) {
					appleCarShopList.getAppleCarShops().clear();
					appleCarShopList.getAppleCarShops().addAll(appleCarDb().getLimitedShops(SHOP_PAGE_SIZE, page));
					appleCarShopList.setCurrentPage(page);
				}
				break;
			}
			case "select_ids_apple_car":
				appleCarDb().loadShopsByCodes(args.getStringArrayList("shop_code"));
				break;
			// the my lists (app.mylist, app.mylist2) search the shop apps on the server
			case "search_app_omise": searchShopApps("search_word", args.getString("SEARCH_WORD")); break;
			case "search_app_shop": searchShopApps("industry_category", args.getString("INDUSTRY_CATEGORY")); break;
			case "search_all_app_omise": case "search_all_app_wagamachi": searchShopApps("all", ""); break;
			case "load_more_app_shop":
				// TYPE and TYPE_VALUE default to the last search's values, which shopAppQuery
				// reads; the page comes under "Page".
				shopSearchType = args.getString("TYPE", shopSearchType);
				shopSearchValue = args.getString("TYPE_VALUE", shopSearchValue);
				requestLoader.startRequest("LOAD_MORE_APP", this, shopAppQuery(args.getString("Page")), "LOAD_MORE_APP");
				break;
			case "load_app_omise":
				// Opens the shop app of SHOP_ID through loadApp.
				openShopApp(args.getInt("SHOP_ID"));
				break;
			default:
				return false;
		}
		return true;
	}


	/** The my list of the brand, with its search screen made ready. */
	void openMyList(boolean wagamachi) {
		// The two flags are always opposite, and they decide which brand's screens open.
		isWagamachiApp = wagamachi;
		isOmiseApp = !wagamachi;
		// A new search screen is made on every open, for move_app_omise to show later.
		if (wagamachi) appSearchWagamachiFragment = new app.mylist.AppSearchFragment();
		else appSearchOmiseFragment = new app.mylist2.AppSearchFragment();
		// the rows of either my list (ShopListAdapter2) mark the Wagamachi my list collapsed as they open an app
		myListShopWagamachiFragment = new app.mylist.MyListShopFragment();
		if (wagamachi) showScreen(myListShopWagamachiFragment, "MyListShopFragment", null);
		else showScreen(myListShopFragment = new app.mylist2.MyListShopFragment(), "MyListShopFragment", null);
	}

	app.payment.ShopDatabase2 omiseDb() {
		// Made on first use and kept for the activity's life.
		if (omiseShopDb == null) omiseShopDb = new app.payment.ShopDatabase2(this);
		return omiseShopDb;
	}

	app.payment.ShopDatabase appleCarDb() {
		if (appleCarShopDb == null) appleCarShopDb = new app.payment.ShopDatabase(this);
		return appleCarShopDb;
	}

	/**
	 * Brings shop_db up to the server's shop table (GET {base_url}shops/{container app id}.csv, its first line
	 * the version): a new version updates the shops it has and inserts the others.
	 */
	void loadShopTable() {
		// The credentials are Base64 of "id:password", sent as Basic authentication.
		final String url = app.model.AppConfig.getInstance().getBaseUrl() + "shops/" + app.model.AppConfig.getInstance().getContainerAppId() + ".csv";
		final String auth = android.util.Base64.encodeToString((app.model.AppConfig.getInstance().getUserId() + ":" + app.model.AppConfig.getInstance().getUserPass()).getBytes(), android.util.Base64.NO_WRAP);
		showLoadingDialog(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
					con.setRequestProperty("Authorization", "Basic " + auth);
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(con.getInputStream(), "UTF-8"));
					// The first line is the table's version; when it equals the stored one nothing
					// else is read.
					String version = in.readLine();
					if (version != null && !version.equals(app.util.AppPreferences.getInstance(RootActivityImpl.this).getVersionCsvOmiseSearch())) {
						final java.util.List<app.model.OmiseShopRecord> rows = new java.util.ArrayList<>();
						in.readLine(); // column names
						String line;
						while ((line = in.readLine()) != null) {
							java.util.List<String> f = jp.gartador.yuzen.common.method.CsvParser.parse(line);
							// Rows with fewer than 21 fields are skipped; a non-numeric id,
							// position or app id throws NumberFormatException, which ends the read
							// and is only logged, so no row of that download is written.
							if (f.size() < 21) continue;
							app.model.OmiseShopRecord shop = new app.model.OmiseShopRecord();
							shop.setId(Integer.parseInt(f.get(0)));
							shop.setShopName(f.get(1));
							shop.setAddress(f.get(2));
							shop.setLatitude(Float.parseFloat(f.get(3)));
							shop.setLongitude(Float.parseFloat(f.get(4)));
							shop.setCompanyName(f.get(5));
							shop.setCategoryId(f.get(6));
							shop.setTextExplain(f.get(7));
							shop.setUrl(f.get(8));
							shop.setPhoneNumber(f.get(9));
							shop.setWorkTime(f.get(10));
							shop.setDayOff(f.get(11));
							shop.setImage1(f.get(12));
							shop.setImage2(f.get(13));
							shop.setImage3(f.get(14));
							shop.setImage4(f.get(15));
							shop.setAppIcon(f.get(16));
							shop.setAppId(Integer.parseInt(f.get(17)));
							shop.setShopCode(f.get(18));
							shop.setKeyword(f.get(19));
							shop.setDemoApp(f.get(20));
							rows.add(shop);
						}
						// written on the main thread, where the screens read shop_db (each call opens and closes it)
						runOnUiThread(() -> {
							// A shop already in shop_db is updated, any other one inserted, so
							// shops missing from the table stay.
							for (app.model.OmiseShopRecord shop : rows) {
								if (omiseDb().hasShop(shop.getId())) omiseDb().updateShop(shop);
								else omiseDb().insertShop(shop);
							}
							// The version is stored only after all rows are written, so a read
							// that failed is done again on the next search.
							app.util.AppPreferences.getInstance(RootActivityImpl.this).setVersionCsvOmiseSearch(version);
						});
					}
					in.close();
				} catch (java.io.IOException | RuntimeException e) {
					Log.w(LOG_TAG, "shop table not loaded: " + e);
				}
				// The overlay is hidden whether or not the update worked.
				showLoadingDialog(false);
			}
		}).start();
	}

	double[] searchOrigin(Bundle args) {
		// Coordinates in the arguments take priority over the activity's; with only GMO_Latitude
		// present, the longitude reads as 0.0.
		if (args.containsKey("GMO_Latitude")) return new double[] {args.getDouble("GMO_Latitude"), args.getDouble("GMO_Longitude")};
		return new double[] {latitude, longitude};
	}

	/** A search of shop_db (non-demo shops, nearest first); the first page goes to the list, or every shop to the map. */
	void searchOmiseShops(Bundle args, String word, String category, boolean map) {
		// The database is searched first, and the held list is filled from its results.
		double[] at = searchOrigin(args);
		omiseDb().loadDemoShops(at[0], at[1], word, category);
		leftDrawerHelper.clearOmiseShops();
		// The map gets every matching shop; the list gets page 1, and
		// load_more_app_shop_omise_search replaces it with later pages.
		leftDrawerHelper.getOmiseShops().addAll(map ? omiseDb().getShops() : omiseDb().takeShops(1, SHOP_PAGE_SIZE));
		leftDrawerHelper.setCurrentPage(1);
		if (map) showScreen(new app.guide.OmiseSearchMapFragment(), "OmiseSearchMapFragment", null);
		else showScreen(new app.guide.OmiseSearchListFragment(), "OmiseSearchListShopFragment", null);
	}

	void searchAppleCarShops(Bundle args, String word, String category, boolean map) {
		double[] at = searchOrigin(args);
		// The same for the car shops, through the other database.
		appleCarDb().loadNonDemoShops(at[0], at[1], word, category);
		appleCarShopList.clearAppleCarShops();
		appleCarShopList.getAppleCarShops().addAll(map ? appleCarDb().getShops() : appleCarDb().getLimitedShops(SHOP_PAGE_SIZE, 1));
		appleCarShopList.setCurrentPage(1);
		if (map) showScreen(new app.coupon.AppleCarMapFragment(), "AppleCarMapFragment", null);
		else showScreen(new app.coupon.AppleCarListShopFragment(), "AppleCarListShopFragment", null);
	}

	/** The form parameters of search_app_omise (the container app's catalogue) for the current search (TYPE of the result list) and the page. */
	String shopAppQuery(String page) {
		// search_word maps to "word", industry_category to "industry", anything else to "all".
		String type = shopSearchType.equals("industry_category") ? "industry" : shopSearchType.equals("search_word") ? "word" : "all";
		try {
			// Example: a search_word search for "ramen" on page "1" gives apps_id={container
			// id}&search_type=word&search_value=ramen&page=1 followed by the latitude and
			// longitude; URLEncoder turns spaces into "+".
			return "apps_id=" + app.model.AppConfig.getInstance().getContainerAppId() + "&search_type=" + type + "&search_value=" + java.net.URLEncoder.encode(shopSearchValue, "UTF-8")
					+ "&page=" + page + "&latitude=" + latitude + "&longitude=" + longitude;
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not reached.
			throw new IllegalStateException(e);
		}
	}

	void searchShopApps(String type, String value) {
		// A null value is kept as "", so shopAppQuery always has text to encode.
		shopSearchType = type;
		shopSearchValue = value == null ? "" : value;
		showLoadingDialog(true);
		// The type goes as the extra too, which onShopAppResult does not need because the request
		// name tells it apart.
		requestLoader.startRequest("LIST_SHOP_CODE", this, shopAppQuery("1"), "LIST_SHOP_CODE");
	}

	/** The answer of LIST_SHOP_CODE / LOAD_MORE_APP: the first page opens the result list, a later one is added to it. */
	boolean onShopAppResult(String requestName, String response) {
		// Only its two request names are handled; any other returns false.
		if (!requestName.equals("LIST_SHOP_CODE") && !requestName.equals("LOAD_MORE_APP")) return false;
		showLoadingDialog(false);
		app.model.ShopAppInfoParser page = new app.model.ShopAppInfoParser();
		try {
			// A parse failure hides the overlay and drops the page without changing itemStore.
			page.parse(response);
		} catch (Exception e) {
			Log.w(LOG_TAG, "shop apps not read: " + e);
			return true;
		}
		// The first page clears the held apps; a later page is added to them.
		if (requestName.equals("LIST_SHOP_CODE")) itemStore.clearApps();
		itemStore.getApps().addAll(page.getApps());
		itemStore.currentPage = page.getCurrentPage();
		// Both page numbers come from the answer, and the list screen reads them to know when to
		// stop loading.
		itemStore.nextPage = page.getNextPage();
		if (requestName.equals("LIST_SHOP_CODE")) {
			Bundle list = new Bundle();
			list.putString("TYPE", shopSearchType);
			list.putString("TYPE_VALUE", shopSearchValue);
			showScreen(isWagamachiApp ? new app.mylist.ShopListFragment() : new app.mylist2.ShopListFragment(), "AppSearchOmiseFragment", list);
		}
		return true;
	}

	/** The saved shops (Array_Shop) of the open brand, as Gson reads them into the given type. */
	<T> java.util.ArrayList<T> savedShops(java.lang.reflect.Type type) {
		// The saved shops are one JSON list in preferences; each caller gives the Gson type it
		// expects.
		String json = app.util.AppPreferences.getInstance(this).getArrayShop();
		// An empty string, or JSON that reads as null, gives a new empty list.
		java.util.ArrayList<T> list = json.isEmpty() ? null : new com.google.gson.Gson().<java.util.ArrayList<T>>fromJson(json, type);
		return list == null ? new java.util.ArrayList<T>() : list;
	}

	void saveShops(java.util.List<?> shops) {
		// The whole list is written back each time, in its current order.
		app.util.AppPreferences.getInstance(this).setArrayShop(new com.google.gson.Gson().toJson(shops));
	}

	/** Adds the search result with this shop code to the my list (once). */
	public void addItemToList(String shopCode) {
		java.util.ArrayList<app.model.ShopAppInfoParser> saved = savedShops(new com.google.gson.reflect.TypeToken<java.util.ArrayList<app.model.ShopAppInfoParser>>() {}.getType());
		// A code already saved returns at once, so the same shop is never saved twice.
		for (app.model.ShopAppInfoParser s : saved) if (s.getShopCode().equals(shopCode)) return;
		// The shop is looked up among the current search results and added only if it is found
		// there.
		for (app.model.ShopAppInfoParser s : itemStore.getApps()) {
			if (s.getShopCode().equals(shopCode)) {
				saved.add(s);
				saveShops(saved);
				return;
			}
		}
	}

	/** Adds the shop of shop_db with this id and code to the Omise search's saved shops (once). */
	public void storeCartEntry(int shopId, String shopCode) {
		java.util.ArrayList<app.model.OmiseShopRecord> saved = savedShops(new com.google.gson.reflect.TypeToken<java.util.ArrayList<app.model.OmiseShopRecord>>() {}.getType());
		// The same duplicate check by shop code as addItemToList.
		for (app.model.OmiseShopRecord s : saved) if (s.getShopCode().equals(shopCode)) return;
		java.util.ArrayList<String> codes = new java.util.ArrayList<>();
		codes.add(shopCode);
		// The shop is loaded from shop_db by its code, then matched by id among the loaded shops.
		omiseDb().loadShopsByCodes(codes);
		for (app.model.OmiseShopRecord s : omiseDb().getShops()) {
			if (s.getId() == shopId) {
				saved.add(s);
				saveShops(saved);
				return;
			}
		}
	}

	/** The same for the Apple Car search's saved shops. */
	public void storeOrderEntry(int shopId, String shopCode) {
		java.util.ArrayList<app.model.ShopRecord> saved = savedShops(new com.google.gson.reflect.TypeToken<java.util.ArrayList<app.model.ShopRecord>>() {}.getType());
		// The same as storeCartEntry, for the Apple Car database.
		for (app.model.ShopRecord s : saved) if (s.getShopCode().equals(shopCode)) return;
		java.util.ArrayList<String> codes = new java.util.ArrayList<>();
		codes.add(shopCode);
		appleCarDb().loadShopsByCodes(codes);
		for (app.model.ShopRecord s : appleCarDb().getShops()) {
			if (s.getId() == shopId) {
				saved.add(s);
				saveShops(saved);
				return;
			}
		}
	}

	/**
	 * Opens a shop's app in the shell (loadApp). The container's screens that its drawer opens
	 * (isFirstLaunch3) close back to it.
	 */
	void openShopApp(int shopAppId) {
		// The flags are set before loadApp so the shop app's screens can read them when they are
		// built.
		app.util.AppPreferences.getInstance(this).setOpenAppIdOmise(true);
		omiseLaunchCount++;
		openedShopAppId = shopAppId;
		isFirstLaunch3 = true;
		// loadApp tears down the container's screens and starts the shop app's own start-up chain.
		loadApp(String.valueOf(shopAppId));
	}
	/**
	 * The id of the last shop app opened, set before loadApp runs.
	 */
	public int openedShopAppId = 0;

	/** Drops a saved shop (by shop code) and the member number kept for its app. */
	public void removeStoredEntryById(String shopCode, String shopAppId) {
		// The entries are read as plain maps so one method serves every saved type.
		java.util.ArrayList<java.util.Map<String, Object>> saved = savedShops(new com.google.gson.reflect.TypeToken<java.util.ArrayList<java.util.Map<String, Object>>>() {}.getType());
		java.util.Iterator<java.util.Map<String, Object>> it = saved.iterator();
		while (it.hasNext()) {
			java.util.Map<String, Object> s = it.next();
			// The code is matched under "shopCode", else under "SHOP_CODE".
			Object code = s.containsKey("shopCode") ? s.get("shopCode") : s.get("SHOP_CODE");
			if (shopCode.equals(code)) it.remove();
		}
		saveShops(saved);
		// Clearing the app's stored user id means that opening it again registers a new user
		// through loadApp.
		app.util.AppPreferences.getInstance(this).setUserId(shopAppId, "");
	}
	/**
	 * Both of these names do the same as removeStoredEntryById.
	 */
	public void removeStoredItemAndSave(String shopCode, String shopAppId) { removeStoredEntryById(shopCode, shopAppId); }
	public void removeItem(String shopCode, String shopAppId) { removeStoredEntryById(shopCode, shopAppId); }

	/** Saves the edited list of saved shops in its order. */
	public final ShopListStore cartManager2 = new ShopListStore();
	public class ShopListStore {
		/**
		 * Saves the list in the order the edit screen gives it.
		 */
		public void saveList(java.util.List<?> shops) { saveShops(shops); }
	}

	/** Asks before a saved shop app leaves the my list (with the member number kept for it). */
	public void showPrimaryDialog(String title, String message, String yes, String no, final app.model.ShopAppInfoParser shop) {
		// Each dialog variant reads the code and app id from its own record type and shares one
		// confirmation.
		confirmShopRemoval(title, message, yes, no, shop.getShopCode(), shop.getAppId());
	}

	/** The same for a saved shop of the Apple Car search top. */
	public void showSecondaryDialog(String title, String message, String yes, String no, final app.model.ShopRecord shop) {
		confirmShopRemoval(title, message, yes, no, shop.getShopCode(), shop.getAppId());
	}

	/** The same for a saved shop of the Omise search top. */
	public void showTertiaryDialog(String title, String message, String yes, String no, final app.model.OmiseShopRecord shop) {
		confirmShopRemoval(title, message, yes, no, shop.getShopCode(), shop.getAppId());
	}

	void confirmShopRemoval(String title, String message, String yes, String no, final String shopCode, final int shopAppId) {
		// Only yes removes the shop; no just closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(yes, (d, w) -> {
					// On yes the shop is removed first, then each list that is attached redraws
					// from the saved list.
					removeStoredEntryById(shopCode, String.valueOf(shopAppId));
					if (myListShopWagamachiFragment != null && myListShopWagamachiFragment.isAdded()) myListShopWagamachiFragment.reloadItems();
					if (myListShopFragment != null && myListShopFragment.isAdded()) myListShopFragment.reloadShops();
					if (omiseSearchFragment != null && omiseSearchFragment.isAdded()) omiseSearchFragment.refreshFavourites();
					if (appleCarTopFragment != null && appleCarTopFragment.isAdded()) appleCarTopFragment.refreshShopList();
				})
				.setNegativeButton(no, null).show();
	}

	/** Lets the user open the side menu, or not. */
	public void setSlideMenuLocked(boolean locked) {
		// Does nothing before the drawer layout exists.
		if (drawerLayout != null) drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/** Takes the device's last known position, when the app may read it, as the place searches start from. */
	public void updateLocation() {
		// Without the location permission the coordinates stay as they are.
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
		android.location.LocationManager lm = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
		// The first enabled provider with a last known fix wins; with no fix the previous
		// coordinates, at first the defaults, stay.
		for (String provider : lm.getProviders(true)) {
			android.location.Location at = lm.getLastKnownLocation(provider);
			if (at != null) {
				latitude = at.getLatitude();
				longitude = at.getLongitude();
				return;
			}
		}
	}

	public void openOmiseSearchWeb(String url) { openShopWeb(new app.guide.WebFragment(), url); }
	public void openWebPage(String url) { openShopWeb(new app.coupon.WebSearchFragment(), url); }
	public void openWagamachiWeb(String url) { openShopWeb(new app.mylist.WebFragment(), url); }
	public void openOmiseWeb(String url) { openShopWeb(new app.mylist2.WebPageFragment(), url); }

	/**
	 * Every brand's web page is pushed under the tag "WebFragment".
	 */
	void openShopWeb(Fragment page, String url) {
		Bundle args = new Bundle();
		args.putString("MOVE_URL", url);
		showScreen(page, "WebFragment", args);
	}


	// loyalty screens (stamp card, QR scan, coupons, tickets, points, prepaid card)
	/** The language of the app's texts ("ja" keeps the 5x20 stamp sheets). */
	public static String currentLanguage = "ja";
	/** The coupons of COUPON_REQUEST (and the used ones) that the coupon screens show. */
	public static app.model.CouponDataParser couponStore = new app.model.CouponDataParser();
	/** The user's stamp card of STAMP_REQUEST (each stamp is an "author"), also read for its count. */
	public static app.model.StampDataParser stampCard = new app.model.StampDataParser(), stampStatus = stampCard;
	/** The stamp card screen, once opened. */
	public jp.gartador.yuzen.fragment.StampFragment stampFragment;
	public boolean isStampRefreshing, isStampVisible, ignoreStampClose, isNavigating, isAnimating;
	/** A full card goes to the partner (TeltaLor) API first (the apps settings' partner_stamp). */
	public boolean isPartnerApiEnabled = false;
	/** The member number on the stamp card. */
	public boolean showMemberNumber = true, hideMemberNumber = false;
	public int screenMode;
	/** The system's font scale: the stamp card divides its text sizes by it. */
	public float fontScale = 1f;
	/**
	 * A final holder, so screens can keep a reference to it.
	 */
	public final StampApi stampApi = new StampApi();

	/** The stamp card's requests, for this user when the screen passes no parameters. */
	public class StampApi {
		public void request(String requestName, androidx.fragment.app.FragmentActivity activity, String params, String extra) {
			// A null params falls back to this app and user, e.g. "apps_id=5&users_id=42".
			requestLoader.startRequest(requestName, activity, params != null ? params : "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), extra);
		}
	}

	/** A screen came to the front: its pending state starts again and the font scale is read anew. */
	public void refreshScreenState() {
		// The font scale is read from the current configuration, so a change in system settings is
		// picked up here.
		clearPendingFlag();
		syncOrderState();
		fontScale = getResources().getConfiguration().fontScale;
	}

	/** Shows or hides the header; the screens move up under a hidden one. */
	public void updateHeaderBar(boolean visible) {
		new LayoutRunnable(this, visible).run();
	}

	/** The coupon screens: per coupon id the end of its barcode's valid time and its countdown's remaining time. */
	public java.util.HashMap<Integer, Long> lastClickTimes = new java.util.HashMap<Integer, Long>();
	/**
	 * Both maps are keyed by coupon id and live as long as the activity.
	 */
	public java.util.HashMap<Integer, Double> amountByCode = new java.util.HashMap<Integer, Double>();
	/**
	 * A static flag shared by all coupon screens.
	 */
	public static boolean couponActionInProgress = false;
	public boolean isDataLoaded, hideCouponButton;

	/** Marks one item of a kind ("coupon") read. */
	public void sendJsonArrayEvent(String kind, String id) {
		// Only the "coupon" kind is handled; any other kind does nothing.
		if ("coupon".equals(kind)) memberInfo.couponIds.remove(id);
	}

	/** The screens and events of the loyalty screens. */
	void onLoyaltyEvent(String tag, String key, Bundle args) {
		// Each case opens a loyalty screen or sends the request whose answer updates it.
		switch (key) {
			case "move_qrcode":
				showScreen(new app.qrcode.QRCodeCameraFragment(), "QRCodeCameraFragment", args);
				break;
			case "move_solvaren_detail":
				showScreen(new app.solvaren.SolvaRenDetailFragment(), "SolvaRenDetailFragment", args);
				break;
			case "move_coupon":
			case "move_scratch": // a scratched coupon (COUPON_ID): the coupons are asked for anew, then its detail shows it
				// the list is shown once the user's coupons have arrived
				showLoadingDialog(true);
				// For move_scratch the coupon id goes as the extra, which makes the COUPON_REQUEST
				// answer replace the top screen with that coupon's detail instead of opening the
				// list.
				requestLoader.startRequest("COUPON_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(),
						key.equals("move_scratch") ? String.valueOf(args.getInt("COUPON_ID")) : null);
				// the app's time of the request, against which the screens count from the answer's current_time
				AppPreferences.getInstance(this).setTimeApp(appId, new java.util.Date().getTime());
				break;
			case "move_solvaren_history":
				showScreen(new app.solvaren.SolvaRenHistoryFragment(), "SolvaRenHistoryFragment", args);
				break;
			case "move_stamp":
				showLoadingDialog(true);
				// Null params means this app and user; the answer opens or refreshes the stamp
				// card.
				stampApi.request("STAMP_REQUEST", this, null, null);
				break;
			case "unread_stamp_update":
				// the card has shown its stamps: they count as seen
				memberInfo.setReadStampCount(stampCard.getAuthorCount());
				break;
			case "nec_stamp_add":
				// a stamp of the NEC stamp device (StampPlus)
				if (args.getBoolean("RESULT")) {
					showLoadingDialog(true);
					stampApi.request("STAMP_ADD_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId() + "&stamp_type=StampPlus", "1");
				}
				break;
			case "open_nfc_dialog":
				// Does nothing until the stamp card has been opened once.
				if (stampFragment != null) stampFragment.showNfcDialog();
				break;
			case "complete_stamp": // the card is full: the server gives its completion coupon, starts a new card and may raise the rank
				showLoadingDialog(true);
				stampApi.request("STAMP_COUPON_REQUEST", this, null, null);
				break;
			case "request_teltalor_api_user_stamp": // a partner member's full card is counted by the partner first, then completed the same way
				// Only a result of "OK" goes on to the completion; anything else, including no
				// answer, shows the connection error.
				partnerCall(getString(R.string.teltalor_api_base_url) + "user/stamp", "mobile_number=" + Uri.encode(args.getString("mobile_number", "")), json -> {
					if (json != null && "OK".equals(json.optString("result"))) navigateTo(tag, "complete_stamp", null);
					else showErrorDialog(getString(R.string.partner_connection_error));
				});
				break;
			case "move_coupon_detail":
				showScreen(new jp.gartador.yuzen.fragment.CouponDetailFragment(), "CouponDetailFragment", args);
				break;
			case "coupon_stamp_end":
				// the used coupon was stamped: back to the list, asked for anew
				getSupportFragmentManager().popBackStack("CouponFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				navigateTo(tag, "move_coupon", null);
				break;
			case "scratch_clear":
				// the seal is rubbed off: the user's coupon (COUPON_ID) is scratched on the server
				showLoadingDialog(true);
				// The coupon id goes as the extra too, so a refusal can be logged with it.
				requestLoader.startRequest("COUPON_SCRATCH_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId()
						+ "&id=" + args.getInt("COUPON_ID"), String.valueOf(args.getInt("COUPON_ID")));
				break;
			case "COUPON_USE":
				// the user's coupon (its id in the user's coupons) is used on the server
				requestLoader.startRequest("COUPON_USE_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId()
						+ "&id=" + args.getInt("COUPON_ID"), String.valueOf(args.getInt("COUPON_ID")));
				break;
			case "qrcode_stamp":
			case "nfc_stamp": {
				// a stamp by QR code (or NFC tag): the server checks the code first ("-1": not this app's)
				String qrcodeId = args.getString("QRCODE_ID", "-1");
				showLoadingDialog(true);
				// If the entry under the scanner is the ticket list, the code belongs to a ticket;
				// e.g. the entries TicketListFragment then QRCodeCameraFragment give a count of 2,
				// and entry 0 is the list.
				int screens = getSupportFragmentManager().getBackStackEntryCount();
				if (screens > 1 && "TicketListFragment".equals(getSupportFragmentManager().getBackStackEntryAt(screens - 2).getName())) { // the scanner of the ticket list reads a ticket's code
					// Cleared again when the ticket QR answer arrives.
					isScanningTicket = true;
					requestLoader.startRequest("QRCODE_TICKET_REQUEST", this, "users_id=" + memberInfo.getUserId() + "&qrcode_id=" + qrcodeId, qrcodeId);
					break;
				}
				// The code goes as the extra, so the check's answer can send it on with
				// STAMP_ADD_REQUEST.
				requestLoader.startRequest("QRCODE_STAMP_REQUEST", this,
						"apps_id=" + appId + "&users_id=" + memberInfo.getUserId() + "&qrcode_id=" + qrcodeId, qrcodeId);
				break;
			}
		}
	}

	/** The responses of the requests of the loyalty screens. */
	void onLoyaltyResult(String requestName, String response, String extra) throws Exception {
		// The overlay is hidden for every answer; a case that sends a follow-up request shows it
		// again.
		showLoadingDialog(false);
		switch (requestName) {
			case "QRCODE_STAMP_REQUEST": {
				app.qrcode.QRCodeResultParser check = new app.qrcode.QRCodeResultParser(this);
				check.parse(response);
				int message;
				// Only SUCCESS goes on: STAMP_ADD_REQUEST is sent with the scanned code as
				// parameter and the stamp quantity as extra, which the next answer shows.
				switch (check.getResultCode()) {
					case SUCCESS:
						// Shown again because the start of this method hid it.
						showLoadingDialog(true);
						requestLoader.startRequest("STAMP_ADD_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId()
								+ "&qrcode_id=" + extra, check.getStamp().getQuantity());
						return;
					case ALREADY_USED: message = R.string.dialog_qrcode_used_error; break;
					case EXPIRED: message = R.string.dialog_qrcode_expired_error; break;
					// Any other code, including an unknown one, shows the not-found message.
					default: message = R.string.dialog_qrcode_exist_error; break;
				}
				showAlertWithOk(getString(R.string.dialog_error_title), getString(message), getString(R.string.dialog_button_close));
				break;
			}
			case "COUPON_REQUEST": {
				// A new parser per answer, so couponStore changes only once everything below has
				// run.
				app.model.CouponDataParser coupons = new app.model.CouponDataParser();
				coupons.parse(response);
				// the stamp cards per rank, then the user's coupons that can still be used, newest first
				coupons.normalizeCoupons();
				coupons.removeExpiredUsed();
				coupons.removeIrrelevantUsed();
				coupons.removeDuplicateUsed();
				coupons.sortUsedCoupons();
				// couponStore is replaced only after all filters ran, so screens never see a
				// half-filtered list.
				couponStore = coupons;
				if (extra != null) { // move_scratch: the scratched coupon's detail in place of the one with the seal
					Bundle args = new Bundle();
					// extra is the coupon id as decimal text, turned back into an int.
					args.putInt("COUPON_ID", Integer.parseInt(extra));
					getSupportFragmentManager().popBackStack();
					showScreen(new jp.gartador.yuzen.fragment.CouponDetailFragment(), "CouponDetailFragment", args);
					break;
				}
				showScreen(new jp.gartador.yuzen.fragment.CouponFragment(), "CouponFragment", null);
				break;
			}
			case "COUPON_SCRATCH_REQUEST": {
				app.model.ResultParser scratched = new app.model.ResultParser();
				scratched.parse(response);
				androidx.fragment.app.Fragment detail = getSupportFragmentManager().findFragmentByTag("CouponDetailFragment");
				// The scratch page opens only for "OK" and while the coupon detail still exists;
				// anything else is only logged.
				if ("OK".equals(scratched.result) && detail instanceof jp.gartador.yuzen.fragment.CouponDetailFragment) {
					((jp.gartador.yuzen.fragment.CouponDetailFragment) detail).openScratchPage();
				} else {
					Log.w(LOG_TAG, "coupon scratch refused: " + extra);
				}
				break;
			}
			case "STAMP_ADD_REQUEST": {
				app.model.ResultParser added = new app.model.ResultParser();
				added.parse(response);
				// back from the scanner to the screen that opened it
				if (getSupportFragmentManager().findFragmentByTag("QRCodeCameraFragment") != null) {
					getSupportFragmentManager().popBackStack("QRCodeCameraFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				// The first value is the extra sent with the request (the QR check's quantity or
				// "1"), the second the quantity in this answer.
				showAlertWithOk("", getString(R.string.dialog_qrcode_stamp_added, extra, added.quantity), getString(R.string.dialog_button_close));
				// the stamp card shows the new stamps
				if (stampFragment != null) stampApi.request("STAMP_REQUEST", this, null, null);
				break;
			}
			case "COUPON_USE_REQUEST": {
				app.model.ResultParser used = new app.model.ResultParser();
				used.parse(response);
				androidx.fragment.app.Fragment detail = getSupportFragmentManager().findFragmentByTag("CouponDetailFragment");
				if (detail instanceof jp.gartador.yuzen.fragment.CouponDetailFragment) {
					((jp.gartador.yuzen.fragment.CouponDetailFragment) detail).handleCountdownState("OK".equals(used.result));
				}
				break;
			}
			case "STAMP_COUPON_REQUEST": {
				// the coupon is in the user's coupons now; after a rank up the new card has the rank's sheet
				app.model.RankUpParser rank = new app.model.RankUpParser();
				rank.parse(response);
				// The back key is released once the completion answer has come.
				isBackBlocked = false;
				// The rank changes only when the answer reports a rank up.
				if (rank.isRankUp()) memberInfo.setRankType(rank.getStampRank());
				showAlertWithOk("", rank.isRankUp() ? getString(R.string.stamp_rank_up, rank.getStampLabel()) : getString(R.string.stamp_complete), getString(R.string.dialog_button_close));
				// The "complete" extra makes the STAMP_REQUEST answer clear the old card's stamps
				// before drawing.
				stampApi.request("STAMP_REQUEST", this, null, "complete");
				break;
			}
			case "STAMP_REQUEST": {
				app.model.StampDataParser card = new app.model.StampDataParser();
				// The card parser is reset before parsing, so no stamps of an earlier answer
				// remain.
				card.resetData(true);
				card.parse(response);
				app.model.RankUpParser rank = new app.model.RankUpParser();
				rank.parse(response);
				// The same answer carries the rank, which is kept when present.
				if (rank.getStampRank() != null) memberInfo.setRankType(rank.getStampRank());
				stampCard = stampStatus = card;
				if (stampFragment != null && isStampVisible && "complete".equals(extra)) { // the completed card's stamps are gone: draw the new card afresh
					stampFragment.clearStampLayer();
					stampFragment.refreshStamps(true);
				} else if (stampFragment != null && isStampVisible) {
					stampFragment.refreshStamps(false);
				} else {
					// A new stamp screen is made when none is visible, and stampFragment keeps it
					// for later refreshes.
					stampFragment = new jp.gartador.yuzen.fragment.StampFragment();
					showScreen(stampFragment, "StampFragment", null);
				}
				break;
			}
		}
	}

	// tickets
	/** The member's tickets of TICKET_REQUEST that the ticket screens show. */
	public static app.model.TicketData ticketData = new app.model.TicketData();
	/** The one-time ticket chosen in the list (null for another ticket type). */
	private app.model.TicketData.Ticket resultListener;
	/**
	 * Set by the list for a one-time ticket and read when the detail opens.
	 */
	public app.model.TicketData.Ticket getResultListener() { return resultListener; }
	public void setResultListener(app.model.TicketData.Ticket ticket) { resultListener = ticket; }
	/** The online-sales button over the ticket list, and a ticket QR scan still under way. */
	public boolean isTicketOnlineSales, isScanningTicket;
	/** A ticket detail is open over the list (its back button then goes to the list). */
	public boolean hasTicketOpened;

	/** The ticket list (after the user's tickets have arrived) and its refresh. */
	void onTicketEvent(String tag, String key, Bundle args) {
		switch (key) {
			case "move_ticket":
				showLoadingDialog(true);
				// fall through: the list is shown once the tickets have arrived
			case "update_ticket":
				// The key goes as the extra: move_ticket opens the list when the tickets arrive,
				// update_ticket only refreshes the screens already open.
				requestLoader.startRequest("TICKET_REQUEST", this, "users_id=" + memberInfo.getUserId(), key);
				break;
			case "move_ticket_detail": // a one-time ticket (the list set it as resultListener) has its own screen
				hasTicketOpened = true;
				if (resultListener != null) showScreen(new app.ticket.OnetimeTicketDetailFragment(), "TicketDetailFragment", args);
				else showScreen(new app.ticket.TicketDetailFragment(), "TicketDetailFragment", args);
				break;
			case "ticket_use_ticket": // ID: the member's ticket, NUMBER: the slots to use
				showLoadingDialog(true);
				// ID and NUMBER are read as ints, and a missing value is sent as 0.
				requestLoader.startRequest("TICKET_USE_REQUEST", this, "users_id=" + memberInfo.getUserId() + "&id=" + args.getInt("ID") + "&number=" + args.getInt("NUMBER"), key);
				break;
			case "update_read_ticket": // TICKET_ID: the ticket the detail marked read, now marked on the server too
				// TICKET_ID is read as a String and sent unencoded.
				requestLoader.startRequest("TICKET_READ_REQUEST", this, "users_id=" + memberInfo.getUserId() + "&id=" + args.getString("TICKET_ID"), key);
				break;
		}
	}

	void onTicketResult(String requestName, String response, Object extra) {
		switch (requestName) {
			case "TICKET_REQUEST":
				// Parse failures here are logged, not thrown, so the overlay is always hidden and
				// the screens still refresh.
				try {
					ticketData.parse(response);
				} catch (Exception e) {
					Log.w(LOG_TAG, "ticket list", e);
				}
				showLoadingDialog(false);
				// The extra decides between opening the list and refreshing the one already open.
				if ("move_ticket".equals(extra)) showScreen(new app.ticket.TicketListFragment(), "TicketListFragment", null);
				else if (getSupportFragmentManager().findFragmentByTag("TicketListFragment") instanceof app.ticket.TicketListFragment)
					((app.ticket.TicketListFragment) getSupportFragmentManager().findFragmentByTag("TicketListFragment")).refreshList();
				// An open detail redraws in both cases, whichever kind of ticket it shows.
				androidx.fragment.app.Fragment detail = getSupportFragmentManager().findFragmentByTag("TicketDetailFragment");
				if (detail instanceof app.ticket.TicketDetailFragment) ((app.ticket.TicketDetailFragment) detail).refreshList();
				else if (detail instanceof app.ticket.OnetimeTicketDetailFragment) ((app.ticket.OnetimeTicketDetailFragment) detail).refreshList();
				break;
			case "TICKET_USE_REQUEST": // the detail asks for the tickets again (its refreshList sees its use request)
				app.ticket.OkResultParser used = new app.ticket.OkResultParser();
				try {
					used.parse(response);
				} catch (Exception e) {
					Log.w(LOG_TAG, "ticket use", e);
				}
				showLoadingDialog(false);
				// A refusal is only logged; the detail still refreshes below.
				if (!used.isOk()) Log.w(LOG_TAG, "ticket use refused");
				androidx.fragment.app.Fragment usedOn = getSupportFragmentManager().findFragmentByTag("TicketDetailFragment");
				if (usedOn instanceof app.ticket.TicketDetailFragment) ((app.ticket.TicketDetailFragment) usedOn).refreshList();
				else if (usedOn instanceof app.ticket.OnetimeTicketDetailFragment) ((app.ticket.OnetimeTicketDetailFragment) usedOn).refreshList();
				break;
			case "TICKET_READ_REQUEST": { // the read mark is kept on the screen already; a refusal is only logged
				app.ticket.LoggingOkResultParser read = new app.ticket.LoggingOkResultParser();
				try {
					read.parse(response);
				} catch (Exception e) {
					Log.w(LOG_TAG, "ticket read", e);
				}
				// A refusal is only logged; the read mark stays on the screen.
				if (!read.isOk()) Log.w(LOG_TAG, "ticket read refused");
				break;
			}
			case "QRCODE_TICKET_REQUEST": { // a ticket's QR code scanned from the list: back to the list, which shows the new ticket
				app.ticket.OkResultParser got = new app.ticket.OkResultParser();
				try {
					got.parse(response);
				} catch (Exception e) {
					Log.w(LOG_TAG, "ticket QR code", e);
				}
				isScanningTicket = false;
				showLoadingDialog(false);
				// The scanner is popped whatever the result, so the user is back on the list.
				getSupportFragmentManager().popBackStack("QRCodeCameraFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// update_ticket only sends TICKET_REQUEST and reads no arguments, so null is
				// enough here.
				if (got.isOk()) onTicketEvent(LOG_TAG, "update_ticket", null);
				else showAlertWithOk(getString(R.string.dialog_error_title), getString(R.string.dialog_qrcode_exist_error), getString(R.string.dialog_button_close));
				break;
			}
		}
	}

	// user account screens
	private jp.gartador.yuzen.omiseapp.viewmodel.AppDataViewModel appDataViewModel;
	/** The move of the favourite-shop list (the account's, the first run's) that waits for the app's shops. */
	String pendingFavoriteShops = null;

	/**
	 * The account data that the account screens share (the app's account settings, the
	 * questionnaire answers, the chosen shops); made on first use, which also asks for the settings.
	 */
	public jp.gartador.yuzen.omiseapp.viewmodel.AppDataViewModel getOmiseViewModel() {
		// Made through ViewModelProvider with its factory, so the view model outlives
		// configuration changes; requestConfig runs each time this field is first filled, that is
		// once per activity instance.
		if (appDataViewModel == null) {
			appDataViewModel = new androidx.lifecycle.ViewModelProvider(this,
					new jp.gartador.yuzen.omiseapp.viewmodel.AppDataViewModel.AppDataViewModelFactory(this))
					.get(jp.gartador.yuzen.omiseapp.viewmodel.AppDataViewModel.class);
			appDataViewModel.requestConfig(getContainer_app_id());
		}
		return appDataViewModel;
	}

	/** The account settings are asked for as the app starts, before an account screen needs them. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Calling the getter here asks for the account settings early, before any account screen
		// opens.
		super.onPostCreate(savedInstanceState);
		getOmiseViewModel();
	}

	/** The app id of the shop app shown (in a single app, the app's own id). */
	public String getContainer_app_id() {
		// Falls back to the configured container id only while appId is empty, before onCreate has
		// read it.
		return appId.isEmpty() ? AppConfig.getInstance().getContainerAppId() : appId;
	}

	/**
	 * One static instance shared by all screens; its host is the newest activity.
	 */
	public static final UserData user_data = new UserData();

	{
		// This initializer runs while the activity is constructed, so each new activity becomes
		// the host that the shared UserData reads preferences through.
		user_data.host = this;
	}

	/** The user as the account screens read it; the id and push token are those stored for the app. */
	public static class UserData {
		RootActivityImpl host;
		public String user_Birth = "";
		public String transferId = "";
		private boolean newsPublish = true;

		public String getUser_ID() {
			// Without a host, or with no stored id, "" is returned, never null.
			String id = host == null ? null : AppPreferences.getInstance(host).getUserId(host.getContainer_app_id());
			return id == null ? "" : id;
		}

		public void setUser_ID(String id) {
			// Without a host nothing is stored, but memberInfo still takes the id.
			if (host != null) AppPreferences.getInstance(host).setUserId(host.getContainer_app_id(), id);
			memberInfo.setUserId(id); // the app goes on as this user, as after a sign-up: the requests read memberInfo
		}

		public String getUser_Device_FCM() {
			// The push token is read from preferences each time, so a new token is seen at once.
			return host == null ? "" : AppPreferences.getInstance(host).getDeviceFcm();
		}

		public String getApp_Version() {
			// The version name is read from the package through the host each time.
			return host == null ? "" : jp.gartador.yuzen.common.method.CommonMethod.getAppVersionName(host);
		}

		public String getBirthday() {
			return user_Birth;
		}

		public boolean isNewsPublish() {
			return newsPublish;
		}

		public void setNewsPublish(boolean publish) {
			newsPublish = publish;
		}
	}

	/**
	 * The pages that the settings list opens on the web (none in the app's settings so far: the
	 * FAQ and how-to rows then open the app's own screens).
	 */
	public static final CurrentApp current_app = new CurrentApp();

	public static class CurrentApp {
		/**
		 * Both start as null; the settings list falls back to its own screens while they stay
		 * null.
		 */
		public String FAQ_PAGE_URL;
		public String HOWTO_PAGE_URL;
		private String membersUrl = "";

		/**
		 * Starts empty and is never set in the shown code.
		 */
		public String getMembersUrl() {
			return membersUrl;
		}
	}

	/** Set when the account is deleted: the back key then closes the app. */
	public boolean exitOnBackPressed = false;
	/** Set while a completion screen is shown: the back key then does nothing. */
	public boolean isH7Flag = false;
	/** Log-in goes through the members web page instead of the app's log-in screen. */
	public boolean useMembersLogin = false;
	/** The settings screen is the new list (R.string.use_new_ui 1) or the legacy one; read at the first move_setting. */
	public Boolean useNewUi;

	/** The app's install state, kept in its own preferences as INSTALL_TAG_{appId}. */
	android.content.SharedPreferences appPreferences(String id) {
		// One preferences file per app id, named prefKey, "_" and the id; app 12 gets its own file
		// holding INSTALL_TAG_12.
		return getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + id, MODE_PRIVATE);
	}

	public void saveInstallTag(String id, String tag) {
		// apply writes in the background, but later reads in this process already see the new
		// value.
		appPreferences(id).edit().putString("INSTALL_TAG_" + id, tag).apply();
	}

	/** The first-run registration has ended (INSTALL_END). */
	public boolean isInstallComplete() {
		// Only the exact value "INSTALL_END" counts; a missing tag reads as "".
		return "INSTALL_END".equals(appPreferences(getContainer_app_id()).getString("INSTALL_TAG_" + getContainer_app_id(), ""));
	}

	/** Forgets a shop app of the container: its own preferences. */
	public void removeItemById(String id) {
		// Clears every value of that app's file, including its install tag.
		appPreferences(id).edit().clear().apply();
	}

	/** Sends the news publish setting of the settings list (1 on, 0 off) with the user's update request. */
	void updateNewsPublish(final int publish) {
		// The ids are read on the calling thread and the POST runs on a new one; a
		// RuntimeException from it is only logged.
		final String id = getContainer_app_id();
		final String userId = user_data.getUser_ID();
		new Thread(() -> {
			try {
				// The setting goes as a query string, e.g. "?USER_NEWS_PUBLISH=1".
				app.api2.ApiClient.Companion.getInstance().postParameters(this, id, userId, "?USER_NEWS_PUBLISH=" + publish);
			} catch (RuntimeException e) {
				Log.w(LOG_TAG, "news publish not sent", e);
			}
		}).start();
	}

	/** The app's options that the settings list reads: a shop-search container with GNote contact. */
	public static final AccountOptions appSettings = new AccountOptions();

	public static class AccountOptions {
		/**
		 * Both flags start false, and nothing in the shown code sets them.
		 */
		public boolean omiseSearchEnabled;
		public boolean gnoteEnabled;
		// the my-car web page's footer and navigation; no settings response carries them
		public boolean timelineEnabled, menuEnabled;
		/**
		 * These fixed answers make the my-car page always show its footer and both navigation
		 * buttons.
		 */
		public boolean isFooterEnabled() { return true; }
		// the timeline's header shows the menu and settings buttons; no settings response turns it on
		public boolean enabled;
		public boolean isEnabled() { return enabled; }
		public boolean isNaviLeftDefault() { return true; }
		public boolean isNaviRightEnabled() { return true; }
		// the signed-in account's icon on the member cards (no account response of this build names one)
		public String iconUrl = "";
		public String getIconUrl() { return iconUrl; }
		public String getReaderImageUrl() { return iconUrl; }
	}

	/** The log-in screen's answer when the server refuses the e-mail address or password. */
	void showUserAccountLoginError() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_error_title).setMessage(R.string.error_login_user)
				.setPositiveButton(R.string.dialog_button_ok, null).show();
	}

	/** Opens a page of the members site in the app's web screen. */
	public void openWebCommonAuth(String url, int mode) {
		// The mode is passed as text under ACCESS, e.g. 2 becomes "2".
		Bundle args = new Bundle();
		args.putString("MOVE_URL", url);
		args.putString("ACCESS", String.valueOf(mode));
		navigateTo(LOG_TAG, "move_web", args);
	}

	// common (shared helpers)
	private final jp.gartador.yuzen.common.method.AnalyticsTracker analytics = new jp.gartador.yuzen.common.method.AnalyticsTracker();

	/** The app's analytics; the screens hand it to AnalyticsTracker's static methods. */
	public jp.gartador.yuzen.common.method.AnalyticsTracker getAnalytics() { return analytics; }

	// home, web pages and content screens
	/** The menu from MENU_REQUEST: categories (by index) and their items; themeStore is the same. */
	public static app.model.ShopMenuParser menuData = new app.model.ShopMenuParser();
	/**
	 * The same object as menuData, which MENU_REQUEST resets and parses in place without
	 * replacing, so this name stays current.
	 */
	public static app.model.ShopMenuParser themeStore = menuData;
	/** The news list from NEWS_REQUEST (favourite-shop news apart). */
	public static app.model.ShopNewsParser newsRepository = new app.model.ShopNewsParser();
	/** The shops of GET_SHOP (each with its category id), and their categories. */
	public static app.model.ShopCategoryData appShops = new app.model.ShopCategoryData();
	/**
	 * Replaced by each GET_SHOP answer, and emptied by onCreate and loadApp.
	 */
	public static app.model.ShopCategoryParser shopCategories = new app.model.ShopCategoryParser();
	/** The arguments of the categories that wait for the shops. */
	Bundle pendingCategories;
	/** The shop search: the search top is built, the categories are shown, a member picks a shop. */
	public boolean isScreenReady = false, categoryShown = false, memberChoseShop = false, memberToShop = false;
	/** The screens' handle on the app's requests. */
	public final RequestSender requestSender = new RequestSender();

	public class RequestSender {
		/**
		 * Screens send requests through this holder; their answers still arrive in onResult.
		 */
		public void send(String requestName, androidx.fragment.app.FragmentActivity activity, String params, String extra) {
			requestLoader.startRequest(requestName, activity, params, extra);
		}
	}

	/** Asks for the location permission (for the shop map) unless it is granted. */
	public void requestLocationPermission() {
		// Asks only when the permission is not granted yet; 5 is the request code of the answer.
		if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 5);
		}
	}
	/** Pixels per dp: the screens turn dp sizes back into artwork units with it. */
	public float screenDensity = android.content.res.Resources.getSystem().getDisplayMetrics().density;
	/** The limited layout: no detail pages from the FAQ / how-to table. */
	public boolean isLimitedMode = false;

	/**
	 * Only the pending flag is cleared here.
	 */
	public void refreshMenuState() { clearPendingFlag(); }

	/** Marks every item of a kind ("news") read: on the server, and no unread ids are left here. */
	public void sendTrueFlagEvent(String kind) {
		// Only the "news" kind is handled; any other kind does nothing.
		if (!"news".equals(kind)) return;
		requestLoader.startRequest("NEWS_READ_REQUEST", this, "users_id=" + memberInfo.getUserId() + "&news_id=all", null);
		// The local unread set is emptied at once, without waiting for the answer, whose arrival
		// runs loadUnread again.
		memberInfo.newsIds = new java.util.HashSet<String>();
	}

	public void setFooterBarVisible(boolean visible) {
		// Does nothing before buildScreens has made the footer.
		if (footerBar != null) footerBar.setFooterVisible(visible);
	}

	/** Opens the screen of a move key of the content screens (after its data has arrived, where it needs any). */
	void openContentScreen(String tag, String key, Bundle args) {
		switch (key) {
			case "move_search":
				showScreen(new jp.gartador.yuzen.fragment.MainSearchShopFragment(), "MainSearchShopFragment", args);
				break;
			case "move_category":
				// the categories wait for the app's shops and categories (GET_SHOP), asked for first while none are loaded
				if ((appShops.getShops().isEmpty() || shopCategories.getCategories().isEmpty()) && pendingCategories == null) {
					// A null args is kept as an empty Bundle, so a non-null field still marks the
					// wait.
					pendingCategories = args == null ? new Bundle() : args;
					showLoadingDialog(true);
					requestLoader.startRequest("GET_SHOP", this, null, null);
					break;
				}
				// Reached once the lists are loaded, or when the GET_SHOP answer comes back here
				// with pendingCategories set.
				showScreen(new jp.gartador.yuzen.fragment.CategoryFragment(), "CategoryFragment", args);
				break;
			case "move_news":
				// The news screen opens when the answer arrives.
				showLoadingDialog(true);
				requestLoader.startRequest("NEWS_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), null);
				break;
			case "move_news_detail":
				showScreen(new jp.gartador.yuzen.fragment.NewsDetailFragment(), "NewsDetailFragment", args);
				break;
			case "news_read":
				// the item (NEWS_ID) is read: the server records it and it leaves the unread ids
				requestLoader.startRequest("NEWS_READ_REQUEST", this, "users_id=" + memberInfo.getUserId() + "&news_id=" + args.getInt("NEWS_ID"), null);
				// newsIds may still be null before the unread ids have arrived.
				if (memberInfo.newsIds != null) memberInfo.newsIds.remove(String.valueOf(args.getInt("NEWS_ID")));
				break;
			case "move_menu":
				// With a CATEGORY_ID the items of that category open; without it the menu is
				// fetched first and its categories open.
				if (args.containsKey("CATEGORY_ID")) {
					showScreen(new jp.gartador.yuzen.fragment.NewsFragment3(), "MenuFragment", args);
				} else {
					showLoadingDialog(true);
					requestLoader.startRequest("MENU_REQUEST", this, null, null);
				}
				break;
			case "move_menu_detail":
				showScreen(new jp.gartador.yuzen.fragment.NewsDetailFragment2(), "MenuDetailFragment", args);
				break;
			case "move_faq":
			case "move_howto":
				// SettingTableFragment reads SETTING_ID: 0 for the FAQ, 1 for the how-to.
				args.putInt("SETTING_ID", key.equals("move_faq") ? 0 : 1);
				showScreen(new jp.gartador.yuzen.fragment.SettingTableFragment(), "SettingTableFragment", args);
				break;
			case "move_setting_detail":
				showScreen(new jp.gartador.yuzen.fragment.SettingDetailFragment(), "SettingDetailFragment", args);
				break;
		}
	}

	/** The responses of the requests of the content screens. */
	void onContentResult(String requestName, String response, String params) throws Exception {
		switch (requestName) {
			case "NEWS_REQUEST": {
				String notSelected = getString(R.string.attribute_not_selected);
				// The lists are reset before parsing, so nothing of an earlier answer remains.
				newsRepository.resetLists();
				newsRepository.parse(response);
				newsRepository.formatDisplayTexts();
				newsRepository.parseReserveDates();
				newsRepository.filterItems(new String[] {notSelected, notSelected, notSelected, notSelected});
				newsRepository.separateFavorites();
				newsRepository.sortItems();
				showScreen(new jp.gartador.yuzen.fragment.NewsFragment(), "NewsFragment", null);
				break;
			}
			case "NEWS_READ_REQUEST":
				// A read mark changes the badges, so the unread ids are fetched again.
				loadUnread();
				break;
			case "GET_SHOP": {
				app.model.ShopCategoryData shops = new app.model.ShopCategoryData();
				// The shops are sorted once here, before any screen reads them.
				shops.parse(response);
				shops.sortShops();
				app.model.ShopCategoryParser categories = new app.model.ShopCategoryParser();
				categories.parse(response);
				// appShops and searchShops become the same new object, and the categories are
				// replaced with them.
				appShops = searchShops = shops;
				shopCategories = categories;
				// Waiting moves are served in a fixed order, one per answer: the Fenledex form,
				// then registration, then the favourites list, then the categories; the others
				// stay pending, and because their fields are set, their next visit opens without a
				// new request.
				if (pendingFenledexForm != null) { // the Fenledex form waited for its lists
					showLoadingDialog(false);
					navigateTo(LOG_TAG, "move_register_fenledex", pendingFenledexForm);
					break;
				}
				if (pendingRegistration != null) { // the registration form waited for the shops
					showLoadingDialog(false);
					navigateTo(LOG_TAG, "move_registration", pendingRegistration);
					break;
				}
				if (pendingFavoriteList != null) { // the CTC favourites' list waited for the shops
					showLoadingDialog(false);
					navigateTo(LOG_TAG, pendingFavoriteList, null);
					break;
				}
				// Without a waiting category move the answer itself opens the categories, with
				// MoveType "SEARCH,"; pendingCategories is set around the call so the category
				// case does not send GET_SHOP again, and cleared afterwards.
				Bundle args = pendingCategories != null ? pendingCategories : new Bundle();
				if (pendingCategories != null) showLoadingDialog(false);
				else args.putString("MoveType", "SEARCH,");
				pendingCategories = args; // shown now, also when the app has no shops
				navigateTo(LOG_TAG, "move_category", args);
				pendingCategories = null;
				break;
			}
			case "MENU_REQUEST":
				// The menu is reset and parsed in place, so themeStore keeps pointing at it.
				menuData.reset();
				menuData.parse(response);
				showScreen(new jp.gartador.yuzen.fragment.NewsFragment2(), "MenuCategoryFragment", null);
				break;
		}
	}
	// guide pages and the favourite-shop ids
	/** The user's favourite shops (FavoriteListView turns their switches on). */
	public static app.model.FavoriteIdList adList = new app.model.FavoriteIdList();
	/** The first run's guide: its skip (start) button leads on to the confirmation once; the extended guide has six pages. */
	public boolean pendingInitCheck = false, extendedGuide = false;
	// shop access, shop list and favourites, the timeline, the settings' web pages
	/** The shops of GET_SHOP as the shop list reads them (the same object as appShops). */
	public static app.model.ShopCategoryData searchShops = appShops;
	/** The timeline of TIMELINE_REQUEST: the user's entries after the install entry. */
	public static app.model.TimelineParser settingsHolder = new app.model.TimelineParser(null);
	/** The access screen is building / the shop list's and the picker's state flags. */
	public boolean accessScreenOpened = false, isFirstLaunch2 = false, isFReady = false, isK6Ready = false;
	/** One favourite shop at most (isCtcShopChosen and the coopdeli art's isCtcApp are the CTC screens'). No settings response turns it on. */
	public boolean isAdEnabled = false;
	/** The app whose access screen shows the bundled map image (lastLang is then its map page) or frame; none here. */
	public String lastPoint = "", lastLang = "", lastMemo = "";
	/** The choice grid's seven event pages and seven access branches (INFO_ID): the settings' choice_pages, choice_branches. */
	public String choicePage1 = "", choicePage2 = "", choicePage3 = "", choicePage4 = "", choicePage5 = "", choicePage6 = "", choicePage7 = "";
	/**
	 * Filled by applySettings from the settings' choice_branches.
	 */
	public String choiceBranch1 = "", choiceBranch2 = "", choiceBranch3 = "", choiceBranch4 = "", choiceBranch5 = "", choiceBranch6 = "", choiceBranch7 = "";
	/** The timeline is rebuilt when it comes back after a save; the alternate header of two app kinds (none here). */
	public boolean backPressed = false, isE7Flag = false, isP7Flag = false;
	/**
	 * The holo light alert theme, used by the screens that build their own dialogs.
	 */
	public int dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
	/** Saves a long-pressed timeline photo to the gallery. */
	public final app.ui.TimelineImageSaver networkHelper = new app.ui.TimelineImageSaver(this);
	/** The timeline editor's photo permission; it must observe the activity from its creation. */
	public final jp.gartador.yuzen.utils.PermissionObserver permissionObserver =
			new jp.gartador.yuzen.utils.PermissionObserver(this, getActivityResultRegistry());
	{
		// The observer is added in an instance initializer, so it is registered while the activity
		// is constructed, before any lifecycle event.
		getLifecycle().addObserver(permissionObserver);
	}
	/** The favourites list (the shop list of CATEGORY_ID -1) while it is open. */
	public final FavoriteShopList favoriteShopFragment = new FavoriteShopList();
	private Bundle pendingAccessArgs;
	/** The area navigation map's spots, bounds, tiles and links (doggys_island/map_config.json of the common artwork). */
	public static app.model.MapConfig mapConfig = new app.model.MapConfig(new JSONObject());

	public class FavoriteShopList {
		/**
		 * Set by move_shop for the favourites list and read by the shop list.
		 */
		public boolean isActive = false;

		/** The shop is no longer a favourite: the open favourites list drops its row. */
		public void removeShop(int shopId) {
			// Acts only when the shop list is shown and its view exists.
			Fragment f = getSupportFragmentManager().findFragmentByTag("ShopFragment");
			if (f instanceof jp.gartador.yuzen.fragment.ShopListFragment && f.getView() != null) {
				((jp.gartador.yuzen.fragment.ShopListFragment) f).rebuildFavoritesExcept(shopId);
			}
		}
	}

	/** The photo permission was refused before: the user is told why it is needed. */
	public void handlePermissionDenied() {
		// Explains the permission and offers only OK.
		new AlertDialog.Builder(this).setMessage(R.string.dialog_explain_permission)
				.setPositiveButton(R.string.dialog_button_ok, null).show();
	}

	/** Opens the shop access, shop list, favourites and timeline screens and handles their events. */
	void onShopTimelineEvent(String tag, String key, Object extra, Bundle args) {
		switch (key) {
			case "move_shop":
				// Example: CATEGORY_ID -1 without CategoryToShop marks the favourites list active;
				// a missing CATEGORY_ID reads as 0 and gives false.
				favoriteShopFragment.isActive = args.getInt("CATEGORY_ID") < 0 && !args.getBoolean("CategoryToShop");
				// the category list's shop lists are plain lists (the map search is not in this app)
				if (!args.containsKey("TYPE_SEARCH")) args.putString("TYPE_SEARCH", "");
				showScreen(new jp.gartador.yuzen.fragment.ShopListFragment(), "ShopFragment", args);
				break;
			case "move_shop_member":
				showScreen(new jp.gartador.yuzen.fragment.ShopMemberFragment(), "ShopMemberFragment", args);
				break;
			case "move_friends":
				showScreen(new jp.gartador.yuzen.fragment.IntroduceFragment(), "IntroduceFragment", args);
				break;
			case "move_access":
				// the access tab of a multi-shop app is the shop search; a shop's page needs the shops' info first
				if (!args.containsKey("shop_id") && appSession.isFavoriteShopCategoryFlag()) {
					navigateTo(tag, "move_search", null);
					break;
				}
			// move_access falls through to here unless it went to the shop search above.
			case "move_branch":
			case "move_access_branch":
				// INFO_ID -1 is the default when the move names no branch.
				if (!args.containsKey("INFO_ID")) args.putInt("INFO_ID", -1);
				// Kept for the SHOP_INFO_REQUEST answer, which opens the access screen with these
				// arguments.
				pendingAccessArgs = args;
				showLoadingDialog(true);
				requestLoader.startRequest("SHOP_INFO_REQUEST", this, null, null);
				break;
			case "FAVORITE_CHANGE":
				// FAVORITE_REGIST picks adding or removing; the answer fetches the favourites
				// again.
				requestLoader.startRequest(args.getBoolean("FAVORITE_REGIST") ? "FAVORITE_REGIST_REQUEST" : "FAVORITE_DELETE_REQUEST", this,
						"apps_id=" + appId + "&users_id=" + memberInfo.getUserId() + "&shops_id=" + args.getInt("FAVORITE_ID"), null);
				break;
			case "CALLING":
				// Only a String extra is dialed; any other extra does nothing.
				if (extra instanceof String) openExternal("tel:" + extra);
				break;
			case "open_map":
				// LOCATION is expected as "lat,lng" and is used both as the point and in the
				// query, with the shop name as label, e.g. geo:1.5,2.5?q=1.5,2.5(Shop).
				openExternal("geo:" + args.getString("LOCATION") + "?q=" + args.getString("LOCATION") + "(" + Uri.encode(args.getString("SHOP_NAME", "")) + ")");
				break;
			case "open_mail":
				openExternal("mailto:" + args.getString("SHOP_MAIL", ""));
				break;
			case "move_timeline":
				showLoadingDialog(true);
				requestLoader.startRequest("TIMELINE_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), null);
				break;
			case "move_timeline_editor":
				showScreen(new jp.gartador.yuzen.fragment.TimelineEditFragment(), "TimelineEditFragment", args);
				break;
			case "move_timeline_howto":
				args.putBoolean("IS_TIMELINE_HOWTO", true);
				args.putString("MOVE_URL", getString(R.string.timeline_howto_url));
				showScreen(new jp.gartador.yuzen.fragment.WebFragment(), "WebFragment", args);
				break;
			case "move_rule":
			case "move_privacy":
			case "move_license": {
				// move_rule opens the terms, move_license the licence, and move_privacy the
				// privacy page.
				String url = key.equals("move_rule") ? contactConfig.getTermsUrl() : key.equals("move_license") ? contactConfig.licenseUrl : contactConfig.getPrivacyUrl();
				// A missing or empty address opens nothing.
				if (url == null || url.isEmpty()) break;
				args.putString("MOVE_URL", url);
				args.putString("SETTING", "1");
				showScreen(new jp.gartador.yuzen.fragment.WebFragment(), "WebFragment", args);
				break;
			}
			case "update_unread_timeline":
				// The unread timeline ids are replaced by an empty set, and the badges are
				// redrawn.
				memberInfo.timelineIds = new java.util.HashSet<String>();
				if (mainFragment != null) mainFragment.updateAllBadges();
				break;
			case "timeline_edit_get": {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				// Request code 1006 sends the picked image to onTimelinePhoto.
				startActivityForResult(pick, 1006);
				break;
			}
			case "timeline_edit_remove": {
				// a removed entry is sent again hidden (image1_id -1), and TIMELINE_REQUEST leaves it out
				jp.gartador.yuzen.fragment.TimelineEditFragment edit = timelineEditor();
				if (edit == null || edit.acquireBusy()) break;
				showLoadingDialog(true);
				requestLoader.startRequest("TIMELINE_ADD_REQUEST", this, "users_id=" + memberInfo.getUserId() + "&" + edit.buildBaseParams(), null);
				break;
			}
		}
	}

	/** The map search's list: each shop's sort order is its distance (km) from the last location, nearest first. */
	public void recalculateTicketTotals() {
		// distanceBetween writes metres into metres[0]; dividing by 1000 gives kilometres, so 2500
		// m sorts as 2.5.
		float[] metres = new float[1];
		for (app.model.ShopCategoryData shop : searchShops.getShops()) {
			android.location.Location.distanceBetween(latitude, longitude, shop.getLatitude(), shop.getLongitude(), metres);
			// Each shop's sort order is set first, then the list is sorted once below.
			shop.setSortOrder(metres[0] / 1000.0);
		}
		searchShops.sortShops();
	}

	jp.gartador.yuzen.fragment.TimelineEditFragment timelineEditor() {
		// The editor shown in the container, or null.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.root_content);
		return f instanceof jp.gartador.yuzen.fragment.TimelineEditFragment ? (jp.gartador.yuzen.fragment.TimelineEditFragment) f : null;
	}

	/**
	 * The timeline's right button writes a new entry of today; the editor's (done) sends its photos
	 * first, then the entry.
	 */
	boolean onTimelineDone() {
		// From the timeline's detail list, the right button opens the editor for a new entry.
		if (getSupportFragmentManager().findFragmentById(R.id.root_content) instanceof jp.gartador.yuzen.fragment.TimelineDetailFragment) {
			String locale = java.util.Locale.getDefault().toString();
			// The date pattern depends on the locale: ja, zh_TW and yo use yyyy/MM/dd, th and vi
			// dd/MM/yyyy, all others MM/dd/yyyy; ja, th and vi are matched with contains, so ja_JP
			// counts as ja.
			String pattern = locale.contains("ja") || locale.equals("zh_TW") || locale.equals("yo") ? "yyyy/MM/dd"
					: locale.contains("th") || locale.contains("vi") ? "dd/MM/yyyy" : "MM/dd/yyyy";
			Bundle args = new Bundle();
			// TIMELINE_ID -1 marks a new entry.
			args.putInt("TIMELINE_ID", -1);
			args.putString("TIMELINE_DATE", new java.text.SimpleDateFormat(pattern).format(new java.util.Date()));
			args.putInt("TIMELINE_DATE_DETAIL", 1);
			navigateTo(LOG_TAG, "move_timeline_editor", args);
			return true;
		}
		jp.gartador.yuzen.fragment.TimelineEditFragment edit = timelineEditor();
		if (edit == null) return false;
		// Returns true whenever the editor is shown, even when acquireBusy returns true and
		// nothing is sent, so navigation_right does not go on to the header handling.
		if (!edit.acquireBusy()) sendTimelineEntry(edit);
		return true;
	}

	void sendTimelineEntry(jp.gartador.yuzen.fragment.TimelineEditFragment edit) {
		// A picked photo is uploaded first; the IMAGE_REGIST answer gives the editor its image id
		// and calls this method again.
		Uri photo = edit.getSelectedUri();
		if (photo != null) {
			showLoadingDialog(true);
			requestLoader.startRequest("IMAGE_REGIST", this, photo.toString(), null);
			return;
		}
		// no text or more than 100 characters: nothing is sent and the editor stays
		String params = edit.buildSubmitParams();
		// The overlay is hidden, since an upload before may have shown it.
		if (params.isEmpty()) {
			showLoadingDialog(false);
			return;
		}
		showLoadingDialog(true);
		requestLoader.startRequest("TIMELINE_ADD_REQUEST", this, "users_id=" + memberInfo.getUserId() + "&" + params, null);
	}

	/** A photo picked for the timeline editor's slot. */
	void onTimelinePhoto(int resultCode, Intent data) {
		jp.gartador.yuzen.fragment.TimelineEditFragment edit = timelineEditor();
		// Ignored unless the pick succeeded and the editor is still the screen shown.
		if (resultCode != RESULT_OK || data == null || data.getData() == null || edit == null) return;
		try (InputStream in = getContentResolver().openInputStream(data.getData())) {
			android.graphics.Bitmap picked = android.graphics.BitmapFactory.decodeStream(in);
			if (picked != null) edit.onImagePicked(picked, data.getData());
		} catch (IOException e) {
			Log.w(LOG_TAG, "photo not read", e);
		}
	}

	/** The responses of the requests of the shop access, shop list, favourites and timeline screens. */
	void onShopTimelineResult(String requestName, String response, String params) throws Exception {
		switch (requestName) {
			case "SHOP_INFO_REQUEST": {
				ShopInfoData info = new ShopInfoData();
				// copyLastShopFields runs before the info is stored, so screens see the finished
				// data.
				info.parse(response);
				info.copyLastShopFields();
				screenState = info;
				showLoadingDialog(false);
				// A waiting access move opens now with its arguments, and the wait is cleared.
				if (pendingAccessArgs != null) showScreen(new jp.gartador.yuzen.fragment.AccessFragment(), "AccessFragment", pendingAccessArgs);
				pendingAccessArgs = null;
				// A waiting favourite-shop move goes back into navigateTo, which sees its pending
				// key and opens the list.
				if (pendingFavoriteShops != null) navigateTo(LOG_TAG, pendingFavoriteShops, null);
				break;
			}
			case "FAVORITE_REGIST_REQUEST":
			case "FAVORITE_DELETE_REQUEST":
				// Adding or removing is followed by fetching the favourites again.
				requestLoader.startRequest("FAVORITE_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), null);
				break;
			case "FAVORITE_REQUEST":
				// adList is parsed in place, so the screens holding it see the change.
				adList.parse(response);
				break;
			case "TIMELINE_REQUEST": {
				// The package's first install time, in milliseconds, becomes the member's install
				// date; 0 leaves it unset.
				long installed = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
				if (installed > 0) memberInfo.installDate = new java.util.Date(installed);
				app.model.TimelineParser timeline = new app.model.TimelineParser(this);
				timeline.resetItems();
				timeline.parse(response);
				timeline.removeHiddenItems();
				timeline.prepareTimeline();
				settingsHolder = timeline;
				// "saved" means the editor sent an entry: it is popped and the timeline rebuilds
				// its list on resume.
				if ("saved".equals(params)) {
					// back from the editor: the timeline builds its list again on resume
					backPressed = true;
					showLoadingDialog(false);
					getSupportFragmentManager().popBackStack();
				} else {
					showScreen(new jp.gartador.yuzen.fragment.TimelineDetailFragment(), "TimelineDetailFragment", null);
				}
				break;
			}
			case "IMAGE_REGIST": {
				// The extra tells the two uploads apart: setting_img_regist is the settings photo,
				// anything else the timeline editor's.
				if ("setting_img_regist".equals(params)) {
					onProfilePhoto(response);
					break;
				}
				jp.gartador.yuzen.fragment.TimelineEditFragment edit = timelineEditor();
				ResponseParser parser = new ResponseParser();
				parser.load(response, false);
				// With no editor or no image id, the overlay is hidden and nothing is sent.
				if (edit == null || parser.getCurrentId() == null) {
					showLoadingDialog(false);
					break;
				}
				// The image id is parsed as an int and given to the editor before the entry is
				// sent.
				edit.assignImageId(Integer.parseInt(parser.getCurrentId()));
				sendTimelineEntry(edit);
				break;
			}
			case "TIMELINE_ADD_REQUEST":
				// The timeline is fetched again with "saved", which makes its answer pop the
				// editor.
				requestLoader.startRequest("TIMELINE_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), "saved");
				break;
		}
	}

	// push, in-app messages, beacon, NFC, reservation alarm
	/** Broadcast action sent when FCM hands over a new token (the token is read from AppPreferences). */
	public static String newTokenAction = "jp.gartador.yuzen.NEW_FCM_TOKEN";
	/** The beacons with their news (BEACON_REQUEST) and the beacon contents (BEACON_AD_REQUEST). */
	public static app.model.BeaconNews beaconData = new app.model.BeaconNews();
	/**
	 * Holds the beacon contents of BEACON_AD_REQUEST, cleared before each parse.
	 */
	public static app.model.BeaconNews notifyState = new app.model.BeaconNews();
	/** The reservations that the 20:00 reminders are set for (RESERVE_REQUEST). */
	public static app.model.ReserveParser reminderReserves = new app.model.ReserveParser();
	/** The same reservations, as ReserveEditFragment reads them. */
	public static app.model.ReserveParser editorReserves = reminderReserves;

	/** The reservation editor of a day, on the user's reservation of that day if there is one. */
	void openReserve(Bundle args) {
		// The date defaults to today as yyyy/MM/dd in Locale.US.
		String date = args.getString("RESERVE_DATE", new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US).format(new java.util.Date()));
		int id = -1;
		if (editorReserves.getReserves() != null) {
			for (app.model.ReserveParser.Reserve r : editorReserves.getReserves()) {
				// The last stored reservation whose date formats to the same text gives
				// RESERVE_ID; with none, -1 marks a new one.
				if (r.getReserveDate() != null && new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US).format(r.getReserveDate()).equals(date)) id = r.getId();
			}
		}
		args.putString("RESERVE_DATE", date);
		args.putInt("RESERVE_ID", id);
		showScreen(new jp.gartador.yuzen.fragment.ReserveEditFragment(), "ReserveFragment", args);
	}

	/** RESERVE_ADD_REQUEST of the editor's bundle; an empty content and start remove the reservation. */
	void sendReserve(Bundle args) {
		// RESERVE_ID is -1 when missing, and every text field is Uri-encoded and empty when
		// absent.
		String params = "apps_id=" + appId + "&users_id=" + memberInfo.getUserId() + "&id=" + args.getInt("RESERVE_ID", -1)
				+ "&content=" + Uri.encode(args.getString("RESERVE_CONTENT", "")) + "&reserve_date=" + Uri.encode(args.getString("RESERVE_DATE", ""))
				+ "&reserve_time_start=" + Uri.encode(args.getString("RESERVE_START", "")) + "&reserve_time_end=" + Uri.encode(args.getString("RESERVE_END", ""));
		requestLoader.startRequest("RESERVE_ADD_REQUEST", this, params, null);
	}
	jp.gartador.yuzen.beacon.service.iBeaconServiceInterface beaconService;
	/**
	 * True only when bindService succeeded, and onDestroy unbinds only then.
	 */
	boolean beaconBound = false;
	boolean noticeReady = false;

	{
		// the reminder alarm asks whether the app is in front; the beacon scan ends with the activity
		getLifecycle().addObserver(new androidx.lifecycle.DefaultLifecycleObserver() {
			@Override
			public void onResume(androidx.lifecycle.LifecycleOwner owner) {
				jp.gartador.yuzen.common.method.ReceiveActivity.isAppRunning = true;
			}

			@Override
			public void onPause(androidx.lifecycle.LifecycleOwner owner) {
				jp.gartador.yuzen.common.method.ReceiveActivity.isAppRunning = false;
			}

			@Override
			public void onDestroy(androidx.lifecycle.LifecycleOwner owner) {
				// The binding is released when the activity is destroyed.
				if (beaconBound) {
					unbindService(beaconConnection);
					beaconBound = false;
				}
			}
		});
	}

	/** Fetches the in-app messages in the background; hasNotices tells the home screen to show them. */
	void syncInAppMessages(final String userId) {
		new Thread(() -> {
			try {
				// The messages are fetched off the main thread with the user id the caller passed
				// in.
				app.api2.MessageRepository.INSTANCE.syncMessages(getApplicationContext(), appId, userId);
				// Set only after a successful sync; a failure is only logged.
				hasNotices = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "in-app messages not fetched", e);
			}
		}).start();
	}

	/** The screens are built: the intent that started the app, the beacons, the reservations. */
	void onNoticeScreensReady() {
		// openNoticeIntent ignores intents until this is set, so the starting intent waits for
		// buildScreens.
		noticeReady = true;
		openNoticeIntent(getIntent());
		// appSession is null until APPS_REQUEST has answered, so both requests need that check.
		if (appSession != null && appSession.isBeaconStamp()) {
			requestLoader.startRequest("BEACON_REQUEST", this, "apps_id=" + appId, null);
		}
		if (appSession != null && appSession.isReserveOn()) {
			requestLoader.startRequest("RESERVE_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), null);
		}
	}

	/**
	 * The intents that push (also FCM's own notification, whose data come as extras), the alert
	 * dialogs and the reminder start this activity with; each is handled once.
	 */
	void openNoticeIntent(Intent intent) {
		// An intent is skipped when the screens are not ready or it is already marked handled.
		if (intent == null || !noticeReady || intent.getBooleanExtra("notice_handled", false)) return;
		// The mark is put on the intent itself, so the same intent seen again through getIntent is
		// skipped.
		intent.putExtra("notice_handled", true);
		String type = intent.getType();
		String uuid = intent.getStringExtra("UUID");
		if (uuid != null) {
			// A beacon alert carries its uuid and major joined, and "-1" stands for no news id.
			showBeaconNews(uuid, "-1");
		}
		new jp.gartador.yuzen.omiseapp.data.model.push.PushMessageHandler(this, intent).checkPayload();
		// Only the two notification types open a screen by the ids they carry.
		if ("notification".equals(type) || "notification_sleep_alert".equals(type)) {
			openNotifiedScreen(intent.getStringExtra("app_id"), intent);
		}
	}

	/**
	 * An alert of an old-style push or of the reminder: the screen of the news, coupon, ticket or
	 * timeline id that came with it (the dialog activity keeps them in AppPreferences).
	 */
	void openNotifiedScreen(String pushAppId, Intent intent) {
		AppPreferences prefs = AppPreferences.getInstance(this);
		// Without an app id in the intent, the ids are looked up for the app shown.
		String id = pushAppId == null ? appId : pushAppId;
		String page = null;
		// The text "null" is the stored empty value; the first of news, coupon, ticket and
		// timeline found in the intent or preferences wins, e.g. a coupons_id extra with no news
		// id opens the coupons.
		if (intent.getStringExtra("news_id") != null || !"null".equals(prefs.getNewsId(id))) page = "news";
		else if (intent.getStringExtra("coupons_id") != null || !"null".equals(prefs.getCouponId(id))) page = "coupon";
		else if (intent.getStringExtra("tickets_id") != null || !"null".equals(prefs.getTicketId(id))) page = "h2t";
		else if (intent.getStringExtra("histories_id") != null || !"null".equals(prefs.getTimelineId(id))) page = "history";
		// All four stored ids are set back to "null" before navigating, so the same alert does not
		// open twice.
		prefs.setNewsId(id, "null");
		prefs.setCouponId(id, "null");
		prefs.setTicketId(id, "null");
		prefs.setTimelineId(id, "null");
		if (page == null) return;
		// The page key is given to the button, and navigate opens it by its move type like any
		// button.
		NavigationButton button = new NavigationButton(this);
		button.configure(page, NavigationButton.NavigationStyle.NAVIGATION_NONE);
		navigate("", button);
	}

	/** Shows the in-app message that a push notification carries (NotificationMessageDialogTask). */
	public void processStringAsync(String notificationId) {
		// The task is posted to the main thread, where its dialog is shown.
		runOnUiThread(new NotificationMessageDialogTask(this, notificationId));
	}

	/** The news of a beacon (uuid and major joined) or a beacon content (newsId) in its dialog. */
	public void showBeaconNews(String newsUuid, String newsId) {
		Bundle args = new Bundle();
		// The dialog reads both values from its arguments.
		args.putString("NEWS_UUID", newsUuid);
		args.putString("NEWS_ID", newsId);
		jp.gartador.yuzen.fragment.BeaconDialogFragment dialog = new jp.gartador.yuzen.fragment.BeaconDialogFragment();
		dialog.setArguments(args);
		// The dialog is added under the tag "BeaconDialogFragment".
		dialog.show(getSupportFragmentManager(), "BeaconDialogFragment");
	}

	/**
	 * AIDL stub methods are called on a binder thread, not on the main thread.
	 */
	final jp.gartador.yuzen.beacon.service.iBeaconServiceCallback.Stub beaconCallback = new jp.gartador.yuzen.beacon.service.iBeaconServiceCallback.Stub() {
		@Override
		public void onBeaconDetected(String uuid, String major, String minor, int rssi, int txPower) {
			onBeaconFound(uuid, major);
		}
	};

	final android.content.ServiceConnection beaconConnection = new android.content.ServiceConnection() {
		@Override
		public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
			// asInterface returns null for a null binder; then nothing is registered.
			beaconService = jp.gartador.yuzen.beacon.service.iBeaconServiceInterface.Stub.asInterface(service);
			if (beaconService == null) return;
			try {
				// The callback is registered so the service reports every beacon it detects.
				beaconService.register(beaconCallback);
			} catch (android.os.RemoteException e) {
				Log.e(LOG_TAG, "beacon service gone", e);
			}
		}

		@Override
		public void onServiceDisconnected(android.content.ComponentName name) {
			beaconService = null;
		}
	};

	/** Starts the beacon scan and registers for its beacons. */
	public void startBeaconService() {
		// The explicit intent carries the interface's class name as its action.
		Intent intent = new Intent(this, jp.gartador.yuzen.beacon.service.iBeaconService.class);
		intent.setAction(jp.gartador.yuzen.beacon.service.iBeaconServiceInterface.class.getName());
		// Starting the service as well as binding keeps it running after this activity unbinds.
		startService(intent);
		// The result is kept so onDestroy unbinds only a service that was really bound.
		beaconBound = bindService(intent, beaconConnection, BIND_AUTO_CREATE);
	}

	/**
	 * A scanned beacon of the list alerts once (the last one alerted is kept as BeaconUUID and
	 * BeaconMAJOR); the alert opens its news.
	 */
	void onBeaconFound(String uuid, String major) {
		AppPreferences prefs = AppPreferences.getInstance(this);
		// Only beacons in the list can raise an alert; uuid and major are compared joined, so uuid
		// U with major 5 matches an item whose joined value is "U5".
		for (app.model.BeaconNews.BeaconNewsItem item : beaconData.getItems()) {
			if (!(item.getUuid() + item.getMajor()).equals(uuid + major)) continue;
			// The same pair as the last alert returns without alerting again.
			if (uuid.equals(prefs.getBeaconUuid(appId)) && major.equals(prefs.getBeaconMajor(appId))) return;
			prefs.setBeaconUuid(appId, uuid);
			prefs.setBeaconMajor(appId, major);
			// The new pair is stored first, then one broadcast carries the title and the joined
			// uuid and major.
			Intent alert = new Intent(this, app.alert.AlertReceiver.class);
			alert.putExtra("message", item.getContent().getTitle());
			alert.putExtra("UUID", uuid + major);
			sendBroadcast(alert);
			return;
		}
	}

	/** The responses of the requests of push, in-app messages and beacons. */
	void onNoticeResult(String requestName, String response, String params) throws Exception {
		switch (requestName) {
			case "BEACON_REQUEST":
				beaconData.clear();
				beaconData.parse(response);
				// The beacon contents are asked for after the beacons themselves.
				requestLoader.startRequest("BEACON_AD_REQUEST", this, "apps_id=" + appId, null);
				// The scan starts only when the app has at least one beacon.
				if (!beaconData.getItems().isEmpty()) startBeaconService();
				break;
			case "BEACON_AD_REQUEST":
				notifyState.clear();
				notifyState.parse(response);
				break;
			case "BEACON_NOTICE_REQUEST":
				break;
			case "RESERVE_REQUEST": {
				app.model.ReserveParser reserves = new app.model.ReserveParser();
				reserves.reset();
				reserves.parse(response);
				// The reservations are sorted before duplicates are removed.
				reserves.sortReserves();
				reserves.removeDuplicates();
				reminderReserves = reserves;
				editorReserves = reserves;
				// The alarms are scheduled after both holders point at the new list.
				jp.gartador.yuzen.common.method.ReceiveActivity.scheduleAlarms(this);
				break;
			}
			case "RESERVE_ADD_REQUEST": // saved or removed: the list and its reminders again, and back from the reservation
				// A saved or removed reservation is followed by fetching the list, and with it the
				// reminders, again.
				requestLoader.startRequest("RESERVE_REQUEST", this, "apps_id=" + appId + "&users_id=" + memberInfo.getUserId(), null);
				// The editor is popped only when it is still in the fragment manager.
				if (getSupportFragmentManager().findFragmentByTag("ReserveFragment") != null) getSupportFragmentManager().popBackStack();
				break;
		}
	}

	/** The events of the beacon dialog. */
	void onNoticeEvent(String tag, String key, Bundle args) {
		if (key.equals("beacon_notice")) {
			// BEACON_ID is read as an int; the answer needs no handling.
			requestLoader.startRequest("BEACON_NOTICE_REQUEST", this, "apps_id=" + appId + "&beacon_id=" + args.getInt("BEACON_ID"), null);
		}
	}

	/** The screen in the container. */
	public jp.gartador.yuzen.common.fragment.AbstractCommonFragment getCurrentFragment() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.root_content);
		// The screen in the container, or null when it is not a common screen.
		return f instanceof jp.gartador.yuzen.common.fragment.AbstractCommonFragment ? (jp.gartador.yuzen.common.fragment.AbstractCommonFragment) f : null;
	}

	/** Whether the screen shown is the one of this tag. */
	public boolean isSameFragmentVisible(String tag, Fragment fragment) {
		// Checks visibility and the tag, so a screen added but hidden does not count.
		return fragment != null && fragment.isVisible() && tag.equals(fragment.getTag());
	}

	/** Text with HTML markup, its web addresses made links. */
	public android.text.Spanned toLinkedHtml(String text) {
		// A null text becomes "", and FROM_HTML_MODE_LEGACY keeps the legacy parsing of block
		// elements.
		android.text.SpannableString linked = new android.text.SpannableString(android.text.Html.fromHtml(text == null ? "" : text, android.text.Html.FROM_HTML_MODE_LEGACY));
		// Only web addresses become links; other text stays plain.
		android.text.util.Linkify.addLinks(linked, android.text.util.Linkify.WEB_URLS);
		return linked;
	}

	/** A closed dialog lets the next one show. */
	public void scheduleFlagReset() {
		// Only the pending flag is cleared, so the next dialog may show.
		clearPendingFlag();
	}
}
