/*
 * Builds a screen of hand-made views inside the inflated layout: a header image, a white panel
 * with a title, two messages, two image buttons and a caution image, then a lower frame with text
 * and an apply button. onCreate shows the loading dialog, and onCreateView inflates the layout
 * once and starts a thread running this fragment's run method. run waits 400 ms and then posts
 * buildLoadServiceView to the main thread, which builds the views, hides the dialog and may start
 * the host's background task. Sizes come from the host activity: getZoomLevel serves as frame
 * width and margin base, getZoomScale as panel height base, and getScrollY as the bitmap scale
 * factor.
 */
package app.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * run is the body of the worker thread started in onCreateView; it only sleeps and posts, and the
 * view building itself happens on the main thread.
 */
public class LoadServiceFragment extends AbstractCommonFragment implements Runnable, PalletImageCallbacks.ImageLoadListener {
    /**
     * Cached across onCreateView calls so the children are built once; onDestroy clears it, and
     * the posted build checks it before touching views.
     */
    RelativeLayout rootView;
    /**
     * Set in onCreate by casting the host, so the host must be a RootActivityImpl or the cast
     * throws ClassCastException.
     */
    RootActivityImpl activity;
    /**
     * Read later by the apply button's click handler to resolve the URL string.
     */
    Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the log tag and as the source name passed to navigateTo from every button here.
        fragmentTag = "LoadServiceFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The dialog stays up until the runnable posted by run hides it after the build.
        activity.showLoadingDialog(true);
    }

    /**
     * Returns the cached rootView when it exists, so the hand-built children are not created
     * twice. Otherwise the layout is inflated and the build thread is started, whether or not
     * there is saved state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the cached root is detached from its old container
        // before being returned; adding it again while still attached would throw
        // IllegalStateException.
        if(null != rootView) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(null != parent) parent.removeView(rootView);
            return rootView;
        }
        // Always true at this point, because the branch above returns whenever rootView is set.
        if (null == rootView) {
            rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_loadservice, null);
            rootView.setBackgroundColor((Color.parseColor("#f2f0eb")));
            // Starting the thread only here ties one build to each fresh inflation.
            new Thread(this).start();

        }
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Removing the children and nulling the field makes the next onCreateView inflate and
        // build again, and makes a build still pending from run skip its view work.
        if(rootView!=null){
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(fragmentTag, "onResume");

        // The navigation setup runs on every resume, not only the first, so the bar is restored
        // when returning from a screen that changed it.
        if (null != activity) {
            activity.clearPendingFlag();
            activity.callAttempts = 2;
            if(activity.fragmentV2!=null){
                // With a non-negative index the generic setters are used, with 0 as the second
                // argument on the left call and 1 on the right; a negative index falls back to the
                // fixed codes 0 for the left and 2 for the right.
                if (leftNavIndex>=0) {
                    activity.fragmentV2.setNavIcon(leftNavIndex,0);
                    activity.fragmentV2.setNavClickListener(leftNavIndex,0);
                }else {
                    activity.fragmentV2.setLeftNavIcon(0);
                    activity.fragmentV2.setLeftClickListener(0);
                }
                if (rightNavIndex>=0) {
                    activity.fragmentV2.setNavIcon(rightNavIndex,1);
                    activity.fragmentV2.setNavClickListener(rightNavIndex,1);
                }else {
                    activity.fragmentV2.setRightNavIcon(2);
                    activity.fragmentV2.setRightClickListener(2);
                }
            }

            if(activity.mainFragment != null) {
                // The string literal, trailing comma included, is passed to selectFooterItem
                // unchanged.
                activity.selectFooterItem("POINT,", null);
                activity.setFragmentVisible(true);
            }
            if(activity != null && activity.fragmentV2 != null){
                // When fragmentV2 exists this is called on each resume; the posted build in run
                // may call it once more, gated by hasCachedTab.
                activity.startBackgroundTask(true);
            }
        }
    }

    /**
     * Empty: the bitmaps on this screen are loaded synchronously through DensityImageLoader, so
     * nothing here waits for this callback.
     */
    @Override //ImageLoadListener
    public void onImageLoaded(Bitmap bitmap, String url) {

    }

    //*** Handler + Runnable Thread Control Start
    @Override
    public void run() {
        try {
            // Sleeps on the worker thread, so the build starts no sooner than 400 ms after
            // onCreateView; if the sleep throws, the catch logs it and nothing is posted, so
            // neither the build nor the dialog hiding happens.
            Thread.sleep(400);

            // Post a message to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // This code runs once after the delay
                    if (rootView != null) {
                        buildLoadServiceView();
                    }
                    activity.showLoadingDialog(false);
                    if(activity != null && activity.fragmentV2 != null && !activity.hasCachedTab){
                        activity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
//*** Handler + Runnable Thread Control End

    private void buildLoadServiceView() {
        // scroolHeightTop is density times getScrollY and feeds only the title's top margin; for
        // example density 2.0 and getScrollY 1.5 give 3.0, so the 18 multiplier yields 54 px.
        float leftFactorY = activity.getDisplayDensity();
        float scroolHeightTop = leftFactorY * activity.getScrollY();
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);

        // baseFrame is a LinearLayout, so the bar, the white panel and the lower frame stack in
        // the order they are added below.
        LinearLayout baseFrame = scrollView.findViewById(R.id.loadService_frame);
        FrameLayout.LayoutParams dispLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        baseFrame.setLayoutParams(dispLayout);
        //top bar image
        Bitmap barBmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath()+ "zuttoride/roadservice_bar.png").getAbsolutePath());
        if(activity.getScrollY() != 1.0f) {
            barBmp = CommonMethod.scaleBitmap(barBmp,barBmp.getWidth() * activity.getScrollY(),barBmp.getHeight() * activity.getScrollY());
        }
        ImageView barImg = new ImageView(getActivity());
        barImg.setImageBitmap(barBmp);

        // The bar is as wide as getZoomLevel but as tall as the scaled bitmap, so its height
        // follows the image and its width follows the frame.
        FrameLayout.LayoutParams barLayout = new FrameLayout.LayoutParams((int)(activity.getZoomLevel()),barBmp.getHeight());
        barLayout.gravity = Gravity.CENTER_HORIZONTAL;
        barImg.setLayoutParams(barLayout);
        baseFrame.addView(barImg);

        //mojisoukka layout
        FrameLayout textFrame = new FrameLayout(getActivity());
        textFrame.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams textFrameLayout;
        if(activity.getZoomLevel() == 480.0f){
            textFrameLayout = new FrameLayout.LayoutParams((int)(activity.getZoomLevel()),(int)(activity.getZoomScale()*0.61));
        }else if(activity.getZoomLevel() == 768.0f){
            textFrameLayout = new FrameLayout.LayoutParams((int)(activity.getZoomLevel()),(int)(activity.getZoomScale()*0.62));
        }
        // This assignment always sets the final panel height to 0.58 of getZoomScale; for example
        // 1000 gives 580 px.
        textFrameLayout = new FrameLayout.LayoutParams((int)(activity.getZoomLevel()),(int)(activity.getZoomScale()*0.58));
        textFrame.setLayoutParams(textFrameLayout);

        TextView loadServiceText = new TextView(getActivity());
        loadServiceText.setText(R.string.title_load_service);

        // The title is black when isMyBikeLogin is set and rgb(0,90,177) otherwise.
        loadServiceText.setTextColor(activity.isMyBikeLogin ? Color.rgb(0,0,0) : Color.rgb(0,90,177));
        loadServiceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        FrameLayout.LayoutParams loadServiceTextLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        loadServiceTextLayout.gravity = Gravity.CENTER_HORIZONTAL;
        loadServiceTextLayout.topMargin = (int) (18*scroolHeightTop);
        loadServiceText.setLayoutParams(loadServiceTextLayout);
        textFrame.addView(loadServiceText);

        TextView messText_1 = new TextView(getActivity());
        messText_1.setText(R.string.mess_load_service_1);
        messText_1.setTextColor(Color.rgb(59,58,56));
        messText_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        FrameLayout.LayoutParams messText_1Layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        messText_1Layout.gravity = Gravity.CENTER_HORIZONTAL;
        // Children of the panel overlap in a FrameLayout and are placed only by top margin as a
        // fraction of getZoomLevel; with 720 this message sits at 77 px and the next one at 117
        // px.
        messText_1Layout.topMargin = (int) (0.108 * activity.getZoomLevel());
        messText_1.setLayoutParams(messText_1Layout);
        textFrame.addView(messText_1);

        TextView messText_2 = new TextView(getActivity());
        messText_2.setText(R.string.mess_load_service_2);
        messText_2.setTextColor(Color.rgb(59,58,56));
        messText_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        FrameLayout.LayoutParams messText_2Layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        messText_2Layout.gravity = Gravity.CENTER_HORIZONTAL;
        messText_2Layout.topMargin = (int) (0.163 * activity.getZoomLevel());
        messText_2.setLayoutParams(messText_2Layout);
        textFrame.addView(messText_2);

        //事故の場合ボタン画像
        Bitmap btnLeftBmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath()+ "zuttoride/roadservice_btn_left.png").getAbsolutePath());
        if(activity.getScrollY() != 1.0f) {
            btnLeftBmp = CommonMethod.scaleBitmap(btnLeftBmp,btnLeftBmp.getWidth() * activity.getScrollY(),btnLeftBmp.getHeight() * activity.getScrollY());
        }
        ImageView btnLeftImg = new ImageView(getActivity());
        btnLeftImg.setImageBitmap(btnLeftBmp);

        FrameLayout.LayoutParams btnLeftBmpLayout = new FrameLayout.LayoutParams((int)(btnLeftBmp.getWidth()),(int)(btnLeftBmp.getHeight()));
        // Both buttons share the top margin of 0.25 of the zoom level, 180 px at 720, so they form
        // one row.
        btnLeftBmpLayout.topMargin = (int)(0.25 * activity.getZoomLevel());
        btnLeftBmpLayout.leftMargin = (int) (0.055 * activity.getZoomLevel());
        btnLeftImg.setLayoutParams(btnLeftBmpLayout);
        btnLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button stores its own title string in AppPreferences before navigating, and
                // both then use the same route name, so the stored title is the only thing that
                // tells the two taps apart.
                AppPreferences pref = AppPreferences.getInstance(getContext());
                pref.setBikeServiceTitle("事故");

                activity.navigateTo(fragmentTag, "move_road_service", null);
            }
        });
        textFrame.addView(btnLeftImg);

        //故障の場合ボタン画像
        Bitmap btnRightBmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath()+ "zuttoride/roadservice_btn_right.png").getAbsolutePath());
        if(activity.getScrollY() != 1.0f) {
            btnRightBmp = CommonMethod.scaleBitmap(btnRightBmp,btnRightBmp.getWidth() * activity.getScrollY(),btnRightBmp.getHeight() * activity.getScrollY());
        }
        ImageView btnRightImg = new ImageView(getActivity());
        btnRightImg.setImageBitmap(btnRightBmp);

        FrameLayout.LayoutParams btnRightBmpLayout = new FrameLayout.LayoutParams((int)(btnRightBmp.getWidth()),(int)(btnRightBmp.getHeight()));
        btnRightBmpLayout.topMargin = (int)(0.25 * activity.getZoomLevel());
        // The right button mirrors the left one's inset: with zoom level 720 and a 300 px wide
        // bitmap, 720 - (39.6 + 300) = 380.4, cast to 380, leaving a right gap of 40 px next to
        // the left button's 39 px margin.
        btnRightBmpLayout.leftMargin = (int) (activity.getZoomLevel() - (0.055*activity.getZoomLevel() + btnRightBmp.getWidth()));
        btnRightImg.setLayoutParams(btnRightBmpLayout);
        btnRightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences pref = AppPreferences.getInstance(getContext());
                pref.setBikeServiceTitle("故障");

                activity.navigateTo(fragmentTag, "move_road_service", null);
            }
        });
        textFrame.addView(btnRightImg);

        //注意文言
        Bitmap mojiBmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath()+ "zuttoride/roadservice_input_caution.png").getAbsolutePath());
        if(activity.getScrollY() != 1.0f) {
            mojiBmp = CommonMethod.scaleBitmap(mojiBmp,mojiBmp.getWidth() * activity.getScrollY(),mojiBmp.getHeight() * activity.getScrollY());
        }
        ImageView mojiImg = new ImageView(getActivity());
        mojiImg.setImageBitmap(mojiBmp);

        FrameLayout.LayoutParams btnMojiLayout = new FrameLayout.LayoutParams((int)(mojiBmp.getWidth()),(int)(mojiBmp.getHeight()));
        btnMojiLayout.gravity = Gravity.CENTER_HORIZONTAL;
        // 0.81 of the zoom level puts the caution image low in the panel, 583 px at 720; the panel
        // height comes from getZoomScale instead, so the two need to stay compatible to keep it
        // visible.
        btnMojiLayout.topMargin = (int) (0.81 * activity.getZoomLevel());
        mojiImg.setLayoutParams(btnMojiLayout);
        textFrame.addView(mojiImg);

        baseFrame.addView(textFrame);

        FrameLayout contentFrame = new FrameLayout(getActivity());
        // The lower frame is as wide as the zoom level and as tall as its added children plus
        // margins, so leaving children out below also shortens it.
        FrameLayout.LayoutParams contentLayout = new FrameLayout.LayoutParams((int)(activity.getZoomLevel()),FrameLayout.LayoutParams.WRAP_CONTENT);
        contentFrame.setLayoutParams(contentLayout);


        TextView contentText_1 = new TextView(getActivity());
        // isPartnerMode is checked first and wins when both flags are set; the second text below
        // looks only at isMyBikeLogin.
        if(activity.isPartnerMode){
            contentText_1.setText(R.string.content_load_service_umedia);
        }
        else if(activity.isMyBikeLogin){
            contentText_1.setText(R.string.suzuki_world_content_load_service_1);
        }else {
            contentText_1.setText(R.string.content_load_service_1);
        }

        contentText_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        contentText_1.setTextColor(Color.rgb(59,58,56));
        FrameLayout.LayoutParams contentText_1Layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        contentText_1Layout.gravity = Gravity.CENTER_HORIZONTAL;
        contentText_1Layout.topMargin = (int) (0.03 * activity.getZoomLevel());
        contentText_1.setLayoutParams(contentText_1Layout);
        contentFrame.addView(contentText_1);

        TextView contentText_2 = new TextView(getActivity());
        if(activity.isMyBikeLogin){
            contentText_2.setText(R.string.suzuki_world_content_load_service_2);
        }else {
            contentText_2.setText(R.string.content_load_service_2);
        }

        contentText_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        contentText_2.setTextColor(Color.rgb(59,58,56));
        FrameLayout.LayoutParams contentText_2Layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        contentText_2Layout.gravity = Gravity.CENTER_HORIZONTAL;
        contentText_2Layout.topMargin = (int) (0.08 * activity.getZoomLevel());
        contentText_2.setLayoutParams(contentText_2Layout);
        contentFrame.addView(contentText_2);

        //入会のボタン画像
        Bitmap btnNyukaiBmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath()+ "zuttoride/roadservice_btn_apply.png").getAbsolutePath());
        if(activity.getScrollY() != 1.0f) {
            btnNyukaiBmp = CommonMethod.scaleBitmap(btnNyukaiBmp,btnNyukaiBmp.getWidth() * activity.getScrollY(),btnNyukaiBmp.getHeight() * activity.getScrollY());
        }
        ImageView btnNyukaiImg = new ImageView(getActivity());
        btnNyukaiImg.setImageBitmap(btnNyukaiBmp);

        FrameLayout.LayoutParams btnNyukaiBmpLayout = new FrameLayout.LayoutParams((int)(btnNyukaiBmp.getWidth()),(int)(btnNyukaiBmp.getHeight()));
        btnNyukaiBmpLayout.gravity = Gravity.CENTER_HORIZONTAL;
        btnNyukaiBmpLayout.topMargin = (int) (0.15 * activity.getZoomLevel());
        btnNyukaiImg.setLayoutParams(btnNyukaiBmpLayout);
        btnNyukaiImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();

                // The target URL resource depends on isPartnerMode and travels under the MOVE_URL
                // key; this handler goes through the inherited navigationListener, while the panel
                // buttons call activity.navigateTo.
                String applyUrl = resources.getString(activity.isPartnerMode ? R.string.umedia_service_support : R.string.zuttoride_link_order_url);
                bundle.putString("MOVE_URL", applyUrl);
                navigationListener.navigateTo(fragmentTag, "move_web", bundle);
            }
        });
        // When isMyBikeLogin is set, the apply button and the last two texts are built but never
        // added, so the lower frame holds only the first two texts.
        if(!activity.isMyBikeLogin) {
            contentFrame.addView(btnNyukaiImg);
        }
        TextView contentText_3 = new TextView(getActivity());

        FrameLayout.LayoutParams contentText_3Layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        contentText_3Layout.topMargin = (int) (0.28 * activity.getZoomLevel());
        contentText_3Layout.gravity = Gravity.CENTER_HORIZONTAL;
        contentText_3.setLayoutParams(contentText_3Layout);

        contentText_3.setText(R.string.content_load_service_3);
        contentText_3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        contentText_3.setTextColor(Color.rgb(59,58,56));
        if(!activity.isMyBikeLogin) {
            contentFrame.addView(contentText_3);
        }

        TextView contentText_4 = new TextView(getActivity());

        FrameLayout.LayoutParams contentText_4Layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        contentText_4Layout.topMargin = (int) (0.33 * activity.getZoomLevel());
        // The bottom margin, 0.2 of the zoom level, adds space under the last text and so
        // lengthens the scrollable content, but only when that text is added.
        contentText_4Layout.bottomMargin = (int) (0.2 * activity.getZoomLevel());
        contentText_4Layout.gravity = Gravity.CENTER_HORIZONTAL;
        contentText_4.setLayoutParams(contentText_4Layout);

        contentText_4.setText(R.string.content_load_service_4);
        contentText_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        contentText_4.setTextColor(Color.rgb(59,58,56));

        if(!activity.isMyBikeLogin) {
            contentFrame.addView(contentText_4);
        }

        // Added last, so it sits below the white panel in the vertical stack.
        baseFrame.addView(contentFrame);
    }

}
