/*
 * Builds and runs a search screen that is assembled in code inside a view tree, which is inflated
 * once and cached in rootLayout; later onCreateView calls detach that tree and reuse it instead of
 * rebuilding. The first creation starts a thread on this object, and its run() posts buildLayout()
 * back to the main looper. buildLayout loads bitmaps from the preference image directories, scales
 * them by the activity's standard padding, and wires click handlers that request pages through
 * fragmentListener, open the genre dialog or open banner links. The searchInProgress flag, cleared
 * in every onResume, lets one text search or genre dialog start per visit. A header image is
 * requested asynchronously, and onImageLoaded places it when the loader calls back.
 */
package app.mylist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Serves as its own image-load listener and as the Runnable handed to the build thread, so both
 * callbacks reach the same fields.
 */
public class AppSearchFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable{

    /**
     * Cached view tree: once set, onCreateView returns it instead of inflating again, and
     * onDestroy clears it.
     */
    RelativeLayout rootLayout;
    RootActivityImpl activity;

    /**
     * Shared guard for the text search tap and the genre button. Either action sets it, and
     * onResume clears it, so further taps start nothing until the fragment resumes again.
     */
    public boolean searchInProgress = false;

    DisplayMetrics displayMetrics;

    /**
     * Created together with the view tree; its results arrive in onImageLoaded because this
     * fragment registers itself as the listener.
     */
    PalletImageCallbacks imageLoader;

    SelectAppDialog genreDialog;

    /**
     * Hidden by onResume when the activity has no items. Because buildLayout is posted to run
     * later, this can still be null during the first onResume, and that check then skips it.
     */
    ImageView closeButton;
    /**
     * Assigned in buildLayout and filled later by onImageLoaded.
     */
    ImageView headerImage;
    /**
     * Read by the search tap handler and restyled by its own text watcher.
     */
    EditText searchInput;

    private final int noIndex = -1;
    private final int noId = -1;

    int counter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passed as the first argument to every fragmentListener request made from this class.
        fragmentTag = "AppSearchOmiseFragment";
        // Kept as the concrete activity type so that its shared flags and helpers can be used
        // throughout; the cast throws ClassCastException under any other host.
        activity = (RootActivityImpl) getActivity();

        // Cached for the dp-to-pixel conversions in buildLayout.
        displayMetrics = getActivity().getResources().getDisplayMetrics();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (container == null) {
            // Without a container there is nothing to attach to, so no view is produced and no
            // loader or build thread is started.
            return null;
        }

        // A tree from an earlier call is reused, but first it must leave its old parent, because a
        // View can have only one parent and adding it again would throw IllegalStateException.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // The layout is built whenever no cached tree exists, including after a restore.
        if (rootLayout == null) {
            // Inflated without a parent; the fragment framework attaches the returned view.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_search_app_wagamachi, null);
            rootLayout.setBackgroundColor(Color.rgb(242,246,248));
            // The loader is created before the build thread starts, so buildLayout can already
            // request the header image through it.
            imageLoader = new PalletImageCallbacks(getActivity());
            imageLoader.setListener(this);
            // Starts run() on a new thread. That thread only posts buildLayout to the main looper,
            // so all view work still happens on the UI thread, after this method has returned the
            // still-empty tree.
            new Thread(this).start();
        }
        return rootLayout;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        String idPref = AppConfig.getInstance().getPrefKey();
        // The preferences file name is the configured prefix joined to the app id by an
        // underscore; for example, prefix "p" and id "7" give "p_7".
        String keyPref = idPref + "_"+ activity.appId;
        SharedPreferences msharedPreferences = getActivity().getSharedPreferences(keyPref, Context.MODE_PRIVATE);

        // Re-enables the text search and the genre dialog each time the fragment resumes.
        searchInProgress = false;

        // Resets the activity's install-cancel, pending and attempt state, then starts its
        // background task with false.
        if(activity!=null){
            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;
            activity.startBackgroundTask(false);

            NavigationFragment navigationFragment = activity.navigationFragment;
            if (navigationFragment != null) {
                navigationFragment.setLeftNavIcon(3);
                activity.navigationFragment.setRightNavIcon(4);
            }

            // Raised on every resume and lowered only in onDestroy, so it stays true while this
            // fragment is paused or stopped.
            activity.isAppSearchActive = true;
            if(activity.mainFragment != null){
                // Hides the main fragment only when the activity has one.
                activity.setFragmentVisible(false);
            }
            // With an item count of zero, the close button becomes invisible and the activity is
            // allowed to finish on back. If the layout has not been built yet, this whole step is
            // skipped.
            if(activity.itemCount == 0 && closeButton != null){
                closeButton.setVisibility(View.INVISIBLE);
                activity.canFinishOnBack = true;
            }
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drops the cached tree so that a new view request rebuilds it. The activity flag is
        // cleared before the superclass call.
        if (rootLayout != null) {
            rootLayout = null;
        }
        activity.isAppSearchActive = false;
        super.onDestroy();
    }

    @Override
    public void run() {
        // Runs on the thread started in onCreateView. Views must be touched on the main thread, so
        // both the build and the hiding of the loading dialog are posted there. Any exception
        // thrown while posting is caught and ignored.
        try {
            // Run in main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                    activity.showLoadingDialog(false);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the inflated scroll view top to bottom with these parts: a header band holding an
     * optional remote image and a close button; a title image; a white panel holding the search
     * field, the genre and GPS buttons and an explanation; and a panel with two banners. Last, it
     * sets up the my-list button found in the inflated XML.
     */
    private void buildLayout(){

        // Get SCROLL VIEW
        ScrollView sc = (ScrollView) rootLayout.findViewById(R.id.scrollView1);

        // Locate wrapper
        FrameLayout wrapper2 = (FrameLayout) sc.findViewById(R.id.search_app_omise_frame);
        // The frame inside the scroll view wraps its content height, so the scroll view can scroll
        // the whole column.
        wrapper2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // OUTER WRAPPER
        LinearLayout wrapper = new LinearLayout(getActivity());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Main padding: 1dp scaled by the app's scale factor
        int stdActualPadding = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                * activity.getStdPadding() / activity.screenScale);

        /*
            HEADER & CLOSE BUTTON
         */
        // LOAD IMAGES
        // Create Path
		String path = AppPreferences.getInstance(getActivity().getApplicationContext())
                .getCommonImageDir() + "omiseapp/nav_bar_bg.png";
        File imageFile = new File(path);
        String namePath = imageFile.getAbsolutePath();
        // Header band bitmap, taken from the common image directory rather than the app-specific
        // one.
        Bitmap bm = DensityImageLoader.loadBitmap(namePath);

        // Bitmaps are resized only when the factor differs from 1.0; for example, 1.5 turns a
        // 200x40 image into 300x60. Every asset below repeats this pattern.
        if(activity.getStdPadding() != 1.0f){
            bm = CommonMethod.scaleBitmap(bm,
                    bm.getWidth()*activity.getStdPadding(),
                    bm.getHeight()*activity.getStdPadding());
        }

        // Add to layout as background
        // Using image as a layout
        FrameLayout background = new FrameLayout(getActivity());
        // A view's background sets its minimum size, so with WRAP_CONTENT the band takes the
        // scaled bitmap's height.
        background.setBackground(new BitmapDrawable(getResources(), bm));
        background.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // Load image if any
        headerImage = new ImageView(getActivity());
        // CENTER_INSIDE shrinks an image but never enlarges it, so the bitmap set later by
        // onImageLoaded is kept inside the box sized below.
        headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The header image box is 55% by 10% of the layout width, times screenScale; for example,
        // width 720 at scale 1 gives 396 by 72 pixels.
        FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams(
                (int)(activity.getLayoutWidth()*0.55 * activity.screenScale),
                (int)(activity.getLayoutWidth()*0.1 * activity.screenScale));

        imageLayout.gravity = Gravity.CENTER;

        headerImage.setLayoutParams(imageLayout);

        // Load Image Here
        String imageUrl = AppPreferences.getInstance(getContext()).getImageOmise();
        // The stored value is parsed as an integer, and only a positive number leads to a request;
        // null or empty gives 0 and no request. The same string is passed twice to the loader.
        int delay = imageUrl != null && !imageUrl.equals("") ? Integer.valueOf(imageUrl) : 0;
        if(delay > 0){
            // The result arrives later in onImageLoaded; until then headerImage shows nothing.
            imageLoader.requestImage(getActivity(), imageUrl, imageUrl);
        }

        // Add to background image
        background.addView(headerImage);

        /*
            LOAD CLOSE BUTTON
         */
        // Create Path
        String path2 = AppPreferences.getInstance(getActivity().getApplicationContext())
                .getCommonImageDir() + "omiseapp/nav_icon_close.png";
        File imageFile2 = new File(path2);
        String namePath2 = imageFile2.getAbsolutePath();
        Bitmap bm2 = DensityImageLoader.loadBitmap(namePath2);

        closeButton = new ImageView(getActivity());
        closeButton.setImageBitmap(bm2);

        FrameLayout.LayoutParams closeLayoutParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Layout parameters
        closeLayoutParam.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        // The right margin is 4dp in pixels divided by screenScale, then truncated; for example,
        // density 2 at scale 1 gives 8.
        closeLayoutParam.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / activity.screenScale);

        // Settings
        closeButton.setLayoutParams(closeLayoutParam);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing pops the top back-stack entry rather than finishing the activity.
                activity.getSupportFragmentManager().popBackStack();
            }
        });
        // The button is always created and assigned to the field, but it is attached to the band
        // only when isFirstLaunch3 is set.
        if(activity.isFirstLaunch3){
            background.addView(closeButton);
        }

        wrapper.addView(background);

        /*
            LOAD TEXT BACKGROUND AND ITS COMPONENTS
         */

        // Create Path
        String path4 = AppPreferences.getInstance(getContext())
                .getImageDir() + "wagamachi/top_title_search.png";
        File imageFile4 = new File(path4);
        String namePath4 = imageFile4.getAbsolutePath();
        // Title image from getImageDir, not the common directory used for the header assets.
        Bitmap bm4 = DensityImageLoader.loadBitmap(namePath4);

        if(activity.getStdPadding() != 1.0f){
            bm4 = CommonMethod.scaleBitmap(bm4,
                    bm4.getWidth()*activity.getStdPadding(),
                    bm4.getHeight()*activity.getStdPadding());
        }

        ImageView searchTextBg = new ImageView(getActivity());
        searchTextBg.setImageBitmap(bm4);

        FrameLayout.LayoutParams searchTextLayoutParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        searchTextBg.setLayoutParams(searchTextLayoutParam);

        wrapper.addView(searchTextBg);


        // SEARCH FIELD WRAPPER
        // CREATE ANOTHER CONTAINER
        FrameLayout searchWrapper = new FrameLayout(getActivity());
        // The white panel is exactly the layout width. FrameLayout stacks all its children at the
        // top, so the input frame, the button row and the explanation are separated only by their
        // top margins: 5.6%, 25% and 50% of the width (40, 180 and 360 pixels at width 720).
        FrameLayout.LayoutParams searchWrapperParam = new FrameLayout.LayoutParams(
                (int) activity.getLayoutWidth(),
                FrameLayout.LayoutParams.WRAP_CONTENT);

        searchWrapper.setBackgroundColor(Color.WHITE);

        searchWrapper.setLayoutParams(searchWrapperParam);



        // Create Path
		String path3 = AppPreferences.getInstance(getContext()).getCommonImageDir() + "wagamachi/top_input_code.png";
        File imageFile3 = new File(path3);
        String namePath3 = imageFile3.getAbsolutePath();
        Bitmap bm3 = DensityImageLoader.loadBitmap(namePath3);

        if(activity.getStdPadding() != 1.0f){
            bm3 = CommonMethod.scaleBitmap(bm3,
                    bm3.getWidth()*activity.getStdPadding(),
                    bm3.getHeight()*activity.getStdPadding());
        }

        // Add to layout as background
        // Using image as a layout
        BitmapDrawable inputBackground = new BitmapDrawable(getResources(),bm3);
        FrameLayout searchLayout = new FrameLayout(getActivity());
        searchLayout.setBackground(inputBackground);

        // PARAMS
        FrameLayout.LayoutParams inputLayoutParam = new FrameLayout.LayoutParams(bm3.getWidth(),bm3.getHeight());
        // The input frame is sized to the scaled input bitmap, centred, with margins of 5.6% of
        // the layout width above and below; width 720 gives 40 pixels each.
        inputLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
        // PADDING
        inputLayoutParam.topMargin = (int) (activity.getLayoutWidth() * 0.056);
        inputLayoutParam.bottomMargin = (int) (activity.getLayoutWidth() * 0.056);

        searchLayout.setLayoutParams(inputLayoutParam);

        String hintText = getResources().getString(R.string.app_search_placeholder);

        // BUILD EDITTEXT
        searchInput = new EditText(getActivity());
        // Removing the EditText's own background lets the frame's bitmap serve as the field's
        // look.
        searchInput.setBackground(null);
        searchInput.bringToFront();
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Text sizes are in sp, multiplied by the padding factor; the watcher below switches
        // between 14 and 20 times that factor.
        searchInput.setTextSize(14* activity.getStdPadding());

        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        searchInput.setHint(hintText);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setSingleLine();
        searchInput.setHintTextColor(Color.rgb(198,198,198));
        searchInput.setEnabled(true);

        // stdActualPadding is 1dp in pixels times getStdPadding() divided by screenScale,
        // truncated to int. For example, density 3, factor 1.5 and scale 1.5 give 3 pixels. A
        // result below 1 becomes 0, which removes every padding built from it.
        searchInput.setPadding(16 * stdActualPadding, 0, 0, 0);

        searchInput.setMaxLines(1);
        // The length filter caps entry at 15 characters, pasted text included.
        searchInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                SpannableStringBuilder sb = (SpannableStringBuilder) searchInput.getText();
                // Reads the field's current content, which is the same text the watcher receives
                // as s.
                String text = sb.toString();

                //if length greater then 0 , set the size to 20sp
                if ((text != null) && !text.equals("")){
                    // Any entered text switches the field to 20sp dark text; emptying it returns
                    // the field to 14sp with the grey hint colour.
                    searchInput.setTextSize(20 * activity.getStdPadding());
                    searchInput.setTextColor(Color.rgb(34,34,34));
                }else{
                    searchInput.setTextSize(14 * activity.getStdPadding());
                    searchInput.setHintTextColor(Color.rgb(198,198,198));
                }
            }
        });

        // The field is 80 times stdActualPadding narrower than the input frame and sits at its
        // left; for example, a 600-pixel frame with padding 3 gives a 360-pixel field.
        FrameLayout.LayoutParams inputParam = new FrameLayout.LayoutParams(bm3.getWidth() - (stdActualPadding*80),bm3.getHeight());

        searchInput.setLayoutParams(inputParam);

        // The search starts from a tap on the surrounding frame, not the field. If the text is
        // non-blank after trimming, a request is sent; if it is blank or only whitespace, the
        // error dialog appears instead.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchInput.getText().toString().trim() != null && !searchInput.getText().toString().trim().equals("")) {
                    if(!searchInProgress){
                        activity.showLoadingDialog(true);
                        Bundle bundle = new Bundle();
                        // Sends the untrimmed text as SEARCH_WORD, so leading and trailing spaces
                        // are kept.
                        bundle.putString("SEARCH_WORD", String.valueOf(searchInput.getText()));
                        fragmentListener.requestPage(fragmentTag, "search_app_omise", bundle);
                        // Set after the request, so later taps do nothing until onResume clears
                        // it.
                        searchInProgress = true;
                    }
                } else {
                    String noInput = getResources().getString(R.string.app_search_no_input);
                    showErrorDialog(noInput);
                }
            }
        });

        searchLayout.addView(searchInput);
        searchWrapper.addView(searchLayout);

        // nested linear - container
        LinearLayout searchButtonLayoutWrapper = new LinearLayout(getActivity());
        searchButtonLayoutWrapper.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams searchButtonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The button row starts a quarter of the layout width down inside the white panel.
        searchButtonLayoutParams.topMargin = (int) (activity.getLayoutWidth() * 0.25);
        searchButtonLayoutWrapper.setLayoutParams(searchButtonLayoutParams);

        // Add SEARCH BUTTON
        String path5= AppPreferences.getInstance(getContext()).getImageDir()+"wagamachi/top_searchbtn_genre.png";
        File imageFile5 = new File(path5);
        String namePath5 = imageFile5.getAbsolutePath();
        Bitmap bm5 = DensityImageLoader.loadBitmap(namePath5);

        if(activity.getStdPadding() != 1.0f){
            bm5 = CommonMethod.scaleBitmap(bm5,
                    bm5.getWidth()*activity.getStdPadding(),
                    bm5.getHeight()*activity.getStdPadding());
        }

        ImageView searchButton = new ImageView(getActivity());
        searchButton.setImageBitmap(bm5);

        FrameLayout.LayoutParams searchBtnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);

        searchButton.setLayoutParams(searchBtnParams);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The genre dialog opens only when no search is under way, and it sets the same
                // flag. Once it opens, neither the dialog nor a text search can start again until
                // onResume.
                if(!searchInProgress){
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // ...create argument and add here....
                    Bundle args = new Bundle();
                    // Tells the dialog which search mode to use through the TYPE_SEARCH argument.
                    args.putString("TYPE_SEARCH","searchList");

                    // Create and show the dialog.
                    genreDialog = SelectAppDialog.newInstance();
                    genreDialog.setArguments(args);
                    genreDialog.show(ft, "Tag");
                    searchInProgress = true;
                }
            }
        });

        searchButtonLayoutWrapper.addView(searchButton);

        // Add GPS BUTTON
        String path6= AppPreferences.getInstance(getContext()).getImageDir()+"wagamachi/top_searchbtn_gps.png";
        File imageFile6 = new File(path6);
        String namePath6 = imageFile6.getAbsolutePath();
        Bitmap bm6 = DensityImageLoader.loadBitmap(namePath6);

        if(activity.getStdPadding() != 1.0f){
            bm6 = CommonMethod.scaleBitmap(bm6,
                    bm6.getWidth()*activity.getStdPadding(),
                    bm6.getHeight()*activity.getStdPadding());
        }

        ImageView gpsButton = new ImageView(getActivity());
        gpsButton.setImageBitmap(bm6);

        FrameLayout.LayoutParams gpsBtnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);

        gpsButton.setLayoutParams(gpsBtnParams);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two actions, this one does not check searchInProgress, so each
                // tap sends the request again.
                fragmentListener.requestPage(fragmentTag, "search_all_app_wagamachi", null);
                activity.showLoadingDialog(true);
            }
        });

        searchButtonLayoutWrapper.addView(gpsButton);
        searchWrapper.addView(searchButtonLayoutWrapper);

        // BUILD EXPLANATION TEXT
        String explanationText = getResources().getString(R.string.app_search_home_explain);
        TextView explanation = new TextView(getActivity());
        explanation.setText(explanationText);
        explanation.setTextSize(12 * activity.getStdPadding());
        explanation.setTextColor(Color.rgb(95,95,95));
        // The explanation has 16 times stdActualPadding on every side.
        explanation.setPadding(16 * stdActualPadding, 16 * stdActualPadding,16 * stdActualPadding, 16 * stdActualPadding);

        FrameLayout.LayoutParams explanationParams = new FrameLayout.LayoutParams((int) activity.getLayoutWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
        // Starts half the layout width down, below the button row.
        explanationParams.topMargin = (int) (activity.getLayoutWidth() * 0.50);

        explanation.setLayoutParams(explanationParams);
        searchWrapper.addView(explanation);

        wrapper.addView(searchWrapper);


        // CREATE ANOTHER CONTAINER
        FrameLayout gpsWrapper = new FrameLayout(getContext());
        // WRAPPER PARAMS
        gpsWrapper.setLayoutParams(new FrameLayout.LayoutParams((int)activity.getLayoutWidth(), FrameLayout.LayoutParams.WRAP_CONTENT));

        //Load BANNER - FULL WIDTH
        // Create Path
        String path7= AppPreferences.getInstance(getContext()).getImageDir()+"wagamachi/top_banner_1.png";
        File imageFile7 = new File(path7);
        String namePath7 = imageFile7.getAbsolutePath();
        Bitmap bm7 = DensityImageLoader.loadBitmap(namePath7);

        if(activity.getStdPadding() != 1.0f){
            bm7 = CommonMethod.scaleBitmap(bm7,
                    bm7.getWidth()*activity.getStdPadding(),
                    bm7.getHeight()*activity.getStdPadding());
        }

        // Banner 1
        ImageView banner1 = new ImageView(getActivity());
        banner1.setImageBitmap(bm7);

        FrameLayout.LayoutParams banner1Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        banner1Params.gravity = Gravity.CENTER_HORIZONTAL;
        // Both banners are stacked in one FrameLayout and separated only by their top margins; at
        // width 720, banner 1 sits 36 pixels down.
        banner1Params.topMargin = (int) (activity.getLayoutWidth() * 0.05);

        banner1.setLayoutParams(banner1Params);
        banner1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link target is read from a string resource at tap time.
                String url = getResources().getString(R.string.top_banner_1);
                activity.openWagamachiWeb(url);
            }
        });
        gpsWrapper.addView(banner1);

        // Banner 2
        String path8= AppPreferences.getInstance(getContext()).getImageDir()+"wagamachi/top_banner_2.png";
        File imageFile8 = new File(path8);
        String namePath8 = imageFile8.getAbsolutePath();
        Bitmap bm8 = DensityImageLoader.loadBitmap(namePath8);

        if(activity.getStdPadding() != 1.0f){
            bm8 = CommonMethod.scaleBitmap(bm8,
                    bm8.getWidth()*activity.getStdPadding(),
                    bm8.getHeight()*activity.getStdPadding());
        }

        ImageView banner2 = new ImageView(getActivity());
        banner2.setImageBitmap(bm8);

        FrameLayout.LayoutParams banner2Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        banner2Params.gravity = Gravity.CENTER_HORIZONTAL;
        // At width 720, banner 2 sits 244 pixels down (0.34 times 720 is 244.8, truncated), and
        // the 180-pixel bottom margin adds to the panel's height below it.
        banner2Params.topMargin = (int) (activity.getLayoutWidth() * 0.34);
        banner2Params.bottomMargin = (int) (activity.getLayoutWidth() * 0.25);

        banner2.setLayoutParams(banner2Params);
        banner2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.top_banner_2);
                activity.openWagamachiWeb(url);
            }
        });

        gpsWrapper.addView(banner2);

        wrapper.addView(gpsWrapper);

        // The finished column is added to the scroll frame in one step.
        wrapper2.addView(wrapper);

        /* ----------------- MY LIST BUTTON  ----------------------------*/

        Bitmap mylist_btn = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getImageDir()+"wagamachi/top_btn_mylist.png").getAbsolutePath());
        if(activity.getStdPadding() != 1.0f){
            mylist_btn = CommonMethod.scaleBitmap(mylist_btn, mylist_btn.getWidth()*activity.getStdPadding(), mylist_btn.getHeight()*activity.getStdPadding());
        }
        // This button comes from the inflated XML, outside the scroll column; here it only gets
        // its image and click handler.
        ImageView btn_mylist = (ImageView)rootLayout.findViewById(R.id.img_mylist);
        btn_mylist.setImageBitmap(mylist_btn);
        btn_mylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the activity's fullScreen flag before asking the listener to move to the
                // my-list page.
                activity.fullScreen = true;
                fragmentListener.movePage(fragmentTag, "move_my_list_shop", null);
            }
        });

    }
    /**
     * Shows a modal alert with a single close button. setCancelable(false) after show means back
     * presses and outside taps do not dismiss it; only the button does.
     */
    public void showErrorDialog(String message){
        String title = getResources().getString(R.string.error_title);
        // Button Close
        String btnClose = getResources().getString(R.string.dialog_button_close);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnClose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
        dialog.setCancelable(false);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String assetListId) {
        Bitmap workingBitmap = null;
        // A null bitmap leaves headerImage unchanged.
        if (bitmap != null) {
            // Fit the image into a square of 44% of the layout width
            int padding = (int) (activity.getLayoutWidth() * 0.44);
            // The factor is the smaller of the two ratios, which keeps the aspect ratio and may
            // enlarge a small image. For example, width 720 gives a 316-pixel square, and a
            // 632x158 bitmap gets factor 0.5 and becomes 316x79. CENTER_INSIDE then fits the
            // result into the header box.
            float maxBound = Math.min((float)padding / (float)bitmap.getWidth(), (float)padding / (float)bitmap.getHeight());
            workingBitmap = CommonMethod.scaleBitmap(bitmap,
                    bitmap.getWidth()*maxBound,
                    bitmap.getHeight()*maxBound);
            headerImage.setImageBitmap(workingBitmap);
        }

    }
}
