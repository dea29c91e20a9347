/*
 * Shows a screen with a title image, a caption image and a grid of seven choice images loaded from
 * the common directory, where each image is a button that asks for either a web move or an
 * access-branch move. onCreate reads CHOICE_ID and shows the loading dialog. onCreateView inflates
 * the layout once and starts this Runnable, which waits 400 ms and then, on the main thread, runs
 * setupGrid, hides the loading dialog and starts the activity's background task. The adapter tags
 * each cell "1" to "7" by position. The click listener picked by choiceId maps that tag to one of
 * seven activity fields and passes a Bundle to fragmentListener once the press animation ends.
 */
package jp.gartador.yuzen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

public class ChoiceFragment extends AbstractCommonFragment implements Runnable{
	RelativeLayout rootLayout;
	RootActivityImpl activity;
	Resources resources;
	/**
	 * setupGrid fills this with absolute image paths, and the adapter reads this field directly,
	 * so position i shows choose_shop_0(i+1).png.
	 */
	private List<String> imagePaths = new ArrayList<String>();
	/**
	 * Set from the CHOICE_ID argument in onCreate. A value of 1 selects the access title and
	 * accessClickListener; any other value selects the event title and webClickListener.
	 */
	int choiceId = 0;

	class ChoiceAdapter extends BaseAdapter {
	    private LayoutInflater inflater;
	    /**
	     * The constructor keeps only the inflater, not the layout id or the list passed in, so
	     * getCount and getView work on the enclosing fragment's imagePaths.
	     */
	    public ChoiceAdapter(Context context, int layout, List<String> imagePaths) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
	        return imagePaths.size();
		}

		/**
		 * No item objects or ids are exposed; clicks go through each button's tag rather than the
		 * grid's item callbacks.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Every cell, fresh or recycled, gets the image of its current position, and its button
		 * tag is rewritten below. Any exception leaves convertView as passed in, which may be null.
		 */
		@Override
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			
			try {
				String path = imagePaths.get(position);

				ViewHolder holder;
				// marginTop is only used when a cell is first built, because a recycled cell keeps
				// the margins it was given then.
				float marginTop = 0;
				
				if (convertView == null) {
					//holder の利用
					marginTop = activity.getLastTouchX() * activity.getScrollY();
					convertView = inflater.inflate(R.layout.timeline_layout, null);
					holder = new ViewHolder();
					holder.detailFrame = (FrameLayout) convertView.findViewById(R.id.timeline_detail_frame);
					// The button is made in code and appended to the inflated timeline_layout
					// root, which is cast to ViewGroup for addView.
					holder.imageButton = new ImageButton(getActivity());
					// The listener is fixed when the cell is created, so choiceId must already be
					// set; onCreate sets it before the thread started in onCreateView runs
					// setupGrid.
					if(choiceId == 1){
						holder.imageButton.setOnClickListener(accessClickListener);
					} else {
						holder.imageButton.setOnClickListener(webClickListener);
					}
					// Below API 16 only setBackgroundDrawable exists. Clearing the background
					// removes the default button frame, so only the bitmap set later shows.
					if(Build.VERSION.SDK_INT < 16){
						holder.imageButton.setBackgroundDrawable(null);
					}else{
						holder.imageButton.setBackground(null);
					}
					holder.imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
					// Example: with getZoomLevel() at 1000, the button is 450 by 342 pixels (1000
					// × 0.45 × 0.76), centred in the frame.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.45), (int)(activity.getZoomLevel() * 0.45 * 0.76));
					params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
					params.topMargin = (int) (10 * marginTop);
					params.bottomMargin = (int) (10 * marginTop);
					
					// Even positions get a left margin and odd positions a right margin, each 5 ×
					// marginTop.
					if((position % 2) == 0){//偶数
						params.leftMargin = (int) (5 * marginTop);
					}else{
						params.rightMargin = (int) (5 * marginTop);
					}
					
					holder.imageButton.setLayoutParams(params);
					((ViewGroup) convertView).addView(holder.imageButton);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// The bitmap is loaded again on every call, recycled cell or not, because a
				// recycled cell may have shown another position before.
				Bitmap bitmap_image = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
				BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bitmap_image);
				if(Build.VERSION.SDK_INT < 16){
					holder.imageButton.setBackgroundDrawable(bmpDrawable);
				}else{
					holder.imageButton.setBackground(bmpDrawable);
				}
				// Positions 0 to 6 map to tags "1" to "7", which the click listeners read. Any
				// later position would keep whatever tag the recycled button already had.
				switch (position) {
				case 0:
					holder.imageButton.setTag("1");
					break;
				case 1:
					holder.imageButton.setTag("2");
					break;
				case 2:
					holder.imageButton.setTag("3");
					break;
				case 3:
					holder.imageButton.setTag("4");
					break;
				case 4:
					holder.imageButton.setTag("5");
					break;
				case 5:
					holder.imageButton.setTag("6");
					break;
				case 6:
					holder.imageButton.setTag("7");
					break;
				}

			} catch (Exception e) {
				
			}
			
			return convertView;
		}

		//ViewHolder
		class ViewHolder {
			FrameLayout detailFrame;
			ImageButton imageButton;
		}

	}

	
	/**
	 * タップ
	 */
	//Web
	private View.OnClickListener webClickListener = new View.OnClickListener() {
		// The press animation runs first and navigation happens only in onAnimationEnd, which is
		// why view is final: its tag is read there.
		public void onClick(final View view) {
			//ボタンの動作
			Animation anim = AnimationUtils.loadAnimation(
					ChoiceFragment.this.getActivity(), R.anim.top_btn_anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					String moveUrl = null;
					//ボタン押下
					if(view.getTag().equals("1")){
						moveUrl = activity.choicePage1;
					}else if(view.getTag().equals("2")){
						moveUrl = activity.choicePage2;
					}else if(view.getTag().equals("3")){
						moveUrl = activity.choicePage3;
					}else if(view.getTag().equals("4")){
						moveUrl = activity.choicePage4;
					}else if(view.getTag().equals("5")){
						moveUrl = activity.choicePage5;
					}else if(view.getTag().equals("6")){
						moveUrl = activity.choicePage6;
					}else if(view.getTag().equals("7")){
						moveUrl = activity.choicePage7;
					}
					// A tag outside "1" to "7", or an empty page field, ends the click with no
					// action.
					if(moveUrl == null || moveUrl.length() == 0){
						return;
					}
					Bundle params = new Bundle();
					// ACCESS is always "1" on this path, and MOVE_URL carries the page field
					// picked by the tag.
					params.putString("ACCESS", "1");
					params.putString("MOVE_URL", moveUrl);
					fragmentListener.onFragmentAction(fragmentName, "move_web", params);
				}
			});
			view.startAnimation(anim);
		}
	};
	
	//アクセス
	private View.OnClickListener accessClickListener = new View.OnClickListener() {
		public void onClick(final View view) {
			//ボタンの動作
			Animation anim = AnimationUtils.loadAnimation(
					ChoiceFragment.this.getActivity(), R.anim.top_btn_anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					String url = null;
					// The Bundle gets ACCESS_IMG, the 1-based button number, while the tag is
					// being matched.
					Bundle params = new Bundle();
					//ボタン押下
					if(view.getTag().equals("1")){
						url = activity.choiceBranch1;
						params.putInt("ACCESS_IMG", 1);
					}else if(view.getTag().equals("2")){
						url = activity.choiceBranch2;
						params.putInt("ACCESS_IMG", 2);
					}else if(view.getTag().equals("3")){
						url = activity.choiceBranch3;
						params.putInt("ACCESS_IMG", 3);
					}else if(view.getTag().equals("4")){
						url = activity.choiceBranch4;
						params.putInt("ACCESS_IMG", 4);
					}else if(view.getTag().equals("5")){
						url = activity.choiceBranch5;
						params.putInt("ACCESS_IMG", 5);
					}else if(view.getTag().equals("6")){
						url = activity.choiceBranch6;
						params.putInt("ACCESS_IMG", 6);
					}else if(view.getTag().equals("7")){
						url = activity.choiceBranch7;
						params.putInt("ACCESS_IMG", 7);
					}
					if(url == null || url.length() == 0){
						return;
					}
					// The branch field must hold a decimal integer; for example, "12" gives
					// INFO_ID 12. A non-numeric value makes Integer.valueOf throw
					// NumberFormatException, which is not caught here.
					params.putInt("INFO_ID", Integer.valueOf(url));
					fragmentListener.onFragmentAction(fragmentName, "move_access_branch", params);
				}
			});
			view.startAnimation(anim);
		}
	};

	/**
	 * Runs on the main thread from run(), only once rootLayout exists. It sets the two header
	 * images and then the grid and its adapter.
	 */
	private void setupGrid(){
        String filesDirectory = null;
        File target = null;
        // Both branches read the same base directory; only the title file name differs between the
        // access and event variants.
        if(choiceId == 1){
			filesDirectory =
					AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();

            target = new File(filesDirectory + "shop/" + "choose_access_title.png");

        }else{
			filesDirectory =
					AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();

            target = new File(filesDirectory + "shop/" + "choose_event_title.png");
        }
        Bitmap bitmap = DensityImageLoader.loadBitmap(target.getAbsolutePath());

        // getScrollY() is used as an image scale factor: at 1.5, a 200×60 title becomes 300×90,
        // and at exactly 1 the bitmap is used as loaded.
        if(activity.getScrollY() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth() * activity.getScrollY()), (bitmap.getHeight() * activity.getScrollY()));
        }

        ImageView ivTitle = (ImageView)rootLayout.findViewById(R.id.imageView1);
        ivTitle.setImageBitmap(bitmap);
        ivTitle.setVisibility(View.VISIBLE);

        //choose_store_txt

        filesDirectory =
				AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();

        target = new File(filesDirectory + "shop/" + "choose_store_txt.png");
        bitmap = DensityImageLoader.loadBitmap(target.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth() * activity.getScrollY()), (bitmap.getHeight() * activity.getScrollY()));
        }

        ImageView ivTitle2 = (ImageView)rootLayout.findViewById(R.id.imageView2);
        ivTitle2.setImageBitmap(bitmap);

		// Clearing the grid background lets the light grey set on the root in onCreateView show
		// through.
		GridView gridView = (GridView)rootLayout.findViewById(R.id.gridView1);
        if(Build.VERSION.SDK_INT < 16){
            gridView.setBackgroundDrawable(null);
        }else{
            gridView.setBackground(null);
        }

        // Entries are appended, not replaced. Their order fixes which position, and so which tag
        // "1" to "7", each image gets.
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_01.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_02.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_03.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_04.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_05.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_06.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_07.png");
		gridView.setAdapter(new ChoiceAdapter(getActivity(), R.layout.grid_layout, imagePaths));
		// MATCH_PARENT with weight 1 lets the grid take the space left over when its parent is a
		// LinearLayout.
		gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//自分自身の識別名を格納
		fragmentName = "GridFragment";

		// On a restore, activity, resources and choiceId keep their defaults (null, null and 0).
		if(savedInstanceState == null) {
			//各インスタンスの取得
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			// isFirstLaunch and the loading dialog stay on until the work posted by run() clears
			// both.
			activity.isFirstLaunch = true;
			activity.showLoadingDialog(true);

			//初期値
			choiceId = getArguments().getInt("CHOICE_ID");

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is kept across view recreation. It is detached from its old parent
		// first because a View can have only one parent.
		if(rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}
		// Only a fresh creation inflates the layout and starts the loader thread; with saved state
		// and no kept layout, null is returned.
		if(savedInstanceState == null) {
			//レイアウトを指定
			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_choice, null);
			rootLayout.setBackgroundColor(Color.rgb(231,231,231));
			// The thread only waits; all view work is posted back to the main looper in run().
			new Thread(this).start();
		}
		return rootLayout;
	}

    @Override
    public void onDestroy() {
        // Dropping the layout means a later onCreateView on this instance inflates a fresh one
        // instead of reusing emptied views.
        if(rootLayout != null){
			rootLayout.removeAllViews();
			rootLayout = null;
		}
        super.onDestroy();

    }

    @Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			activity.clearPendingFlag();
			activity.callAttempts = 3;
			if(activity.fragmentV2 != null){
				// A negative nav index falls back to fixed icons, 0 on the left and 2 on the
				// right. A non-negative index configures that entry, passing 0 for the left slot
				// and 1 for the right.
				if(leftNavIndex >= 0){
					activity.fragmentV2.setNavIcon(leftNavIndex, 0);
					activity.fragmentV2.setNavClickListener(leftNavIndex, 0);
				}else{
					activity.fragmentV2.setLeftNavIcon(0);
					activity.fragmentV2.setLeftClickListener(0);
				}
				if(rightNavIndex >= 0){
					activity.fragmentV2.setNavIcon(rightNavIndex, 1);
					activity.fragmentV2.setNavClickListener(rightNavIndex, 1);
				}else{
					activity.fragmentV2.setRightNavIcon(2);
					activity.fragmentV2.setRightClickListener(2);
				}
			}
			if(activity.mainFragment != null) {
				activity.mainFragment.selectAll();
				activity.setFragmentVisible(true);
			}
		}
	}

	@Override
	public void run() {
		try {
			// Sleeps 400 ms on the worker thread while the loading dialog from onCreate stays up.
			// If the sleep is interrupted, the empty catch is reached and nothing is posted.
			Thread.sleep(400);
			//mainLooperを利用
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// rootLayout is null if onDestroy ran during the wait. The grid is then
					// skipped, but the loading flags are still cleared.
					if(rootLayout != null){
						setupGrid();
					}

					activity.isFirstLaunch = false;
					activity.showLoadingDialog(false);

					if(activity != null && activity.fragmentV2 != null){
						activity.startBackgroundTask(true);
					}
				}
			});
		} catch (Exception e){
		}
	}
}
