/*
 * Adds a navigation bar to the screen that RoadServiceInputFragment builds, before that build
 * runs. buildLayout gives the frameNavigation frame a scaled background bitmap read from a stored
 * path and adds a centered banner ImageView. When the getImageOmise preference is a positive
 * number, a PalletImageCallbacks request is made with this fragment as listener, and onImageLoaded
 * later scales the returned bitmap into the banner. Each resume turns off activity overlays and
 * sets the nav bar icons and click handlers. onCreateView sets up the activity's directories
 * before the superclass makes the view.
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
import app.fragment.RoadServiceInputFragment;
import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.common.method.CommonMethod;

public class NavBarDetailFragment extends RoadServiceInputFragment implements PalletImageCallbacks.ImageLoadListener {

	protected PalletImageCallbacks imageLoader;
	protected ImageView bannerView;

	@Override
	public void buildLayout() {
		FrameLayout navLayout = (FrameLayout) rootLayout.findViewById(R.id.frameNavigation);

		// The path is the stored common URL string with omiseapp/nav_bar_bg.png appended directly,
		// so that stored value must already end in a separator.
		File imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
		Bitmap bitmap =  DensityImageLoader.loadBitmap(imageFile.getAbsolutePath());

		// The activity's getScrollY value serves as the scale factor: exactly 1.0 keeps the loaded
		// bitmap, while 1.5, for example, turns a 200x40 image into 300x60.
		float scale = activity.getScrollY();
		if(scale != 1.0) {
			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
		}
		Drawable d = new BitmapDrawable(getResources(), bitmap);
		navLayout.setBackground(d);

		bannerView = new ImageView(getActivity());
		bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// With a zoom level of 1000 and uiScale 1.0 the banner frame is 550 by 100 pixels, and
		// CENTER_INSIDE shrinks any loaded bitmap to fit inside it.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int)(activity.getZoomLevel()*0.55*activity.uiScale), (int)(activity.getZoomLevel()*0.1*activity.uiScale));
		param.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER;
		bannerView.setLayoutParams(param);

		imageLoader = new PalletImageCallbacks(getActivity());
		imageLoader.setListener(this);

		String imageOmise = AppPreferences.getInstance(getContext()).getImageOmise();
		// "3" parses to 3 and starts the request, while null, empty or "0" skip it; a non-numeric
		// value makes Integer.parseInt throw NumberFormatException.
		int omisecoupon = imageOmise != null && !imageOmise.equals("") ? Integer.parseInt(imageOmise):0;
		if(omisecoupon > 0) {
			imageLoader.requestImage(getActivity(), imageOmise, imageOmise);
		}

		navLayout.addView(bannerView);

		super.buildLayout();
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
		hideOverlays();
		setupTabs();
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String imageUrl) {
		if(bitmap != null) {
			// With zoom level 1000, max is 440, so a 400x200 bitmap scales by 1.1 along its longer
			// side to 440x220, which the 550x100 banner then shows at 200x100.
			int max = (int)(activity.getZoomLevel()*0.44);
			float scale = bitmap.getWidth()>bitmap.getHeight()?(float)max/bitmap.getWidth():(float)max/bitmap.getHeight();
			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth()*scale, bitmap.getHeight()*scale);
			bannerView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String containerAppId = AppConfig.getInstance().getContainerAppId();
		String language = AppPreferences.getInstance(getContext()).getLanguage(containerAppId);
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

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
