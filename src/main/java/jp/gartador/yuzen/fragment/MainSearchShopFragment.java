/*
 * Builds the shop search screen. onCreate marks the screen as not ready and shows the loading
 * dialog. onCreateView inflates the layout once, reuses it on later calls and starts a background
 * thread. That thread waits, then posts to the main thread, which adds a header image and two
 * buttons and hides the loading dialog. The list button shows loading and sends a GET_SHOP
 * request; the map button asks for location permission. onResume sets up the navigation bar,
 * footer and screen tracking each time the fragment comes back.
 */
package jp.gartador.yuzen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import app.util.AppPreferences;
import util.BitmapLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsMethod;
import jp.gartador.yuzen.common.method.CommonMethod;

public class MainSearchShopFragment extends AbstractCommonFragment implements Runnable{
	
	RootActivityImpl activity;
	RelativeLayout rootLayout;
	Resources resources;
	private final int unsetIndex = -1;
	private final int unsetCode = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentName = "MainSearchShopFragment";
		// The host must be a RootActivityImpl, or this cast throws ClassCastException.
		this.activity = (RootActivityImpl)getActivity();
		this.resources = getActivity().getResources();

		this.activity.isScreenReady = false;
		this.activity.showLoadingDialog(true);
	}

	@Override
	public View onCreateView(
	    LayoutInflater inflater,
	    ViewGroup container,
	    Bundle savedInstanceState
	) {
		// A view can have only one parent, so a reused layout is detached from its old container
		// before it is returned, avoiding IllegalStateException when it is added again.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
		    if (parent != null)
		        parent.removeView(rootLayout);
		    return rootLayout;
		}

		// Views are built whenever no earlier view exists, including when state is restored.
		if (rootLayout == null) {
			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_main_search_shop, null);
			rootLayout.setBackgroundColor(Color.rgb(0xED,0xED,0xED));
			// The layout is returned empty; its content is added later by run on the main thread.
			new Thread(this).start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Setting rootLayout to null also makes a still-pending build in run skip building views
		// on a destroyed fragment.
		if(rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(activity != null){
			activity.clearPendingFlag();
			activity.callAttempts = 10;
			if(activity.fragmentV2 != null) {
				activity.fragmentV2.setLeftNavIcon(0);
				activity.fragmentV2.setLeftClickListener(0);
				activity.fragmentV2.setRightNavIcon(2);
				activity.fragmentV2.setRightClickListener(2);
			}
			if(activity.mainFragment != null) {
				activity.selectFooterItem("SEARCH,",null);
				activity.setFragmentVisible(true);
			}

			AnalyticsMethod.trackScreen(activity.getAnalytics(), getString(R.string.ga_search_shop), getClass().getName());
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	// Thread start
	@Override
	public void run() {
		try{
			// The sleep runs on the worker thread, so the UI is not blocked. If the thread is
			// interrupted, the catch block runs, nothing is posted, and the loading dialog shown
			// in onCreate stays up.
			Thread.sleep(400);						//400ms sleep
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
	            public void run() {
	            	// rootLayout is null if onDestroy ran during the delay; in that case only the
	            	// loading dialog is hidden.
	            	if (rootLayout != null) {
	            		buildSearchViews();
	            	}
	                // This runs whether or not views were built, so the dialog from onCreate is
	                // always dismissed once the post executes.
	                activity.showLoadingDialog(false);
	            }
	        });
		}
        catch( Exception e ) {
        	e.printStackTrace();
        }
	}
	
	//お店から探す画面作成
	private void buildSearchViews(){
		
		activity.getLastTouchX();
		activity.getScrollY();
		
		ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		LinearLayout linearScroll = (LinearLayout)scrollView.findViewById(R.id.main_search_frame);
		
		// Images are read from files under the common path kept in AppPreferences, not from app
		// resources.
		File fileimg=new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"multi/multi_search_text.png");
		String filePath = fileimg.getAbsolutePath();
		Bitmap bmp =  BitmapLoader.loadBitmap(filePath);
		// The scale fits the header image to the zoom level's width; a 720 px image with zoom 1080
		// gives 1.5, so the image becomes 1080 px wide with its height multiplied by 1.5. The same
		// factor is reused for both button images.
		float scale = activity.getZoomLevel() / bmp.getWidth();
		if(scale != 1){
			bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * scale , bmp.getHeight() * scale);
		}
		
		ImageView img1 = new ImageView(getActivity());
		img1.setImageBitmap(bmp);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.TOP;
		img1.setLayoutParams(params1);
		linearScroll.addView(img1);

		// The frame is as wide as the zoom level, and the list button sits at its left edge while
		// the map button sits at its right edge.
		FrameLayout frameImgs = new FrameLayout(getActivity());
		frameImgs.setLayoutParams(
				new FrameLayout.LayoutParams((int)activity.getZoomLevel(), 
						ViewGroup.LayoutParams.WRAP_CONTENT));

		fileimg=new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"multi/multi_searchbtn_list.png");
		filePath = fileimg.getAbsolutePath();
		bmp = BitmapLoader.loadBitmap(filePath);
		if(scale != 1){
			bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * scale , bmp.getHeight() * scale);
		}
		img1 = new ImageView(getActivity());
		img1.setImageBitmap(bmp);
		params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.LEFT;
		img1.setLayoutParams(params1);
		img1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//店舗一覧ボタン押下時処理
				activity.showLoadingDialog(true);
				// The loading dialog is shown before the request, so it stays up until the
				// GET_SHOP response is handled elsewhere.
				activity.requestSender.send("GET_SHOP",activity,null,null);
			}
		});
		frameImgs.addView(img1);

		fileimg=new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"multi/multi_searchbtn_map.png");
		filePath = fileimg.getAbsolutePath();
		bmp = BitmapLoader.loadBitmap(filePath);
		if(scale != 1){
			bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * scale , bmp.getHeight() * scale);
		}
		img1 = new ImageView(getActivity());
		img1.setImageBitmap(bmp);
		params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.RIGHT;
		img1.setLayoutParams(params1);
		// The map button does no drawing of its own here; it only starts the activity's location
		// permission request.
		img1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//店舗MAPボタン押下時処理
				activity.requestLocationPermission();
			}
		});
		frameImgs.addView(img1);
		linearScroll.addView(frameImgs);
	}

}
