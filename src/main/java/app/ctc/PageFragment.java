/*
 * Shows one tutorial image in a bare ImageView built in code. The page number and host activity
 * come through the two-argument constructor; onCreateView joins the common URL from AppPreferences
 * with the page's file name, loads it with DensityImageLoader and sets it only when the load
 * succeeds.
 */
package app.ctc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.File;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.RootActivityImpl;

/**
 * One page of the CTC tutorial pager (written from TutorialFragment, its only caller): the
 * tutorial image of the page number, coopdeli/tutorial_{number}.png of the common artwork.
 */
public class PageFragment extends Fragment {

    private RootActivityImpl activity;
    private int number;

    /**
     * The system needs a public no-argument constructor to recreate a fragment; one made this way
     * has no activity, so its page stays empty.
     */
    public PageFragment() {
    }

    public PageFragment(RootActivityImpl activity, int number) {
        this.activity = activity;
        this.number = number;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity is the current host, while the activity field is only used to reach the
        // application context.
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        if (activity != null) {
            Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "coopdeli/tutorial_" + number + ".png").getAbsolutePath());
            // A failed load leaves the view blank without raising anything.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
        return imageView;
    }
}
