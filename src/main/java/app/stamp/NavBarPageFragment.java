/*
 * Adds a navigation bar to the screen that RoadServiceInputFragment builds. buildLayout sets a
 * scaled background bitmap on the frameNavigation frame and adds a centered banner ImageView
 * before calling the superclass build. A positive numeric getImageOmise preference starts a
 * PalletImageCallbacks request with this fragment as listener, and onImageLoaded fits the returned
 * bitmap into the banner. Every resume hides activity overlays and resets the nav bar icons and
 * click handlers. onCreateView prepares the activity's directories before the view exists.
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

public class NavBarPageFragment extends RoadServiceInputFragment {

	protected PalletImageCallbacks imageLoader;
	protected ImageView bannerView;

	@Override
	public void buildLayout() {
		FrameLayout navLayout = (FrameLayout) rootLayout.findViewById(R.id.frameNavigation);

		File imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
        Bitmap bitmap =  DensityImageLoader.loadBitmap(imageFile.getAbsolutePath());

        // The activity's getScrollY value is the scale factor; exactly 1.0 leaves the loaded
        // bitmap untouched.
        float scale = activity.getScrollY();
        if(scale != 1.0) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }
		Drawable d = new BitmapDrawable(getResources(), bitmap);
		navLayout.setBackground(d);

		bannerView = new ImageView(getActivity());
		bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The banner frame is 55% by 10% of the zoom level times uiScale; with zoom 800 and
		// uiScale 1.25 that is 550 by 100 pixels.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int)(activity.getZoomLevel()*0.55*activity.uiScale), (int)(activity.getZoomLevel()*0.1*activity.uiScale));
		// CENTER already includes horizontal centering, so the banner sits in the middle of the
		// frame both ways.
		param.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER;
		bannerView.setLayoutParams(param);

		imageLoader = new PalletImageCallbacks(getActivity());
		imageLoader.setListener(this);

		String imageOmise = AppPreferences.getInstance(getContext()).getImageOmise();
		// null, empty or non-positive values skip the request; a non-numeric string makes
		// Integer.parseInt throw NumberFormatException.
		int omisecoupon = imageOmise != null && !imageOmise.equals("") ? Integer.parseInt(imageOmise):0;
		if(omisecoupon > 0) {
            imageLoader.requestImage(getActivity(), imageOmise, imageOmise);
        }

		navLayout.addView(bannerView);

		// The superclass build runs last, after the nav frame has its background and banner.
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
		// The tabs are set after overlays are hidden, and only when the activity's fragmentV2
		// exists.
		setupTabs();
	}

    @Override
    public void onImageLoaded(Bitmap bitmap, String imageUrl) {
		if(bitmap != null) {
			int max = (int)(activity.getZoomLevel()*0.44);
			// The longer side becomes 44% of the zoom level; with zoom 1000, a 300x600 bitmap
			// scales by about 0.733 to 220x440.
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
		// Directory setup for the container app id and its stored language runs before the
		// superclass creates the view.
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
