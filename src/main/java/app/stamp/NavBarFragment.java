/*
 * Adds a navigation bar to the layout that MemberLoginFragment builds. buildLoginLayout gives the
 * frameNavigation frame a scaled background bitmap and a centered banner ImageView, then lets the
 * superclass build the rest. A positive numeric getImageOmise preference starts a
 * PalletImageCallbacks request, and its result reaches onImageLoaded, which scales it into the
 * banner. onResume reapplies overlay hiding and nav icon settings, and onCreateView prepares the
 * activity's directories for the container app id and language first.
 */
package app.stamp;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import app.api.PalletImageCallbacks;
import app.fragment.MemberLoginFragment;
import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.common.method.CommonMethod;

public class NavBarFragment extends MemberLoginFragment {

	protected PalletImageCallbacks imageLoader;
	protected ImageView bannerView;

	@Override
	public void buildLoginLayout() {
		FrameLayout navLayout = (FrameLayout) rootLayout.findViewById(R.id.frameNavigation);

		File imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
		Bitmap bitmap =  DensityImageLoader.loadBitmap(imageFile.getAbsolutePath());

		// Any value other than exactly 1.0 rescales both sides; 0.5 turns a 200x40 background into
		// 100x20.
		float scale = activity.getScrollY();
		if(scale != 1.0) {
			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
		}
		Drawable d = new BitmapDrawable(getResources(), bitmap);
		navLayout.setBackground(d);

		bannerView = new ImageView(getActivity());
		bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int)(activity.getZoomLevel()*0.55*activity.uiScale), (int)(activity.getZoomLevel()*0.1*activity.uiScale));
		param.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER;
		bannerView.setLayoutParams(param);

		imageLoader = new PalletImageCallbacks(getActivity());
		// The banner must exist before this request starts, since onImageLoaded writes straight
		// into bannerView.
		imageLoader.setListener(this);

		String imageOmise = AppPreferences.getInstance(getContext()).getImageOmise();
		// Only a positive parsed number requests an image, and the preference string itself is
		// passed as both request arguments; a non-numeric string throws NumberFormatException
		// here.
		int omisecoupon = imageOmise != null && !imageOmise.equals("") ? Integer.parseInt(imageOmise):0;
		if(omisecoupon > 0) {
			imageLoader.requestImage(getActivity(), imageOmise, imageOmise);
		}

		// The banner is added even when nothing is requested, so it stays empty in that case.
		navLayout.addView(bannerView);

		// The superclass builds its login layout only after the nav frame has its background and
		// banner.
		super.buildLoginLayout();
	}

	public void hideOverlays() {
		if (activity.fragmentV2 != null) {
			activity.startBackgroundTask(false);
		}
		if (activity.mainFragment != null) {
			activity.setFragmentVisible(false);
		}
	}

	public void setupTabs() {
		if (activity.fragmentV2 != null) {
			activity.fragmentV2.setLeftNavIcon(5);
			activity.fragmentV2.setLeftClickListener(1);
			activity.fragmentV2.setRightNavIcon(5);
			activity.fragmentV2.setRightClickListener(7);
		}
	}

	////////////// Lifecycle events /////////////////

	@Override
	public void onResume() {
		super.onResume();
		// Runs after the superclass resume, so these overlay and tab settings are applied last
		// each time the fragment returns.
		hideOverlays();
		setupTabs();
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String imageUrl) {
		if(bitmap != null) {
			// The longer side is scaled to 44% of the zoom level; with zoom 500, max is 220, so a
			// 100x300 bitmap scales by about 0.733 to roughly 73x220.
			int max = (int)(activity.getZoomLevel()*0.44);
			float scale = bitmap.getWidth()>bitmap.getHeight()?(float)max/bitmap.getWidth():(float)max/bitmap.getHeight();
			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth()*scale, bitmap.getHeight()*scale);
			bannerView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String containerAppId = AppConfig.getInstance().getContainerAppId();
		String language = AppPreferences.getInstance(getContext()).getLanguage(containerAppId);
		// The directories are set up for the current container app id and its stored language
		// before the superclass creates the view.
		activity.setupDirectories(containerAppId, language);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
