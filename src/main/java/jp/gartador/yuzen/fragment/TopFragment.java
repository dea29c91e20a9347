/*
 * Builds the home screen: a scroll view holding a banner pager with page dots, an optional
 * embedded web view, navigation buttons and an optional web footer bar, each placed by multiplying
 * fixed numbers by scale values read from the host activity. onCreate copies activity flags and
 * localeSettings values into fields; onCreateView inflates the root once and starts a thread whose
 * run() posts applyLayout to the main thread. applyLayout picks one of three button modes and must
 * create buttons before laying them out or wiring listeners. onResume reloads the web view's URL,
 * and onDestroy releases views and nulls rootLayout.
 */
package jp.gartador.yuzen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.LayoutConfig;
import app.model.ShopSettings;
import app.ui.NavigationButton;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import app.util.ImagePickerIntents;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.AutoScrollTimer;
import jp.gartador.yuzen.common.method.BannerPagerAdapter;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.PageControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PageControlListener so taps on the banner dots move the pager, and Runnable so
 * onCreateView can hand this fragment to a new Thread whose run() defers all layout work to the
 * main looper.
 */
public class TopFragment extends AbstractCommonFragment implements PageControl.PageControlListener, Runnable {

    /**
     * Bound to the looper of the thread that constructs the fragment; scheduleAutoScroll posts
     * banner steps on it and stopAutoScroll removes every callback and message it holds, so
     * anything else posted here would be dropped along with them.
     */
    final Handler uiHandler = new Handler();

    /**
     * URL for the embedded web view, chosen in setupWebView; loadUrl and updateMembersUrl may
     * append a members parameter to it, and reloadHome puts back initialUrl, the value captured
     * before any such append.
     */
    private String currentUrl = null;
    /**
     * Substrings read from appSettings2 by updateMembersUrl; a URL containing any of them gets the
     * member number added. They stay null until updateMembersUrl has run, and the wrapper client
     * installed in loadUrl reads them on every link.
     */
    private String memberPathKey1;
    private String memberPathKey2;
    private String memberPathKey3;

    //******************************
    // Tags of the custom layout buttons
    //******************************
    private List<String> buttonTags;

    //*******************************
    // Button layout, click listeners
    //*******************************
    private NavigationButton topButton1;
    /**
     * topButton1 to topButton5 are the standard mode's two large and three small buttons; loyalty
     * mode creates only topButton3 to topButton5 and gives them its third to fifth images, so code
     * touching them depends on which mode created them.
     */
    private NavigationButton topButton2;
    private NavigationButton topButton3;
    private NavigationButton topButton4;
    private NavigationButton topButton5;
    /**
     * workButton, nightButton and sharedButton are created only when activity.isArbeitApp is set.
     */
    private NavigationButton workButton;
    private NavigationButton nightButton;
    private NavigationButton sharedButton;
    /**
     * serviceButton and memberButton are created only in loyalty mode, alongside topButton3 to
     * topButton5.
     */
    private NavigationButton serviceButton;
    private NavigationButton memberButton;
    /**
     * One Animation instance shared by every button: each tap replaces its listener, so when taps
     * overlap only the most recently tapped button acts when the animation ends.
     */
    Animation buttonAnimation;
    //*******************************

    //*******************************
    // Banner layout objects
    //*******************************
    private BannerPagerAdapter pagerAdapter;
    /**
     * Found inside the top_image holder by setupPager and stripped of adapter and listeners in
     * onDestroy; onPageControlSelected and the page listener dereference it.
     */
    private ViewPager viewPager = null;
    /**
     * Dot indicator built by setupPageControl with one dot per top image; it exists only outside
     * loyalty mode and only when showTopImage is set, so every use checks it for null.
     */
    private PageControl pageControl;
    ImageView bgImage;
    /**
     * uploadImage shows the user's picked picture; uploadBitmap is the default image it falls back
     * to, kept so the delete dialog can restore it, and recycled in onDestroy.
     */
    ImageView uploadImage;
    Bitmap uploadBitmap;
    /**
     * Count of real banner images; with auto-scroll and more than two images the adapter holds one
     * extra page, a copy of the first, at index pageTotal.
     */
    int pageTotal;
    /**
     * autoScrolling turns true at the first auto step; a drag while it is true sets userTouched
     * and pauses scrolling, and the matching ACTION_UP restarts it and clears userTouched.
     */
    boolean autoScrolling = false;
    boolean userTouched = false;
    /**
     * AutoScrollTimer swapped into the ViewPager by reflection in setupPager, so setScrollDuration
     * sets how long each page change animates; it stays null if getDeclaredField throws.
     */
    AutoScrollTimer scroller;
    /**
     * scrollPosition is the page index the next auto step moves to, and zero also selects the
     * short 550 ms delay. scrollTarget is recomputed as pageTotal + 1 on every step, so
     * scrollTarget - 1 is the index of the copied first page.
     */
    int scrollPosition;
    int scrollTarget;
    boolean wrapAround = false;
    /**
     * The most recently scheduled auto-scroll step; each step schedules its successor, so this is
     * replaced every cycle and onDestroy removes only the latest one.
     */
    Runnable scrollRunnable;
    //*******************************

    //*******************************
    // Banner scroll intervals
    //*******************************
    int pageInterval;
    /**
     * Delay of the latest auto-scroll schedule: 550 ms when scrollPosition is 0, otherwise
     * activity.bannerInterval.
     */
    int scrollDelay;
    //*******************************

    RootActivityImpl activity;
    /**
     * Inflated once in onCreateView and returned again whenever the view is recreated, so children
     * built by applyLayout survive view destruction; onDestroy empties it and sets it to null.
     */
    RelativeLayout rootLayout;
    Resources resources;
    /**
     * Product of activity.getLastTouchX() and activity.getScrollY(), computed in onCreate; fixed
     * numbers such as 200, 445 and 620, counted as units in these comments, are multiplied by it
     * to give pixels. Several methods recompute the same product into a local named ratio.
     */
    float uiScale;

    /**
     * Copied from activity.isRestoreEnabled in onCreate and passed to activity.startBackgroundTask
     * on every resume.
     */
    private boolean restoreFlag = true;

    //*******************************
    // Layout settings
    //*******************************
    private boolean useTopLayout = true;
    /**
     * useTopLayout shows the banner area, useAltLayout the embedded web view and showButtons the
     * button grid; with a custom layout they come from localeSettings, and in guest mode without
     * one the banner and buttons are turned off.
     */
    private boolean useAltLayout = false;
    private boolean showButtons = true;
    /**
     * From activity.isGuest and forced true by the large footer. When true, vertical math reserves
     * 200 units at the bottom and the lowest button gets the main footer's height as bottom
     * margin; when false that margin is 0.
     */
    private boolean bottomInset = true;
    /**
     * Read from appSettings2 in onCreate; when neither is set the web footer bar is hidden,
     * otherwise it is shown and sized, the large one raised above the main footer.
     */
    private boolean largeFooter = false;
    private boolean smallFooter = false;
    /**
     * widthScale and heightScale multiply the banner size; xOffset and yOffset are fractions of
     * the layout width and height used to place the banner frame in free style. All four come from
     * localeSettings.
     */
    private double widthScale = 1;
    private double heightScale = 1;
    private double xOffset = 0;
    private double yOffset = 0;
    /**
     * wideLayout, from localeSettings.textVisible, and showTopImage, from ctrlVisible, choose the
     * gap below the banner: 74 units when both are true, 33 when exactly one is, 11 when neither.
     * wideLayout alone chooses 44 or 11 units of banner padding.
     */
    private boolean wideLayout = true;
    private boolean showTopImage = true;
    //*******************************

    //*******************************
    // Initial URL
    //*******************************
    private String initialUrl = null;
    //*******************************

    //*******************************
    // App Options Flags
    //*******************************
    private boolean guestMode = false;
    /**
     * loginRequired gates the token header path in loadUrl together with isBizStore();
     * membersAppended turns true once updateMembersUrl has added a member number and makes loadUrl
     * install the link-rewriting client.
     */
    private boolean loginRequired = false;
    private boolean membersAppended = false;
    //*******************************

    //*******************************
    // Configurable attributes
    //*******************************
    private double widthRatio = 1;
    /**
     * Fractions for the embedded web view: width and left margin are taken of the layout width,
     * height and top margin of the height left after the bottom offset; the defaults give a
     * full-size view at the origin.
     */
    private double heightRatio = 1;
    private double leftRatio = 0;
    private double topRatio = 0;
    /**
     * True when localeSettings.loaded; buttons then come from the JSON source through
     * createTopButtons instead of createButtons, and layout values come from localeSettings.
     */
    private boolean customLayout = false;
    //*******************************

    final Handler idleHandler = new Handler();

    private float screenWidth = 0;

    /**
     * Exists only when setupWebView has run, so onResume, reloadHome and onDestroy check it for
     * null first.
     */
    private TopWebView webView;

    //*******************************
    // Listener objects
    //*******************************
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Keeps the dots in step with the pager without auto-scroll and after each auto step; only
        // the settled page matters, not scroll offsets.
        @Override
        public void onPageScrolled(int position, float offset, int offsetPx) {
        }

        @Override
        public void onPageSelected(int position) {
            // pageControl is absent in loyalty mode and when showTopImage is false, hence the
            // check.
            if (pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Resynchronises the dots once a drag settles, except in isArbeitApp mode.
            if (state == ViewPager.SCROLL_STATE_IDLE && !activity.isArbeitApp) {
                if (pageControl != null) {
                    pageControl.setSelectedControl(viewPager.getCurrentItem());
                }
            }
        }
    };

    /**
     * Shared by all standard and JSON-defined buttons: plays the press animation, then hands the
     * button itself to actionListener.navigate, so the button's configuration decides the
     * destination.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View button) {
            final NavigationButton selectedButton = (NavigationButton) button;
            // Buttons configured with MOVE_NONE neither animate nor navigate.
            if (selectedButton != null && selectedButton.moveType == NavigationButton.MoveType.MOVE_NONE) {
                return;
            }

            // The listener is attached before starting, so navigation waits until the animation
            // ends.
            buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    actionListener.navigate(fragmentTag, selectedButton);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            button.startAnimation(buttonAnimation);
        }
    };
    //*******************************

    private void layoutTopButtons() {
        // Sizes, positions and skins the fixed buttons of the current mode, using ratio for
        // vertical units and activity.getZoomLevel() as the full layout width. createButtons must
        // have run first, since every branch dereferences the fields it filled; with a custom
        // layout this method is not called.
        int bottomMargin;
        int topMargin;
        float ratio;
        int width;
        int height;

        // Three full-width buttons stacked at 620, 760 and 900 units; with ratio 1.5 their top
        // margins are 930, 1140 and 1350 pixels.
        if (activity.isArbeitApp) {
            //************
            // Arbeit, shain and night buttons
            //************
            ratio = activity.getLastTouchX() * activity.getScrollY();

            // Skin images are read from files under AppPreferences.getUrlTemplate(), and the
            // loaded bitmap becomes the button background.
            Bitmap background = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_arbeit.png").getAbsolutePath());
            // When getScrollY() is not 1 the image is stretched to the layout width and its height
            // multiplied by getScrollY(); a 200-pixel-tall image with 1.5 becomes 300 pixels tall.
            if (activity.getScrollY() != 1) {
                background = CommonMethod.scaleBitmap(background, activity.getZoomLevel(), background.getHeight() * activity.getScrollY());
            }
            BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), background);
            workButton.setBackgroundDrawable(backgroundDrawable);

            background = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_shain.png").getAbsolutePath());
            if (activity.getScrollY() != 1) {
                background = CommonMethod.scaleBitmap(background, activity.getZoomLevel(), background.getHeight() * activity.getScrollY());
            }
            backgroundDrawable = new BitmapDrawable(getResources(), background);
            sharedButton.setBackgroundDrawable(backgroundDrawable);

            background = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_night.png").getAbsolutePath());
            if (activity.getScrollY() != 1) {
                background = CommonMethod.scaleBitmap(background, activity.getZoomLevel(), background.getHeight() * activity.getScrollY());
            }
            backgroundDrawable = new BitmapDrawable(getResources(), background);
            nightButton.setBackgroundDrawable(backgroundDrawable);

            // 10 dp converted with the display density, 30 pixels at density 3, used as the gap
            // below each button.
            final int buttonMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            width = (int) activity.getZoomLevel();
            // Height is width / 5.3, so a 1080-pixel width gives 1080 x 203 buttons after
            // truncation.
            height = (int) (activity.getZoomLevel() / 5.3);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, (int) (ratio * 620.0f), 0, buttonMargin);
            workButton.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, (int) (ratio * 760.0f), 0, buttonMargin);
            sharedButton.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // The last button carries 110 units of bottom margin, leaving that space below it
            // inside the frame.
            params.setMargins(0, (int) (ratio * 900.0f), 0, (int) (ratio * 110.0f));
            nightButton.setLayoutParams(params);
        } else if (activity.isLoyaltyMode) {
            //*******************
            // Member service buttons
            //*******************
            ratio = activity.getLastTouchX() * activity.getScrollY();

            // Five skinned buttons in two rows. Here both image dimensions are multiplied by
            // getScrollY(), so a 300 x 200 image becomes 450 x 300 with 1.5, and each button later
            // takes its image's scaled size.
            Bitmap serviceBackground = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-1_service.png").getAbsolutePath());
            if (activity.getScrollY() != 1) {
                serviceBackground = CommonMethod.scaleBitmap(serviceBackground, serviceBackground.getWidth() * activity.getScrollY(), serviceBackground.getHeight() * activity.getScrollY());
            }
            BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), serviceBackground);
            serviceButton.setBackgroundDrawable(backgroundDrawable);

            Bitmap memberBackground = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-2_member.png").getAbsolutePath());
            if (activity.getScrollY() != 1) {
                memberBackground = CommonMethod.scaleBitmap(memberBackground, memberBackground.getWidth() * activity.getScrollY(), memberBackground.getHeight() * activity.getScrollY());
            }
            backgroundDrawable = new BitmapDrawable(getResources(), memberBackground);
            memberButton.setBackgroundDrawable(backgroundDrawable);

            Bitmap stampBackground = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-3_stamp.png").getAbsolutePath());
            if (activity.getScrollY() != 1) {
                stampBackground = CommonMethod.scaleBitmap(stampBackground, stampBackground.getWidth() * activity.getScrollY(), stampBackground.getHeight() * activity.getScrollY());
            }
            backgroundDrawable = new BitmapDrawable(getResources(), stampBackground);
            topButton3.setBackgroundDrawable(backgroundDrawable);

            Bitmap columnBackground = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-4_column.png").getAbsolutePath());
            if (activity.getScrollY() != 1) {
                columnBackground = CommonMethod.scaleBitmap(columnBackground, columnBackground.getWidth() * activity.getScrollY(), columnBackground.getHeight() * activity.getScrollY());
            }
            backgroundDrawable = new BitmapDrawable(getResources(), columnBackground);
            topButton4.setBackgroundDrawable(backgroundDrawable);

            Bitmap newsBackground = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-5_news.png").getAbsolutePath());
            if (activity.getScrollY() != 1) {
                newsBackground = CommonMethod.scaleBitmap(newsBackground, newsBackground.getWidth() * activity.getScrollY(), newsBackground.getHeight() * activity.getScrollY());
            }
            backgroundDrawable = new BitmapDrawable(getResources(), newsBackground);
            topButton5.setBackgroundDrawable(backgroundDrawable);

            // 1 dp in pixels; the first row's bottom margin is 16 of these.
            bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getActivity().getResources().getDisplayMetrics());

            //***************************
            // 1st row
            //***************************
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(serviceBackground.getWidth(), serviceBackground.getHeight());
            // Row one: service at the left edge through plain TOP gravity, member centred, the
            // stamp image on topButton3 at the right, all at ratio * 435; with ratio 2 that is 870
            // pixels down.
            params.gravity = Gravity.TOP;
            topMargin = (int) (ratio * 435);
            params.setMargins(0, topMargin, 0, bottomMargin * 16);
            serviceButton.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(memberBackground.getWidth(), memberBackground.getHeight());
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // A right margin of 0.5% of the width nudges the centred button left, 5 pixels on a
            // 1080 width.
            params.setMargins(0, topMargin, (int) (activity.getZoomLevel() * .005), bottomMargin * 16);
            memberButton.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(stampBackground.getWidth(), stampBackground.getHeight());
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.setMargins(0, topMargin, 0, 0);
            topButton3.setLayoutParams(params);

            //***************************
            // 2nd row
            //***************************
            params = new FrameLayout.LayoutParams(columnBackground.getWidth(), columnBackground.getHeight());
            // Row two is positioned from the width rather than ratio: 0.912 of 1080 gives a
            // 984-pixel top margin; column centred, news at the right.
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, (int) (activity.getZoomLevel() * .912), (int) (activity.getZoomLevel() * .005), 0);
            topButton4.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(newsBackground.getWidth(), newsBackground.getHeight());
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.setMargins(0, (int) (activity.getZoomLevel() * .912), 0, (int) (ratio * 110.0f));
            topButton5.setLayoutParams(params);
        } else {
            //**********************
            // Navigation buttons
            //**********************
            ratio = activity.getLastTouchX() * activity.getScrollY();

            topButton1.configure(activity.topButton1Act, NavigationButton.NavigationStyle.NAVIGATION_TOP);
            topButton2.configure(activity.topButton2Act, NavigationButton.NavigationStyle.NAVIGATION_TOP);
            topButton3.configure(activity.topButton3Act, NavigationButton.NavigationStyle.NAVIGATION_TOP);
            topButton4.configure(activity.topButton4Act, NavigationButton.NavigationStyle.NAVIGATION_TOP);
            topButton5.configure(activity.topButton5Act, NavigationButton.NavigationStyle.NAVIGATION_TOP);

            int buttonMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            // Row one: two half-width buttons whose height is a third of the width (width / 6 *
            // 2); on 1080 pixels each is 540 x 360, aligned left and right at ratio * 620.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (activity.getZoomLevel() / 2.0f),
                    (int) (activity.getZoomLevel() / 6.0f * 2.0f));
            params.gravity = Gravity.TOP;
            topMargin = (int) (ratio * 620.0f);
            params.setMargins(0, topMargin, 0, buttonMargin);
            topButton1.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(
                    (int) (activity.getZoomLevel() / 2.0f),
                    (int) (activity.getZoomLevel() / 6.0f * 2.0f));
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.setMargins(0, topMargin, 0, buttonMargin);
            topButton2.setLayoutParams(params);

            // Row two height is 0.334 of the width, then 80.1% of that, truncated at each step:
            // 1080 gives 360, then 288. Each of the three buttons is a third of the width.
            height = (int) (activity.getZoomLevel() * .334);
            height = (int) (height * .801);
            params = new FrameLayout.LayoutParams((int) activity.getZoomLevel() / 3, height);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // Row two starts at ratio * 850 plus a third of the 10 dp gap; with ratio 1 at density
            // 3 that is 850 + 10 = 860.
            topMargin = (int) (ratio * 850) + (buttonMargin / 3);
            params.setMargins(0, topMargin, 0, 0);
            topButton3.setLayoutParams(params);

            params = new FrameLayout.LayoutParams((int) activity.getZoomLevel() / 3, height);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, topMargin, 0, 0);
            topButton4.setLayoutParams(params);

            params = new FrameLayout.LayoutParams((int) activity.getZoomLevel() / 3, height);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.setMargins(0, topMargin, 0, (int) (ratio * 110.0f));

            // The last button's bottom margin follows the footer. Large footer: main footer height
            // plus 50 dp less 15 dp, which is footer + 105 pixels at density 3; small footer: 50
            // dp; otherwise the main footer height, or 0 when bottomInset is false.
            if (largeFooter) {
                bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
                int footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                params.bottomMargin = (int) activity.mainFragment.getFooterHeight() + (footerHeight - bottomMargin);
            } else if (smallFooter) {
                params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
            } else {
                if (!bottomInset) {
                    params.bottomMargin = 0;
                } else {
                    params.bottomMargin = (int) activity.mainFragment.getFooterHeight();
                }
            }
            // topButton5's params are applied only once the footer margin is settled.
            topButton5.setLayoutParams(params);
        }
    }

    /**
     * Wires click handlers for the buttons the current mode created; with a custom layout it looks
     * buttons up by the tags createTopButtons recorded, so that method must run first. Every
     * handler plays the shared animation and acts in onAnimationEnd.
     */
    private void setButtonListeners() {
        if (activity.isArbeitApp) {
            workButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            // Each isArbeitApp button opens a URL held by the activity through the
                            // move_web navigation, passing it under MOVE_URL.
                            bundle.putString("MOVE_URL", activity.arbeitUrl);
                            actionListener.navigateTo(fragmentTag, "move_web", bundle);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    button.startAnimation(buttonAnimation);
                }
            });

            sharedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            // sharedButton alone pushes RootActivityImpl.screenState through
                            // updateScreenState before navigating.
                            updateScreenState(RootActivityImpl.screenState);
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", activity.bootstrapUrl);
                            actionListener.navigateTo(fragmentTag, "move_web", bundle);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    button.startAnimation(buttonAnimation);
                }
            });

            nightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", activity.nightUrl);
                            actionListener.navigateTo(fragmentTag, "move_web", bundle);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    button.startAnimation(buttonAnimation);
                }
            });
        } else if (activity.isLoyaltyMode) {
            serviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            // Stored members are cleared before the member-info event and the
                            // navigation fire, so neither works from the previous set.
                            RootActivityImpl.appState.clearMembers();
                            actionListener.onAppEvent(fragmentTag, "get_zuttoride_member_info", null);
                            actionListener.navigateTo(fragmentTag, "move_loadservice", null);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    button.startAnimation(buttonAnimation);
                }
            });

            memberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            RootActivityImpl.appState.clearMembers();
                            actionListener.navigateTo(fragmentTag, "move_zuttoride_login", null);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    button.startAnimation(buttonAnimation);
                }
            });

            topButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            actionListener.navigateTo(fragmentTag, "move_stamp", null);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    button.startAnimation(buttonAnimation);
                }
            });

            topButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            // This URL comes from a string resource rather than an activity field.
                            bundle.putString("MOVE_URL", resources.getString(R.string.zuttoride_column_url));
                            actionListener.navigateTo(fragmentTag, "move_web", bundle);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    button.startAnimation(buttonAnimation);
                }
            });

            topButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            actionListener.navigateTo(fragmentTag, "move_news", null);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    button.startAnimation(buttonAnimation);
                }
            });
        } else {
            //*************************************
            // Nav Tab buttons
            //*************************************
            if (customLayout) {
                // Every recorded tag names a button createTopButtons added to top_frame, so each
                // lookup finds one and gets the shared listener.
                ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
                FrameLayout layout = scrollView.findViewById(R.id.top_frame);
                for (String tag : buttonTags) {
                    NavigationButton button = layout.findViewWithTag(tag);
                    button.setOnClickListener(buttonClickListener);
                }
            } else {
                topButton1.setOnClickListener(buttonClickListener);
                topButton2.setOnClickListener(buttonClickListener);
                topButton3.setOnClickListener(buttonClickListener);
                topButton4.setOnClickListener(buttonClickListener);
                topButton5.setOnClickListener(buttonClickListener);
            }
        }
    }

    /**
     * Builds buttons from RootActivityImpl.localeSettings.source: keys button1, button2 and on are
     * read in order until the first missing number, so a gap in numbering ends the list. Each
     * visible entry becomes a NavigationButton tagged with its key, placed from its x_position and
     * y_position fractions and added to top_frame; the lowest one then gets a footer-dependent
     * bottom margin. A JSONException from any entry ends the build silently, keeping the buttons
     * already added.
     */
    private void createTopButtons() {
        ScrollView scrollView = this.rootLayout.findViewById(R.id.scrollView1);
        FrameLayout layout = scrollView.findViewById(R.id.top_frame);

        if (buttonTags != null && buttonTags.size() > 0) {
            buttonTags.clear();
        }
        buttonTags = new ArrayList<>();

        try {
            final int buttonMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            JSONObject jsonSource = RootActivityImpl.localeSettings.source;
            // loop is the number in the current buttonN key; maxTag and maxMargin track the button
            // with the largest top margin.
            int loop = 1;
            String maxTag = "";
            int maxMargin = 0;

            while (true) {
                String itemAction;
                double itemPosX;
                double itemPosY;
                boolean itemVisible;
                if (jsonSource.has("button" + String.valueOf(loop))) {
                    itemAction = jsonSource.getJSONObject("button" + String.valueOf(loop)).getString("type");
                    itemPosX = jsonSource.getJSONObject("button" + String.valueOf(loop)).getDouble("x_position");
                    itemPosY = jsonSource.getJSONObject("button" + String.valueOf(loop)).getDouble("y_position");
                    // isNull is true when top_visible is absent or JSON null, which counts as
                    // visible; only a present value is read as the boolean.
                    itemVisible = jsonSource.getJSONObject("button" + String.valueOf(loop)).isNull("top_visible");
                    if (!itemVisible) {
                        itemVisible = jsonSource.getJSONObject("button" + String.valueOf(loop)).getBoolean("top_visible");
                    }
                } else {
                    break;
                }

                // Hidden entries are skipped but still advance loop, so later keys are still read.
                if (!itemVisible) {
                    loop++;
                } else {
                    // Removes ,false and ,true from type before configuring, so r-6,false
                    // configures as r-6.
                    if (itemAction.contains(",false")) {
                        itemAction = itemAction.replace(",false", "");
                    }
                    if (itemAction.contains(",true")) {
                        itemAction = itemAction.replace(",true", "");
                    }

                    NavigationButton button = new NavigationButton(this.getActivity());
                    button.configure(itemAction, NavigationButton.NavigationStyle.NAVIGATION_TOP);
                    button.setTag("button" + String.valueOf(loop));

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.TOP;

                    // Outside the free layout style, when the banner or the web view is shown,
                    // buttons start below them; otherwise y_position is a fraction of the whole
                    // height.
                    if (LayoutConfig.getInstance(this.getActivity()).getLayoutStyle() != LayoutConfig.LayoutStyle.LAYOUT_STYLE_FREE &&
                            (this.useTopLayout || this.useAltLayout)) {
                        if (this.useTopLayout && this.useAltLayout) {
                            // Banner and web view both shown: 620 units, plus getZoomScale() less
                            // 200 units, plus y_position of a 445-unit band.
                            params.topMargin = (int) (620 * uiScale) + (int) activity.getZoomScale() - (int) (200 * uiScale) + (int) (445 * uiScale * itemPosY);
                        } else if (this.useTopLayout) {
                            // Banner only: scaled banner height of 536 units times heightScale,
                            // plus the 74, 33 or 11 unit gap, plus y_position of a 445-unit band,
                            // or 645 units without bottomInset. With uiScale 1, heightScale 1,
                            // both flags true and y_position 0.5: 536 + 74 + 222 = 832.
                            double imageHeight = 536 * uiScale * this.heightScale;
                            float imageOffset;
                            if (this.wideLayout && this.showTopImage) {
                                imageOffset = 74;
                            } else if ((!this.wideLayout && this.showTopImage) || (this.wideLayout && !this.showTopImage)) {
                                imageOffset = 33;
                            } else {
                                imageOffset = 11;
                            }
                            params.topMargin = (int) (imageHeight + imageOffset * uiScale) + (int) (uiScale * ((bottomInset) ? 445.0f : 645.0f) * itemPosY);
                        } else {
                            // Web view only: getZoomScale() less 200 units, plus y_position of a
                            // 445-unit band.
                            params.topMargin = (int) activity.getZoomScale() - (int) (200 * uiScale) + (int) (445 * uiScale * itemPosY);
                        }
                    } else if (largeFooter) {
                        // Free style or nothing above: y_position is a fraction of getZoomScale(),
                        // reduced by 200 units unless bottomInset is false; 0.25 of 1920 - 200
                        // with uiScale 1 gives 430.
                        params.topMargin = (int) ((activity.getZoomScale() - (200 * uiScale)) * itemPosY);
                    } else if (!bottomInset) {
                        params.topMargin = (int) (activity.getZoomScale() * itemPosY);
                    } else {
                        params.topMargin = (int) ((activity.getZoomScale() - (200 * uiScale)) * itemPosY);
                    }
                    // Actions containing ta-17 get a fixed height of 2.8 times the 10 dp gap, 84
                    // pixels at density 3.
                    if (itemAction.contains("ta-17")) {
                        params.height = (int) (buttonMargin * 2.8);
                    }
                    // x_position is a fraction of the layout width: 0.5 on 1080 pixels gives a
                    // 540-pixel left margin.
                    params.leftMargin = (int) (activity.getZoomLevel() * itemPosX);
                    params.bottomMargin = buttonMargin;
                    button.setLayoutParams(params);

                    // For app id 1292 certain actions override the computed height and top margin
                    // with fixed units; the params object is already attached to the button, so
                    // these edits still apply when it is added below. Checks use contains, so r-1
                    // also matches r-10, r-11 and r-12, whose later checks then overwrite its
                    // values.
                    if (activity.appId.equals("1292")) {
                        if (itemAction.contains("r-1")) {
                            params.topMargin = (int) (10 * uiScale);
                            params.height = (int) (buttonMargin * 3.2);
                        }
                        if (itemAction.contains("r-6")) {
                            params.height = (int) (buttonMargin * 2.8);
                            params.topMargin = (int) (495 * uiScale);
                        }
                        if (itemAction.contains("r-7") || itemAction.contains("r-8")) {
                            params.topMargin = (int) (560 * uiScale);
                        }
                        if (itemAction.contains("r-9")) {
                            params.height = (int) (buttonMargin * 2.8);
                            params.topMargin = (int) (770 * uiScale);
                        }
                        if (itemAction.contains("r-10") || itemAction.contains("r-11")) {
                            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                            params.topMargin = (int) (830 * uiScale);
                        }
                        if (itemAction.contains("r-12")) {
                            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                            // r-12 uses 80 units for the listed zoomLevel and pendingPage
                            // combinations and 70 otherwise.
                            if ((activity.zoomLevel >= 1440 && activity.pendingPage >= 520) ||
                                    (activity.zoomLevel >= 1080 && activity.pendingPage <= 445)) {
                                params.topMargin = (int) (80 * uiScale);
                            } else {
                                params.topMargin = (int) (70 * uiScale);
                            }
                        }
                    }

                    layout.addView(button);

                    // Strict comparison: ties keep the earlier button, and a button at top margin
                    // 0 is never chosen, so when all are at 0 maxTag stays empty and the footer
                    // step is skipped.
                    if (maxMargin < params.topMargin) {
                        maxTag = "button" + String.valueOf(loop);
                        maxMargin = params.topMargin;
                    }
                    buttonTags.add("button" + String.valueOf(loop));
                    loop++;
                }
            }

            if (maxTag.length() == 0) {
                return;
            }
            // The lowest button keeps the space above the footer
            NavigationButton button = layout.findViewWithTag(maxTag);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();

            // Same rule as topButton5 in layoutTopButtons: the large footer adds 35 dp to the main
            // footer height, the small one uses 50 dp, otherwise the main footer height, or 0
            // without bottomInset.
            if (largeFooter) {
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
                int footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                params.bottomMargin = (int) activity.mainFragment.getFooterHeight() + (footerHeight - margin);
            } else if (smallFooter) {
                params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
            } else {
                if (!bottomInset) {
                    params.bottomMargin = 0;
                } else {
                    params.bottomMargin = (int) activity.mainFragment.getFooterHeight();
                }
            }
            button.setLayoutParams(params);
        } catch (JSONException e) {
        }
    }

    /**
     * Creates the fixed buttons of the current mode and adds them to top_frame in display order;
     * does nothing with a custom layout, where createTopButtons builds the buttons.
     * layoutTopButtons and setButtonListeners rely on the fields set here.
     */
    private void createButtons() {
        if (customLayout) return;
        RootActivityImpl activity = (RootActivityImpl) this.getActivity();

        ScrollView scrollView = this.rootLayout.findViewById(R.id.scrollView1);
        FrameLayout layout = scrollView.findViewById(R.id.top_frame);

        if (activity.isArbeitApp) {
            //*******************************
            // Arbeit, shain and night buttons
            //*******************************
            workButton = new NavigationButton(this.getActivity());
            sharedButton = new NavigationButton(this.getActivity());
            nightButton = new NavigationButton(this.getActivity());

            layout.addView(workButton);
            layout.addView(sharedButton);
            layout.addView(nightButton);
        } else if (activity.isLoyaltyMode) {
            //*******************************
            // Member service buttons
            //*******************************
            serviceButton = new NavigationButton(this.getActivity());
            memberButton = new NavigationButton(this.getActivity());
            topButton3 = new NavigationButton(this.getActivity());
            topButton4 = new NavigationButton(this.getActivity());
            topButton5 = new NavigationButton(this.getActivity());

            layout.addView(serviceButton);
            layout.addView(memberButton);
            layout.addView(topButton3);
            layout.addView(topButton4);
            layout.addView(topButton5);
        } else {
            //*******************************
            // Header tab buttons
            //*******************************
            topButton1 = new NavigationButton(this.getActivity());
            topButton2 = new NavigationButton(this.getActivity());
            topButton3 = new NavigationButton(this.getActivity());
            topButton4 = new NavigationButton(this.getActivity());
            topButton5 = new NavigationButton(this.getActivity());

            layout.addView(topButton1);
            layout.addView(topButton2);
            layout.addView(topButton3);
            layout.addView(topButton4);
            layout.addView(topButton5);
        }
    }

    /**
     * Sizes the banner holder, fills a BannerPagerAdapter from appSession's top images and either
     * starts auto-scroll or attaches the dot-syncing listener. Any exception while filling or
     * attaching is swallowed, leaving the pager as far as it got.
     */
    private void setupPager() {
        float ratio = activity.getLastTouchX() * activity.getScrollY();
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivity().getResources().getDisplayMetrics());

        pageInterval = activity.bannerInterval;

        ScrollView scrollView = this.rootLayout.findViewById(R.id.scrollView1);
        FrameLayout holderLayout = scrollView.findViewById(R.id.top_image);

        viewPager = holderLayout.findViewById(R.id.viewPager);
        viewPager.setBackground(null);
        try {
            // Replace the pager's scroller to control the scroll duration
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            // ViewPager keeps its Scroller in a private field; replacing it lets setScrollDuration
            // choose each step's animation length: 500 ms, 100 ms after a drag, 0 for the jump
            // back. If the reflection throws, the pager keeps its own scroller.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new AutoScrollTimer(viewPager.getContext(), interpolator);
            scrollerField.set(viewPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ex) {
        }

        int width = (int) activity.getZoomLevel();
        // Default height is 580 units; with localeSettings loaded it is 536 units times
        // heightScale plus 44 units when wideLayout is set or 11 otherwise, so with heightScale 1
        // and ratio 1 it is 580 or 547, and the width is scaled by widthScale.
        int height = (int) (580 * ratio);
        if (RootActivityImpl.localeSettings.loaded) {
            width = (int) (width * this.widthScale);
            double imageHeight = 536 * ratio * heightScale;
            if (wideLayout) {
                height = (int) (imageHeight + 44 * ratio);
            } else {
                height = (int) (imageHeight + 11 * ratio);
            }
        }

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, height);
        // Loyalty mode replaces these with a strip a quarter of the width tall at 96% of the
        // width, 1036 x 270 on 1080 pixels, placed 877 units down with a bottom margin of 15% of
        // the width.
        if (activity.isLoyaltyMode) {
            height = (int) (activity.getZoomLevel() * .25);
            width = (int) (width * .96);
            imageParams = new LinearLayout.LayoutParams(width, height);
            imageParams.setMargins((int) (14 * ratio), (int) (877 * ratio), 0, (int) (activity.getZoomLevel() * .15));
        }
        holderLayout.setLayoutParams(imageParams);
        pageTotal = RootActivityImpl.appSession.getTopImages().size();

        try {
            pagerAdapter = new BannerPagerAdapter(this.getActivity());

            for (int i = 0; i < pageTotal; i++) {
                ShopSettings.TopImage item = (ShopSettings.TopImage) RootActivityImpl.appSession.getTopImages().get(i);
                pagerAdapter.addImage(item.getImagePath());
            }

            // Auto-scroll needs at least two images; with three or more the first image is
            // appended again so the last step slides onto a copy of page 0 and the next jumps back
            // without animation. Three images become pages A, B, C, A.
            if (activity.bannerAutoScroll && pageTotal > 1) {
                if (pageTotal > 2) {
                    ShopSettings.TopImage item1 = (ShopSettings.TopImage) RootActivityImpl.appSession.getTopImages().get(0);
                    pagerAdapter.addImage(item1.getImagePath());
                }
                viewPager.setAdapter(pagerAdapter);

                scheduleAutoScroll(viewPager);

                // Pauses and resumes auto-scroll without consuming touches, so the pager still
                // handles the swipe itself.
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A drag during auto-scroll cancels every pending step on uiHandler.
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && autoScrolling) {
                            userTouched = true;
                            stopAutoScroll();
                            return false;
                        }

                        // After the drag ends, steps animate for 100 ms; ending on the last real
                        // page or the copy resets scrollPosition to 0, so the restart waits 550 ms
                        // and begins from page 0.
                        if (event.getAction() == MotionEvent.ACTION_UP && userTouched) {
                            if (scroller != null) {
                                scroller.setScrollDuration(100);
                            }

                            if (viewPager.getCurrentItem() >= pageTotal - 1) {
                                wrapAround = true;
                                scrollDelay = 100;
                                scrollPosition = 0;
                            }
                            userTouched = false;
                            scheduleAutoScroll(viewPager);
                        }
                        return false;
                    }
                });
            } else {
                // Without auto-scroll the adapter holds exactly pageTotal pages and the listener
                // keeps the dots in step.
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOnPageChangeListener(pageChangeListener);
            }
            viewPager.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }
    }

    /**
     * Loyalty mode only: sizes top_frame to the layout width by 500 units and adds an image
     * showing the user's picked picture, or the default image under getUrlCommon() when none is
     * stored. A tap opens an image picker with request code 1, handled in onActivityResult; a long
     * press offers to forget the stored picture.
     */
    private void setupUploadImage() {
        float ratio = activity.getLastTouchX() * activity.getScrollY();

        ScrollView scrollView = this.rootLayout.findViewById(R.id.scrollView1);
        FrameLayout layout = scrollView.findViewById(R.id.top_frame);
        int width = (int) activity.getZoomLevel();
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(width, (int) (ratio * 500));
        layout.setLayoutParams(imageParams);

        uploadBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "zuttoride/home_upload.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            // Stretched to the layout width with its height multiplied by getScrollY(); the image
            // view later takes this bitmap's scaled size.
            uploadBitmap = CommonMethod.scaleBitmap(uploadBitmap, activity.getZoomLevel(), uploadBitmap.getHeight() * activity.getScrollY());
        }
        uploadImage = new ImageView(getActivity());
        uploadImage.setImageBitmap(uploadBitmap);
        uploadImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // A stored path is loaded through Glide with the default bitmap as placeholder; a null or
        // empty path leaves the default shown.
        String imLogoPath = AppPreferences.getInstance(getContext()).getImageUpload();
        if (imLogoPath != null && !imLogoPath.equals("")) {
            com.bumptech.glide.Glide.with(getContext()).load(imLogoPath).skipMemoryCache(false).centerCrop().placeholder(new BitmapDrawable(getContext().getResources(), uploadBitmap)).into(uploadImage);
        }

        imageParams = new FrameLayout.LayoutParams(uploadBitmap.getWidth(), uploadBitmap.getHeight());
        uploadImage.setLayoutParams(imageParams);
        uploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(ImagePickerIntents.createPickIntent(), 1);
            }
        });

        uploadImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only offered when a picture path is stored; yes shows the default bitmap again
                // and stores an empty path, cancel just closes the dialog.
                if (!AppPreferences.getInstance(getContext()).getImageUpload().equals("")) {
                    String errorTitle = resources.getString(R.string.dialog_confirm_title);
                    String errorMessage = resources.getString(R.string.dialog_confirm_delete);
                    String positiveText = resources.getString(R.string.dialog_button_yes);
                    String negativeText = resources.getString(R.string.dialog_button_cancel);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(errorTitle)
                            .setMessage(errorMessage)
                            .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    uploadImage.setImageBitmap(uploadBitmap);
                                    AppPreferences.getInstance(getActivity()).setImageUpload("");
                                }
                            })
                            .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show()
                            .setCancelable(false);
                }
                return false;
            }
        });
        layout.addView(uploadImage);
    }

    /**
     * Adds one dot per top image below the banner, centred, with this fragment as listener so dot
     * taps reach onPageControlSelected.
     */
    private void setupPageControl() {
        ScrollView scrollView = this.rootLayout.findViewById(R.id.scrollView1);
        LinearLayout layout = scrollView.findViewById(R.id.top_image_frame);

        this.pageControl = new PageControl(this.getActivity());
        this.pageControl.setOnPageControlListener(this);
        int length = RootActivityImpl.appSession.getTopImages().size();
        for (int i = 0; i < length; i++) {
            this.pageControl.addControl();
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        this.pageControl.setLayoutParams(params);

        layout.addView(this.pageControl);
    }

    /**
     * Chooses the start URL, builds a TopWebView with the shared client, a geolocation prompt,
     * optional back-key history and its settings, loads the URL, sizes the view from the
     * localeSettings fractions and adds it to top_frame.
     */
    private void setupWebView() {
        String home = RootActivityImpl.sessionCache.getButtonName(RootActivityImpl.appSession.getButtonId1());
        // URL precedence: the localeSettings reserve URL when set; else the payment URL when
        // payment is on or the first button is named Payment; else the home mode "1" or
        // useLocaleUrl() branch; else a non-empty app URL; else the screenState URL.
        if (RootActivityImpl.localeSettings.getUrlReserve() == null) {
            if (RootActivityImpl.appSession.isPaymentOn() || home.equals("Payment")) {
                currentUrl = RootActivityImpl.appSession.getPaymentUrl();
            } else if (RootActivityImpl.appSession.getHomeMode().equals("1") || RootActivityImpl.appSession.useLocaleUrl()) {
                currentUrl = RootActivityImpl.localeSettings.getUrlReserve();
            } else if (RootActivityImpl.appSession.hasAppUrl() && !(currentUrl = RootActivityImpl.appSession.getAppUrl()).equals("") && currentUrl != null) {
                // keep the app URL
            } else {
                currentUrl = RootActivityImpl.screenState.getUrl();
            }
        } else {
            currentUrl = RootActivityImpl.localeSettings.getUrlReserve();
        }
        // Captured before loadUrl can append a members parameter, so reloadHome restarts from the
        // plain URL.
        this.initialUrl = this.currentUrl;

        ScrollView scrollView = this.rootLayout.findViewById(R.id.scrollView1);
        FrameLayout layout = scrollView.findViewById(R.id.top_frame);

        webView = new TopWebView(this.getActivity());
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            private AlertDialog promptDialog;

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String yesButton = getActivity().getResources().getString(R.string.dialog_button_yes);
                String noButton = getActivity().getResources().getString(R.string.dialog_button_no);
                // Yes grants the origin geolocation without retaining the choice, given by the
                // third argument false; no denies it. The dialog cannot be dismissed with Back.
                promptDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                callback.invoke(origin, false, false);
                                dialog.dismiss();
                            }
                        })
                        .show();
                promptDialog.setCancelable(false);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // WebView withdraws the prompt here, so an open dialog is closed without an
                // answer.
                if (promptDialog != null && promptDialog.isShowing()) {
                    promptDialog.dismiss();
                }
                promptDialog = null;
            }
        });

        //******************************
        // Enable web pager back button
        //******************************
        if (RootActivityImpl.appSettings2.isWebBackEnabled()) {
            // Only with isWebBackEnabled does Back walk the web view's history before leaving.
            webView.setOnKeyListener(this::handleBackKey);
        }

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);

        // Scale to fit screen
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // Enable browser plugins
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // A fixed token is appended to the default user agent string sent with every request.
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + " PalletApp");

        // Enable pinch zoom
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        int version = Build.VERSION.SDK_INT;

        webView.getSettings().setDisplayZoomControls(false);

        // Geolocation database
        if (version < 24) {
            final File dir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!dir.exists()) dir.mkdirs();
            webView.getSettings().setGeolocationDatabasePath(dir.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);

        // The load starts before the layout params are set and before the view joins the frame.
        this.loadUrl();

        webView.setScrollContainer(true);

        // Height reserved below the web view: 200 units, or with the large footer the main footer
        // height plus 25 dp (50 dp less 25 dp) plus the header bar height.
        float bottomOffset = 200 * uiScale;
        if (largeFooter) {
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics());
            int footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
            bottomOffset = (int) activity.mainFragment.getFooterHeight() + (footerHeight - margin) + activity.headerFragment.getBarHeight();
        }

        // Width is widthRatio of the layout width; height is heightRatio of getZoomScale() less
        // that offset, 1920 - 200 = 1720 pixels with ratio 1 and uiScale 1.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int) (activity.getZoomLevel() * this.widthRatio),
                (int) ((activity.getZoomScale() - bottomOffset) * this.heightRatio));
        layoutParams.gravity = Gravity.TOP;
        int topMargin;
        // Outside free style with a banner, the view starts 620 units down plus topRatio of the
        // reduced height, 620 + 0.1 * 1720 = 792; otherwise topRatio of the height, reduced by 200
        // units only when bottomInset.
        if ((LayoutConfig.getInstance(this.getActivity()).getLayoutStyle() != LayoutConfig.LayoutStyle.LAYOUT_STYLE_FREE) && this.useTopLayout) {
            topMargin = (int) (620 * uiScale) + (int) ((activity.getZoomScale() - (200 * uiScale)) * this.topRatio);
        } else {
            topMargin = (int) (((bottomInset ? activity.getZoomScale() - (200 * uiScale) : activity.getZoomScale())) * this.topRatio);
        }
        layoutParams.setMargins((int) (activity.getZoomLevel() * this.leftRatio), topMargin, 0, 0);
        webView.setLayoutParams(layoutParams);

        layout.addView(webView);
    }

    /**
     * Builds the whole screen on the main thread, called once from run(). Loyalty mode follows a
     * fixed sequence; otherwise the banner, web view, background, buttons and web footer are each
     * added only when the settings ask for them, buttons always created before being laid out and
     * wired.
     */
    private void applyLayout() {
        if (activity.isLoyaltyMode) {
            ScrollView scrollView = this.rootLayout.findViewById(R.id.scrollView1);
            LinearLayout layout = scrollView.findViewById(R.id.top_image_frame);
            // Loyalty mode resets top_image_frame to wrap its content; setupUploadImage then
            // resizes top_frame, and the pager is set up last.
            layout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            setBackground2();
            setupUploadImage();
            createButtons();
            layoutTopButtons();
            setButtonListeners();
            setupPager();
        } else {
            ScrollView scrollView = this.rootLayout.findViewById(R.id.scrollView1);
            LinearLayout layout = scrollView.findViewById(R.id.top_image_frame);

            // The banner area is removed from layout when there is no banner and either a custom
            // layout or guest mode; otherwise the pager, optional dots and frame position are set.
            if (!this.useTopLayout && (customLayout || guestMode)) {
                layout.setVisibility(View.GONE);
            } else {
                setupPager();

                if (showTopImage) setupPageControl();

                int xPosition, yPosition;
                if (RootActivityImpl.localeSettings.loaded) {
                    xPosition = (int) (activity.getZoomLevel() * this.xOffset);
                    if (RootActivityImpl.localeSettings.style.equals("free")) {
                        // Free style places the banner frame at yOffset of the height, less 200
                        // units when bottomInset, and xOffset of the width; other styles keep it
                        // at the top. yOffset 0.25 with getZoomScale() 1920 and uiScale 1 gives
                        // 430.
                        yPosition = (int) ((bottomInset ? activity.getZoomScale() - (200 * uiScale) : activity.getZoomScale()) * this.yOffset);
                    } else {
                        yPosition = 0;
                    }
                } else {
                    xPosition = 0;
                    yPosition = 0;
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = yPosition;
                params.leftMargin = xPosition;
                layout.setLayoutParams(params);
            }

            // The web view is added when the custom layout asks for it, or in guest mode without a
            // custom layout.
            if (useAltLayout || (!customLayout && guestMode)) {
                setupWebView();
            }

            setBackground2();

            // Buttons are built when showButtons is set, or whenever there is neither a custom
            // layout nor guest mode; a custom layout builds them from JSON, otherwise the fixed
            // buttons are laid out.
            if (showButtons || (!customLayout && !guestMode)) {
                createButtons();

                if (customLayout) {
                    createTopButtons();
                } else {
                    layoutTopButtons();
                }
                setButtonListeners();
            }

            // The web footer bar is hidden unless a large or small footer is configured.
            if (!largeFooter && !smallFooter) {
                LinearLayout footer = this.rootLayout.findViewById(R.id.top_footer);
                footer.setVisibility(View.GONE);
            } else {
                //***********************
                // Page forward and back
                //***********************
                ImageButton imageButton = this.rootLayout.findViewById(R.id.top_footer_Button1);
                Bitmap background = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
                BitmapDrawable backgroundDrawable = new BitmapDrawable(resources, background);
                Bitmap disabled = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
                BitmapDrawable disabledDrawable = new BitmapDrawable(resources, disabled);

                // StateListDrawable picks the first matching state in insertion order: enabled
                // first, then not enabled, so setEnabled from onPageFinished swaps the back and
                // next images. The out and reload buttons get only an enabled image.
                StateListDrawable sld = new StateListDrawable();
                sld.addState(new int[]{android.R.attr.state_enabled}, backgroundDrawable);
                sld.addState(new int[]{-(android.R.attr.state_enabled)}, disabledDrawable);

                imageButton.setImageDrawable(sld);

                imageButton = this.rootLayout.findViewById(R.id.top_footer_Button2);
                background = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
                backgroundDrawable = new BitmapDrawable(resources, background);
                disabled = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
                disabledDrawable = new BitmapDrawable(resources, disabled);

                sld = new StateListDrawable();
                sld.addState(new int[]{android.R.attr.state_enabled}, backgroundDrawable);
                sld.addState(new int[]{-(android.R.attr.state_enabled)}, disabledDrawable);

                imageButton.setImageDrawable(sld);

                imageButton = this.rootLayout.findViewById(R.id.top_footer_Button3);
                background = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
                backgroundDrawable = new BitmapDrawable(resources, background);

                sld = new StateListDrawable();
                sld.addState(new int[]{android.R.attr.state_enabled}, backgroundDrawable);

                imageButton.setImageDrawable(sld);

                imageButton = this.rootLayout.findViewById(R.id.top_footer_Button4);
                background = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());
                backgroundDrawable = new BitmapDrawable(resources, background);

                sld = new StateListDrawable();
                sld.addState(new int[]{android.R.attr.state_enabled}, backgroundDrawable);

                imageButton.setImageDrawable(sld);

                LinearLayout footer = this.rootLayout.findViewById(R.id.top_footer);
                // Large: a 50 dp bar at the bottom lifted by the main footer height less 15 dp;
                // small: the same bar on the bottom edge.
                if (largeFooter) {
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
                    int footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, footerHeight);
                    params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params2.bottomMargin = (int) activity.mainFragment.getFooterHeight() - margin;
                    footer.setLayoutParams(params2);
                } else {
                    int footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, footerHeight);
                    params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    footer.setLayoutParams(params2);
                }
            }
        }
    }

    /**
     * Back on key down steps back in web history and consumes the key; with no history it finishes
     * the activity and returns false.
     */
    private boolean handleBackKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                activity.finish();
            }
        }
        return false;
    }

    /**
     * Loads currentUrl with headers chosen by URL type. The payment URL and the token path build
     * extra headers and fall through to the header load at the end; every other URL is loaded
     * plainly, possibly with a members parameter, and returns early. A null or empty URL loads
     * nothing.
     */
    private void loadUrl() {
        if (currentUrl == null || currentUrl.equals("")) return;

        String payment = RootActivityImpl.appSession.getPaymentUrl();
        Map<String, String> extraHeaders;
        if (currentUrl.equals(payment)) {
            //***********************************************
            // Payment page
            //***********************************************
            String clientId = RootActivityImpl.appSession.getPaymentClientId();
            String challenge = RootActivityImpl.appSession.getPaymentClientSecret();

            extraHeaders = new HashMap<>();
            // Payment page requests carry the client id and secret from appSession as headers.
            extraHeaders.put("X-Pallet-Client-Id", clientId);
            extraHeaders.put("X-Pallet-Client-Secret", challenge);
        } else if (RootActivityImpl.appSession.isBizStore() && loginRequired) {
            //****************************************************
            // Token-authenticated page
            //****************************************************
            String token = AppPreferences.getInstance(getContext()).getAuthToken(activity.appId);

            extraHeaders = new HashMap<>();
            extraHeaders.put("X-BizPalletStore-Token", token);
            if ("".equals(token)) {
                updateMembersUrl();
            }
        } else {
            // With memberUrlEnabled and no member number, updateMembersUrl decides; otherwise the
            // number is zero-padded to seven digits, 42 becoming 0000042, and &members=0000042 is
            // appended unless the URL already carries &members.
            if (activity.memberUrlEnabled) {
                String member = RootActivityImpl.memberInfo.getMemberNo();
                if (member.equals("")) {
                    updateMembersUrl();
                } else {
                    member = String.format("%1$07d", Integer.parseInt(RootActivityImpl.memberInfo.getMemberNo()));
                    if (!currentUrl.contains("&members")) {
                        currentUrl += "&members=" + member;
                    }
                }
            }
            webView.loadUrl(currentUrl);
            // Once updateMembersUrl has tagged the URL, a wrapper client adds the member number to
            // matching links and defers everything else to webViewClient; it replaces the client
            // set in setupWebView, so only its three overridden callbacks reach webViewClient.
            if (membersAppended) {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // An http or https link without a members parameter that contains a member
                        // key is reloaded with ?members= or &members= depending on whether it
                        // already has a query; a link ending in page?x=1 becomes
                        // page?x=1&members=0000042.
                        if ((url.startsWith("http:") || url.startsWith("https:")) && !url.contains("?members") && !url.contains("&members")
                                && (url.contains(memberPathKey1) || url.contains(memberPathKey2) || url.contains(memberPathKey3))) {
                            String member = String.format("%1$07d", Integer.parseInt(RootActivityImpl.memberInfo.getMemberNo()));
                            view.loadUrl(url + (url.contains("?") ? "&members=" : "?members=") + member);
                            return true;
                        }
                        return webViewClient.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        webViewClient.onPageFinished(view, url);
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        webViewClient.onReceivedSslError(view, handler, error);
                    }
                });
            }
            return;
        }
        webView.loadUrl(currentUrl, extraHeaders);
    }

    /**
     * Footer bar buttons: back, forward, open the current page through an outside ACTION_VIEW
     * handler, and reload. onPageFinished enables back and forward to match the history.
     */
    private void setFooterListeners() {
        ImageButton imageButton = this.rootLayout.findViewById(R.id.top_footer_Button1);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });

        imageButton = this.rootLayout.findViewById(R.id.top_footer_Button2);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });

        imageButton = this.rootLayout.findViewById(R.id.top_footer_Button3);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is opened before a page has a URL, and a missing handler is ignored.
                if (webView.getUrl() == null) return;
                Uri uri = Uri.parse(webView.getUrl());

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        imageButton = this.rootLayout.findViewById(R.id.top_footer_Button4);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

    }

    /**
     * Clears the scroll view's and frame's backgrounds so the home_bg image set on rootLayout
     * shows through them.
     */
    private void setBackground2() {
        RootActivityImpl activity = (RootActivityImpl) getActivity();

        final ScrollView scrollView = this.rootLayout.findViewById(R.id.scrollView1);
        FrameLayout layout = scrollView.findViewById(R.id.top_frame);

        scrollView.setBackground(null);
        layout.setBackground(null);

        //***********************************
        // Load parent background
        //***********************************
        Bitmap background = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() + "home_bg.png").getAbsolutePath());
        BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), background);
        this.rootLayout.setBackgroundDrawable(backgroundDrawable);
    }

    // ************************************************
    // Activity Lifecycle Methods
    // ************************************************

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Runs before the view exists: captures the activity and resources, resets activity flags,
     * sets header icons from the arguments, and copies the flags and localeSettings values that
     * applyLayout reads later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.fragmentTag = "TopFragment";
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();

        screenWidth = activity.getZoomLevel();
        // Same scale product as the local ratio elsewhere; it must be set before any layout method
        // runs.
        uiScale = activity.getLastTouchX() * activity.getScrollY();

        if (this.activity != null) {
            this.activity.isInstallCancelled = false;
            this.activity.clearPendingFlag();

            Bundle args = getArguments();
            this.activity.callAttempts = 0;
            if (args != null && this.activity.headerFragment != null) {
                // LEFT_NAVIGATION and RIGHT_NAVIGATION choose header icons and click handlers;
                // onResume applies them again.
                leftNavigation = args.getInt("LEFT_NAVIGATION");
                activity.headerFragment.setLeftNavIcon(leftNavigation);
                activity.headerFragment.setLeftClickListener(leftNavigation);

                rightNavigation = args.getInt("RIGHT_NAVIGATION");
                activity.headerFragment.setRightNavIcon(rightNavigation);
                activity.headerFragment.setRightClickListener(rightNavigation);
            }

            if (this.activity.mainFragment != null && !this.activity.isFinishing()) {
                this.activity.setFragmentVisible(true);
            }

            // Activity flags are mapped as they stand: isRestoreEnabled to restoreFlag,
            // isLanguageChanged to guestMode, isGuest to bottomInset.
            restoreFlag = this.activity.isRestoreEnabled;
            guestMode = this.activity.isLanguageChanged;
            this.bottomInset = this.activity.isGuest;

            // The large footer forces bottomInset so every vertical calculation reserves the
            // bottom band.
            if (RootActivityImpl.appSettings2.useLargeFooter) {
                bottomInset = true;
                largeFooter = true;
            }
            if (RootActivityImpl.appSettings2.useSmallFooter) {
                smallFooter = true;
            }

            // With localeSettings loaded, every layout switch and scale comes from it; without it,
            // guest mode hides the banner and buttons.
            customLayout = RootActivityImpl.localeSettings.loaded;
            if (customLayout) {
                useTopLayout = RootActivityImpl.localeSettings.imageVisible;
                useAltLayout = RootActivityImpl.localeSettings.webviewVisible;
                showButtons = RootActivityImpl.localeSettings.buttonVisible;
                this.widthScale = RootActivityImpl.localeSettings.imageWidth;
                this.heightScale = RootActivityImpl.localeSettings.imageHeight;
                this.xOffset = RootActivityImpl.localeSettings.imageX;
                this.yOffset = RootActivityImpl.localeSettings.imageY;

                wideLayout = RootActivityImpl.localeSettings.textVisible;
                showTopImage = RootActivityImpl.localeSettings.ctrlVisible;

                this.widthRatio = RootActivityImpl.localeSettings.webviewWidth;
                this.heightRatio = RootActivityImpl.localeSettings.webviewHeight;
                this.leftRatio = RootActivityImpl.localeSettings.webviewX;
                this.topRatio = RootActivityImpl.localeSettings.webviewY;
            } else if (guestMode) {
                useTopLayout = false;
                showButtons = false;
            }
        }
    }

    /**
     * Returns the same rootLayout every time; the first call inflates it, loads the button
     * animation and starts the init thread, whose posted work runs on the main thread only after
     * this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setupDirectories(activity.appId, AppPreferences.getInstance(getContext()).getLanguage(activity.appId));

        // Without a container no view is built or returned.
        if (container == null) return null;

        //******************************
        // Reconnect recycled rootView
        //******************************
        if (this.rootLayout != null) {
            // A view can have only one parent, so the kept root is detached from its previous
            // parent before being returned again with everything built earlier.
            ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
            if (parent != null) parent.removeView(this.rootLayout);
            return this.rootLayout;
        }

        if (this.rootLayout == null) {
            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top, null);
            this.buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
            // run() posts applyLayout to the main looper; since this branch runs only when
            // rootLayout was null, layout is built once per inflated root.
            new Thread(this).start();
        }

        // With a stored user id the once-only popup flag is set on the first pass, and
        // checkAppInitState runs if an install was cancelled.
        if (!AppPreferences.getInstance(activity).getUserId(activity.appId).isEmpty() && !AppPreferences.getInstance(activity).isOncePopup()) {
            AppPreferences.getInstance(activity).setOncePopup(true);
            if (activity.isInstallCancelled) activity.checkAppInitState();
        }
        return this.rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each resume scrolls to the top, resets activity navigation flags, reapplies header icons,
     * restarts the background task, sets the main footer and reloads the web view's current URL.
     */
    @Override
    public void onResume() {
        super.onResume();

        activity.setupDirectories(activity.appId, AppPreferences.getInstance(getContext()).getLanguage(activity.appId));
        if (this.activity != null) {
            ScrollView sv = this.rootLayout.findViewById(R.id.scrollView1);
            sv.fullScroll(ScrollView.FOCUS_UP);

            this.activity.isInstallCancelled = false;
            this.activity.clearPendingFlag();

            this.activity.syncOrderState();
            this.activity.canFinishOnBack = true;
            this.activity.isSubPageShown = false;
            this.activity.isDetailShown = false;
            this.activity.callAttempts = 0;

            if (this.activity.headerFragment != null) {
                // A non-negative navigation value selects a header icon and handler; a negative
                // one clears the slot. On the right, icon 4 is used when the right menu is absent
                // or hidden.
                if (leftNavigation >= 0) {
                    this.activity.headerFragment.setNavIcon(leftNavigation, 0);
                    activity.headerFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    this.activity.headerFragment.setLeftNavIcon(0);
                    activity.headerFragment.setLeftClickListener(0);
                }

                if (rightNavigation >= 0) {
                    if (activity.hasRightMenu && !activity.isRightMenuHidden) {
                        activity.headerFragment.setNavIcon(rightNavigation, 1);
                        activity.headerFragment.setNavClickListener(rightNavigation, 1);
                    } else {
                        activity.headerFragment.setRightNavIcon(4);
                        activity.headerFragment.setRightClickListener(4);
                    }
                } else {
                    activity.headerFragment.setRightNavIcon(0);
                    activity.headerFragment.setRightClickListener(0);
                }

                activity.startBackgroundTask(restoreFlag);
            }

            if (activity.mainFragment != null) {
                // The small footer hides the main footer fragment; otherwise HOME, is selected and
                // the main footer is shown according to bottomInset.
                if (this.smallFooter) {
                    activity.setFragmentVisible(false);
                } else {
                    activity.selectFooterItem("HOME,", null);
                    activity.setFragmentVisible(bottomInset);
                }
            }

            this.activity.isMovingPage = false;
            AnalyticsTracker.sendScreenView(activity.getAnalytics(), getString(R.string.ga_top), getClass().getName());
        }

        // Reloads on every resume; the members checks in loadUrl and updateMembersUrl keep an
        // already-present parameter from being added again.
        if (webView != null) {
            loadUrl();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Detaches the kept rootLayout from its parent so the next onCreateView can return it, and
     * stops Back from finishing the activity through this fragment.
     */
    @Override
    public void onDestroyView() {
        this.activity.canFinishOnBack = false;
        super.onDestroyView();

        if (this.rootLayout != null) {
            ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
            if (parent != null) parent.removeView(this.rootLayout);
        }
    }

    /**
     * Final teardown: stops and destroys the web view, drops listeners and bitmaps, releases pager
     * and dots, removes the pending auto-scroll step and empties rootLayout, whose null value
     * makes a later onCreateView inflate afresh.
     */
    @Override
    public void onDestroy() {
        // The clients are removed before destroy so no web callback reaches this fragment
        // afterwards.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }

        webViewClient = null;

        if (bgImage != null) {
            bgImage.setImageDrawable(null);
            bgImage.setBackgroundDrawable(null);
            bgImage = null;
        }

        if (uploadImage != null) {
            uploadImage.setOnClickListener(null);
            uploadImage.setImageDrawable(null);
            uploadImage.setBackgroundDrawable(null);
            uploadImage = null;
        }

        // Recycled after the image view dropped its drawable, so no view still draws it.
        if (uploadBitmap != null) {
            uploadBitmap.recycle();
            uploadBitmap = null;
        }

        if (pageControl != null) {
            pageControl.release();
            pageControl = null;
        }

        if (topButton1 != null) {
            topButton1.setOnClickListener(null);
            topButton1.clear();
            topButton1 = null;
        }
        if (topButton2 != null) {
            topButton2.setOnClickListener(null);
            topButton2.clear();
            topButton2 = null;
        }
        if (topButton3 != null) {
            topButton3.setOnClickListener(null);
            topButton3.clear();
            topButton3 = null;
        }
        if (topButton4 != null) {
            topButton4.setOnClickListener(null);
            topButton4.clear();
            topButton4 = null;
        }
        if (topButton5 != null) {
            topButton5.setOnClickListener(null);
            topButton5.clear();
            topButton5 = null;
        }

        if (buttonClickListener != null) {
            buttonClickListener = null;
        }

        if (workButton != null) {
            workButton.setBackgroundDrawable(null);
            workButton.clear();
            workButton = null;
        }
        if (nightButton != null) {
            nightButton.setBackgroundDrawable(null);
            nightButton.clear();
            nightButton = null;
        }
        if (sharedButton != null) {
            sharedButton.setBackgroundDrawable(null);
            sharedButton.clear();
            sharedButton = null;
        }

        if (serviceButton != null) {
            serviceButton.setBackgroundDrawable(null);
            serviceButton.clear();
            serviceButton = null;
        }
        if (memberButton != null) {
            memberButton.setBackgroundDrawable(null);
            memberButton.clear();
            memberButton = null;
        }

        if (scroller != null) {
            scroller = null;
        }

        if (pagerAdapter != null) {
            pagerAdapter.release();
            pagerAdapter = null;
        }

        if (viewPager != null) {
            viewPager.setOnTouchListener(null);
            viewPager.setOnPageChangeListener(null);
            viewPager.setAdapter(null);
            viewPager = null;
        }

        if (pageChangeListener != null) {
            pageChangeListener = null;
        }

        // Only the latest step can still be pending, since each earlier one has already run and
        // scheduled it.
        if (scrollRunnable != null) {
            uiHandler.removeCallbacks(scrollRunnable);
            scrollRunnable = null;
        }

        if (rootLayout != null) {
            rootLayout.setBackgroundDrawable(null);
            rootLayout.setBackground(null);
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();

        RootActivityImpl.batchInstallMode = false;
    }

    /**
     * Returns the web view to the URL chosen in setupWebView and reloads it, re-adding the member
     * number when settings require it.
     */
    public void reloadHome() {
        if (webView == null) return;

        if (initialUrl != null) {
            currentUrl = initialUrl;
        }
        loadUrl();
    }

    //*******************************
    // Auto scroller method
    //*******************************
    public void scheduleAutoScroll(final ViewPager slider) {
        // Each step moves the pager and reschedules itself, so auto-scroll runs until
        // stopAutoScroll or onDestroy. With three images (pages A, B, C, A; scrollTarget 4) steps
        // go to 0, 1, 2, then 3 with scrollPosition wrapping to 0; 550 ms later current is 3, so
        // duration 0 jumps to page 0 and scrollPosition becomes 1.
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                autoScrolling = true;
                int current = slider.getCurrentItem();
                scrollTarget = pageTotal + 1;

                // Two images have no copy page: positions alternate 0 and 1, reset to 0 on
                // reaching 2, each with a 500 ms slide.
                if (pageTotal == 2) {
                    if (scrollPosition == pageTotal) {
                        scrollPosition = 0;
                    }
                    if (scroller != null) {
                        scroller.setScrollDuration(500);
                    }
                    slider.setCurrentItem(scrollPosition++, true);
                    slider.setOnPageChangeListener(pageChangeListener);
                } else {
                    // Resynchronises after a manual swipe: when the pager is ahead of
                    // scrollPosition, other than on the copy page, or more than one page behind,
                    // the next step goes to current + 1; swiping from 1 to 2 makes the next target
                    // 3.
                    if ((current > scrollPosition && current != (scrollTarget - 1)) || (current < (scrollPosition - 1))) {
                        scrollPosition = current + 1;
                    }

                    // Jump back to the first page without animation
                    if (current == (scrollTarget - 1)) {
                        scroller.setScrollDuration(0);
                    } else {
                        scroller.setScrollDuration(500);
                    }
                    slider.setCurrentItem(scrollPosition, true);
                    slider.setOnPageChangeListener(pageChangeListener);
                    if (++scrollPosition >= scrollTarget) {
                        scroller.setScrollDuration(0);
                        scrollPosition = 0;
                    }
                }
                scheduleAutoScroll(slider);
            }
        };
        // A zero position means a fresh start or a wrap, which waits 550 ms; every other step
        // waits bannerInterval.
        scrollDelay = scrollPosition == 0 ? 550 : (activity.bannerInterval);
        uiHandler.postDelayed(scrollRunnable, scrollDelay);
    }

    /**
     * Removes every pending callback and message on uiHandler, not only the latest step.
     */
    public void stopAutoScroll() {
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Dot indices are shifted down by one, so index 1 selects page 0.
     */
    @Override
    public void onPageControlSelected(int index) {
        viewPager.setCurrentItem(index - 1);
    }

    //***********************************
    // Custom WebView class override
    //***********************************
    public class TopWebView extends WebView {
        /**
         * lastY and previousY hold the last two move positions, compared to tell the drag
         * direction.
         */
        private float lastY;
        private float previousY;

        public TopWebView(Context context) {
            super(context);
        }

        /**
         * Whenever the web view overscrolls it again asks its parents not to intercept touches.
         */
        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            requestDisallowInterceptTouchEvent(true);
        }

        /**
         * Decides on every move whether the enclosing scroll view may take the gesture: while the
         * web view can still scroll it keeps the touch, and at the matching edge it lets the
         * parent intercept.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Keep touch events in the web view
                    requestDisallowInterceptTouchEvent(true);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    this.previousY = lastY;
                    lastY = event.getY();

                    // Increasing y releases the gesture once scroll offset plus view height
                    // reaches the content range; decreasing or equal y releases it once the offset
                    // is 0 or less.
                    if (lastY > this.previousY) {
                        if (webView.getScrollY() + getHeight() >= webView.computeVerticalScrollRange()) {
                            // At the bottom: let the parent scroll view take over
                            requestDisallowInterceptTouchEvent(false);
                        } else {
                            requestDisallowInterceptTouchEvent(true);
                        }
                    } else {
                        if (webView.getScrollY() <= 0) {
                            // At the top: let the parent scroll view take over
                            requestDisallowInterceptTouchEvent(false);
                        } else {
                            requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
            }
            // Every event still reaches WebView's own handling; only interception by parents
            // changes.
            return super.onTouchEvent(event);
        }
    }
    //***********************************

    public boolean isAppInstalled(String packageName) {
        // getApplicationInfo throws when the package is absent; the catch leaves info null, so
        // false means not installed.
        PackageManager packageManager = activity.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info != null;
    }

    //***********************************
    // WebViewClient subclass
    //***********************************
    private WebViewClient webViewClient = new WebViewClient() {
        // http and https links return false so the web view loads them itself; every other scheme
        // is handed to the system and returns true, so the web view never loads it.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                // intent: URIs are launched only when the package checked by isAppInstalled is
                // present: parsed with URI_INTENT_SCHEME, marked browsable and stripped of
                // component and selector, so resolution goes by action, data and category.
                // Otherwise that package's store page opens, through the market scheme first and a
                // web page when no app handles it.
                if (url.startsWith("intent:")) {
                    if (isAppInstalled("jp.naver.line.android")) {
                        try {
                            Intent lineIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            lineIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            lineIntent.setComponent(null);
                            lineIntent.setSelector(null);
                            lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            try {
                                getActivity().startActivity(lineIntent);
                            } catch (ActivityNotFoundException exception) {
                            }
                        } catch (URISyntaxException e) {
                        }
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
                        } catch (ActivityNotFoundException exception) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                        }
                    }
                } else {
                    // Other schemes go to an ACTION_VIEW handler; any failure, including no
                    // handler, is ignored.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ImageButton imageButton;
            // Footer back and next buttons follow the history after each page; their state
            // drawables show the disabled images when false.
            if (view.canGoBack()) {
                imageButton = rootLayout.findViewById(R.id.top_footer_Button1);
                imageButton.setEnabled(true);
            } else {
                imageButton = rootLayout.findViewById(R.id.top_footer_Button1);
                imageButton.setEnabled(false);
            }

            if (view.canGoForward()) {
                imageButton = rootLayout.findViewById(R.id.top_footer_Button2);
                imageButton.setEnabled(true);
            } else {
                imageButton = rootLayout.findViewById(R.id.top_footer_Button2);
                imageButton.setEnabled(false);
            }

            int version = Build.VERSION.SDK_INT;
            // Below KitKat the finished web view is brought to the front of its parent.
            if (version < Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String message, String url) {
        }

        // Each certificate error asks the user: continue proceeds with the load, cancel stops it
        // and raises the page_back app event.
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ofuro_search_security_title);
            builder.setMessage(R.string.ofuro_search_security_warning);
            builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();

                    activity.onAppEvent(fragmentTag, "page_back", null);
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Handles the picker started by the upload image with request code 1: resolves the returned
     * URI to a file path, shows that file and stores the path for later screens. A null path
     * changes nothing; any exception, including absent data, is printed and ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            try {
                Uri ball = data.getData();
                String fileImagePath = CommonMethod.getFilePathFromUri(getContext(), ball, getContext().getContentResolver());
                if (fileImagePath == null) return;
                Bitmap bitmap = DensityImageLoader.loadBitmap(fileImagePath);
                uploadImage.setImageBitmap(bitmap);

                AppPreferences.getInstance(getActivity()).setImageUpload(fileImagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the three member keys and, when currentUrl contains any of them, sets membersAppended
     * and adds the seven-digit member number: &members= after an existing query without one,
     * ?members= when there is no query. A URL whose query already carries members is left alone.
     */
    public void updateMembersUrl() {
        memberPathKey1 = RootActivityImpl.appSettings2.getMemberUrlKey1();
        memberPathKey2 = RootActivityImpl.appSettings2.getMemberUrlKey2();
        memberPathKey3 = RootActivityImpl.appSettings2.getMemberUrlKey3();

        if (currentUrl.contains(memberPathKey1) || currentUrl.contains(memberPathKey2) || currentUrl.contains(memberPathKey3)) {
            membersAppended = true;
            String member = String.format("%1$07d", Integer.parseInt(RootActivityImpl.memberInfo.getMemberNo()));
            if ((currentUrl.contains("?")) && (!currentUrl.contains("?members")) && (!currentUrl.contains("&members"))) {
                currentUrl += "&members=" + member;
            } else if ((!currentUrl.contains("?")) && (!currentUrl.contains("?members"))) {
                currentUrl += "?members=" + member;
            }
        }
    }

    /**
     * Runs on the thread started in onCreateView and only posts to the main looper; the posted
     * work returns early if the fragment was detached or lost its activity meanwhile.
     */
    @Override
    public void run() {
        // Initialize
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getActivity() == null) return;
                    applyLayout();
                    setFooterListeners();

                    // With the layout built, the loading dialog is hidden and notices are shown
                    // when the activity has any.
                    activity.showLoadingDialog(false);

                    if (activity.hasNotices) {
                        final List<String> items = Arrays.asList("1");
                        showNotices(getActivity(), items);
                    }
                }
            });
        } catch (Exception ex) {

        }
    }
}
