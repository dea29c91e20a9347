/*
 * Shows a three-page swipeable tutorial whose last page is a registration screen, and disables
 * swiping once that page is reached. onCreateView inflates the layout once and starts a thread
 * whose only job is to post setupPager to the main thread. setupPager builds the pager and
 * attaches its adapter, and the posted task then calls showLoadingDialog(false). Pages are held by
 * the child fragment manager, and onResume sets up the activity's navigation bar for this screen.
 */
package app.ctc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;

public class TutorialFragment extends AbstractCommonFragment
		implements Runnable {

	private LinearLayout 	rootView;
	private TutorialPager pager;
	private RootActivityImpl activity;
	private TutorialPagerAdapter adapter;
	private FrameLayout container;

	private DisplayMetrics metrics;
	private Resources resources;

	private void prepareLayout() {
	}

	@SuppressLint("ResourceType")
	public void setupPager() {
		container = rootView.findViewById(R.id.ctc_tutorial_layout);
		prepareLayout();
		pager = new TutorialPager(getActivity());
		// FragmentStatePagerAdapter places page fragments into the pager by view id, so the pager
		// needs one.
		pager.setId(1000);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// lock swiping once the last page is reached
				if(position == 2) pager.swipeEnabled = false;
			}
			@Override
			public void onPageSelected(int position) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// The Fragment constructor uses the child fragment manager, so the pages belong to this
		// fragment.
		adapter = new TutorialPagerAdapter(this);
		pager.setAdapter(adapter);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.CENTER_HORIZONTAL);
		pager.setLayoutParams(p);
		container.addView(pager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.fragmentTag = "CTCTutorialFragment";
		this.activity = (RootActivityImpl) getActivity();
		resources = activity.getResources();

		metrics = getActivity().getResources().getDisplayMetrics();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// A view can have only one parent, so a reused rootView is detached from its old parent
		// before being returned.
		if(rootView != null){
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if(parent != null){
				parent.removeView(rootView);
			}
			return rootView;
		}

		// The layout is inflated on first creation and on restore alike.
		{

			rootView = (LinearLayout) getActivity().getLayoutInflater().
					inflate(R.layout.fragment_ctc_tutorial, null);

			rootView.setBackgroundColor(Color.rgb(248, 241, 230));

			// setupPager touches views, so the thread only posts it to the main looper.
			Thread thread = new Thread(this);
			thread.start();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		if( rootView != null){
			// Clearing rootView makes the next onCreateView inflate a fresh layout.
			rootView = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		// Sets the navigation icons and listeners through fragmentV2 when it exists, and hides the
		// main fragment when one is present.
		if(activity != null){

			activity.clearPendingFlag();

			if (activity.fragmentV2 != null) {
				activity.fragmentV2.setLeftNavIcon(3);
				activity.fragmentV2.setLeftClickListener(3);
				activity.fragmentV2.setRightNavIcon(4);
				activity.fragmentV2.setRightClickListener(4);
			}

			if(activity.mainFragment != null){
				activity.setFragmentVisible(false);
			}

		}

	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void run() {
		try{
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					setupPager();
					activity.showLoadingDialog(false);
				}
			});
		}catch (Exception e){
		}
	}

	private static class TutorialPagerAdapter extends FragmentStatePagerAdapter {

		private RootActivityImpl activity;

		/**
		 * The third page is a CtcMyPageFragment with "isRegist" set to true and the activity
		 * passed in directly.
		 */
		private static CtcMyPageFragment createRegistrationFragment(RootActivityImpl activity){
			CtcMyPageFragment act = new CtcMyPageFragment();
			act.setActivity(activity);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isRegist", true);
			act.setArguments(bundle);
			return act;
		}

		public TutorialPagerAdapter(FragmentActivity fm) {
			super(fm.getSupportFragmentManager());
			this.activity = (RootActivityImpl) fm;
		}

		private TutorialPagerAdapter(Fragment parent) {
			super(parent.getChildFragmentManager());
			this.activity = (RootActivityImpl) parent.getActivity();
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			switch(position) {
				case 0:
					return new PageFragment(activity, 1);
				case 1:
					return new PageFragment(activity, 2);
				case 2:
					return createRegistrationFragment(activity);
			}
			// Returns null outside 0 to 2, positions a count of 3 keeps the pager from requesting.
			return null;
		}
	}

	private class TutorialPager extends ViewPager {

		/**
		 * Nothing in this file sets this back to true once the last page clears it.
		 */
		public boolean swipeEnabled = true;

		public TutorialPager(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// When disabled, both methods return false without calling super, so the pager neither
			// intercepts nor handles drags, leaving touches to the page content.
			return swipeEnabled && super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return swipeEnabled && super.onTouchEvent(ev);
		}

	}
}
