/*
 * Shows a title image above a map frame holding a map, an illustration and seven image buttons; a
 * click on a button looks up that button's tag in a JSON array from the TARGET_URL argument and
 * sends a "move_web" action carrying the matched url. onCreate reads the argument, registers the
 * page with the activity and shows the loading dialog. onCreateView inflates the root layout once
 * and starts this fragment as a thread. run() waits 400 ms, then on the main thread builds the map
 * views, hides the loading dialog and may start the activity's background task. onResume sets up
 * the navigation icons and the bottom tabs each time the page returns.
 */
package app.ctc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * Implements Runnable so that run() can serve as the worker started by onCreateView.
 */
public class CtcLinkPageFragment extends AbstractCommonFragment implements Runnable {
	private RelativeLayout rootLayout;

	private RootActivityImpl activity;
	ArrayList<Object> cachedItems;

	/**
	 * JSON array text whose entries carry "code" and "url"; it stays "" unless the arguments hold
	 * TARGET_URL.
	 */
	private String targetUrl = "";

	/**
	 * Set to false in onStart and to true in onPause.
	 */
	boolean paused = false;
	private Resources resources;

	/**
	 * Chooses left nav slot 1 instead of 0 and suppresses the right shop icon in onResume.
	 */
	public boolean fromHistory;
	/*
	 * create map layout
	 */
	private FrameLayout createMapLayout(){

		// Children are added as map, illustration, then buttons, so the buttons draw on top of
		// both images.
		FrameLayout frame = new FrameLayout(getActivity());
		// add map image
		Bitmap map_img = DensityImageLoader.loadBitmap(
				new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/coopdeli/choose_area_map.png").getAbsolutePath());

		// Every bitmap is multiplied by the factor from activity.getScrollY() unless it is 1; for
		// example, a factor of 2 turns a 300x200 image into 600x400.
		if(activity.getScrollY() != 1) {
			map_img = CommonMethod.scaleBitmap(map_img, map_img.getWidth() * activity.getScrollY(),
					map_img.getHeight() * activity.getScrollY());
		}

		ImageView mapImageView = new ImageView(getActivity());
		mapImageView.setImageBitmap(map_img);
		// Sizes the view to the scaled bitmap so that the button fractions below can use map_img's
		// pixel size.
		FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(map_img.getWidth(),  map_img.getHeight());
		mapParams.gravity = Gravity.CENTER_HORIZONTAL;

		mapImageView.setLayoutParams(mapParams);
		frame.addView(mapImageView);

		//add illustration image
		Bitmap area_illust = DensityImageLoader.loadBitmap(
				new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/coopdeli/choose_area_illust.png").getAbsolutePath());
		if(activity.getScrollY() != 1) {
			area_illust = CommonMethod.scaleBitmap(area_illust, area_illust.getWidth() * activity.getScrollY(),
					area_illust.getHeight() * activity.getScrollY());
		}
		ImageView illustImageView = new ImageView(getActivity());
		illustImageView.setImageBitmap(area_illust);
		// Converts 15 dp to pixels; at density 2.0 this gives 30 px.
		int illustLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
				resources.getDisplayMetrics());
		FrameLayout.LayoutParams illustParams = new FrameLayout.LayoutParams(area_illust.getWidth(),  area_illust.getHeight());
		illustParams.gravity = Gravity.BOTTOM;
		illustParams.leftMargin = illustLeftMargin;

		illustImageView.setLayoutParams(illustParams);
		frame.addView(illustImageView);

		//add shop buttons
		for(int i=0;i<7;i++){
			PointF point = new PointF();
			String btn_url = "";
			String tagString = "";

			// Point x and y are fractions of the scaled map width and height, turned into margins
			// after the switch.
			switch (i){
				case 0:
					point.x = 0.043f;
					point.y = 0.426f;
					btn_url = "choose_area_btn_1_nagano.png";
					tagString = "515";
					break;

				case 1:
					point.x = 0.309f;
					point.y = 0.373f;
					btn_url = "choose_area_btn_2_gunma.png";
					tagString = "185";
					break;

				case 2:
					point.x = 0.559f;
					point.y = 0.268f;
					btn_url = "choose_area_btn_3_tochigi.png";
					tagString = "163";
					break;

				case 3:

					point.x = 0.273f;
					point.y = 0.568f;
					btn_url = "choose_area_btn_4_saitama.png";
					tagString = "210";
					break;

				case 4:
					point.x = 0.754f;
					point.y = 0.478f;
					btn_url = "choose_area_btn_5_ibaraki.png";
					tagString = "142";
					break;

				case 5:
					point.x = 0.342f;
					point.y = 0.696f;
					btn_url = "choose_area_btn_6_tokyo.png";
					tagString = "302";
					break;

				case 6:
					point.x = 0.754f;
					point.y = 0.742f;
					btn_url = "choose_area_btn_7_chiba.png";
					tagString = "240";
					break;
			}

			Bitmap btn_image = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/coopdeli/" + btn_url).getAbsolutePath());
			if(activity.getScrollY() != 1) {
				btn_image = CommonMethod.scaleBitmap(btn_image, btn_image.getWidth() * activity.getScrollY(),
						btn_image.getHeight() * activity.getScrollY());
			}	
			BitmapDrawable bgButtonDrawable = new BitmapDrawable(getResources(),btn_image);
	
			Button btn_shop = new Button(getActivity());
			btn_shop.setText("");
			btn_shop.setBackground(bgButtonDrawable);
			// The tag is the string compared with each JSON entry's "code" when the button is
			// clicked.
			btn_shop.setTag(tagString);
			Log.d(fragmentTag, "TARGET_URL:" + targetUrl);
			btn_shop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
                        String url = "";
						Button tmpButton = (Button) v;
                        // The array is parsed again on every click, so changes to targetUrl are
                        // picked up at click time; if it does not parse, the catch skips the
                        // action entirely.
                        JSONArray jsonArray = new JSONArray(targetUrl);
						for(int c=0 ; c < jsonArray.length() ; c++){
							JSONObject link = jsonArray.getJSONObject(c);
							String tmpCode = link.getString("code");
							Log.d(fragmentTag, "tmpCode:" + tmpCode);
							Log.d(fragmentTag, "getTag:" + tmpButton.getTag());
							// The first entry whose code equals the tag wins; if none matches, url
							// stays "" and the action is still sent.
							if (tmpCode.equals(tmpButton.getTag())){
                                url = link.getString("url");
                                Log.d(fragmentTag, "url:" + url);
                                break;
							}
						}


						Bundle bundle = new Bundle();
						bundle.putString("ACCESS", "1");
						bundle.putString("MOVE_URL", url);
						// The listener receives the tag, the action name "move_web" and a bundle
						// with ACCESS "1" and the chosen MOVE_URL.
						fragmentListener.onFragmentAction(fragmentTag, "move_web", bundle);


					} catch (JSONException e) {
                    }

				}
			});

			
			FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(btn_image.getWidth(),  btn_image.getHeight());
			// The margins are the map size times the fractions, truncated to int; for example,
			// 0.309 × 600 = 185.4 gives 185 px.
			buttonParams.leftMargin = (int) (point.x * map_img.getWidth());
			buttonParams.topMargin = (int) (point.y * map_img.getHeight());
			btn_shop.setLayoutParams(buttonParams);
			frame.addView(btn_shop);	

		}
		
		return frame;
	}

	/*
	 * add map views
	 */
	private void addMapViews(){

		// The title goes in first, so it sits above the map frame in the linear layout.
		LinearLayout linearLayout = rootLayout.findViewById(R.id.linkpageFrame);
		//title

		Bitmap image = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/coopdeli/choose_area_title.png").getAbsolutePath());

		if(activity.getScrollY() != 1){
			image = CommonMethod.scaleBitmap(image,image.getWidth()*activity.getScrollY(),image.getHeight()* activity.getScrollY());
		}

		ImageView mTitleImageView = new ImageView(getActivity());
		mTitleImageView.setImageBitmap(image);

		linearLayout.addView(mTitleImageView);

		//map
		FrameLayout IllustFrame = createMapLayout();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// The bottom margin comes from activity.getScrollX(), truncated to int.
		layoutParams.bottomMargin = (int)activity.getScrollX();
		IllustFrame.setLayoutParams(layoutParams);

		linearLayout.addView(IllustFrame);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "CTCLinkPageFragment";
		Bundle bundle = getArguments();

		// Without TARGET_URL, targetUrl keeps its "" default.
		if (bundle.containsKey("TARGET_URL")){
			targetUrl = bundle.getString("TARGET_URL", "");
		}

		// 親Activity宣言
		activity = (RootActivityImpl) getActivity();
		activity.isCtcPageShown = true;

		activity.clearPendingFlag();

		resources = this.getActivity().getResources();
		// The dialog shown here is hidden by the runnable that run() posts.
		activity.showLoadingDialog(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// activity is set in onCreate, so this check only skips the setup when that assignment
		// gave null.
		if (activity != null) {
			activity.clearPendingFlag();

			// A nav index of 0 or more shows a frame-switch tab in slot 0 (left) or 1 (right);
			// otherwise the default left back icon and right shop icon are used.
			if (activity.fragmentV2 != null) {
				// v2イメージボタンの設定
				if (leftNavIndex >= 0) {
					// frame切替タブ
					activity.fragmentV2.setNavIcon(leftNavIndex, 0);
					activity.fragmentV2.setNavClickListener(leftNavIndex, 0);
				} else {
					// 左ナビゲーション「戻る」
					if (fromHistory) {
						activity.fragmentV2.setLeftNavIcon(1);
						activity.fragmentV2.setLeftClickListener(1);
					} else {						
						activity.fragmentV2.setLeftNavIcon(0);
						activity.fragmentV2.setLeftClickListener(0);
					}
	
				}

	
				// 右ナビゲーション条件分岐
				if (rightNavIndex >= 0) {
					// frame切替タブ
					activity.fragmentV2.setNavIcon(rightNavIndex, 1);
					activity.fragmentV2.setNavClickListener(rightNavIndex, 1);
				} else {
					// ショップバックmenu
					if (!fromHistory) {
						activity.fragmentV2.setRightNavIcon(2);
						activity.fragmentV2.setRightClickListener(2);
					}
				}
			}
	
			// 下部タブの表示を初期化
			if (activity.mainFragment != null) {
				// Resets the bottom tabs to their all-selected state and makes them visible.
				activity.mainFragment.selectAll();
				activity.setFragmentVisible(true);
			}
		}	

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// On a re-created view, the same layout is detached from its old parent so it can be
		// attached again, and no new thread starts, so the map views are built only once.
		if (null != rootLayout) {
			// 既にインスタンスが存在している場合
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (null != parent) {
				// 親を持っていた場合は親を外す
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}
		// インスタンスが存在していない場合
		rootLayout = (RelativeLayout) this.getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_ctc_linkpage, null);

		rootLayout.setBackgroundColor(Color.WHITE);

		// Runs run() off the main thread; it returns at once, so the layout appears empty until
		// the posted build completes.
		new Thread(this).start();

		return rootLayout;
	}

	@Override
	public void onDestroy() {
		if (cachedItems != null) {
			cachedItems = null;
		}
		if (rootLayout != null) {
			rootLayout = null;

		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	@Override
	public void run() {
		try {
			// build the map views on the main thread after a short delay
			Thread.sleep(400);
			Handler mainHandler = new Handler(Looper.getMainLooper());
			final Runnable r = new Runnable() {
				public void run() {
					// rootLayout is nulled in onDestroy, so the map is not built if the fragment
					// is destroyed during the delay.
					if (rootLayout != null) {
						addMapViews();
					}
					activity.showLoadingDialog(false);
					if (activity != null) { 
						if ( activity.fragmentV2 != null ) {
							// The background task starts only when fragmentV2 exists.
							activity.startBackgroundTask(true);
						}
					}
				}
			};
			mainHandler.post(r);
		} catch (Exception e) {
		}
	}
}
