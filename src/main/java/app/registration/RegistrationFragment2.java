/*
 * Builds a two-page registration form entirely in code, checks it when a forward or skip button is
 * pressed, and then sends the member on to other screens through named navigation targets.
 * onCreate copies the attribute-config flags. onCreateView inflates the root layout and starts a
 * thread whose only job is to post showRegistrationView to the main thread. That method either
 * fills the user page (name, birthday, terms) or slides straight to the attribute page (card
 * numbers, gender, age or work, two configured properties, user name, favorites). The favoriteIds
 * list is shared by loadFavoriteIds, the favorites change listener, the table rows and validation,
 * and the registering flag stops a second submit from navigating twice. Other code reads the
 * entries through buildQueryParams, saveInputValues and getFavoriteIds, and onResume rereads a
 * stored registration flag that can reset the screen to its user page.
 */
package app.registration;

import app.model.AppConfig;
import app.model.ShopCategoryData;

import app.ui.FavoriteListView;
import app.ui.RegistrationBox;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.LinkMovementHelper;
import jp.gartador.yuzen.fragment.BirthdayPickerFragment;

import input.TextChangeWatcher;

/**
 * Runnable supplies the run method started from onCreateView, and LinkClickListener receives taps
 * on the links placed in the terms text of the user page.
 */
public class RegistrationFragment2 extends AbstractCommonFragment implements Runnable, LinkMovementHelper.LinkClickListener {
    /**
     * Fourth card-number box; created only when membership and account display are both on,
     * otherwise it stays null.
     */
    RegistrationBox membershipBox4;
    private final int placeholderId = -1;
    private final int placeholderIndex = -1;

    DisplayMetrics displayMetrics;

    /**
     * Public, so code outside this class can reach the birthday box; null until buildUserView runs
     * with birthday input enabled.
     */
    public RegistrationBox birthBox;
    ImageButton skipUserButton;

    /**
     * Set when a submit starts navigating; while it is true, further presses of the forward
     * buttons do nothing.
     */
    boolean registering = false;
    /**
     * These flags are copied from the attribute config in onCreate and decide which checks
     * attrNextListener runs, which button image is used and whether skip buttons and terms text
     * are built.
     */
    boolean attrEnabled = false;
    boolean registerRequired = false;
    boolean favoriteEnabled = false;
    boolean nextStep = false;
    /**
     * Read from shared preferences on each onResume; when true, the user page's forward button
     * uses userNextListener and no terms text or skip buttons are built.
     */
    boolean solvaRenRegistered = false;

/**
 * The attribute boxes stay null unless buildAttrView runs with attribute input enabled, and
 * nameBox stays null until buildUserView runs; the validators, buildQueryParams and
 * saveInputValues skip null boxes.
 */
RegistrationBox nameBox,genderBox,ageBox,propertyBox1,propertyBox2;
TableLayout favoriteTable;
/**
 * Only buildUserView sets this field; buildAttrView uses a local variable of the same name, so
 * resetRegistrationState changes only the user page's explanation.
 */
TextView registerExplainView = null;
TextView termsView = null;
RootActivityImpl activity;
    ImageButton userNextButton = null;
    ImageButton attrNextButton = null;
EditText userNameEdit;
RelativeLayout rootLayout,userLayout, attrLayout;
  LinearLayout attrContainer, userContainer;

RegistrationBox membershipBox1,membershipBox2,membershipBox3;
    /**
     * First set from the favorite setting bitmap in buildAttrView, then overwritten by each
     * CategoryRow.buildCell with the height of its cell bitmap.
     */
    int favoriteCellHeight = 0;
    /**
     * Favorite shop ids, filled from preferences by loadFavoriteIds and updated by
     * favoriteChangeListener; hasFavorites checks it and the favorite table picks its rows from
     * it.
     */
    ArrayList<Integer> favoriteIds = new ArrayList<>();
    /**
     * Non-null once the attribute page has started sliding in; slideInAttrView uses it so the
     * slide runs only once.
     */
    Animation slideAnimation = null;

    /**
     * A box counts as filled when its text is not the empty string; whitespace alone counts as
     * filled.
     */
    private boolean isFilled(TextView boxObj){
        String editString = boxObj.getText().toString(); // a TextView box holds a String, not an editable buffer
        return (editString != null && !editString.equals(""));
    }

    /**
     * Card boxes are required only with membership on: box 1 always, boxes 2 to 4 only when the
     * account is shown. Each attribute selector that was built must hold a chosen value, and
     * selectors that were never built are ignored. attrNextListener calls this only when
     * attributes are enabled and registration is required.
     */
    private boolean isUserInfoValid(){
        if(this.activity.isMembershipEnabled) {
            if (!isFilled(membershipBox1.getEditBox())) {
                return false;
            }

            if (this.activity.isAccountShown) {
                if (!isFilled(membershipBox2.getEditBox())) {
                    return false;
                }
                if (!isFilled(membershipBox3.getEditBox())) {
                    return false;
                }
                if (!isFilled(membershipBox4.getEditBox())) {
                    return false;
                }
            }
        }

        if(genderBox != null){
            if(!isFilled(genderBox.getTextBox())){
                return false;
            }
        }
        if(ageBox != null){
            if(!isFilled(ageBox.getTextBox())){
                return false;
            }
        }
        if(propertyBox1 != null){
            if(!isFilled(propertyBox1.getTextBox())){
                return false;
            }
        }
        if(propertyBox2 != null){
            if(!isFilled(propertyBox2.getTextBox())){
                return false;
            }
        }

        return true;
    }

    /**
     * True only when at least one favorite id is held; a null list counts as none.
     */
    private boolean hasFavorites(){
        if(favoriteIds==null || favoriteIds.size() == 0){
            return false;
        }
        return true;
    }

    /**
     * The name must be filled whenever the name box exists, whether or not it is visible.
     */
    private boolean isAttrValid(){
        if(nameBox != null){
            if(!isFilled(nameBox.getEditBox())){
                return false;
            }
        }
        if(birthBox != null){
            // A missing send date counts as valid; only an empty one fails
            if(birthBox.getSendDate() != null && birthBox.getSendDate().length() <= 0){
                return false;
            }
        }
        return true;
    }

    // 一覧表示のレイアウトを作成
    private TableLayout.LayoutParams createRowParams(int width, int height) {
        // Each favorite row gets full width and a fixed height of 50 px.
        return new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50);
    }

    /**
     * The user page comes first when name or birthday input is enabled; with neither, nothing on
     * it can be filled, so the attribute page is built and slid in at once.
     */
    private void showRegistrationView() {
        // Show registration view
        if(this.activity.isNameEnabled || this.activity.isBirthdayEnabled) {
            buildUserView();
        } else {
            slideInAttrView();
        }
    }

    /**
     * Builds the attribute page and plays the fragment_slide_left_enter animation on it. The page
     * swap happens only when the animation ends, so during the slide both pages are laid out.
     */
    private void slideInAttrView() {
        if(slideAnimation != null) {
            // Already slided in
            return;
        }

        // Kept hidden while its views are added, so the partly built page does not show before the
        // animation starts.
        attrLayout.setVisibility(View.INVISIBLE);
        buildAttrView();

        // Show slide
        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the slide the attribute page is shown and the user page is hidden but
                // keeps its layout space, because it is set INVISIBLE rather than GONE.
                attrLayout.setVisibility(View.VISIBLE);
                userLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        attrLayout.startAnimation(slideAnimation);
    }

    /**
     * Adds the attribute-page views to attrContainer from top to bottom: card input, explanation,
     * gender, age or work, the two property boxes, the user name row, favorites, then the forward
     * button and an optional skip button. attrNextButton is created near the end and doubles as
     * the built marker, so a second call adds nothing.
     */
    private void buildAttrView() {
        if(attrNextButton != null) {
            // Already built
            return;
        }

        // Looked up again because this method can run without buildUserView ever having run;
        // onCreateView already stored the same view.
        attrContainer = (LinearLayout) rootLayout.findViewById(R.id.registrationAttrView);
        attrContainer.setBackgroundColor(Color.rgb(242, 240, 235));
        // The whole input section is skipped when attribute input is off, but the favorites
        // section and the forward button below are still built.
        if(this.activity.isAttributeInputEnabled) {
            // Card field
            if(this.activity.isMembershipEnabled) {
                String cardPlaceholder = getContext().getResources().getString(R.string.member_cardnumber_hint);
                if (this.activity.isAccountShown) {
                    // Draw card image over
                    Bitmap cardBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() +"install/install_user_card-4.png").getAbsolutePath());
                    // getScrollY() is used in this class as a scale factor for bitmaps and text,
                    // and 1 means an asset keeps its stored size. For example, at 1.5 a 400 by 250
                    // card becomes 600 by 375.
                    if(this.activity.getScrollY() != 1) {
                        cardBitmap = CommonMethod.scaleBitmap(cardBitmap,cardBitmap.getWidth()*this.activity.getScrollY(), cardBitmap.getHeight() * this.activity.getScrollY());
                    }
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), cardBitmap);
                    LinearLayout cardImgLayout = new LinearLayout(getContext());
                    // The scaled card size becomes the layout size and the bitmap becomes its
                    // background, so the number boxes added into this layout are drawn over the
                    // card picture.
                    LinearLayout.LayoutParams cardLaypara = new LinearLayout.LayoutParams(cardBitmap.getWidth(), cardBitmap.getHeight());
                    // The card sits 7 % of getZoomLevel below the view above it, for example
                    // (int)75.6 = 75 px at 1080.
                    cardLaypara.topMargin = (int)(0.07 * this.activity.getZoomLevel());
                    cardImgLayout.setBackground(drawable);
                    cardImgLayout.setLayoutParams(cardLaypara);

                    LinearLayout cardRegisterBoxLayout = new LinearLayout(getContext());
                    cardRegisterBoxLayout.setOrientation(LinearLayout.VERTICAL);
                    // The box column is getZoomLevel pixels wide, and its top margin is a fraction
                    // of the same value that places the boxes on the card. The fraction is 0.19
                    // for 720, 768, 1080 and 1440 to 1600, and 0.18 otherwise. That gives
                    // (int)205.2 = 205 px at 1080 and 216 px at 1200.
                    LinearLayout.LayoutParams cardRegisterBoxLayoutParams = new LinearLayout.LayoutParams((int)this.activity.getZoomLevel(), LinearLayout.LayoutParams.WRAP_CONTENT);
                    cardRegisterBoxLayoutParams.topMargin = (int)(this.activity.getZoomLevel() * 0.18);
                    if(this.activity.getZoomLevel() == 720 || this.activity.getZoomLevel() == 768 || this.activity.getZoomLevel() == 1080) {

                        cardRegisterBoxLayoutParams.topMargin = (int) (this.activity.getZoomLevel() * 0.19);
                    }
                    else if(this.activity.getZoomLevel() >= 1440 && this.activity.getZoomLevel() <= 1600){
                        cardRegisterBoxLayoutParams.topMargin = (int)((this.activity.getZoomLevel() * 0.19));
                    }
                    cardRegisterBoxLayout.setLayoutParams(cardRegisterBoxLayoutParams);
                    // There is one box per part of the membership number, each prefilled from
                    // userInfo. None carries a tag label, and all use the account layout passed as
                    // true.
                    membershipBox1 = createMembershipBox(null, cardPlaceholder, RootActivityImpl.userInfo.getMembershipNo1(), true);
                    cardRegisterBoxLayout.addView(membershipBox1);
                    membershipBox2 = createMembershipBox(null, cardPlaceholder, RootActivityImpl.userInfo.getMembershipNo2(), true);
                    cardRegisterBoxLayout.addView(membershipBox2);
                    membershipBox3 = createMembershipBox(null, cardPlaceholder, RootActivityImpl.userInfo.getMembershipNo3(), true);
                    cardRegisterBoxLayout.addView(membershipBox3);
                    membershipBox4 = createMembershipBox(null, cardPlaceholder, RootActivityImpl.userInfo.getMembershipNo4(), true);
                    cardRegisterBoxLayout.addView(membershipBox4);
                    cardImgLayout.addView(cardRegisterBoxLayout);

                    attrContainer.addView(cardImgLayout);

                }
                else {

                    // Without account display, a title image, a card label, the card hint text and
                    // a single card box are shown instead of the card picture.
                    String cardImgPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon()+"install/install_attribute_title.png";

                    Bitmap cacheBitmap = DensityImageLoader.loadBitmap(new File(cardImgPath).getAbsolutePath());
                    if (this.activity.getScrollY() != 1.0F) {
                        cacheBitmap = CommonMethod.scaleBitmap(cacheBitmap, cacheBitmap.getWidth() * this.activity.getScrollY(), cacheBitmap.getHeight() * this.activity.getScrollY());
                    }

                    ImageView titleView = new ImageView(getActivity());
                    titleView.setImageBitmap(cacheBitmap);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    titleView.setLayoutParams(titleParams);
                    attrContainer.addView(titleView);

                    String cardTag = getResources().getString(R.string.registration_card_tag);
                    TextView cardTagView = new TextView(getContext());
                    cardTagView.setTypeface(null, Typeface.BOLD);
                    cardTagView.setTextColor(Color.rgb(63, 63, 63));
                    cardTagView.setTextSize(14);
                    cardTagView.setText(cardTag);
                    int cardTagMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                    int cardTagMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
                    int cardTagMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
                    LinearLayout.LayoutParams nameLayparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    nameLayparam.topMargin = cardTagMarginTop;
                    nameLayparam.leftMargin = cardTagMarginLeft;
                    nameLayparam.rightMargin = cardTagMarginRight;
                    cardTagView.setLayoutParams(nameLayparam);
                    attrContainer.addView(cardTagView);

                    // Description
                    showMembershipHint();

                    // Card EditText
                    // Display card if available
                    membershipBox1 = createMembershipBox(cardTag, cardPlaceholder , RootActivityImpl.userInfo.getCardNumber(),false);
                    // The single box is prefilled from userInfo's card number, not from the split
                    // membership parts.
                    attrContainer.addView(membershipBox1);
                }
            }

            // Registration explanation
            float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
            // applyDimension with pixel units returns the value unchanged, so letters get 0.02 em
            // of spacing and lines a 1.1 multiplier. The text size follows the scale factor, for
            // example 12 at 1.5 gives 18 sp, while showMembershipHint keeps its text at a fixed
            // 12.
            float lineSpacingMultiplier = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
            String registerExplain = getResources().getString(R.string.registration_register_explain);
            TextView registerExplainView = new TextView(getContext());
            registerExplainView.setTypeface(null, Typeface.BOLD);
            registerExplainView.setLetterSpacing(letterSpacing);
            registerExplainView.setLineSpacing(0, lineSpacingMultiplier);
            registerExplainView.setTextColor(Color.rgb(95, 95, 95));
            registerExplainView.setTextSize(12 * this.activity.getScrollY());
            registerExplainView.setText(registerExplain);
            int registerViewMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
            int registerViewMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int registerViewMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int registerViewMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
            LinearLayout.LayoutParams registerViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            registerViewParams.topMargin = registerViewMarginTop;
            registerViewParams.leftMargin = registerViewMarginLeft;
            registerViewParams.rightMargin = registerViewMarginRight;
            registerViewParams.bottomMargin = registerViewMarginBottom;
            registerExplainView.setLayoutParams(registerViewParams);
            attrContainer.addView(registerExplainView);

            // Gender field
            ArrayList<String> genderItems = new ArrayList<>();
            // All the selector boxes share one dialog title, and each list is copied from a
            // string-array resource.
            String title = getResources().getString(R.string.dialog_attribute_title);
            String boxTag = getResources().getString(R.string.registration_gender_tag);
            String[] array_gender = getResources().getStringArray(R.array.array_gender_attr);
            for(String item : array_gender){
                genderItems.add(item);
            }
            // Built as a text box and then turned into a selector by setupSpinner, so the chosen
            // item appears in getTextBox, which the validators and buildQueryParams read.
            genderBox = new RegistrationBox(getActivity());
            genderBox.buildBoxOfType(boxTag,"", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX,false);
            genderBox.setupSpinner(title, genderItems);
            attrContainer.addView(genderBox);

            // Age field
            ArrayList<String> ageItems = new ArrayList<>();
            // With isArbeitApp set and language "ja", the age box offers the work list instead of age
            // ranges. buildQueryParams then sends it as "jobs" instead of "age".
            String locale = AppPreferences.getInstance(this.activity).getLanguage(this.activity.appId);
            if(this.activity.isArbeitApp && locale.equals("ja"))
            {
                String[] array_gender1 = getResources().getStringArray(R.array.array_work);
                for(String item:array_gender1){
                    ageItems.add(item);
                }
            }
            else
            {
                String[] array_age = getResources().getStringArray(R.array.array_age_attr);
                for(String item:array_age){
                    ageItems.add(item);
                }
            }
            // Age field
            boxTag = getResources().getString(R.string.registration_age_tag);
            // The same tag and box are used whichever list filled ageItems.
            ageBox = new RegistrationBox(getActivity());
            ageBox.buildBoxOfType(boxTag, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            ageBox.setupSpinner(title, ageItems);
            attrContainer.addView(ageBox);

            // Property field 1
            String property1EntryValue = RootActivityImpl.attributeConfig.getProperty1Value();
            propertyBox1 = new RegistrationBox(getActivity());
            propertyBox1.buildBoxOfType(property1EntryValue, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            // A null options list from the config gives an empty selector, so that property can
            // never be filled; when registration is required, isUserInfoValid then fails for it.
            ArrayList<String> property1Items = (RootActivityImpl.attributeConfig.getProperty1Options() != null) ? RootActivityImpl.attributeConfig.getProperty1Options(): new ArrayList<>();
            propertyBox1.setupSpinner(title, property1Items);

            attrContainer.addView(propertyBox1);

            // Property field 2
            String property2EntryValue = RootActivityImpl.attributeConfig.getProperty2Value();
            propertyBox2 = new RegistrationBox(getActivity());
            propertyBox2.buildBoxOfType(property2EntryValue, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            ArrayList<String> property2Items = (RootActivityImpl.attributeConfig.getProperty2Options() != null) ? RootActivityImpl.attributeConfig.getProperty2Options(): new ArrayList<>();
            propertyBox2.setupSpinner(title, property2Items);
            attrContainer.addView(propertyBox2);

            // The user name row exists only when userNameShown is set; otherwise userNameEdit
            // stays null, and attrNextListener calls saveUserNameInput only under the same
            // setting.
            if (RootActivityImpl.appSetting.userNameShown) {
                LinearLayout userNameLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams unlparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                userNameLayout.setLayoutParams(unlparams);
                userNameLayout.setOrientation(LinearLayout.VERTICAL);
                // Add background image
                String imageCellBg = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_history_cell.png";
                // The row background is a common asset scaled by createRowParamsBitmap, and its
                // height sets the height of both the label and the edit field laid over it.
                Bitmap cellBgBitmap = DensityImageLoader.loadBitmap(new File(imageCellBg).getAbsolutePath());
                cellBgBitmap = createRowParamsBitmap(cellBgBitmap);
                FrameLayout pickerBackgroundLayout = new FrameLayout(getActivity());
                LinearLayout.LayoutParams pclayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                pickerBackgroundLayout.setLayoutParams(pclayout);
                pickerBackgroundLayout.setBackground(new BitmapDrawable(getResources(), cellBgBitmap));
                TextView r_text = new TextView(getActivity());
                int dp = 16;
                float scaled = dp * this.activity.getScrollY();
                // The label size is the base of 16 times the scale factor divided by baseScale,
                // for example 16 × 1.5 / 2 = 12 sp, while the edit field below uses the undivided
                // 24 sp.
                float adjust = scaled / this.activity.baseScale;
                r_text.setTextSize(adjust);
                r_text.setTextColor(Color.rgb(187, 187, 187));
                r_text.setTypeface(Typeface.DEFAULT_BOLD);
                r_text.setText(RootActivityImpl.appSetting.getUsernameDisplay());
                r_text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams usrText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellBgBitmap.getHeight());
                // The label starts 4 % of getZoomLevel from the left (43 px at 1080), and the edit
                // field's right padding uses the same amount, so label and value sit at opposite
                // ends of one row.
                usrText.leftMargin = (int) (0.04 * this.activity.getZoomLevel());
                usrText.gravity = Gravity.START;
                r_text.setLayoutParams(usrText);
                pickerBackgroundLayout.addView(r_text);
                String userNotSelected = getResources().getString(R.string.username_not_selected);
                // The edit field shares the background frame with the label. It takes one
                // right-aligned line of plain text and shows the not-selected hint until a name is
                // typed.
                userNameEdit = new EditText(getActivity());
                userNameEdit.setBackground(null);
                userNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                userNameEdit.setTextSize(scaled);
                userNameEdit.setHint(userNotSelected);
                userNameEdit.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                userNameEdit.setLines(1);
                userNameEdit.setPadding(0, 0, (int) (0.04 * this.activity.getZoomLevel()), 0);
                FrameLayout.LayoutParams usrEdit = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellBgBitmap.getHeight());
                usrEdit.gravity = Gravity.END;
                userNameEdit.setLayoutParams(usrEdit);
                pickerBackgroundLayout.addView(userNameEdit);
                userNameLayout.addView(pickerBackgroundLayout);
                attrContainer.addView(userNameLayout);
            }
        }

        // Favorites are shown whenever the config enables them, regardless of attribute input.
        // They appear either as a table of saved categories with a setting button or as a
        // FavoriteListView that reports each change back.
        if(RootActivityImpl.attributeConfig.isFavoriteEnabled()){
            // In table mode, favorites are edited on another screen and only listed here; in the
            // other mode, an editable list is embedded.
            if (RootActivityImpl.attributeConfig.useFavoriteTable()) {
                ImageView favTitleView = new ImageView(getActivity());
                String locale_attr = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon();
                String favTitleImageURL = locale_attr + "install/install_attribute_favtitle.png";
                // Get favorite title image
                Bitmap favTitleBitmap = DensityImageLoader.loadBitmap(new File(favTitleImageURL).getAbsolutePath());

                if(this.activity.getScrollY() != 1){
                    favTitleBitmap = CommonMethod.scaleBitmap(favTitleBitmap, favTitleBitmap.getWidth()*this.activity.getScrollY(),favTitleBitmap.getHeight()*this.activity.getScrollY());
                }

                favTitleView.setImageBitmap(favTitleBitmap);
                int favTitleMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                int favTitleMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);

                FrameLayout.LayoutParams favTitleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                favTitleParams.gravity = Gravity.TOP | Gravity.LEFT;
                favTitleParams.topMargin = favTitleMarginTop;
                favTitleParams.bottomMargin = favTitleMarginBottom;
                favTitleView.setLayoutParams(favTitleParams);
                attrContainer.addView(favTitleView);

                // Favorite setting button
                final ImageView favSettingsButton = new ImageView(getActivity());
                String moveFavotiteButtonAssets = AppPreferences.getInstance(this.activity).getUrlCommon()+ "multi/multi_setting.png";

                Bitmap settingBitmap = DensityImageLoader.loadBitmap(new File(moveFavotiteButtonAssets).getAbsolutePath());
                // The setting bitmap is scaled, and its height times the scale factor once more
                // becomes favoriteCellHeight. At 1.5, a 40 px asset becomes 60 px and then 90.
                if(this.activity.getScrollY() != 1) {
                    settingBitmap = CommonMethod.scaleBitmap(settingBitmap, settingBitmap.getWidth()*this.activity.getScrollY(), settingBitmap.getHeight()*this.activity.getScrollY());
                }

                // Get heights for adjusting list
                favoriteCellHeight = (int) (settingBitmap.getHeight() * this.activity.getScrollY());
                favSettingsButton.setImageBitmap(settingBitmap);

                LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                settingsParams.topMargin = (int)(this.activity.getZoomLevel() * 0.035);
                favSettingsButton.setLayoutParams(settingsParams);
                attrContainer.addView(favSettingsButton);

                // Add line to bottom of setting button
                Bitmap lineBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon()+ "common/common_line.png").getAbsolutePath());
                if(this.activity.getScrollY() != 1) {
                    lineBitmap = CommonMethod.scaleBitmap(lineBitmap, this.activity.getZoomLevel(),lineBitmap.getHeight()*this.activity.getScrollY());
                }

                ImageView lineView = new ImageView(getActivity());
                lineView.setImageBitmap(lineBitmap);
                lineView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The divider is stretched to full width and drawn 3 px times the scale factor
                // high, for example (int)4.5 = 4 px at 1.5.
                FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(3*this.activity.getScrollY()));
                lineParams.gravity = Gravity.TOP | Gravity.LEFT;
                lineView.setLayoutParams(lineParams);
                attrContainer.addView(lineView);

                // When pushing setting button
                favSettingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the category screen with memberToShop set; favorites chosen there
                        // are read back when this fragment resumes, through loadFavoriteIds and
                        // refreshFavoriteList in onResume.
                        Bundle args = new Bundle();
                        args.putBoolean("memberToShop", true);

                        activity.navigateTo(screenTag, "move_category", args);
                    }
                });
                // Ids are loaded from preferences before the table is filled, so its rows match
                // the saved favorites.
                loadFavoriteIds();
                Bitmap bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png").getAbsolutePath());
                if(this.activity.getScrollY() != 1) {
                    CommonMethod.scaleBitmap(bmp, bmp.getWidth()*this.activity.getScrollY(), bmp.getHeight()* this.activity.getScrollY());
                }

                // Draw items for favorite table
                ArrayList<ShopCategoryData> cats = RootActivityImpl.shopData.getCategories();

                favoriteTable = new TableLayout(getActivity());
                // Rows follow the order of the shop categories, not the order of the saved ids.
                // buildCell gets the category index i and reads the same list, and a saved id with
                // no matching category produces no row.
                for (int i = 0 ; i < cats.size() ; i++) {
                    if(this.favoriteIds!=null && this.favoriteIds.contains(cats.get(i).getId())){
                        CategoryRow row = new CategoryRow(getActivity());
                        favoriteTable.addView(row.buildCell(i), createRowParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                    }
                }
                FrameLayout.LayoutParams tableParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                tableParam.gravity = Gravity.TOP ;
                favoriteTable.setLayoutParams(tableParam);

                attrContainer.addView(favoriteTable);

            }
            else {
                // In list mode, the FavoriteListView handles selection itself and reports each
                // change to favoriteChangeListener, which keeps favoriteIds current for
                // hasFavorites.
                FavoriteListView favoriteList = new FavoriteListView(getActivity());
                favoriteList.buildList(this.activity, true);
                favoriteList.setOnFavoriteChangeFrameCallbackListener(this.favoriteChangeListener);
                // The list is getZoomLevel wide, and its height is its contentHeight plus an
                // amount chosen by screen width: 70 px for 1440 to 1600, 50 px for exactly 1080
                // and 100 px otherwise. For example, a contentHeight of 600 on a 1080-wide screen
                // becomes 650.
                LinearLayout.LayoutParams favoriteListParams = new LinearLayout.LayoutParams((int)this.activity.getZoomLevel(), favoriteList.contentHeight);
                if(this.displayMetrics.widthPixels >= 1440 && displayMetrics.widthPixels <= 1600) {
                    favoriteListParams = new LinearLayout.LayoutParams((int)this.activity.getZoomLevel(), favoriteList.contentHeight + 70);
                }
               else if(this.displayMetrics.widthPixels == 1080) {
                    favoriteListParams = new LinearLayout.LayoutParams((int)this.activity.getZoomLevel(), favoriteList.contentHeight + 50);
                }
               else {
                    favoriteListParams = new LinearLayout.LayoutParams((int)this.activity.getZoomLevel(), favoriteList.contentHeight + 100);
                }
                favoriteList.setLayoutParams(favoriteListParams);
                attrContainer.addView(favoriteList);
            }
        }

        // Created only now, so the check at the top of this method treats the page as built only
        // once everything above has been added.
        attrNextButton = new ImageButton(getActivity());
        attrNextButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        attrNextButton.setTag("AttrRegist");

        // Update text in image depending on case
        String nextBtnPath = nextStep? "install/btn_next.png" : "install/btn_start.png";
        // With nextStep on, the forward button shows the next image, otherwise the start image; it
        // runs attrNextListener either way. The image is used as stored at a factor of exactly 1.0
        // and scaled otherwise.
        String nextBtnImage = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + nextBtnPath;
        Bitmap nextBtnBitmap = DensityImageLoader.loadBitmap(new File(nextBtnImage).getAbsolutePath());
        Bitmap updated = (this.activity.getScrollY() == 1.0f) ? nextBtnBitmap: CommonMethod.scaleBitmap(nextBtnBitmap, nextBtnBitmap.getWidth()*this.activity.getScrollY(), nextBtnBitmap.getHeight()*this.activity.getScrollY());
        attrNextButton.setImageBitmap(updated);
        attrNextButton.setBackground(null);
        int attrNextButtonMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        int attrNextButtonMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        LinearLayout.LayoutParams attrNextButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        attrNextButtonParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        attrNextButtonParams.topMargin = attrNextButtonMarginTop;
        attrNextButtonParams.leftMargin = 0;
        attrNextButtonParams.bottomMargin = attrNextButtonMarginBottom;
        attrNextButton.setLayoutParams(attrNextButtonParams);

        attrNextButton.setOnClickListener(attrNextListener);
        attrContainer.addView(attrNextButton);
        // A skip button is added only when nextStep is on and solvaRenRegistered is off. It is
        // placed in the attribute relative layout below attrContainer and pinned to the bottom. It
        // runs attrNextListener, so skipping passes the same checks as the forward button.
        if(nextStep) {
            if(!solvaRenRegistered) {
                RelativeLayout attrRelLayout = (RelativeLayout) rootLayout.findViewById(R.id.attrView);
                String skipAssetUrlEntryFP = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "orix/entry-skip.png";
                Bitmap skipConfirmBitmap = DensityImageLoader.loadBitmap(new File(skipAssetUrlEntryFP).getAbsolutePath());
                if (this.activity.getScrollY() != 1.0f) {
                    skipConfirmBitmap = CommonMethod.scaleBitmap(skipConfirmBitmap, skipConfirmBitmap.getWidth() * this.activity.getScrollY(), skipConfirmBitmap.getHeight() * this.activity.getScrollY());
                }
                ImageButton skipButton = new ImageButton(getActivity());
                skipButton.setBackground(null);
                skipButton.setImageBitmap(skipConfirmBitmap);

                RelativeLayout.LayoutParams skipButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (skipConfirmBitmap.getHeight()*this.activity.getScrollY()));
                skipButtonParams.addRule(RelativeLayout.BELOW, attrContainer.getId());
                skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                skipButton.setLayoutParams(skipButtonParams);
                skipButton.setOnClickListener(attrNextListener);
                attrRelLayout.addView(skipButton);
            }
        }
    }

    /**
     * Adds the card explanation below the card label. It is used only for the single-box card
     * layout, and its text size stays at 12 whatever the scale factor.
     */
    private void showMembershipHint() {
        // Card explanation
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        float lineSpacingMultiplier = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        String registerExplain = getResources().getString(R.string.registration_card_explain);
        TextView registerExplainView = new TextView(getContext());
        registerExplainView.setTypeface(null, Typeface.BOLD);
        registerExplainView.setLetterSpacing(letterSpacing);
        registerExplainView.setLineSpacing(0, lineSpacingMultiplier);
        registerExplainView.setTextColor(Color.rgb(95, 95, 95));
        registerExplainView.setTextSize(12);
        registerExplainView.setText(registerExplain);
        int registerViewMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        int registerViewMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int registerViewMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int registerViewMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        LinearLayout.LayoutParams registerViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        registerViewParams.topMargin = registerViewMarginTop;
        registerViewParams.leftMargin = registerViewMarginLeft;
        registerViewParams.rightMargin = registerViewMarginRight;
        registerViewParams.bottomMargin = registerViewMarginBottom;
        registerExplainView.setLayoutParams(registerViewParams);
        attrContainer.addView(registerExplainView);
    }

    /**
     * Scales a bitmap by the scale factor, or returns it unchanged when the factor is exactly 1.
     */
    private Bitmap createRowParamsBitmap(Bitmap bitmap) {
        return (this.activity.getScrollY() == 1.0f) ? bitmap: CommonMethod.scaleBitmap(bitmap, bitmap.getWidth()*this.activity.getScrollY(), bitmap.getHeight()*this.activity.getScrollY());
    }

    /**
     * Percent-encodes a value as UTF-8 for the query built by buildQueryParams, so a space becomes
     * "+" and non-ASCII text becomes %XX bytes. The fallback to the raw value could only apply if
     * UTF-8 were unsupported, and Java platforms are required to support it.
     */
    private String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Builds one numeric card box: digit input, bold text at hint size when empty and large text
     * when prefilled. The tag may be null, as in the four-part layout.
     */
    private RegistrationBox createMembershipBox(String Boxtag, String placeHolder, String editText, boolean isAccounts) {
        RegistrationBox tempMembershipBox = new RegistrationBox(getContext());
        tempMembershipBox.buildBox(Boxtag, placeHolder, isAccounts);
        tempMembershipBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        tempMembershipBox.getEditBox().setHintTextColor(Color.rgb(150, 150, 150));
        // The 20-character cap is set before the prefill below, and setText runs through the
        // filters, so a longer stored number is also cut to 20 characters.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(20);

        tempMembershipBox.getEditBox().setFilters(FilterArray);

        tempMembershipBox.getEditBox().setTypeface(null, Typeface.BOLD);
        if (editText != null && editText.length() > 0) {
            tempMembershipBox.getEditBox().setText(editText);
            // Prefilled numbers start large, for example 32 × 1.3 = 41.6, cut to 41. Empty boxes
            // use 14 × 1.3 = 18.2, cut to 18.
            tempMembershipBox.getEditBox().setTextSize((int)(32 * this.activity.getScrollY()));
        } else {
            tempMembershipBox.getEditBox().setTextSize((int)(14 * this.activity.getScrollY()));
        }

        FrameLayout.LayoutParams cardBoxLayoutParm = new FrameLayout.LayoutParams((int)(0.77 * this.activity.getZoomLevel()), FrameLayout.LayoutParams.WRAP_CONTENT);
        cardBoxLayoutParm.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        tempMembershipBox.getEditBox().setLayoutParams(cardBoxLayoutParm);
        // On every edit, the whole text is saved through setCardNumber3 under the app id,
        // whichever box this is, and the size and font switch between the filled style and the
        // empty style.
        tempMembershipBox.getEditBox().addTextChangedListener(new TextChangeWatcher(getActivity(), tempMembershipBox.getEditBox()) {
            @Override
            public void afterTextChanged(View v, Editable s) {
                EditText txt = (EditText) v;
                String value;
                value = ((SpannableStringBuilder) txt.getText()).toString();
                // This also runs for empty text, so clearing a box stores an empty string.
                AppPreferences.getInstance(RegistrationFragment2.this.activity.getApplicationContext()).setCardNumber3(RegistrationFragment2.this.activity.appId, value);
                // Non-empty text switches to the font loaded from the app assets at the large
                // size; an empty box goes back to the bold default at hint size.
                if (value != null && !value.equals("")) {
                    txt.setTextSize((int)(32 * RegistrationFragment2.this.activity.getScrollY()));
                    txt.setTypeface(Typeface.createFromAsset(RegistrationFragment2.this.getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
                } else {
                    txt.setTextSize((int)(14 * RegistrationFragment2.this.activity.getScrollY()));
                    txt.setTypeface(null, Typeface.BOLD);
                }

            }
        });
        return tempMembershipBox;
    }

    /**
     * Fills the user page from top to bottom: title image, explanation, name label and box, note,
     * birthday, terms text, forward button, then an optional skip button. Unlike buildAttrView it
     * has no built check, and it relies on showRegistrationView being called once per root layout.
     */
    private void buildUserView() {
        userContainer = (LinearLayout) rootLayout.findViewById(R.id.registrationUserView);
        int topUnit = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics()));
        float scaleRate = this.activity.getScrollY();
        float logScale = this.activity.baseScale;

        // The title image path is built from the common URL preference, and the image is then
        // scaled like every other asset here.
        String locale = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon();
        String titleImagePath = locale + "install/install_attribute_title.png";
        Bitmap cacheTitleBitmap = DensityImageLoader.loadBitmap(new File(titleImagePath).getAbsolutePath());

        if(this.activity.getScrollY() != 1) {
            cacheTitleBitmap = CommonMethod.scaleBitmap(cacheTitleBitmap, cacheTitleBitmap.getWidth()*this.activity.getScrollY(), cacheTitleBitmap.getHeight()* this.activity.getScrollY());
        }

        ImageView titleView = new ImageView(getActivity());
        titleView.setImageBitmap(cacheTitleBitmap);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleParams);
        userContainer.addView(titleView);

        // Registration explanation
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        float lineSpacingMultiplier = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        String registerExplain = getResources().getString(R.string.registration_register_explain);
        if(solvaRenRegistered) {
            registerExplain = getResources().getString(R.string.registration_register_explain);
        }
        // Kept in the field so resetRegistrationState can later replace the text with the
        // forced-registration explanation.
        registerExplainView = new TextView(getContext());
        registerExplainView.setTypeface(null, Typeface.BOLD);
        registerExplainView.setLetterSpacing(letterSpacing);
        registerExplainView.setLineSpacing(0, lineSpacingMultiplier);
        registerExplainView.setTextColor(Color.rgb(95, 95, 95));
        registerExplainView.setTextSize((int) (12 * this.activity.getScrollY()));
        registerExplainView.setText(registerExplain);
        int registerViewMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        int registerViewMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int registerViewMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        LinearLayout.LayoutParams registerViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        registerViewParams.topMargin = registerViewMarginTop;
        registerViewParams.leftMargin = registerViewMarginLeft;
        registerViewParams.rightMargin = registerViewMarginRight;
        registerExplainView.setLayoutParams(registerViewParams);
        userContainer.addView(registerExplainView);

        // User name field
        String nameTag = getResources().getString(R.string.registration_name_tag);
        TextView nameTagView = new TextView(getContext());
        nameTagView.setTypeface(null, Typeface.BOLD);
        nameTagView.setTextColor(Color.rgb(63, 63, 63));
        nameTagView.setTextSize((int) (14 * this.activity.getScrollY()));
        nameTagView.setText(nameTag);
        int nameViewMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int nameViewMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int nameViewMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        LinearLayout.LayoutParams nameLayparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameLayparam.topMargin = nameViewMarginTop;
        nameLayparam.leftMargin = nameViewMarginLeft;
        nameLayparam.bottomMargin = nameViewMarginBottom;
        nameTagView.setLayoutParams(nameLayparam);
        userContainer.addView(nameTagView);

        // The name label and box are always created and then hidden with GONE when name input is
        // off, so nameBox is non-null whenever this page has been built.
        if (this.activity.isNameEnabled == false) {
            nameTagView.setVisibility(View.GONE);
        } else {
            nameTagView.setVisibility(View.VISIBLE);
        }
        String placeholder = getResources().getString(R.string.registration_name_placeholder);
        nameBox = new RegistrationBox(getActivity());
        nameBox.buildEditBox(placeholder,"");
        nameBox.getEditBox().setTextSize((int) (30 * this.activity.getScrollY()));
        userContainer.addView(nameBox);

        if (this.activity.isNameEnabled == false) {
            nameBox.setVisibility(View.GONE);
        }else{
            nameBox.setVisibility(View.VISIBLE);
            TextView registerNoteView = new TextView(getActivity());
            registerNoteView.setTextSize(11 * this.activity.getScrollY());
            registerNoteView.setTextColor(Color.rgb(95, 95, 95));
            registerNoteView.setText(getResources().getString(R.string.register_note));
            // setLineSpacing takes an added amount and a multiplier, so each line is 0.4 of its
            // normal height plus the full text size in pixels.
            registerNoteView.setLineSpacing(registerNoteView.getTextSize(), 0.4f);
            int registerNoteMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int registerNoteMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int registerNoteMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int registerNoteMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
            FrameLayout.LayoutParams registerNoteLayout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            registerNoteLayout.topMargin = registerNoteMarginTop;
            registerNoteLayout.leftMargin = registerNoteMarginLeft;
            registerNoteLayout.rightMargin = registerNoteMarginRight;
            registerNoteLayout.bottomMargin = registerNoteMarginBottom;
            registerNoteView.setLayoutParams(registerNoteLayout);
            userContainer.addView(registerNoteView);
        }

        // Birthday field
        if (this.activity.isBirthdayEnabled) {

            String birthTag = getResources().getString(R.string.registration_birth_tag);
            TextView birthTagView = new TextView(getContext());
            birthTagView.setTypeface(null, Typeface.BOLD);
            birthTagView.setTextColor(Color.rgb(63, 63, 63));
            birthTagView.setTextSize(14 * this.activity.getScrollY());
            birthTagView.setText(birthTag);
            int birthTagViewMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
            int birthTagViewMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int birthTagViewMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            LinearLayout.LayoutParams birthTageLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The birthday label gets its own 20 dp top margin only when the name is hidden;
            // otherwise the note above already ends with a 30 dp bottom margin.
            if (this.activity.isNameEnabled == false) {
                birthTageLayParams.topMargin = birthTagViewMarginTop;
            }
            birthTageLayParams.leftMargin = birthTagViewMarginLeft;
            birthTageLayParams.bottomMargin = birthTagViewMarginBottom;
            birthTagView.setLayoutParams(birthTageLayParams);
            userContainer.addView(birthTagView);

            String placeHolder = getResources().getString(R.string.registration_birth_placeholder);
            // A date box; its getSendDate value is what isAttrValid, buildQueryParams and
            // saveInputValues read.
            birthBox = new RegistrationBox(getActivity());
            birthBox.buildBoxOfType(placeHolder, "", RegistrationBox.BoxType.REGISTRATIONBOX_DATEBOX, false);
            birthBox.getTextBox().setTextSize(30 * this.activity.getScrollY());
            String savedBirthdayDate = RootActivityImpl.userInfo.getBirthday();
            // Only an empty saved birthday makes the box open BirthdayPickerFragment on tap. A
            // saved birthday is shown as set text and the box gets no click handler. equals is
            // called on the stored value, so getBirthday must not return null here.
            if(savedBirthdayDate.equals("")){
                birthBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        BirthdayPickerFragment.newInstance().show(ft, "Tag");
                    }
                });
            }
            else{
                birthBox.setDateText(savedBirthdayDate);
            }
            userContainer.addView(this.birthBox);
        }
        // The terms text is shown only with nextStep on and solvaRenRegistered off, and
        // resetRegistrationState hides it again.
        if(nextStep && !solvaRenRegistered) {
            String fullTermsAndConds = getActivity().getResources().getString(R.string.future_pay_privacy_explain);
            String termsLinkTag = getActivity().getResources().getString(R.string.future_pay_terms_linktag);
            String privacyLinkTag = getActivity().getResources().getString(R.string.future_pay_privacy_linktag);
            String termsURL = RootActivityImpl.appSetting.getTermsUrl();
            String policyURL = RootActivityImpl.appSetting.getPrivacyUrl();
            // Every occurrence of each link tag in the text is wrapped in an anchor to the
            // configured terms or privacy address, and Html.fromHtml with flag 0 turns the anchors
            // into link spans.
            fullTermsAndConds = fullTermsAndConds.replace(termsLinkTag, "<a href=\"" + termsURL + "\">" + termsLinkTag + "</a>")
                    .replace(privacyLinkTag, "<a href=\"" + policyURL + "\">" + privacyLinkTag + "</a>");

            termsView = new TextView(getActivity());
            termsView.setTextColor(Color.rgb(95, 95, 95));
            termsView.setLinkTextColor(Color.rgb(95, 95, 95));
            // The shared LinkMovementHelper makes the spans tappable and reports taps to
            // onLinkClicked on this fragment.
            LinkMovementHelper linkHelper = (LinkMovementHelper) LinkMovementHelper.getInstance();
            linkHelper.setLinkClickListener(this);
            termsView.setMovementMethod(linkHelper);
            termsView.setText(Html.fromHtml(fullTermsAndConds, 0));
            userContainer.addView(termsView);
        }
        userNextButton = new ImageButton(getActivity());
        userNextButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String startImageAssetURL;
        // With registration required and contact info not yet completed, the button shows the next
        // image; otherwise it shows the start image and gets the UserRegist tag.
        if(this.registerRequired && !RootActivityImpl.contactInfo.isContactCompleted()) {
            startImageAssetURL = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "install/btn_next.png";
        } else {
            startImageAssetURL = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png";
            userNextButton.setTag("UserRegist");
        }
        Bitmap userNextBtnBitmap = DensityImageLoader.loadBitmap(new File(startImageAssetURL).getAbsolutePath());
        Bitmap userNextBtnBitmapResized = (this.activity.getScrollY() == 1.0f) ? userNextBtnBitmap : CommonMethod.scaleBitmap(userNextBtnBitmap, userNextBtnBitmap.getWidth() * this.activity.getScrollY(), userNextBtnBitmap.getHeight() * this.activity.getScrollY());
        userNextButton.setImageBitmap(userNextBtnBitmapResized);
        userNextButton.setBackground(null);
        int userNextButtonViewMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        int userNextButtonViewMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        LinearLayout.LayoutParams userNextButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        userNextButtonParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        userNextButtonParams.topMargin = userNextButtonViewMarginTop;
        userNextButtonParams.leftMargin = 0;
        userNextButtonParams.bottomMargin = userNextButtonViewMarginBottom;
        userNextButton.setLayoutParams(userNextButtonParams);
        userContainer.addView(this.userNextButton);

        // The handler is chosen in a fixed order. Once registered, userNextListener checks only
        // name and birthday. With no registration needed, or contact info complete, the button
        // submits through attrNextListener. Otherwise, if manual slide is off or neither name nor
        // birthday is enabled, the attribute page slides in at once and this button gets no
        // handler. Only with manual slide on and something to fill in does a tap slide the page
        // in. && binds before ||, so the third test reads !manual || (!name && !birth).
        if (this.solvaRenRegistered) {
            this.userNextButton.setOnClickListener(userNextListener);
        }
        else if ((!this.registerRequired) || (this.registerRequired && RootActivityImpl.contactInfo.isContactCompleted())) {
            this.userNextButton.setOnClickListener(attrNextListener);
        } else if (!this.activity.isManualSlide || !this.activity.isNameEnabled && !this.activity.isBirthdayEnabled) {
            // Nothing to fill in on the user page: go straight to the attribute page
            slideInAttrView();
        } else {
            userNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slideInAttrView();
                }
            });
        }
        if(nextStep && !solvaRenRegistered) {
            RelativeLayout userRelLayout = (RelativeLayout) rootLayout.findViewById(R.id.userView);
            String skipAssetUrlEntryFP = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "orix/entry-skip.png";
            Bitmap skipConfirmBitmap = DensityImageLoader.loadBitmap(new File(skipAssetUrlEntryFP).getAbsolutePath());
            if (this.activity.getScrollY() != 1.0f) {
                skipConfirmBitmap = CommonMethod.scaleBitmap(skipConfirmBitmap, skipConfirmBitmap.getWidth() * this.activity.getScrollY(),skipConfirmBitmap.getHeight() * this.activity.getScrollY());
            }

            skipUserButton = new ImageButton(getActivity());
            skipUserButton.setBackground(null);
            skipUserButton.setImageBitmap(skipConfirmBitmap);

            // The user-page skip button is pinned to the bottom of the user relative layout, and
            // like the attribute page's skip it submits through attrNextListener.
            RelativeLayout.LayoutParams skipButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (skipConfirmBitmap.getHeight() * this.activity.getScrollY()));
            skipButtonParams.addRule(RelativeLayout.BELOW, 1);
            skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            skipUserButton.setLayoutParams(skipButtonParams);
            skipUserButton.setOnClickListener(attrNextListener);
            userRelLayout.addView(skipUserButton);
        }
    }
    /**
     * Shared by the attribute page's forward and skip buttons and, in some cases, by the user
     * page's buttons. Every view it is attached to is an ImageButton, as the cast requires. It
     * first disables the pressed button, then runs each enabled check in order: attributes,
     * required user info, favorites. Each failure navigates to ATTR_ALERT and re-enables the
     * button.
     */
    View.OnClickListener attrNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((ImageButton) view).setClickable(false);
            if (attrEnabled && !isAttrValid()){
                navigateTo(screenTag, "ATTR_ALERT", null);
                view.setClickable(true); // after the alert the member corrects the item and sends again
                return;
            }
            if (attrEnabled && registerRequired && !isUserInfoValid()){
                navigateTo(screenTag, "ATTR_ALERT", null);
                view.setClickable(true);
                return;
            }
            // For example, with favorites enabled and favoriteIds empty, the submit is refused
            // with ATTR_ALERT.
            if (attrEnabled && favoriteEnabled && !hasFavorites()){
                navigateTo(screenTag, "ATTR_ALERT", null);
                view.setClickable(true);
                return;
            }
            // "registering" is set before navigating. A second call while it is true returns
            // without doing anything. It is set back to false when the network is unavailable
            // and in resetRegistrationState.
            if ( registering ) {
                return;
            }
            // Set before the network check so a quick second tap is dropped. On the success path,
            // and on any dropped press, the pressed button stays unclickable until
            // resetRegistrationState or another handler re-enables it.
            registering = true;
            if (CommonMethod.isNetworkAvailable(getContext()))
            {
                // Stores the typed user name and closes the keyboard before leaving the screen.
                if(RootActivityImpl.appSetting.userNameShown){
                    saveUserNameInput();
                }
                Bundle args = new Bundle();
                args.putBoolean("ATTR_REGIST", false);
                navigateTo(screenTag, "member_regist" ,args );
            }
            else
            {
                // The network is not connected that a message
                final String error_dialog_title = getContext().getResources().getString(R.string.dialog_error_title);
                final String error_dialog_message = getContext().getResources().getString(R.string.communication_can_not_performed);
                final String error_dialog_ok = getContext().getResources().getString(R.string.dialog_button_close);
                // Without a network only an alert is shown, and registering and the button are
                // restored so the member can try again.
                activity.showAlertWithOk(error_dialog_title, error_dialog_message, error_dialog_ok);
                registering = false;
                view.setClickable(true);
            }
        }
    };

    /**
     * Used by the user page's forward button once solvaRenRegistered is set, or after
     * resetRegistrationState. It re-enables userNextButton rather than the pressed view, which is
     * the same button wherever this handler is attached.
     */
    View.OnClickListener userNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((ImageButton) view).setClickable(false);
            // Only name and birthday are checked on this path; no attribute, card or favorite
            // check runs before navigating to member_user.
            if (!isAttrValid()){
                navigateTo(screenTag, "ATTR_ALERT", null);
                userNextButton.setClickable(true);
                return;
            }
            // As in attrNextListener, a press while registering is dropped and the button stays
            // disabled.
            if (registering)
            {
                return;
            }
                registering = true;
                navigateTo(screenTag, "member_user", null);
            }
        };

    /**
     * Keeps favoriteIds in step with a FavoriteListView: FAVORITE_REGIST true adds FAVORITE_ID
     * once, and false removes it if present. Adding an id twice has no further effect, and
     * removing an unknown id does nothing.
     */
    FavoriteListView.OnFavoriteChangeListener favoriteChangeListener = new FavoriteListView.OnFavoriteChangeListener() {
        @Override
        public void onFavoriteChanged(Bundle args) {
            boolean registered = args.getBoolean("FAVORITE_REGIST");
            int shopId = args.getInt("FAVORITE_ID");

            if(registered) {
                if((favoriteIds.size() == 0) || !favoriteIds.contains(shopId)) {
                    favoriteIds.add(shopId);
                }
            }
            else
            {
               if(!favoriteIds.contains(shopId))
                   return;
               // The position from indexOf is needed because remove with an int argument removes
               // by index; passing shopId directly would remove whatever sits at that position.
               int index = favoriteIds.indexOf(shopId);
                favoriteIds.remove(index);
            }
        }
    };

    /**
     * Opens a tapped terms or privacy link in the move_web screen, passing the link as MOVE_URL
     * with REGIST set to "1".
     */
    @Override
    public void onLinkClicked(TextView textView, Uri uri) {
        Bundle args = new Bundle();
        args.putString("MOVE_URL", uri.toString());
        args.putString("REGIST", "1");
        fragmentListener.navigateTo(screenTag,"move_web", args);
    }

/**
 * An inner class, so each row reads the fragment's activity and writes its favoriteCellHeight; the
 * table gets one row per favorite category, built by buildCell.
 */
public class CategoryRow extends TableRow {

    Bitmap lineBitmap;

    public CategoryRow(Context context) {
        super(context);
    }

    /**
     * Fills this row with a frame that holds the category name on a white background and a divider
     * just under it, then returns the row itself so it can be added to the table. The position
     * must be a valid index into the shop categories list.
     */
    public TableRow buildCell(final int position) {
        // getLastTouchX times the scale factor; this value scales the vertical and right padding
        // of the name and the divider height.
        float lastTouch = activity.getLastTouchX() * activity.getScrollY();
        FrameLayout frame = new FrameLayout(getActivity());
        ArrayList<ShopCategoryData> cats = RootActivityImpl.shopData.getCategories();
        String imageCell = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"setting/stting_cell_bg_center.png";
        Bitmap bmp = DensityImageLoader.loadBitmap(new File(imageCell).getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }
        // The cell bitmap serves only to size the row; its scaled height becomes
        // favoriteCellHeight, which is shared with the fragment.
        favoriteCellHeight = bmp.getHeight();


        // Text
        TextView name = new TextView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (activity.getZoomLevel()), (int) (favoriteCellHeight));
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setLayoutParams(params);
        name.setSingleLine();
        name.setBackgroundColor(Color.parseColor("#FFFFFF"));

        name.setGravity(Gravity.CENTER_VERTICAL);
        // The left padding is 4.5 % of getZoomLevel, (int)48.6 = 48 px at 1080; the other paddings
        // are 10, 15 and 10 times lastTouch.
        name.setPadding((int) ((0.045 * activity.getZoomLevel())), (int) (10.0f * lastTouch), (int) (15.0f * lastTouch), (int) (10.0f * lastTouch));
        name.setTextColor(Color.rgb(187, 187, 187));
        name.setTextSize((int) (14 * activity.getScrollY()));
        name.setText(cats.get(position).getShopName());
        frame.addView(name);

        //line
        String imageLine = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png";
        lineBitmap = DensityImageLoader.loadBitmap(new File(imageLine).getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            lineBitmap = CommonMethod.scaleBitmap(lineBitmap, activity.getZoomLevel(), lineBitmap.getHeight() * activity.getScrollY());
        }
        ImageView line = new ImageView(getActivity());
        line.setImageBitmap(lineBitmap);
        line.setScaleType(ImageView.ScaleType.FIT_XY);
        // The divider is 3 × lastTouch high and placed favoriteCellHeight from the top, so it sits
        // directly under the name.
        FrameLayout.LayoutParams pseudoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (lastTouch * 3));
        pseudoParams.gravity = Gravity.TOP | Gravity.LEFT;
        pseudoParams.topMargin = favoriteCellHeight;
        line.setLayoutParams(pseudoParams);
        frame.addView(line);


        this.addView(frame);

        return this;
    }
}



    /**
     * Rebuilds the favorite table from favoriteIds. It does nothing in list mode or before
     * buildAttrView has created the table. Rows are emptied first, then removed from the table,
     * then rebuilt in category order as in buildAttrView.
     */
    private void refreshFavoriteList() {
        if(this.favoriteTable == null){
            return;
        }
        //remove view from FavoriteTable
        for(int t= 0;t <this.favoriteTable.getChildCount(); t++){
            View view= this.favoriteTable.getChildAt(t);
            if(view instanceof  TableRow){
                ((ViewGroup)view).removeAllViews();
            }
        }
        this.favoriteTable.removeAllViews();

        String imageCell = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"setting/stting_cell_bg_center.png";
        Bitmap bmp = DensityImageLoader.loadBitmap(new File(imageCell).getAbsolutePath());
        if(this.activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth()*this.activity.getScrollY(), bmp.getHeight() * this.activity.getScrollY());
        }
        ArrayList<ShopCategoryData> cats = RootActivityImpl.shopData.getCategories();
        for (int i = 0; i < cats.size(); i++) {
                if(this.favoriteIds!=null && this.favoriteIds.contains(cats.get(i).getId())){
                    CategoryRow row = new CategoryRow(getActivity());
                    this.favoriteTable.addView(row.buildCell(i), createRowParams(TableRow.LayoutParams.MATCH_PARENT, 10));
                }
        }

    }

    /**
     * Puts the screen back on the user page. It clears registering, swaps the explanation for the
     * forced-registration text, hides the terms, the attribute page and the user skip button, and
     * rewires and re-enables the user forward button with userNextListener. Each step is skipped
     * when its view was never built.
     */
    private void resetRegistrationState() {
        this.registering = false;
        if (this.registerExplainView != null) {
            String registerExplain;
                registerExplain = getResources().getString(R.string.future_pay_regist_force_explain);

            this.registerExplainView.setText(registerExplain);
        }
        if (this.termsView != null) {
            this.termsView.setVisibility(View.GONE);
        }
        if (this.attrLayout != null) {
            this.attrLayout.setVisibility(View.GONE);
        }
            // The user page is shown again only when its forward button was built.
            if (this.userNextButton != null) {
                this.userLayout.setVisibility(View.VISIBLE);
                this.userNextButton.setClickable(true);
                this.userNextButton.setOnClickListener(userNextListener);
            }
        if (this.skipUserButton != null)
            this.skipUserButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Joins the filled entries into "&key=value" pairs; the result starts with "&", or is "" when
     * nothing is filled. Text entries are URL-encoded, while the birthday date and card numbers
     * are appended as they are.
     */
    public String buildQueryParams(){
        // For example, the name "Ann Lee" alone gives "&name=Ann+Lee".
        String params = "";
        if(nameBox != null) {
            String name = CommonMethod.getTextSafe(nameBox.getEditBox());
            if(name != null && !name.equals("")) {
                params += "&name=" + encodeParam(name);
            }
        }
        if(birthBox != null) {
            String sendDate = birthBox.getSendDate();
            if(sendDate != null && !sendDate.equals("")) {
                params += "&birthday=" + sendDate;
            }
        }
        if(this.activity.isMembershipEnabled) {
            // With account display, membership_number is always added and holds the four parts
            // joined by commas, even when they are empty. Parts 12, 34, empty and 78 give
            // "&membership_number=12,34,,78", and four empty boxes give "&membership_number=,,,".
            if (this.activity.isAccountShown) {
                params += "&membership_number=";
                if (membershipBox1 != null) {
                    params += CommonMethod.getTextSafe(membershipBox1.getEditBox());
                }
                params += ",";
                if (membershipBox2 != null) {
                    params += CommonMethod.getTextSafe(membershipBox2.getEditBox());
                }
                params += ",";
                if (membershipBox3 != null) {
                    params += CommonMethod.getTextSafe(membershipBox3.getEditBox());
                }
                params += ",";
                if (membershipBox4 != null) {
                    params += CommonMethod.getTextSafe(membershipBox4.getEditBox());
                }

            } else {
                if (membershipBox1 != null) {
                    String cardNumber = CommonMethod.getTextSafe(membershipBox1.getEditBox());
                    if (cardNumber != null && !cardNumber.equals("")) {
                        // For app id "255", the single card number is sent as card_number and also
                        // stored in userInfo; other apps send it as membership_number.
                        if (this.activity.appId.equals("255")) {
                            RootActivityImpl.userInfo.setCardNumber(cardNumber);
                            params += "&card_number=" + cardNumber;
                        } else {
                            params += "&membership_number=" + cardNumber;
                        }
                    }
                }
            }
        }
        if(genderBox != null) {
            String gender = CommonMethod.getTextSafe(genderBox.getTextBox());
            if(gender != null && !gender.equals("")) {
                params += "&gender=" + encodeParam(gender);
            }
        }
        // Age and work share ageBox: with isArbeitApp and language "ja" the value is sent as jobs,
        // otherwise as age.
        if(ageBox != null) {
            String locale = AppPreferences.getInstance(this.activity).getLanguage(this.activity.appId);
            String age = CommonMethod.getTextSafe(ageBox.getTextBox());
            if (this.activity.isArbeitApp && locale.equals("ja"))
            {
                if (age != null && !age.equals("")) {
                    params += "&jobs=" + encodeParam(age);
                }
            }
            else {
                if (age != null && !age.equals("")) {
                    params += "&age=" + encodeParam(age);
                }
            }
        }
        if(propertyBox1 != null) {
            String property_param1 = CommonMethod.getTextSafe(propertyBox1.getTextBox());
            if(property_param1 != null && !property_param1.equals("")) {
                params += "&property_param1=" + encodeParam(property_param1);
            }
        }
        if(propertyBox2 != null) {
            String property_param2 = CommonMethod.getTextSafe(propertyBox2.getTextBox());
            if(property_param2 != null && !property_param2.equals("")) {
                params += "&property_param2=" + encodeParam(property_param2);
            }
        }
        return params;
    }

    /**
     * Returns the list held in the field, or null when it is empty, so callers must handle null.
     * loadFavoriteIds later clears a list returned here before replacing it.
     */
    public ArrayList<Integer> getFavoriteIds() {
        if(this.favoriteIds.size() != 0) {
            return favoriteIds;
        }
        return null;
    }

    /**
     * Copies each non-empty entry into RootActivityImpl.userInfo, and empty or missing boxes leave
     * the stored value untouched. Card numbers and favorites are not copied here. Both age
     * branches call setAge, so a work choice is stored in the age field too.
     */
    public void saveInputValues(){
        if(nameBox != null) {
            String name = CommonMethod.getTextSafe(nameBox.getEditBox());
            if(name != null && !name.equals("")) {
                RootActivityImpl.userInfo.setName(name);
            }
        }
        if(birthBox != null) {
            String sendDate = birthBox.getSendDate();
            if(sendDate != null && !sendDate.equals("")) {
                RootActivityImpl.userInfo.setBirthday(sendDate);
            }
        }
        if(genderBox != null) {
            String gender = CommonMethod.getTextSafe(genderBox.getTextBox());
            if(gender != null && !gender.equals("")) {
                RootActivityImpl.userInfo.setGender(gender);
            }
        }
        if(ageBox != null) {
            String locale = AppPreferences.getInstance(this.activity).getLanguage(this.activity.appId);
            String age = CommonMethod.getTextSafe(ageBox.getTextBox());
            if (this.activity.isArbeitApp && locale.equals("ja"))
            {
                if (age != null && !age.equals("")) {
                    RootActivityImpl.userInfo.setAge(age);
                }
            }
            else
            {
                if (age != null && !age.equals("")) {
                    RootActivityImpl.userInfo.setAge(age);
                }
            }
        }
        if(propertyBox1 != null) {
            String property_param1 = CommonMethod.getTextSafe(propertyBox1.getTextBox());
            if(property_param1 != null && !property_param1.equals("")) {
                RootActivityImpl.userInfo.setProperty1(property_param1);
            }
        }
        if(propertyBox2 != null) {
            String property_param2 = CommonMethod.getTextSafe(propertyBox2.getTextBox());
            if(property_param2 != null && !property_param2.equals("")) {
                RootActivityImpl.userInfo.setProperty2(property_param2);
            }
        }
    }
  /**
   * Hides the soft keyboard from the user name field and copies its text into userInfo. It needs
   * userNameEdit, which exists only when userNameShown is set. Any exception is printed and
   * swallowed, and nothing is stored if no InputMethodManager is returned.
   */
  public void  saveUserNameInput() {
      try {
          InputMethodManager input_manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          // Hide keyboard
          if (input_manager != null) {
              // The field's window token tells the manager which window's keyboard to hide.
              input_manager.hideSoftInputFromWindow( userNameEdit.getWindowToken(), 0);
              String user_name = userNameEdit.getText().toString();
              RootActivityImpl.userInfo.setUserName(user_name);
          }
      }
      catch (Exception e) {
          e.printStackTrace();
      }
  }
    @Override
    public void onActivityCreated(Bundle savedState){
        super.onActivityCreated(savedState);
    }

    /**
     * Runs before onCreateView, so the config flags and display metrics are ready when the build
     * posted from there runs. The activity must be a RootActivityImpl, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
        // Names this screen as the source of every navigateTo call made here.
        screenTag = "RegistrationFragment";
        this.activity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        this.attrEnabled = RootActivityImpl.attributeConfig.isAttrEnabled();
        this.registerRequired = RootActivityImpl.attributeConfig.isRegisterRequired();
        this.favoriteEnabled = RootActivityImpl.attributeConfig.isFavoriteEnabled();
        this.nextStep = RootActivityImpl.attributeConfig.isNextStep();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        // No view is created without a container.
        if(parent == null) return null;
        // Views outlive onDestroyView in rootLayout. On a later call the cached layout is detached
        // from its old parent, since a view can have only one parent, and returned without
        // building again.
        if(rootLayout != null)
        {
            ViewGroup parentView = (ViewGroup) rootLayout.getParent();
            if(parentView != null) {
                parentView.removeView(rootLayout);
            }
            return rootLayout;
        }
        // Views are built whenever no cached layout exists, including after a saved state is
        // restored.
        if(rootLayout == null) {
            //Inflate root layout
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_registration, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));
            userLayout = (RelativeLayout) rootLayout.findViewById(R.id.userView);
            attrLayout = (RelativeLayout) rootLayout.findViewById(R.id.attrView);
            userContainer = (LinearLayout) rootLayout.findViewById(R.id.registrationUserView);
            attrContainer = (LinearLayout) rootLayout.findViewById(R.id.registrationAttrView);

            // The thread only posts run's work back to the main thread, so the views are filled
            // after this method has returned the empty inflated layout.
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Marks the registration screen as no longer active for code that reads
        // registrationActive.
        RootActivityImpl.registrationActive = false;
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
     * On each resume, this rereads solvaRenRegistered, clears install state on the activity, sets
     * one of two nav button sets and hides the main fragment. Once the member is registered it
     * resets to the user page. It then reloads favorites, so changes made on the category screen
     * appear.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The preference file is the configured key, "_" and the app id, for example "pref_12" for
        // key "pref" and id "12"; the flag key is "SolvaRenRegist_" plus the app id, defaulting to
        // false.
        String prefName = AppConfig.getInstance().getPrefKey() + "_" + this.activity.appId;
        SharedPreferences coolPref = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        solvaRenRegistered = coolPref.getBoolean("SolvaRenRegist_"+this.activity.appId, false);

        if(this.activity != null) {
            this.activity.isInstallCancelled = false;
            this.activity.clearPendingFlag();
            this.activity.callAttempts = 0;
            if(this.activity.fragmentV2 != null) {
                // The numbers select icons and click handlers in fragmentV2: 0 and 2 once
                // registered, 3 and 4 otherwise.
                if(solvaRenRegistered) {
                    this.activity.fragmentV2.setLeftNavIcon(0);
                    this.activity.fragmentV2.setLeftClickListener(0);
                    this.activity.fragmentV2.setRightNavIcon(2);
                    this.activity.fragmentV2.setRightClickListener(2);
                } else {
                    this.activity.fragmentV2.setLeftNavIcon(3);
                    this.activity.fragmentV2.setLeftClickListener(3);
                    this.activity.fragmentV2.setRightNavIcon(4);
                    this.activity.fragmentV2.setRightClickListener(4);
                }
            }

            if (this.activity.mainFragment != null) {
                this.activity.setFragmentVisible(false);
            }
            // If this runs before the posted build, the views are still null, so
            // resetRegistrationState skips them and only clears registering.
            if(solvaRenRegistered) {
                resetRegistrationState();
            }
        }
        // If this resume comes before the posted build has run, favoriteTable is still null and
        // the refresh returns at once; buildAttrView then loads the ids itself.
        loadFavoriteIds();
        refreshFavoriteList();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }
    /**
     * Started on a new thread by onCreateView; its only work is to post the build to the main
     * looper, because views must be changed on the main thread. After building, the loading dialog
     * is closed and, when fragmentV2 exists, the activity's background task is started. Exceptions
     * while posting are ignored.
     */
    @Override
    public void run() {
        // Build the views on the main thread
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                        showRegistrationView();
                        activity.showLoadingDialog(false);
                    if (activity != null && activity.fragmentV2 != null) {
                        activity.startBackgroundTask(true);
                    }
                }
            });
        }
        catch (Exception e) {

        }
    }

    /**
     * Fills favoriteIds with the ids saved for this app as a comma-separated string, for example
     * "3,15,7" gives [3, 15, 7]. A null or empty string leaves the list empty. A non-numeric part
     * makes Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    void loadFavoriteIds(){
        // A non-empty list is cleared and then replaced by a new one, so a list handed out earlier
        // by getFavoriteIds ends up empty.
        if(this.favoriteIds!= null && this.favoriteIds.size() > 0) {
                this.favoriteIds.clear();
            this.favoriteIds = new ArrayList<>();
        }
        String ids = AppPreferences.getInstance(this.activity.getApplicationContext()).getShopId(this.activity.appId);
        if (ids != null && !ids.equals("")) {
            // split drops trailing empty parts but keeps inner ones, so "3,15," gives two ids,
            // while "3,,15" yields an empty part that makes parseInt throw.
            List<String> items = new ArrayList<>(Arrays
                    .asList(ids.split(",")));
            String locate = ids;
            if (!locate.equals("")) {
                    for (int c = 0; c < items.size(); c++) {
                        this.favoriteIds.add(Integer.parseInt(items.get(c)));
                    }
            }
        }
    }
}
