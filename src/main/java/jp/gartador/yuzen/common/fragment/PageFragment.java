/*
 * Builds its view in code as a single ImageView; the bitmap comes from DensityImageLoader, and
 * adjustViewBounds lets the view take the image's aspect ratio inside the page.
 */
package jp.gartador.yuzen.common.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.util.DensityImageLoader;

// One page of a guide pager: the image file named by the "filename" argument, fitted to the page.
public class PageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        String fileName = getArguments() != null ? getArguments().getString("filename") : null;
        Bitmap bitmap = DensityImageLoader.loadBitmap(fileName);
        // With no arguments the loader is asked for a null name; whenever it returns null the page
        // stays an empty ImageView rather than failing.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return imageView;
    }
}
