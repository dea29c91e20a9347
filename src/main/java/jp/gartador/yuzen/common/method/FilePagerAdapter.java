/*
 * Feeds a ViewPager with one PageFragment per file name, passing the name in the "filename"
 * argument. Names are appended with addFile and never removed here. Because getItemPosition
 * returns POSITION_NONE, a caller's notifyDataSetChanged rebuilds every page. destroyItem also
 * removes the fragment from its manager on top of the default detach, and destroyAll runs that for
 * each page.
 */
package jp.gartador.yuzen.common.method;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class FilePagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    /**
     * Page order follows insertion order: index i of this list is page i.
     */
    private ArrayList<String> fileNames;
    private int position;

    public FilePagerAdapter(FragmentManager fragmentManager) {

        super(fragmentManager);

        this.fragmentManager = fragmentManager;
        this.fileNames = new ArrayList<>();

    }

    @Override
    public Fragment getItem(int position) {
        // position must be below getCount(), or get throws IndexOutOfBoundsException.
        String fileName = fileNames.get(position);
        Bundle param = new Bundle();
        param.putString("filename", fileName);

        // A new fragment is made on each call. FragmentPagerAdapter calls getItem only when its
        // manager holds no fragment for that position.
        Fragment fragment = new jp.gartador.yuzen.common.fragment.PageFragment();

        fragment.setArguments(param);

        return fragment;

    }

    //ページャにページを追加する
    public void addFile(String fileName) {
        this.fileNames.add(fileName);
    }

    //ページを常に再生成させる
    @Override
    public int getItemPosition(Object object) {

        // POSITION_NONE makes the pager drop and rebuild every page whenever the data set changes.
        return POSITION_NONE;

    }

    //ページャに追加されたページ数
    @Override
    public int getCount() {

        return this.fileNames.size();

    }

    //ページ表示の削除処理
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The superclass only detaches the fragment. Removing it as well means the next
        // instantiateItem for this position builds a new fragment through getItem instead of
        // reattaching the old one.
        super.destroyItem(container, position, object);

        if(position <= getCount()) {
            Fragment f = (Fragment) object;
            FragmentTransaction trans = f.getFragmentManager().beginTransaction();
            trans.remove(f);
            trans.commit();
        }

    }

    public void destroyAll(ViewPager viewPager) {

        Object object = null;

        // getCount() is re-evaluated on each pass; pages that fail to instantiate are skipped silently.
        for (int i = 0; i < getCount(); i++) {

            try {

                // instantiateItem returns the fragment already held for the position or creates
                // one, so each index yields an object to destroy.
                object = instantiateItem(viewPager, i);

                if (object != null) {
                    destroyItem(viewPager, i, object);
                }

            } catch (Exception e) {

                // Simply ignore
            }
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
