/*
 * Shows one car's maintenance history screen. It has a header with a close icon, a body text, a
 * history button and six item rows, each keyed by a prefix plus the car id. onCreate reads the car
 * id and page position from the arguments and turns the loading dialog on. onCreateView inflates
 * the layout and starts this Runnable, which sleeps 700 ms, posts populateHistoryLayout to the
 * main thread and then hides the dialog. Tapping a row's button or date sets requestPending and
 * opens DateDialogFragment with that row's key. refreshDateText re-reads one key into the views
 * populateHistoryLayout created, then clears requestPending.
 */
package app.mycar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * The class implements Runnable so the same instance can be the body of the thread started in
 * onCreateView. run itself never touches a view; it only sleeps and then posts the build to the
 * main looper.
 */
public class MyCarMaintenanceHistoryFragment extends AbstractCommonFragment implements Runnable {
    /**
     * The host activity is cast once in onCreate, and every later call goes through this
     * reference: zoom level, getScrollY, loading dialog, navigation bar and app events. The cast
     * throws ClassCastException if the fragment is hosted by any other activity type.
     */
    RootActivityImpl activity;
    /**
     * Each of the six items keeps an ImageView button and a TextView date as fields rather than
     * locals, because refreshDateText must reach them after the build. After every update exactly
     * one view of each pair is VISIBLE: the button when no date is stored, the date text
     * otherwise.
     */
    TextView airFilterDateText;
    ImageView airFilterButton;
    ImageView batteryButton;
    TextView batteryDateText;
    /**
     * This id is appended to every preference key and dialog key. For a car id of 12 the washer
     * key is DATE_WASHER_MYCAR_12; when the CAR_ID argument is absent, the id is an empty string.
     */
    String carId;
    /**
     * This is the pixel height shared by all six item rows, computed once in onCreate from the
     * activity's zoom level.
     */
    int rowHeight;
    ImageView engineOilButton;
    TextView engineOilDateText;
    ImageView oilFilterButton;
    TextView oilFilterDateText;
    /**
     * This view is returned from onCreateView and also marks whether a build is due. onCreateView
     * builds only while it is null, onDestroyView resets it to null, and the posted build skips
     * populateHistoryLayout once it has become null.
     */
    RelativeLayout rootLayout;
    Resources resources;
    ImageView wiperButton;
    TextView wiperDateText;
    ImageView washerButton;
    TextView washerDateText;
    // Set while a date dialog is open so that only one is shown at a time
    public boolean requestPending = false;
    /**
     * These metrics convert dp to pixels, both for the size unit in populateHistoryLayout and for
     * the body text's line spacing.
     */
    DisplayMetrics displayMetrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.screenName = "MyCarMaintenanceHistoryFragment";
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
        // The row height is 13 percent of the zoom level, truncated to int. A zoom level of 1080
        // gives 140.4, which becomes 140 px.
        this.rowHeight = (int) (this.activity.getZoomLevel() * 0.13d);
        // getArguments must be non-null here, so the fragment has to be created with a Bundle.
        // CAR_ID falls back to an empty string, and getInt returns 0 when POSITION is missing.
        this.carId = getArguments().getString("CAR_ID", "");
        this.activity.pageIndex = getArguments().getInt("POSITION");
        // The dialog is hidden again by the Runnable that run posts, so it stays up through the
        // 700 ms sleep and the whole row build.
        this.activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and the build thread started whenever no view is held, including
        // a recreation with saved state. Otherwise rootLayout keeps the value it already holds.
        if (this.rootLayout == null) {
            // The layout is inflated with a null parent, so the layout parameters of its root
            // element are not applied here. They come from the container that the returned view is
            // attached to.
            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_maintenance_history, (ViewGroup) null);
            this.rootLayout.setBackgroundColor(Color.rgb(242, 242, 242));
            // A new thread is started for each fresh inflation. Because onDestroyView nulls
            // rootLayout, every return to this page after its view was destroyed runs the delay
            // and the build again.
            new Thread(this).start();
        }
        return this.rootLayout;
    }

    @Override
    public void onDestroyView() {
        // The field is copied to a local before the null check, and the children are removed
        // before the reference is dropped.
        RelativeLayout relativeLayout = this.rootLayout;
        if (relativeLayout != null) {
            relativeLayout.removeAllViews();
            // Nulling the field makes the next onCreateView inflate a new tree and start a new
            // build instead of returning the old view. It also makes a build still waiting in run
            // skip populateHistoryLayout.
            this.rootLayout = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        RootActivityImpl rootActivityImpl2 = this.activity;
        if (rootActivityImpl2 != null) {
            rootActivityImpl2.clearPendingFlag();
            if (this.activity.fragmentV2 != null) {
                this.activity.fragmentV2.setLeftNavIcon(3);
                this.activity.fragmentV2.setLeftClickListener(3);
                this.activity.fragmentV2.setRightNavIcon(4);
                this.activity.fragmentV2.setRightClickListener(4);
            }
            if (this.activity.mainFragment != null) {
                this.activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void run() {
        try {
            // Build the list on the main thread after a short delay
            Thread.sleep(700L);
            // All view work is posted to the main looper, because Android views may only be
            // touched on the thread that created them.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // This check covers the view being destroyed or the fragment being detached
                    // during the 700 ms wait. In that case the rows are not built, but the lines
                    // after it still hide the loading dialog.
                    if (MyCarMaintenanceHistoryFragment.this.rootLayout != null && MyCarMaintenanceHistoryFragment.this.getActivity() != null) {
                        MyCarMaintenanceHistoryFragment.this.populateHistoryLayout();
                    }
                    MyCarMaintenanceHistoryFragment.this.activity.showLoadingDialog(false);
                    if (MyCarMaintenanceHistoryFragment.this.activity != null && MyCarMaintenanceHistoryFragment.this.activity.fragmentV2 != null) {
                        // The background task call with false is made only when the activity is
                        // present and has a fragmentV2. Hiding the loading dialog on the line
                        // above happens either way.
                        MyCarMaintenanceHistoryFragment.this.activity.startBackgroundTask(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This must run on the main thread after rootLayout has been inflated. It appends, in order,
     * the header, the body text, the history button and then six blocks, each made of a top rule,
     * a row and a bottom rule, into the LinearLayout inside scrollView1. It never clears that
     * LinearLayout, so each call adds a full new set and reassigns the twelve button and date
     * fields to the newest views.
     */
    public void populateHistoryLayout() {
        // The frame is looked up through the ScrollView, so both ids must exist in
        // fragment_mycar_maintenance_history or the cast or the later addView calls fail.
        LinearLayout linearLayout = (LinearLayout) ((ScrollView) this.rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.mycar_maintenance_history_frame);
        // The unit is one dp in pixels times getScrollY divided by baseScale, truncated to int,
        // and every margin, padding and rule height below is a multiple of it. With density 3.0,
        // getScrollY 1.0 and baseScale 1.0 the unit is 3, so rules are 3 px tall and the close
        // icon sits 27 px in. A product below 1 truncates to 0, and all those sizes then become 0.
        int verticalSizeUnit = (int) ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.displayMetrics) * this.activity.getScrollY()) / this.activity.baseScale);
        FrameLayout headerFrame = new FrameLayout(getActivity());
        // The header is 18 percent of the zoom level tall. A zoom level of 1080 gives 194.4, so
        // the header is 194 px.
        headerFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (this.activity.getZoomLevel() * 0.18d)));
        TextView titleText = new TextView(getActivity());
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The title sits in the middle of the header.
        titleParams.gravity = Gravity.CENTER;
        titleText.setLayoutParams(titleParams);
        // setTextSize with a single float is in sp, so the 14 sp base is multiplied by getScrollY.
        // At 1.2 the title is drawn at 16.8 sp.
        titleText.setTextSize(this.activity.getScrollY() * 14.0f);
        titleText.setTextColor(Color.rgb(34, 34, 34));
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setText(getResources().getString(R.string.title_mycar_maintenance_history));
        headerFrame.addView(titleText);
        // The close icon is decoded from a file path under getUrlCommon, not from app resources.
        // Its width and height are read whenever getScrollY is not 1.0, so the file must decode to
        // a bitmap for that path to work.
        Bitmap closeIconBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "omiseapp/nav_icon_close.png").getAbsolutePath());
        // The icon is rescaled only when getScrollY is not exactly 1.0. A 60 by 60 icon at 1.5 is
        // passed to scaleBitmap with a target of 90 by 90, while at 1.0 the decoded bitmap is used
        // as is.
        Bitmap scaleBitmap = this.activity.getScrollY() != 1.0f ? CommonMethod.scaleBitmap(closeIconBitmap, closeIconBitmap.getWidth() * this.activity.getScrollY(), closeIconBitmap.getHeight() * this.activity.getScrollY()) : closeIconBitmap;
        ImageView closeButton = new ImageView(getActivity());
        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The close icon sits at the trailing edge, 9 units in.
        closeButtonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        closeButtonParams.rightMargin = verticalSizeUnit * 9;
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setImageBitmap(scaleBitmap);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is handed to the activity as a page_back app event tagged with this
                // screen's name; the fragment does not remove itself.
                activity.onAppEvent(screenName, "page_back", null);
            }
        });
        headerFrame.addView(closeButton);
        ImageView headerRule = new ImageView(getActivity());
        // The rule spans the full header width and is one unit tall, so at a unit of 3 it is a 3
        // px line.
        FrameLayout.LayoutParams headerRuleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1);
        // This one-unit line is the header's lower rule.
        headerRuleParams.gravity = Gravity.BOTTOM;
        headerRule.setLayoutParams(headerRuleParams);
        headerRule.setBackgroundColor(Color.rgb(224, 224, 224));
        headerFrame.addView(headerRule);
        linearLayout.addView(headerFrame);
        TextView bodyText = new TextView(getActivity());
        LinearLayout.LayoutParams bodyTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The body text starts 24 units below the header, which is 72 px at a unit of 3.
        bodyTextParams.topMargin = verticalSizeUnit * 24;
        bodyText.setLayoutParams(bodyTextParams);
        bodyText.setTextSize(this.activity.getScrollY() * 14.0f);
        bodyText.setTextColor(Color.rgb(34, 34, 34));
        // The same value pads both sides of the body text: 20 units, or 60 px at a unit of 3.
        int horizontalPadding = verticalSizeUnit * 20;
        bodyText.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        bodyText.setTypeface(Typeface.DEFAULT);
        // The 6 dp of extra line spacing is converted with the display metrics but, unlike the
        // text size, is not multiplied by getScrollY.
        bodyText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, this.displayMetrics), 1.0f);
        bodyText.setText(getResources().getString(R.string.text_body_mycar_maintenance_history));
        linearLayout.addView(bodyText);
        ImageView historyButton = new ImageView(getActivity());
        LinearLayout.LayoutParams historyButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        historyButtonParams.gravity = Gravity.END;
        // sideMargin, 10 units, is the inset used at both edges: the history button and every
        // right-hand slot on the end side, and every row icon on the start side.
        int sideMargin = verticalSizeUnit * 10;
        historyButtonParams.rightMargin = sideMargin;
        // The history button sits 32 units below the body text and is aligned to the end.
        historyButtonParams.topMargin = verticalSizeUnit * 32;
        historyButton.setLayoutParams(historyButtonParams);
        Bitmap historyButtonBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/history_button.png").getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            historyButtonBitmap = CommonMethod.scaleBitmap(historyButtonBitmap, historyButtonBitmap.getWidth() * this.activity.getScrollY(), historyButtonBitmap.getHeight() * this.activity.getScrollY());
        }
        // The scaled history button's width becomes the fixed width of every row's right-hand
        // slot. This puts all six buttons and dates in one column of that width; a 200 px scaled
        // bitmap gives 200 px slots.
        int width = historyButtonBitmap.getWidth();
        historyButton.setImageBitmap(historyButtonBitmap);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        linearLayout.addView(historyButton);
        // Every item block repeats one shape: a one-unit rule 5 units below the previous block, a
        // white row of rowHeight, and a one-unit rule directly under it. The gaps between blocks
        // therefore show the grey root background.
        ImageView washerTopRule = new ImageView(getActivity());
        LinearLayout.LayoutParams washerTopRuleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1);
        washerTopRuleParams.topMargin = verticalSizeUnit * 5;
        washerTopRule.setLayoutParams(washerTopRuleParams);
        washerTopRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(washerTopRule);
        // The row is a FrameLayout, so the icon, label and slot are positioned only by gravity and
        // margins. The icon sits at the start, the label after it, and the slot at the end, all
        // centred vertically.
        FrameLayout washerRow = new FrameLayout(getActivity());
        washerRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.rowHeight));
        washerRow.setBackgroundColor(Color.rgb(255, 255, 255));
        // Row icons are read from getUrlCommonCommon, whereas the close icon, history button and
        // placeholder image are read from getUrlCommon.
        Bitmap washerIconBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "gnote/icon-washer.png").getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            washerIconBitmap = CommonMethod.scaleBitmap(washerIconBitmap, washerIconBitmap.getWidth() * this.activity.getScrollY(), washerIconBitmap.getHeight() * this.activity.getScrollY());
        }
        ImageView washerIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams washerIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        washerIconParams.leftMargin = sideMargin;
        // The icon is inset by sideMargin, the same 10 units used on the right.
        washerIconParams.gravity = Gravity.CENTER_VERTICAL;
        washerIcon.setLayoutParams(washerIconParams);
        washerIcon.setImageBitmap(washerIconBitmap);
        washerRow.addView(washerIcon);
        TextView washerLabel = new TextView(getActivity());
        FrameLayout.LayoutParams washerLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // labelGap is 15 units and is shared by all six labels.
        int labelGap = verticalSizeUnit * 15;
        // The label's left margin is measured from the row edge: the icon's scaled width plus
        // labelGap. With a 72 px icon and a unit of 3, the icon spans 30 to 102 and the label
        // starts at 117, a 15 px gap.
        washerLabelParams.leftMargin = washerIconBitmap.getWidth() + labelGap;
        washerLabelParams.gravity = Gravity.CENTER_VERTICAL;
        washerLabel.setLayoutParams(washerLabelParams);
        washerLabel.setTextSize(this.activity.getScrollY() * 12.0f);
        washerLabel.setTextColor(Color.rgb(51, 51, 51));
        washerLabel.setTypeface(Typeface.DEFAULT_BOLD);
        washerLabel.setText(getResources().getString(R.string.text_washer_service_mycar));
        washerRow.addView(washerLabel);
        FrameLayout washerSlot = new FrameLayout(getActivity());
        // The slot is exactly the history button's width, and both its button and its date text
        // are centred in it.
        FrameLayout.LayoutParams washerSlotParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        washerSlotParams.rightMargin = sideMargin;
        washerSlotParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        washerSlot.setLayoutParams(washerSlotParams);
        // This one placeholder file is used for the button in all six rows, and each row decodes
        // it again into its own bitmap.
        File file = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/history_unregistered.png");
        this.washerButton = new ImageView(getActivity());
        FrameLayout.LayoutParams washerButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        washerButtonParams.gravity = Gravity.CENTER;
        this.washerButton.setLayoutParams(washerButtonParams);
        Bitmap washerUnregisteredBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            washerUnregisteredBitmap = CommonMethod.scaleBitmap(washerUnregisteredBitmap, washerUnregisteredBitmap.getWidth() * this.activity.getScrollY(), washerUnregisteredBitmap.getHeight() * this.activity.getScrollY());
        }
        this.washerButton.setImageBitmap(washerUnregisteredBitmap);
        this.washerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the dialog opens and is cleared only at the end of
                // refreshDateText. Until that runs, every button and date text on this screen
                // ignores taps.
                if (!requestPending) {
                    requestPending = true;
                    // The placeholder passes an empty maintenance day, so showDateDialog leaves
                    // MAINTENANCE_DAY out of the dialog's arguments.
                    showDateDialog("DATE_WASHER_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, "");
                }
            }
        });
        washerSlot.addView(this.washerButton);
        this.washerDateText = new TextView(getActivity());
        FrameLayout.LayoutParams washerDateTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        washerDateTextParams.gravity = Gravity.CENTER;
        this.washerDateText.setLayoutParams(washerDateTextParams);
        this.washerDateText.setTextSize(this.activity.getScrollY() * 13.0f);
        this.washerDateText.setTextColor(Color.rgb(51, 51, 51));
        this.washerDateText.setTypeface(Typeface.DEFAULT_BOLD);
        this.washerDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    // The date text passes its current text as the maintenance day, so the dialog
                    // receives the date being shown. That text was set from preferences before the
                    // view was made visible.
                    showDateDialog("DATE_WASHER_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, MyCarMaintenanceHistoryFragment.this.washerDateText.getText().toString());
                }
            }
        });
        washerSlot.addView(this.washerDateText);
        washerRow.addView(washerSlot);
        // The washer date is read with getWasherDate. refreshDateText must use the same getter for
        // this key, or the row and its refresh will disagree.
        String washerDate = AppPreferences.getInstance(getContext()).getWasherDate("DATE_WASHER_MYCAR_" + this.carId);
        // An empty string means no date is stored: show the button and remove the text with GONE.
        // Otherwise show the text with VISIBLE. The text must be set from the stored value before
        // it is shown.
        if (washerDate.equals("")) {
            this.washerButton.setVisibility(View.VISIBLE);
            this.washerDateText.setVisibility(View.GONE);
        } else {
            this.washerButton.setVisibility(View.GONE);
            this.washerDateText.setText(washerDate);
            this.washerDateText.setVisibility(View.VISIBLE);
        }
        // The row is added only after its date state is decided, so it is never shown with both
        // views in their default visibility.
        linearLayout.addView(washerRow);
        ImageView washerBottomRule = new ImageView(getActivity());
        // Bottom rules have no top margin, so each one sits flush under its row.
        washerBottomRule.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1));
        washerBottomRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(washerBottomRule);
        ImageView wiperTopRule = new ImageView(getActivity());
        LinearLayout.LayoutParams wiperTopRuleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1);
        // Like every block, the wiper block starts 5 units below the previous bottom rule, which
        // is 15 px at a unit of 3.
        wiperTopRuleParams.topMargin = verticalSizeUnit * 5;
        wiperTopRule.setLayoutParams(wiperTopRuleParams);
        wiperTopRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(wiperTopRule);
        FrameLayout wiperRow = new FrameLayout(getActivity());
        wiperRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.rowHeight));
        wiperRow.setBackgroundColor(Color.rgb(255, 255, 255));
        // The wiper icon comes from getUrlCommonCommon like the other row icons, and its scaled
        // width sets where the wiper label starts.
        Bitmap wiperIconBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "gnote/icon-wiper.png").getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            wiperIconBitmap = CommonMethod.scaleBitmap(wiperIconBitmap, wiperIconBitmap.getWidth() * this.activity.getScrollY(), wiperIconBitmap.getHeight() * this.activity.getScrollY());
        }
        ImageView wiperIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams wiperIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        wiperIconParams.leftMargin = sideMargin;
        wiperIconParams.gravity = Gravity.CENTER_VERTICAL;
        wiperIcon.setLayoutParams(wiperIconParams);
        wiperIcon.setImageBitmap(wiperIconBitmap);
        wiperRow.addView(wiperIcon);
        TextView wiperLabel = new TextView(getActivity());
        FrameLayout.LayoutParams wiperLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The label offset is computed from this row's own icon width, so rows with icons of
        // different widths have labels starting at different x positions.
        wiperLabelParams.leftMargin = wiperIconBitmap.getWidth() + labelGap;
        wiperLabelParams.gravity = Gravity.CENTER_VERTICAL;
        wiperLabel.setLayoutParams(wiperLabelParams);
        wiperLabel.setTextSize(this.activity.getScrollY() * 12.0f);
        wiperLabel.setTextColor(Color.rgb(51, 51, 51));
        wiperLabel.setTypeface(Typeface.DEFAULT_BOLD);
        wiperLabel.setText(getResources().getString(R.string.text_wiper_service_mycar));
        wiperRow.addView(wiperLabel);
        FrameLayout wiperSlot = new FrameLayout(getActivity());
        // The slot reuses the history button's width so that the wiper button and date line up
        // with the washer column above.
        FrameLayout.LayoutParams wiperSlotParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        wiperSlotParams.rightMargin = sideMargin;
        wiperSlotParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        wiperSlot.setLayoutParams(wiperSlotParams);
        this.wiperButton = new ImageView(getActivity());
        FrameLayout.LayoutParams wiperButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        wiperButtonParams.gravity = Gravity.CENTER;
        this.wiperButton.setLayoutParams(wiperButtonParams);
        // The placeholder is decoded again from the shared file; the wiper row does not share the
        // washer's bitmap object.
        Bitmap wiperUnregisteredBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            wiperUnregisteredBitmap = CommonMethod.scaleBitmap(wiperUnregisteredBitmap, wiperUnregisteredBitmap.getWidth() * this.activity.getScrollY(), wiperUnregisteredBitmap.getHeight() * this.activity.getScrollY());
        }
        this.wiperButton.setImageBitmap(wiperUnregisteredBitmap);
        this.wiperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    // The wiper key prefix, DATE_WIPER_MYCAR_, must match the prefix
                    // refreshDateText tests for this row, or a saved date is never shown until the
                    // page is rebuilt.
                    showDateDialog("DATE_WIPER_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, "");
                }
            }
        });
        wiperSlot.addView(this.wiperButton);
        this.wiperDateText = new TextView(getActivity());
        FrameLayout.LayoutParams wiperDateTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        wiperDateTextParams.gravity = Gravity.CENTER;
        this.wiperDateText.setLayoutParams(wiperDateTextParams);
        this.wiperDateText.setTextSize(this.activity.getScrollY() * 13.0f);
        this.wiperDateText.setTextColor(Color.rgb(51, 51, 51));
        this.wiperDateText.setTypeface(Typeface.DEFAULT_BOLD);
        this.wiperDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    // Tapping the date opens the same dialog key as the button, with the shown
                    // date passed along.
                    showDateDialog("DATE_WIPER_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, MyCarMaintenanceHistoryFragment.this.wiperDateText.getText().toString());
                }
            }
        });
        wiperSlot.addView(this.wiperDateText);
        wiperRow.addView(wiperSlot);
        // The wiper date uses getWiperDate. Keep this getter in step with the wiper branch of
        // refreshDateText.
        String wiperDate = AppPreferences.getInstance(getContext()).getWiperDate("DATE_WIPER_MYCAR_" + this.carId);
        // As in the washer row, only an exactly empty string selects the placeholder. equals is
        // called on the returned value, so the getter must not return null.
        if (wiperDate.equals("")) {
            this.wiperButton.setVisibility(View.VISIBLE);
            this.wiperDateText.setVisibility(View.GONE);
        } else {
            this.wiperButton.setVisibility(View.GONE);
            this.wiperDateText.setText(wiperDate);
            this.wiperDateText.setVisibility(View.VISIBLE);
        }
        linearLayout.addView(wiperRow);
        ImageView wiperBottomRule = new ImageView(getActivity());
        wiperBottomRule.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1));
        wiperBottomRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(wiperBottomRule);
        ImageView engineOilTopRule = new ImageView(getActivity());
        LinearLayout.LayoutParams engineOilTopRuleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1);
        engineOilTopRuleParams.topMargin = verticalSizeUnit * 5;
        engineOilTopRule.setLayoutParams(engineOilTopRuleParams);
        engineOilTopRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(engineOilTopRule);
        FrameLayout engineOilRow = new FrameLayout(getActivity());
        // Every row gets the same fixed rowHeight, so a label that wraps to more lines than fit is
        // clipped by the row.
        engineOilRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.rowHeight));
        engineOilRow.setBackgroundColor(Color.rgb(255, 255, 255));
        Bitmap engineOilIconBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "gnote/icon-engineoil.png").getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            engineOilIconBitmap = CommonMethod.scaleBitmap(engineOilIconBitmap, engineOilIconBitmap.getWidth() * this.activity.getScrollY(), engineOilIconBitmap.getHeight() * this.activity.getScrollY());
        }
        ImageView engineOilIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams engineOilIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        engineOilIconParams.leftMargin = sideMargin;
        engineOilIconParams.gravity = Gravity.CENTER_VERTICAL;
        engineOilIcon.setLayoutParams(engineOilIconParams);
        engineOilIcon.setImageBitmap(engineOilIconBitmap);
        engineOilRow.addView(engineOilIcon);
        TextView engineOilLabel = new TextView(getActivity());
        FrameLayout.LayoutParams engineOilLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The engine oil label's offset comes from the engine oil icon's scaled width plus
        // labelGap.
        engineOilLabelParams.leftMargin = engineOilIconBitmap.getWidth() + labelGap;
        engineOilLabelParams.gravity = Gravity.CENTER_VERTICAL;
        engineOilLabel.setLayoutParams(engineOilLabelParams);
        engineOilLabel.setTextSize(this.activity.getScrollY() * 12.0f);
        engineOilLabel.setTextColor(Color.rgb(51, 51, 51));
        engineOilLabel.setTypeface(Typeface.DEFAULT_BOLD);
        engineOilLabel.setText(getResources().getString(R.string.text_engineoil_service_mycar));
        engineOilRow.addView(engineOilLabel);
        FrameLayout engineOilSlot = new FrameLayout(getActivity());
        FrameLayout.LayoutParams engineOilSlotParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        engineOilSlotParams.rightMargin = sideMargin;
        engineOilSlotParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        engineOilSlot.setLayoutParams(engineOilSlotParams);
        this.engineOilButton = new ImageView(getActivity());
        FrameLayout.LayoutParams engineOilButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        engineOilButtonParams.gravity = Gravity.CENTER;
        this.engineOilButton.setLayoutParams(engineOilButtonParams);
        // The placeholder is decoded once more, this time for the engine oil button.
        Bitmap engineOilUnregisteredBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            engineOilUnregisteredBitmap = CommonMethod.scaleBitmap(engineOilUnregisteredBitmap, engineOilUnregisteredBitmap.getWidth() * this.activity.getScrollY(), engineOilUnregisteredBitmap.getHeight() * this.activity.getScrollY());
        }
        this.engineOilButton.setImageBitmap(engineOilUnregisteredBitmap);
        this.engineOilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    // The engine oil key prefix, DATE_ENGINE_OIL_MYCAR_, must agree with both the
                    // preference read below and the branch in refreshDateText.
                    showDateDialog("DATE_ENGINE_OIL_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, "");
                }
            }
        });
        engineOilSlot.addView(this.engineOilButton);
        this.engineOilDateText = new TextView(getActivity());
        FrameLayout.LayoutParams engineOilDateTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        engineOilDateTextParams.gravity = Gravity.CENTER;
        this.engineOilDateText.setLayoutParams(engineOilDateTextParams);
        this.engineOilDateText.setTextSize(this.activity.getScrollY() * 13.0f);
        this.engineOilDateText.setTextColor(Color.rgb(51, 51, 51));
        this.engineOilDateText.setTypeface(Typeface.DEFAULT_BOLD);
        this.engineOilDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    showDateDialog("DATE_ENGINE_OIL_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, MyCarMaintenanceHistoryFragment.this.engineOilDateText.getText().toString());
                }
            }
        });
        engineOilSlot.addView(this.engineOilDateText);
        engineOilRow.addView(engineOilSlot);
        AppPreferences engineOilPreferences = AppPreferences.getInstance(getContext());
        StringBuilder engineOilKey = new StringBuilder();
        engineOilKey.append("DATE_ENGINE_OIL_MYCAR_");
        // Building the key with a StringBuilder yields the same string as the concatenation used
        // in the click handlers. For car id 12 it is DATE_ENGINE_OIL_MYCAR_12.
        engineOilKey.append(this.carId);
        // The engine oil date uses getEngineOilDate. The key is built as "DATE_ENGINE_OIL_MYCAR_" plus
        // the car id, the same key the dialog is opened with.
        String engineOilDate = engineOilPreferences.getEngineOilDate(engineOilKey.toString());
        // An empty value shows the placeholder button; any other value is shown as the date text.
        if (engineOilDate.equals("")) {
            this.engineOilButton.setVisibility(View.VISIBLE);
            this.engineOilDateText.setVisibility(View.GONE);
        } else {
            this.engineOilButton.setVisibility(View.GONE);
            this.engineOilDateText.setText(engineOilDate);
            this.engineOilDateText.setVisibility(View.VISIBLE);
        }
        linearLayout.addView(engineOilRow);
        ImageView engineOilBottomRule = new ImageView(getActivity());
        engineOilBottomRule.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1));
        engineOilBottomRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(engineOilBottomRule);
        ImageView oilFilterTopRule = new ImageView(getActivity());
        LinearLayout.LayoutParams oilFilterTopRuleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1);
        oilFilterTopRuleParams.topMargin = verticalSizeUnit * 5;
        oilFilterTopRule.setLayoutParams(oilFilterTopRuleParams);
        oilFilterTopRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(oilFilterTopRule);
        FrameLayout oilFilterRow = new FrameLayout(getActivity());
        oilFilterRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.rowHeight));
        oilFilterRow.setBackgroundColor(Color.rgb(255, 255, 255));
        // The oil filter icon is loaded and scaled exactly like the other five row icons.
        Bitmap oilFilterIconBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "gnote/icon-oilfilter.png").getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            oilFilterIconBitmap = CommonMethod.scaleBitmap(oilFilterIconBitmap, oilFilterIconBitmap.getWidth() * this.activity.getScrollY(), oilFilterIconBitmap.getHeight() * this.activity.getScrollY());
        }
        ImageView oilFilterIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams oilFilterIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        oilFilterIconParams.leftMargin = sideMargin;
        oilFilterIconParams.gravity = Gravity.CENTER_VERTICAL;
        oilFilterIcon.setLayoutParams(oilFilterIconParams);
        oilFilterIcon.setImageBitmap(oilFilterIconBitmap);
        oilFilterRow.addView(oilFilterIcon);
        TextView oilFilterLabel = new TextView(getActivity());
        FrameLayout.LayoutParams oilFilterLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        oilFilterLabelParams.leftMargin = oilFilterIconBitmap.getWidth() + labelGap;
        oilFilterLabelParams.gravity = Gravity.CENTER_VERTICAL;
        oilFilterLabel.setLayoutParams(oilFilterLabelParams);
        oilFilterLabel.setTextSize(this.activity.getScrollY() * 12.0f);
        oilFilterLabel.setTextColor(Color.rgb(51, 51, 51));
        oilFilterLabel.setTypeface(Typeface.DEFAULT_BOLD);
        oilFilterLabel.setText(getResources().getString(R.string.text_oilfilter_service_mycar));
        oilFilterRow.addView(oilFilterLabel);
        FrameLayout oilFilterSlot = new FrameLayout(getActivity());
        // The oil filter slot uses the same width and sideMargin as every other slot, so its
        // column lines up with the rows above.
        FrameLayout.LayoutParams oilFilterSlotParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        oilFilterSlotParams.rightMargin = sideMargin;
        oilFilterSlotParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        oilFilterSlot.setLayoutParams(oilFilterSlotParams);
        this.oilFilterButton = new ImageView(getActivity());
        FrameLayout.LayoutParams oilFilterButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        oilFilterButtonParams.gravity = Gravity.CENTER;
        this.oilFilterButton.setLayoutParams(oilFilterButtonParams);
        Bitmap oilFilterUnregisteredBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            oilFilterUnregisteredBitmap = CommonMethod.scaleBitmap(oilFilterUnregisteredBitmap, oilFilterUnregisteredBitmap.getWidth() * this.activity.getScrollY(), oilFilterUnregisteredBitmap.getHeight() * this.activity.getScrollY());
        }
        this.oilFilterButton.setImageBitmap(oilFilterUnregisteredBitmap);
        this.oilFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    // The oil filter key prefix, DATE_OIL_FILTER_MYCAR_, must match its branch in
                    // refreshDateText.
                    showDateDialog("DATE_OIL_FILTER_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, "");
                }
            }
        });
        oilFilterSlot.addView(this.oilFilterButton);
        this.oilFilterDateText = new TextView(getActivity());
        FrameLayout.LayoutParams oilFilterDateTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        oilFilterDateTextParams.gravity = Gravity.CENTER;
        this.oilFilterDateText.setLayoutParams(oilFilterDateTextParams);
        this.oilFilterDateText.setTextSize(this.activity.getScrollY() * 13.0f);
        this.oilFilterDateText.setTextColor(Color.rgb(51, 51, 51));
        this.oilFilterDateText.setTypeface(Typeface.DEFAULT_BOLD);
        this.oilFilterDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    // The oil filter's date text reopens the dialog with its current text as the
                    // maintenance day.
                    showDateDialog("DATE_OIL_FILTER_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, MyCarMaintenanceHistoryFragment.this.oilFilterDateText.getText().toString());
                }
            }
        });
        oilFilterSlot.addView(this.oilFilterDateText);
        oilFilterRow.addView(oilFilterSlot);
        AppPreferences oilFilterPreferences = AppPreferences.getInstance(getContext());
        StringBuilder oilFilterKey = new StringBuilder();
        oilFilterKey.append("DATE_OIL_FILTER_MYCAR_");
        // For car id 12 this key is DATE_OIL_FILTER_MYCAR_12, identical to the key the oil filter
        // click handlers build.
        oilFilterKey.append(this.carId);
        // The oil filter date uses getOilFilterDate, under "DATE_OIL_FILTER_MYCAR_" plus the car id.
        String oilFilterDate = oilFilterPreferences.getOilFilterDate(oilFilterKey.toString());
        if (oilFilterDate.equals("")) {
            this.oilFilterButton.setVisibility(View.VISIBLE);
            this.oilFilterDateText.setVisibility(View.GONE);
        } else {
            this.oilFilterButton.setVisibility(View.GONE);
            this.oilFilterDateText.setText(oilFilterDate);
            this.oilFilterDateText.setVisibility(View.VISIBLE);
        }
        linearLayout.addView(oilFilterRow);
        ImageView oilFilterBottomRule = new ImageView(getActivity());
        oilFilterBottomRule.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1));
        oilFilterBottomRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(oilFilterBottomRule);
        ImageView batteryTopRule = new ImageView(getActivity());
        LinearLayout.LayoutParams batteryTopRuleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1);
        batteryTopRuleParams.topMargin = verticalSizeUnit * 5;
        batteryTopRule.setLayoutParams(batteryTopRuleParams);
        batteryTopRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(batteryTopRule);
        FrameLayout batteryRow = new FrameLayout(getActivity());
        batteryRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.rowHeight));
        batteryRow.setBackgroundColor(Color.rgb(255, 255, 255));
        // The battery icon is loaded and, when getScrollY is not 1.0, rescaled like the others.
        Bitmap batteryIconBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "gnote/icon-battery.png").getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            batteryIconBitmap = CommonMethod.scaleBitmap(batteryIconBitmap, batteryIconBitmap.getWidth() * this.activity.getScrollY(), batteryIconBitmap.getHeight() * this.activity.getScrollY());
        }
        ImageView batteryIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams batteryIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        batteryIconParams.leftMargin = sideMargin;
        batteryIconParams.gravity = Gravity.CENTER_VERTICAL;
        batteryIcon.setLayoutParams(batteryIconParams);
        batteryIcon.setImageBitmap(batteryIconBitmap);
        batteryRow.addView(batteryIcon);
        TextView batteryLabel = new TextView(getActivity());
        FrameLayout.LayoutParams batteryLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        batteryLabelParams.leftMargin = batteryIconBitmap.getWidth() + labelGap;
        batteryLabelParams.gravity = Gravity.CENTER_VERTICAL;
        batteryLabel.setLayoutParams(batteryLabelParams);
        batteryLabel.setTextSize(this.activity.getScrollY() * 12.0f);
        batteryLabel.setTextColor(Color.rgb(51, 51, 51));
        batteryLabel.setTypeface(Typeface.DEFAULT_BOLD);
        batteryLabel.setText(getResources().getString(R.string.text_battery_service_mycar));
        batteryRow.addView(batteryLabel);
        FrameLayout batterySlot = new FrameLayout(getActivity());
        // The battery slot uses the same fixed history-button width as the other slots.
        FrameLayout.LayoutParams batterySlotParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        batterySlotParams.rightMargin = sideMargin;
        batterySlotParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        batterySlot.setLayoutParams(batterySlotParams);
        this.batteryButton = new ImageView(getActivity());
        FrameLayout.LayoutParams batteryButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        batteryButtonParams.gravity = Gravity.CENTER;
        this.batteryButton.setLayoutParams(batteryButtonParams);
        Bitmap batteryUnregisteredBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            batteryUnregisteredBitmap = CommonMethod.scaleBitmap(batteryUnregisteredBitmap, batteryUnregisteredBitmap.getWidth() * this.activity.getScrollY(), batteryUnregisteredBitmap.getHeight() * this.activity.getScrollY());
        }
        this.batteryButton.setImageBitmap(batteryUnregisteredBitmap);
        this.batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    // The battery key prefix, DATE_BATTERY_MYCAR_, is the prefix refreshDateText
                    // tests for the battery row.
                    showDateDialog("DATE_BATTERY_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, "");
                }
            }
        });
        batterySlot.addView(this.batteryButton);
        this.batteryDateText = new TextView(getActivity());
        FrameLayout.LayoutParams batteryDateTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        batteryDateTextParams.gravity = Gravity.CENTER;
        this.batteryDateText.setLayoutParams(batteryDateTextParams);
        this.batteryDateText.setTextSize(this.activity.getScrollY() * 13.0f);
        this.batteryDateText.setTextColor(Color.rgb(51, 51, 51));
        this.batteryDateText.setTypeface(Typeface.DEFAULT_BOLD);
        this.batteryDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    showDateDialog("DATE_BATTERY_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, MyCarMaintenanceHistoryFragment.this.batteryDateText.getText().toString());
                }
            }
        });
        batterySlot.addView(this.batteryDateText);
        batteryRow.addView(batterySlot);
        AppPreferences batteryPreferences = AppPreferences.getInstance(getContext());
        StringBuilder batteryKey = new StringBuilder();
        batteryKey.append("DATE_BATTERY_MYCAR_");
        // For car id 12 this key is DATE_BATTERY_MYCAR_12, identical to the key used by the
        // battery click handlers.
        batteryKey.append(this.carId);
        // The battery date uses getBatteryDate, under "DATE_BATTERY_MYCAR_" plus the car id.
        String batteryDate = batteryPreferences.getBatteryDate(batteryKey.toString());
        if (batteryDate.equals("")) {
            this.batteryButton.setVisibility(View.VISIBLE);
            this.batteryDateText.setVisibility(View.GONE);
        } else {
            this.batteryButton.setVisibility(View.GONE);
            this.batteryDateText.setText(batteryDate);
            this.batteryDateText.setVisibility(View.VISIBLE);
        }
        linearLayout.addView(batteryRow);
        ImageView batteryBottomRule = new ImageView(getActivity());
        batteryBottomRule.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1));
        batteryBottomRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(batteryBottomRule);
        ImageView airFilterTopRule = new ImageView(getActivity());
        LinearLayout.LayoutParams airFilterTopRuleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1);
        airFilterTopRuleParams.topMargin = verticalSizeUnit * 5;
        airFilterTopRule.setLayoutParams(airFilterTopRuleParams);
        airFilterTopRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(airFilterTopRule);
        FrameLayout airFilterRow = new FrameLayout(getActivity());
        airFilterRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.rowHeight));
        airFilterRow.setBackgroundColor(Color.rgb(255, 255, 255));
        Bitmap airFilterIconBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "gnote/icon-airfilter.png").getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            airFilterIconBitmap = CommonMethod.scaleBitmap(airFilterIconBitmap, airFilterIconBitmap.getWidth() * this.activity.getScrollY(), airFilterIconBitmap.getHeight() * this.activity.getScrollY());
        }
        ImageView airFilterIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams airFilterIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        airFilterIconParams.leftMargin = sideMargin;
        airFilterIconParams.gravity = Gravity.CENTER_VERTICAL;
        airFilterIcon.setLayoutParams(airFilterIconParams);
        airFilterIcon.setImageBitmap(airFilterIconBitmap);
        airFilterRow.addView(airFilterIcon);
        TextView airFilterLabel = new TextView(getActivity());
        FrameLayout.LayoutParams airFilterLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The operands are in the opposite order from the other rows, but the sum is the same:
        // labelGap plus the icon's scaled width.
        airFilterLabelParams.leftMargin = labelGap + airFilterIconBitmap.getWidth();
        airFilterLabelParams.gravity = Gravity.CENTER_VERTICAL;
        airFilterLabel.setLayoutParams(airFilterLabelParams);
        airFilterLabel.setTextSize(this.activity.getScrollY() * 12.0f);
        airFilterLabel.setTextColor(Color.rgb(51, 51, 51));
        airFilterLabel.setTypeface(Typeface.DEFAULT_BOLD);
        airFilterLabel.setText(getResources().getString(R.string.text_airfilter_service_mycar));
        airFilterRow.addView(airFilterLabel);
        FrameLayout airFilterSlot = new FrameLayout(getActivity());
        FrameLayout.LayoutParams airFilterSlotParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        airFilterSlotParams.rightMargin = sideMargin;
        airFilterSlotParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        airFilterSlot.setLayoutParams(airFilterSlotParams);
        this.airFilterButton = new ImageView(getActivity());
        FrameLayout.LayoutParams airFilterButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        airFilterButtonParams.gravity = Gravity.CENTER;
        this.airFilterButton.setLayoutParams(airFilterButtonParams);
        Bitmap airFilterUnregisteredBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            airFilterUnregisteredBitmap = CommonMethod.scaleBitmap(airFilterUnregisteredBitmap, airFilterUnregisteredBitmap.getWidth() * this.activity.getScrollY(), airFilterUnregisteredBitmap.getHeight() * this.activity.getScrollY());
        }
        this.airFilterButton.setImageBitmap(airFilterUnregisteredBitmap);
        this.airFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    // The air filter key prefix, DATE_AIR_FILTER_MYCAR_, is checked last in
                    // refreshDateText.
                    showDateDialog("DATE_AIR_FILTER_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, "");
                }
            }
        });
        airFilterSlot.addView(this.airFilterButton);
        this.airFilterDateText = new TextView(getActivity());
        FrameLayout.LayoutParams airFilterDateTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        airFilterDateTextParams.gravity = Gravity.CENTER;
        this.airFilterDateText.setLayoutParams(airFilterDateTextParams);
        this.airFilterDateText.setTextSize(this.activity.getScrollY() * 13.0f);
        this.airFilterDateText.setTextColor(Color.rgb(51, 51, 51));
        this.airFilterDateText.setTypeface(Typeface.DEFAULT_BOLD);
        this.airFilterDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!requestPending) {
                    requestPending = true;
                    showDateDialog("DATE_AIR_FILTER_MYCAR_" + MyCarMaintenanceHistoryFragment.this.carId, MyCarMaintenanceHistoryFragment.this.airFilterDateText.getText().toString());
                }
            }
        });
        airFilterSlot.addView(this.airFilterDateText);
        airFilterRow.addView(airFilterSlot);
        AppPreferences airFilterPreferences = AppPreferences.getInstance(getContext());
        StringBuilder airFilterKey = new StringBuilder();
        airFilterKey.append("DATE_AIR_FILTER_MYCAR_");
        airFilterKey.append(this.carId);
        // The air filter date uses getAirFilterDate, under "DATE_AIR_FILTER_MYCAR_" plus the car id.
        String airFilterDate = airFilterPreferences.getAirFilterDate(airFilterKey.toString());
        if (airFilterDate.equals("")) {
            this.airFilterButton.setVisibility(View.VISIBLE);
            this.airFilterDateText.setVisibility(View.GONE);
        } else {
            this.airFilterButton.setVisibility(View.GONE);
            // Here visibility is set before the text, unlike the other rows. Both happen in the
            // same main-thread pass, so the row still shows the stored date.
            this.airFilterDateText.setVisibility(View.VISIBLE);
            this.airFilterDateText.setText(airFilterDate);
        }
        linearLayout.addView(airFilterRow);
        ImageView airFilterBottomRule = new ImageView(getActivity());
        // This rule ends the list. Nothing is appended after the air filter block, so it closes
        // the scrollable content.
        airFilterBottomRule.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalSizeUnit * 1));
        airFilterBottomRule.setBackgroundColor(Color.rgb(224, 224, 224));
        linearLayout.addView(airFilterBottomRule);
    }

    /**
     * This must be called on the main thread, and only after populateHistoryLayout has assigned
     * the button and date fields. It re-reads a single key and applies the same rule as the build:
     * empty shows the button, anything else shows the date. The key is used exactly as passed, so
     * any key with a matching prefix updates this screen's row, whatever car id follows the
     * prefix.
     */
    public void refreshDateText(String key) {
        // The prefixes are tested without the trailing underscore and in row order, and the first
        // match wins. DATE_OIL_FILTER_MYCAR and DATE_ENGINE_OIL_MYCAR cannot both match, because
        // startsWith compares from the first character.
        if (key.startsWith("DATE_WASHER_MYCAR")) {
            // The washer branch reads with getWasherDate, the same getter the build uses for this
            // row.
            String washerDate = AppPreferences.getInstance(getContext()).getWasherDate(key);
            if (washerDate.equals("")) {
                this.washerButton.setVisibility(View.VISIBLE);
                this.washerDateText.setVisibility(View.GONE);
            } else {
                this.washerButton.setVisibility(View.GONE);
                this.washerDateText.setText(washerDate);
                this.washerDateText.setVisibility(View.VISIBLE);
            }
        } else if (key.startsWith("DATE_WIPER_MYCAR")) {
            // The wiper branch reads with getWiperDate, the same getter the build uses for the
            // wiper row.
            String wiperDate = AppPreferences.getInstance(getContext()).getWiperDate(key);
            if (wiperDate.equals("")) {
                this.wiperButton.setVisibility(View.VISIBLE);
                this.wiperDateText.setVisibility(View.GONE);
            } else {
                this.wiperButton.setVisibility(View.GONE);
                this.wiperDateText.setText(wiperDate);
                this.wiperDateText.setVisibility(View.VISIBLE);
            }
        } else if (key.startsWith("DATE_ENGINE_OIL_MYCAR")) {
            // The engine oil branch reads with getEngineOilDate, the same getter the build uses
            // for the engine oil row.
            String engineOilDate = AppPreferences.getInstance(getContext()).getEngineOilDate(key);
            if (engineOilDate.equals("")) {
                this.engineOilButton.setVisibility(View.VISIBLE);
                this.engineOilDateText.setVisibility(View.GONE);
            } else {
                this.engineOilButton.setVisibility(View.GONE);
                this.engineOilDateText.setText(engineOilDate);
                this.engineOilDateText.setVisibility(View.VISIBLE);
            }
        } else if (key.startsWith("DATE_OIL_FILTER_MYCAR")) {
            // The oil filter branch reads with getOilFilterDate, the same getter the build uses
            // for the oil filter row.
            String oilFilterDate = AppPreferences.getInstance(getContext()).getOilFilterDate(key);
            if (oilFilterDate.equals("")) {
                this.oilFilterButton.setVisibility(View.VISIBLE);
                this.oilFilterDateText.setVisibility(View.GONE);
            } else {
                this.oilFilterButton.setVisibility(View.GONE);
                this.oilFilterDateText.setText(oilFilterDate);
                this.oilFilterDateText.setVisibility(View.VISIBLE);
            }
        } else if (key.startsWith("DATE_BATTERY_MYCAR")) {
            // The battery branch reads with getBatteryDate, the same getter the build uses for the
            // battery row.
            String batteryDate = AppPreferences.getInstance(getContext()).getBatteryDate(key);
            if (batteryDate.equals("")) {
                this.batteryButton.setVisibility(View.VISIBLE);
                this.batteryDateText.setVisibility(View.GONE);
            } else {
                this.batteryButton.setVisibility(View.GONE);
                this.batteryDateText.setText(batteryDate);
                this.batteryDateText.setVisibility(View.VISIBLE);
            }
        } else if (key.startsWith("DATE_AIR_FILTER_MYCAR")) {
            // The air filter branch reads with getAirFilterDate and again sets visibility before
            // the text, matching the order in the build.
            String airFilterDate = AppPreferences.getInstance(getContext()).getAirFilterDate(key);
            if (airFilterDate.equals("")) {
                this.airFilterButton.setVisibility(View.VISIBLE);
                this.airFilterDateText.setVisibility(View.GONE);
            } else {
                this.airFilterButton.setVisibility(View.GONE);
                this.airFilterDateText.setVisibility(View.VISIBLE);
                this.airFilterDateText.setText(airFilterDate);
            }
        }
        // The flag is cleared in every case, including a key that matches no prefix, so any call
        // to this method re-enables taps on all rows.
        this.requestPending = false;
    }

    /**
     * This opens a new DateDialogFragment bound to the activity for one maintenance key. The
     * dialog receives KEY_VALUE, plus MAINTENANCE_DAY when a date is being edited.
     */
    private void showDateDialog(String key, String maintenanceDay) {
        FragmentTransaction fragmentTransactionBeginTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        DateDialogFragment dateDialogFragmentNewInstance = DateDialogFragment.newInstance(this.activity);
        Bundle bundle = new Bundle();
        // Each extra is put only when it is non-empty, so the dialog sees it as missing rather
        // than as an empty string. A placeholder tap therefore sends only KEY_VALUE.
        if (!TextUtils.isEmpty(key)) {
            bundle.putString("KEY_VALUE", key);
        }
        if (!TextUtils.isEmpty(maintenanceDay)) {
            bundle.putString("MAINTENANCE_DAY", maintenanceDay);
        }
        dateDialogFragmentNewInstance.setArguments(bundle);
        // DialogFragment.show with a transaction adds the dialog under the tag Tag and commits
        // that transaction itself, so no separate commit is needed.
        dateDialogFragmentNewInstance.show(fragmentTransactionBeginTransaction, "Tag");
    }
}
