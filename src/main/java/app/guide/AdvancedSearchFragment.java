/*
 * Shows a grid of selectable category tiles and a search button, and turns the chosen tiles into a
 * hyphen-joined category string sent as an app event. onCreateView inflates the layout and starts
 * a thread whose run() waits 500 ms, then on the main thread calls loadCategories() to build the
 * GenreItem list and CategoryAdapter, then setupViews() to wire the navigation bar, grid and
 * button. That order matters because setupViews hands the adapter to the grid. The tile click
 * listener toggles an item's selected flag and swaps its background bitmap, and the adapter
 * redraws from the same genreItems list. Image files come from AppPreferences base paths,
 * switching folder when activity.hasRemoteData is set.
 */
package app.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Implements Runnable so that the fragment itself is the body of the delayed setup thread started
 * in onCreateView.
 */
public class AdvancedSearchFragment extends AbstractCommonFragment implements Runnable {
    protected RootActivityImpl activity;

    LinearLayout rootLayout;
    GridView categoryGrid;
    DisplayMetrics displayMetrics;
    /**
     * Number of tiles built by loadCategories; starts at the length of the built-in categoryNames
     * (13) and is replaced by the length of whichever name array loadCategories selects.
     */
    public int categoryCount = 13;
    /**
     * Hyphen-joined 1-based positions of the selected tiles, rebuilt on each search tap, e.g.
     * tiles 0, 2 and 4 selected give "1-3-5".
     */
    String industryCategory = "";
    ImageView searchButton;

    /**
     * Created by loadCategories on the main thread and shared by the adapter and both click
     * listeners; null until the delayed setup has run.
     */
    ArrayList<GenreItem> genreItems = null;
    CategoryAdapter adapter = null;

    /**
     * Guards against a second search while one is in progress; set on a tap and cleared when no
     * tile is selected or when onResume runs again.
     */
    public boolean searching = false;
    protected TextView searchLabel;
    /**
     * Built-in tile labels, used as they are when activity.hasSyncedData is set or when no data
     * flag is set; loadCategories may replace the array from resources.
     */
    public String[] categoryNames = new String[]{"リラク・ボディケア", "ビューティー", "医療"
            , "趣味・教育", "暮らし・生活", "グルメ", "お出かけ・レジャー", "ショッピング"
            , "ビジネス", "ファッション", "ペット", "エンターテーメント", "アプリのあるお店"};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "OmiseSearchAdvancedSearchFragment";
        // activity and displayMetrics are captured only on a fresh creation; setupViews, the
        // adapter and the click listeners all read both.
        if (savedInstanceState == null) {
            activity = (RootActivityImpl) getActivity();
            displayMetrics = getResources().getDisplayMetrics();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            // return null if this fragment's view is not visible in activity
            // view tree.
            return null;
        }

        // reuse the view that was already inflated; otherwise inflate only
        // if the fragment object is newly created.
        if (rootLayout != null) {

            // The cached view may still be attached to its previous parent; detaching it first
            // lets the new container add it.
            ViewGroup vg = (ViewGroup) rootLayout.getParent();
            if (vg != null)
                vg.removeView(rootLayout);
            return rootLayout;
        }
        // The layout is inflated and the setup thread started only when there is no saved state,
        // so a restored fragment without a cached view returns a null rootLayout.
        if (savedInstanceState == null) {
            rootLayout = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.adv_search_fragment, null);
            rootLayout.setBackgroundColor(Color.WHITE);

            // View binding is deferred to run(), which posts loadCategories and setupViews to the
            // main thread after a 500 ms pause and hides the loading dialog there.
            new Thread(this).start();
        }

        return rootLayout;
    }

    /**
     * Wires the navigation bar background and centred title, gives the grid the prepared adapter
     * and toggle listener, and sets up the search button's image and submit logic; it must run
     * after loadCategories because it reads adapter and genreItems.
     */
    private void setupViews() {

        FrameLayout layout = (FrameLayout) rootLayout.findViewById(R.id.nav);
        categoryGrid = (GridView) rootLayout.findViewById(R.id.grid_cate);

        searchButton = (ImageView) rootLayout.findViewById(R.id.search);

        int nPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        float nPxScaled = nPx * activity.getScrollY();
        int unitPx = (int) (nPxScaled / activity.density);

        // The nav background comes from getUrlCommonCommon(), while the search button image below
        // uses getUrlCommon(); both switch from the omiseapp folder to the ofurosearch folder when
        // hasRemoteData is set.
        File navBg = new File(
                AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
        if (activity.hasRemoteData) {
            navBg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");
        }
        Bitmap bmNavBg = DensityImageLoader.loadBitmap(navBg.getAbsolutePath());
        bmNavBg = scaleBitmapToDensity(bmNavBg);
        layout.setBackground(new BitmapDrawable(getResources(), bmNavBg));

        searchLabel = new TextView(getActivity());
        // Text size is 12 times the getScrollY() factor, truncated, e.g. a factor of 1.5 gives 18.
        searchLabel.setTextSize((int) (12 * activity.getScrollY()));
        searchLabel.setTextColor(Color.rgb(34, 34, 34));
        searchLabel.setText("絞り込み検索");
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        searchLabel.setLayoutParams(lp);
        layout.addView(searchLabel);
        categoryGrid.setAdapter(adapter);
        categoryGrid.setOnItemClickListener(genreClickListener);

        searchButton = (ImageView) rootLayout.findViewById(R.id.search);

        File searchFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_bottom-btn_search.png");
        if (activity.hasRemoteData) {
            searchFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/pop_bottom-btn_search.png");
        }

        Bitmap bmBtnBack = DensityImageLoader.loadBitmap(searchFile.getAbsolutePath());
        bmBtnBack = scaleBitmapToDensity(bmBtnBack);
        searchButton.setBackground(new BitmapDrawable(getResources(), bmBtnBack));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searching) {
                    searching = true;
                    activity.showLoadingDialog(true);

                    industryCategory = "";
                    StringBuilder sCategories = new StringBuilder();
                    // Appends the 1-based position of each selected tile plus a hyphen, so with
                    // 0-based tiles 1 and 3 selected the builder holds "2-4-".
                    for (int i = 0; i < genreItems.size(); i++) {
                        GenreItem item = genreItems.get(i);
                        if (item.isSelected()) {
                            sCategories.append(i + 1);
                            sCategories.append("-");
                        }
                    }
                    if (sCategories.length() > 0) {
                        // Drops the trailing hyphen so "2-4-" becomes "2-4"; on this path the flag
                        // and loading dialog stay set for whatever handles the event.
                        industryCategory = sCategories.toString().substring(0, sCategories.length() - 1);
                        Bundle params = new Bundle();
                        params.putString("INDUSTRY_CATEGORY", industryCategory);
                        appEventListener.onAppEvent(fragmentTag, "search_app_shop_omise_search", params);
                    } else {
                        // With nothing selected the search is abandoned: an error dialog is shown
                        // and the flag and loading dialog are reset so the button works again.
                        String errorMsg = getResources().getString(R.string.app_search_no_selected);
                        showError(errorMsg);
                        searching = false;
                        activity.showLoadingDialog(false);
                    }
                }
            }
        });
    }

    /**
     * Scales a bitmap by the activity's getScrollY() factor, e.g. 100x40 with factor 1.5 is
     * requested at 150x60; a factor of exactly 1.0 returns the same bitmap unscaled.
     */
    private Bitmap scaleBitmapToDensity(Bitmap bitmap) {
        float scale = activity.getScrollY();
        if (scale != 1.0f) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Bitmap newBmpl = CommonMethod.scaleBitmap(bitmap, w * scale, h * scale);
            bitmap = newBmpl;
        }
        return bitmap;
    }

    /**
     * Per-tile state: the current background, which the click listener swaps between the on and
     * off images, the icon, the label and whether the tile counts toward the search.
     */
    private class GenreItem {
        Bitmap background;
        Bitmap icon;
        String label;
        boolean selected;

        public GenreItem(Bitmap background, Bitmap icon, String label, boolean selected) {
            this.background = background;
            this.icon = icon;
            this.label = label;
            this.selected = selected;
        }

        public Bitmap getBackground() {
            return background;
        }

        public String getLabel() {
            return label;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setBackground(Bitmap value) {
            this.background = value;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Grid adapter reading straight from the shared genreItems list, so changes made by the click
     * listener show after notifyDataSetChanged.
     */
    private class CategoryAdapter extends BaseAdapter {
        ArrayList<GenreItem> items;
        int layoutRes;

        public CategoryAdapter(ArrayList<GenreItem> objects, int layoutRes) {
            this.items = objects;
            this.layoutRes = layoutRes;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GenreViewHolder viewHolder = null;
            View view = convertView;
            // Rows are inflated once and their child views cached in a GenreViewHolder tag;
            // recycled rows reuse the holder and are fully re-bound below.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
                view = inflater.inflate(layoutRes, null);
                viewHolder = new GenreViewHolder();
                viewHolder.rowView = (FrameLayout) view.findViewById(R.id.row_item);

                viewHolder.iconView = (ImageView) view.findViewById(R.id.img_icon);
                viewHolder.labelView = (TextView) view.findViewById(R.id.content_icon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (GenreViewHolder) view.getTag();
            }
            // 1 dp in pixels divided by activity.density, e.g. a display density of 2.0 gives 2.0
            // from applyDimension and, with activity.density also 2.0, unitPx is 1; the margins
            // below are multiples of it.
            int unitPx = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.density);

            view.setBackgroundColor(Color.WHITE);
            viewHolder.rowView.setBackground(new BitmapDrawable(getResources(), items.get(position).getBackground()));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            lp.leftMargin = unitPx * 10;
            viewHolder.iconView.setLayoutParams(lp);
            viewHolder.iconView.setImageBitmap(items.get(position).getIcon());

            FrameLayout.LayoutParams lpLabel = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpLabel.gravity = Gravity.CENTER_VERTICAL;
            // The label starts right of the icon at 22 units plus the icon's pixel width, e.g.
            // unitPx 1 and a 40 px icon give a left margin of 62 against the icon's 10.
            lpLabel.leftMargin = unitPx * 22 + items.get(position).getIcon().getWidth();
            lpLabel.rightMargin = unitPx * 10;
            viewHolder.labelView.setLayoutParams(lpLabel);
            viewHolder.labelView.setText(items.get(position).getLabel());
            viewHolder.labelView.setTextSize((int) (11 * activity.getScrollY()));
            viewHolder.labelView.setTypeface(null, Typeface.NORMAL);
            viewHolder.labelView.setTextColor(Color.rgb(34, 34, 34));

            RelativeLayout.LayoutParams layoutRow = null;
            // Positions 0 and 1 get a top margin and the last position a bottom margin; the
            // last-item check comes first, so a single item gets only the bottom margin, and other
            // rows get fresh params so recycled rows lose earlier margins.
            if (position == items.size() - 1 || position == 0 || position == 1) {
                layoutRow = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if (position == items.size() - 1) {
                    layoutRow.bottomMargin = unitPx * 10;
                } else if (position == 0 || position == 1) {
                    layoutRow.topMargin = unitPx * 10;
                }
            } else {
                layoutRow = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            viewHolder.rowView.setLayoutParams(layoutRow);

            return view;
        }
    }

    private class GenreViewHolder {
        FrameLayout rowView;
        ImageView iconView;
        TextView labelView;
    }

    /**
     * Toggles the tapped tile's selected flag, loads the matching on or off background from the
     * folder chosen by hasRemoteData, scales it like the other images, stores it in the item and
     * redraws the grid.
     */
    private AdapterView.OnItemClickListener genreClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
            File selectFile = null;
            if (!genreItems.get(index).isSelected()) {
                genreItems.get(index).setSelected(true);
                selectFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_btn-genre_on.png");
                if (activity.hasRemoteData) {
                    selectFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_btn-genre_on.png");
                }
            } else {
                genreItems.get(index).setSelected(false);
                selectFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_btn-genre_off.png");
                if (activity.hasRemoteData) {
                    selectFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_btn-genre_off.png");
                }
            }
            Bitmap bitmap = DensityImageLoader.loadBitmap(selectFile.getAbsolutePath());
            Bitmap scaledBitmap = scaleBitmapToDensity(bitmap);
            genreItems.get(index).setBackground(scaledBitmap);

            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy() {
        // Dropping the cached view makes the next onCreateView inflate afresh and makes a
        // still-pending delayed setup return early.
        if (rootLayout != null) {
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.clearPendingFlag();
            if (activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(5);
                if(activity.hasRemoteData) {
                    activity.fragmentV2.setRightNavIcon(12);
                }
                activity.fragmentV2.setRightClickListener(5);
            }
            if(activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }
            searching = false;
            activity.isAdvancedSearchShown = true;
        }
    }

    //region Dialog

    public void showError(String message) {
        String title = getResources().getString(R.string.error_title);
        String labelPositive = getResources().getString(R.string.dialog_button_close);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message).setPositiveButton(labelPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // setCancelable(false) on the shown dialog stops back presses and outside taps from
        // closing it, so only the close button dismisses it.
        AlertDialog alert = builder.show();
        alert.setCancelable(false);
    }

    //endregion
    @Override
    public void run() {
        try {
            // Runs on the thread started in onCreateView; after the pause the view work is posted
            // to the main looper because views may only be touched there.
            Thread.sleep(500);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If onDestroy cleared the view during the pause, only the loading dialog is
                    // hidden.
                    if (rootLayout == null) {
                        activity.showLoadingDialog(false);
                        return;
                    }
                    loadCategories();
                    setupViews();
                    activity.showLoadingDialog(false);
                }
            });
        } catch (InterruptedException ex) {
            // An interrupt during the pause skips the posted setup, leaving the grid unbound.
            ex.printStackTrace();
        }
    }

    /**
     * Picks labels by flag priority: hasSyncedData keeps the built-in names, else hasRemoteData or
     * hasCachedTab load a resource array, and with none set the names and count stay as they are.
     * Each tile gets the off background and icon pop_icon_N.png, N running from 1 to
     * categoryCount, all start unselected, and a new adapter wraps the list.
     */
    private void loadCategories() {
        genreItems = new ArrayList<GenreItem>();
        if (activity.hasSyncedData) {
            categoryCount = categoryNames.length;
        } else if (activity.hasRemoteData) {
            categoryNames = getResources().getStringArray(R.array.ofuro_search_catelogy);
            categoryCount = categoryNames.length;
        } else if(activity.hasCachedTab) {
            categoryNames = getResources().getStringArray(R.array.bikeshop_advanced_search_category);
            categoryCount = categoryNames.length;
        }
        for (int i = 0; i < categoryCount; i++) {
            File background = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_btn-genre_off.png");
            if (activity.hasRemoteData) {
                background = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_btn-genre_off.png");
            }
            Bitmap bitmap = DensityImageLoader.loadBitmap(background.getAbsolutePath());
            Bitmap bmBackground = scaleBitmapToDensity(bitmap);

            File image = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_icon_" + (i + 1) + ".png");
            if (activity.hasRemoteData) {
                image = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_icon_" + (i + 1) + ".png");
            }
            Bitmap bmImage = DensityImageLoader.loadBitmap(image.getAbsolutePath());
            bmImage = scaleBitmapToDensity(bmImage);

            GenreItem item = new GenreItem(bmBackground, bmImage, categoryNames[i], false);
            genreItems.add(item);
        }
        adapter = new CategoryAdapter(genreItems, R.layout.omise_search_category_item);
    }
}
