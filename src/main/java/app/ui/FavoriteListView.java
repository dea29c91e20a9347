/*
 * Builds a settings list of favorite shops inside a FrameLayout: a title image at the top, a table
 * with one row per shop whose category id is "0", and, outside first-run mode, a comment image
 * below the table. buildList first copies a width value and a scale from the activity into fields,
 * and the inner FavoriteRow reads those fields for every size, so rows are built only after they
 * are set. Each row uses a SeekBar as an on/off switch. When a drag ends, the switch snaps to one
 * end and reports the shop id and the new state through the listener. buildList also stores the
 * total stacked height in contentHeight.
 */
package app.ui;

import app.model.ShopInfoData;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * お気に入り店舗選択画面の表示
 */
public class FavoriteListView extends FrameLayout {
    /**
     * Shared with FavoriteRow, which builds its child views and drawables from these outer fields
     * rather than from its own context.
     */
    private Context context;
    private Resources resources;
    /**
     * Receives every switch change. It must be set through
     * setOnFavoriteChangeFrameCallbackListener before a user can finish a drag, because
     * onStopTrackingTouch calls it without a null check.
     */
    protected OnFavoriteChangeListener listener;

    int displayWidth;
    float density;

    /**
     * Total height in pixels of the title, the table and, when not in first-run mode, the comment
     * image, as computed by the last buildList call; it is 0 before any call.
     */
    public int contentHeight;
    /**
     * screenWidth and scale are overwritten at the start of each buildList and read by
     * FavoriteRow.bindItem for widths, margins and text size.
     */
    private float screenWidth = 0;

    // 画面のスケール
    private float scale = 0;


    public FavoriteListView (Context context) {
        super(context);
        this.context = context;
        resources = context.getResources();

        // 画面サイズ算出
        displayWidth = getResources().getDisplayMetrics().widthPixels;
        density = getResources().getDisplayMetrics().density; //xxxhdpiの場合density4.0
    }

    /**
     * モデル, ビューを組み立てます。
     */
    public void build(RootActivityImpl activity) {
        // Normal settings mode: uses the setting title image and adds the comment image under the
        // list.
        buildList(activity,false);
    }


    // 作る
    public void buildList(RootActivityImpl activity, boolean isFirst) {

        // Both values are taken from the activity as they stand: getZoomLevel drives row widths
        // and heights, and getScrollY multiplies every image size and margin.
        screenWidth = activity.getZoomLevel();
        // 画面のスケール
        scale = activity.getScrollY();

        // ファヴォリットインフォメーションをセット
        String attribute_favtitle = "setting/setting_attribute_favtitle.png";
        File file_attribute_favtitle = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + attribute_favtitle);
        Bitmap bitmap = DensityImageLoader.loadBitmap(file_attribute_favtitle.getAbsolutePath());
        // In first-run mode the install title image replaces the setting one; the setting image is
        // still loaded first and then replaced.
        if (isFirst == true){
            attribute_favtitle = "install/install_attribute_favtitle.png";
            file_attribute_favtitle = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + attribute_favtitle);
            bitmap = DensityImageLoader.loadBitmap(file_attribute_favtitle.getAbsolutePath());
        }

        //dpi調整する
        bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);

        ImageView imgCommentFavTitle = new ImageView(context);
        imgCommentFavTitle.setImageBitmap(bitmap);
        // The view is sized exactly to the scaled bitmap, and the bitmap's height also decides
        // where the table starts.
        FrameLayout.LayoutParams commentFavTitleFrameParams = new FrameLayout.LayoutParams(
                bitmap.getWidth(), bitmap.getHeight());
        commentFavTitleFrameParams.gravity = Gravity.LEFT;
        imgCommentFavTitle.setLayoutParams(commentFavTitleFrameParams);
        addView(imgCommentFavTitle);


        // リスト作成
        TableLayout table = new TableLayout(context);
        // Declared outside the loop so that afterwards menuRow is the last row built, whose
        // rowHeight feeds the height sum; if no shop matches, it stays an unbound row whose
        // rowHeight is 0.
        FavoriteRow menuRow = new FavoriteRow(context);
        for (ShopInfoData data : RootActivityImpl.screenState.getShops()) {
            // Only shops whose category id is the string "0" get a row; the count further down
            // applies the same test.
            if (!data.getCategoryId().equals("0")) continue;
            menuRow = new FavoriteRow(context);
            // The switch starts on only when the favorite id list exists, is non-empty and
            // contains this shop's id; a null or empty list turns every switch off.
            boolean isOn = (RootActivityImpl.adList.getFavoriteIdList()!=null && RootActivityImpl.adList.getFavoriteIdList().size()!=0) ? RootActivityImpl.adList.getFavoriteIdList().contains(data.getId()) : false;
            table.addView(menuRow.bindItem(data, isOn));
        }
        // The table sits below the title image with a gap of 15 scaled pixels; for example, a
        // 100-pixel-high image at scale 2 gives a top margin of 130.
        int tableTopMargin = (int) (bitmap.getHeight() + (scale * 15));
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frameParams.topMargin = (int) (bitmap.getHeight() + (scale * 15));
        table.setLayoutParams(frameParams);
        addView(table);
        table.invalidate();


        // Counts the same shops as the table loop, so favcount equals the number of rows added.
        int favcount = 0;
        for(int i = 0; i < RootActivityImpl.screenState.getShops().size(); i++){
            if (RootActivityImpl.screenState.getShops().get(i).getCategoryId().equals("0")){
               favcount ++;
            }
        }

        // コンテナ高さ
        int top = (int)(scale * 15);
        // Worked example: scale 2, a width value of 1080 and 3 rows give rowHeight 162 and top =
        // 30 + 486 = 516; with the 130-pixel table margin above, contentHeight is 646.
        top = top + (favcount * menuRow.rowHeight);
        contentHeight = tableTopMargin + top;

        // Only outside first-run mode: the comment image is placed at contentHeight, directly
        // below the last row, and its height is then added so that contentHeight again covers
        // everything added.
        if (isFirst == false){
            // コメント座標をセット
            String comment_attribute_favtitle = "setting/setting_attribute_favtxt.png";
            File file_comment_attribute_favtitle = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + comment_attribute_favtitle);
            Bitmap comment_bitmap = DensityImageLoader.loadBitmap(file_comment_attribute_favtitle.getAbsolutePath());

            //dpi調整する
            comment_bitmap = CommonMethod.scaleBitmap(comment_bitmap, comment_bitmap.getWidth() * scale, comment_bitmap.getHeight() * scale);

            ImageView imgCommentFavtxt = new ImageView(context);
            imgCommentFavtxt.setImageBitmap(comment_bitmap);
            FrameLayout.LayoutParams commentFavtxtFrameParams = new FrameLayout.LayoutParams(
                    comment_bitmap.getWidth(), comment_bitmap.getHeight());
            commentFavtxtFrameParams.gravity = Gravity.LEFT;
            commentFavtxtFrameParams.topMargin = (int) (contentHeight);
            imgCommentFavtxt.setLayoutParams(commentFavtxtFrameParams);
            addView(imgCommentFavtxt);

            // This adds the height of the already scaled comment image.
            contentHeight = contentHeight + comment_bitmap.getHeight();
            contentHeight = contentHeight + (int)(0 * activity.getScrollY());
        }
    }


    /**
     * One table row: a bold single-line shop name on the left and, on the right, a SeekBar styled
     * as a two-state switch whose end state is reported together with the shop id.
     */
    private class FavoriteRow extends TableRow {
        /**
         * Shop id captured in bindItem and sent as FAVORITE_ID when the switch is released.
         */
        private int itemId;
        /**
         * Set in bindItem to 15% of the width value; buildList multiplies it by the row count, so
         * it is 0 for a row that was never bound.
         */
        private int rowHeight = 0;
        private SeekBar switchBar;
        /**
         * Pixel size of the scaled on-background image; it sizes the SeekBar inside its frame, so
         * the switch graphic is shown at that size.
         */
        private float bgWidth = 0;
        private float bgHeight = 0;

        public FavoriteRow(Context context) {
            super(context);
        }

        /**
         * テーブルレイアウトの1行をセットアップします。
         *
         * @param data お気に入りの情報
         * @param isOn true==お気に入りに登録されていて、switchをONにする
         * @return この行
         */
        private TableRow bindItem(ShopInfoData data, boolean isOn) {

            // セルの色
            setBackgroundResource(R.drawable.favorite_table_bg);

            // セルの高さ
            int cellHeight = 60;

            // セルの横幅
            int pxscreenWidth = 0;

            //dpに変換
            cellHeight = CommonMethod.pxToDp(context, cellHeight);
            int dpscreenWidth = CommonMethod.pxToDp(context, pxscreenWidth);

            this.itemId = data.getId();

            TextView titleView = new TextView(context);
            titleView.setTextColor(Color.rgb(187, 187, 187));
            titleView.setTypeface(null, Typeface.BOLD);
            // Text size in sp is 14 times the scale, truncated to an int; for example, 28 at scale
            // 2.
            titleView.setTextSize((int) (scale * 14));
            titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            titleView.setSingleLine();
            // ShopNameセット
            String shopNamestr = data.getShopName();
            // Truncation trace: a name of up to 27 characters is never cut, because i stays at or
            // below 26. For a longer name, i = 27 replaces it with its first 26 characters plus
            // "...", and the loop then ends at the new length of 29. Longer names therefore always
            // show 26 characters and an ellipsis.
            for (int i = 0; i < shopNamestr.length(); i++) {
                int strlen = 26;
                if ( i <= strlen) {
                    shopNamestr = data.getShopName();
                } else {
                    shopNamestr = shopNamestr.substring(0,strlen) + "...";
                }
            }
            titleView.setText(shopNamestr);

            rowHeight = (int) (screenWidth * 0.15);



            // The name takes 63.03% of the width value at row height, with layout weight 2 against
            // the switch cell's weight of 1, and a left inset of 25 scaled pixels.
            TableRow.LayoutParams titleParams = new TableRow.LayoutParams(
                     (int) (screenWidth * 0.6303), rowHeight, 2);
            titleParams.gravity = Gravity.LEFT;
            titleParams.leftMargin = (int) (scale * 25);
            addView(titleView, titleParams);

            // スイッチの背景画像
            String setting_switch_bg = AppPreferences.getInstance(context.getApplicationContext()).getUrlCommonCommon()+"setting/setting_switch_bg.png";
            File file_switch_bg = new File(setting_switch_bg);
            Bitmap bitmap = DensityImageLoader.loadBitmap(file_switch_bg.getAbsolutePath());
            // The on background is scaled only when scale differs from 1; bgWidth and bgHeight
            // below come from the result.
            if (scale != 1) bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);

            final Drawable onBackgroundDrawable = new BitmapDrawable(resources, bitmap);
             bgWidth = bitmap.getWidth();
             bgHeight = bitmap.getHeight();

            //お気に入りListのスイッチ
            switchBar = new SeekBar(context);
            // The thumb is scaled to a square whose side is 11.5% of the width value, independent
            // of scale.
            int switchThumbWidth = (int)(screenWidth * 0.115);

            //ON
            String setting_switch_thumb = "setting/setting_switch_thumb.png";
            File file_switch_thumb = new File(AppPreferences.getInstance(context.getApplicationContext()).getUrlCommonCommon() + setting_switch_thumb);
            Bitmap bitmap_switch_thumb = DensityImageLoader.loadBitmap(file_switch_thumb.getAbsolutePath());
            bitmap_switch_thumb = CommonMethod.scaleBitmap(bitmap_switch_thumb, switchThumbWidth, switchThumbWidth);
            Drawable thumb = new BitmapDrawable(getResources(), bitmap_switch_thumb);
            switchBar.setThumb(thumb);

            //OFF
            String setting_switch_bg_off = "setting/setting_switch_bg_off.png";
            File file_switch_bg_ff = new File(AppPreferences.getInstance(context.getApplicationContext()).getUrlCommonCommon() + setting_switch_bg_off);
            Bitmap bitmap_bg_off = DensityImageLoader.loadBitmap(file_switch_bg_ff.getAbsolutePath());
            final Drawable offBackgroundDrawable = new BitmapDrawable(resources, bitmap_bg_off);

            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
            // setBackgroundDrawable; the same check is repeated wherever the background is
            // swapped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) switchBar.setBackgroundDrawable(onBackgroundDrawable);
            else switchBar.setBackground(onBackgroundDrawable);

            // No progress track is drawn, so only the background image and the thumb show the
            // state.
            switchBar.setProgressDrawable(null);
            switchBar.setPadding(5, 2, 5, 6);
            switchBar.setThumbOffset(10);

            // The starting state matches the two snapped ends used on release: full progress with
            // the on image, or zero with the off image.
            if (isOn) {
                switchBar.setProgress(switchBar.getMax());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) switchBar.setBackgroundDrawable(onBackgroundDrawable);
                else switchBar.setBackground(onBackgroundDrawable);
            } else {
                switchBar.setProgress(0);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) switchBar.setBackgroundDrawable(offBackgroundDrawable);
                else switchBar.setBackground(offBackgroundDrawable);
            }
            // Only the end of a drag matters; progress changes during the drag are ignored.
            switchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Bundle bundle = new Bundle();
                    // Snaps to the nearer end. With a max of 100, a release at 49 turns the switch
                    // off, and 50 or more turns it on; either way the bundle carries
                    // FAVORITE_REGIST and FAVORITE_ID.
                    if (switchBar.getProgress() < switchBar.getMax() / 2.0) {
                        switchBar.setProgress(0);
                        bundle.putBoolean("FAVORITE_REGIST", false);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) switchBar.setBackgroundDrawable(offBackgroundDrawable);
                        else switchBar.setBackground(offBackgroundDrawable);
                    } else {
                        switchBar.setProgress(switchBar.getMax());
                        bundle.putBoolean("FAVORITE_REGIST", true);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) switchBar.setBackgroundDrawable(onBackgroundDrawable);
                        else switchBar.setBackground(onBackgroundDrawable);
                    }
                    bundle.putInt("FAVORITE_ID", itemId);
                    // Called on every release, even when the switch ends in the same state it
                    // started in.
                    listener.onFavoriteChanged(bundle);
                }
            });
            // The SeekBar gets a fixed size equal to the on-background image, centered vertically
            // at the right of a frame that fills the cell.
            FrameLayout switchLoutFrame = new FrameLayout(context);
            FrameLayout.LayoutParams switchFrameParams = new FrameLayout.LayoutParams(
                    (int) (bgWidth), (int) (bgHeight), 1);
            switchFrameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            switchBar.setLayoutParams(switchFrameParams);
            switchLoutFrame.addView(switchBar);

            // 左側の負の余白
            int switchRightMargin = (int) (32 * scale);
            TableRow.LayoutParams switchParams = new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            switchParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            // A negative left margin of 32 scaled pixels pulls the switch cell leftwards into the
            // title cell's space, and the right margin matches the title's 25-pixel left inset.
            switchParams.leftMargin = -(switchRightMargin);
            switchParams.rightMargin = (int) (scale * 25);
            addView(switchLoutFrame, switchParams);

            return this;
        }
    }


    /**
     * Receives a Bundle holding FAVORITE_ID (the int shop id) and FAVORITE_REGIST (true when
     * switched on).
     */
    public interface OnFavoriteChangeListener {
        void onFavoriteChanged(Bundle bundle);
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnFavoriteChangeFrameCallbackListener(OnFavoriteChangeListener onStepListener) {
        this.listener = onStepListener;
    }
}
