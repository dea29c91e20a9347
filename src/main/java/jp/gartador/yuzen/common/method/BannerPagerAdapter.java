/*
 * Supplies the pages of an image banner: the list of paths grows through addImage, each page is an
 * ImageView built on demand in instantiateItem and removed in destroyItem, and release empties the
 * list so the pager shows no pages.
 */
package jp.gartador.yuzen.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.util.DensityImageLoader;

// The home screen's banner pager: one page per image file, the image filling the page.
public class BannerPagerAdapter extends PagerAdapter {

    private Context context;
    private final List<String> imagePaths = new ArrayList<>();

    public BannerPagerAdapter(Context context) {
        this.context = context;
    }

    public void addImage(String path) {
        imagePaths.add(path);
        notifyDataSetChanged();
    }

    // Drops the images and the context when the screen goes away.
    public void release() {
        imagePaths.clear();
        context = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the view itself, so identity is the whole
        // test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        // FIT_XY stretches the bitmap to the page in both directions, so an image with another
        // aspect ratio is distorted; a missing file leaves the page blank.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Bitmap bitmap = DensityImageLoader.loadBitmap(imagePaths.get(position));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
