/*
 * Shows a vertical list of shops in a RecyclerView, chosen from the shared
 * RootActivityImpl.searchShops list by category, by favorites or, for the "search_map" search
 * type, all of them, with every row built in code at sizes scaled by activity factors. onCreate
 * reads the arguments and shows the loading dialog. onCreateView then either inflates the layout
 * and starts a worker that posts buildLayout to the main thread after 300 ms, or reuses the kept
 * root view and posts reloadShops after 400 ms. Both paths fill shops and hand a copy to
 * ShopAdapter, whose ShopRowView rows request their photos and handle star and row taps.
 * Server-side favorite changes send a FAVORITE_CHANGE event and then poll RootActivityImpl.adList
 * from a worker thread, while favorites stored on the device are edited directly as a
 * comma-separated id string in AppPreferences.
 */
package jp.gartador.yuzen.fragment;

import app.model.ShopCategoryData;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

// 店舗一覧
public class ShopListFragment extends AbstractCommonFragment implements Runnable, PalletImageCallbacks.ImageLoadListener {

    /**
     * Taken from the host activity in onCreate and used for the dialog message strings.
     */
    Resources resources;

    /**
     * Created anew by each buildLayout; reloadShops, removeShopFromList and rebuildFavoritesExcept
     * update it through setItems.
     */
    private ShopAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Working list of the shops that pass the current filter. ShopAdapter copies it in setItems,
     * so clearing or refilling it changes nothing on screen until setItems is called again.
     */
    List<ShopCategoryData> shops = new ArrayList<>();
    /**
     * Reassigned from RootActivityImpl.searchShops.getShops() on every build or reload;
     * rebuildFavoritesExcept filters from this snapshot.
     */
    ArrayList<ShopCategoryData> allShops = new ArrayList<>();

    /**
     * Kept across onCreateView calls so a returning fragment reattaches the same view tree and
     * only reloads the list; onDestroy drops it.
     */
    View rootView;													//ルートビューの保持用
    /**
     * A negative value selects the favorites list; any other value filters by
     * ShopCategoryData.getCategoryId unless searchType is "search_map". A missing CATEGORY_ID
     * argument reads as 0.
     */
    int categoryId;													//カテゴリID
    String categoryShop;											//カテゴリ名
    RootActivityImpl activity;										//アクティビティ保持
    /**
     * When true, favorites are read from and written to the comma-separated id string in
     * AppPreferences instead of RootActivityImpl.adList, and tapping a row does nothing.
     */
    boolean isCategoryToShop;										//カテゴリーからのスライド遷移かそうでないか
    /**
     * Compared with "search_map" when building the list, laying out each row and resuming;
     * onCreate replaces it with the TYPE_SEARCH argument whenever arguments exist.
     */
    String searchType = "";

    /**
     * True from onPause until the next onStart; while set, loadNextImage returns at once and rows
     * drop any photos delivered to them.
     */
    boolean paused = false;



    /**
     * Pairs an image URL, which is also the id the loader reports back, with the view that should
     * show the result.
     */
    private class PendingImage {
        ImageView target;
        String imageUrl;

        public PendingImage(String imageUrl, ImageView target) {
            this.imageUrl = imageUrl;
            this.target = target;
        }

    }

    /**
     * Queue for the fragment-level loader. Index 0 is the entry being requested, and it leaves the
     * queue once its image arrives or after five failed attempts.
     */
    private ArrayList<PendingImage> pendingImages = new ArrayList<>();


    /**
     * Linear search by URL that returns the first matching entry, or null when the id is not
     * queued, so onImageLoaded can ignore the delivery.
     */
    private PendingImage findPendingImage(String imageUrl) {
        for (int i = 0; i < pendingImages.size(); i++) {
            PendingImage p = pendingImages.get(i);
            if (p.imageUrl.equals(imageUrl)) return p;
        }
        return null;
    }

    /**
     * Requests the image at the head of the queue through a new PalletImageCallbacks whose
     * listener is this fragment. The result reaches onImageLoaded below, which calls back here to
     * advance the queue.
     */
    private void loadNextImage() {
        if(paused) return;

        try{
            PalletImageCallbacks ImageCallbacks = new PalletImageCallbacks(getActivity());
            ImageCallbacks.setListener(this);

            // Five failures on the head entry, counted by onImageLoaded, drop that entry and
            // restart the count, so one bad image does not stall the rest. For example, retryCount
            // reaches 5 after the fifth exception, and the next call removes entry 0 and requests
            // the new head.
            if (retryCount >= 5) {
                pendingImages.remove(0);
                retryCount = 0;
            }
            // The size check comes after the drop, so removing the last entry ends the chain here.
            if(pendingImages.size() <= 0) return;

            PendingImage pending = pendingImages.get(0);
            // The URL is passed as both the request and the id, so the imageId in the callback
            // matches PendingImage.imageUrl in findPendingImage.
            ImageCallbacks.requestImage(getActivity(), pending.imageUrl, pending.imageUrl);
        }catch(Exception e) {
        }
    }

    /**
     * Repeats the filtering from buildLayout against the current search results without recreating
     * the RecyclerView. It runs on the main thread, posted by postReloadShops when a kept root
     * view is returned again.
     */
    private void reloadShops() {
        clearPendingImages();

        // shops is cleared here before it is refilled. The adapter's own items, copied in
        // setItems, are what is displayed.
        shops.clear();
        allShops = RootActivityImpl.searchShops.getShops();

        if(categoryId < 0) {
            // カテゴリIDがマイナス値の場合はお気に入り情報を参照する（isCategoryToShopがtrueの場合は端末保存のお気に入りを使う）
            if (isCategoryToShop) {
                // Device favorites are a string such as "12,57,". split drops the trailing empty
                // piece and gives ["12","57"], and a shop is kept when its id written as text is
                // in that list. An empty string splits to [""], which matches no id.
                String shopids = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                List<String> fav_list = new ArrayList<>(Arrays.asList(shopids.split(",")));
                for (int i = 0; i < allShops.size(); i++) {
                    if(fav_list.contains(String.valueOf(RootActivityImpl.searchShops.getShops().get(i).getId()))){
                        shops.add(allShops.get(i));
                    }
                }
            } else
            {
                if (RootActivityImpl.adList.getFavoriteIds() == null || RootActivityImpl.adList.getFavoriteIds().size() == 0) {
                    // お気に入り店舗なし
                } else {
                    // お気に入り店舗有り
                    hasFavoriteFilter = true;
                    // Walks the favorite ids from last to first so the newest favorite is at the
                    // top. The result follows the order of the id list, not the order of allShops.
                    for (int i = RootActivityImpl.adList.getFavoriteIds().size() - 1; i >= 0; i--) {
                        for(int j = 0; j < allShops.size(); j++) {
                            if(allShops.get(j).getId() == RootActivityImpl.adList.getFavoriteIds().get(i)) {
                                shops.add(allShops.get(j));
                            }
                        }
                    }
                }
            }
        } else {
            // For map search every shop is listed, in the order searchShops holds them.
            if(searchType.equals("search_map")){
                for(int i = 0; i < allShops.size(); i++){
                    shops.add(allShops.get(i));
                }
            } else {
                // With no CATEGORY_ID argument categoryId is 0, so only shops whose category id is
                // 0 are listed.
                for(int i = 0; i < allShops.size(); i++){
                    if(allShops.get(i).getCategoryId() == categoryId){
                        shops.add(allShops.get(i));
                    }
                }
            }
        }
        adapter.setItems(shops);

        // A background task is started only when the activity has fragmentV2 set; buildLayout does
        // not start one.
        if(activity != null && activity.fragmentV2 != null){
            activity.startBackgroundTask(true);
        }

        loadNextImage();

    }

    /**
     * Runs on the worker thread started by onCreateView. The 400 ms sleep happens off the main
     * thread, and reloadShops is then posted to the main looper because it touches the adapter.
     * Any exception, including an interrupt during the sleep, skips the reload without notice.
     */
    private void postReloadShops() {
        try{
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                reloadShops();
            });
        } catch(Exception e) {
        }
    }


    /**
     * Called on the main thread from run(). The loading dialog shown in onCreate is hidden only
     * after the views exist.
     */
    private void buildLayoutDeferred() {
        buildLayout();
        activity.showLoadingDialog(false);
    }

    private void buildLayout() {
        // Size multiplier for every pixel dimension in this layout and in the rows. For example,
        // with a product of 1.5 the title is 150 px high with a 7 px top margin, because (int)(5 *
        // 1.5) truncates 7.5.
        float scroll = activity.getLastTouchX() * activity.getScrollY();

        // レイアウトセット
        ScrollView frameScroll = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) frameScroll.findViewById(R.id.news_frame);

        Bundle args = getArguments() != null ? getArguments() : new Bundle();				// フラグメント呼び出し元からのデータ
        // Without arguments an empty bundle is read, as onCreate also tolerates a null bundle.
        categoryId = args.getInt("CATEGORY_ID");		// カテゴリIDを取得する
        categoryShop = args.getString("CATEGORY_SHOP");	// カテゴリ名を取得する

        TextView btnbacca_titlecate = (TextView) rootView.findViewById(R.id.titlecate);

        // The two branches differ only in the title. Category lists show the CATEGORY_SHOP
        // argument at 20 times getScrollY(), and map search shows the fixed category_shop string
        // at 14 times getScrollY().
        if(!searchType.equals("search_map")) {
            categoryId = args.getInt("CATEGORY_ID");        // カテゴリIDを取得する
            categoryShop = args.getString("CATEGORY_SHOP"); // カテゴリ名を取得する
            // タイトル設定
            LinearLayout.LayoutParams btnbacca_titlecateparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (100 * scroll));
            btnbacca_titlecateparam.topMargin = (int) (5 * scroll);
            btnbacca_titlecate.setLayoutParams(btnbacca_titlecateparam);
            btnbacca_titlecate.setText(categoryShop);

            btnbacca_titlecate.setBackgroundColor(Color.WHITE);
            btnbacca_titlecate.setGravity(Gravity.CENTER_VERTICAL);
            btnbacca_titlecate.setPadding((int) (10 * scroll), (int) (10 * scroll), (int) (15 * scroll), (int) (15 * scroll));
            btnbacca_titlecate.setSingleLine();
            btnbacca_titlecate.setTextColor(Color.rgb(64, 64, 64));
            btnbacca_titlecate.setTextSize(20 * activity.getScrollY());
        } else {
            categoryShop = getString(R.string.category_shop);
            // タイトル設定
            LinearLayout.LayoutParams btnbacca_titlecateparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (100 * scroll));
            btnbacca_titlecateparam.topMargin = (int) (5 * scroll);
            btnbacca_titlecate.setLayoutParams(btnbacca_titlecateparam);
            btnbacca_titlecate.setText(categoryShop);

            btnbacca_titlecate.setBackgroundColor(Color.WHITE);
            btnbacca_titlecate.setGravity(Gravity.CENTER_VERTICAL);
            btnbacca_titlecate.setPadding((int) (10 * scroll), (int) (10 * scroll), (int) (15 * scroll), (int) (15 * scroll));
            btnbacca_titlecate.setSingleLine();
            btnbacca_titlecate.setTextColor(Color.rgb(64, 64, 64));
            btnbacca_titlecate.setTextSize(14 * activity.getScrollY());
        }

        // The filtering below is the same as in reloadShops, except for the usingShopIdFilter flag
        // set in the device-favorites branch.
        allShops = RootActivityImpl.searchShops.getShops();

        //一覧構築
        recyclerView = new RecyclerView(getActivity());
        // Each build creates a new RecyclerView and adds it into news_frame. buildLayout runs once
        // per inflated root view, because later onCreateView calls go through reloadShops instead.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new ShopAdapter();
        recyclerView.setAdapter(adapter);

        // Old queue entries belong to rows that are about to be replaced, and the retry count
        // restarts with them.
        clearPendingImages();
        // A fresh list rather than clear(), so a list handed out earlier is left untouched.
        shops = new ArrayList<>();

        if(categoryId < 0){
            //カテゴリIDがマイナス値の場合はお気に入り情報を参照する（isCategoryToShopがtrueの場合は端末保存のお気に入りを使う）
            if(isCategoryToShop){
                String shopids = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                List<String> fav_list = new ArrayList<>(Arrays.asList(shopids.split(",")));
                // This flag is set only here, so after a build from device favorites, un-starring
                // a shop removes its row instead of just switching the star.
                usingShopIdFilter = true;
                for (int i = 0; i < allShops.size(); i++) {
                    if(fav_list.contains(String.valueOf(RootActivityImpl.searchShops.getShops().get(i).getId()))){
                        shops.add(allShops.get(i));
                    }
                }
            }
            else
            {
                if (RootActivityImpl.adList.getFavoriteIds() == null || RootActivityImpl.adList.getFavoriteIds().size() == 0) {
                    // お気に入り店舗なし
                } else {
                    // お気に入り店舗有り
                    hasFavoriteFilter = true;
                    // Newest favorite first, as in reloadShops.
                    for(int i = RootActivityImpl.adList.getFavoriteIds().size() - 1; i >= 0; i--){
                        for(int j = 0; j < allShops.size(); j++){
                            if(allShops.get(j).getId() == RootActivityImpl.adList.getFavoriteIds().get(i)){
                                shops.add(allShops.get(j));
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if(searchType.equals("search_map")){
                for(int i = 0; i < allShops.size(); i++){
                        shops.add(allShops.get(i));
                }
            } else {
                for(int i = 0; i < allShops.size(); i++){
                    if(allShops.get(i).getCategoryId() == categoryId){
                        shops.add(allShops.get(i));
                    }
                }
            }
        }
        adapter.setItems(shops);
        // Starts the fragment-level image chain. ShopViewHolder.bind calls loadNextImage as well,
        // and each call returns at once when the queue is empty or paused is set.
        loadNextImage();

        FrameLayout.LayoutParams scrollparam12 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        scrollparam12.gravity = Gravity.TOP;
        // When opened from the category slide, no space is kept below the list. Otherwise 108 *
        // scroll px stays free, for example 162 px at a multiplier of 1.5.
        if(isCategoryToShop) {
            scrollparam12.bottomMargin = 0;

        }
        else {
            scrollparam12.bottomMargin = (int) (scroll * 108);
        }

        recyclerView.setLayoutParams(scrollparam12);
        // news_frame sits inside scrollView1, so the list is added under that scroll view.
        frameLayout.addView(recyclerView);
    }

    //お気に入り一覧を表示しているかどうか
    public boolean hasFavoriteFilter = false;
    //カテゴリ->店舗
    private boolean usingShopIdFilter = false;
    //お気に入りの追加・削除が完了したかどうか
    boolean favoriteDone = false;

    /** 店舗TableRow */
    private class ShopRowView extends TableRow implements PalletImageCallbacks.ImageLoadListener, Runnable {

    	// 画像関係
    	ImageView photoView;
    	/**
    	 * Latest photo delivered for this row; run() replaces it with a scaled copy before it is
    	 * shown.
    	 */
    	Bitmap photo;
    	/**
    	 * Image id of the shop currently bound. A delivery with a different id is dropped, so a
    	 * recycled row does not show a photo requested for its previous shop.
    	 */
    	String photoUrl = "";
    	/**
    	 * One loader per row, reused for every bind, with this row as its listener.
    	 */
    	PalletImageCallbacks imageCallbacks;

        /**
         * The row is empty until bind calls buildRow.
         */
        public ShopRowView(Context context) {
            super(context);

            imageCallbacks = new PalletImageCallbacks(getActivity());
            imageCallbacks.setListener(this);
        }

        /**
         * Rebuilds the whole row for shop p and is called from bind after removeAllViews. It
         * returns this row holding one vertical tile: a top line, then a frame with the name, the
         * photo, stars and distance and the detail column, then a bottom line and a spacer.
         */
        private TableRow buildRow(ShopCategoryData p)
        {
            // Same multiplier as in buildLayout.
            float scroll = activity.getLastTouchX() * activity.getScrollY();
            // A base margin of 10 dp converted to pixels, for example 30 px at density 3.0. The
            // photo frame uses half of it on the right and all of it below.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

        	// 写真
        	photoView = new ImageView( getActivity() );
        	photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            activity.getZoomLevel();

            //タイルの外郭まとめ
            LinearLayout tile = new LinearLayout( getActivity() );
            tile.setOrientation(LinearLayout.VERTICAL);

            //タイルの部分
            FrameLayout container = new FrameLayout( getActivity() );

            // 上部の境界線
            Bitmap gradient_start_off_br = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
            // Scaled only when getScrollY() is not 1. The width then becomes getZoomLevel() and
            // the height is multiplied by getScrollY(); the view stretches it to the full width
            // with FIT_XY anyway.
            if(activity.getScrollY() != 1) gradient_start_off_br = CommonMethod.scaleBitmap(gradient_start_off_br, activity.getZoomLevel(), gradient_start_off_br.getHeight() * activity.getScrollY());

            ImageView gradient_start_off = new ImageView(getActivity());
            gradient_start_off.setImageBitmap(gradient_start_off_br);
            gradient_start_off.setScaleType(ImageView.ScaleType.FIT_XY);

            FrameLayout.LayoutParams gradient_start_off_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(2 * scroll));
            gradient_start_off_param.gravity = Gravity.START | Gravity.TOP;
            gradient_start_off.setLayoutParams( gradient_start_off_param );
            tile.addView( gradient_start_off );

            TextView store_view = new TextView( getActivity() );

            // The name is getZoomLevel() pixels wide and stays on one line, cut with an ellipsis
            // at the end.
            FrameLayout.LayoutParams store_view_param = new FrameLayout.LayoutParams((int)activity.getZoomLevel(), FrameLayout.LayoutParams.WRAP_CONTENT);
            store_view_param.gravity = Gravity.LEFT;
            store_view_param.topMargin = (int) (15 * scroll);
            store_view.setEllipsize( TextUtils.TruncateAt.END);
            store_view.setLayoutParams( store_view_param );
            store_view.setSingleLine();
            store_view.setPadding( (int)(scroll * 15), (int)(scroll * 2), (int)(scroll * 15), (int)(scroll * 2) );
            store_view.setTypeface(null, Typeface.BOLD);
            store_view.setTextColor(Color.parseColor("#646464"));
            // The size is divided by activity.fontScale. For example, getScrollY() of 1.2 and
            // fontScale of 1.5 give 14 * 1.2 / 1.5 = 11.2.
            store_view.setTextSize((14 * activity.getScrollY()) / activity.fontScale);
            store_view.setText(p.getShopName());
            container.addView( store_view );

            FrameLayout photo_frame = new FrameLayout( getActivity() );
            // The frame is 230 * scroll tall instead of 213 * scroll when a distance label sits
            // below the star, at top margin 190 instead of 136.
            if(searchType.equals("search_map") && RootActivityImpl.contactConfig.isFavoriteEnabled()){
                FrameLayout.LayoutParams photo_frame_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (scroll * 230));
                photo_frame_param.gravity = Gravity.START;
                photo_frame_param.setMargins((int) (16 * scroll), (int) (70 * scroll), margin / 2, margin);
                photo_frame.setLayoutParams(photo_frame_param);
            } else {
                FrameLayout.LayoutParams photo_frame_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (scroll * 213));
                photo_frame_param.gravity = Gravity.START;
                photo_frame_param.setMargins((int) (16 * scroll), (int) (70 * scroll), margin / 2, margin);
                photo_frame.setLayoutParams(photo_frame_param);
            }
            // ローディング画像
            Bitmap photo_bit = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "multi/no_img.png").getAbsolutePath());
            // The scaled placeholder also sets the size of the photo view and the left offset of
            // the detail column, so it is loaded even when a real photo will replace it.
            if(activity.getScrollY() != 1) photo_bit = CommonMethod.scaleBitmap(photo_bit, photo_bit.getWidth() * activity.getScrollY(), photo_bit.getHeight() * activity.getScrollY());

            int photo_size_h = photo_bit.getHeight();
            int photo_size_w = photo_bit.getWidth();

            // 画像取得
            photoUrl = p.getImageId();
            // The image id is parsed as an integer; null or empty means 0 and shows the
            // placeholder. A non-numeric id throws NumberFormatException out of buildRow.
            int image_id = (photoUrl != null && !photoUrl.equals("")) ? Integer.valueOf(photoUrl) : 0;

            // For a positive id the photo view stays empty until onImageLoaded delivers. The
            // PendingImage built here only supplies the request and is not added to pendingImages.
            if(image_id > 0)
            {
                PendingImage pending = new PendingImage(photoUrl, photoView);
                imageCallbacks.requestImage(getActivity(), pending.imageUrl, pending.imageUrl);
            } else {
                photoView.setImageBitmap(photo_bit);
            }

            // The photo view box keeps the placeholder size even for a loaded photo, which run()
            // scales on its own.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( photo_size_w, photo_size_h );
            photoView.setLayoutParams(param);
            photo_frame.addView(photoView);

            // Both stay null when favorites are disabled, which also skips the star listeners
            // further down.
            ImageView imagestage01 = null;
            ImageView imagestage02 = null;
            // お気に入りボタン
            if (RootActivityImpl.contactConfig.isFavoriteEnabled()) {

                // お気に入りOFF画像
                imagestage01 = new ImageView(getActivity());

                Bitmap bit01 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_off.png").getAbsolutePath());

                if(activity.getScrollY() != 1) bit01 = CommonMethod.scaleBitmap(bit01, bit01.getWidth() * activity.getScrollY(), bit01.getHeight() * activity.getScrollY());

                // The off star is centered horizontally. The on star below has no gravity, so it
                // sits at the start edge of the frame.
                FrameLayout.LayoutParams star_off_paramset = new FrameLayout.LayoutParams(bit01.getWidth(), bit01.getHeight());
                star_off_paramset.gravity = Gravity.CENTER_HORIZONTAL;
                star_off_paramset.topMargin = (int) (136 * scroll);
                imagestage01.setLayoutParams(star_off_paramset);

                imagestage01.setImageBitmap(bit01);
                photo_frame.addView(imagestage01);

                // お気に入りON画像
                imagestage02 = new ImageView(getActivity());

                Bitmap bit02 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_on.png").getAbsolutePath());
                if(activity.getScrollY() != 1) bit02 = CommonMethod.scaleBitmap(bit02, bit02.getWidth() * activity.getScrollY(), bit02.getHeight() * activity.getScrollY());

                FrameLayout.LayoutParams star_on_paramset = new FrameLayout.LayoutParams(bit02.getWidth(), bit02.getHeight());
                star_on_paramset.topMargin = (int) (136 * scroll);
                imagestage02.setLayoutParams(star_on_paramset);

                imagestage02.setImageBitmap(bit02);
                photo_frame.addView(imagestage02);

                // Off is the default; the checks below switch to on when the shop is a favorite.
                // With no server favorites at all, the default stays.
                imagestage02.setVisibility(View.GONE);
                imagestage01.setVisibility(View.VISIBLE);

                // お気に入り状態に合わせて表示を切り替える
                if (isCategoryToShop) {
                    // Same "12,57," string form that buildLayout splits for its device-favorites
                    // filter.
                    String allshop_ids = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                    List<String> fav_list = new ArrayList<String>(Arrays.asList(allshop_ids.split(",")));
                    if (!fav_list.contains(String.valueOf(p.getId()))) {
                        //見る：Off
                        imagestage02.setVisibility(View.GONE);
                        imagestage01.setVisibility(View.VISIBLE);
                    } else {
                        //見る：On
                        imagestage02.setVisibility(View.VISIBLE);
                        imagestage01.setVisibility(View.GONE);
                    }
                } else if (RootActivityImpl.adList.getFavoriteIds() == null || RootActivityImpl.adList.getFavoriteIds().size() == 0) {
                    //お気に入り店舗なし
                } else {
                    //お気に入り店舗有り
                    if (!RootActivityImpl.adList.getFavoriteIds().contains(p.getId())) {
                        //見る：Off
                        imagestage02.setVisibility(View.GONE);
                        imagestage01.setVisibility(View.VISIBLE);
                    } else {
                        //見る：On
                        imagestage02.setVisibility(View.VISIBLE);
                        imagestage01.setVisibility(View.GONE);
                    }
                }
            }

            // 距離表示
            if(searchType.equals("search_map")){

                // The distance label is added only for map search and goes under the star when
                // favorites are enabled, or at the star's height when they are not.
                LinearLayout distance_layout = new LinearLayout( getActivity() );
                distance_layout.setOrientation( LinearLayout.HORIZONTAL );

                FrameLayout.LayoutParams dist_param1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                dist_param1.gravity = Gravity.CENTER_HORIZONTAL;
                if(RootActivityImpl.contactConfig.isFavoriteEnabled()){
                    dist_param1.topMargin = (int) (190 * scroll);
                } else {
                    dist_param1.topMargin = (int) (136 * scroll);
                }
                distance_layout.setLayoutParams(dist_param1);

                // The value of getSortOrder is shown as the distance with two decimals, for
                // example 1.234 becomes "1.23". It uses the default locale, so the decimal mark
                // follows the device. The "km" unit is a separate, smaller view.
                String distanceText = String.format("%.2f", p.getSortOrder());
                TextView distance_text_01 = new TextView( getActivity() );
                distance_text_01.setTextSize(14 * activity.getScrollY());
                distance_text_01.setText(distanceText);
                distance_text_01.setTypeface(Typeface.DEFAULT_BOLD);
                distance_text_01.setTextColor(Color.rgb(7,140,216));

                FrameLayout.LayoutParams dist_param01 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                distance_layout.addView(distance_text_01);

                TextView distance_text_02 = new TextView( getActivity() );
                distance_text_02.setTextSize(11 * activity.getScrollY());
                distance_text_02.setText( "km" );
                distance_text_02.setTextColor(Color.rgb(7,140,216));

                FrameLayout.LayoutParams dist_param02 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                distance_layout.addView(distance_text_02);

                photo_frame.addView(distance_layout);

            }

            // The photo frame is added to the container after the name, so it draws above the name
            // where they overlap.
            container.addView( photo_frame );

            LinearLayout all_layout = new LinearLayout( getActivity() );

            FrameLayout.LayoutParams info_param1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The detail column starts 61 * scroll from the top and 30 * scroll plus the
            // placeholder width from the left, so it lies to the right of the photo. For example,
            // at a multiplier of 1.5 with a 240 px placeholder it starts 45 + 240 = 285 px in.
            info_param1.topMargin = (int) (61 * scroll);
            info_param1.leftMargin = (int)(30 * scroll + photo_size_w);
            all_layout.setLayoutParams(info_param1);
            all_layout.setOrientation( LinearLayout.VERTICAL );

            TextView textview_explain = new TextView(getActivity());
            // Widths are fractions of getZoomLevel(): 70% for the description and 60% for the
            // address, phone and holiday lines.
            FrameLayout.LayoutParams param_explain = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.70), FrameLayout.LayoutParams.WRAP_CONTENT);
            textview_explain.setLayoutParams(param_explain);
            textview_explain.setEllipsize(TextUtils.TruncateAt.END);
            textview_explain.setMaxLines(2);
            textview_explain.setPadding((int) (0), (int) (0),
                    (int) (15 * scroll), (int) (15 * scroll));
            textview_explain.setTextColor(Color.parseColor("#9b9b9b"));
            textview_explain.setTextSize((12 * activity.getScrollY()) / activity.fontScale);
            textview_explain.setText(p.getExplain());
            all_layout.addView(textview_explain);

            // 住所
            LinearLayout addressLayout = new LinearLayout(getActivity());
            FrameLayout.LayoutParams addressLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            addressLayout.setLayoutParams(addressLayoutParam);
            addressLayout.setOrientation(LinearLayout.HORIZONTAL);
            ImageView addressImageView = new ImageView(getActivity());
            // Each detail line pairs an icon, scaled like the other bitmaps, with a text view in a
            // horizontal layout.
            Bitmap add_png = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_address.png").getAbsolutePath());
            if(activity.getScrollY() != 1) add_png = CommonMethod.scaleBitmap(add_png, add_png.getWidth() * activity.getScrollY(), add_png.getHeight() * activity.getScrollY());

            addressImageView.setLayoutParams(new FrameLayout.LayoutParams(add_png.getWidth(), add_png.getHeight()));
            addressImageView.setImageBitmap(add_png);
            addressLayout.addView(addressImageView);

            TextView addressTextView = new TextView(getActivity());
            FrameLayout.LayoutParams addressTextViewParam = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.60), FrameLayout.LayoutParams.WRAP_CONTENT);
            addressTextView.setLayoutParams(addressTextViewParam);
            addressTextView.setEllipsize(TextUtils.TruncateAt.END);
            addressTextView.setMaxLines(2);
            addressTextView.setPadding((int) (15 * scroll), (int) (0),
                    (int) (15 * scroll), (int) (5 * scroll));
            addressTextView.setTextColor(Color.parseColor("#9b9b9b"));
            addressTextView.setTextSize(11 * activity.getScrollY());
            // Adds 0.1 px to each line plus a multiplier of 1.2 on the normal line height.
            addressTextView.setLineSpacing(0.1f, 1.2f);
            addressTextView.setText(p.getAddress());
            addressLayout.addView(addressTextView);

            all_layout.addView(addressLayout);

            // 電話番号
            LinearLayout tel_layout = new LinearLayout(getActivity());
            FrameLayout.LayoutParams layoutParam3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            tel_layout.setLayoutParams(layoutParam3);
            tel_layout.setOrientation(LinearLayout.HORIZONTAL);
            ImageView tel_icon = new ImageView(getActivity());
            Bitmap tel_png = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_tel.png").getAbsolutePath());
            if(activity.getScrollY() != 1) tel_png = CommonMethod.scaleBitmap(tel_png, tel_png.getWidth() * activity.getScrollY(), tel_png.getHeight() * activity.getScrollY());

            tel_icon.setLayoutParams(new FrameLayout.LayoutParams(tel_png.getWidth(), tel_png.getHeight()));
            tel_icon.setImageBitmap(tel_png);


            tel_layout.addView(tel_icon);

            TextView textview3 = new TextView(getActivity());
            FrameLayout.LayoutParams param3 = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.60), FrameLayout.LayoutParams.WRAP_CONTENT);
            textview3.setLayoutParams(param3);
            textview3.setSingleLine();
            textview3.setEllipsize(TextUtils.TruncateAt.END);
            textview3.setPadding((int) (15 * scroll), (int) (0),
                    (int) (15 * scroll), (int) (10 * scroll));
            textview3.setTextColor(Color.parseColor("#9b9b9b"));
            textview3.setTextSize((11 * activity.getScrollY()) / activity.fontScale);
            textview3.setText(p.getTel());

            tel_layout.addView(textview3);

            all_layout.addView(tel_layout);

            // 定休日
            LinearLayout textview5_layout = new LinearLayout(getActivity());
            FrameLayout.LayoutParams layoutParam5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textview5_layout.setLayoutParams(layoutParam5);
            textview5_layout.setOrientation(LinearLayout.HORIZONTAL);
            ImageView holiday_icon = new ImageView(getActivity());
            Bitmap holiday_png = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_holiday.png").getAbsolutePath());
            if(activity.getScrollY() != 1) holiday_png = CommonMethod.scaleBitmap(holiday_png, holiday_png.getWidth() * activity.getScrollY(), holiday_png.getHeight() * activity.getScrollY());

            holiday_icon.setLayoutParams(new FrameLayout.LayoutParams(holiday_png.getWidth(), holiday_png.getHeight()));
            holiday_icon.setImageBitmap(holiday_png);


            textview5_layout.addView(holiday_icon);

            TextView textview5 = new TextView(getActivity());
            FrameLayout.LayoutParams param5 = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.60), FrameLayout.LayoutParams.WRAP_CONTENT);
            textview5.setLayoutParams(param5);
            textview5.setSingleLine();
            textview5.setEllipsize(TextUtils.TruncateAt.END);
            textview5.setPadding((int) (15 * scroll), (int) (0),
                    (int) (15 * scroll), (int) (10 * scroll));
            textview5.setTextColor(Color.parseColor("#9b9b9b"));
            textview5.setTextSize((11 * activity.getScrollY()) / activity.fontScale);

            textview5.setText(p.getHoliday());

            textview5_layout.addView(textview5);

            all_layout.addView(textview5_layout);

            container.addView( all_layout );

            tile.addView( container );

            // 境界線
            Bitmap line_timer = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
            // Scaled like the top line: the width becomes getZoomLevel() and the height grows with
            // getScrollY().
            if(activity.getScrollY() != 1) line_timer = CommonMethod.scaleBitmap(line_timer, activity.getZoomLevel(), line_timer.getHeight() * activity.getScrollY());

            ImageView line_view = new ImageView(getActivity());
            line_view.setImageBitmap(line_timer);
            line_view.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams line_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(2 * scroll));
            line_param.gravity = Gravity.START | Gravity.TOP;
            line_view.setLayoutParams( line_param );
            tile.addView( line_view );

            // 行間の余白
            View null_img = new View( getActivity() );
            // A gap of 10 * scroll px in #f3f0ea, the same color onCreateView gives the root view,
            // separates one shop from the next.
            FrameLayout.LayoutParams null_param = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, (int) (10 * scroll) );
            null_img.setLayoutParams(null_param);
            null_img.setBackgroundColor(Color.parseColor("#f3f0ea"));
            tile.addView(null_img);

            this.addView( tile );

            // Captured for the listeners, which run after buildRow returns.
            ShopRowView self = this;

            // Tapping the off star adds the favorite and tapping the on star removes it. Both
            // stars were created in the favorite branch above, and each handler switches which one
            // is visible.
            if(imagestage01 != null && imagestage02 != null){
                //登録
                ImageView starOff = imagestage01;
                ImageView starOn = imagestage02;
                starOff.setOnClickListener(v -> self.onFavoriteClick(p, starOff, starOn, v));
            }

            if(imagestage01 != null && imagestage02 != null){
                //解除
                ImageView starOn = imagestage02;
                ImageView starOff = imagestage01;
                starOn.setOnClickListener(v -> self.onUnfavoriteClick(p, starOn, starOff, v));
            }

            // A tap on the row outside the stars goes to onRowClick. All three listeners are set
            // again on every bind, with the new shop.
            self.setOnClickListener(v -> self.onRowClick(p, v));

            self.setBackgroundColor(Color.WHITE);

            return this;
        }

        /**
         * お気に入り店舗追加の反映待ち
         */
        private static void hideProgressAndShowFav(int shopId, ProgressDialog progressBar, ImageView gradient_start_off, ImageView starStage02) {
            // Dismisses the dialog and switches the stars only when the id has arrived in adList;
            // otherwise it leaves everything as it is.
            if (RootActivityImpl.adList.getFavoriteIds().contains(shopId)) {
                progressBar.dismiss();
                gradient_start_off.setVisibility(View.GONE);
                starStage02.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Posts a single check, then sleeps 200 ms on the calling thread.
         */
        private static void pollFavoriteStatus(Handler h, int shopId, ProgressDialog progressBar, ImageView gradient_start_off, ImageView starStage02) {
            for (int i = 0; i < 1; i++) {
                h.post(() -> hideProgressAndShowFav(shopId, progressBar, gradient_start_off, starStage02));
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {}
            }
        }

        /**
         * Main-thread check posted by pollFavoriteAdded. Setting favoriteDone ends the worker loop
         * on its next pass.
         */
        private void onFavoriteAdded(int shopId, ProgressDialog progressBar, ImageView gradient_start_off, ImageView starStage02) {
            if (RootActivityImpl.adList.getFavoriteIds().contains(shopId)) {
                favoriteDone = true;
                progressBar.dismiss();
                gradient_start_off.setVisibility(View.GONE);
                starStage02.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Runs on a worker thread. It posts a check every 200 ms, up to 100 times, which is about
         * 20 seconds. It stops once favoriteDone is set on the main thread. If the id never
         * appears, the dialog is dismissed after the last check.
         */
        private void pollFavoriteAdded(Handler h, int shopId, ProgressDialog progressBar, ImageView gradient_start_off, ImageView starStage02) {
            for (int i = 0; i < 100; i++) {
                if (favoriteDone) break;
                h.post(() -> onFavoriteAdded(shopId, progressBar, gradient_start_off, starStage02));
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {}
            }
            // When the add never shows up, the stars stay as they were.
            h.post(() -> { if (!favoriteDone) progressBar.dismiss(); });
        }

        /**
         * Adds p to favorites. From the category slide the id goes into the device string at once.
         * Otherwise a FAVORITE_CHANGE event is sent, and the star switches only after
         * pollFavoriteAdded sees the id in adList. With isAdEnabled set, a second favorite is
         * refused in both modes.
         */
        private void onFavoriteClick(ShopCategoryData p, ImageView gradient_start_off, ImageView starStage02, View v) {
            if (ShopListFragment.this.isCategoryToShop) {
                // カテゴリリストからの場合は端末に保存する
                if (ShopListFragment.this.activity.isAdEnabled) {
                    String shopids = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                    // Any stored text means a favorite already exists, so with isAdEnabled the
                    // string holds at most one id; for example "" becomes "57,".
                    if (shopids.length() >= 1) {
                        ShopListFragment.this.showMaxFavoriteDialog();
                        return;
                    } else {
                        int new_id = p.getId();
                        shopids = shopids + new_id;
                    }
                    shopids = shopids + ",";
                    AppPreferences.getInstance(activity.getApplicationContext()).setShopId(activity.appId, shopids);
                } else {
                    // Without the limit ids are appended, for example "12," becomes "12,57,".
                    // Nothing checks whether the id is already present.
                    int new_id = p.getId();
                    String shopids = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                    shopids = shopids + new_id;
                    shopids = shopids + ",";
                    AppPreferences.getInstance(activity.getApplicationContext()).setShopId(activity.appId, shopids);
                }

                // Device favorites switch the star at once, with no dialog or polling.
                gradient_start_off.setVisibility(View.GONE);
                starStage02.setVisibility(View.VISIBLE);

            } else {
                // 普通のお気に入り(通常のお気に入りタブ)
                if (ShopListFragment.this.activity.isAdEnabled) {
                    String shopids = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
                    // The add is refused when either the device string or adList's favorites is
                    // non-empty.
                    if (shopids.length() >= 1 || RootActivityImpl.adList.getFavorites().size() >= 1) {
                        ShopListFragment.this.showMaxFavoriteDialog();
                    } else {
                        // The Handler is created on the main thread during the click, so the
                        // worker's posts run on the main thread.
                        Handler handle = new Handler();
                        String title = ShopListFragment.this.resources.getString(R.string.dialog_load_message);
                        ProgressDialog progressBar = new ProgressDialog(ShopListFragment.this.getActivity());
                        progressBar.setMessage(title);
                        progressBar.setIndeterminate(false);
                        // The dialog cannot be cancelled by the user; only onFavoriteAdded or the
                        // final post of pollFavoriteAdded closes it.
                        progressBar.setCancelable(false);
                        progressBar.show();

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("FAVORITE_REGIST", true);
                        int shop_id = p.getId();
                        bundle.putInt("FAVORITE_ID", shop_id);
                        String tag = ShopListFragment.this.fragmentTag;
                        // The bundle carries FAVORITE_REGIST true and the shop id. Nothing is
                        // switched here; the stars change once the id appears in adList.
                        ShopListFragment.this.fragmentListener.sendEvent(tag, "FAVORITE_CHANGE", bundle);
                        // Reset before the worker starts, so a true value left by an earlier
                        // operation does not end the new poll at once.
                        favoriteDone = false;
                        Thread t = new Thread(() -> pollFavoriteAdded(handle, shop_id, progressBar, gradient_start_off, starStage02));
                        t.start();
                    }
                } else {

                    Handler handle = new Handler();
                    String title = ShopListFragment.this.resources.getString(R.string.dialog_load_message);
                    ProgressDialog progressBar = new ProgressDialog(ShopListFragment.this.getActivity());
                    progressBar.setMessage(title);
                    progressBar.setIndeterminate(false);
                    progressBar.setCancelable(false);
                    progressBar.show();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FAVORITE_REGIST", true);
                    int shop_id = p.getId();
                    bundle.putInt("FAVORITE_ID", shop_id);
                    String tag = ShopListFragment.this.fragmentTag;
                    ShopListFragment.this.fragmentListener.sendEvent(tag, "FAVORITE_CHANGE", bundle);
                    // Same flow as the limited branch above, without the one-favorite check.
                    favoriteDone = false;
                    Thread t = new Thread(() -> pollFavoriteAdded(handle, shop_id, progressBar, gradient_start_off, starStage02));
                    t.start();
                }
            }
        }

        /**
         * Posted every 200 ms by pollFavoriteRemoved and acts once the id is gone from adList. In
         * the favorites-only list the rows are rebuilt without the shop and favoriteDone ends the
         * poll. In other lists the stars switch back and favoriteDone stays false, so each
         * remaining check repeats this step until the 100 checks run out.
         */
        private void onFavoriteRemoved(int shopId, ImageView gradient_start_off, ImageView starStage02, ProgressDialog progressBar) {
            if (!RootActivityImpl.adList.getFavoriteIds().contains(shopId)) {//削除チェック
                if (!ShopListFragment.this.hasFavoriteFilter) {
                    gradient_start_off.setVisibility(View.VISIBLE);
                    starStage02.setVisibility(View.GONE);
                } else {

                    ShopListFragment.this.rebuildFavoritesExcept(shopId);

                    favoriteDone = true;
                }
                progressBar.dismiss();
            }
        }

        /**
         * Up to 100 checks 200 ms apart, about 20 seconds. Unlike pollFavoriteAdded there is no
         * final dismiss after the loop.
         */
        private void pollFavoriteRemoved(Handler h, int shopId, ImageView gradient_start_off, ImageView starStage02, ProgressDialog progressBar) {
            for (int i = 0; i < 100; i++) {
                if (favoriteDone) break;
                h.post(() -> onFavoriteRemoved(shopId, gradient_start_off, starStage02, progressBar));
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {}
            }
        }

        /**
         * Removes p from favorites. Device favorites are edited at once; server favorites go
         * through a FAVORITE_CHANGE event followed by polling.
         */
        private void onUnfavoriteClick(ShopCategoryData p, ImageView starStage02, ImageView gradient_start_off, View v) {
            if (ShopListFragment.this.isCategoryToShop) {
                // カテゴリリストからの場合は端末保存のお気に入りから削除する
                int shopid = p.getId();
                String shopids = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);

                //お気に入り一覧を区切りでリスト化する
                List<String> fav_list = new ArrayList<String>(Arrays.asList(shopids.split(",")));

                // The string is rebuilt from the remaining pieces, each followed by a comma. For
                // example "12,57," without shop 57 becomes "12,", and an emptied list is saved as
                // "".
                for (int i = 0; i < fav_list.size(); i++) {
                    if (fav_list.get(i).equals(String.valueOf(shopid))) {
                        fav_list.remove(i);
                    }
                }
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < fav_list.size(); i++) {
                    result.append(fav_list.get(i));
                    result.append((","));
                }
                AppPreferences.getInstance(activity.getApplicationContext()).setShopId(activity.appId, result.toString());
                // A list built from device favorites drops the row; any other list just switches
                // the star.
                if (ShopListFragment.this.usingShopIdFilter) {
                    ShopListFragment.this.removeShopFromList(shopid);
                } else {
                    starStage02.setVisibility(View.GONE);
                    gradient_start_off.setVisibility(View.VISIBLE);
                }
            } else {
                // お気に入りタブでの解除
                Handler handle = new Handler();

                // The dialog stays open until onFavoriteRemoved sees the id leave adList.
                String title = ShopListFragment.this.resources.getString(R.string.dialog_load_message);
                ProgressDialog progressBar = new ProgressDialog(ShopListFragment.this.getActivity());
                progressBar.setMessage(title);
                progressBar.setIndeterminate(false);
                progressBar.setCancelable(false);
                progressBar.show();
                Bundle bundle = new Bundle();
                bundle.putBoolean("FAVORITE_REGIST", false);
                int shop_id = p.getId();
                // With isAdEnabled the id is also removed from the device string, which
                // onFavoriteClick reads for its one-favorite check.
                if (ShopListFragment.this.activity.isAdEnabled) {
                    ShopListFragment.this.removeFavoriteId(shop_id);
                }
                bundle.putInt("FAVORITE_ID", shop_id);

                String tag = ShopListFragment.this.fragmentTag;
                ShopListFragment.this.fragmentListener.sendEvent(tag, "FAVORITE_CHANGE", bundle);
                // Reset before polling, as in onFavoriteClick.
                favoriteDone = false;
                Thread t = new Thread(() -> pollFavoriteRemoved(handle, shop_id, gradient_start_off, starStage02, progressBar));
                t.start();

            }
        }

        /**
         * Opens the shop through requestMove with "move_access", passing shop_id and is_from_shop.
         */
        private void onRowClick(ShopCategoryData p, View v) {
            Bundle data = new Bundle();
            int shop_id = p.getId();
            data.putInt("shop_id", shop_id);
            data.putBoolean("is_from_shop", true);

            String tag = ShopListFragment.this.fragmentTag;
            // Row taps are ignored when the list came from the category slide.
            if(!ShopListFragment.this.isCategoryToShop) {
                ShopListFragment.this.fragmentListener.requestMove(tag, "move_access", data);
            }
        }


        /**
         * Row-level image callback. A "maintenance" id is forwarded as an event instead of being
         * treated as an image. Otherwise the bitmap is kept only if it matches photoUrl, is not
         * null and the fragment is not paused, and scaling then runs on a new thread through
         * run().
         */
        @Override
        public void onImageLoaded(Bitmap bitmap, String imageId) {

            //もし受け取ったIdがメンテナンス中（maintenance）なら
            if(imageId.equals("maintenance") ){
                ShopListFragment.this.fragmentListener.sendEvent(ShopListFragment.this.fragmentTag, "maintenance", null);
                return;
            }
            // After a rebind, photoUrl holds the new shop's id, so a late delivery for the old
            // shop stops here.
            if (this.photoUrl.equals(imageId) == false) {
                return;
            }
            if (bitmap == null) {
                return;
            }

            if(paused) return;

            this.photo = bitmap;
            new Thread(this).start();


        }


		/**
		 * Scales photo so that its larger side fits zoom_size, then posts setImageBitmap to the
		 * main looper. For example, a zoom level of 1080 gives (int)303.48 = 303; a 600x400 photo
		 * gets scale min(0.505, 0.7575) = 0.505 and becomes about 303x202. The scale is zero only
		 * when zoom_size truncates to 0, and then the photo is kept as is.
		 */
		@Override
		public void run() {
			// ここではUIオブジェクトを処理できない

			try {
                float zoom_size = (int) (activity.getZoomLevel() * 0.281);
                float scale = Math.min(zoom_size / this.photo.getWidth(), zoom_size / this.photo.getHeight());
                if(scale != 0) {
                    Bitmap bit02 = this.photo;
                    this.photo = CommonMethod.scaleBitmap(bit02, bit02.getWidth() * scale, this.photo.getHeight() * scale);
                }

                // Views may only be touched on the main thread, so the result is handed over
                // through a main-looper Handler.
                Handler handler3 = new Handler(Looper.getMainLooper());
                handler3.post(new Runnable(){
                    @Override
                    public void run() {
						if (photoView != null) {
							photoView.setImageBitmap(photo);
						}
					}
				});

			}
			catch (Exception e) {
			}

		}
    }

    // 画像取得のリトライ回数
    public int retryCount = 0;

    /**
     * Also resets retryCount, so a new queue does not inherit earlier failures.
     */
    private void clearPendingImages() {
        pendingImages.clear();
        retryCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        // Used as the sender tag for every event and move request this fragment sends.
        this.fragmentTag = "ShopFragment";
        Bundle bundle = getArguments();							//バンドルの受取

        // Without arguments the fragment behaves as the plain favorites tab: no category slide and
        // no search type.
        if(bundle != null) {

            isCategoryToShop = bundle.getBoolean("CategoryToShop");		// カテゴリリスト→お気に入りへのスライド時はTrue
            searchType = bundle.getString("TYPE_SEARCH");
        }else{
            isCategoryToShop = false;							//それ以外(完全にお気に入りタブの場合)はFalse
            searchType = "";
        }


        // The host must be a RootActivityImpl; the cast fails with any other activity.
        activity = (RootActivityImpl)getActivity();
        this.activity.isCtcShopChosen = false;
        this.activity.isFirstLaunch2 = true;
        this.activity.clearPendingFlag();

        // Copies isCategoryToShop to activity.isFReady, so it has to run after activity is
        // assigned above.
        syncFavoriteMode();

        this.resources = getActivity().getResources();

        // The loading dialog stays until buildLayoutDeferred runs, or until run() finds no root
        // view.
        ShopListFragment.this.activity.showLoadingDialog(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // 生成済みのビューがあれば再利用して一覧を読み直す
        if (this.rootView != null) {
            // A view still attached to its previous container has to be detached before it can be
            // returned again.
            ViewGroup parent = (ViewGroup)this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }

            // The sleep happens on the new thread and the reload on the main thread.
            new Thread(() -> postReloadShops()).start();
            return this.rootView;
        }

        // The layout is inflated and the deferred build started only when no state was saved.
        if (savedInstanceState == null) {
            this.rootView = inflater.inflate(R.layout.fragment_shop, container, false);
            this.rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

            // Starts this fragment's run(), which sleeps 300 ms and then posts
            // buildLayoutDeferred.
            new Thread(this).start();

        }
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops further image requests and row photo updates until onStart.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // activity is assigned in onCreate, so this is null only if the host was not yet set.
        if(activity != null){
            activity.clearPendingFlag();
            if(activity.fragmentV2 != null){
                // A non-negative leftNavIndex selects an indexed icon and listener for slot 0;
                // otherwise left icon 1 is used. The right side works the same with slot 1, but
                // the default right icon 2 is set only outside the category slide.
                if(leftNavIndex >= 0){
                    activity.fragmentV2.setNavIcon(leftNavIndex, 0);
                    activity.fragmentV2.setNavClickListener(leftNavIndex, 0);
                } else {
                    activity.fragmentV2.setLeftNavIcon(1);
                    activity.fragmentV2.setLeftClickListener(1);
                }
                if(rightNavIndex >= 0){
                    activity.fragmentV2.setNavIcon(rightNavIndex, 1);
                    activity.fragmentV2.setNavClickListener(rightNavIndex, 1);
                } else {
                    if(!isCategoryToShop) {
                        activity.fragmentV2.setRightNavIcon(2);
                        activity.fragmentV2.setRightClickListener(2);
                    }
                }
            }
            // The category slide always hides the fragment. Otherwise, with mainFragment present
            // it is made visible, and when isK6Ready is also set it ends up hidden again.
            if(isCategoryToShop){
                activity.setFragmentVisible(false);
            } else {
                if(activity.mainFragment != null) {
                    activity.setFragmentVisible(true);
                    if(activity.isK6Ready) {
                        activity.setFragmentVisible(false);
                    }
                }
            }
            // Map search refreshes the location and the ticket totals on every resume.
            if(searchType.equals("search_map")){
                activity.updateLocation();
                activity.recalculateTicketTotals();
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // paused is cleared here rather than in onResume, so image work restarts at onStart.
        paused = false;
    }

    @Override
    public void onDestroy()
    {
        if (this.rootView != null) {
            this.rootView = null;
        }
        // System.gc only asks the runtime to collect; it does not force collection.
        System.gc();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread started by onCreateView. onDestroy may have cleared rootView
     * during the 300 ms sleep, in which case only the loading dialog is hidden.
     */
    @Override
    public void run() {

        try{
            Thread.sleep(300);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootView == null) {
                        activity.showLoadingDialog(false);
                        return;
                    }
                    // Builds the views and then hides the loading dialog.
                    buildLayoutDeferred();
                }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fragment-level callback paired with loadNextImage. It ignores ids that are not queued,
     * scales the bitmap and sets it on the target, then removes the entry and requests the next
     * one. Any exception counts as one more failure of the same head entry.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String imageId) {

        PendingImage imageInfo = findPendingImage(imageId);
        if (imageInfo == null) return;

        ImageView view = imageInfo.target;

        try {

            // Same fitting as ShopRowView.run: both sides use one factor so that the larger side
            // fits zoom_size, for example a 600x400 bitmap becomes about 303x202 at a zoom level
            // of 1080.
            float zoom_size = (int) (activity.getZoomLevel() * 0.281);
            float scale = Math.min((float) zoom_size / bitmap.getWidth(), (float) zoom_size / bitmap.getHeight());
            Bitmap bit02 = bitmap;
            if (scale != 0) {
                bit02 = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            }

            if (view != null) view.setImageBitmap(bit02);

            // After a pause the delivered image is still shown, but the queue is cleared so no
            // further requests start.
            if (paused) {
                clearPendingImages();
                return;
            }

            pendingImages.remove(imageInfo);
            loadNextImage();

        } catch (Exception e) {
            // A null bitmap fails at getWidth and lands here as well; after five failures
            // loadNextImage drops the entry.
            retryCount += 1;

            loadNextImage();
        }
    }

    /**
     * shops is copied first because it is cleared before being refilled. The remaining shops keep
     * their order.
     */
    private void removeShopFromList(int shopId) {
        List<ShopCategoryData> tempShops = new ArrayList<>(shops);
        shops.clear();
        for (int i = 0, size = tempShops.size(); i < size; i++) {
            int id = tempShops.get(i).getId();
            if (id != shopId) {
                shops.add(tempShops.get(i));
            }
        }
        adapter.setItems(shops);
    }

    /**
     * Rebuilds the favorites-only list newest first from allShops, leaving out toExclude even if
     * adList still holds it.
     */
    public void rebuildFavoritesExcept(int toExclude) {
        shops.clear();
        // お気に入りリストを新しい順に並べる
        for (int i = RootActivityImpl.adList.getFavoriteIds().size() - 1; i >= 0; i--) {
            for (int j = 0; j < allShops.size(); j++) {
                if (allShops.get(j).getId() == RootActivityImpl.adList.getFavoriteIds().get(i) && allShops.get(j).getId() != toExclude) {
                    shops.add(allShops.get(j));
                }
            }
        }
        adapter.setItems(shops);
    }

    /**
     * Same string edit as onUnfavoriteClick. An empty string is left as it is, while "57," without
     * 57 becomes "".
     */
    private void removeFavoriteId(int removeShopId) {
        String ids = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
        String toRemove = String.valueOf(removeShopId);
        if (ids.length() < 1) {
            return;
        }
        List<String> hendler = new ArrayList<>(Arrays.asList(ids.split(",")));
        for (int i = 0; i < hendler.size(); i++) {
            if (hendler.get(i).equals(toRemove)) {
                hendler.remove(i);
            }
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < hendler.size(); i++) {
            result.append(hendler.get(i));
            result.append((","));
        }
        AppPreferences.getInstance(activity.getApplicationContext()).setShopId(activity.appId, result.toString());
    }

    public void syncFavoriteMode() {
        this.activity.isFReady = this.isCategoryToShop;
    }

    /**
     * The "OK" button has a null listener, so it only closes the dialog.
     */
    public void showMaxFavoriteDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getContext());
        dialog.setMessage(resources.getString(R.string.set_max_text_shop_favorite));
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * Adapter over its own copy of the shop list. Each bind rebuilds the row's views from scratch
     * instead of updating them.
     */
    private class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {
        /**
         * setItems clears this list before copying, so passing this list itself would leave it
         * empty.
         */
        private List<ShopCategoryData> items = new ArrayList<ShopCategoryData>();

        @Override
        public void onBindViewHolder(ShopViewHolder holder, int position) {

            holder.bind(position);

        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Each view holder gets its own ShopRowView and so its own image loader.
            ShopRowView rowView = new ShopRowView(context);
            return new ShopViewHolder(rowView);
        }

        private class ShopViewHolder extends RecyclerView.ViewHolder {
            public ShopViewHolder(View itemView) {
                super(itemView);
            }

            public void bind(int position) {
                ShopRowView rowView = (ShopRowView) itemView;
                // buildRow adds a new tile every time, so the old one is removed first; without
                // this a recycled row would stack tiles.
                rowView.removeAllViews();
                rowView.buildRow(items.get(position));

                // Advances the fragment-level queue on every bind; it returns at once when the
                // queue is empty or paused is set.
                loadNextImage();
            }
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        /**
         * The items are copied, so the caller may clear or refill its list afterwards.
         * notifyDataSetChanged rebinds every visible row, which rebuilds its tile.
         */
        public void setItems(List<ShopCategoryData> shops) {
            items.clear();
            items.addAll(shops);
            notifyDataSetChanged();
        }
    }
}
