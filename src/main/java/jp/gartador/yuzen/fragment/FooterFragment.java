package jp.gartador.yuzen.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Set;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import app.model.AppConfig;
import app.model.ResourceListParser;
import app.ui.NavigationButton;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class FooterFragment extends AbstractCommonFragment {

	LinearLayout footerView;
	Runnable    badgeUpdater;

	Bundle bundle;
	boolean memberMode;

	Handler handler;
	RootActivityImpl activity;
	Resources resources;

	NavigationButton homeButton;
	NavigationButton couponButton;
	NavigationButton accessButton;
	NavigationButton menuButton;
	NavigationButton settingButton;

	int index = 0;

	int iconMargin = 0;
	float footerHeight = 0;

	private void initFrames() {

		//ファイル指定で取得
		File file = new File(
				AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon()
						+ "tab_bar_bg.png"
		);

		String path = file.getAbsolutePath();
		Bitmap bitmap = DensityImageLoader.loadBitmap(path);

		//端末毎の倍率でフレームを拡大縮小する
		if(activity.getScrollY() != 1) {
			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
		}

		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		footerView.setBackgroundDrawable(drawable);

		LinearLayout.LayoutParams paramsBG = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				bitmap.getHeight()
				);

		footerView.setLayoutParams(paramsBG);
		footerView.setGravity(Gravity.CENTER);

		footerHeight = (float) bitmap.getHeight();

		iconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) RootActivityImpl.configStore.footerIconOffset + 3, getActivity().getResources().getDisplayMetrics());
		FrameLayout layout1 = (FrameLayout)footerView.findViewById(R.id.home_frame);
		FrameLayout layout2 = (FrameLayout)footerView.findViewById(R.id.coupon_frame);
		FrameLayout layout3 = (FrameLayout)footerView.findViewById(R.id.access_frame);
		FrameLayout layout4 = (FrameLayout)footerView.findViewById(R.id.menu_frame);
		FrameLayout layout5 = (FrameLayout)footerView.findViewById(R.id.setting_frame);

		// フッター 0:HOME
		homeButton = new NavigationButton(getActivity());
		setupNavButton(layout1, homeButton,0);
		setupClick(layout1, homeButton, 0);
		applyTopMargin(layout1);

		couponButton = new NavigationButton(getActivity());
		setupNavButton(layout2, couponButton, 1);
		setupClick(layout2, couponButton, 1);
		applyTopMargin(layout2);

		accessButton = new NavigationButton(getActivity());
		setupNavButton(layout3, accessButton, 2);
		setupClick(layout3, accessButton, 2);
		applyTopMargin(layout3);

		menuButton = new NavigationButton(getActivity());
		setupNavButton(layout4, menuButton, 3);
		setupClick(layout4, menuButton, 3);
		applyTopMargin(layout4);

		settingButton = new NavigationButton(getActivity());
		setupNavButton(layout5, settingButton, 4);
		setupClick(layout5, settingButton, 4);
		applyTopMargin(layout5);
	}
	private void setupNavButton(FrameLayout frameLayout, NavigationButton nb, int id) {

		if(resources == null) return;

		String nextPageIdList = "";
		TextView badge = null;
		switch (id) {
			case 0:
				badge = (TextView) footerView.findViewById(R.id.navi_badge1);
				nextPageIdList = RootActivityImpl.contactConfig.homePageIds;
				break;
			case 1:
				badge = (TextView) footerView.findViewById(R.id.navi_badge2);
				if(activity.isAutoMode){
					nextPageIdList = "C2W,";
				}else {
					nextPageIdList = RootActivityImpl.contactConfig.couponPageIds;
				}
				break;
			case 2:
				badge = (TextView) footerView.findViewById(R.id.navi_badge3);
				if(activity.isAutoMode){
					nextPageIdList = "A2W,";
				}else {
					nextPageIdList = RootActivityImpl.contactConfig.accessPageIds;
				}
				break;
			case 3:
				nextPageIdList = RootActivityImpl.contactConfig.menuPageIds;
				badge = (TextView) footerView.findViewById(R.id.navi_badge4);
				break;
			case 4:
				nextPageIdList = RootActivityImpl.contactConfig.settingPageIds;
				badge = (TextView) footerView.findViewById(R.id.navi_badge5);
				break;
		}
		nb.configure(nextPageIdList, NavigationButton.NavigationStyle.NAVIGATION_FOOTER);

		float lastY = activity.getLastTouchX() * activity.getScrollY();

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// テーマ13の場合は上マージンを大きくする
		float y;
		if(AppPreferences.getInstance(activity).getThemeId(activity.appId).equals("13")){
			y = 25;
		}else{
			y = 18;
		}
		params.setMargins(0, (int) (lastY * y), 0, 0);
		params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		nb.setLayoutParams(params);
		frameLayout.addView(nb);

		if (badge != null) badge.bringToFront();
		frameLayout.requestLayout();
	}

	private void updateBadge(int badgeId, int index) {

		activity = (RootActivityImpl) getActivity();
		if (RootActivityImpl.memberInfo.getUserId() == null || RootActivityImpl.memberInfo.equals("")) return;
		if(resources == null) return;
		String prefKey = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
		SharedPreferences sp = getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);

		String installTag = sp.getString("INSTALL_TAG_" + activity.appId, "");
		if(!installTag.equals("INSTALL_END") || RootActivityImpl.memberInfo.getUserId().equals("")) return;

		final TextView badge = (TextView) footerView.findViewById(badgeId);
		if (badge == null) return;

		NavigationButton nb;
		switch (index) {
			case 0: nb = homeButton; break;
			case 1: nb = couponButton; break;
			case 2: nb = accessButton; break;
			case 3: nb = menuButton; break;
			case 4: nb = settingButton; break;
			default: nb = menuButton; break;
		}

		final NavigationButton.BadgeType badgeType = nb.badgeType;

		handler = new Handler();

		badgeUpdater = new Runnable() {
			@Override
			public void run() {
				if(activity != null && activity.isResourceReady) {

					ResourceListParser resourceListParser = RootActivityImpl.cartManager.findByUserId(RootActivityImpl.memberInfo.getUserId());

					int resourceCnt = 0;
					Set<String> resourceSet;
					if(resourceListParser != null){
						if (badgeType == NavigationButton.BadgeType.BADGE_COUPON && resourceListParser.couponIds != null){
							resourceSet = resourceListParser.couponIds;
							resourceCnt = (resourceSet != null)? resourceSet.size() : 0;
						}else if (badgeType == NavigationButton.BadgeType.BADGE_NEWS && resourceListParser.newsIds != null){
							resourceSet = resourceListParser.newsIds;
							resourceCnt = (resourceSet != null)? resourceSet.size() : 0;
						}else if (badgeType == NavigationButton.BadgeType.BADGE_TIMELINE && resourceListParser.timelineIds != null){
							resourceSet = resourceListParser.timelineIds;
							resourceCnt = (resourceSet != null)? resourceSet.size() : 0;
						}else if (badgeType == NavigationButton.BadgeType.BADGE_STAMP && resourceListParser.stampIds != null) {
							resourceCnt = (resourceListParser.stampIds != null && resourceListParser.stampIds.size() > 0 && resourceListParser.stampIds.size() > 0 )? 1 : 0;
						}else if (badgeType == NavigationButton.BadgeType.BADGE_TICKET && resourceListParser.ticketIds != null){
							resourceSet = resourceListParser.ticketIds;
							resourceCnt = (resourceSet != null)? resourceSet.size() : 0;
						}
					}

					int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (float)40,resources.getDisplayMetrics()) * activity.getScrollY());
					float textSize = 11f;
					textSize = textSize * activity.getScrollY();

					badge.setTextSize((int)textSize);
					badge.setTextColor(Color.WHITE);
					FrameLayout.LayoutParams params;
					if(resourceCnt > 0 && resourceCnt < 10) {
						float width =  (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (float) 21f,resources.getDisplayMetrics())  * activity.getScrollY());
						params = new FrameLayout.LayoutParams((int)width, (int)width);
						params.gravity = Gravity.TOP | Gravity.LEFT;
						params.leftMargin = margin;
						params.topMargin = margin / 3;
						badge.setLayoutParams(params);
					}else{
						params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.TOP | Gravity.LEFT;
						params.leftMargin = margin;
						params.topMargin = margin / 3;
						badge.setLayoutParams(params);
					}
					badge.setText(String.valueOf(resourceCnt));
					if (resourceCnt != 0) {
						badge.setVisibility(View.VISIBLE);
						badge.bringToFront();
					} else {
						badge.setVisibility(View.INVISIBLE);
					}

					handler.removeCallbacks(this);
				} else {
					// 準備ができるまで再試行する
					handler.postDelayed(this, 200);
				}
			}
		};

		handler.postDelayed(badgeUpdater, 500);
		footerView.invalidate();
	}

	public float getFooterHeight(){
		return footerHeight;
	}

	public void selectAll() {
		//活性の色を変更する
		if (footerView == null) return;
		homeButton.setSelected(true);
		couponButton.setSelected(true);
		accessButton.setSelected(true);
		menuButton.setSelected(true);
		settingButton.setSelected(true);

	}

	public void setupClick(FrameLayout fl, final NavigationButton nbView, final int index) {
		fl.setOnClickListener(null);

		bundle = new Bundle();

		if(activity.isArbeitApp){

		} else {

			if ((activity.isLoyaltyMode || activity.isAutoMode)) {
				// index 1, 3 では何も設定しない
			} else {
				if (index == 2 && memberMode) {
					bundle.putBoolean("memberToShop", false);
				}
			}
		}

		nbView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(RootActivityImpl.isRefreshing) return;

				if(activity.isBackBlocked) return;

				// 移動しない場合、何もしない
				NavigationButton nb = (NavigationButton) v;
				if(nb != null && nb.moveType == NavigationButton.MoveType.MOVE_NONE) return;

				selectAll();

				if(activity.drawerLayout.isDrawerOpen(Gravity.LEFT)){
					activity.drawerLayout.closeDrawer(Gravity.LEFT);
				}

				selectTab(index);
				fragmentListener.onFragmentAction(fragmentTag, nb);
            }

        });
    }

    public void applyTopMargin(FrameLayout frameLayout) {
		int margin = (int) RootActivityImpl.configStore.footerTopMargin;
		if(margin == 0) return;
		LinearLayout.LayoutParams    param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		param.topMargin = margin;
		frameLayout.setLayoutParams(param);
	}

	public void selectTab(int id) {

		//該当タブを非活性の色にする
		if (footerView == null) return;
		selectAll();

		Button targetView;

		switch (id) {
			case 0: targetView = (Button) homeButton; break;
			case 1: targetView = (Button) couponButton; break;
			case 2: targetView = (Button) accessButton; break;
			case 3: targetView = (Button) menuButton; break;
			case 4: targetView = (Button) settingButton; break;
			default: return;
		}

		targetView.setSelected(false);
	}

	public void setFooterVisible(boolean visible) {
		if (footerView == null) return;
		footerView.setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
	}

	public void updateAllBadges() {
		for (int i = 0; i < 5; i++) {
			int badgeID = 0;
			switch (i) {
				case 0: badgeID = R.id.navi_badge1; break;
				case 1: badgeID = R.id.navi_badge2; break;
				case 2: badgeID = R.id.navi_badge3; break;
				case 3: badgeID = R.id.navi_badge4; break;
				case 4: badgeID = R.id.navi_badge5; break;
			}

			updateBadge(badgeID, i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "FooterFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			footerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_footer, null);
			memberMode = RootActivityImpl.appSession.isMemberMode();
			activity = (RootActivityImpl)getActivity();
			resources = getActivity().getResources();
			initFrames();
			updateAllBadges();
		}
		return footerView;
	}

	@Override
	public void onDestroy() {
		if (footerView != null) {
			footerView.setBackground(null);
			footerView.removeAllViews();
			footerView = null;
		}

		activity = null;
		resources = null;
		bundle = null;

		if (badgeUpdater != null) {
			handler.removeCallbacks(badgeUpdater);
			badgeUpdater = null;
		}

		if (homeButton != null) {
			homeButton.clear();
			homeButton = null;
		}

		if (couponButton != null) {
			couponButton.clear();
			couponButton = null;
		}

		if (accessButton != null) {
			accessButton.clear();
			accessButton = null;
		}

		if (menuButton != null) {
			menuButton.clear();
			menuButton = null;
		}

		if (settingButton != null) {
			settingButton.clear();
			settingButton = null;
		}

		super.onDestroy();
	}
}
