/*
 * Shows a how-to image screen chosen by the SETTING_ID argument. onCreateView inflates the layout
 * on every call, caches the activity and resources, and calls addHowtoImages. That method places
 * the reserve image for id 0, or the timeline image otherwise, in setting_detail_frame, and for id
 * 1 adds a second timeline image directly below. onResume sets fixed navigation icons, starts the
 * background task and sets the fragment-visible flag to false, and onDestroy clears the view.
 */
package jp.gartador.yuzen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class SettingDetailFragment extends AbstractCommonFragment {

	RootActivityImpl activity;
    Resources resources;
	RelativeLayout contentView;
	
    /**
     * 0 selects the reserve image, 1 shows both timeline images, and any other value shows the
     * first timeline image alone.
     */
    int  settingId =  0;

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 fragmentTag = "SettingDetailFragment";

         Bundle bundle = getArguments();
         // Arguments must be present, or getInt is called on null; a missing key reads as 0 and so
         // selects the reserve image.
         settingId = bundle.getInt("SETTING_ID");

	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
	
		 // The layout is built on every creation, including restore, so onResume can do its work.
		 {
			 contentView = (RelativeLayout)(getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_detail, null)); 
			 contentView.setBackgroundColor(Color.parseColor("#f3f0ea"));

			 // activity is first set here, not in onCreate, so onResume skips its work if
			 // onCreateView has not run.
			 activity = (RootActivityImpl)getActivity();
             activity.clearPendingFlag();

			 resources = getActivity().getResources();
			 addHowtoImages();
		 }
		 return contentView;	 
	 }
	 // ────────────────────────────────
	 // メインの処理
	 // ────────────────────────────────

    private void addHowtoImages() {

        // 1-1 scroll_frame
        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);

        FrameLayout settigDetailFrame = (FrameLayout) scrollView.findViewById(R.id.setting_detail_frame);

        // The timeline path is the default and is replaced only when settingId is 0.
        File file  = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/howto_timeline.png") ;
        if(settingId == 0){
            file  = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/howto_reserve.png") ;
        }

        Bitmap bm = DensityImageLoader.loadBitmap(file.getAbsolutePath());

        // 1-2-1 image
        if(activity.getImageScale() != 1) {
            // When the image scale is not 1 the bitmap is resized; for example, 720×1600 at 1.5
            // becomes 1080×2400.
            float dw = bm.getWidth() * activity.getImageScale();
            float dh = bm.getHeight() * activity.getImageScale();
            bm = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bm, dw, dh);
        }
        ImageView iv = new ImageView(getActivity());
        iv.setImageBitmap(bm);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        iv.setLayoutParams(flParams);
        settigDetailFrame.addView(iv);

        // Height of the possibly scaled first bitmap, used to position the second image.
        int mEnd = bm.getHeight();

        if(settingId == 1){
            // 2-1-1 image

            Bitmap bm2 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/howto_timeline2.png").getAbsolutePath());

            // 2-1-2 image
            if(activity.getImageScale() != 1) {
                float dw = bm2.getWidth() * activity.getImageScale();
                float dh = bm2.getHeight() * activity.getImageScale();
                bm2 = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bm2, dw, dh);
            }
            ImageView iv2 = new ImageView(getActivity());
            iv2.setImageBitmap(bm2);
            FrameLayout.LayoutParams flParams2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // FrameLayout stacks children at the top-left, so this margin starts the second image
            // exactly where the first ends, e.g. 2400 px down.
            flParams2.topMargin = mEnd;
            iv2.setLayoutParams(flParams2);
            settigDetailFrame.addView(iv2);
        }

    }

	 @Override
	    public void onDestroy()
	    {	
	    	// Nulling the view lets the next onCreateView build a fresh one.
	    	if(contentView != null) {			
	    		contentView.removeAllViews();
	    		contentView = null;
	    	}
	        
	        super.onDestroy();
	    }
	 
	 /**
	  * 画面に戻ってきた場合などの処理を行う
	  */
	 @Override
	 public void onResume() {
	        super.onResume();
	    	// activity is null only if onCreateView has not run for this instance.
	    	if(activity != null){
	        	activity.clearPendingFlag();
	    		NavigationFragment fragArroundNav = activity.fragmentV2;
	    		if(fragArroundNav != null){
	    			fragArroundNav.setLeftNavIcon(1);
					fragArroundNav.setLeftClickListener(1);
					fragArroundNav.setRightNavIcon(2);
					fragArroundNav.setRightClickListener(2);
	    		}

                // The background task is started only when the activity has a navigation fragment.
                if (activity != null && activity.fragmentV2 != null) {
                    activity.startBackgroundTask(true);
                }

                if (activity.mainFragment != null) {
                    // Passes false where the point screen passes true, when the activity has a
                    // main fragment.
                    activity.setFragmentVisible(false);
                }

	     }
	 }
}
