/*
 * Builds a form in code, inside a scroll view, that collects a person's name, reading, gender,
 * birthday, postal address, phone, email, prefecture and shop, checks the entries and passes them
 * on to a confirmation screen. onCreate shows a loading dialog. onCreateView inflates the root
 * layout once and starts this class as a background Runnable. run waits 400 ms and then posts
 * buildForm to the main thread; buildForm creates every label, input box, dropdown frame and
 * hidden error box, and the loading dialog is hidden after it. Gender, prefecture and shop are
 * chosen through invisible SettingsSpinner views opened from tappable frames, and picking a
 * prefecture refills the shop names through loadShops from lists held statically in
 * RootActivityImpl. The confirm button runs validateInputs, which shows an error box for each
 * failing field, and only when every check passes does it bundle the texts for activity.onMove.
 */
package app.fenledex;

import app.model.ShopCategoryData;
import app.model.ShopCategoryParser;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.ui.SettingsSpinner;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.BirthdayPickerFragment;

/**
 * The fragment is itself the Runnable handed to the Thread in onCreateView. Its run method is that
 * thread's body and never touches a view directly: it only posts a task that calls buildForm on
 * the main looper, because views may be changed only from the main thread.
 */
public class RegisterFenledexFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Host activity, cast in onCreate. Every size in buildForm is derived from two of its values:
     * getZoomLevel() is multiplied into margins and box sizes, and getScrollY() is multiplied into
     * text sizes and bitmap sizes. It also provides the loading dialog, navigation and onMove
     * calls used elsewhere in the class.
     */
    RootActivityImpl activity;
    /**
     * Written together with nameError's text in validateInputs. Each of the other ...ErrorMessage
     * fields below follows the same pattern for its own field, taking the same message that its
     * error view shows.
     */
    String nameErrorMessage;

    Resources resources;
    /**
     * Inflated once in onCreateView and kept across view re-creation, so a returning fragment
     * shows the same built form with its entered values. onDestroy clears it to null, and the task
     * posted by run checks for null before building.
     */
    RelativeLayout rootLayout;
    /**
     * Looked up in buildForm. validateInputs scrolls it after its checks, which is safe to do only
     * after buildForm has run; that holds because the confirm button that calls it is created by
     * buildForm.
     */
    ScrollView scrollView;

    /**
     * Bordered boxes, one per validated field. All of them sit directly under the title and stay
     * GONE until validateInputs finds a problem with their field, so a hidden box takes up no
     * space in the list.
     */
    FrameLayout nameErrorLayout;
    FrameLayout kanaErrorLayout;
    FrameLayout genderErrorLayout;
    FrameLayout zipErrorLayout;
    FrameLayout addressErrorLayout;
    FrameLayout homeErrorLayout;
    FrameLayout apartmentErrorLayout;
    FrameLayout phoneErrorLayout;
    FrameLayout emailErrorLayout;
    FrameLayout prefectureErrorLayout;
    FrameLayout shopErrorLayout;
    FrameLayout agreementErrorLayout;

    /**
     * Message views inside the matching error boxes. validateInputs writes the message text before
     * it makes a box visible, so a box never shows an empty or outdated message.
     */
    TextView nameError;
    TextView kanaError;
    TextView genderError;
    TextView zipError;
    TextView addressError;
    TextView homeError;
    TextView apartmentError;
    TextView phoneError;
    TextView emailError;
    TextView prefectureError;
    TextView shopError;
    TextView agreementError;

    /**
     * Free-text inputs. validateInputs reads their text for emptiness and length, and the confirm
     * button copies the same text into the outgoing Bundle.
     */
    EditText nameInput;
    EditText kanaInput;
    EditText zipInput;
    EditText addressInput;
    EditText homeInput;
    EditText apartmentInput;
    EditText phoneInput;
    EditText emailInput;
    /**
     * Hidden dropdowns. Each one sits INVISIBLE inside a bordered frame and opens only when that
     * frame's click listener calls performClick on it.
     */
    SettingsSpinner genderSpinner;
    /**
     * Visible value of the gender choice. Validation and the confirm Bundle read this text, not
     * the spinner's selection, so an empty text means no gender was chosen.
     */
    public TextView genderText;
    /**
     * Written only through setBirthday. The confirm Bundle sends its text as Birthday, and
     * validateInputs does not check it, so an empty birthday passes.
     */
    public TextView birthdayText;
    SettingsSpinner prefectureSpinner;
    SettingsSpinner shopSpinner;
    public TextView prefectureText;
    public TextView shopText;
    /**
     * Down-arrow images inside the picker frames. Each one is set INVISIBLE once a value has been
     * chosen for its field and is not shown again by the code here.
     */
    public ImageView birthdayArrowImage;
    ImageView genderArrowImage;
    ImageView prefectureArrowImage;
    ImageView shopArrowImage;
    /**
     * Each flag is set true by its frame's click listener just before performClick and cleared by
     * the first selection callback after that. A selection event that does not follow a tap on the
     * frame therefore leaves the displayed text unchanged.
     */
    boolean genderPicked = false;
    boolean prefecturePicked = false;
    boolean shopPicked = false;
    /**
     * Check mark drawn over the agreement box. Its visibility is the only record of agreement: the
     * click listener flips it, and validateInputs treats INVISIBLE as not agreed.
     */
    ImageView agreementCheckImage;
    /**
     * Category list taken from RootActivityImpl.shopCategories by loadPrefectures, kept alongside
     * the name and id lists built from it.
     */
    ArrayList<ShopCategoryParser> prefectures;
    /**
     * Parallel lists filled in one loop: position i of prefectureNames is the label in the
     * dropdown, and position i of prefectureIds is the category id used to filter shops for that
     * label.
     */
    ArrayList<String> prefectureNames = new ArrayList<>();
    ArrayList<Integer> prefectureIds = new ArrayList<>();
    /**
     * Backing list for the shop dropdown. loadShops clears it and refills it in place with the
     * names that match a category id.
     */
    ArrayList<String> shopNames = new ArrayList<>();
    /**
     * Category id of the last picked prefecture. It stays 0 until a pick happens, and buildForm's
     * first loadShops call uses that 0.
     */
    int selectedPrefectureId = 0;
    /**
     * Kept in a field so that loadShops can attach it to each shop spinner it builds. It is
     * assigned in buildForm after the first loadShops call.
     */
    AdapterView.OnItemSelectedListener shopItemSelectedListener;
    /**
     * Public and empty by default. The confirm button sends whatever it holds under the key
     * bitrhday_Param, next to the displayed birthday text.
     */
    public String birthdayParam = "";
    /**
     * Last message for each field, stored at the same moment the matching error view gets its
     * text.
     */
    String kanaErrorMessage;
    String genderErrorMessage;
    String zipErrorMessage;
    String addressErrorMessage;
    String homeErrorMessage;
    String apartmentErrorMessage;
    String phoneErrorMessage;
    String emailErrorMessage;
    String prefectureErrorMessage;
    String shopErrorMessage;
    String agreementErrorMessage;

    //登録フォームの各ビューを生成して配置するメソッド
    private void buildForm() {
        //フォームを配置するレイアウトを取得
        scrollView = (ScrollView) rootLayout.findViewById(R.id.scroll);
        // Every view below is appended to this container in call order, so the order of the
        // addView calls is the on-screen order. buildForm must run only once per root layout,
        // because a second call would append a second copy of every view.
        LinearLayout l = (LinearLayout) scrollView.findViewById(R.id.linearRegisterFenledex);

        TextView registerTitle = new TextView(getActivity());
        registerTitle.setText(resources.getString(R.string.register_title));
        // Label sizes are sp values multiplied by getScrollY(). For example, 14 with a factor of
        // 1.5 gives 21 sp. Labels keep the fractional result, while the value texts further down
        // are truncated.
        registerTitle.setTextSize(14 * activity.getScrollY());
        registerTitle.setTextColor(Color.rgb(33, 174, 230));
        //BOLD
        registerTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams registerTitleParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        registerTitleParam.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are fractions of getZoomLevel(). At a zoom level of 1000, 0.05 gives a 50 px gap
        // above the title.
        registerTitleParam.topMargin = (int) (0.05 * activity.getZoomLevel());
        registerTitle.setLayoutParams(registerTitleParam);
        l.addView(registerTitle);

        // Shared padding for all twelve error boxes: 2% of the zoom level, or 20 px at 1000. The
        // left padding is 0 because each message view carries its own left margin of the same 2%.
        int errorLayoutMargin = (int) (0.02 * activity.getZoomLevel());
        nameErrorLayout = new FrameLayout(getActivity());
        nameErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        nameErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        // At zoom level 1000 the box is 940 px wide with a 30 px left margin, leaving 30 px on the
        // right, so it sits centered. Every full-width box in the form uses this same 0.94 width
        // and 0.03 margin.
        LinearLayout.LayoutParams nameErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        nameErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        nameErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        nameErrorLayout.setLayoutParams(nameErrorLayoutParam);

        nameError = new TextView(getActivity());
        nameError.setTextSize(13 * activity.getScrollY());
        nameError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams nameErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        nameErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        nameError.setLayoutParams(nameErrorTextParam);
        nameErrorLayout.addView(nameError);
        l.addView(nameErrorLayout);
        // GONE rather than INVISIBLE, so the hidden box reserves no space between the title and
        // the description text.
        nameErrorLayout.setVisibility(View.GONE);

        // The remaining error boxes repeat the name box's setup exactly. The order in which they
        // are added fixes the order in which messages stack: name, kana, gender, zip, address,
        // home, apartment, phone, email, prefecture, shop and agreement.
        kanaErrorLayout = new FrameLayout(getActivity());
        kanaErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        kanaErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams kanaErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        kanaErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        kanaErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        kanaErrorLayout.setLayoutParams(kanaErrorLayoutParam);

        kanaError = new TextView(getActivity());
        kanaError.setTextSize(13 * activity.getScrollY());
        kanaError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams kanaErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        kanaErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        kanaErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        kanaError.setLayoutParams(kanaErrorTextParam);
        kanaErrorLayout.addView(kanaError);
        l.addView(kanaErrorLayout);
        kanaErrorLayout.setVisibility(View.GONE);

        // Shown by validateInputs only when genderText is empty, that is, when nothing has been
        // picked from the gender dropdown.
        genderErrorLayout = new FrameLayout(getActivity());
        genderErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        genderErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams genderErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        genderErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        genderErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        genderErrorLayout.setLayoutParams(genderErrorLayoutParam);

        genderError = new TextView(getActivity());
        genderError.setTextSize(13 * activity.getScrollY());
        genderError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams genderErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        genderErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        genderErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        genderError.setLayoutParams(genderErrorTextParam);
        genderErrorLayout.addView(genderError);
        l.addView(genderErrorLayout);
        genderErrorLayout.setVisibility(View.GONE);

        // Shown for an empty zip code or one longer than 7 characters.
        zipErrorLayout = new FrameLayout(getActivity());
        zipErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        zipErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams zipErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        zipErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        zipErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        zipErrorLayout.setLayoutParams(zipErrorLayoutParam);

        zipError = new TextView(getActivity());
        zipError.setTextSize(13 * activity.getScrollY());
        zipError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams zipErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        zipErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        zipErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        zipError.setLayoutParams(zipErrorTextParam);
        zipErrorLayout.addView(zipError);
        l.addView(zipErrorLayout);
        zipErrorLayout.setVisibility(View.GONE);

        // Shown for an empty address or one longer than 40 characters.
        addressErrorLayout = new FrameLayout(getActivity());
        addressErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        addressErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams addressErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        addressErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        addressErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        addressErrorLayout.setLayoutParams(addressErrorLayoutParam);

        addressError = new TextView(getActivity());
        addressError.setTextSize(13 * activity.getScrollY());
        addressError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams addressErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addressErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        addressErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        addressError.setLayoutParams(addressErrorTextParam);
        addressErrorLayout.addView(addressError);
        l.addView(addressErrorLayout);
        addressErrorLayout.setVisibility(View.GONE);

        // Shown for an empty house number field or one longer than 40 characters.
        homeErrorLayout = new FrameLayout(getActivity());
        homeErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        homeErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams homeErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        homeErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        homeErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        homeErrorLayout.setLayoutParams(homeErrorLayoutParam);

        homeError = new TextView(getActivity());
        homeError.setTextSize(13 * activity.getScrollY());
        homeError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams homeErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        homeErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        homeErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        homeError.setLayoutParams(homeErrorTextParam);
        homeErrorLayout.addView(homeError);
        l.addView(homeErrorLayout);
        homeErrorLayout.setVisibility(View.GONE);

        // Shown only when the apartment text is longer than 40 characters; an empty apartment
        // field passes.
        apartmentErrorLayout = new FrameLayout(getActivity());
        apartmentErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        apartmentErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams apartmentErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        apartmentErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        apartmentErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        apartmentErrorLayout.setLayoutParams(apartmentErrorLayoutParam);

        apartmentError = new TextView(getActivity());
        apartmentError.setTextSize(13 * activity.getScrollY());
        apartmentError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams apartmentErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        apartmentErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        apartmentErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        apartmentError.setLayoutParams(apartmentErrorTextParam);
        apartmentErrorLayout.addView(apartmentError);
        l.addView(apartmentErrorLayout);
        apartmentErrorLayout.setVisibility(View.GONE);

        // Shown for an empty phone number or one longer than 20 characters.
        phoneErrorLayout = new FrameLayout(getActivity());
        phoneErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        phoneErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams phoneErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        phoneErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        phoneErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        phoneErrorLayout.setLayoutParams(phoneErrorLayoutParam);

        phoneError = new TextView(getActivity());
        phoneError.setTextSize(13 * activity.getScrollY());
        phoneError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams phoneErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        phoneErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        phoneErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        phoneError.setLayoutParams(phoneErrorTextParam);
        phoneErrorLayout.addView(phoneError);
        l.addView(phoneErrorLayout);
        phoneErrorLayout.setVisibility(View.GONE);

        // Shown either by the 40-character length check in validateInputs or by the pattern check
        // in validateEmail; an empty email never shows it.
        emailErrorLayout = new FrameLayout(getActivity());
        emailErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        emailErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams emailErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        emailErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        emailErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        emailErrorLayout.setLayoutParams(emailErrorLayoutParam);

        emailError = new TextView(getActivity());
        emailError.setTextSize(13 * activity.getScrollY());
        emailError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams emailErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        emailErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        emailErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        emailError.setLayoutParams(emailErrorTextParam);
        emailErrorLayout.addView(emailError);
        l.addView(emailErrorLayout);
        emailErrorLayout.setVisibility(View.GONE);

        // Shown when prefectureText is still empty. The hint set on that view later does not count
        // as text.
        prefectureErrorLayout = new FrameLayout(getActivity());
        prefectureErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        prefectureErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams prefectureErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        prefectureErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        prefectureErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        prefectureErrorLayout.setLayoutParams(prefectureErrorLayoutParam);

        prefectureError = new TextView(getActivity());
        prefectureError.setTextSize(13 * activity.getScrollY());
        prefectureError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams prefectureErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        prefectureErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        prefectureErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        prefectureError.setLayoutParams(prefectureErrorTextParam);
        prefectureErrorLayout.addView(prefectureError);
        l.addView(prefectureErrorLayout);
        prefectureErrorLayout.setVisibility(View.GONE);

        // Shown when shopText is empty, which is also the state right after any new prefecture
        // pick.
        shopErrorLayout = new FrameLayout(getActivity());
        shopErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        shopErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams shopErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        shopErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        shopErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        shopErrorLayout.setLayoutParams(shopErrorLayoutParam);

        shopError = new TextView(getActivity());
        shopError.setTextSize(13 * activity.getScrollY());
        shopError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams shopErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        shopErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        shopErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        shopError.setLayoutParams(shopErrorTextParam);
        shopErrorLayout.addView(shopError);
        l.addView(shopErrorLayout);
        shopErrorLayout.setVisibility(View.GONE);

        // Shown while the agreement check mark is still INVISIBLE.
        agreementErrorLayout = new FrameLayout(getActivity());
        agreementErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        agreementErrorLayout.setPadding(0, errorLayoutMargin, errorLayoutMargin, errorLayoutMargin);
        LinearLayout.LayoutParams agreementErrorLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        agreementErrorLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        agreementErrorLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        agreementErrorLayout.setLayoutParams(agreementErrorLayoutParam);

        agreementError = new TextView(getActivity());
        agreementError.setTextSize(13 * activity.getScrollY());
        agreementError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams agreementErrorTextParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        agreementErrorTextParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        agreementErrorTextParam.leftMargin = (int) (0.02 * activity.getZoomLevel());
        agreementError.setLayoutParams(agreementErrorTextParam);
        agreementErrorLayout.addView(agreementError);
        l.addView(agreementErrorLayout);
        agreementErrorLayout.setVisibility(View.GONE);

        // Plain description text placed after the error boxes, so visible errors appear above it.
        TextView registerDetail = new TextView(getActivity());
        registerDetail.setText(resources.getString(R.string.register_detail));
        registerDetail.setTextSize(12 * activity.getScrollY());
        registerDetail.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams registerDetailParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        registerDetailParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        registerDetailParam.topMargin = (int) (0.05 * activity.getZoomLevel());
        registerDetail.setLayoutParams(registerDetailParam);
        l.addView(registerDetail);

        // Horizontal row so the link text and the text after it read as one line.
        LinearLayout registerDetailLayout = new LinearLayout(getActivity());
        registerDetailLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams registerDetailLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        registerDetailLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        registerDetailLayout.setLayoutParams(registerDetailLayoutParam);

        TextView registerDetailLink = new TextView(getActivity());
        registerDetailLink.setText(resources.getString(R.string.register_detail_link));
        registerDetailLink.setTextSize(12 * activity.getScrollY());
        registerDetailLink.setTextColor(Color.rgb(33, 174, 230));
        LinearLayout.LayoutParams registerDetailLinkParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        registerDetailLink.setLayoutParams(registerDetailLinkParam);
        registerDetailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Tapping the link pops the fragment back stack and returns to the screen
                    // below this one; it does not open a new screen.
                    activity.getSupportFragmentManager().popBackStack();
            }
        });
        registerDetailLayout.addView(registerDetailLink);

        TextView registerDetail2 = new TextView(getActivity());
        registerDetail2.setText(resources.getString(R.string.register_detail2));
        registerDetail2.setTextSize(12 * activity.getScrollY());
        registerDetail2.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams registerDetail2Param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        registerDetail2.setLayoutParams(registerDetail2Param);
        registerDetailLayout.addView(registerDetail2);

        l.addView(registerDetailLayout);

        // Each required field gets a row holding a bold label and a marker image. Fields without a
        // marker here (birthday, apartment, email) are also the ones validateInputs lets through
        // when empty.
        LinearLayout nameLayout = new LinearLayout(getActivity());
        nameLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams nameLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        nameLayoutParam.topMargin = (int) (0.05 * activity.getZoomLevel());
        nameLayout.setLayoutParams(nameLayoutParam);
        TextView registerName = new TextView(getActivity());
        registerName.setText(resources.getString(R.string.register_name));
        registerName.setTextSize(13 * activity.getScrollY());
        //BOLD
        registerName.setTypeface(Typeface.DEFAULT_BOLD);
        registerName.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams registerNameParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        registerNameParam.gravity = Gravity.CENTER_VERTICAL;
        registerName.setLayoutParams(registerNameParam);
        nameLayout.addView(registerName);
        // The marker path is the string from getUrlCommon() joined to a relative file name. The
        // same File is loaded again for every required row, so each row gets its own Bitmap and
        // ImageView.
        File requireFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/register_require.png");
        Bitmap registerImage = DensityImageLoader.loadBitmap(requireFile.getAbsolutePath());
        // Bitmaps are scaled only when the factor differs from 1.0. For example, a 40 x 20 image
        // at 1.5 becomes 60 x 30; at exactly 1.0 the loaded bitmap is used as it is.
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        ImageView requireImage = new ImageView(getActivity());
        requireImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams requireImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        requireImageParam.leftMargin = (int) (0.01 * activity.getZoomLevel());
        // A small top offset, 6 px at zoom level 1000, moves the marker down next to the label.
        requireImageParam.topMargin = (int) (0.006 * activity.getZoomLevel());
        requireImage.setLayoutParams(requireImageParam);
        nameLayout.addView(requireImage);
        l.addView(nameLayout);

        // Input frames are 10% of the zoom level tall, 100 px at 1000, and carry the visible
        // border drawable.
        FrameLayout nameInputLayout = new FrameLayout(getActivity());
        nameInputLayout.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams nameInputLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        nameInputLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        nameInputLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        nameInputLayout.setLayoutParams(nameInputLayoutParam);
        nameInput = new EditText(getActivity());
        // Removing the EditText's own background leaves the frame's border drawable as the only
        // outline around the field.
        nameInput.setBackground(null);
        nameInput.bringToFront();
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The sp size is truncated to a whole number and then divided by activity.density. With a
        // factor of 1.5, 13 x 1.5 = 19.5 becomes 19 before the division.
        nameInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
        nameInput.setSingleLine();
        nameInput.setEnabled(true);
        nameInput.setMaxLines(1);
        // After each edit, the watcher applies the same scaled size again, so the size computed
        // here stays in effect while the user types.
        nameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                ((SpannableStringBuilder) nameInput.getText()).toString();
                nameInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        FrameLayout.LayoutParams nameInputParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Because the field matches its parent, the EditText's own left gravity decides where the
        // text sits.
        nameInputParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // The field fills its frame minus a 2% top margin, 20 px at zoom level 1000, which moves
        // its box down inside the border.
        nameInputParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        nameInput.setLayoutParams(nameInputParam);
        nameInputLayout.addView(nameInput);
        l.addView(nameInputLayout);

        // Reading row, built the same way as the name row. validateInputs requires it and allows
        // at most 40 characters.
        LinearLayout kanaLayout = new LinearLayout(getActivity());
        kanaLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams kanaLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        kanaLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        kanaLayoutParam.topMargin = (int) (0.03 * activity.getZoomLevel());
        kanaLayout.setLayoutParams(kanaLayoutParam);
        TextView kanaText = new TextView(getActivity());
        kanaText.setText(resources.getString(R.string.register_name_kana));
        kanaText.setTextSize(13 * activity.getScrollY());
        //BOLD
        kanaText.setTypeface(Typeface.DEFAULT_BOLD);
        kanaText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams kanaTextParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        kanaTextParam.gravity = Gravity.CENTER_VERTICAL;
        kanaText.setLayoutParams(kanaTextParam);
        kanaLayout.addView(kanaText);
        registerImage = DensityImageLoader.loadBitmap(requireFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        requireImage = new ImageView(getActivity());
        requireImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams kanaImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        kanaImageParam.leftMargin = (int) (0.01 * activity.getZoomLevel());
        kanaImageParam.topMargin = (int) (0.006 * activity.getZoomLevel());
        requireImage.setLayoutParams(kanaImageParam);
        kanaLayout.addView(requireImage);
        l.addView(kanaLayout);
        // Bordered frame for the reading input, with the same 940 x 100 px size at zoom level 1000
        // as the name frame.
        FrameLayout kanaInputLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams kanaInputLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        kanaInputLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        kanaInputLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        kanaInputLayout.setLayoutParams(kanaInputLayoutParam);
        kanaInputLayout.setBackgroundResource(R.drawable.layout_border);
        kanaInput = new EditText(getActivity());
        kanaInput.setBackground(null);
        kanaInput.bringToFront();
        kanaInput.setInputType(InputType.TYPE_CLASS_TEXT);
        kanaInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        kanaInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
        kanaInput.setSingleLine();
        kanaInput.setEnabled(true);
        kanaInput.setMaxLines(1);
        kanaInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                ((SpannableStringBuilder) nameInput.getText()).toString();
                kanaInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        FrameLayout.LayoutParams kanaInputParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        kanaInputParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        kanaInputParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        kanaInput.setLayoutParams(kanaInputParam);
        kanaInputLayout.addView(kanaInput);
        l.addView(kanaInputLayout);
        // Gender row. Unlike the text rows, its value comes from a dropdown, not from typing.
        LinearLayout gerderLayout = new LinearLayout(getActivity());
        gerderLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams gerderLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        gerderLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        gerderLayoutParam.topMargin = (int) (0.03 * activity.getZoomLevel());
        gerderLayout.setLayoutParams(gerderLayoutParam);
        TextView gerderText = new TextView(getActivity());
        gerderText.setText(resources.getString(R.string.register_gender));
        gerderText.setTextSize(13 * activity.getScrollY());
        //BOLD
        gerderText.setTypeface(Typeface.DEFAULT_BOLD);
        gerderText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams gerderTextParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        gerderTextParam.gravity = Gravity.CENTER_VERTICAL;
        gerderText.setLayoutParams(gerderTextParam);
        gerderLayout.addView(gerderText);
        registerImage = DensityImageLoader.loadBitmap(requireFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        requireImage = new ImageView(getActivity());
        requireImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams gerderImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        gerderImageParam.leftMargin = (int) (0.01 * activity.getZoomLevel());
        gerderImageParam.topMargin = (int) (0.006 * activity.getZoomLevel());
        requireImage.setLayoutParams(gerderImageParam);
        gerderLayout.addView(requireImage);
        l.addView(gerderLayout);
        // Tappable frame that stands in for the gender dropdown: it shows the arrow and the chosen
        // text, and it opens the hidden spinner when tapped.
        FrameLayout genderFlame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams genderFlameParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        genderFlameParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        genderFlameParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        genderFlame.setLayoutParams(genderFlameParam);
        genderFlame.setBackgroundResource(R.drawable.layout_border);
        // One dialog title is shared by the gender, prefecture and shop dropdowns.
        String dialogTitle = resources.getString(R.string.dialog_attribute_title);
        // The gender options come from a string array resource and are copied into a list, so that
        // a spinner position maps straight back to an option text.
        String[] gender = resources.getStringArray(R.array.array_gender_attr);
        final ArrayList<String> attributeList = new ArrayList<>();
        for (String add : gender) {
            attributeList.add(add);
        }
        // The spinner is built from attributeList, so a position reported to the listener indexes
        // that same list.
        genderSpinner = CommonMethod.buildDropdownView(getActivity(), attributeList);
        genderSpinner.set_title(dialogTitle);
        AdapterView.OnItemSelectedListener attrlistener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Only a selection that follows a tap on the frame is applied. The flag is cleared
                // first, so a second callback without a new tap does nothing.
                if (genderPicked) {
                    genderPicked = false;
                    String selectedResource = attributeList.get(position);

                    genderText.setText(selectedResource);

                    // Once a gender has been shown, the arrow is hidden and stays hidden.
                    genderArrowImage.setVisibility(View.INVISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        // The same listener is registered through both listener setters that SettingsSpinner
        // offers.
        genderSpinner.setOnItemSelectedListener(attrlistener);
        genderSpinner.setOnItemSelectedEvenIfUnchangedListener(attrlistener);
        // The down-arrow file is also reloaded for the birthday frame below.
        File arrowDownFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/register_arrow-down.png");
        registerImage = DensityImageLoader.loadBitmap(arrowDownFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        genderArrowImage = new ImageView(getActivity());
        genderArrowImage.setImageBitmap(registerImage);
        genderFlame.addView(genderArrowImage);
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The arrow is pinned to the right edge, centered vertically, with a 1% zoom-level margin.
        arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        arrowParams.rightMargin = (int) (0.01 * activity.getZoomLevel());
        genderArrowImage.setLayoutParams(arrowParams);
        genderText = new TextView(getActivity());
        genderText.setTextColor(Color.rgb(34, 34, 34));
        // The value text size is truncated to a whole sp number without the density division used
        // for the inputs; 13 x 1.5 = 19.5 becomes 19 sp.
        genderText.setTextSize((float) ((int) (13 * activity.getScrollY())));
        genderText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // A raw 20 px left padding, not scaled by zoom level, keeps the text off the border.
        genderText.setPadding(20, 0, 0, 0);
        genderFlame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag must be set before performClick, so the selection that comes from the
                // opened dropdown is accepted by the listener.
                genderPicked = true;
                genderSpinner.performClick();
            }
        });
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        // The spinner stays INVISIBLE but still takes layout space. It is added before genderText,
        // and a FrameLayout draws later children on top, so the text is drawn above it.
        genderSpinner.setVisibility(View.INVISIBLE);
        genderFlame.addView(genderSpinner);
        genderText.setLayoutParams(textParams);
        genderFlame.addView(genderText);
        l.addView(genderFlame);

        // Birthday row. No required marker is added, which matches validateInputs not checking the
        // birthday.
        LinearLayout birthdayLayout = new LinearLayout(getActivity());
        birthdayLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams birthdayLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        birthdayLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        birthdayLayoutParam.topMargin = (int) (0.03 * activity.getZoomLevel());
        birthdayLayout.setLayoutParams(birthdayLayoutParam);
        TextView birthdayTextView = new TextView(getActivity());
        birthdayTextView.setText(resources.getString(R.string.register_bitrhday));
        birthdayTextView.setTextSize(13 * activity.getScrollY());
        //BOLD
        birthdayTextView.setTypeface(Typeface.DEFAULT_BOLD);
        birthdayTextView.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams birthdayTextViewParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        birthdayTextViewParam.gravity = Gravity.CENTER_VERTICAL;
        birthdayTextView.setLayoutParams(birthdayTextViewParam);
        birthdayLayout.addView(birthdayTextView);
        l.addView(birthdayLayout);
        // Tappable frame for the birthday. It holds an arrow and birthdayText and, instead of a
        // spinner, opens a separate picker dialog.
        FrameLayout birthdayFlame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams birthdayFlameParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        birthdayFlameParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        birthdayFlameParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        birthdayFlame.setLayoutParams(birthdayFlameParam);
        birthdayFlame.setBackgroundResource(R.drawable.layout_border);
        registerImage = DensityImageLoader.loadBitmap(arrowDownFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        birthdayArrowImage = new ImageView(getActivity());
        birthdayArrowImage.setImageBitmap(registerImage);
        FrameLayout.LayoutParams birthdayArrowImageParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        birthdayArrowImageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        birthdayArrowImageParams.rightMargin = (int) (0.01 * activity.getZoomLevel());
        birthdayArrowImage.setLayoutParams(birthdayArrowImageParams);
        birthdayFlame.addView(birthdayArrowImage);
        birthdayText = new TextView(getActivity());
        birthdayText.setTextColor(Color.rgb(34, 34, 34));
        birthdayText.setTextSize((float) ((int) (13 * activity.getScrollY())));
        birthdayText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        birthdayText.setPadding(20, 0, 0, 0);
        FrameLayout.LayoutParams birthdayTextParams_A = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        birthdayTextParams_A.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        birthdayText.setLayoutParams(birthdayTextParams_A);
        birthdayFlame.addView(birthdayText);
        // Opens BirthdayPickerFragment as a dialog whose arguments carry type FENLEDEX.
        // setBirthday is the public method that writes a chosen date into birthdayText and hides
        // the arrow.
        birthdayFlame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "FENLEDEX");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                BirthdayPickerFragment fragment = BirthdayPickerFragment.newInstance();
                fragment.setArguments(bundle);
                // The dialog is shown with a new fragment transaction under the tag Tag.
                fragment.show(ft, "Tag");
            }
        });
        l.addView(birthdayFlame);
        // Zip code row, required, with at most 7 characters allowed by validateInputs.
        LinearLayout zipCodeLayout = new LinearLayout(getActivity());
        zipCodeLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams zipCodeLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        zipCodeLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        zipCodeLayoutParam.topMargin = (int) (0.03 * activity.getZoomLevel());
        zipCodeLayout.setLayoutParams(zipCodeLayoutParam);
        TextView zipCodeText = new TextView(getActivity());
        zipCodeText.setText(resources.getString(R.string.register_zip_code));
        zipCodeText.setTextSize(13 * activity.getScrollY());
        //BOLD
        zipCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        zipCodeText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams zipCodeTextParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        zipCodeTextParam.gravity = Gravity.CENTER_VERTICAL;
        zipCodeText.setLayoutParams(zipCodeTextParam);
        zipCodeLayout.addView(zipCodeText);
        registerImage = DensityImageLoader.loadBitmap(requireFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        requireImage = new ImageView(getActivity());
        requireImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams zipImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        zipImageParam.leftMargin = (int) (0.01 * activity.getZoomLevel());
        zipImageParam.topMargin = (int) (0.006 * activity.getZoomLevel());
        requireImage.setLayoutParams(zipImageParam);
        zipCodeLayout.addView(requireImage);
        l.addView(zipCodeLayout);
        // Holds the narrow zip input and the lookup button side by side.
        LinearLayout zipCodeBoxLayout = new LinearLayout(getActivity());
        zipCodeBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
        zipCodeBoxLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        FrameLayout zipCodeBox = new FrameLayout(getActivity());
        // The zip box is 40% of the zoom level wide, 400 px at 1000, which leaves room for the
        // button to its right.
        LinearLayout.LayoutParams zipCodeBoxParam = new LinearLayout.LayoutParams((int) (0.4 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        zipCodeBoxParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        zipCodeBoxParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        zipCodeBox.setLayoutParams(zipCodeBoxParam);
        zipCodeBox.setBackgroundResource(R.drawable.layout_border);
        zipInput = new EditText(getActivity());
        zipInput.setBackground(null);
        zipInput.bringToFront();
        // TYPE_CLASS_NUMBER keeps the digit keyboard for the zip code, and the phone number below
        // uses the same type.
        zipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        zipInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        zipInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
        zipInput.setSingleLine();
        zipInput.setEnabled(true);
        zipInput.setMaxLines(1);
        zipInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                ((SpannableStringBuilder) nameInput.getText()).toString();
                zipInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        FrameLayout.LayoutParams zipCodeParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        zipCodeParam.gravity = Gravity.RIGHT;
        zipInput.setLayoutParams(zipCodeParam);
        zipCodeBox.addView(zipInput);
        zipCodeBoxLayout.addView(zipCodeBox);
        // Lookup button image, reloaded from the common path and scaled like the others.
        ImageView zipCodeImage = new ImageView(getActivity());
        registerImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/register_btn_zip.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        zipCodeImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams zipCodeImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Bottom gravity lines the button up with the lower edge of the zip box in the row.
        zipCodeImageParam.gravity = Gravity.BOTTOM;
        zipCodeImageParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        zipCodeImage.setLayoutParams(zipCodeImageParam);
        zipCodeBoxLayout.addView(zipCodeImage);
        zipCodeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The zip text is sent exactly as typed, even when it is empty, under the key
                // zipcode with the request name get_location_fenledex through the inherited
                // sendRequest. setAddress is the public way to fill the address field.
                Bundle args = new Bundle();
                args.putString("zipcode", zipInput.getText().toString());
                sendRequest(fragmentName, "get_location_fenledex", args);
            }
        });
        l.addView(zipCodeBoxLayout);

        // Address row, required, at most 40 characters.
        LinearLayout consignmentLayout = new LinearLayout(getActivity());
        consignmentLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams consignmentLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        consignmentLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        consignmentLayoutParam.topMargin = (int) (0.03 * activity.getZoomLevel());
        consignmentLayout.setLayoutParams(consignmentLayoutParam);
        TextView consignmentTextView = new TextView(getActivity());
        consignmentTextView.setText(resources.getString(R.string.register_post_address));
        consignmentTextView.setTextSize(13 * activity.getScrollY());
        //BOLD
        consignmentTextView.setTypeface(Typeface.DEFAULT_BOLD);
        consignmentTextView.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams consignmentTextViewParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        consignmentTextViewParam.gravity = Gravity.CENTER_VERTICAL;
        consignmentTextView.setLayoutParams(consignmentTextViewParam);
        consignmentLayout.addView(consignmentTextView);
        registerImage = DensityImageLoader.loadBitmap(requireFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        requireImage = new ImageView(getActivity());
        requireImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams consignmentImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        consignmentImageParam.leftMargin = (int) (0.01 * activity.getZoomLevel());
        consignmentImageParam.topMargin = (int) (0.006 * activity.getZoomLevel());
        requireImage.setLayoutParams(consignmentImageParam);
        consignmentLayout.addView(requireImage);
        l.addView(consignmentLayout);
        FrameLayout consignmentLayoutFlame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams consignmentFrameParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        consignmentFrameParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        consignmentFrameParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        consignmentLayoutFlame.setLayoutParams(consignmentFrameParam);
        consignmentLayoutFlame.setBackgroundResource(R.drawable.layout_border);
        // Address input; besides typing, setAddress can replace its whole text.
        addressInput = new EditText(getActivity());
        addressInput.setBackground(null);
        addressInput.bringToFront();
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT);
        addressInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addressInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
        addressInput.setSingleLine();
        addressInput.setEnabled(true);
        addressInput.setMaxLines(1);
        addressInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                ((SpannableStringBuilder) nameInput.getText()).toString();
                addressInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        FrameLayout.LayoutParams consignmentInputParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // With a MATCH_PARENT field the RIGHT layout gravity has no room to move it, and the text
        // placement comes from the field's own LEFT gravity.
        consignmentInputParam.gravity = Gravity.RIGHT;
        addressInput.setLayoutParams(consignmentInputParam);
        consignmentLayoutFlame.addView(addressInput);
        l.addView(consignmentLayoutFlame);

        // House number row, required, at most 40 characters.
        LinearLayout pickupLayout = new LinearLayout(getActivity());
        pickupLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams pickupLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pickupLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        pickupLayoutParam.topMargin = (int) (0.03 * activity.getZoomLevel());
        pickupLayout.setLayoutParams(pickupLayoutParam);
        TextView pickupTextView = new TextView(getActivity());
        pickupTextView.setText(resources.getString(R.string.register_number_home));
        pickupTextView.setTextSize(13 * activity.getScrollY());
        //BOLD
        pickupTextView.setTypeface(Typeface.DEFAULT_BOLD);
        pickupTextView.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams pickupTextViewParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        pickupTextViewParam.gravity = Gravity.CENTER_VERTICAL;
        pickupTextView.setLayoutParams(pickupTextViewParam);
        pickupLayout.addView(pickupTextView);
        registerImage = DensityImageLoader.loadBitmap(requireFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        requireImage = new ImageView(getActivity());
        requireImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams pickupImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pickupImageParam.leftMargin = (int) (0.01 * activity.getZoomLevel());
        pickupImageParam.topMargin = (int) (0.006 * activity.getZoomLevel());
        requireImage.setLayoutParams(pickupImageParam);
        pickupLayout.addView(requireImage);
        l.addView(pickupLayout);
        FrameLayout pickupLayoutFlame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams pickupFrameParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        pickupFrameParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        pickupFrameParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        pickupLayoutFlame.setLayoutParams(pickupFrameParam);
        pickupLayoutFlame.setBackgroundResource(R.drawable.layout_border);
        homeInput = new EditText(getActivity());
        homeInput.setBackground(null);
        homeInput.bringToFront();
        homeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        homeInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        homeInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
        homeInput.setSingleLine();
        homeInput.setEnabled(true);
        homeInput.setMaxLines(1);
        homeInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                ((SpannableStringBuilder) nameInput.getText()).toString();
                homeInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        FrameLayout.LayoutParams pickupInputParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pickupInputParam.gravity = Gravity.RIGHT;
        homeInput.setLayoutParams(pickupInputParam);
        pickupLayoutFlame.addView(homeInput);
        l.addView(pickupLayoutFlame);
        // The apartment label has no required marker, since validateInputs accepts an empty
        // apartment.
        TextView otherInputLabel = new TextView(getActivity());
        otherInputLabel.setText(resources.getString(R.string.register_apartment));
        otherInputLabel.setTextSize(13 * activity.getScrollY());
        //BOLD
        otherInputLabel.setTypeface(Typeface.DEFAULT_BOLD);
        otherInputLabel.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams otherInputLabelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        otherInputLabelParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        otherInputLabelParam.topMargin = (int) (0.03 * activity.getZoomLevel());
        otherInputLabel.setLayoutParams(otherInputLabelParam);
        l.addView(otherInputLabel);
        FrameLayout otherInputFlame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams otherInputFlameParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        otherInputFlameParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        otherInputFlameParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        otherInputFlame.setLayoutParams(otherInputFlameParam);
        otherInputFlame.setBackgroundResource(R.drawable.layout_border);
        // Apartment input, checked only for length over 40.
        apartmentInput = new EditText(getActivity());
        apartmentInput.setBackground(null);
        apartmentInput.bringToFront();
        apartmentInput.setInputType(InputType.TYPE_CLASS_TEXT);
        apartmentInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        apartmentInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
        apartmentInput.setSingleLine();
        apartmentInput.setEnabled(true);
        apartmentInput.setMaxLines(1);
        apartmentInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                ((SpannableStringBuilder) nameInput.getText()).toString();
                apartmentInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        FrameLayout.LayoutParams otherInputParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        otherInputParam.gravity = Gravity.RIGHT;
        apartmentInput.setLayoutParams(otherInputParam);
        otherInputFlame.addView(apartmentInput);
        l.addView(otherInputFlame);

        // Phone row, required, at most 20 characters.
        LinearLayout telephoneLayout = new LinearLayout(getActivity());
        telephoneLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams telephoneLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        telephoneLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        telephoneLayoutParam.topMargin = (int) (0.03 * activity.getZoomLevel());
        telephoneLayout.setLayoutParams(telephoneLayoutParam);
        TextView telephoneLabel = new TextView(getActivity());
        telephoneLabel.setText(resources.getString(R.string.register_phone));
        telephoneLabel.setTextSize(13 * activity.getScrollY());
        //BOLD
        telephoneLabel.setTypeface(Typeface.DEFAULT_BOLD);
        telephoneLabel.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams telephoneTextLabelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        telephoneTextLabelParam.gravity = Gravity.CENTER_VERTICAL;
        telephoneLabel.setLayoutParams(telephoneTextLabelParam);
        telephoneLayout.addView(telephoneLabel);
        registerImage = DensityImageLoader.loadBitmap(requireFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        requireImage = new ImageView(getActivity());
        requireImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams telephoneImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        telephoneImageParam.leftMargin = (int) (0.01 * activity.getZoomLevel());
        telephoneImageParam.topMargin = (int) (0.006 * activity.getZoomLevel());
        requireImage.setLayoutParams(telephoneImageParam);
        telephoneLayout.addView(requireImage);
        l.addView(telephoneLayout);
        FrameLayout telephoneInputLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams telephoneFlameParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        telephoneFlameParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        telephoneFlameParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        telephoneInputLayout.setLayoutParams(telephoneFlameParam);
        telephoneInputLayout.setBackgroundResource(R.drawable.layout_border);
        phoneInput = new EditText(getActivity());
        phoneInput.setBackground(null);
        phoneInput.bringToFront();
        // The number input type, like the zip field's, brings up the digit keyboard.
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        phoneInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
        phoneInput.setSingleLine();
        phoneInput.setEnabled(true);
        phoneInput.setMaxLines(1);
        // The hint asks the user to leave out hyphens. It is shown only while the field is empty
        // and never becomes field text.
        phoneInput.setHint("ハイフン(-)は不要");
        phoneInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                ((SpannableStringBuilder) nameInput.getText()).toString();
                phoneInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        FrameLayout.LayoutParams phoneInputParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        phoneInputParam.gravity = Gravity.RIGHT;
        phoneInput.setLayoutParams(phoneInputParam);
        telephoneInputLayout.addView(phoneInput);
        l.addView(telephoneInputLayout);
        // Prefecture row. Its value comes from the category list in
        // RootActivityImpl.shopCategories.
        LinearLayout countryLayout = new LinearLayout(getActivity());
        countryLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams countryLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countryLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        countryLayoutParam.topMargin = (int) (0.03 * activity.getZoomLevel());
        countryLayout.setLayoutParams(countryLayoutParam);
        TextView countryLabel = new TextView(getActivity());
        countryLabel.setText(resources.getString(R.string.register_country));
        countryLabel.setTextSize(13 * activity.getScrollY());
        //BOLD
        countryLabel.setTypeface(Typeface.DEFAULT_BOLD);
        countryLabel.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams countryLabelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        countryLabelParam.gravity = Gravity.CENTER_VERTICAL;
        countryLabel.setLayoutParams(countryLabelParam);
        countryLayout.addView(countryLabel);
        registerImage = DensityImageLoader.loadBitmap(requireFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        requireImage = new ImageView(getActivity());
        requireImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams countryImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countryImageParam.leftMargin = (int) (0.01 * activity.getZoomLevel());
        countryImageParam.topMargin = (int) (0.006 * activity.getZoomLevel());
        requireImage.setLayoutParams(countryImageParam);
        countryLayout.addView(requireImage);
        l.addView(countryLayout);
        FrameLayout countryFlame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams countryFlameParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        countryFlameParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        countryFlameParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        countryFlame.setLayoutParams(countryFlameParam);
        countryFlame.setBackgroundResource(R.drawable.layout_border);
        // loadPrefectures must run before the spinner is built, because the spinner takes its
        // entries from prefectureNames.
        loadPrefectures();
        prefectureSpinner = CommonMethod.buildDropdownView(getActivity(), prefectureNames);
        prefectureSpinner.set_title(dialogTitle);
        AdapterView.OnItemSelectedListener countryListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As with gender, only a selection that follows a tap on this frame is applied.
                if (prefecturePicked) {
                    prefecturePicked = false;
                    String prefectureName = prefectureNames.get(position);
                    prefectureText.setText(prefectureName);
                    // The same position indexes prefectureIds, which depends on the two lists
                    // being filled in step by loadPrefectures.
                    selectedPrefectureId = (int) prefectureIds.get(position);
                    // Shop names are rebuilt for the new category id, so the shop choices follow
                    // the picked prefecture.
                    loadShops(selectedPrefectureId);

                    // Clearing the shop text forces a new shop pick after any prefecture change,
                    // because validateInputs rejects an empty shop.
                    shopText.setText("");
                    prefectureArrowImage.setVisibility(View.INVISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        prefectureSpinner.setOnItemSelectedListener(countryListener);
        prefectureSpinner.setOnItemSelectedEvenIfUnchangedListener(countryListener);
        // The arrow file is loaded again here; each frame gets its own bitmap.
        registerImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/register_arrow-down.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        prefectureArrowImage = new ImageView(getActivity());
        prefectureArrowImage.setImageBitmap(registerImage);
        countryFlame.addView(prefectureArrowImage);
        FrameLayout.LayoutParams countryArrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countryArrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        countryArrowParams.rightMargin = (int) (0.01 * activity.getZoomLevel());
        prefectureArrowImage.setLayoutParams(countryArrowParams);
        prefectureText = new TextView(getActivity());
        // setHint does not change getText, so validateInputs still sees an empty string until a
        // prefecture is picked.
        prefectureText.setHint("都道府県");
        prefectureText.setTextColor(Color.rgb(34, 34, 34));
        prefectureText.setTextSize((float) ((int) (13 * activity.getScrollY())));
        prefectureText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        prefectureText.setPadding(20, 0, 0, 0);
        countryFlame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag must be set before performClick so the listener accepts the selection
                // from the dropdown.
                prefecturePicked = true;
                prefectureSpinner.performClick();
            }
        });
        FrameLayout.LayoutParams countryTextParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countryTextParams.gravity = Gravity.CENTER_VERTICAL;
        prefectureSpinner.setVisibility(View.INVISIBLE);
        countryFlame.addView(prefectureSpinner);
        prefectureText.setLayoutParams(countryTextParams);
        countryFlame.addView(prefectureText);
        l.addView(countryFlame);
        // Shop frame, the last dropdown. Its choices depend on the prefecture picked above it.
        FrameLayout courierLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams courierLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        courierLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        courierLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        courierLayout.setLayoutParams(courierLayoutParam);
        courierLayout.setBackgroundResource(R.drawable.layout_border);

        // Runs with selectedPrefectureId, which is 0 at this point, so only shops whose category
        // id is 0 are collected before the dropdown is built.
        loadShops(selectedPrefectureId);
        // The shop spinner is built from shopNames, the list loadShops fills in place.
        shopSpinner = CommonMethod.buildDropdownView(getActivity(), shopNames);
        shopSpinner.set_title(dialogTitle);


        shopItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Only a selection that follows a tap on the shop frame is applied, and the flag
                // is cleared first.
                if (shopPicked) {
                    shopPicked = false;
                    // The value taken from shopNames is the shop's display name, and that name is
                    // what shopText shows and the confirm Bundle sends as Shop.
                    String shopCode = shopNames.get(position);
                    shopText.setText(shopCode);

                    shopArrowImage.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        registerImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/register_arrow-down.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        shopArrowImage = new ImageView(getActivity());
        shopArrowImage.setImageBitmap(registerImage);
        courierLayout.addView(shopArrowImage);
        FrameLayout.LayoutParams consignmentArrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        consignmentArrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        consignmentArrowParams.rightMargin = (int) (0.01 * activity.getZoomLevel());
        shopArrowImage.setLayoutParams(consignmentArrowParams);
        shopText = new TextView(getActivity());
        // Like the prefecture hint, this hint leaves getText empty, so the shop check still fails
        // until a shop is picked.
        shopText.setHint("ご利用店舗名");
        shopText.setTextColor(Color.rgb(34, 34, 34));
        shopText.setTextSize((float) ((int) (13 * activity.getScrollY())));
        shopText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        shopText.setPadding(20, 0, 0, 0);
        courierLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag must be set before performClick so the listener accepts the pick.
                shopPicked = true;
                shopSpinner.performClick();
            }
        });
        FrameLayout.LayoutParams consignmentTextParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        consignmentTextParams.gravity = Gravity.CENTER_VERTICAL;
        shopSpinner.setVisibility(View.INVISIBLE);
        courierLayout.addView(shopSpinner);
        shopText.setLayoutParams(consignmentTextParams);
        courierLayout.addView(shopText);
        l.addView(courierLayout);
        // Note text placed between the address block and the email field.
        TextView requiredLabel = new TextView(getActivity());
        requiredLabel.setText(resources.getString(R.string.register_note));
        requiredLabel.setTextSize(11 * activity.getScrollY());
        requiredLabel.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams requiredLabelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        requiredLabelParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        requiredLabelParam.rightMargin = (int) (0.03 * activity.getZoomLevel());
        requiredLabelParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        requiredLabel.setLayoutParams(requiredLabelParam);
        l.addView(requiredLabel);
        // The email label has no required marker; validateInputs lets an empty email through and
        // checks only a filled one.
        TextView registerEmail = new TextView(getActivity());
        registerEmail.setText(resources.getString(R.string.register_email));
        registerEmail.setTextSize(13 * activity.getScrollY());
        //BOLD
        registerEmail.setTypeface(Typeface.DEFAULT_BOLD);
        registerEmail.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams emailLabelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        emailLabelParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        emailLabelParam.rightMargin = (int) (0.03 * activity.getZoomLevel());
        emailLabelParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        registerEmail.setLayoutParams(emailLabelParam);
        l.addView(registerEmail);
        FrameLayout emailLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams emailLayoutParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        emailLayoutParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        emailLayoutParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        emailLayout.setLayoutParams(emailLayoutParam);
        emailLayout.setBackgroundResource(R.drawable.layout_border);
        emailInput = new EditText(getActivity());
        emailInput.setBackground(null);
        emailInput.bringToFront();
        // The email-address variation flag is set on its own, without the text class bit.
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        emailInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
        emailInput.setSingleLine();
        emailInput.setEnabled(true);
        emailInput.setMaxLines(1);
        emailInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                ((SpannableStringBuilder) nameInput.getText()).toString();
                emailInput.setTextSize((float) (((int) (13 * activity.getScrollY())) / activity.density));
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        FrameLayout.LayoutParams emaiLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 1% top margin moves this field down a little less than the 2% used by the other
        // inputs.
        emaiLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        emaiLayoutParams.topMargin = (int) (0.01 * activity.getZoomLevel());
        emailInput.setLayoutParams(emaiLayoutParams);
        emailLayout.addView(emailInput);
        l.addView(emailLayout);
        // Label for a read-only number taken from the member info.
        TextView registerNumbe = new TextView(getActivity());
        registerNumbe.setText(resources.getString(R.string.register_number_app));
        registerNumbe.setTextSize(13 * activity.getScrollY());
        //BOLD
        registerNumbe.setTypeface(Typeface.DEFAULT_BOLD);
        registerNumbe.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams numLabelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        numLabelParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        numLabelParam.rightMargin = (int) (0.03 * activity.getZoomLevel());
        numLabelParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        registerNumbe.setLayoutParams(numLabelParam);
        l.addView(registerNumbe);
        FrameLayout numFlame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams numParam = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), (int) (0.1 * activity.getZoomLevel()));
        numParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        numParam.topMargin = (int) (0.02 * activity.getZoomLevel());
        numFlame.setLayoutParams(numParam);
        // A gray border sets the number box apart from the editable fields.
        numFlame.setBackgroundResource(R.drawable.layout_border_gray_fenledex);
        final TextView applicationNumber = new TextView(getActivity());
        // The user id is zero-padded to seven digits: 1234 becomes 0001234. An id with more than
        // seven digits keeps all of its digits.
        applicationNumber.setText(String.format("%1$07d", new Object[]{Integer.valueOf(RootActivityImpl.memberInfo.getUserId())}));
        applicationNumber.setTextSize(18 * activity.getScrollY());
        applicationNumber.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams appLabelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        appLabelParams.gravity = Gravity.CENTER;
        applicationNumber.setLayoutParams(appLabelParams);
        numFlame.addView(applicationNumber);
        l.addView(numFlame);

        // Agreement row: the check box, the terms link text and the text after it, centered.
        LinearLayout checkBoxLayout = new LinearLayout(getActivity());
        checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams checkBoxLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkBoxLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
        checkBoxLayoutParam.topMargin = (int) (0.05 * activity.getZoomLevel());
        checkBoxLayout.setLayoutParams(checkBoxLayoutParam);

        // The empty box image becomes the frame's background, so the WRAP_CONTENT frame is at
        // least as large as the box image.
        registerImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "fenledex/register_check_box.png").getAbsolutePath());
        Bitmap finalRegisterImage_F11 = registerImage;
        if (activity.getScrollY() != 1.0f) {
            finalRegisterImage_F11 = CommonMethod.scaleBitmap(finalRegisterImage_F11, finalRegisterImage_F11.getWidth() * activity.getScrollY(), finalRegisterImage_F11.getHeight() * activity.getScrollY());
        }
        BitmapDrawable drawableBitmap = new BitmapDrawable(getResources(), finalRegisterImage_F11);
        FrameLayout checkBoxClickLayout = new FrameLayout(getActivity());
        checkBoxClickLayout.setBackground(drawableBitmap);
        checkBoxClickLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The check mark image, scaled by the same factor as the box, is laid over the box inside
        // the frame.
        Bitmap finalRegisterImage_F2 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "fenledex/register_check_checkes.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            finalRegisterImage_F2 = CommonMethod.scaleBitmap(finalRegisterImage_F2, finalRegisterImage_F2.getWidth() * activity.getScrollY(), finalRegisterImage_F2.getHeight() * activity.getScrollY());
        }
        agreementCheckImage = new ImageView(getActivity());
        agreementCheckImage.setImageBitmap(finalRegisterImage_F2);
        LinearLayout.LayoutParams checkImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkImageParam.gravity = Gravity.CENTER;
        agreementCheckImage.setLayoutParams(checkImageParam);
        // The mark starts INVISIBLE, so the form always opens with the agreement unchecked.
        agreementCheckImage.setVisibility(View.INVISIBLE);
        // The whole box frame takes the tap, not only the mark, so an unchecked box, whose mark is
        // invisible, can still be tapped.
        checkBoxClickLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // チェックマークの表示・非表示を切り替える
                int visibility = View.INVISIBLE;
                // Each tap flips the mark between INVISIBLE (unchecked) and VISIBLE (checked), and
                // it starts INVISIBLE.
                if (agreementCheckImage.getVisibility() == View.INVISIBLE) {
                    visibility = View.VISIBLE;
                }

                agreementCheckImage.setVisibility(visibility);
            }
        });
        checkBoxClickLayout.addView(agreementCheckImage);
        checkBoxLayout.addView(checkBoxClickLayout);
        TextView agreementText = new TextView(getActivity());
        agreementText.setText(resources.getString(R.string.register_url));
        agreementText.setTextSize(13 * activity.getScrollY());
        agreementText.setTextColor(Color.rgb(33, 174, 230));
        LinearLayout.LayoutParams agreementTextParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        agreementTextParam.leftMargin = (int) (0.03 * activity.getZoomLevel());
        agreementText.setLayoutParams(agreementTextParam);
        agreementText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks the listener to open a web page, passing the page address under MOVE_URL
                // with the move name move_web.
                Bundle args = new Bundle();
                args.putString("MOVE_URL", "https://introduction.service.example/shop/kiyaku/");
                listener.onMove(fragmentName, "move_web", args);
            }
        });
        checkBoxLayout.addView(agreementText);
        TextView agreementAgreeText = new TextView(getActivity());
        agreementAgreeText.setText(resources.getString(R.string.register_ok));
        agreementAgreeText.setTextSize(13 * activity.getScrollY());
        agreementAgreeText.setTextColor(Color.rgb(34, 34, 34));
        agreementAgreeText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        checkBoxLayout.addView(agreementAgreeText);
        l.addView(checkBoxLayout);
        // Confirm button image, loaded and scaled like the other images.
        registerImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "fenledex/register_btn_check.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            registerImage = CommonMethod.scaleBitmap(registerImage, registerImage.getWidth() * activity.getScrollY(), registerImage.getHeight() * activity.getScrollY());
        }
        ImageView registerConfirmImage = new ImageView(getActivity());
        registerConfirmImage.setImageBitmap(registerImage);
        LinearLayout.LayoutParams confirmRegisterImageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        confirmRegisterImageParam.gravity = Gravity.CENTER_HORIZONTAL;
        confirmRegisterImageParam.topMargin = (int) (0.05 * activity.getZoomLevel());
        registerConfirmImage.setLayoutParams(confirmRegisterImageParam);
        registerConfirmImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // validateInputs runs every check and updates every error box. The Bundle is built
                // and the screen changes only when every check passed.
                if (validateInputs()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Name", nameInput.getText().toString());
                    bundle.putString("NameKana", kanaInput.getText().toString());
                    // The picker values are read from their TextViews, so these entries hold the
                    // displayed texts, not spinner positions.
                    bundle.putString("Gender", genderText.getText().toString());
                    bundle.putString("Birthday", birthdayText.getText().toString());
                    bundle.putString("Zipcode", zipInput.getText().toString());
                    bundle.putString("Address", addressInput.getText().toString());
                    bundle.putString("Home", homeInput.getText().toString());
                    bundle.putString("Apartment", apartmentInput.getText().toString());
                    bundle.putString("Phone", phoneInput.getText().toString());
                    // The prefecture text travels under the key Category.
                    bundle.putString("Category", prefectureText.getText().toString());
                    bundle.putString("Shop", shopText.getText().toString());
                    bundle.putString("Email", emailInput.getText().toString());
                    // User carries the zero-padded number exactly as displayed.
                    bundle.putString("User", applicationNumber.getText().toString());
                    bundle.putString("bitrhday_Param", birthdayParam);
                    // The route name move_confirm_register_fenledex tells the activity which
                    // screen to open with this Bundle.
                    activity.onMove(fragmentName, "move_confirm_register_fenledex", bundle);
                }
            }
        });
        l.addView(registerConfirmImage);
        // Privacy label at the bottom of the form, opened as a document.
        TextView handlingLabel = new TextView(getActivity());
        handlingLabel.setText(resources.getString(R.string.register_privacy_policy));
        handlingLabel.setTextSize(13 * activity.getScrollY());
        handlingLabel.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams handlingLabelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        handlingLabelParam.gravity = Gravity.CENTER_HORIZONTAL;
        handlingLabelParam.topMargin = (int) (0.05 * activity.getZoomLevel());
        // An 8% bottom margin, 80 px at zoom level 1000, leaves space below the last item at the
        // end of the scroll.
        handlingLabelParam.bottomMargin = (int) (0.08 * activity.getZoomLevel());
        handlingLabel.setLayoutParams(handlingLabelParam);
        handlingLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("MOVE_URL", "https://www.company.example/pdf/privacy.pdf");
                // Uses the move name move_web_pdf with the document address under MOVE_URL.
                listener.onMove(fragmentName, "move_web_pdf", args);
            }
        });
        l.addView(handlingLabel);
    }

    /**
     * Runs every field check in turn without stopping at the first failure, so all failing fields
     * show their boxes at once, and hides the box of each field that now passes. It returns true
     * only if no check failed.
     */
    public boolean validateInputs() {
        boolean validate = true;
        // Emptiness is an exact comparison with the empty string, so a value made only of spaces
        // counts as filled.
        if (nameInput.getText().toString().equals("")) {
            nameErrorMessage = "名前を入力してください。";
            nameError.setText("名前を入力してください。");
            nameErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            // Length is counted in UTF-16 units: 40 kanji pass, 41 fail, and a character outside
            // the basic plane counts as two.
            if (nameInput.getText().toString().length() > 40) {
                nameErrorMessage = "名前は40文字以内で入力してください。";
                nameError.setText("名前は40文字以内で入力してください。");
                nameErrorLayout.setVisibility(View.VISIBLE);
                validate = false;
            } else {
                nameErrorLayout.setVisibility(View.GONE);
            }
        }

        if (kanaInput.getText().toString().equals("")) {
            kanaErrorMessage = "フリガナを入力してください。";
            kanaError.setText("フリガナを入力してください。");
            kanaErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            if (kanaInput.getText().toString().length() > 40) {
                kanaErrorMessage = "フリガナは40文字以内で入力してください。";
                kanaError.setText("フリガナは40文字以内で入力してください。");
                kanaErrorLayout.setVisibility(View.VISIBLE);
                validate = false;
            } else {
                kanaErrorLayout.setVisibility(View.GONE);
            }
        }

        // Gender is checked through the displayed text, which stays empty until a pick has been
        // applied by the listener.
        if (genderText.getText().toString().equals("")) {
            genderErrorMessage = "性別を選択してください。";
            genderError.setText("性別を選択してください。");
            genderErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            genderErrorLayout.setVisibility(View.GONE);
        }

        if (zipInput.getText().toString().equals("")) {
            zipErrorMessage = "郵便番号を入力してください。";
            zipError.setText("郵便番号を入力してください。");
            zipErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            // A 7-digit zip passes and 8 digits fail. Shorter values, such as 3 digits, also pass
            // because only the maximum is checked.
            if (zipInput.getText().toString().length() > 7) {
                zipErrorMessage = "郵便番号は7文字以内で入力してください。";
                zipError.setText("郵便番号は7文字以内で入力してください。");
                zipErrorLayout.setVisibility(View.VISIBLE);
                validate = false;
            } else {
                zipErrorLayout.setVisibility(View.GONE);
            }
        }

        if (addressInput.getText().toString().equals("")) {
            addressErrorMessage = "住所を入力してください。";
            addressError.setText("住所を入力してください。");
            addressErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            if (addressInput.getText().toString().length() > 40) {
                addressErrorMessage = "住所は40文字以内で入力してください。";
                addressError.setText("住所は40文字以内で入力してください。");
                addressErrorLayout.setVisibility(View.VISIBLE);
                validate = false;
            } else {
                addressErrorLayout.setVisibility(View.GONE);
            }
        }

        if (homeInput.getText().toString().equals("")) {
            homeErrorMessage = "番地を入力してください。";
            homeError.setText("番地を入力してください。");
            homeErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            if (homeInput.getText().toString().length() > 40) {
                homeErrorMessage = "番地は40文字以内で入力してください。";
                homeError.setText("番地は40文字以内で入力してください。");
                homeErrorLayout.setVisibility(View.VISIBLE);
                validate = false;
            } else {
                homeErrorLayout.setVisibility(View.GONE);
            }
        }

        // The apartment field is optional: only the length is checked, and an empty value clears
        // its error box.
        if (apartmentInput.getText().toString().length() > 40) {
            apartmentErrorMessage = "番地は40文字以内で入力してください。";
            apartmentError.setText("番地は40文字以内で入力してください。");
            apartmentErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            apartmentErrorLayout.setVisibility(View.GONE);
        }


        if (phoneInput.getText().toString().equals("")) {
            phoneErrorMessage = "電話番号を入力してください。";
            phoneError.setText("電話番号を入力してください。");
            phoneErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            // Up to 20 characters pass, so a number of any shorter length is accepted.
            if (phoneInput.getText().toString().length() > 20) {
                phoneErrorMessage = "電話番号は20文字以内で入力してください。";
                phoneError.setText("電話番号は20文字以内で入力してください。");
                phoneErrorLayout.setVisibility(View.VISIBLE);
                validate = false;
            } else {
                phoneErrorLayout.setVisibility(View.GONE);
            }
        }
        // The email field is optional: an empty field hides its error box and does not affect the
        // result.
        if (emailInput.getText().toString().equals("")) {
            emailErrorLayout.setVisibility(View.GONE);
        } else {
            // Over 40 characters fails without running the pattern check.
            if (emailInput.getText().toString().length() > 40) {
                emailErrorMessage = "メールアドレスは40文字以内で入力してください。";
                emailError.setText("メールアドレスは40文字以内で入力してください。");
                emailErrorLayout.setVisibility(View.VISIBLE);
                validate = false;
            } else {
                // validateEmail shows or hides the email error box itself, so only the result is
                // used here.
                if (!validateEmail(emailInput.getText().toString())) {
                    validate = false;
                }
            }
        }
        if (prefectureText.getText().toString().equals("")) {
            prefectureErrorMessage = "都道府県を選択してください。";
            prefectureError.setText("都道府県を選択してください。");
            prefectureErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            prefectureErrorLayout.setVisibility(View.GONE);
        }

        // shopText is cleared on every prefecture pick, so this check also catches a prefecture
        // change made after a shop was chosen.
        if (shopText.getText().toString().equals("")) {
            shopErrorMessage = "ご利用店舗名を選択してください。";
            shopError.setText("ご利用店舗名を選択してください。");
            shopErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            shopErrorLayout.setVisibility(View.GONE);
        }

        // Agreement is read from the check mark's visibility; only INVISIBLE counts as not agreed.
        if (agreementCheckImage.getVisibility() == View.INVISIBLE) {
            agreementErrorMessage = "利用規約同意をチェックしてください。";
            agreementError.setText("利用規約同意をチェックしてください。");
            agreementErrorLayout.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            agreementErrorLayout.setVisibility(View.GONE);
        }
        // Scrolls to the offset given by the ScrollView's getTop(). The error boxes were added
        // right under the title, near the start of the content.
        scrollView.scrollTo(0, scrollView.getTop());
        return validate;
    }

    /**
     * Besides returning the result, this method shows or hides emailErrorLayout itself, which is
     * why validateInputs adds only the length check before calling it.
     */
    public boolean validateEmail(String email) {
        // [a-zA-Z0-9._-]+ is the local part, @ is literal, then labels of letters, digits and
        // hyphens joined by single dots; the whole text has to match.
        Pattern p = Pattern.compile("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+");
        // The pattern is compiled again on every call.
        Matcher m = p.matcher(email);
        // A plus sign in the local part fails because it is outside the first character class, and
        // an underscore in the domain fails for the same reason.
        if (m.matches()) {
            emailErrorLayout.setVisibility(View.GONE);
            return true;
        } else {
            emailErrorMessage = "メールアドレスはメールの形式で入力してください。";
            emailError.setText("メールアドレスはメールの形式で入力してください。");
            emailErrorLayout.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Fills the prefecture dropdown data from the category list in RootActivityImpl.shopCategories.
     * Names and ids are appended in the same order, so the same position indexes both lists, and
     * the prefecture listener relies on that pairing.
     */
    public void loadPrefectures() {
        // The name list is cleared before refilling, so calling this again does not repeat the
        // prefecture names.
        prefectureNames.clear();

        prefectures = RootActivityImpl.shopCategories.getCategories();
        // An empty category list leaves the prefecture dropdown with no entries to pick.
        for (int i = 0; i < prefectures.size(); i++) {
            prefectureNames.add(RootActivityImpl.shopCategories.getCategories().get(i).getCategoryName());
            prefectureIds.add(RootActivityImpl.shopCategories.getCategories().get(i).getCategoryId());
        }
    }

    /**
     * Collects the names of shops from RootActivityImpl.appShops whose category id equals the
     * given id, in list order. With no match, shopNames ends up empty.
     */
    public void loadShops(int prefectureid) {
        // Clearing in place keeps the same list object while its contents are replaced.
        shopNames.clear();
        ArrayList<ShopCategoryData> shopCategoryDataList = RootActivityImpl.appShops.getShops();
        for (int i = 0; i < shopCategoryDataList.size(); i++) {
            // Each shop's category id is compared with the int argument; only matching shops are
            // kept, in their original order.
            if (shopCategoryDataList.get(i).getCategoryId() == prefectureid) {
                shopNames.add(shopCategoryDataList.get(i).getShopName());
            }
        }
        if (shopNames.size() >= 0) {
            // Builds a fresh SettingsSpinner from shopNames, stores it in shopSpinner and attaches
            // shopItemSelectedListener through both listener setters.
            shopSpinner = CommonMethod.buildDropdownView(getActivity(), shopNames);
            shopSpinner.setOnItemSelectedListener(shopItemSelectedListener);
            shopSpinner.setOnItemSelectedEvenIfUnchangedListener(shopItemSelectedListener);
        }
    }

    public void setAddress(String Address) {
        // Replaces the whole address text; the field's watcher then applies the scaled text size
        // again.
        addressInput.setText(Address);
    }

    public void setBirthday(String birthday) {
        // Writes the chosen date text into birthdayText, where the confirm button reads it.
        birthdayText.setText(birthday);
        // The arrow is hidden once a birthday is shown, as the dropdown listeners do for their own
        // fields.
        birthdayArrowImage.setVisibility(View.INVISIBLE);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This name is passed as the sender to sendRequest and onMove calls made from this
        // fragment.
        fragmentName = "RegisterFenledexFragment";
        // Assumes the hosting activity is a RootActivityImpl; the cast fails for any other host.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The loading dialog shown here is hidden by the main-thread task posted from run, after
        // the form is built or when the root layout is already gone.
        activity.showLoadingDialog(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later view creation the existing root layout, with its built form and entered
        // values, is reused.
        if (rootLayout != null) {
            ViewGroup viewGroup = (ViewGroup) rootLayout.getParent();
            if (viewGroup != null) {
                // A view can have only one parent, so the old container has to give it up before
                // it is returned again.
                viewGroup.removeView(rootLayout);
            }
        } else if (savedInstanceState == null) {
            // Inflated without a parent; the fragment manager attaches the returned view.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_register_fenledex, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));
            // Starts the background thread whose run method delays the build; the form is not
            // built yet when this method returns.
            new Thread(this).start();
        }
        return rootLayout;
    }

    public void onDestroy() {
        if (rootLayout != null) {
            // Removes all child views and clears the field; a task still pending from run sees the
            // null and only hides the loading dialog.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Returns early when onCreate has not stored the activity yet.
        if (activity == null) {
            return;
        }
        activity.clearPendingFlag();
        // When navigation is hidden, the buttons are hidden and the mainFragment check below is
        // skipped, so this path always reaches setFragmentVisible(false).
        if (activity.hideNavigation) {
            if (activity.navigationFragment != null) {
                activity.navigationFragment.hideButtons();
            }
            activity.navigationHidden = true;
        } else {
            if (activity.navigationFragment != null) {
                // With navigation shown, the left and right icons and click handlers are set
                // through navigationFragment with the values 1 and 2.
                activity.navigationFragment.setLeftNavIcon(1);
                activity.navigationFragment.setLeftClickListener(1);
                activity.navigationFragment.setRightNavIcon(2);
                activity.navigationFragment.setRightClickListener(2);
            }
            // When mainFragment is null the method returns here, so neither selectFooterItem nor
            // setFragmentVisible(false) runs on this path.
            if (activity.mainFragment == null) {
                return;
            }
            activity.selectFooterItem("", null);
        }
        activity.setFragmentVisible(false);
    }

    public void onStart() {
        super.onStart();
    }

    public void run() {
        try {
            // 400ms待ってからメインスレッドでフォームを生成する
            Thread.sleep(400);
            // The task is posted to the main looper because buildForm creates and changes views.
            // If the sleep is interrupted, the catch ends the thread without posting, and
            // buildForm does not run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // onDestroy may have run during the wait; in that case nothing is built, and
                    // only the dialog is hidden.
                    if (rootLayout == null) {
                        activity.showLoadingDialog(false);
                        return;
                    }
                    buildForm();
                    // The dialog is hidden only after buildForm returns, so it covers the whole
                    // build.
                    activity.showLoadingDialog(false);
                }
            });
        } catch (Exception e) {
        }
    }
}
