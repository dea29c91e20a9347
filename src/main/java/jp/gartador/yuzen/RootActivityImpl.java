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
	static final String LOG_TAG = "RootActivityImpl";

	public static boolean isRefreshing = false;
	public static boolean batchInstallMode = false;
	public static boolean BatchInstallMode = false;

	// settings of the app from the APPS response, under the names the screens use
	public static ShopSettings appSession;
	public static ShellSettings contactConfig = new ShellSettings();
	public static ShellSettings appConfig = contactConfig;
	public static ShellSettings appSettings2 = contactConfig;
	public static ShellSettings configStore = contactConfig;
	public static ShellSettings locationHelper = contactConfig;
	public static ThemeButtonParser baseRequest = new ThemeButtonParser();
	public static ThemeButtonParser sessionCache = baseRequest;
	// the shop the screens show, and the member cards of the partner logins
	public static ShopInfoData screenState = new ShopInfoData();
	public static MemberInfoListParser appState = new MemberInfoListParser();
	// the home screen's and drawer's layout from the template (layout.json)
	public static ButtonLayoutSettings customizeStore = new ButtonLayoutSettings();
	public static ButtonLayoutSettings localeSettings = customizeStore;
	public static MemberProfile memberInfo = new MemberProfile("");
	public static MemberProfile userInfo = memberInfo;
	public static ResourceListParser cartManager = new ResourceListParser();
	/** Drawer background: "r,g,b" and an opacity 0..1. */
	public static String bgColorMenu = "242,242,242";
	public static String bgOpacityMenu = "1.0";

	public String appId = "";
	public DrawerLayout drawerLayout;
	public NavigationFragment navigationFragment;
	public NavigationFragment fragmentV2;
	public NavigationFragment headerFragment;
	public NavigationFragment headerBar;
	public FooterFragment mainFragment;
	public FooterFragment footerFragment;
	public FooterFragment footerBar;
	public DrawerMenuView drawerController;
	RequestLoader requestLoader;
	/** The deep link the app was opened with, handled once the screens are built. */
	DeepLinkHandler deepLink;
	public boolean isAccountLinkEnabled = false;
	/** The stored copies of the downloaded images. */
	public ImageStore analyticsHelper2;

	// act strings "{move},{link},..." of the footer tabs (also drawer items), in tab order
	public String accessToken = "", lastMail = "", lastPhone = "", currentTag3 = "", lastPostal = "";
	// act strings of the home screen's five buttons (also drawer items)
	public String lastBrand = "", currentPage = "", appName = "", defaultMessage = "", lastUserName = "";
	// act strings of the drawer items of the loyalty layout
	public String appVersion2 = "", lastCity = "", industryCategory = "", lastLatitude = "", lastLongitude = "",
			currentSession = "", lastBarcode = "", lastCode = "";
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
	public boolean isBusy2 = false;
	public boolean isBackBlocked = false;
	public boolean isPending = false;
	public boolean isFirstLaunch = true;
	public int callAttempts = 0;
	public boolean canFinishOnBack = false, isDetailShown = false, isMovingPage = false, isSubPageShown = false;
	public boolean isInstallCancelled = false, isRestoreEnabled = false, isLanguageChanged = false;
	public boolean isResourceReady = false, isBadgeDataLoaded = false, skipBadgeUpdate = false;
	public int pendingPage = 0;
	public int zoomLevel = 0;
	public float screenScale = 1f;
	public String currentTag = "";
	public String deviceId = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the screens are built again from the server's settings, not restored
		super.onCreate(null);
		setContentView(R.layout.activity_root);
		drawerLayout = findViewById(R.id.root_drawer);
		zoomLevel = (int) getZoomLevel();

		analyticsHelper2 = new ImageStore(this);
		AppConfig.init(this);
		appId = AppConfig.getInstance().getContainerAppId();
		setupDirectories(appId, AppPreferences.getInstance(this).getLanguage(appId));

		deepLink = new DeepLinkHandler(this);
		deepLink.parse(getIntent().getData());

		showLoadingDialog(true);
		requestLoader = new RequestLoader(this);
		requestLoader.setCallback(this);
		String userId = AppPreferences.getInstance(this).getUserId(appId);
		if (userId == null || userId.isEmpty()) {
			requestLoader.startRequest("USER_REGIST", this, "apps_id=" + appId, null);
		} else {
			startApp(userId);
		}
	}

	/** The start-up requests after the user is known: the app's settings and the button names. */
	void startApp(String userId) {
		memberInfo = new MemberProfile(userId);
		userInfo = memberInfo;
		requestLoader.startRequest("GET_TEMPLATE_ID", this, "apps_id=" + appId, null);
		requestLoader.startRequest("BASE_REQUEST", this, "apps_id=" + appId, null);
		requestLoader.startRequest("APPS_REQUEST", this, "apps_id=" + appId, null);
	}

	@Override
	public void onResult(String requestName, String response, String params) {
		try {
			switch (requestName) {
				case "USER_REGIST": {
					ResponseParser parser = new ResponseParser();
					parser.load(response, false);
					String userId = parser.getUserIds().isEmpty() ? "" : parser.getUserIds().get(0);
					AppPreferences.getInstance(this).setUserId(appId, userId);
					startApp(userId);
					break;
				}
				case "BASE_REQUEST":
					contactConfig.parse(response);
					break;
				case "GET_TEMPLATE_ID":
					baseRequest.parse(response);
					sessionCache = baseRequest;
					break;
				case "APPS_REQUEST": {
					ShopSettings settings = new ShopSettings(this);
					settings.parse(response);
					appSession = settings;
					contactConfig.parse(response);
					applySettings(contactConfig);
					new Thread(this::downloadArtwork).start();
					break;
				}
				case "MENU_REQUEST": // issue 5
					onContentResult(requestName, response, params);
					break;
				default:
					Log.d(LOG_TAG, "no handler for " + requestName);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, requestName + " failed", e);
			showLoadingDialog(false);
		}
	}

	/** Holds the settings under the names the screens read them by. */
	void applySettings(ShellSettings shell) {
		contactConfig = appConfig = appSettings2 = configStore = locationHelper = shell;
		accessToken = shell.homePageIds;
		lastMail = shell.couponPageIds;
		lastPhone = shell.accessPageIds;
		currentTag3 = shell.menuPageIds;
		lastPostal = shell.settingPageIds;
		lastBrand = shell.topButtons[0];
		currentPage = shell.topButtons[1];
		appName = shell.topButtons[2];
		defaultMessage = shell.topButtons[3];
		lastUserName = shell.topButtons[4];
		isAccountLinkEnabled = shell.isAccountLinkEnabled();
	}

	/**
	 * Fetches the common and the template artwork (zip files) into the template folders, reads the
	 * home screen's layout from it and then builds the screen on the main thread.
	 */
	void downloadArtwork() {
		AppPreferences prefs = AppPreferences.getInstance(this);
		try {
			unzip(fetch(AppConfig.getInstance().getDownloadCommon() + appId), new File(getCommonDirPath()));
			unzip(fetch(AppConfig.getInstance().getDownloadTemplateUpdate() + appId), new File(prefs.getUrlTemplate()));
			File layout = new File(prefs.getUrlTemplate(), "layout.json");
			if (layout.exists()) {
				customizeStore.reset();
				customizeStore.parseJson(new JSONObject(new String(java.nio.file.Files.readAllBytes(layout.toPath()), StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "artwork download failed", e);
		}
		runOnUiThread(this::buildScreens);
	}

	byte[] fetch(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.getInstance().getBaseUrl() + path).openConnection();
		String auth = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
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

	static void unzip(byte[] zip, File dir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			byte[] buf = new byte[8192];
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				File f = new File(dir, e.getName());
				if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) continue;
				if (e.isDirectory()) { f.mkdirs(); continue; }
				f.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(f)) {
					for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				}
			}
		}
	}

	/** The header, the footer tab bar, the drawer and the home screen. */
	void buildScreens() {
		if (isFinishing()) return;
		navigationFragment = fragmentV2 = headerFragment = headerBar = new NavigationFragment();
		mainFragment = footerFragment = footerBar = new FooterFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.header, navigationFragment, "NavigationFragment")
				.replace(R.id.footer, mainFragment, "FooterFragment")
				.replace(R.id.root_content, new TopFragment(), "TopFragment")
				.commitNow();
		drawerController = new DrawerMenuView(this);
		drawerController.setOnClickListener(v -> {
			drawerLayout.closeDrawer(Gravity.LEFT);
			navigate("DrawerMenuView", (NavigationButton) v);
		});
		LinearLayout menu = new LinearLayout(this);
		menu.setOrientation(LinearLayout.VERTICAL);
		((android.view.ViewGroup) findViewById(R.id.root_drawer_menu)).addView(menu);
		drawerController.buildView(menu);
		isResourceReady = true;
		isFirstLaunch = false;
		showLoadingDialog(false);
		openDeepLink();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		deepLink = new DeepLinkHandler(this);
		deepLink.parse(intent.getData());
		if (isResourceReady) openDeepLink();
	}

	/** A teltalor account link (password or mail reset) opens its web page. */
	void openDeepLink() {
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
		String root = new File(getFilesDir(), "template/" + appId).getAbsolutePath() + "/";
		prefs.setTemplateRootPath(root);
		prefs.setUrlTemplate(root);
		prefs.setUrlTemplateCommon(root);
		prefs.setNavigationIconPath(root);
		prefs.setNavigationImagePath(root);
		prefs.setDrawerImagePath(root);
		new File(root).mkdirs();
	}

	public String getCommonDirPath() {
		return AppPreferences.getInstance(this).getTemplateRootPath();
	}

	// ---- navigation: buttons ----

	/** A button of the header, footer, drawer or home screen: its move type names the screen. */
	public void navigate(String tag, NavigationButton button) {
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
				showCallConfirm(button.linkUrl == null ? "" : button.linkUrl.replace("tel:", ""));
				break;
			case MOVE_MAIL:
			case MOVE_MAIL_FENLEDEX:
				openExternal("mailto:" + (button.linkUrl == null ? "" : button.linkUrl));
				break;
			case MOVE_OPENWEB:
			case MOVE_OPENAPP:
			case MOVE_APILINK:
				openExternal(button.linkUrl);
				break;
			default:
				navigateTo(tag, moveKey(button.moveType), args);
				break;
		}
	}

	public void onFragmentAction(String tag, NavigationButton button) { navigate(tag, button); }

	/** The move key of the screen of a move type: the same keys the screens send to navigateTo. */
	static String moveKey(NavigationButton.MoveType type) {
		switch (type) {
			case MOVE_HOME: return "move_home";
			case MOVE_MEMBER: case MOVE_MEACA: return "move_member";
			case MOVE_STAMP: case MOVE_M3M: return "move_stamp";
			case MOVE_NEWS: case MOVE_M5M: return "move_news";
			case MOVE_COUPON: return "move_coupon";
			case MOVE_WEB: case MOVE_WEB_SELECTED: return "move_web";
			case MOVE_POINT: return "move_point";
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
		Bundle args = extra instanceof Bundle ? (Bundle) extra : new Bundle();
		switch (key) {
			case "move_home":
				getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			case "page_back":
			case "move_back":
				getSupportFragmentManager().popBackStack();
				break;
			case "navigation_left":
			case "navigation_right":
			case "navigation_custom":
				onNavigationButton(extra instanceof Integer ? (Integer) extra : 0);
				break;
			// ---- screens of the parts: each part adds its cases here ----
			// issue 5: content screens
			case "move_menu":
			case "move_menu_detail":
			case "move_faq":
			case "move_howto":
			case "move_setting_detail":
				openContentScreen(tag, key, args);
				break;
			// end issue 5
			default:
				Log.d(LOG_TAG, "no screen for " + key + " from " + tag);
				break;
		}
	}

	/** A header button, by its NavigationButton.ButtonType value. */
	void onNavigationButton(int buttonType) {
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
		}
	}

	public void onAppEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	public void navigate(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void onAction(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void onMove(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void handleMove(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void handleAction(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void onNavigationEvent(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void onAppAction(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void loadFragment(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	public void dispatchRequest(String tag, String key, Bundle extra) { navigateTo(tag, key, extra); }
	/** A request by name alone, e.g. ("SEND_MAIL_ZUTTORIDE", null). */
	public void callWithoutExtra(String requestName, String extra) { navigateTo(LOG_TAG, requestName, extra); }

	/** Opens a screen in the container; the back key returns to the one before. */
	public void showScreen(Fragment fragment, String tag, Bundle args) {
		if (args != null) fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.root_content, fragment, tag)
				.addToBackStack(tag)
				.commitAllowingStateLoss();
	}

	/** Opens a URL outside the app (browser, dialer, mailer). */
	public void openExternal(String uri) {
		if (uri == null || uri.isEmpty()) return;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (android.content.ActivityNotFoundException e) {
			Log.w(LOG_TAG, "nothing opens " + uri);
		}
	}

	// ---- header, footer, dialogs ----

	/** Shows or hides the header and footer bars. */
	public void setFragmentVisible(boolean visible) {
		new LayoutRunnable(this, visible).run();
		if (mainFragment != null) mainFragment.setFooterVisible(visible);
	}

	/** Highlights the footer tab whose act string starts with act ("" selects none). */
	public void selectFooterItem(String act, Object extra) {
		if (mainFragment == null || act == null) return;
		String[] tabs = {accessToken, lastMail, lastPhone, currentTag3, lastPostal};
		mainFragment.selectAll();
		for (int i = 0; i < tabs.length; i++) {
			if (!act.isEmpty() && tabs[i] != null && tabs[i].startsWith(act)) {
				mainFragment.selectTab(i);
				return;
			}
		}
	}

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
		new AlertDialog.Builder(this).setMessage(tel)
				.setPositiveButton(android.R.string.ok, (d, w) -> openExternal("tel:" + tel))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Shows the in-app messages that the event codes trigger (joined by the messages part). */
	public void showTriggeredMessages(List<String> eventCodes) {
	}

	public void clearPendingFlag() {
		isPending = false;
	}

	/** Starts the work that follows a built screen: the footer badges. */
	public void startBackgroundTask(boolean restore) {
		if (mainFragment != null) mainFragment.updateAllBadges();
	}

	/** Called when the install was cancelled: the start-up requests run again. */
	public void checkAppInitState() {
		isInstallCancelled = false;
		startApp(memberInfo.getUserId());
	}

	/** Keeps the order state of the home screen's shop in step (joined by the shop part). */
	public void syncOrderState() {
	}

	// ---- screen metrics: artwork is drawn for a 640 px wide screen ----

	DisplayMetrics metrics() {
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

	// issue 8: user account screens
	private jp.gartador.yuzen.omiseapp.viewmodel.AppDataViewModel appDataViewModel;

	/**
	 * The account data that the account screens share (the app's account settings, the
	 * questionnaire answers, the chosen shops); made on first use, which also asks for the settings.
	 */
	public jp.gartador.yuzen.omiseapp.viewmodel.AppDataViewModel getOmiseViewModel() {
		if (appDataViewModel == null) {
			appDataViewModel = new androidx.lifecycle.ViewModelProvider(this,
					new jp.gartador.yuzen.omiseapp.viewmodel.AppDataViewModel.AppDataViewModelFactory(this))
					.get(jp.gartador.yuzen.omiseapp.viewmodel.AppDataViewModel.class);
			appDataViewModel.requestConfig(getContainer_app_id());
		}
		return appDataViewModel;
	}

	/** The app id of the shop app shown (in a single app, the app's own id). */
	public String getContainer_app_id() {
		return appId.isEmpty() ? AppConfig.getInstance().getContainerAppId() : appId;
	}

	public static final UserData user_data = new UserData();

	{
		user_data.host = this;
	}

	/** The user as the account screens read it; the id and push token are those stored for the app. */
	public static class UserData {
		RootActivityImpl host;
		public String user_Birth = "";
		public String transferId = "";
		private boolean newsPublish = true;

		public String getUser_ID() {
			String id = host == null ? null : AppPreferences.getInstance(host).getUserId(host.getContainer_app_id());
			return id == null ? "" : id;
		}

		public void setUser_ID(String id) {
			if (host != null) AppPreferences.getInstance(host).setUserId(host.getContainer_app_id(), id);
		}

		public String getUser_Device_FCM() {
			return host == null ? "" : AppPreferences.getInstance(host).getDeviceFcm();
		}

		public String getApp_Version() {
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

	/** Set when the account is deleted: the back key then closes the app. */
	public boolean exitOnBackPressed = false;
	/** Log-in goes through the members web page instead of the app's log-in screen. */
	public boolean useMembersLogin = false;

	/** The app's install state, kept in its own preferences as INSTALL_TAG_{appId}. */
	android.content.SharedPreferences appPreferences(String id) {
		return getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + id, MODE_PRIVATE);
	}

	public void saveInstallTag(String id, String tag) {
		appPreferences(id).edit().putString("INSTALL_TAG_" + id, tag).apply();
	}

	/** The first-run registration has ended (INSTALL_END). */
	public boolean isInstallComplete() {
		return "INSTALL_END".equals(appPreferences(getContainer_app_id()).getString("INSTALL_TAG_" + getContainer_app_id(), ""));
	}

	/** Forgets a shop app of the container: its own preferences. */
	public void removeItemById(String id) {
		appPreferences(id).edit().clear().apply();
	}

	/** Opens a page of the members site in the app's web screen. */
	public void openWebCommonAuth(String url, int mode) {
		Bundle args = new Bundle();
		args.putString("MOVE_URL", url);
		args.putString("ACCESS", String.valueOf(mode));
		navigateTo(LOG_TAG, "move_web", args);
	}
	// end issue 8

	// issue 4: common (shared helpers)
	private final jp.gartador.yuzen.common.method.AnalyticsTracker analytics = new jp.gartador.yuzen.common.method.AnalyticsTracker();

	/** The app's analytics; the screens hand it to AnalyticsTracker's static methods. */
	public jp.gartador.yuzen.common.method.AnalyticsTracker getAnalytics() { return analytics; }
	// end issue 4: common

	// issue 5: home, web pages and content screens
	/** The menu from MENU_REQUEST: categories (by index) and their items; themeStore is the same. */
	public static app.model.ShopMenuParser menuData = new app.model.ShopMenuParser();
	public static app.model.ShopMenuParser themeStore = menuData;
	/** Pixels per dp: the screens turn dp sizes back into artwork units with it. */
	public float screenDensity = android.content.res.Resources.getSystem().getDisplayMetrics().density;
	/** The limited layout: no detail pages from the FAQ / how-to table. */
	public boolean isLimitedMode = false;

	public void refreshMenuState() { clearPendingFlag(); }

	public void setFooterBarVisible(boolean visible) {
		if (footerBar != null) footerBar.setFooterVisible(visible);
	}

	/** Opens the screen of a move key of issue 5 (after its data has arrived, where it needs any). */
	void openContentScreen(String tag, String key, Bundle args) {
		switch (key) {
			case "move_menu":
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
				args.putInt("SETTING_ID", key.equals("move_faq") ? 0 : 1);
				showScreen(new jp.gartador.yuzen.fragment.SettingTableFragment(), "SettingTableFragment", args);
				break;
			case "move_setting_detail":
				showScreen(new jp.gartador.yuzen.fragment.SettingDetailFragment(), "SettingDetailFragment", args);
				break;
		}
	}

	/** The responses of the requests of issue 5. */
	void onContentResult(String requestName, String response, String params) throws Exception {
		switch (requestName) {
			case "MENU_REQUEST":
				menuData.reset();
				menuData.parse(response);
				showScreen(new jp.gartador.yuzen.fragment.NewsFragment2(), "MenuCategoryFragment", null);
				break;
		}
	}
	// end issue 5

	// issue 12: push, in-app messages, beacon, NFC, reservation alarm
	/** Broadcast action sent when FCM hands over a new token (the token is read from AppPreferences). */
	public static String pendingKey = "jp.gartador.yuzen.NEW_FCM_TOKEN";
	// end issue 12
}
