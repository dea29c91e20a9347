/*
 * Builds a screen entirely in code: a left slide-out menu, a navigation bar, and a scrolling page.
 * buildDrawerMenu fills the drawer's scrollMenu with bold section titles, white tappable rows and
 * thin grey separators. setupNavigation fills the bar and the page with images read from files
 * under preference-supplied folders, plus text from string resources. setupNavigation assigns
 * drawerLayout and leftMenu, and buildDrawerMenu reads drawerLayout, so drawerLayout must already
 * be set when buildDrawerMenu runs. Ten tap handlers act only while the inherited busy flag is
 * false; most of them set it first, and some clear it again before returning.
 */
package app.stamp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;

import app.guide.OmiseSearchTopFragment;
import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Overrides the hooks of OmiseSearchTopFragment with a concrete menu and page. It keeps no fields
 * of its own and works through inherited state: activity, drawerLayout, leftMenu, centerImage,
 * busy, screenName, analyticsHelper and imageLoader.
 */
public class DrawerMenuFragment extends OmiseSearchTopFragment {
    /**
     * Appends views to scrollMenu in a fixed order: four section titles and nine rows, each
     * followed by a separator, thirteen separators in all, then an empty spacer. Nothing is
     * removed first, so each call appends another complete set below any views already present.
     * Every size and padding is a multiple of offset, so the whole menu scales with that one
     * value.
     */
    @Override
    public void buildDrawerMenu() {
        // Rereads leftMenu through drawerLayout. This throws a NullPointerException if
        // drawerLayout has not been assigned yet, which happens in setupNavigation.
        this.leftMenu = (LinearLayout) this.drawerLayout.findViewById(R.id.left_omise_menu);
        // The light panel colour lets the white rows (background -1) and the darker grey
        // separators stand out against it.
        this.leftMenu.setBackgroundColor(Color.rgb(242, 246, 248));
        // In Android, setting any click listener, even null, marks the view clickable. The menu
        // panel therefore consumes taps that land between rows instead of letting them reach the
        // content underneath.
        this.leftMenu.setOnClickListener(null);
        // All entries go into this child container, and their order of addView calls is their
        // order on screen.
        LinearLayout menuLayout = (LinearLayout) this.leftMenu.findViewById(R.id.scrollMenu);
        // This is one dp in pixels divided by the activity's density. For
        // example, 2.0 / 2.0 gives 1. The int cast truncates, so a ratio below 1 makes offset 0
        // and collapses every padding and separator built from it.
        int offset = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.displayMetrics) / this.activity.density);
        // This is the only title with a fixed pixel width; the three later section titles use
        // MATCH_PARENT.
        TextView textView = new TextView(getActivity());
        // The title width is 290 offset units times the activity's getScrollY factor. For example,
        // offset 1 and factor 1.5 give 435 px. The height wraps its content.
        LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams((int) (offset * 290 * this.activity.getScrollY()), LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParamsTitle);
        textView.setText(getResources().getString(R.string.bikeshop_drawer_search_title));
        // Bottom and horizontally centred. Together with the larger top padding,
        // this keeps the title sitting just above its separator.
        textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // With offset 1, the title gets 30 px above and 10 px below its text, and no side padding,
        // so centring is left to gravity.
        textView.setPadding(0, offset * 30, 0, offset * 10);
        textView.setTextSize(13.0f);
        textView.setTextColor(Color.rgb(34, 34, 34));
        // Section titles are bold at 13sp, while rows are regular at 14sp.
        textView.setTypeface(null, Typeface.BOLD);
        // The title must be added before its separator, because the LinearLayout stacks children
        // in insertion order.
        menuLayout.addView(textView);
        // Separators match the parent width and are offset*1 high. They are empty grey
        // TextViews, so their height comes only from these params.
        LinearLayout.LayoutParams layoutParamsSeparatorLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        // Each separator is a new TextView with its own params object; a single View instance
        // cannot be added to a parent twice.
        TextView separatorLine = new TextView(getActivity());
        separatorLine.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine.setLayoutParams(layoutParamsSeparatorLine);
        separatorLine.setText("");
        menuLayout.addView(separatorLine);
        // First row. All nine rows share the same full-width params, padding, white background and
        // 14sp dark text; only the label and the click handler differ.
        TextView textViewRow = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Left-aligned; the row still spans the full width.
        layoutParamsRow.gravity = Gravity.LEFT;
        textViewRow.setLayoutParams(layoutParamsRow);
        textViewRow.setText(getResources().getString(R.string.app_search_drawer_search_map));
        // With offset 1, this gives 20 px of left inset and 15 px above and below. Each row is
        // therefore its text height plus 30 px tall.
        textViewRow.setPadding(offset * 20, offset * 15, 0, offset * 15);
        // -1 is the packed ARGB int 0xFFFFFFFF, which is opaque white.
        textViewRow.setBackgroundColor(-1);
        textViewRow.setTextSize(14.0f);
        textViewRow.setTextColor(Color.rgb(34, 34, 34));
        textViewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap sets busy, so while busy stays true, repeat taps on this and every
                // other busy-guarded control are ignored.
                if (!busy) {
                    busy = true;
                    // closeDrawers closes every open drawer of the layout, while the later rows
                    // close only the drawer with gravity 3.
                    drawerLayout.closeDrawers();
                    // The event key is the only difference from the second row's handler; busy is
                    // left true after this handler.
                    analyticsHelper.onAppEvent(screenName, "search_all_app_omise_search_map", null);
                    activity.showLoadingDialog(true);
                }
            }
        });
        menuLayout.addView(textViewRow);
        LinearLayout.LayoutParams layoutParamsSeparatorLine2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine2 = new TextView(getActivity());
        separatorLine2.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine2.setLayoutParams(layoutParamsSeparatorLine2);
        separatorLine2.setText("");
        menuLayout.addView(separatorLine2);
        TextView textViewRow2 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsRow2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRow2.gravity = Gravity.LEFT;
        textViewRow2.setLayoutParams(layoutParamsRow2);
        textViewRow2.setText(getResources().getString(R.string.app_search_drawer_search_list));
        textViewRow2.setPadding(offset * 20, offset * 15, 0, offset * 15);
        textViewRow2.setBackgroundColor(-1);
        textViewRow2.setTextSize(14.0f);
        textViewRow2.setTextColor(Color.rgb(34, 34, 34));
        textViewRow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the first row (guard, close, log, show loading dialog), with a
                // different event key.
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawers();
                    analyticsHelper.onAppEvent(screenName, "search_all_app_omise_search", null);
                    activity.showLoadingDialog(true);
                }
            }
        });
        menuLayout.addView(textViewRow2);
        LinearLayout.LayoutParams layoutParamsSeparatorLine3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine3 = new TextView(getActivity());
        separatorLine3.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine3.setLayoutParams(layoutParamsSeparatorLine3);
        separatorLine3.setText("");
        menuLayout.addView(separatorLine3);
        // Unlike the first title, this one spans the parent's full width; centring comes from its
        // gravity.
        TextView sectionTitle2 = new TextView(getActivity());
        sectionTitle2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sectionTitle2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sectionTitle2.setText(getResources().getString(R.string.bikeshop_drawer_zt_title));
        sectionTitle2.setPadding(0, offset * 30, 0, offset * 10);
        sectionTitle2.setTextSize(13.0f);
        sectionTitle2.setTextColor(Color.rgb(34, 34, 34));
        sectionTitle2.setTypeface(null, Typeface.BOLD);
        menuLayout.addView(sectionTitle2);
        LinearLayout.LayoutParams layoutParamsSeparatorLine4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine4 = new TextView(getActivity());
        separatorLine4.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine4.setLayoutParams(layoutParamsSeparatorLine4);
        separatorLine4.setText("");
        menuLayout.addView(separatorLine4);
        TextView textViewRow3 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsRow3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRow3.gravity = Gravity.LEFT;
        textViewRow3.setLayoutParams(layoutParamsRow3);
        textViewRow3.setText(getResources().getString(R.string.bikeshop_drawer_zt_market));
        textViewRow3.setPadding(offset * 20, offset * 15, 0, offset * 15);
        textViewRow3.setBackgroundColor(-1);
        textViewRow3.setTextSize(14.0f);
        textViewRow3.setTextColor(Color.rgb(34, 34, 34));
        textViewRow3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    // 3 is the value of Gravity.LEFT, so this closes only the drawer attached at
                    // the left edge.
                    drawerLayout.closeDrawer(3);
                    // Opens the address held in a string resource through the activity; busy stays
                    // set afterwards.
                    activity.openOmiseSearchWeb(getResources().getString(R.string.bikeshop_zt_market_url));
                }
            }
        });
        menuLayout.addView(textViewRow3);
        LinearLayout.LayoutParams layoutParamsSeparatorLine5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine5 = new TextView(getActivity());
        separatorLine5.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine5.setLayoutParams(layoutParamsSeparatorLine5);
        separatorLine5.setText("");
        menuLayout.addView(separatorLine5);
        TextView textViewRow4 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsRow4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRow4.gravity = Gravity.LEFT;
        textViewRow4.setLayoutParams(layoutParamsRow4);
        textViewRow4.setText(getResources().getString(R.string.bikeshop_drawer_zt_loadservices));
        textViewRow4.setPadding(offset * 20, offset * 15, 0, offset * 15);
        textViewRow4.setBackgroundColor(-1);
        textViewRow4.setTextSize(14.0f);
        textViewRow4.setTextColor(Color.rgb(34, 34, 34));
        textViewRow4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler runs in this order: refresh the static location helper, log the
                // event, navigate by the key, then clear busy so the row can be tapped again.
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawer(3);
                    // locationHelper2 is a static field of RootActivityImpl; refresh is called
                    // before the navigation below.
                    RootActivityImpl.locationHelper2.refresh();
                    analyticsHelper.onAppEvent(screenName, "get_zuttoride_member_info", null);
                    activity.navigateTo(screenName, "move_loadservice_bikeshop", null);
                    // busy is cleared as soon as navigateTo returns, so the guard only blocks taps
                    // that arrive during this handler.
                    busy = false;
                }
            }
        });
        menuLayout.addView(textViewRow4);
        LinearLayout.LayoutParams layoutParamsSeparatorLine7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine7 = new TextView(getActivity());
        separatorLine7.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine7.setLayoutParams(layoutParamsSeparatorLine7);
        separatorLine7.setText("");
        menuLayout.addView(separatorLine7);
        // Third section title; it has the same styling as sectionTitle2.
        TextView sectionTitle3 = new TextView(getActivity());
        sectionTitle3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sectionTitle3.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sectionTitle3.setText(getResources().getString(R.string.app_search_drawer_info));
        sectionTitle3.setPadding(0, offset * 30, 0, offset * 10);
        sectionTitle3.setTextSize(13.0f);
        sectionTitle3.setTextColor(Color.rgb(34, 34, 34));
        sectionTitle3.setTypeface(null, Typeface.BOLD);
        menuLayout.addView(sectionTitle3);
        LinearLayout.LayoutParams layoutParamsSeparatorLine6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine6 = new TextView(getActivity());
        separatorLine6.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine6.setLayoutParams(layoutParamsSeparatorLine6);
        separatorLine6.setText("");
        menuLayout.addView(separatorLine6);
        TextView textViewRow5 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsRow5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRow5.gravity = Gravity.LEFT;
        textViewRow5.setLayoutParams(layoutParamsRow5);
        textViewRow5.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        textViewRow5.setPadding(offset * 20, offset * 15, 0, offset * 15);
        textViewRow5.setBackgroundColor(-1);
        textViewRow5.setTextSize(14.0f);
        textViewRow5.setTextColor(Color.rgb(34, 34, 34));
        textViewRow5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row logs through activity.onAppEvent rather than analyticsHelper, and
                // leaves busy true.
                if (!busy) {
                    busy = true;
                    activity.onAppEvent(screenName, "move_guide_omise_search_fragment", null);
                    drawerLayout.closeDrawer(3);
                }
            }
        });
        menuLayout.addView(textViewRow5);
        LinearLayout.LayoutParams layoutParamsSeparatorLine8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine8 = new TextView(getActivity());
        separatorLine8.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine8.setLayoutParams(layoutParamsSeparatorLine8);
        separatorLine8.setText("");
        menuLayout.addView(separatorLine8);
        TextView textViewRow6 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsRow6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRow6.gravity = Gravity.LEFT;
        textViewRow6.setLayoutParams(layoutParamsRow6);
        textViewRow6.setText(getResources().getString(R.string.app_search_drawer_question));
        textViewRow6.setPadding(offset * 20, offset * 15, 0, offset * 15);
        textViewRow6.setBackgroundColor(-1);
        textViewRow6.setTextSize(14.0f);
        textViewRow6.setTextColor(Color.rgb(34, 34, 34));
        textViewRow6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawer(3);
                    // Same pattern as the market row, opening a different string-resource address.
                    activity.openOmiseSearchWeb(getResources().getString(R.string.bikeshop_qa_url));
                }
            }
        });
        menuLayout.addView(textViewRow6);
        LinearLayout.LayoutParams layoutParamsSeparatorLine9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine9 = new TextView(getActivity());
        separatorLine9.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine9.setLayoutParams(layoutParamsSeparatorLine9);
        separatorLine9.setText("");
        menuLayout.addView(separatorLine9);
        TextView textViewRow7 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsRow7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRow7.gravity = Gravity.LEFT;
        textViewRow7.setLayoutParams(layoutParamsRow7);
        textViewRow7.setText(getResources().getString(R.string.bikeshop_drawer_qa));
        textViewRow7.setPadding(offset * 20, offset * 15, 0, offset * 15);
        textViewRow7.setBackgroundColor(-1);
        textViewRow7.setTextSize(14.0f);
        textViewRow7.setTextColor(Color.rgb(34, 34, 34));
        textViewRow7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    // The bundle carries the IS_APP_OMISE_SEARCH flag set to true into the
                    // "move_contact" destination. Navigation happens before the drawer closes, and
                    // busy is cleared afterwards.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_APP_OMISE_SEARCH", true);
                    activity.navigateTo(screenName, "move_contact", bundle);
                    drawerLayout.closeDrawer(3);
                    busy = false;
                }
            }
        });
        menuLayout.addView(textViewRow7);
        LinearLayout.LayoutParams layoutParamsSeparatorLine10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine10 = new TextView(getActivity());
        separatorLine10.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine10.setLayoutParams(layoutParamsSeparatorLine10);
        separatorLine10.setText("");
        menuLayout.addView(separatorLine10);
        TextView textViewRow8 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsRow8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRow8.gravity = Gravity.LEFT;
        textViewRow8.setLayoutParams(layoutParamsRow8);
        textViewRow8.setText(getResources().getString(R.string.bikeshop_drawer_policy));
        textViewRow8.setPadding(offset * 20, offset * 15, 0, offset * 15);
        textViewRow8.setBackgroundColor(-1);
        textViewRow8.setTextSize(14.0f);
        textViewRow8.setTextColor(Color.rgb(34, 34, 34));
        textViewRow8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row reads busy but never sets it. It is skipped while another handler holds
                // busy, but it never blocks other controls itself.
                if (!busy) {
                    drawerLayout.closeDrawer(3);
                    activity.openOmiseSearchWeb(getResources().getString(R.string.bikeshop_zt_privacy_url));
                }
            }
        });
        menuLayout.addView(textViewRow8);
        LinearLayout.LayoutParams layoutParamsSeparatorLine11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine11 = new TextView(getActivity());
        separatorLine11.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine11.setLayoutParams(layoutParamsSeparatorLine11);
        separatorLine11.setText("");
        menuLayout.addView(separatorLine11);
        // Fourth and last section title, above the single settings row.
        TextView sectionTitle4 = new TextView(getActivity());
        sectionTitle4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sectionTitle4.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sectionTitle4.setText(getResources().getString(R.string.ofuro_search_drawer_setting));
        sectionTitle4.setPadding(0, offset * 30, 0, offset * 10);
        sectionTitle4.setTextSize(13.0f);
        sectionTitle4.setTextColor(Color.rgb(34, 34, 34));
        sectionTitle4.setTypeface(null, Typeface.BOLD);
        menuLayout.addView(sectionTitle4);
        LinearLayout.LayoutParams layoutParamsSeparatorLine12 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine12 = new TextView(getActivity());
        separatorLine12.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine12.setLayoutParams(layoutParamsSeparatorLine12);
        separatorLine12.setText("");
        menuLayout.addView(separatorLine12);
        TextView textViewRow9 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsRow9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsRow9.gravity = Gravity.LEFT;
        textViewRow9.setLayoutParams(layoutParamsRow9);
        textViewRow9.setText(getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        textViewRow9.setPadding(offset * 20, offset * 15, 0, offset * 15);
        textViewRow9.setBackgroundColor(-1);
        textViewRow9.setTextSize(14.0f);
        textViewRow9.setTextColor(Color.rgb(34, 34, 34));
        textViewRow9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    // Navigates first, then closes the drawer, then clears busy, the same ordering
                    // as the contact row.
                    activity.navigateTo(screenName, "send_code_omise_search", null);
                    drawerLayout.closeDrawer(3);
                    busy = false;
                }
            }
        });
        menuLayout.addView(textViewRow9);
        LinearLayout.LayoutParams layoutParamsSeparatorLine13 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 1);
        TextView separatorLine13 = new TextView(getActivity());
        separatorLine13.setBackgroundColor(Color.rgb(228, 228, 228));
        separatorLine13.setLayoutParams(layoutParamsSeparatorLine13);
        separatorLine13.setText("");
        menuLayout.addView(separatorLine13);
        // bottom spacer below the last menu row
        FrameLayout frameLayout = new FrameLayout(getActivity());
        // The spacer adds no content; with offset 1 it adds 80 px of empty space after the last
        // separator.
        LinearLayout.LayoutParams layoutParamsFrame = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset * 80);
        frameLayout.setLayoutParams(layoutParamsFrame);
        menuLayout.addView(frameLayout);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The container app id and its stored language are passed to setupDirectories before
     * super.onCreateView runs. The directory setup therefore finishes before the superclass builds
     * the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String app_id = AppConfig.getInstance().getContainerAppId();
        this.activity.setupDirectories(app_id, AppPreferences.getInstance(getContext()).getLanguage(app_id));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the navigation bar and the page body, and assigns drawerLayout and leftMenu, which
     * buildDrawerMenu and the menu button handler depend on. Views are appended, not replaced.
     */
    @Override
    public void setupNavigation() {
        // display density adjusted by the activity's scale factor
        float density = activity.getDisplayDensity() * activity.getScrollY();
        FrameLayout navLayout = (FrameLayout) rootLayout.findViewById(R.id.navigation);
        drawerLayout = (DrawerLayout) rootLayout.findViewById(R.id.drawer);
        leftMenu = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);
        // content is a vertical LinearLayout inside the NestedScrollView. It receives, in order,
        // the header image, the white panel and the lower text panel.
        LinearLayout content = (LinearLayout) ((NestedScrollView) drawerLayout.findViewById(R.id.scroll)).findViewById(R.id.content);
        // closeDrawer with false skips the animation, so a drawer left open appears closed at once
        // when the page is rebuilt.
        if (drawerLayout.isDrawerOpen(leftMenu)) {
            drawerLayout.closeDrawer(leftMenu, false);
        }
        content.setBackgroundColor(Color.parseColor("#f2f0eb"));
        // The file path is built by plain string concatenation, so the preference prefix must end
        // with a path separator for the name to resolve.
        Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
        // The loaded bitmap goes through the inherited scaleBitmap before it is wrapped as the bar
        // background.
        Bitmap bitmapScale = scaleBitmap(bitmap);
        BitmapDrawable bdrawable = new BitmapDrawable(getResources(), bitmapScale);
        navLayout.setBackground(bdrawable);
        // A new ImageView is created on every call and stored in the inherited centerImage field.
        centerImage = new ImageView(getActivity());
        centerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is 55% wide and 10% high of getZoomLevel, times density. For example, 720
        // and density 1 give 396 x 72 px. It is centred in the bar.
        FrameLayout.LayoutParams imgLayoutParam = new FrameLayout.LayoutParams((int) ((activity.getZoomLevel() * 0.55d) * activity.density), (int) ((activity.getZoomLevel() * 0.1d) * activity.density));
        imgLayoutParam.gravity = Gravity.CENTER;
        centerImage.setLayoutParams(imgLayoutParam);
        // An empty or null stored value leaves imageId at 0, and no request is made. Text that is
        // not an integer makes Integer.parseInt throw a NumberFormatException here.
        String imageUrl = AppPreferences.getInstance(getContext()).getImageOmise();
        int imageId = 0;
        if (!(imageUrl == null || imageUrl.equals(""))) {
            imageId = Integer.parseInt(imageUrl);
        }
        // A request is made only for positive values. For example, "12" becomes 12 and is
        // requested, while "0" or "-3" is skipped. The same string is passed as both arguments.
        if (imageId > 0) {
            imageLoader.requestImage(getActivity(), imageUrl, imageUrl);
        }
        navLayout.addView(centerImage);
        // The menu button image comes from the same folder as the bar background and is passed
        // through the same scaleBitmap.
        Bitmap drawBtn = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_menu.png").getAbsolutePath());
        Bitmap drawBtnScale = scaleBitmap(drawBtn);
        ImageView ivDrawBtn = new ImageView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The menu icon sits at the left, vertically centred, at full bar height.
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        ivDrawBtn.setLayoutParams(layoutParams);
        ivDrawBtn.setImageBitmap(drawBtnScale);
        ivDrawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // busy is set and cleared within this one handler. The guard therefore matters
                // only when another handler has left busy true, and then the button does nothing.
                if (!busy) {
                    busy = true;
                    // The button toggles the drawer: closeDrawers if leftMenu is open, otherwise
                    // it opens leftMenu.
                    if (drawerLayout.isDrawerOpen(leftMenu)) {
                        drawerLayout.closeDrawers();
                    } else {
                        drawerLayout.openDrawer(leftMenu);
                    }
                    busy = false;
                }
            }
        });
        navLayout.addView(ivDrawBtn);
        // This and the later page images are read from the getUrlTemplate folder, not the
        // getUrlCommonCommon folder used for the bar.
        Bitmap headerbmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlTemplate() + "zuttoride/roadservice_bar.png").getAbsolutePath());
        // The bitmap is rescaled only when the getScrollY value differs exactly from 1.0f. For
        // example, a 200 x 50 image with a value of 1.5 becomes 300 x 75.
        if (activity.getScrollY() != 1.0f) {
            headerbmp = CommonMethod.scaleBitmap(headerbmp, headerbmp.getWidth() * activity.getScrollY(), headerbmp.getHeight() * activity.getScrollY());
        }
        ImageView ivHeader = new ImageView(getActivity());
        ivHeader.setImageBitmap(headerbmp);
        // The width is getZoomLevel truncated to int, and the height is the bitmap's height after
        // any rescaling.
        FrameLayout.LayoutParams headerLayoutParam = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), headerbmp.getHeight());
        ivHeader.setLayoutParams(headerLayoutParam);
        content.addView(ivHeader);
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setBackgroundColor(-1);
        // By default the panel height is getZoomScale times 0.58; it uses 0.61 when getZoomLevel
        // is exactly 480 and 0.62 when it is exactly 768. For example, a zoom scale of 1000 gives
        // 580, 610 or 620 px. Any other level, such as 480.5, keeps the default.
        FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomScale() * 0.58d));
        if (activity.getZoomLevel() == 480.0f) {
            flayoutParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomScale() * 0.61d));
        } else if (activity.getZoomLevel() == 768.0f) {
            flayoutParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomScale() * 0.62d));
        }
        frameLayout.setLayoutParams(flayoutParams);
        TextView tvTitle = new TextView(getActivity());
        tvTitle.setText(R.string.title_load_service);
        tvTitle.setTextColor(Color.rgb(0, 90, 177));
        // COMPLEX_UNIT_DIP makes the 18 a density-independent size rather than raw pixels.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        FrameLayout.LayoutParams flayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        // For example, a display density of 2 and a getScrollY value of 1.5 give density 3, so the
        // top margin is 54 px.
        flayoutParams2.topMargin = (int) (density * 18.0f);
        tvTitle.setLayoutParams(flayoutParams2);
        frameLayout.addView(tvTitle);
        TextView tvMessage1 = new TextView(getActivity());
        tvMessage1.setText(R.string.mess_load_service_1);
        tvMessage1.setTextColor(Color.rgb(59, 58, 56));
        tvMessage1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        FrameLayout.LayoutParams flayoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flayoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
        // Children of a FrameLayout overlap, so vertical placement comes only from topMargin. With
        // a zoom level of 720, this line starts 77 px down (77.76 truncated) and the next one
        // starts at 117 px.
        flayoutParams3.topMargin = (int) (activity.getZoomLevel() * 0.108d);
        tvMessage1.setLayoutParams(flayoutParams3);
        frameLayout.addView(tvMessage1);
        TextView tvMessage2 = new TextView(getActivity());
        tvMessage2.setText(R.string.mess_load_service_2);
        tvMessage2.setTextColor(Color.rgb(59, 58, 56));
        tvMessage2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        FrameLayout.LayoutParams flayoutParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flayoutParams4.gravity = Gravity.CENTER_HORIZONTAL;
        flayoutParams4.topMargin = (int) (activity.getZoomLevel() * 0.163d);
        tvMessage2.setLayoutParams(flayoutParams4);
        frameLayout.addView(tvMessage2);
        Bitmap bmLeftImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlTemplate() + "zuttoride/roadservice_btn_left.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            bmLeftImage = CommonMethod.scaleBitmap(bmLeftImage, bmLeftImage.getWidth() * activity.getScrollY(), bmLeftImage.getHeight() * activity.getScrollY());
        }
        ImageView imageView2 = new ImageView(getActivity());
        imageView2.setImageBitmap(bmLeftImage);
        // The view is sized exactly to the bitmap, so the tappable area matches the image after
        // any rescaling.
        FrameLayout.LayoutParams flayoutParams5 = new FrameLayout.LayoutParams(bmLeftImage.getWidth(), bmLeftImage.getHeight());
        // With a zoom level of 720, the left button sits 180 px down and 39 px in (39.6
        // truncated).
        flayoutParams5.topMargin = (int) (activity.getZoomLevel() * 0.25d);
        flayoutParams5.leftMargin = (int) (activity.getZoomLevel() * 0.055d);
        imageView2.setLayoutParams(flayoutParams5);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons navigate to the same "move_road_service" key and differ only in
                // the title string they store in preferences first. Neither button checks busy, so
                // each tap navigates.
                AppPreferences.getInstance(getContext()).setBikeServiceTitle("事故");
                activity.navigateTo(screenName, "move_road_service", null);
            }
        });
        frameLayout.addView(imageView2);
        Bitmap bmRightImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlTemplate() + "zuttoride/roadservice_btn_right.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            bmRightImage = CommonMethod.scaleBitmap(bmRightImage, bmRightImage.getWidth() * activity.getScrollY(), bmRightImage.getHeight() * activity.getScrollY());
        }
        ImageView imageView3 = new ImageView(getActivity());
        imageView3.setImageBitmap(bmRightImage);
        FrameLayout.LayoutParams flayoutParams6 = new FrameLayout.LayoutParams(bmRightImage.getWidth(), bmRightImage.getHeight());
        flayoutParams6.topMargin = (int) (activity.getZoomLevel() * 0.25d);
        // This mirrors the left button's inset from the right edge. With a zoom level of 720 and a
        // 300 px wide bitmap, the margin is 720 - (39.6 + 300) = 380.4, which becomes 380, so the
        // image ends 40 px from the right.
        flayoutParams6.leftMargin = (int) (activity.getZoomLevel() - ((activity.getZoomLevel() * 0.055d) + bmRightImage.getWidth()));
        imageView3.setLayoutParams(flayoutParams6);
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.getInstance(getContext()).setBikeServiceTitle("故障");
                activity.navigateTo(screenName, "move_road_service", null);
            }
        });
        frameLayout.addView(imageView3);
        Bitmap bitmap5 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlTemplate() + "zuttoride/roadservice_input_caution.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            bitmap5 = CommonMethod.scaleBitmap(bitmap5, bitmap5.getWidth() * activity.getScrollY(), bitmap5.getHeight() * activity.getScrollY());
        }
        ImageView imageView4 = new ImageView(getActivity());
        imageView4.setImageBitmap(bitmap5);
        FrameLayout.LayoutParams flayoutParams7 = new FrameLayout.LayoutParams(bitmap5.getWidth(), bitmap5.getHeight());
        flayoutParams7.gravity = Gravity.CENTER_HORIZONTAL;
        // The caution image is centred horizontally at 0.81 of the zoom level, for example 583 px
        // for 720.
        flayoutParams7.topMargin = (int) (activity.getZoomLevel() * 0.81d);
        imageView4.setLayoutParams(flayoutParams7);
        frameLayout.addView(imageView4);
        // The panel is added after the header image, so it appears directly below the header in
        // content.
        content.addView(frameLayout);
        FrameLayout frameLayout3 = new FrameLayout(getActivity());
        // The height wraps, so the panel's height comes from its lowest child plus that child's
        // bottom margin.
        FrameLayout.LayoutParams flayoutParams8 = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout3.setLayoutParams(flayoutParams8);
        TextView tvContent1 = new TextView(getActivity());
        tvContent1.setText(R.string.content_load_service_1);
        tvContent1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        tvContent1.setTextColor(Color.rgb(59, 58, 56));
        FrameLayout.LayoutParams flayoutParams9 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flayoutParams9.gravity = Gravity.CENTER_HORIZONTAL;
        // With a zoom level of 720, the children start at 21 px (this text), 57 px (second text),
        // 108 px (apply button), 201 px (third text) and 237 px (fourth text).
        flayoutParams9.topMargin = (int) (activity.getZoomLevel() * 0.03d);
        tvContent1.setLayoutParams(flayoutParams9);
        frameLayout3.addView(tvContent1);
        TextView tvContent2 = new TextView(getActivity());
        tvContent2.setText(R.string.content_load_service_2);
        tvContent2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        tvContent2.setTextColor(Color.rgb(59, 58, 56));
        FrameLayout.LayoutParams flayoutParams10 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flayoutParams10.gravity = Gravity.CENTER_HORIZONTAL;
        flayoutParams10.topMargin = (int) (activity.getZoomLevel() * 0.08d);
        tvContent2.setLayoutParams(flayoutParams10);
        frameLayout3.addView(tvContent2);
        Bitmap bmTelImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlTemplate() + "zuttoride/roadservice_btn_apply.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            bmTelImage = CommonMethod.scaleBitmap(bmTelImage, bmTelImage.getWidth() * activity.getScrollY(), bmTelImage.getHeight() * activity.getScrollY());
        }
        ImageView imageView5 = new ImageView(getActivity());
        imageView5.setImageBitmap(bmTelImage);
        FrameLayout.LayoutParams flayoutParams11 = new FrameLayout.LayoutParams(bmTelImage.getWidth(), bmTelImage.getHeight());
        flayoutParams11.gravity = Gravity.CENTER_HORIZONTAL;
        flayoutParams11.topMargin = (int) (activity.getZoomLevel() * 0.15d);
        imageView5.setLayoutParams(flayoutParams11);
        imageView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from a string resource and opens through the activity; this
                // button has no busy guard.
                String urlTemplate = getResources().getString(R.string.zuttoride_link_order_url);
                activity.openOmiseSearchWeb(urlTemplate);
            }
        });
        frameLayout3.addView(imageView5);
        TextView tvContent3 = new TextView(getActivity());
        FrameLayout.LayoutParams flayoutParams12 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flayoutParams12.topMargin = (int) (activity.getZoomLevel() * 0.28d);
        flayoutParams12.gravity = Gravity.CENTER_HORIZONTAL;
        tvContent3.setLayoutParams(flayoutParams12);
        tvContent3.setText(R.string.content_load_service_3);
        tvContent3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        tvContent3.setTextColor(Color.rgb(59, 58, 56));
        frameLayout3.addView(tvContent3);
        TextView tvContent4 = new TextView(getActivity());
        FrameLayout.LayoutParams flayoutParams13 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flayoutParams13.topMargin = (int) (activity.getZoomLevel() * 0.33d);
        // The bottom margin counts toward the wrapped height of the FrameLayout, adding 0.2 of the
        // zoom level (144 px for 720) of space below the last text.
        flayoutParams13.bottomMargin = (int) (activity.getZoomLevel() * 0.2d);
        flayoutParams13.gravity = Gravity.CENTER_HORIZONTAL;
        tvContent4.setLayoutParams(flayoutParams13);
        tvContent4.setText(R.string.content_load_service_4);
        tvContent4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        tvContent4.setTextColor(Color.rgb(59, 58, 56));
        frameLayout3.addView(tvContent4);
        content.addView(frameLayout3);
    }

    /**
     * run, onStart and the image callback below only delegate to the superclass unchanged.
     */
    @Override
    public void run() {
        super.run();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // fragmentV2 may be null. Only when it is present are its right icon and right click
        // listener both set to the value 5.
        NavigationFragment navigationFragment = this.activity.fragmentV2;
        if (navigationFragment != null) {
            navigationFragment.setRightNavIcon(5);
            this.activity.fragmentV2.setRightClickListener(5);
        }
        // The flag is set on every resume, even when fragmentV2 is null, and stays true until
        // onDestroyView lowers it.
        this.activity.isBikeShopTopActive = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flag is cleared after the superclass has torn down the view, so it is true exactly
        // from the latest resume until the view is destroyed.
        this.activity.isBikeShopTopActive = false;
    }

    /**
     * Images requested in setupNavigation get no extra handling here; the bitmap and id are passed
     * straight to the superclass.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String imageId) {
        super.onImageLoaded(bitmap, imageId);
    }
}
