/*
 * Builds the settings screen as a fragment: a shell layout is inflated, and its content is then
 * assembled in code. The content covers a member header and birthday, name, mail and member-number
 * rows, attribute pickers, favorite shops, notification and transcode rows, a version label and a
 * footer menu. onCreate reads feature flags from the activity's static session and config objects
 * and shows a loading dialog. onCreateView inflates the shell and starts a thread on this
 * fragment's run(), which waits 400 ms, posts buildContent to the main thread and then hides the
 * dialog. Edits made in the rows are written straight into RootActivityImpl.memberInfo and
 * reported through eventLogger, and menu taps go to eventLogger.navigateTo with an event name and
 * optional Bundle extras. Row images are read from AppPreferences folders and scaled by the
 * activity's getScrollY factor; remote header and profile pictures arrive later through
 * onImageLoaded.
 */
package jp.gartador.yuzen.fragment;

import app.api.PalletImageCallbacks;
import model.AppSettings;
import app.model.ShopCategoryData;
import app.model.ShopInfoData;
import app.ui.FavoriteListView;
import app.ui.SettingsSpinner;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Implements three callbacks: ImageLoadListener receives header and profile bitmaps requested
 * through imageFetcher, Runnable runs the delayed build on a background thread, and
 * OnFavoriteChangeListener forwards changes from the favorite list view to analytics. Most view
 * fields are filled by buildContent and are null until it has run. onDestroy nulls them again, so
 * any code that runs later must check for null.
 */
public class SettingFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable, FavoriteListView.OnFavoriteChangeListener {
    /**
     * Host activity, cast in onCreate and set to null in onDestroy. The task posted from run()
     * checks it for null because it can execute after the fragment is gone.
     */
    RootActivityImpl activity;
    RelativeLayout rootLayout;
    ImageView thumbImage;
    PalletImageCallbacks imageFetcher;
    /**
     * Holds the header image id string, which is also the tag passed to requestImage for the
     * header. onImageLoaded compares the incoming tag with this value to tell the header bitmap
     * from the profile photo.
     */
    String avatarUrl;
    int windowWidth;
    private DisplayMetrics dm;
    Resources res;
    private TableLayout footerTable;
    TableLayout favoriteTable;
    Uri photoUri;
    ImageView profileImage;
    SettingsSpinner genderDialog;
    SettingsSpinner workDialog;
    SettingsSpinner ageDialog;
    SettingsSpinner attr1Dialog;
    SettingsSpinner attr2Dialog;
    private TextView birthdayText;
    ImageView birthdayImage;
    private TextView genderText;
    private TextView workText;
    private TextView ageText;
    private TextView attr1Text;
    private TextView attr2Text;
    private ImageView arrowImage;
    /**
     * Last index passed to saveSelectedIndex; it is kept here as well as in memberInfo.
     */
    int selectedPos;
    private final int unsetIndex1 = -1;
    private final int unsetIndex2 = -1;
    /**
     * Set to true only when buildContent finds no stored birthday and attaches the date-picker
     * click handler to the birthday row.
     */
    boolean birthdayUnset = false;
    /**
     * Each xxxSelecting flag is set by a tap on the matching text row just before its hidden
     * spinner is opened. The spinner listener acts only while the flag is true and clears it, so
     * selection callbacks that arrive without a user tap are ignored.
     */
    boolean genderSelecting = false;
    boolean workSelecting = false;
    boolean ageSelecting = false;
    boolean attr1Selecting = false;
    boolean attr2Selecting = false;
    /**
     * Copied from appSession in onCreate. These stay false when appSession is null, which hides
     * the attribute block, the favorite list and the guide row.
     */
    boolean usersPropertyOn = false;
    boolean favoriteAvailable = false;
    boolean introductionOn = false;
    /**
     * Never assigned in this class; onDestroy releases it only if some other code has set it.
     */
    ShopInfoData loader;
    /**
     * Row height for the favorite category table, in pixels. It is computed in buildContent from
     * the multi_setting image before any ItemRow is built, and ItemRow uses it both as the text
     * cell height and as the top margin of the divider line.
     */
    int cellHeight;
    /**
     * Copied from appSession.isFavoriteShopCategoryFlag. When true, the favorites area shows the
     * category table instead of FavoriteListView, and onCreateView rebuilds the whole layout each
     * time the view is recreated.
     */
    boolean isCliked;
    /**
     * Language code read from AppPreferences in onCreate. Together with isArbeitApp, the value
     * "ja" removes the header, swaps the age row for a work row and drops the how-to footer row.
     */
    String lan = "";
    /**
     * Starts true and is cleared in onCreate when contactConfig reports transcoding disabled;
     * createSettingsLayout adds the two transcode rows only while it is true.
     */
    boolean transcodeEnabled = true;
    boolean pointsOn = false;
    boolean memberOn = false;
    int settingState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.screenName = "SettingFragment";
        // The cast requires the host to be a RootActivityImpl; any other host throws
        // ClassCastException here.
        this.activity = (RootActivityImpl) this.getActivity();
        this.res = this.getActivity().getResources();
        this.dm = this.getActivity().getResources().getDisplayMetrics();
        // appSession may be null, but contactConfig below is read without a check, so onCreate
        // requires contactConfig to be set before this fragment is created.
        if (RootActivityImpl.appSession != null) {
            this.usersPropertyOn = RootActivityImpl.appSession.isUsersPropertyOn();
            this.favoriteAvailable = RootActivityImpl.appSession.isFavoriteAvailable();
            this.isCliked = RootActivityImpl.appSession.isFavoriteShopCategoryFlag();
            this.introductionOn = RootActivityImpl.appSession.isIntroduction();
        }
        if (!RootActivityImpl.contactConfig.isTranscodeEnabled()) {
            this.transcodeEnabled = false;
        }
        if (RootActivityImpl.contactConfig.pointsOn) {
            this.pointsOn = true;
        }
        if (RootActivityImpl.contactConfig.memberOn) {
            this.memberOn = true;
        }
        // The loading dialog stays up until the task posted by run() has finished buildContent;
        // only that path hides it.
        this.activity.showLoadingDialog(true);
        this.windowWidth = this.getResources().getDisplayMetrics().widthPixels;
        // The language is looked up per appId, so different app ids on the same device can get
        // different layouts.
        this.lan = AppPreferences.getInstance(this.activity).getLanguage(this.activity.appId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view that is created again (for example, after returning from the back stack) reuses
        // the cached rootLayout. The layout must first be detached from its old parent, because a
        // View can have only one parent and adding it again would throw.
        if (this.rootLayout != null) {
            ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
            if (parent != null) {
                parent.removeView(this.rootLayout);
            }
            // With the favorite-category flag set, the cached layout is thrown away and inflated
            // anew. A fresh build thread and image fetcher are also started, so the favorite table
            // reflects the current category list. Without the flag, the old content is returned
            // unchanged.
            if (this.isCliked) {
                this.rootLayout.removeAllViews();
                this.rootLayout = null;
                this.rootLayout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, container, false);
                this.rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
                // This build thread starts before the new imageFetcher is assigned. The fetcher is
                // read only inside buildContent, which run() posts after a 400 ms sleep.
                new Thread(this).start();
                this.imageFetcher = new PalletImageCallbacks(this.getActivity());
                this.imageFetcher.setListener(this);
            }
            return this.rootLayout;
        }
        // On a first creation the shell is inflated with a null parent. When restored from saved
        // state with no cached layout, nothing is inflated and this method returns null.
        if (savedInstanceState == null) {
            this.rootLayout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, null);
            this.rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
            // The fetcher and its listener are set before the build thread starts, because
            // buildContent sends header and profile image requests through imageFetcher.
            this.imageFetcher = new PalletImageCallbacks(this.getActivity());
            this.imageFetcher.setListener(this);
            new Thread(this).start();
        }
        return this.rootLayout;
    }

    /**
     * Builds every section into one vertical LinearLayout and adds it to setting_frame inside
     * scrollView1, in this order: header and birthday, name/mail/member rows (or the loyalty
     * app-number row), attributes, favorites, notification and transcode rows, version, footer
     * menu. It must run on the main thread after rootLayout is inflated. It runs once per inflated
     * layout, because calling it again would add a second copy of the content to the same frame.
     */
    private void buildContent() {
        // Product of the activity's getLastTouchX and getScrollY values. The fixed offsets and
        // paddings below are multiplied by it, for example a 17.0f left margin becomes 34 px when
        // the product is 2.0.
        float density = this.activity.getLastTouchX() * this.activity.getScrollY();
        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
        FrameLayout contentFrame = scrollView.findViewById(R.id.setting_frame);
        LinearLayout mainLayout = new LinearLayout(this.getActivity());
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // background of the last built section; its width also sizes the favorite list
        Bitmap sectionBitmap;
        // Loyalty mode skips the header, name, mail and member sections entirely and shows only
        // the app-number row in the else branch at the end.
        if (!this.activity.isLoyaltyMode) {
            // With isArbeitApp and language "ja", the header and birthday block is left out; the
            // name and member sections after it still run.
            if (this.activity.isArbeitApp && this.lan.equals("ja")) {
            } else {
                if (this.activity.showSettingHeader) {
                    FrameLayout avatarFrame = new FrameLayout(this.getActivity());
                    avatarFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    this.birthdayImage = new ImageView(this.getActivity());
                    this.birthdayImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    String headerImageId = RootActivityImpl.appSession.getSettingHeaderImageFilesId();
                    // 背景イメージを設定
                    avatarUrl = headerImageId;
                    // An id that is null or empty leaves headerImgFilesId at 0, which selects the
                    // bundled picture. Integer.valueOf throws NumberFormatException for any other
                    // non-numeric string.
                    int headerImgFilesId = 0;
                    if (headerImageId != null && !headerImageId.equals("")) {
                        headerImgFilesId = Integer.valueOf(avatarUrl);
                    }
                    // 背景画像IDがある場合は画像を取得
                    if (headerImgFilesId > 0) {
                        // The header image arrives asynchronously in onImageLoaded, tagged with
                        // avatarUrl. Until then, birthdayImage has no bitmap.
                        this.imageFetcher.requestImage(this.activity, this.avatarUrl, this.avatarUrl);
                    } else {
                        // 初期画像を設定
                        AppPreferences prefs = AppPreferences.getInstance(this.activity.getApplicationContext());
                        // The fallback picture is read from a local file under the getUrlCommon
                        // folder, not from resources. loadBitmap decides what happens if that file
                        // is absent.
                        String configPath = prefs.getUrlCommon() + "setting/setting_pic.png";
                        File initialFile = new File(configPath);
                        String pathname = initialFile.getAbsolutePath();
                        Bitmap initialBitmap = DensityImageLoader.loadBitmap(pathname);
                        Bitmap scaledBitmap = null;
                        // A factor of exactly 1.0 keeps the decoded bitmap; any other value
                        // rescales both sides. For example, a 640x360 picture with factor 1.5
                        // becomes 960x540.
                        if (this.activity.getScrollY() != 1.0F) {
                            scaledBitmap = CommonMethod.scaleBitmap(initialBitmap, initialBitmap.getWidth() * this.activity.getScrollY(), initialBitmap.getHeight() * this.activity.getScrollY());
                        } else {
                            scaledBitmap = initialBitmap;
                        }
                        this.birthdayImage = new ImageView(this.getActivity());
                        this.birthdayImage.setImageBitmap(scaledBitmap);
                    }
                    // The header height is 0.568 of getZoomLevel, whichever image branch ran; for
                    // example, 1080 gives 613 px (1080 × 0.568 = 613.44, truncated).
                    FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (this.activity.getZoomLevel() * 0.568));
                    this.birthdayImage.setLayoutParams(headerParams);
                    avatarFrame.addView(birthdayImage);
                    // isFeatureB overlays a profile-photo frame and an explanatory text on the
                    // header, and adds a birthday row below it.
                    if (this.activity.isFeatureB) {
                        String pathname = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_profile_icon.png";
                        Bitmap profileIcon = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                        profileIcon = scaleForDisplay(profileIcon);
                        FrameLayout profileFrame = new FrameLayout(this.getActivity());
                        profileFrame.setBackground(new BitmapDrawable(this.getResources(), profileIcon));
                        profileFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                eventLogger.sendEvent(screenName, "setting_img_get", null);
                            }
                        });
                        FrameLayout.LayoutParams profileParams = new FrameLayout.LayoutParams(profileIcon.getWidth(), profileIcon.getHeight());
                        profileParams.gravity = Gravity.BOTTOM;
                        // These margins scale with density. At a density of 2.0 the photo sits 690
                        // px from the top and 34 px from the left, and the explain text sits 848
                        // px down and 452 px in.
                        profileParams.topMargin = (int) (345.0f * density);
                        profileParams.leftMargin = (int) (17.0f * density);
                        profileFrame.setLayoutParams(profileParams);
                        this.profileImage = new ImageView(this.getActivity());
                        this.profileImage.setPadding((int) (2.0f * density), (int) (2.0f * density), (int) (2.0f * density), (int) (2.0f * density));
                        this.profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The member's photo is requested only for a positive user number, tagged
                        // with the member id. The reply is routed to profileImage in onImageLoaded
                        // because that tag differs from avatarUrl.
                        if (RootActivityImpl.memberInfo.getUserNumber() > 0) {
                            String memberId = String.valueOf(RootActivityImpl.memberInfo.getMemberId());
                            this.imageFetcher.requestImage(this.getActivity(), memberId, memberId);
                        }
                        profileParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        this.profileImage.setLayoutParams(profileParams);
                        profileFrame.addView(this.profileImage);
                        avatarFrame.addView(profileFrame);
                        // The size is truncated to an int before use: a factor of 1.25 gives 12,
                        // not 12.5.
                        int textSize = (int) (this.activity.getScrollY() * 10.0f);
                        String birthdayExplain = this.res.getString(R.string.birthday_explain);
                        TextView explain = new TextView(this.getActivity());
                        explain.setTextSize(textSize);
                        explain.setLineSpacing(1.2f, 1.2f);
                        explain.setTextColor(Color.parseColor("#767573"));
                        explain.setTypeface(null, Typeface.BOLD);
                        explain.setPadding((int) (25.0f * density), (int) (10.0f * density), (int) (25.0f * density), 0);
                        explain.setText(birthdayExplain);
                        // The explain text is limited to 0.7 of getZoomLevel in width, so it wraps
                        // instead of running off the header.
                        FrameLayout.LayoutParams explainParams = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT);
                        explainParams.gravity = Gravity.TOP;
                        explainParams.topMargin = (int) (424.0f * density);
                        explainParams.leftMargin = (int) (226.0f * density);
                        explain.setLayoutParams(explainParams);
                        avatarFrame.addView(explain);
                    }
                    mainLayout.addView(avatarFrame);
                    // Birthday row: a section image, a trailing arrow and a right-aligned text.
                    // Its state (tappable with the arrow shown, or read-only with the arrow gone)
                    // depends on whether memberInfo already holds a birthday.
                    if (this.activity.isFeatureB) {
                        FrameLayout frame2 = new FrameLayout(this.getActivity());
                        LinearLayout.LayoutParams birthdayRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        birthdayRowParams.gravity = Gravity.CENTER_HORIZONTAL;
                        birthdayRowParams.topMargin = (int) (this.activity.getZoomLevel() * 0.03);
                        frame2.setLayoutParams(birthdayRowParams);
                        String pathname = AppPreferences.getInstance(getContext()).getUrlCommon() + "setting/section_1_birthday.png";
                        Bitmap image = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                        image = scaleForDisplay(image);
                        ImageView sectionImage = new ImageView(this.getActivity());
                        FrameLayout.LayoutParams lhp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lhp2.gravity = Gravity.CENTER;
                        sectionImage.setLayoutParams(lhp2);
                        sectionImage.setImageBitmap(image);
                        frame2.addView(sectionImage);
                        pathname = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_arrow.png";
                        image = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                        image = scaleForDisplay(image);
                        this.arrowImage = new ImageView(this.getActivity());
                        this.arrowImage.setImageBitmap(image);
                        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        arrowParams.rightMargin = (int) (this.activity.getZoomLevel() * 0.05);
                        arrowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        this.arrowImage.setLayoutParams(arrowParams);
                        this.arrowImage.setVisibility(View.VISIBLE);
                        frame2.addView(arrowImage);
                        String birthdayHint = this.res.getString(R.string.birthday_hint);
                        this.birthdayText = new TextView(this.getActivity());
                        FrameLayout.LayoutParams birthdayTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        birthdayTextParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        // The right padding is 0.09 of getZoomLevel; it keeps the text clear of
                        // the arrow, which sits at a 0.05 right margin.
                        int bdrp = (int) (activity.getZoomLevel() * 0.09);
                        this.birthdayText.setLayoutParams(birthdayTextParams);
                        this.birthdayText.setLines(1);
                        this.birthdayText.setMaxLines(1);
                        this.birthdayText.setHint(birthdayHint);
                        this.birthdayText.setBackground(null);
                        this.birthdayText.setPadding(0, 0, bdrp, 0);
                        this.birthdayText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        this.birthdayText.setTextColor(Color.rgb(0, 0, 0));
                        this.birthdayText.setTextSize(this.activity.getScrollY() * 12.0f);
                        String bd = RootActivityImpl.memberInfo.getBirthday();
                        if (bd == null || bd.equals("")) {
                            this.birthdayUnset = true;
                            // An empty birthday makes the section image open
                            // BirthdayPickerFragment, which is shown with the tag "Tag".
                            sectionImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // The stored birthday is checked again on each tap. Once a
                                    // birthday has been saved, further taps do nothing, even
                                    // though the listener stays attached.
                                    if (RootActivityImpl.memberInfo.getBirthday() != null && !RootActivityImpl.memberInfo.getBirthday().equals("")) {
                                        return;
                                    }
                                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    BirthdayPickerFragment.newInstance().show(ft, "Tag");
                                }
                            });
                        } else {
                            // Locales whose name contains "ja", or that equal zh_TW or yo, show
                            // the stored string unchanged. The other branches assume exactly three
                            // slash-separated parts and reorder them; fewer parts throw
                            // ArrayIndexOutOfBoundsException.
                            if ((Locale.getDefault().toString().contains("ja")) || (Locale.getDefault().toString().equals("zh_TW")) || (Locale.getDefault().toString().equals("yo"))) {
                                this.birthdayText.setText(RootActivityImpl.memberInfo.getBirthday());
                            } else if ((Locale.getDefault().toString().contains("th")) || (Locale.getDefault().toString().contains("vi"))) {
                                // For stored parts a/b/c, such as 1990/05/20, locales containing
                                // "th" or "vi" show c/b/a, that is 20/05/1990.
                                String ss[] = RootActivityImpl.memberInfo.getBirthday().split("/");
                                this.birthdayText.setText(ss[2] + "/" + ss[1] + "/" + ss[0]);
                            } else {
                                // The remaining locales show b/c/a, so 1990/05/20 becomes
                                // 05/20/1990.
                                String ss[] = RootActivityImpl.memberInfo.getBirthday().split("/");
                                this.birthdayText.setText(ss[1] + "/" + ss[2] + "/" + ss[0]);
                            }

                            // A set birthday is shown as bold 30-unit text, disabled, with the
                            // arrow removed from layout; this row cannot change it.
                            this.birthdayText.setTypeface(null, Typeface.BOLD);
                            this.birthdayText.setTextSize(this.activity.getScrollY() * 30.0f);
                            this.birthdayText.setEnabled(false);
                            this.arrowImage.setVisibility(View.GONE);
                        }
                        frame2.addView(this.birthdayText);
                        mainLayout.addView(frame2);
                    }
                }
            }
            // Despite its name, this value is used as the right padding of the name, mail and
            // member-number texts: 0.04 of getZoomLevel, or 43 px for 1080.
            int paddingLeft = (int) (this.activity.getZoomLevel() * 0.04);
            LinearLayout layout1 = new LinearLayout(this.getActivity());
            LinearLayout.LayoutParams nameSectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameSectionParams.topMargin = (int) (this.activity.getZoomLevel() * 0.03);
            layout1.setLayoutParams(nameSectionParams);
            layout1.setOrientation(LinearLayout.VERTICAL);
            // Three layouts follow. When the name is editable: name, mail, member number and a
            // note. Without isFeatureB: member number only. Otherwise: name, member number and a
            // note. The mail row appears only in the first.
            if (RootActivityImpl.appSettings2.nameEditable) {
                String pathname = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "setting/section_1_name.png";
                Bitmap rowBackground = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                rowBackground = scaleForDisplay(rowBackground);
                FrameLayout frame1 = new FrameLayout(this.getActivity());
                frame1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                frame1.setBackground(new BitmapDrawable(this.getResources(), rowBackground));
                // With isCtcApp the row keeps its background image, but no editor is added.
                if (!this.activity.isCtcApp) {
                    String notSelectedHint = this.res.getString(R.string.username_not_selected);
                    final EditText nameEditor = new EditText(this.getActivity());
                    nameEditor.setBackground(null);
                    nameEditor.setInputType(InputType.TYPE_CLASS_TEXT);
                    nameEditor.setTextSize(this.activity.getScrollY() * 16.0f);
                    nameEditor.setHint(notSelectedHint);
                    nameEditor.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    nameEditor.setLines(1);
                    nameEditor.setPadding(0, 0, paddingLeft, 0);
                    String name = RootActivityImpl.memberInfo.getName();
                    if (name != null && !name.equals("")) {
                        nameEditor.setText(RootActivityImpl.memberInfo.getName());
                    }
                    nameEditor.setLayoutParams(new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.7), rowBackground.getHeight()) {{
                        gravity = Gravity.END;
                    }});
                    // Commits on Enter instead of on focus loss. The text is written to memberInfo
                    // and reported as update_name only when Enter is pressed; leaving the field
                    // without Enter keeps the edit on screen only.
                    nameEditor.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only the key-down half of Enter is handled; returning false for the
                            // up event and for other keys lets the EditText process them normally.
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                return false;
                            }
                            if (keyCode != KeyEvent.KEYCODE_ENTER) {
                                return false;
                            }
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                            String name = nameEditor.getText().toString();
                            nameEditor.setText(name);
                            RootActivityImpl.memberInfo.setName(name);
                            Bundle nameBundle = new Bundle();
                            nameBundle.putString("NAME", name);
                            eventLogger.sendEvent(screenName, "update_name", nameBundle);
                            return true;
                        }
                    });
                    frame1.addView(nameEditor);
                }
                // The name frame goes into layout1 only when isF6Ready. layout1 itself is always
                // added, so without that flag it is an empty spacer.
                if (this.activity.isF6Ready) {
                    layout1.addView(frame1);
                }
                mainLayout.addView(layout1);

                LinearLayout namelayout = new LinearLayout(this.getActivity());
                namelayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                namelayout.setOrientation(LinearLayout.VERTICAL);

                pathname = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "setting/section_1_mail_address.png";
                rowBackground = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                rowBackground = scaleForDisplay(rowBackground);
                frame1 = new FrameLayout(this.getActivity());
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frame1.setLayoutParams(layoutParams1);
                frame1.setBackground(new BitmapDrawable(this.getResources(), rowBackground));
                // The grey label on the left shows the contact address from appSettings2. The
                // editor on the right edits the member's own mail address.
                TextView mailTitle = new TextView(this.getActivity());
                // Dividing by fontScale cancels the system font-size setting for this label, so a
                // fontScale of 1.3 with a factor of 1.0 gives 12.3 units instead of 16.
                mailTitle.setTextSize(this.activity.getScrollY() * 16.0f / this.activity.fontScale);
                mailTitle.setTextColor(Color.rgb(187, 187, 187));
                mailTitle.setTypeface(Typeface.DEFAULT_BOLD);
                mailTitle.setText(RootActivityImpl.appSettings2.getContactEmail());
                mailTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams mailTitleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowBackground.getHeight());
                mailTitleParams.leftMargin = (int) (this.activity.getZoomLevel() * 0.04);
                mailTitleParams.gravity = Gravity.START;
                mailTitle.setLayoutParams(mailTitleParams);
                frame1.addView(mailTitle);
                String notSelectedHint = this.res.getString(R.string.username_not_selected);
                final EditText nameEditor = new EditText(this.getActivity());
                nameEditor.setBackground(null);
                nameEditor.setInputType(InputType.TYPE_CLASS_TEXT);
                nameEditor.setTextSize(this.activity.getScrollY() * 16.0f);
                nameEditor.setHint(notSelectedHint);
                nameEditor.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                nameEditor.setLines(1);
                nameEditor.setPadding(0, 0, paddingLeft, 0);
                String name = RootActivityImpl.memberInfo.getMailAddress();
                if (name != null && !name.equals("")) {
                    nameEditor.setText(name);
                }
                nameEditor.setLayoutParams(new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.7), rowBackground.getHeight()) {{
                    gravity = Gravity.END;
                }});
                // Same Enter-to-commit behavior as the name editor, but it stores through
                // setMailAddress and logs update_mail_address; the value goes under the bundle key
                // "NAME".
                nameEditor.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            return false;
                        }
                        if (keyCode != KeyEvent.KEYCODE_ENTER) {
                            return false;
                        }
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String name = nameEditor.getText().toString();
                        nameEditor.setText(name);
                        RootActivityImpl.memberInfo.setMailAddress(name);
                        Bundle nameBundle = new Bundle();
                        nameBundle.putString("NAME", name);
                        eventLogger.sendEvent(screenName, "update_mail_address", nameBundle);
                        return true;
                    }
                });
                frame1.addView(nameEditor);
                namelayout.addView(frame1);
                mainLayout.addView(namelayout);

                // Member-number row. sectionBitmap is assigned here and in the other branches so
                // that FavoriteListView can later take its width from the last section background.
                pathname = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "setting/section_1_member.png";
                sectionBitmap = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                sectionBitmap = scaleForDisplay(sectionBitmap);
                frame1 = new FrameLayout(this.getActivity());
                frame1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                frame1.setBackground(new BitmapDrawable(this.getResources(), sectionBitmap));
                TextView nameEditor1 = new TextView(this.getActivity());
                nameEditor1.setInputType(InputType.TYPE_CLASS_TEXT);
                nameEditor1.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
                nameEditor1.setTextSize(this.activity.getScrollY() * 36.0f / this.activity.fontScale);
                nameEditor1.setTextColor(Color.BLACK);
                nameEditor1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                nameEditor1.setPadding(0, 0, paddingLeft, 0);
                // The member number is zero-padded to seven digits: 42 shows as 0000042, while a
                // longer number shows all of its digits.
                nameEditor1.setText(String.format("%1$07d", RootActivityImpl.memberInfo.getMemberNumber()));
                nameEditor1.setLayoutParams(new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.7), sectionBitmap.getHeight()) {{
                    gravity = Gravity.END;
                }});
                frame1.addView(nameEditor1);
                // Visibility is driven by the string resource display_member_no. Only the exact
                // text "1" shows the row; any other value hides it with GONE, so it takes no
                // space.
                if (this.res.getString(R.string.display_member_no).equals("1")) {
                    frame1.setVisibility(View.VISIBLE);
                } else {
                    frame1.setVisibility(View.GONE);
                }
                mainLayout.addView(frame1);
                // The registration note follows the member row only when isF6Ready, matching the
                // condition that adds the name frame.
                if (this.activity.isF6Ready) {
                    mainLayout.addView(createRegisterNote());
                }
            } else if (!this.activity.isFeatureB) {
                String pathname = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "setting/section_1_member.png";
                sectionBitmap = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                sectionBitmap = scaleForDisplay(sectionBitmap);
                FrameLayout frame1 = new FrameLayout(this.getActivity());
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // This variant adds a bottom margin of 0.05 of getZoomLevel, because no note
                // follows it.
                layoutParams2.bottomMargin = (int) (this.activity.getZoomLevel() * 0.05);
                frame1.setLayoutParams(layoutParams2);
                frame1.setBackground(new BitmapDrawable(this.getResources(), sectionBitmap));
                TextView nameEditor1 = new TextView(this.getActivity());
                nameEditor1.setInputType(InputType.TYPE_CLASS_TEXT);
                nameEditor1.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
                nameEditor1.setTextSize(this.activity.getScrollY() * 36.0f / this.activity.fontScale);
                nameEditor1.setTextColor(Color.BLACK);
                nameEditor1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                nameEditor1.setPadding(0, 0, paddingLeft, 0);
                nameEditor1.setText(String.format("%1$07d", RootActivityImpl.memberInfo.getMemberNumber()));
                nameEditor1.setLayoutParams(new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.7), sectionBitmap.getHeight()) {{
                    gravity = Gravity.END;
                }});
                frame1.addView(nameEditor1);
                if (this.res.getString(R.string.display_member_no).equals("1")) {
                    frame1.setVisibility(View.VISIBLE);
                } else {
                    frame1.setVisibility(View.GONE);
                }
                mainLayout.addView(frame1);
            } else {
                // Feature-B layout: the name row (unless isCtcApp) and the member number, with no
                // mail row.
                String pathname = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "setting/section_1_name.png";
                Bitmap rowBackground = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                rowBackground = scaleForDisplay(rowBackground);
                FrameLayout frame1 = new FrameLayout(this.getActivity());
                frame1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                frame1.setBackground(new BitmapDrawable(this.getResources(), rowBackground));
                if (!this.activity.isCtcApp) {
                    String notSelectedHint = this.res.getString(R.string.username_not_selected);
                    final EditText nameEditor = new EditText(this.getActivity());
                    nameEditor.setBackground(null);
                    nameEditor.setInputType(InputType.TYPE_CLASS_TEXT);
                    nameEditor.setTextSize(this.activity.getScrollY() * 16.0f);
                    nameEditor.setHint(notSelectedHint);
                    nameEditor.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    nameEditor.setLines(1);
                    nameEditor.setPadding(0, 0, paddingLeft, 0);
                    String name = RootActivityImpl.memberInfo.getName();
                    if (name != null && !name.equals("")) {
                        nameEditor.setText(RootActivityImpl.memberInfo.getName());
                    }
                    nameEditor.setLayoutParams(new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.7), rowBackground.getHeight()) {{
                        gravity = Gravity.END;
                    }});
                    nameEditor.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                return false;
                            }
                            if (keyCode != KeyEvent.KEYCODE_ENTER) {
                                return false;
                            }
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                            String name = nameEditor.getText().toString();
                            nameEditor.setText(name);
                            RootActivityImpl.memberInfo.setName(name);
                            Bundle nameBundle = new Bundle();
                            nameBundle.putString("NAME", name);
                            eventLogger.sendEvent(screenName, "update_name", nameBundle);
                            return true;
                        }
                    });
                    frame1.addView(nameEditor);
                }
                if (this.activity.isF6Ready) {
                    layout1.addView(frame1);
                }
                mainLayout.addView(layout1);
                pathname = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "setting/section_1_member.png";
                sectionBitmap = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                sectionBitmap = scaleForDisplay(sectionBitmap);
                frame1 = new FrameLayout(this.getActivity());
                frame1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                frame1.setBackground(new BitmapDrawable(this.getResources(), sectionBitmap));
                TextView nameEditor1 = new TextView(this.getActivity());
                nameEditor1.setInputType(InputType.TYPE_CLASS_TEXT);
                nameEditor1.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
                nameEditor1.setTextSize(this.activity.getScrollY() * 36.0f / this.activity.fontScale);
                nameEditor1.setTextColor(Color.BLACK);
                nameEditor1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                nameEditor1.setPadding(0, 0, paddingLeft, 0);
                nameEditor1.setText(String.format("%1$07d", RootActivityImpl.memberInfo.getMemberNumber()));
                nameEditor1.setLayoutParams(new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.7), sectionBitmap.getHeight()) {{
                    gravity = Gravity.END;
                }});
                frame1.addView(nameEditor1);
                if (this.res.getString(R.string.display_member_no).equals("1")) {
                    frame1.setVisibility(View.VISIBLE);
                } else {
                    frame1.setVisibility(View.GONE);
                }
                mainLayout.addView(frame1);
                if (this.activity.isF6Ready) {
                    mainLayout.addView(createRegisterNote());
                }
            }
        } else {
            // Loyalty mode shows the member number on the list_app_number_zr background. Its text
            // size is not divided by fontScale, unlike the other member-number rows.
            String pathname = AppPreferences.getInstance(this.getContext()).getUrlCommon() + "setting/list_app_number_zr.png";
            sectionBitmap = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
            sectionBitmap = scaleForDisplay(sectionBitmap);
            FrameLayout frame5 = new FrameLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = (int) (activity.getZoomLevel() * 0.05);
            frame5.setLayoutParams(layoutParams);
            frame5.setBackground(new BitmapDrawable(this.getResources(), sectionBitmap));
            TextView nameEditor = new TextView(this.getActivity());
            nameEditor.setInputType(InputType.TYPE_CLASS_TEXT);
            nameEditor.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            nameEditor.setTextSize(this.activity.getScrollY() * 36.0f);
            nameEditor.setTextColor(Color.BLACK);
            nameEditor.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            nameEditor.setText(String.format("%1$07d", RootActivityImpl.memberInfo.getMemberNumber()));
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams2.rightMargin = (int) (activity.getZoomLevel() * 0.04);
            nameEditor.setLayoutParams(layoutParams2);
            frame5.addView(nameEditor);
            mainLayout.addView(frame5);
        }
        // The attribute block needs all three flags together, and it is skipped when isCtcApp is
        // set.
        if (this.activity.showAttributes && this.usersPropertyOn && this.activity.isJVisible) {
            // Attribute block: one shared background image with four stacked rows: gender; work or
            // age; custom attribute 1; custom attribute 2. Each row opens a hidden SettingsSpinner
            // when its text is tapped.
            if (!activity.isCtcApp) {
                String pathname = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "setting/attribute.png";
                sectionBitmap = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
                sectionBitmap = scaleForDisplay(sectionBitmap);
                LinearLayout inner2 = new LinearLayout(this.getActivity());
                inner2.setBackground(new BitmapDrawable(this.getResources(), sectionBitmap));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Without isF6Ready, no registration note sits above this block, so a top margin
                // of 0.05 of getZoomLevel stands in for it.
                if (!this.activity.isF6Ready) {
                    layoutParams.topMargin = (int) (activity.getZoomLevel() * 0.05);
                }
                inner2.setLayoutParams(layoutParams);
                inner2.setOrientation(LinearLayout.VERTICAL);
                String notSelectedHint = this.res.getString(R.string.username_not_selected);
                // Gender
                FrameLayout frame2 = new FrameLayout(this.getActivity());
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first row's top margin is 0.072 of getZoomLevel, which lowers the gender
                // value so it starts below the top of the attribute background.
                layoutParams2.topMargin = (int) (activity.getZoomLevel() * 0.072);
                frame2.setLayoutParams(layoutParams2);
                frame2.setBackground(null);
                String dialogTitle = this.res.getString(R.string.dialog_attribute_title);
                String[] array = this.res.getStringArray(R.array.array_gender_attr);
                final ArrayList<String> list = new ArrayList<String>(Arrays.asList(array));
                genderDialog = CommonMethod.buildDropdownView(this.getActivity(), list);
                genderDialog.set_title(dialogTitle);
                genderDialog.set_cancelable(true);
                // The chosen entry is read from the same list the spinner was built with. It is
                // shown in genderText, stored in memberInfo and sent as update_gender with the
                // GENDER key.
                AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                        if (genderSelecting) {
                            genderSelecting = false;
                        } else {
                            return;
                        }
                        String gender = list.get(index);
                        genderText.setText(gender);
                        RootActivityImpl.memberInfo.setGender(gender);
                        Bundle eventBundle = new Bundle();
                        eventBundle.putString("GENDER", gender);
                        eventLogger.sendEvent(screenName, "update_gender", eventBundle);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                // The same listener is registered through both hooks SettingsSpinner exposes, so
                // either path reaches the flag check below.
                genderDialog.setOnItemSelectedListener(listener);
                genderDialog.setOnItemSelectedEvenIfUnchangedListener(listener);
                // The spinner is made invisible; the visible control is genderText, whose click
                // handler calls performClick to open the spinner.
                genderDialog.setVisibility(View.INVISIBLE);
                this.genderText = new TextView(this.getActivity());
                this.genderText.setTextSize(this.activity.getScrollY() * 16.0f);
                this.genderText.setTextColor(Color.BLACK);
                this.genderText.setHint(notSelectedHint);
                this.genderText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                this.genderText.setPadding(20, 0, 0, 0);
                String gender = RootActivityImpl.memberInfo.getGender();
                if (gender != null && !gender.equals("")) {
                    this.genderText.setText(gender);
                }
                // The flag is raised before performClick, so the listener treats the next
                // selection callback as a user choice.
                this.genderText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        genderSelecting = true;
                        genderDialog.performClick();
                    }
                });
                // Each value cell is 0.547 of getZoomLevel wide and 22% of the attribute
                // background tall. For example, a 1080 zoom level and a 500 px background give 590
                // × 110 px.
                FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                layoutParams5.gravity = Gravity.END;
                layoutParams5.rightMargin = (int) (this.activity.getZoomLevel() * 0.04);
                genderText.setLayoutParams(layoutParams5);
                frame2.addView(genderText);
                inner2.addView(frame2);
                FrameLayout frame4 = null;
                // The same isArbeitApp plus "ja" condition that hides the header swaps the age
                // picker (array_age_attr) for a work picker (array_work). Only one of workDialog
                // and ageDialog is created, and onDestroy null-checks both.
                if (this.activity.isArbeitApp && this.lan.equals("ja")) {
                    frame4 = new FrameLayout(this.getActivity());
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    frame4.setLayoutParams(rowParams);
                    frame4.setBackground(null);
                    array = this.res.getStringArray(R.array.array_work);
                    final ArrayList<String> list2 = new ArrayList<String>(Arrays.asList(array));
                    workDialog = CommonMethod.buildDropdownView(this.getActivity(), list2);
                    workDialog.set_title(dialogTitle);
                    workDialog.set_cancelable(true);
                    listener = new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                            if (workSelecting) {
                                workSelecting = false;
                            } else {
                                return;
                            }
                            String work = list2.get(index);
                            workText.setText(work);
                            RootActivityImpl.memberInfo.setWork(work);
                            Bundle eventBundle = new Bundle();
                            eventBundle.putString("WORK", work);
                            eventLogger.sendEvent(screenName, "update_work", eventBundle);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    };
                    workDialog.setOnItemSelectedListener(listener);
                    workDialog.setOnItemSelectedEvenIfUnchangedListener(listener);
                    workDialog.setVisibility(View.INVISIBLE);
                    workText = new TextView(this.getActivity());
                    workText.setTextColor(Color.BLACK);
                    workText.setTextSize(this.activity.getScrollY() * 16.0f);
                    workText.setHint(notSelectedHint);
                    workText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    workText.setPadding(20, 0, 0, 0);
                    String work = RootActivityImpl.memberInfo.getWork();
                    if (work != null && !work.equals("")) {
                        this.workText.setText(work);
                    }
                    this.workText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            workSelecting = true;
                            workDialog.performClick();
                        }
                    });
                    layoutParams5 = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                    layoutParams5.gravity = Gravity.END;
                    layoutParams5.rightMargin = (int) (this.activity.getZoomLevel() * 0.04);
                    workText.setLayoutParams(layoutParams5);
                    frame4.addView(workText);
                } else {
                    frame4 = new FrameLayout(this.getActivity());
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    frame4.setLayoutParams(rowParams);
                    frame4.setBackground(null);
                    array = this.res.getStringArray(R.array.array_age_attr);
                    final ArrayList<String> list2 = new ArrayList<String>(Arrays.asList(array));
                    ageDialog = CommonMethod.buildDropdownView(this.getActivity(), list2);
                    ageDialog.set_title(dialogTitle);
                    ageDialog.set_cancelable(true);
                    listener = new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                            if (ageSelecting) {
                                ageSelecting = false;
                            } else {
                                return;
                            }
                            String age = list2.get(index);
                            ageText.setText(age);
                            RootActivityImpl.memberInfo.setAge(age);
                            Bundle eventBundle = new Bundle();
                            eventBundle.putString("AGE", age);
                            eventLogger.sendEvent(screenName, "update_age", eventBundle);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    };
                    ageDialog.setOnItemSelectedListener(listener);
                    ageDialog.setOnItemSelectedEvenIfUnchangedListener(listener);
                    ageDialog.setVisibility(View.INVISIBLE);
                    ageText = new TextView(this.getActivity());
                    ageText.setTextColor(Color.BLACK);
                    ageText.setTextSize(this.activity.getScrollY() * 16.0f);
                    ageText.setHint(notSelectedHint);
                    ageText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    ageText.setPadding(20, 0, 0, 0);
                    String age = RootActivityImpl.memberInfo.getAge();
                    if (age != null && !age.equals("")) {
                        this.ageText.setText(age);
                    }
                    this.ageText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ageSelecting = true;
                            ageDialog.performClick();
                        }
                    });
                    layoutParams5 = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                    layoutParams5.gravity = Gravity.END;
                    layoutParams5.rightMargin = (int) (this.activity.getZoomLevel() * 0.04);
                    ageText.setLayoutParams(layoutParams5);
                    frame4.addView(ageText);
                }
                inner2.addView(frame4);
                FrameLayout frame6 = new FrameLayout(this.getActivity());
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frame6.setLayoutParams(rowParams);
                frame6.setBackground(null);
                TextView title1 = new TextView(this.getActivity());
                title1.setTextColor(Color.rgb(187, 187, 187));
                title1.setTextSize(this.activity.getScrollY() * 16.0f);
                title1.setGravity(Gravity.CENTER_VERTICAL);
                title1.setLines(1);
                // Custom attributes take their row title from appSession. The title is drawn in
                // grey on the left, and the selected value is drawn in black on the right.
                title1.setText(RootActivityImpl.appSession.getUsersPropertyParam1Name());
                FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.5), (int) (sectionBitmap.getHeight() * 0.22));
                layoutParams6.gravity = Gravity.START;
                layoutParams6.leftMargin = (int) (this.activity.getZoomLevel() * 0.039);
                title1.setLayoutParams(layoutParams6);
                frame6.addView(title1);
                ArrayList<String> list2;
                // A missing value list becomes an empty spinner, so the user cannot pick anything
                // and the listener never indexes into the null list.
                if (RootActivityImpl.appSession.getUsersPropertyParam1Values() != null) {
                    list2 = RootActivityImpl.appSession.getUsersPropertyParam1Values();
                } else {
                    list2 = new ArrayList<String>();
                }
                attr1Dialog = CommonMethod.buildDropdownView(this.getActivity(), list2);
                attr1Dialog.set_title(dialogTitle);
                attr1Dialog.set_cancelable(true);
                listener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                        if (attr1Selecting) {
                            attr1Selecting = false;
                        } else {
                            return;
                        }
                        // The value is read again from appSession rather than from list2, so the
                        // session list must still hold the same entries in the same order when the
                        // callback fires.
                        String att1 = RootActivityImpl.appSession.getUsersPropertyParam1Values().get(index);
                        attr1Text.setText(att1);
                        RootActivityImpl.memberInfo.setAttr1(att1);
                        Bundle eventBundle = new Bundle();
                        eventBundle.putString("ATTR1", att1);
                        eventLogger.sendEvent(screenName, "update_attr1", eventBundle);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                attr1Dialog.setOnItemSelectedListener(listener);
                attr1Dialog.setOnItemSelectedEvenIfUnchangedListener(listener);
                attr1Dialog.setVisibility(View.INVISIBLE);
                attr1Text = new TextView(this.getActivity());
                attr1Text.setTextColor(Color.BLACK);
                // The size is truncated to an int here, unlike the gender and attr2 rows: a factor
                // of 1.1 gives 17 instead of 17.6.
                attr1Text.setTextSize((int) (this.activity.getScrollY() * 16.0f));
                attr1Text.setHint(notSelectedHint);
                attr1Text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                attr1Text.setPadding(20, 0, 0, 0);
                String attr1 = RootActivityImpl.memberInfo.getAttr1();
                if (attr1 != null && !attr1.equals("")) {
                    attr1Text.setText(attr1);
                }
                attr1Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attr1Selecting = true;
                        attr1Dialog.performClick();
                    }
                });
                layoutParams6 = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                layoutParams6.gravity = Gravity.END;
                layoutParams6.rightMargin = (int) (this.activity.getZoomLevel() * 0.04);
                attr1Text.setLayoutParams(layoutParams6);
                frame6.addView(attr1Text);
                inner2.addView(frame6);
                FrameLayout frame8 = new FrameLayout(this.getActivity());
                rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frame8.setLayoutParams(rowParams);
                frame8.setBackground(null);
                final TextView tv3 = new TextView(this.getActivity());
                tv3.setTextColor(Color.rgb(187, 187, 187));
                tv3.setTextSize((int) (this.activity.getScrollY() * 16.0f));
                tv3.setGravity(Gravity.CENTER_VERTICAL);
                tv3.setLines(1);
                tv3.setText(RootActivityImpl.appSession.getUsersPropertyParam2Name());
                FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.5), (int) (sectionBitmap.getHeight() * 0.22));
                layoutParams7.gravity = Gravity.START;
                layoutParams7.leftMargin = (int) (this.activity.getZoomLevel() * 0.039);
                tv3.setLayoutParams(layoutParams7);
                frame8.addView(tv3);
                ArrayList<String> list3;
                if (RootActivityImpl.appSession.getUsersPropertyParam2Values() != null) {
                    list3 = RootActivityImpl.appSession.getUsersPropertyParam2Values();
                } else {
                    list3 = new ArrayList<String>();
                }
                attr2Dialog = CommonMethod.buildDropdownView(this.getActivity(), list3);
                attr2Dialog.set_title(dialogTitle);
                attr2Dialog.set_cancelable(true);
                listener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                        if (attr2Selecting) {
                            attr2Selecting = false;
                        } else {
                            return;
                        }
                        String attr2 = RootActivityImpl.appSession.getUsersPropertyParam2Values().get(index);
                        attr2Text.setText(attr2);
                        RootActivityImpl.memberInfo.setAttr2(attr2);
                        Bundle eventBundle = new Bundle();
                        eventBundle.putString("ATTR2", attr2);
                        eventLogger.sendEvent(screenName, "update_attr2", eventBundle);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                attr2Dialog.setOnItemSelectedListener(listener);
                attr2Dialog.setOnItemSelectedEvenIfUnchangedListener(listener);
                attr2Dialog.setVisibility(View.INVISIBLE);
                attr2Text = new TextView(this.getActivity());
                attr2Text.setTextSize(this.activity.getScrollY() * 16.0f);
                attr2Text.setTextColor(Color.BLACK);
                attr2Text.setHint(notSelectedHint);
                attr2Text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                attr2Text.setPadding(20, 0, 0, 0);
                String attr2 = RootActivityImpl.memberInfo.getAttr2();
                if (attr2 != null && !attr2.equals("")) {
                    this.attr2Text.setText(attr2);
                }
                this.attr2Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attr2Selecting = true;
                        attr2Dialog.performClick();
                    }
                });
                layoutParams7 = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                layoutParams7.gravity = Gravity.END;
                layoutParams7.rightMargin = (int) (this.activity.getZoomLevel() * 0.04);
                attr2Text.setLayoutParams(layoutParams7);
                frame8.addView(attr2Text);
                inner2.addView(frame8);
                mainLayout.addView(inner2);
            }
        }
        // Favorites appear only with showFavorites. The favorite-category flag selects the
        // category table; otherwise favoriteAvailable selects FavoriteListView; with neither,
        // nothing is added.
        if (this.activity.showFavorites) {
            if (this.isCliked) {
                ImageView frame3NoUser = new ImageView(this.getActivity());
                frame3NoUser.setImageBitmap(scaleForDisplay(DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "setting/setting_attribute_favtitle.png").getAbsolutePath())));
                LinearLayout.LayoutParams be = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                be.gravity = Gravity.START;
                be.topMargin = (int) (this.activity.getZoomLevel() * 0.1);
                frame3NoUser.setLayoutParams(be);

                mainLayout.addView(frame3NoUser);

                ImageView rel = new ImageView(this.getActivity());
                Bitmap shopSelect = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity).getUrlCommon() + "multi/multi_setting.png").getAbsolutePath());
                shopSelect = scaleForDisplay(shopSelect);
                // cellHeight must be set here, before any ItemRow is created below, because
                // createItemRow reads it for the cell height and the divider offset. It applies
                // the getScrollY factor on top of an already scaled bitmap, so a 100 px image and
                // factor 1.5 give 150 × 1.5 = 225.
                cellHeight = (int) (shopSelect.getHeight() * this.activity.getScrollY());
                rel.setImageBitmap(shopSelect);
                LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rel.setLayoutParams(relParams);
                relParams.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
                mainLayout.addView(rel);
                // Tapping the banner asks the activity to navigate to the category screen, passing
                // memberToShop = false.
                rel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle multiBundle = new Bundle();
                        multiBundle.putBoolean("memberToShop", false);
                        activity.navigateTo(screenName, "move_category", multiBundle);
                    }
                });
                ArrayList<ShopCategoryData> eList = RootActivityImpl.appShops.getCategoryList();
                favoriteTable = new TableLayout(this.getActivity());
                // Category ids are walked from last to first, and each is matched against every
                // entry of the shop category list by id. With ad ids [3, 7] and categories [7, 3,
                // 5], the row for 7 (index 0) is added first, then the row for 3 (index 1). A
                // category listed twice adds two rows.
                if (RootActivityImpl.adList.getCategoryIds() != null && RootActivityImpl.adList.getCategoryIds().size() != 0) {
                    for (int i = RootActivityImpl.adList.getCategoryIds().size() - 1; i >= 0; i--) {
                        for (int k = 0; k < eList.size(); k++) {
                            // Elements of getCategoryIds are cast to Integer, so the list must
                            // hold Integer values or this throws ClassCastException.
                            if (eList.get(k).getId() == ((Integer) RootActivityImpl.adList.getCategoryIds().get(i)).intValue()) {
                                ItemRow mRow = new ItemRow(this.getActivity());
                                favoriteTable.addView(mRow.createItemRow(k), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                        }
                    }
                }
                LinearLayout.LayoutParams favoriteTableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                favoriteTable.setLayoutParams(favoriteTableParams);
                mainLayout.addView(favoriteTable);
                File imgFile = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_history_cell.png");
                BitmapFactory.Options aBitFac = new BitmapFactory.Options();
                aBitFac.inJustDecodeBounds = true;
                DensityImageLoader.loadBitmapWithOptions(imgFile.getAbsolutePath(), aBitFac);
                ImageView frame3NoUser1 = new ImageView(this.getActivity());
                Bitmap ao = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity).getUrlCommon() + "setting/setting_attribute_favtxt.png").getAbsolutePath());
                ao = scaleForDisplay(ao);
                frame3NoUser1.setImageBitmap(ao);
                LinearLayout.LayoutParams ce = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ce.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
                frame3NoUser1.setLayoutParams(ce);

                mainLayout.addView(frame3NoUser1);
            } else if (this.favoriteAvailable) {
                final FavoriteListView frame3NoUser = new FavoriteListView(this.getActivity());
                frame3NoUser.build(this.activity);
                // listener for changing favorites
                frame3NoUser.setOnFavoriteChangeFrameCallbackListener(this);
                // The width comes from sectionBitmap, the last section background assigned above,
                // and the height from the view's own contentHeight after build().
                LinearLayout.LayoutParams noUserParams = new LinearLayout.LayoutParams(sectionBitmap.getWidth(), frame3NoUser.contentHeight);
                noUserParams.topMargin = (int) (this.activity.getZoomLevel() * 0.05);
                frame3NoUser.setLayoutParams(noUserParams);
                mainLayout.addView(frame3NoUser);
            }
        }
        // The notification and transcode rows sit 0.08 of getZoomLevel below the previous section.
        LinearLayout layout2 = createSettingsLayout();
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.topMargin = (int) (this.activity.getZoomLevel() * 0.08);
        layout2.setLayoutParams(sectionParams);
        mainLayout.addView(layout2);
        TextView vnView = new TextView(this.getActivity());
        vnView.setTextSize(this.activity.getScrollY() * 16.0f);
        vnView.setTextColor(Color.BLACK);
        vnView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        vnView.setPadding(0, 20, 40, 20);
        // The version label is right-aligned under the settings rows; its text comes from
        // CommonMethod.getVersionTag.
        vnView.setText(CommonMethod.getVersionTag());

        mainLayout.addView(vnView);

        // AppSttings.MenuItem2クラスのmetnuItemsリストを取得
        List<AppSettings.MenuItem2> menuItems = RootActivityImpl.contactConfig.menuItems;

        // Footer menu. Fixed rows are appended in order, with FAQ drawn as the top cell.
        // Configured menu items are then inserted relative to the end of the fixed rows, and the
        // cancel-account row, when allowed, goes last as the bottom cell.
        this.footerTable = new TableLayout(this.getActivity());
        // フッター部
        MenuRow mRow1 = new MenuRow(this.getActivity());
        mRow1.setOnClickListener(v -> onFaqClick(v));
        // The two booleans select the cell background: (true, false) gives the top image, (false,
        // true) the center image, and (false, false) the bottom image.
        footerTable.addView(mRow1.createMenuRow("setting/setting_icon_faq.png", this.getString(R.string.setting_table_faq), true, false));

        // 表示項目の順序変更処理（menuItems.positionと足し合わせて追加位置を決める）
        int index;
        // index counts the rows added so far: 1 when the how-to row is skipped, 2 with it. It then
        // rises by one for each of guide, rules and privacy.
        if (this.activity.isArbeitApp && this.lan.equals("ja")) {
            index = 1;
        } else {
            MenuRow mRow2 = new MenuRow(this.getActivity());
            mRow2.setOnClickListener(v -> onHowToClick(v));
            footerTable.addView(mRow2.createMenuRow("setting/setting_icon_howto.png", this.getString(R.string.setting_howto_app), false, true));
            index = 2;
        }
        if (this.introductionOn) {
            MenuRow mRow3 = new MenuRow(this.getActivity());
            mRow3.setOnClickListener(v -> onGuideClick(v));
            footerTable.addView(mRow3.createMenuRow("setting/setting_icon_guide.png", this.getString(R.string.app_guide), false, true));
            index++;
        }
        if (this.activity.showRulesRow) {
            MenuRow mRow4 = new MenuRow(this.getActivity());
            mRow4.setOnClickListener(v -> onRuleClick(v));
            footerTable.addView(mRow4.createMenuRow("setting/setting_icon_rules.png", this.getString(R.string.setting_rule), false, true));
            index++;
        }
        if (this.activity.showPrivacyRow) {
            MenuRow mRow5 = new MenuRow(this.getActivity());
            mRow5.setOnClickListener(v -> onPrivacyClick(v));
            footerTable.addView(mRow5.createMenuRow("setting/setting_icon_privacy.png", this.getString(R.string.setting_privacy), false, true));
            index++;
        }
        MenuRow mRow6 = new MenuRow(this.getActivity());
        mRow6.setOnClickListener(v -> onLicenseClick(v));
        footerTable.addView(mRow6.createMenuRow("setting/setting_icon_license.png", this.getString(R.string.app_license), false, true));
        // After the license row, tableIndex equals the number of rows in footerTable. It rises
        // again if the contact row is added, so it always points just past the last fixed row.
        int tableIndex = index + 1;
        if (RootActivityImpl.contactConfig.contactEnabled) {
            MenuRow mRow7 = new MenuRow(this.getActivity());
            mRow7.setOnClickListener(v -> onContactClick(v));
            footerTable.addView(mRow7.createMenuRow("setting/setting_icon_contact.png", this.getString(R.string.app_contact), false, true));
            tableIndex++;
        }

        // Hidden items are skipped. Each inserted item raises tableIndex by one, so the next
        // item's base also sits past the last row.
        for (int i = 0; i < menuItems.size(); i++) {
            AppSettings.MenuItem2 item = menuItems.get(i);
            if (item.visible) {
                MenuRow mRow = new MenuRow(this.getActivity());
                TableRow tr = mRow.bindItem(item);
                // Math.min caps the slot at tableIndex, so a position of zero or more appends and
                // a negative position moves the row earlier. With tableIndex 6: position 3 gives
                // 6, position 0 gives 6, and position -2 gives 4, placing the item before the rows
                // at 4 and 5.
                int newIdx = Math.min(item.position + tableIndex, tableIndex);
                footerTable.addView(tr, newIdx);
                tableIndex++;
            }
        }

        // The cancel-account row is added after all menu items and uses the bottom background, so
        // it stays last.
        if (RootActivityImpl.contactConfig.isCancelAccountAllowed()) {
            MenuRow mRow8 = new MenuRow(this.getActivity());
            mRow8.setOnClickListener(v -> onAccountDeleteClick(v));
            footerTable.addView(mRow8.createMenuRow("setting/setting_icon_exit.png", this.getString(R.string.setting_app_cancel_account), false, false));
        }
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin is 0.2 of getZoomLevel (216 px for 1080), which leaves room below the
        // footer at the end of the scroll.
        footerParams.bottomMargin = (int) (this.activity.getZoomLevel() * 0.2);
        footerTable.setLayoutParams(footerParams);
        mainLayout.addView(footerTable);
        // The finished content is attached in a single call at the end, so the frame gets the
        // whole tree at once.
        contentFrame.addView(mainLayout);
    }

    /**
     * ACCESS = "1" goes with every web jump here. SETTING = "1" is added only for the configured
     * FAQ URL, not in the isCtcApp case.
     */
    private void onFaqClick(View v) {
        Bundle eventBundle;
        // With isCtcApp, the FAQ opens the activity's lastSessionId as the web URL. Otherwise it
        // opens the configured FAQ URL, or the built-in FAQ screen when that URL is null or empty.
        if (this.activity.isCtcApp) {
            eventBundle = new Bundle();
            eventBundle.putString("MOVE_URL", this.activity.lastSessionId);
            eventBundle.putString("ACCESS", "1");
        } else {
            if (RootActivityImpl.appSettings2.faqUrl == null || RootActivityImpl.appSettings2.faqUrl.length() <= 0) {
                eventLogger.navigateTo(screenName, "move_faq", null);
                return;
            }
            // FAQ URL from the app settings
            eventBundle = new Bundle();
            eventBundle.putString("MOVE_URL", RootActivityImpl.appSettings2.faqUrl);
            eventBundle.putString("ACCESS", "1");
            eventBundle.putString("SETTING", "1");
        }
        eventLogger.navigateTo(screenName, "move_web", eventBundle);
    }

    /**
     * The SETTING extra is included only on the web path; the built-in how-to screen receives no
     * extras.
     */
    private void onHowToClick(View v) {
        // use howtoUrl if available, otherwise navigate to howto screen
        if (RootActivityImpl.appSettings2.howtoUrl != null && RootActivityImpl.appSettings2.howtoUrl.length() > 0) {
            Bundle eventBundle = new Bundle();
            eventBundle.putString("MOVE_URL", RootActivityImpl.appSettings2.howtoUrl);
            eventBundle.putString("ACCESS", "1");
            eventBundle.putString("SETTING", "1");
            eventLogger.navigateTo(screenName, "move_web", eventBundle);
        } else {
            eventLogger.navigateTo(screenName, "move_howto", null);
        }
    }

    /**
     * The guide, rule, privacy and license rows each fire one fixed navigation event with no
     * extras.
     */
    private void onGuideClick(View v) {
        eventLogger.navigateTo(screenName, "move_guide", null);
    }

    private void onRuleClick(View v) {
        eventLogger.navigateTo(screenName, "move_rule", null);
    }

    private void onPrivacyClick(View v) {
        eventLogger.navigateTo(screenName, "move_privacy", null);
    }

    private void onLicenseClick(View v) {
        eventLogger.navigateTo(screenName, "move_license", null);
    }

    /**
     * This row exists only when contactEnabled is true, so in practice the mycarUpdateEnabled flag
     * decides between the two paths.
     */
    private void onContactClick(View v) {
        // open mycar update mail if enabled, otherwise navigate to contact screen
        if (RootActivityImpl.contactConfig.contactEnabled && RootActivityImpl.contactConfig.mycarUpdateEnabled) {
            // The activity call receives an empty JSON object string as its argument.
            this.activity.callWithoutExtra("MYCAR_UPDATE_MAIL", "{}");
        } else {
            eventLogger.navigateTo(screenName, "move_contact", null);
        }
    }

    /**
     * Reached only from the cancel-account row, which is built only when isCancelAccountAllowed
     * returns true.
     */
    private void onAccountDeleteClick(View v) {
        eventLogger.navigateTo(screenName, "move_user_account_delete", null);
    }

    // Scale bitmap by zoom level. Returns unscaled bitmap if zoom is 1.
    private Bitmap scaleForDisplay(Bitmap bm) {
        // For example, a 200×80 bitmap with factor 1.5 becomes 300×120. Any factor other than
        // exactly 1.0 creates a new bitmap through scaleBitmap.
        if (this.activity.getScrollY() != 1f) {
            return CommonMethod.scaleBitmap(bm, bm.getWidth() * this.activity.getScrollY(), bm.getHeight() * this.activity.getScrollY());
        }
        return bm;
    }

    /**
     * Small grey note placed under the member-number row when isF6Ready. Its margins are in dp, so
     * they follow screen density but not the getScrollY factor.
     */
    private TextView createRegisterNote() {
        TextView tv = new TextView(this.getActivity());
        tv.setTextSize(this.activity.getScrollY() * 11.0f);
        tv.setTextColor(Color.rgb(95, 95, 95));
        tv.setText(this.getResources().getString(R.string.register_note));
        // The extra spacing equals the text size in pixels, and the 0.4 multiplier shrinks the
        // base line height. The note therefore uses tighter base lines with a fixed gap added
        // between them.
        tv.setLineSpacing(tv.getTextSize(), 0.4f);
        // At a display density of 2.0, the 10, 15 and 30 dp margins become 20, 30 and 60 px.
        int topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                this.dm));
        int sideMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                this.dm));
        int bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                this.dm));
        FrameLayout.LayoutParams lh = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lh.topMargin = topMargin;
        lh.leftMargin = sideMargin;
        lh.rightMargin = sideMargin;
        lh.bottomMargin = bottomMargin;
        tv.setLayoutParams(lh);
        return tv;
    }

    /**
     * Builds the notification section: a bold title, a toggle row for news publishing, and, when
     * transcodeEnabled, two arrow rows that open the transcode settings and transfer screens.
     */
    private LinearLayout createSettingsLayout() {
        LinearLayout sub = new LinearLayout(this.getActivity());
        sub.setOrientation(LinearLayout.VERTICAL);
        // Row height is 50 dp scaled by getScrollY. At a density of 3.0 and factor 1.2 that is 150
        // × 1.2 = 180 px.
        int rowHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                this.dm) * activity.getScrollY());
        String string = this.getResources().getString(R.string.setting_notif_tag);
        TextView notiTitle = new TextView(this.getContext());
        notiTitle.setTypeface(null, Typeface.BOLD);
        notiTitle.setTextColor(Color.rgb(63, 63, 63));
        notiTitle.setTextSize(this.activity.getScrollY() * 17.0f);
        notiTitle.setText(string);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.dm);
        int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.dm);
        titleParams.leftMargin = x;
        titleParams.bottomMargin = y;
        notiTitle.setLayoutParams(titleParams);
        sub.addView(notiTitle);
        String desction = this.getResources().getString(R.string.setting_notif_placeholder);
        // Passing 1 makes configure build the switch. The label is then greyed, unlike the 0
        // (arrow) rows below.
        ToggleCell view = new ToggleCell(this.getActivity());
        view.configure(desction, 1);
        view.label.setTextColor(Color.rgb(187, 187, 187));
        int bottomGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.dm);
        // With isCtcApp, the gap below the toggle shrinks from 40 dp to 20 dp.
        if (activity.isCtcApp) {
            bottomGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.dm);
        }
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        toggleParams.bottomMargin = bottomGap;
        view.setLayoutParams(toggleParams);
        sub.addView(view);
        // Both transcode rows use mode 0, so each shows an arrow and is handled entirely by its
        // own click listener.
        if (this.transcodeEnabled) {
            desction = this.getResources().getString(R.string.setting_transcode_change_tag);
            ToggleCell transcodeChangeCell = new ToggleCell(this.getActivity());
            transcodeChangeCell.configure(desction, 0);
            transcodeChangeCell.label.setTextColor(Color.rgb(62, 62, 62));
            transcodeChangeCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventLogger.navigateTo(screenName, "move_settingtrans", null);
                }
            });
            LinearLayout.LayoutParams transcodeChangeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
            transcodeChangeCell.setLayoutParams(transcodeChangeParams);
            sub.addView(transcodeChangeCell);
            desction = this.getResources().getString(R.string.setting_transcode_tag);
            ToggleCell transcodeCell = new ToggleCell(this.getActivity());
            transcodeCell.configure(desction, 0);
            transcodeCell.label.setTextColor(Color.rgb(62, 62, 62));
            transcodeCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventLogger.navigateTo(screenName, "move_transfer", null);
                }
            });
            LinearLayout.LayoutParams transcodeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
            transcodeCell.setLayoutParams(transcodeParams);
            sub.addView(transcodeCell);
        }
        return sub;
    }

    /**
     * Gives the birthday row the same read-only look as a stored birthday in buildContent. It
     * shows the text as given, without the locale reordering, and hides the arrow with INVISIBLE
     * rather than GONE. It needs buildContent to have created birthdayText and arrowImage in the
     * isFeatureB branch; otherwise both are null.
     */
    public void setBirthdayText(String birthday) {
        this.birthdayText.setText(birthday);
        this.birthdayText.setTextColor(Color.BLACK);
        this.birthdayText.setTypeface(null, Typeface.BOLD);
        this.birthdayText.setTextSize(this.activity.getScrollY() * 30.0f);
        this.birthdayText.setEnabled(false);
        this.arrowImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Fits the photo within getZoomLevel in width, then within getZoomScale in height. Each step
     * scales both sides by the ratio of the limit to the current size, so the aspect ratio is kept
     * and a photo already within the limits is left as is.
     */
    public void setProfileImage(Bitmap bitmap, Uri uri) {
        if (bitmap.getWidth() > this.activity.getZoomLevel()) {
            float scale = this.activity.getZoomLevel() / bitmap.getWidth();
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }
        // The height check runs on the result of the width step, so a photo that is both too wide
        // and too tall can be shrunk twice.
        if (bitmap.getHeight() > this.activity.getZoomScale()) {
            float scale = this.activity.getZoomScale() / bitmap.getHeight();
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }
        profileImage.setImageBitmap(bitmap);
        profileImage.invalidate();
        // The Uri is kept for getPhotoUri and cleared in onDestroy; each call logs
        // setting_img_regist.
        this.photoUri = uri;
        // 写真のトラッキング
        this.eventLogger.sendEvent(this.screenName, "setting_img_regist", null);
    }

    /**
     * Writes the index to memberInfo and keeps a local copy in selectedPos.
     */
    public void saveSelectedIndex(int index) {
        RootActivityImpl.memberInfo.setPhotoIndex(index);
        this.selectedPos = index;
    }

    /**
     * Returns the Uri recorded by the last setProfileImage call, or null if none has been recorded
     * or the fragment was destroyed.
     */
    public Uri getPhotoUri() {
        if (this.photoUri != null) {
            return this.photoUri;
        }
        return null;
    }

    /**
     * Handles bitmaps requested by buildContent. The "maintenance" tag only logs an event, a null
     * bitmap is ignored, and any other result goes to the header or the profile photo.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String tag) {
        // The tag is checked before the bitmap, so a maintenance reply is logged even when its
        // bitmap is null.
        if (tag.equals("maintenance")) {
            this.eventLogger.sendEvent(screenName, "maintenance", null);
            return;
        }
        if (bitmap == null) {
            return;
        }

        // The tag is matched with == against avatarUrl, the string passed as the header's tag. Any
        // other tag, including the member id used for the profile request, goes to the else
        // branch.
        if (this.avatarUrl == tag && this.birthdayImage != null) {
            this.birthdayImage.setImageBitmap(bitmap);
        } else {
            // 取得イメージをズーム用のサイズに調整する
            final Bitmap sc = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
            // The scaled profile bitmap is posted to the main looper, and the null check runs
            // there, so a reply that arrives after onDestroy cleared profileImage is dropped.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (profileImage != null) {
                        profileImage.setImageBitmap(sc);
                    }
                }
            });
        }
    }

    /**
     * Forwards the list view's change bundle to analytics unchanged, under FAVORITE_CHANGE.
     */
    @Override
    public void onFavoriteChanged(Bundle params) {
        this.eventLogger.sendEvent(this.screenName, "FAVORITE_CHANGE", params);
    }

    /**
     * Runs on the thread started in onCreateView. It sleeps 400 ms, then posts the build to the
     * main thread, because views may only be created and attached there.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be destroyed during the 400 ms wait; onDestroy nulls
                    // activity and rootLayout, so the build is skipped and the loading dialog is
                    // left to the activity.
                    if (activity == null || rootLayout == null) {
                        return;
                    }
                    buildContent();
                    // The dialog shown in onCreate is hidden only after buildContent returns.
                    activity.showLoadingDialog(false);
                    // A background task is started only when the activity has its fragmentV2 set.
                    if (activity != null && activity.fragmentV2 != null) {
                        activity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Drops the views, dialogs, fetcher and bitmaps held in fields and sets them to null. Any
     * callback or posted task that runs afterwards must null-check them, as run() and the
     * profile-image Runnable do.
     */
    @Override
    public void onDestroy() {
        if (this.rootLayout != null) {
            this.rootLayout.setBackground(null);
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }
        // The activity is used here before it is set to null, marking that this settings screen
        // has been destroyed.
        this.activity.settingDestroyed = true;
        this.dm = null;
        this.activity = null;
        this.res = null;
        if (this.loader != null) {
            this.loader.release();
            this.loader = null;
        }
        if (this.favoriteTable != null) {
            this.favoriteTable.setBackground(null);
            this.favoriteTable.removeAllViews();
            this.favoriteTable = null;
        }
        if (this.profileImage != null) {
            this.profileImage.setImageDrawable(null);
            this.profileImage.setBackground(null);
            this.profileImage = null;
        }
        photoUri = null;
        if (this.thumbImage != null) {
            this.thumbImage.setImageDrawable(null);
            this.thumbImage.setBackground(null);
            this.thumbImage = null;
        }
        // The image fetcher is released so that no further onImageLoaded callbacks are delivered
        // through it.
        if (this.imageFetcher != null) {
            this.imageFetcher.release();
            this.imageFetcher = null;
        }
        if (this.genderDialog != null) {
            this.genderDialog.release();
            this.genderDialog = null;
        }
        if (this.ageDialog != null) {
            this.ageDialog.release();
            this.ageDialog = null;
        }
        if (this.workDialog != null) {
            this.workDialog.release();
            this.workDialog = null;
        }
        if (this.attr1Dialog != null) {
            this.attr1Dialog.release();
            this.attr1Dialog = null;
        }
        if (this.attr2Dialog != null) {
            this.attr2Dialog.release();
            this.attr2Dialog = null;
        }
        if (this.birthdayImage != null) {
            this.birthdayImage.setImageDrawable(null);
            this.birthdayImage.setBackground(null);
            this.birthdayImage = null;
        }
        if (this.genderText != null) {
            this.genderText.setBackground(null);
            this.genderText.setOnClickListener(null);
            this.genderText = null;
        }
        if (this.workText != null) {
            this.workText.setBackground(null);
            this.workText.setOnClickListener(null);
            this.workText = null;
        }
        if (this.ageText != null) {
            this.ageText.setBackground(null);
            this.ageText.setOnClickListener(null);
            this.ageText = null;
        }
        if (this.attr1Text != null) {
            this.attr1Text.setBackground(null);
            this.attr1Text.setOnClickListener(null);
            this.attr1Text = null;
        }
        if (this.attr2Text != null) {
            this.attr2Text.setBackground(null);
            this.attr2Text.setOnClickListener(null);
            this.attr2Text = null;
        }
        if (this.birthdayText != null) {
            this.birthdayText.setBackground(null);
            this.birthdayText.setOnClickListener(null);
            this.birthdayText = null;
        }
        if (this.arrowImage != null) {
            this.arrowImage.setImageDrawable(null);
            this.arrowImage.setBackground(null);
            this.arrowImage = null;
        }
        // super.onDestroy runs last, after the fragment's own fields have been cleared.
        super.onDestroy();
    }

    /**
     * Each time the screen becomes visible, it resets activity state, sets the navigation bar
     * buttons and reports a screen view. Nothing here runs if onDestroy has already cleared the
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.activity != null) {
            this.activity.clearPendingFlag();
            this.activity.callAttempts = 10;
            // init the footer menu
            if (this.activity.fragmentV2 != null) {
                // A non-negative tab index from the base fragment sets a per-tab icon and click
                // handler for slot 0. Otherwise the default left icon 0 is used, and on the right
                // the default is icon 2.
                if (this.leftNavigationTab >= 0) {
                    this.activity.fragmentV2.setNavIcon(this.leftNavigationTab, 0);
                    this.activity.fragmentV2.setNavClickListener(this.leftNavigationTab, 0);
                } else {
                    this.activity.fragmentV2.setLeftNavIcon(0);
                    this.activity.fragmentV2.setLeftClickListener(0);
                }
                if (this.rightNavigationTab >= 0) {
                    this.activity.fragmentV2.setNavIcon(this.rightNavigationTab, 1);
                    this.activity.fragmentV2.setNavClickListener(this.rightNavigationTab, 1);
                } else {
                    this.activity.fragmentV2.setRightNavIcon(2);
                    this.activity.fragmentV2.setRightClickListener(2);
                }
            }
            // The footer item is selected and fragment visibility is set only when the activity
            // has a main fragment.
            if (this.activity.mainFragment != null) {
                this.activity.selectFooterItem("SETTING,", null);
                this.activity.setFragmentVisible(true);
            }
            AnalyticsTracker.trackScreen(this.activity.getAnalytics(), getString(R.string.ga_setting), getClass().getName());
        }
    }

    private TableLayout.LayoutParams createRowParams(int widthA, int heightA) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * One row of the favorite category table: the shop name in a white cell of cellHeight pixels,
     * with a divider line drawn just below it.
     */
    private class ItemRow extends TableRow {
        Bitmap lineBitmap;

        public ItemRow(Context context) {
            super(context);
        }

        /**
         * l is an index into appShops.getCategoryList(); the caller passes the index of the
         * category whose id matched. cellHeight must already be set.
         */
        private TableRow createItemRow(int l) {
            float density = activity.getLastTouchX() * activity.getScrollY();
            FrameLayout frame1 = new FrameLayout(getActivity());
            TextView shopName = new TextView(getActivity());
            FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), cellHeight);
            shopName.setEllipsize(TextUtils.TruncateAt.END);
            shopName.setLayoutParams(fl3);
            shopName.setSingleLine();
            shopName.setBackgroundColor(Color.parseColor("#FFFFFF"));
            shopName.setGravity(Gravity.CENTER_VERTICAL);
            int leftPadding = (int) (activity.getZoomLevel() * 0.045);
            int verticalPadding = (int) (10 * density);
            int rightPadding = (int) (15 * density);
            shopName.setPadding(leftPadding, verticalPadding, rightPadding, verticalPadding);
            shopName.setTextColor(Color.rgb(187, 187, 187));
            shopName.setTextSize(activity.getScrollY() * 14.0f);
            ArrayList<ShopCategoryData> categoryList0 = RootActivityImpl.appShops.getCategoryList();
            shopName.setText(categoryList0.get(l).getShopName());
            frame1.addView(shopName);
            String pathname = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png";
            lineBitmap = DensityImageLoader.loadBitmap(new File(pathname).getAbsolutePath());
            if (activity.getScrollY() != 1f) {
                // When the factor is not 1.0, the line is stretched to getZoomLevel in width, and
                // its height is scaled by the factor.
                lineBitmap = CommonMethod.scaleBitmap(lineBitmap, activity.getZoomLevel(), lineBitmap.getHeight() * activity.getScrollY());
            }
            ImageView iamgeView = new ImageView(SettingFragment.this.getActivity());
            iamgeView.setImageBitmap(lineBitmap);
            iamgeView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The divider is 2 × density tall and is pushed down by cellHeight, so it sits
            // directly under the text cell.
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * density));
            lineParams.gravity = Gravity.TOP | Gravity.LEFT;
            lineParams.topMargin = cellHeight;
            iamgeView.setLayoutParams(lineParams);
            frame1.addView(iamgeView);
            addView(frame1);
            return this;
        }
    }

    /**
     * One footer menu row: an icon followed by a bold one-line title on a top, center or bottom
     * cell background. bindItem builds the same row from a configured menu item and adds its own
     * click handler.
     */
    private class MenuRow extends TableRow {

        public MenuRow(Context context) {
            super(context);
        }

        /**
         * Loads all three background bitmaps on every call, though only one is used. isTop takes
         * precedence over isMiddle, and if both are false the bottom image is used.
         */
        private TableRow createMenuRow(String iconName, String title, boolean isTop, boolean isMiddle) {
            float density = activity.getLastTouchX() * activity.getScrollY();
            String imageFilesFolder = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
            String topBgPath = imageFilesFolder + "setting/stting_cell_bg_top.png";
            Bitmap bg1 = DensityImageLoader.loadBitmap((new File(topBgPath)).getAbsolutePath());
            Drawable bgDrawable1 = new BitmapDrawable(getResources(), bg1);
            String centerBgPath = imageFilesFolder + "setting/stting_cell_bg_center.png";
            Bitmap bg2 = DensityImageLoader.loadBitmap((new File(centerBgPath)).getAbsolutePath());
            Drawable bgDrawable2 = new BitmapDrawable(getResources(), bg2);
            String bottomBgPath = imageFilesFolder + "setting/stting_cell_bg_bottom.png";
            Bitmap bg3 = DensityImageLoader.loadBitmap((new File(bottomBgPath)).getAbsolutePath());
            Drawable bgDrawable3 = new BitmapDrawable(getResources(), bg3);
            String iconPath = imageFilesFolder + iconName;
            File iconFile = new File(iconPath);
            if (isTop) {
                this.setBackground(bgDrawable1);
            } else if (isMiddle) {
                this.setBackground(bgDrawable2);
            } else {
                this.setBackground(bgDrawable3);
            }
            // The padding is 20 × density on each side; at density 2.0, 40 px surround the icon.
            int iconPadding = (int) (20 * density);

            ImageView iconView = new ImageView(SettingFragment.this.getActivity());
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap icon = DensityImageLoader.loadBitmap(iconFile.getAbsolutePath());
            if (activity.getScrollY() != 1f) {
                icon = CommonMethod.scaleBitmap(icon, icon.getWidth() * activity.getScrollY(), icon.getHeight() * activity.getScrollY());
            }
            iconView.setImageBitmap(icon);
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            TextView settingText = new TextView(SettingFragment.this.getActivity());
            settingText.setTextSize((int) (activity.getScrollY() * 15.0f));
            settingText.setTypeface(null, Typeface.BOLD);
            settingText.setGravity(Gravity.CENTER_VERTICAL);
            settingText.setTextColor(Color.parseColor("#5b5b5a"));
            settingText.setMaxLines(1);
            settingText.setText(title);

            // The icon is vertically centered, and the title starts 30 × density to its right.
            this.addView(iconView, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) {{
                gravity = Gravity.CENTER_VERTICAL;
            }});
            this.addView(settingText, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) {{
                leftMargin = (int) (30 * density);
            }});
            return this;
        }

        /**
         * Builds a center-style row for a configured menu item. The icon file name is "setting/" +
         * iconName + ".png" in the common folder, and a tap opens item.url through move_web with
         * ACCESS = "1".
         */
        private TableRow bindItem(final AppSettings.MenuItem2 item) {
            float density = activity.getLastTouchX() * activity.getScrollY();

            String imageFilesFolder = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
            String centerBgPath = imageFilesFolder + "setting/stting_cell_bg_center.png";
            Bitmap bg2 = DensityImageLoader.loadBitmap((new File(centerBgPath)).getAbsolutePath());
            Drawable bgDrawable2 = new BitmapDrawable(getResources(), bg2);
            String iconPath = imageFilesFolder + "setting/" + item.iconName + ".png";
            File iconFile = new File(iconPath);
            this.setBackground(bgDrawable2);
            String n = item.title;

            int iconPadding = (int) (20 * density);

            ImageView iconView = new ImageView(SettingFragment.this.getActivity());
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap icon = DensityImageLoader.loadBitmap(iconFile.getAbsolutePath());
            if (activity.getScrollY() != 1f) {
                icon = CommonMethod.scaleBitmap(icon, icon.getWidth() * activity.getScrollY(), icon.getHeight() * activity.getScrollY());
            }
            iconView.setImageBitmap(icon);
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            TextView settingText = new TextView(SettingFragment.this.getActivity());
            settingText.setTextSize((int) (activity.getScrollY() * 15.0f));
            settingText.setTypeface(null, Typeface.BOLD);
            settingText.setGravity(Gravity.CENTER_VERTICAL);
            settingText.setTextColor(Color.parseColor("#5b5b5a"));
            settingText.setMaxLines(1);
            settingText.setText(n);

            this.addView(iconView, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) {{
                gravity = Gravity.CENTER_VERTICAL;
            }});
            this.addView(settingText, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) {{
                leftMargin = (int) (30 * density);
            }});

            // The item is final and captured here, so each row opens its own URL even though one
            // method builds them all.
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", item.url);
                    bundle.putString("ACCESS", "1");
                    eventLogger.navigateTo(screenName, "move_web", bundle);
                }
            });
            return this;
        }
    }


    /**
     * Settings row with a bold label and either an arrow or a switch. The switch is a SeekBar
     * whose background swaps between on and off images and whose position snaps to one end when
     * released.
     */
    public class ToggleCell extends FrameLayout {
        private TextView label;
        private SeekBar toggleBar;
        private Drawable onDrawable;
        private Drawable offDrawable;

        public ToggleCell(Context c) {
            super(c);
        }

        /**
         * Mode 0 adds an arrow image; any other value adds the news-publish switch, whose state is
         * read from and written to memberInfo.
         */
        public void configure(String labelText, int l) {
            float density = activity.getLastTouchX() * activity.getScrollY();
            this.setBackgroundResource(R.drawable.favorite_table_bg);
            this.label = new TextView(this.getContext());
            this.label.setTypeface(null, Typeface.BOLD);
            this.label.setTextColor(Color.rgb(239, 59, 50));
            this.label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.label.setTextSize(activity.getScrollY() * 14.0f);
            this.label.setText(labelText);
            LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The label is inset by 0.039 of getZoomLevel, the same inset as the attribute titles,
            // so the labels line up.
            lp1.leftMargin = (int) (activity.getZoomLevel() * 0.039);
            this.label.setLayoutParams(lp1);
            this.addView(label);

            if (l == 0) {
                // arrow icon for a non-toggle row
                String bkPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png";
                File file = new File(bkPath);
                Bitmap arrowBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                ImageView iamgeView = new ImageView(getActivity());
                iamgeView.setImageBitmap(arrowBitmap);
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
                FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                arrowParams.rightMargin = (int) (25 * density);
                iamgeView.setLayoutParams(arrowParams);
                this.addView(iamgeView);
            } else {
                String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_switch_bg.png";
                File file = new File(path);
                Bitmap onBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                if (activity.getScrollY() != 1f) {
                    onBitmap = CommonMethod.scaleBitmap(onBitmap, onBitmap.getWidth() * activity.getScrollY(), onBitmap.getHeight() * activity.getScrollY());
                }
                this.onDrawable = new BitmapDrawable(getResources(), onBitmap);
                this.toggleBar = new SeekBar(getActivity());
                // The thumb is a square 0.115 of getZoomLevel on each side; for 1080 that is 124
                // px.
                int thumbWidth = (int) (activity.getZoomLevel() * 0.115);
                path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
                String thumbPath = path + "setting/setting_switch_thumb.png";
                file = new File(thumbPath);
                Bitmap thumbBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                thumbBitmap = CommonMethod.scaleBitmap(thumbBitmap, thumbWidth, thumbWidth);
                BitmapDrawable thumbDrawable = new BitmapDrawable(getResources(), thumbBitmap);
                toggleBar.setThumb(thumbDrawable);
                toggleBar.setBackground(this.onDrawable);
                // Removing the progress drawable leaves the background image as the only on/off
                // indicator, with the thumb drawn over it.
                toggleBar.setProgressDrawable(null);
                toggleBar.setPadding(5, 2, 5, 6);
                toggleBar.setThumbOffset(10);
                String offPath = path + "setting/setting_switch_bg_off.png";
                file = new File(offPath);
                Bitmap offBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                this.offDrawable = new BitmapDrawable(getResources(), offBitmap);
                // The initial position reflects the stored flag: true puts the thumb at max with
                // the on image, and false puts it at 0 with the off image.
                if (RootActivityImpl.memberInfo.isNewsPublish()) {
                    toggleBar.setProgress(toggleBar.getMax());
                    toggleBar.setBackground(this.onDrawable);
                } else {
                    toggleBar.setProgress(0);
                    toggleBar.setBackground(this.offDrawable);
                }
                toggleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Bundle bundle = new Bundle();
                        // On release, the bar snaps to the nearer end. setMax is not called, so
                        // max is the SeekBar default of 100: a progress of 49 turns publishing
                        // off, and 50 or more turns it on. The change is reported as
                        // PUBLISH_UPDATE with NEWS_PUBLISH set to 0 or 1.
                        if (toggleBar.getProgress() < (toggleBar.getMax() / 2.0)) {
                            RootActivityImpl.memberInfo.setNewsPublish(false);
                            toggleBar.setProgress(0);
                            toggleBar.setBackground(offDrawable);
                            bundle.putInt("NEWS_PUBLISH", 0);
                        } else {
                            RootActivityImpl.memberInfo.setNewsPublish(true);
                            toggleBar.setProgress(toggleBar.getMax());
                            toggleBar.setBackground(onDrawable);
                            bundle.putInt("NEWS_PUBLISH", 1);
                        }
                        eventLogger.sendEvent(screenName, "PUBLISH_UPDATE", bundle);
                    }
                });
                // The switch takes the size of the scaled on-image. The off-image is not scaled,
                // so its bitmap can differ in size from the bar it fills.
                FrameLayout.LayoutParams toggleBarParams = new FrameLayout.LayoutParams(
                        onBitmap.getWidth(), onBitmap.getHeight());
                toggleBarParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                // With right gravity, the 25 × density right margin sets the switch's position;
                // the large left margin also counts toward the space the frame has for it.
                toggleBarParams.leftMargin = (int) (450 * density);
                toggleBarParams.rightMargin = (int) (25 * density);
                this.toggleBar.setLayoutParams(toggleBarParams);
                this.addView(this.toggleBar);
            }
        }
    }
}
