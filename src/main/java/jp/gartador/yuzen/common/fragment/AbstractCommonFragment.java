/*
 * Base class for the app's screens. Every navigation and event call, under whichever name a screen
 * uses, funnels into Listener.navigateTo, which looks up the host RootActivityImpl at call time
 * and forwards to it, or drops the call when the screen is not attached to one. The fragment's own
 * forwarding methods go through the same single Listener instance. It also rebuilds an attached
 * screen with merged arguments, writes the shop shown by all screens to a static field of the
 * activity, and passes trigger event codes to the activity's message dialog.
 */
package jp.gartador.yuzen.common.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.model.ShopInfoData;
import app.ui.NavigationButton;
import jp.gartador.yuzen.RootActivityImpl;

/**
 * Base of every screen of the app. It holds the screen-name fields that the screens set, the
 * listener fields through which they ask the host activity to move or to handle an event, and the
 * navigation-button index pairs (-1 while no button is configured).
 */
public abstract class AbstractCommonFragment extends Fragment {

	// screen name, one field per spelling that the screens use
	public String fragmentTag;
	public String screenName;
	public String fragmentName;
	public String tag;
	public String logTag;
	public String screenTag;
	public String pageName;
	public String screenId;
	/**
	 * Only TAG has a value at construction: the simple name of the runtime subclass, so each
	 * screen gets its own; the other name fields stay null until a screen sets them.
	 */
	public String TAG = getClass().getSimpleName();

	// every listener name is the same object: it hands the call on to the host RootActivityImpl
	public final Listener fragmentListener = new Listener();
	/**
	 * There is one Listener per fragment instance, and as an inner class it reaches this
	 * fragment's host() on each call. Field initialisers run in declaration order, so each alias
	 * here already sees it, and being final none can be pointed elsewhere.
	 */
	public final Listener navigator = fragmentListener;
	public final Listener tracker = fragmentListener;
	public final Listener actionListener = fragmentListener;
	public final Listener listener = fragmentListener;
	public final Listener fragmentCallback = fragmentListener;
	public final Listener appEventListener = fragmentListener;
	public final Listener fragmentNavigator = fragmentListener;
	public final Listener eventLogger = fragmentListener;
	public final Listener eventListener = fragmentListener;
	public final Listener callback = fragmentListener;
	public final Listener analyticsHelper = fragmentListener;
	public final Listener navigationListener = fragmentListener;
	public final Listener hostActivity = fragmentListener;
	public final Listener appListener = fragmentListener;
	public final Listener analytics = fragmentListener;
	public final Listener eventHandler = fragmentListener;

	// navigation-button indexes: a negative value means no configured button
	public int leftNavIndex = -1, rightNavIndex = -1;
	/**
	 * All pairs start at -1; nothing in this class reads or writes them afterwards, so any meaning
	 * comes from the screens.
	 */
	public int leftNavType = -1, rightNavType = -1;
	public int leftNavIcon = -1, rightNavIcon = -1;
	public int leftNavId = -1, rightNavId = -1;
	public int leftButtonIndex = -1, rightButtonIndex = -1;
	public int leftIndex = -1, rightIndex = -1;
	public int leftPosition = -1, rightPosition = -1;
	public int leftNaviId = -1, rightNaviId = -1;
	public int leftIconIndex = -1, rightIconIndex = -1;
	public int leftNavEntryIndex = -1, rightNavEntryIndex = -1;
	public int navLeftType = -1, navRightType = -1;
	public int firstIndex = -1, secondIndex = -1;
	public int firstNavIndex = -1, secondNavIndex = -1;
	public int leftMenuType = -1, rightMenuType = -1;
	public int leftMenuId = -1, rightMenuId = -1;
	public int leftNavigationTab = -1, rightNavigationTab = -1;
	public int firstItemIndex = -1, secondItemIndex = -1;
	public int unselectedNavIndex = -1, selectedNavIndex = -1;
	public int leftNavIconIndex = -1, rightNavIconIndex = -1;
	public int leftButtonType = -1, rightButtonType = -1;
	public int leftNavigation = -1, rightNavigation = -1;
	public int menuIndex = -1;
	public int menuSelection = -1;

	/** The host activity, or null while the screen is not attached to a RootActivityImpl. */
	RootActivityImpl host() {
		// getActivity() is null before attach and after detach, and instanceof is false for null
		// or for any other activity type, so both cases yield null.
		return getActivity() instanceof RootActivityImpl ? (RootActivityImpl) getActivity() : null;
	}

	/**
	 * The navigation and event contract. navigateTo is the one implementation; every other name
	 * the screens call hands on to it. The third argument is a Bundle, a String, a number, a
	 * Drawable or null, depending on the caller.
	 */
	public class Listener {
		/**
		 * The host is looked up per call rather than stored, so a call made while detached does
		 * nothing and is not queued for later.
		 */
		public void navigateTo(String tag, String key, Object extra) {
			RootActivityImpl activity = host();
			if (activity != null) activity.navigateTo(tag, key, extra);
		}

		/** A button of the header, footer, drawer or home screen was tapped. */
		public void navigate(String tag, NavigationButton button) {
			RootActivityImpl activity = host();
			if (activity != null) activity.navigate(tag, button);
		}

		/**
		 * The overload is chosen by argument types, so a call with a tag and a NavigationButton
		 * goes to navigate(tag, button), never to navigateTo.
		 */
		public void onFragmentAction(String tag, NavigationButton button) { navigate(tag, button); }

		public void onFragmentAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void navigate(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onAppEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void requestMove(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onFragmentEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void sendEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void requestTransition(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void moveFragment(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void requestPage(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void sendRequest(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onFragmentMove(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void movePage(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void navigateWithBundle(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void switchFragment(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void moveScreen(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void sendAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		/**
		 * The logging and tracking names also end in the host's navigateTo; none of them reaches
		 * AnalyticsTracker.
		 */
		public void logEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void logEventWithData(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void track(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void recordEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void notifyEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void notifyAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onMoveAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onMoveRequest(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onMoveRequested(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onMove(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void handleSpecialAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void handleEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void handleMove(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void handleAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void changeFragment(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void showFragment(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void dispatchAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void dispatchRequest(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onNavigationEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void onAppAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
		public void loadFragment(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	}

	// the same contract called on the screen itself
	public void navigateTo(String tag, String key, Object extra) { fragmentListener.navigateTo(tag, key, extra); }
	/**
	 * This and the methods below go through navigateTo above and so the shared fragmentListener,
	 * with the same dropped-when-detached behaviour.
	 */
	public void onAppEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	public void sendAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	public void sendEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	/**
	 * The two-argument forms pass null as the extra.
	 */
	public void sendEvent(String tag, String key) { navigateTo(tag, key, null); }
	public void dispatchAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	/**
	 * The tag comes from fragmentTag, which stays null unless the screen set it; requestMove(key)
	 * below does the same.
	 */
	public void dispatchAction(String key) { navigateTo(fragmentTag, key, null); }
	public void notifyEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	public void notifyAppEvent(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	public void notifyAction(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	public void sendRequest(String tag, String key, Object extra) { navigateTo(tag, key, extra); }
	public void logEvent(String tag, String key) { navigateTo(tag, key, null); }
	public void recordEvent(String tag, String key) { navigateTo(tag, key, null); }
	public void requestMove(String key) { navigateTo(fragmentTag, key, null); }

	// a push opens the web page that is already shown: it is built again with the new arguments
	public void showWithArguments(android.os.Bundle args) {
		// putAll merges into the existing arguments: a key in args replaces the old value and
		// other keys stay, so {page=1, id=7} updated with {page=2} becomes {page=2, id=7}. With no
		// arguments set, args are dropped but the screen is still rebuilt.
		if (getArguments() != null) getArguments().putAll(args);
		// detach destroys the view and attach builds it again through onCreateView, which then
		// reads the merged arguments. commitNow runs each transaction at once, so the detach is
		// complete before the attach starts.
		getParentFragmentManager().beginTransaction().detach(this).commitNow();
		getParentFragmentManager().beginTransaction().attach(this).commitNow();
	}

	/** Makes the shop the one the screens show. */
	public void updateScreenState(ShopInfoData shop) {
		// The field is static, so it is shared by every screen and outlives this one; the last
		// call wins.
		RootActivityImpl.screenState = shop;
	}

	/**
	 * Shows the in-app messages that the given event codes trigger. Every name the screens use
	 * hands on to the host.
	 */
	public void showMessageDialog(Context context, List<String> eventCodes) {
		// Only a context that is the RootActivityImpl itself is served; a null context, the
		// application context or a wrapper around the activity makes the call do nothing.
		if (context instanceof RootActivityImpl) ((RootActivityImpl) context).showTriggeredMessages(eventCodes);
	}
	/**
	 * Every name below passes its arguments unchanged to showMessageDialog.
	 */
	public void showNotices(Context context, List<String> eventCodes) { showMessageDialog(context, eventCodes); }
	public void showFooterTabs(Context context, List<String> eventCodes) { showMessageDialog(context, eventCodes); }
	public void sendLoadCodes(Context context, List<String> eventCodes) { showMessageDialog(context, eventCodes); }
	public void handleEventCodes(Context context, List<String> eventCodes) { showMessageDialog(context, eventCodes); }
	public void sendHistory(Context context, List<String> eventCodes) { showMessageDialog(context, eventCodes); }
	public void sendShareLog(Context context, List<String> eventCodes) { showMessageDialog(context, eventCodes); }
	public void sendScreenLog(Context context, List<String> eventCodes) { showMessageDialog(context, eventCodes); }
}
