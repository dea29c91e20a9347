/*
 * Shows a scrollable list of the shops in one category, each row with a thumbnail, details and a
 * favorite star. onCreateView inflates the layout and starts a thread that waits 400 ms, then
 * posts populateShopList to the main thread. populateShopList reads the category from the fragment
 * arguments, fills the heading and adds one ShopItemRow per matching shop from
 * rootActivity.appShops into a TableLayout. Each row places its views in a FrameLayout using
 * margins built from a shared scale product and the placeholder image size, and requests its
 * thumbnail through its own PalletImageCallbacks. One favorite, stored in AppPreferences as a
 * single "id,name" string, is shared by all rows and mirrored in favoriteShopIds, which onResume
 * refreshes and buildRow reads.
 */
package jp.gartador.yuzen.fragment;

import app.model.ShopCategoryData;

import app.api.PalletImageCallbacks;
import app.api.PalletImageCallbacks.ImageLoadListener;

import app.util.DensityImageLoader;
import app.util.AppPreferences;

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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;

public class ShopMemberFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Host activity, cast from getActivity() in onCreate; rows read shop data, scale factors and
     * the zoom level from it, so the host must be a RootActivityImpl.
     */
    RootActivityImpl rootActivity;
    /**
     * Inflated once per instance in onCreateView and cleared in onDestroy; the delayed populate
     * step checks it for null to skip building after destruction.
     */
    View rootView;
    private final int unselectedIndexA = -1;
    private final int unselectedIndexB = -1;
    /**
     * Cached in onCreate because the favorite click listener reads the "max favorite" message from
     * it long after the row is built.
     */
    Resources resources;
    /**
     * Rebuilt on every populateShopList call and added to the shop_frame container.
     */
    TableLayout shopTable;
    int categoryId;
    String categoryName;
    /**
     * Either empty or "id,name" of the single favorite shop; refreshed from preferences in
     * onResume and by the off-star listener, and must be non-null when buildRow runs because it
     * calls equals on it.
     */
    String favoriteShopIds;


    /**
     * One table row per shop; each row owns its image downloader with itself as listener, so a
     * finished download updates this row's own thumbnailView and no other.
     */
    private class ShopItemRow extends TableRow implements ImageLoadListener, Runnable {
        ImageView thumbnailView;
        /**
         * Holds the delivered bitmap between onImageLoaded and the worker thread's run, which
         * replaces it with the scaled copy before posting it to the view.
         */
        Bitmap thumbnailBitmap;
        PalletImageCallbacks imageDownloader;

        public ShopItemRow(Context context) {
            super(context);
            imageDownloader = new PalletImageCallbacks(getActivity());
            imageDownloader.setListener(this);
        }

        /**
         * Builds all views for the shop at index position of rootActivity.appShops.getShops() and
         * returns this row; position indexes the full shop list, not the filtered category list.
         * Children are stacked in one FrameLayout and positioned only by margins, so vertical
         * offsets below depend on scale and the placeholder height.
         */
        private TableRow buildRow(final int position) {
            // Every margin, padding and line height in the row is multiplied by this product; for
            // example, with a product of 2 the name's top margin 15 * scale becomes 30 px.
            final float scale = rootActivity.getLastTouchX() * rootActivity.getScrollY();

            // Converts 10 dp to pixels for the thumbnail's right and bottom margins; at a display
            // density of 2 this gives 20, so the right margin is 10 and the bottom margin 20.
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10,
                    ShopMemberFragment.this.getActivity().getResources()
                            .getDisplayMetrics()
            );

            // 画像
            //add image
            thumbnailView = new ImageView(getActivity());
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int zoom = (int) rootActivity.getZoomLevel();

            //add logo group
            FrameLayout framLayout = new FrameLayout(getActivity());

            // Loads the separator image from the common asset path; when getScrollY() is not 1 the
            // bitmap is rescaled to the zoom level in width and its height times getScrollY(),
            // otherwise used as loaded.
            File bitmapSeq = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png");
            Bitmap bmpSeq = DensityImageLoader.loadBitmap(bitmapSeq.getAbsolutePath());
            bmpSeq = rootActivity.getScrollY() != 1 ? jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bmpSeq, rootActivity.getZoomLevel(), bmpSeq.getHeight() * rootActivity.getScrollY()) : bmpSeq;

            //line top
            ImageView line = new ImageView(getActivity());
            line.setImageBitmap(bmpSeq);
            line.setScaleType(ImageView.ScaleType.FIT_XY);
            // The top line is stretched by FIT_XY to the parent width and 3 * scale pixels high.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int) (3 * scale));
            fl.gravity = Gravity.TOP | Gravity.LEFT;
            line.setLayoutParams(fl);
            framLayout.addView(line);

            //text name
            TextView tvName = new TextView(getActivity());
            // The name is limited to the zoom level in width and kept to one ellipsized line, so
            // long shop names are cut with an ellipsis instead of wrapping.
            FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(
                    (int) (rootActivity.getZoomLevel()),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );

            fl2.gravity = Gravity.LEFT;
            fl2.topMargin = (int) (15 * scale);
            tvName.setEllipsize(TextUtils.TruncateAt.END);
            tvName.setLayoutParams(fl2);
            tvName.setSingleLine();
            int p = (int) (2 * scale);
            tvName.setPadding((int) (15 * scale), p, (int) (15 * scale), p);
            tvName.setTypeface(null, Typeface.BOLD);
            tvName.setTextColor(Color.parseColor("#646464"));
            tvName.setTextSize(14 * rootActivity.getScrollY() / rootActivity.fontScale);
            tvName.setText(rootActivity.appShops.getShops().get(position).getShopName());
            framLayout.addView(tvName);

            //add image thumbnail
            File no_image = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "multi/no_img.png");
            Bitmap no_img_bmp = DensityImageLoader.loadBitmap(no_image.getAbsolutePath());
            no_img_bmp = rootActivity.getScrollY() != 1 ? jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(no_img_bmp, no_img_bmp.getWidth() * rootActivity.getScrollY(), no_img_bmp.getHeight() * rootActivity.getScrollY()) : no_img_bmp;
            int heightImg = no_img_bmp.getHeight();
            int widthImg = no_img_bmp.getWidth();
            int imageId = 0;

            String imageStr = rootActivity.appShops.getShops().get(position).getImageId();
            // An empty or null image id leaves imageId at 0 and shows the placeholder; a
            // non-numeric string makes Integer.valueOf throw NumberFormatException out of
            // buildRow.
            if (imageStr != null && !imageStr.equals("")) {
                imageId = Integer.valueOf(imageStr);
            }

            // Only a positive id starts a download; the result arrives later through
            // onImageLoaded, so the placeholder is not set here and the view stays empty until
            // then.
            if (imageId > 0) {
                imageDownloader.requestImage(getActivity(), imageStr, imageStr);
            } else {
                thumbnailView.setImageBitmap(no_img_bmp);
            }

            FrameLayout.LayoutParams flImg = new FrameLayout.LayoutParams(widthImg, heightImg);
            // Places the thumbnail 70 * scale from the top and 10 * scale from the left, sized to
            // the placeholder.
            flImg.setMargins((int) (10 * scale), (int) (70 * scale), (int) (px / 2), (int) (px));
            thumbnailView.setLayoutParams(flImg);
            framLayout.addView(thumbnailView);

            //favorite off
            ImageView favoriteOffImageView = new ImageView(getActivity());
            Bitmap bimap = DensityImageLoader.loadBitmap(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_add_off.png");
            bimap = rootActivity.getScrollY() != 1 ? jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bimap, bimap.getWidth() * rootActivity.getScrollY(), bimap.getHeight() * rootActivity.getScrollY()) : bimap;

            // Both stars share the same position, 90 * scale plus the thumbnail height from the
            // top; for scale 1 and a 200 px placeholder that is 290 px, so exactly one of them is
            // made visible at a time.
            FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams(
                    bimap.getWidth(),
                    bimap.getHeight());
            fl3.gravity = Gravity.LEFT;
            fl3.leftMargin = (int) (10 * scale);
            fl3.topMargin = (int) (90 * scale + heightImg);

            favoriteOffImageView.setLayoutParams(fl3);
            favoriteOffImageView.setImageBitmap(bimap);
            framLayout.addView(favoriteOffImageView);

            //favorite on
            ImageView favoriteOnImageView = new ImageView(getActivity());
            Bitmap bimap2 = DensityImageLoader.loadBitmap(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_add_on.png");
            bimap2 = rootActivity.getScrollY() != 1 ? jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bimap2, bimap2.getWidth() * rootActivity.getScrollY(), bimap2.getHeight() * rootActivity.getScrollY()) : bimap2;
            FrameLayout.LayoutParams fl4 = new FrameLayout.LayoutParams(
                    bimap2.getWidth(),
                    bimap2.getHeight());

            fl4.gravity = Gravity.LEFT;
            fl4.leftMargin = (int) (10 * scale);
            fl4.topMargin = (int) (90 * scale + heightImg);

            favoriteOnImageView.setLayoutParams(fl4);
            favoriteOnImageView.setImageBitmap(bimap2);
            framLayout.addView(favoriteOnImageView);
            favoriteOnImageView.setVisibility(View.GONE);
            favoriteOffImageView.setVisibility(View.VISIBLE);

            // With a stored favorite "42,Name", memberArr[0] parses to 42 and only the row whose
            // shop id is 42 shows the filled star; an empty string keeps the outlined star on
            // every row.
            if (!favoriteShopIds.equals("")) {
                String[] memberArr = favoriteShopIds.split(",");
                int id = Integer.valueOf(memberArr[0]);
                if (id == rootActivity.appShops.getShops().get(position).getId()) {
                    favoriteOnImageView.setVisibility(View.VISIBLE);
                    favoriteOffImageView.setVisibility(View.GONE);
                } else {
                    favoriteOnImageView.setVisibility(View.GONE);
                    favoriteOffImageView.setVisibility(View.VISIBLE);
                }
            }

            //add layout detail
            LinearLayout lLayoutDetail = new LinearLayout(getActivity());
            // The detail column sits to the right of the thumbnail, at 30 * scale plus the
            // placeholder width from the left and 61 * scale from the top, and stacks explain,
            // address, phone and holiday vertically.
            FrameLayout.LayoutParams flLayoutDetail = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            flLayoutDetail.topMargin = (int) (61 * scale);
            flLayoutDetail.leftMargin = (int) (30 * scale + widthImg);
            lLayoutDetail.setLayoutParams(flLayoutDetail);
            lLayoutDetail.setOrientation(LinearLayout.VERTICAL);

            //add explain
            TextView tvExplain = new TextView(getActivity());
            // Explanation width is 70 percent of the zoom level and is capped at two lines with an
            // ellipsis.
            FrameLayout.LayoutParams fl9 = new FrameLayout.LayoutParams(
                    (int) (rootActivity.getZoomLevel() * 0.7),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );

            tvExplain.setEllipsize(TextUtils.TruncateAt.END);
            tvExplain.setLayoutParams(fl9);
            tvExplain.setMaxLines(2);
            tvExplain.setPadding((int) (0), (int) (0), (int) (15 * scale), (int) (15 * scale));
            tvExplain.setTextColor(Color.parseColor("#9b9b9b"));
            tvExplain.setTextSize(12 * rootActivity.getScrollY() / rootActivity.fontScale);
            tvExplain.setText(rootActivity.appShops.getShops().get(position).getExplain());
            lLayoutDetail.addView(tvExplain);


            //add address label
            LinearLayout lLayoutAddres = new LinearLayout(getActivity());
            FrameLayout.LayoutParams flLA = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lLayoutAddres.setLayoutParams(flLA);
            lLayoutAddres.setOrientation(LinearLayout.HORIZONTAL);
            ImageView imgAddress = new ImageView(getActivity());
            Bitmap bmpAdress = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_address.png").getAbsolutePath());
            bmpAdress = rootActivity.getScrollY() != 1 ? jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bmpAdress, bmpAdress.getWidth() * rootActivity.getScrollY(), bmpAdress.getHeight() * rootActivity.getScrollY()) : bmpAdress;
            FrameLayout.LayoutParams flLAs = new FrameLayout.LayoutParams(
                    bmpAdress.getWidth(),
                    bmpAdress.getHeight()
            );
            imgAddress.setLayoutParams(flLAs);
            imgAddress.setImageBitmap(bmpAdress);
            lLayoutAddres.addView(imgAddress);
            //address
            TextView tvAddress = new TextView(getActivity());
            // The three detail texts are limited to 60 percent of the zoom level in width so they
            // fit beside their icons.
            FrameLayout.LayoutParams fl5 = new FrameLayout.LayoutParams(
                    (int) (rootActivity.getZoomLevel() * 0.6),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );

            tvAddress.setEllipsize(TextUtils.TruncateAt.END);
            tvAddress.setLayoutParams(fl5);
            tvAddress.setMaxLines(2);
            tvAddress.setPadding((int) (15 * scale), (int) (0), (int) (15 * scale), (int) (5 * scale));
            tvAddress.setTextColor(Color.parseColor("#9b9b9b"));
            tvAddress.setTextSize(11 * rootActivity.getScrollY());
            tvAddress.setLineSpacing(0.1f, 1.2f);
            tvAddress.setText(rootActivity.appShops.getShops().get(position).getAddress());
            lLayoutAddres.addView(tvAddress);
            lLayoutDetail.addView(lLayoutAddres);

            //add Tel Label
            LinearLayout lLayoutTel = new LinearLayout(getActivity());
            FrameLayout.LayoutParams flTel = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lLayoutTel.setLayoutParams(flTel);
            lLayoutTel.setOrientation(LinearLayout.HORIZONTAL);
            ImageView imgTel = new ImageView(getActivity());
            Bitmap bmpTel = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_tel.png").getAbsolutePath());
            bmpTel = rootActivity.getScrollY() != 1 ? jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bmpTel, bmpTel.getWidth() * rootActivity.getScrollY(), bmpTel.getHeight() * rootActivity.getScrollY()) : bmpTel;
            FrameLayout.LayoutParams flImgTel = new FrameLayout.LayoutParams(
                    bmpTel.getWidth(),
                    bmpTel.getHeight()
            );
            imgTel.setLayoutParams(flImgTel);
            imgTel.setImageBitmap(bmpTel);
            lLayoutTel.addView(imgTel);

            //Tel
            TextView tvTel = new TextView(getActivity());
            FrameLayout.LayoutParams fl6 = new FrameLayout.LayoutParams(
                    (int) (rootActivity.getZoomLevel() * 0.6),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            tvTel.setEllipsize(TextUtils.TruncateAt.END);
            tvTel.setLayoutParams(fl6);
            tvTel.setSingleLine();
            tvTel.setPadding((int) (15 * scale), (int) (0), (int) (15 * scale), (int) (10 * scale));
            tvTel.setTextColor(Color.parseColor("#9b9b9b"));
            tvTel.setTextSize(11 * rootActivity.getScrollY() / rootActivity.fontScale);
            tvTel.setText(rootActivity.appShops.getShops().get(position).getTel());
            lLayoutTel.addView(tvTel);
            lLayoutDetail.addView(lLayoutTel);

            //add Holiday label
            LinearLayout lLayoutHoliday = new LinearLayout(getActivity());
            FrameLayout.LayoutParams flHoliday = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lLayoutHoliday.setLayoutParams(flHoliday);
            lLayoutHoliday.setOrientation(LinearLayout.HORIZONTAL);
            ImageView imgHoliday = new ImageView(getActivity());
            Bitmap bmpHoliday = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_holiday.png").getAbsolutePath());
            bmpHoliday = rootActivity.getScrollY() != 1 ? jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bmpHoliday, bmpHoliday.getWidth() * rootActivity.getScrollY(), bmpHoliday.getHeight() * rootActivity.getScrollY()) : bmpHoliday;

            FrameLayout.LayoutParams flImgHoliday = new FrameLayout.LayoutParams(
                    bmpHoliday.getWidth(),
                    bmpHoliday.getHeight()
            );
            imgHoliday.setLayoutParams(flImgHoliday);
            imgHoliday.setImageBitmap(bmpHoliday);
            lLayoutHoliday.addView(imgHoliday);

            //Holiday
            TextView tvHoliday = new TextView(getActivity());
            FrameLayout.LayoutParams fl7 = new FrameLayout.LayoutParams(
                    (int) (rootActivity.getZoomLevel() * 0.6),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            tvHoliday.setEllipsize(TextUtils.TruncateAt.END);
            tvHoliday.setLayoutParams(fl7);
            tvHoliday.setSingleLine();
            tvHoliday.setPadding((int) (15 * scale), (int) (0), (int) (15 * scale), (int) (10 * scale));
            tvHoliday.setTextColor(Color.parseColor("#9b9b9b"));
            tvHoliday.setTextSize(11 * rootActivity.getScrollY() / rootActivity.fontScale);
            tvHoliday.setText(rootActivity.appShops.getShops().get(position).getHoliday());
            lLayoutHoliday.addView(tvHoliday);
            lLayoutDetail.addView(lLayoutHoliday);

            //add into framLayout
            framLayout.addView(lLayoutDetail);

            //line
            File file2 = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png");
            Bitmap bmp2 = DensityImageLoader.loadBitmap(file2.getAbsolutePath());
            bmp2 = rootActivity.getScrollY() != 1 ? jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bmp2, rootActivity.getZoomLevel(), bmp2.getHeight() * rootActivity.getScrollY()) : bmp2;

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bmp2);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams fl5a = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int) (3 * scale));
            fl5a.gravity = Gravity.TOP | Gravity.LEFT;
            fl5a.topMargin = (int) (170 * scale + heightImg);
            imageView.setLayoutParams(fl5a);
            framLayout.addView(imageView);

            //add line between list item
            View view = new View(getActivity());
            // A 10 * scale high band in the background color follows 3 px after the bottom line,
            // separating this row from the next; with scale 1 and a 200 px placeholder it spans
            // 373 to 383 px.
            FrameLayout.LayoutParams vp5 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int) (10 * scale));
            vp5.topMargin = (int) (173 * scale + heightImg);
            view.setLayoutParams(vp5);
            view.setBackgroundColor(Color.parseColor("#f3f0ea"));
            framLayout.addView(view);


            // The anonymous click listeners below capture these final references to switch the two
            // stars.
            final ImageView finalFavoriteOffImageView = favoriteOffImageView;
            final ImageView finalFavoriteOnImageView = favoriteOnImageView;

            this.addView(framLayout);

            // Adding a favorite re-reads the preference first, so a favorite set from another row
            // since this row was built is seen; only when nothing is stored are this shop's id and
            // name saved as "id,name", otherwise the limit message is shown and nothing changes.
            favoriteOffImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favoriteShopIds = AppPreferences.getInstance(ShopItemRow.this.getContext()).getFavouriteMemberShop();
                    if (favoriteShopIds.equals("")) {
                        int id = rootActivity.appShops.getShops().get(position).getId();
                        String name = rootActivity.appShops.getShops().get(position).getShopName();
                        AppPreferences.getInstance(ShopItemRow.this.getContext()).setFavouriteMemberShop(id + "," + name);
                        finalFavoriteOffImageView.setVisibility(View.GONE);
                        finalFavoriteOnImageView.setVisibility(View.VISIBLE);
                    } else {
                        String msg = resources.getString(R.string.set_max_text_shop_favorite);
                        showErrorDialog(msg);
                    }
                }
            });

            // Removing clears the stored favorite unconditionally and swaps the stars back; it
            // does not reset the fragment's favoriteShopIds, which the off listener re-reads
            // anyway.
            favoriteOnImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finalFavoriteOnImageView.setVisibility(View.GONE);
                    finalFavoriteOffImageView.setVisibility(View.VISIBLE);
                    AppPreferences.getInstance(ShopItemRow.this.getContext()).setFavouriteMemberShop("");
                }
            });

            this.setBackgroundColor(Color.WHITE);
            return this;
        }

        @Override
        public void onImageLoaded(final Bitmap bitmap, String urlThumbnail) {
            if (urlThumbnail.equals("maintenance")) {
                fragmentListener.onFragmentEvent(fragmentTag, "maintenance", null);
            } else {
                if (bitmap == null) {
                    return;
                }
                this.thumbnailBitmap = bitmap;
                // Scaling runs on a new thread so the bitmap work stays off the main thread.
                new Thread(this).start();
            }
        }

        @Override
        public void run() {
            try {
                // For a zoom level of 1000 the target is 281; a 562 x 400 bitmap gives min(0.5,
                // 0.7025) = 0.5 and is scaled to 281 x 200.
                float targetSize = (int) (rootActivity.getZoomLevel() * 0.281);
                float scaling = Math.min(targetSize / thumbnailBitmap.getWidth(),
                        targetSize / thumbnailBitmap.getHeight());
                // A zero factor, which happens when the target rounds down to 0, would produce an
                // empty bitmap, so the original is kept in that case.
                if (scaling != 0) {
                    thumbnailBitmap = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(
                            thumbnailBitmap,
                            thumbnailBitmap.getWidth() * scaling,
                            thumbnailBitmap.getHeight() * scaling);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (thumbnailView != null) {
                            thumbnailView.setImageBitmap(thumbnailBitmap);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    // width and height are ignored; rows always fill the parent
    private TableLayout.LayoutParams createRowLayoutParams(int width, int height) {
        return new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.FILL_PARENT);
    }

    /**
     * Runs on the main thread from the delayed post in run; needs the fragment arguments to be set
     * and rootView inflated, because both are used without null checks.
     */
    private void populateShopList() {
        float scale = rootActivity.getLastTouchX() * rootActivity.getScrollY();
        FrameLayout shopFrame = null;
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        shopFrame = (FrameLayout) scrollView.findViewById(R.id.shop_frame);

        Bundle bundle = this.getArguments();
        // CATEGORY_ID selects which shops are listed and CATEGORY_SHOP is shown as the heading
        // text.
        categoryId = bundle.getInt("CATEGORY_ID");
        categoryName = bundle.getString("CATEGORY_SHOP");

        //create heading category name
        TextView tv = (TextView) rootView.findViewById(R.id.titlecate);

        // Heading height is 100 * scale; its text size uses getScrollY() alone.
        LinearLayout.LayoutParams flHeading = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (100 * scale));
        flHeading.topMargin = (int) (5 * scale);

        tv.setLayoutParams(flHeading);
        tv.setText(categoryName);
        tv.setBackgroundColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding((int) (10 * scale), (int) (10 * scale), (int) (15 * scale), (int) (15 * scale));
        tv.setSingleLine();
        tv.setTextColor(Color.rgb(64, 64, 64));
        tv.setTextSize(20 * rootActivity.getScrollY());

        ArrayList<ShopCategoryData> arrayList = rootActivity.appShops.getShops();
        shopTable = new TableLayout(getActivity());
        // Walks the whole shop list and passes the index i in that list, so buildRow can look the
        // shop up again by the same index; a category with no shops yields an empty table.
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getCategoryId() == categoryId) {
                ShopItemRow shopItemRow = new ShopItemRow(getActivity());
                shopTable.addView(shopItemRow.buildRow(i), createRowLayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT)
                );
            }
        }

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.gravity = Gravity.TOP;
        // Leaves 108 * scale below the table inside the scroll container.
        fl.bottomMargin = (int) (108 * scale);
        shopTable.setLayoutParams(fl);
        shopFrame.addView(shopTable);
    }

    /**
     * Shows a one-button alert with the shared error title and close label, delegating display to
     * the host activity.
     */
    public void showErrorDialog(String msg) {
        String title = getResources().getString(R.string.dialog_error_title);
        String ok = getResources().getString(R.string.dialog_button_close);
        rootActivity.showAlertWithOk(title, msg, ok);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "ShopFragment";
        Bundle bundle = this.getArguments();
        rootActivity = (RootActivityImpl) getActivity();
        rootActivity.isCtcShopChosen = false;
        rootActivity.isFirstLaunch2 = true;
        this.rootActivity.clearPendingFlag();
        resources = getActivity().getResources();
        rootActivity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On recreation with saved state a view is inflated and built only when this instance
        // holds no rootView yet.
        if (savedInstanceState == null || rootView == null) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_shop_member, container, false);
            rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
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
        if (this.rootActivity != null) {
            this.rootActivity.clearPendingFlag();
            favoriteShopIds = AppPreferences.getInstance(getContext()).getFavouriteMemberShop();
            if (this.rootActivity.fragmentV2 != null) {
                // A non-negative unselected index marks that nav item as unselected; otherwise the
                // left nav icon and its click listener are set instead.
                if (this.unselectedNavIndex >= 0) {
                    this.rootActivity.fragmentV2.setNavIcon(this.unselectedNavIndex, 0);
                    this.rootActivity.fragmentV2.setNavClickListener(this.unselectedNavIndex, 0);
                } else {
                    this.rootActivity.fragmentV2.setLeftNavIcon(1);
                    this.rootActivity.fragmentV2.setLeftClickListener(7);
                }
                if (this.selectedNavIndex >= 0) {
                    this.rootActivity.fragmentV2.setNavIcon(this.selectedNavIndex, 1);
                    this.rootActivity.fragmentV2.setNavClickListener(this.selectedNavIndex, 1);
                }
            }
            jp.gartador.yuzen.common.method.AnalyticsHelper.trackScreen(this.rootActivity.getAnalytics(), getString(R.string.ga_menu), getClass().getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            Thread.sleep(400);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // After onDestroy rootView is null, so neither the list is built nor the
                    // loading dialog hidden.
                    if (rootView == null) {
                        return;
                    }
                    populateShopList();
                    rootActivity.showLoadingDialog(false);
                }
            });

        } catch (Exception e) {
        }
    }
}
