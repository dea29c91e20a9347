/*
 * Drives an editable shop list in a RecyclerView whose rows swipe open to reveal reload and delete
 * buttons and can be reordered by dragging a handle. Each bind sizes the row in unitPx derived
 * from the activity's densityScale, loads icons from paths built from AppPreferences, and scales
 * them by the activity's getScrollY() value when it is not 1. The items list is shared:
 * onItemMoved swaps entries and reports the order to the FolderListCallback, while the delete
 * listeners call removeItem. The context field is assigned only in onCreateViewHolder, so binding
 * and the delete listeners need it to have run first.
 */
package app.shopedit;

import app.callback.FolderListCallback;
import app.callback.HolderCallback;
import app.model.OmiseShopRecord;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import app.swipe.SwipeRecyclerAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class ShopEditAdapter2 extends SwipeRecyclerAdapter<ShopEditAdapter2.ShopEditViewHolder> implements ItemChangeListener{
    /**
     * Views are looked up once per inflated row; the two RowActionListener callbacks switch the
     * row background between transparent and light grey.
     */
    public static class ShopEditViewHolder extends RecyclerView.ViewHolder implements RowActionListener{
        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final LinearLayout buttonBar;
        public final FrameLayout deleteButton;
        public final FrameLayout reloadButton;
        public final TextView deleteText;
        public final ImageView minusIcon;
        public final FrameLayout textFrame;
        public final TextView nameText;
        public final ImageView dragHandle;
        public final FrameLayout divider;
        public ShopEditViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            rowFrame = (FrameLayout) itemView.findViewById(R.id.frame_row_edit_shop);
            buttonBar = (LinearLayout) itemView.findViewById(R.id.liner_button);
            reloadButton = (FrameLayout) itemView.findViewById(R.id.frame_reload);
            deleteButton = (FrameLayout) itemView.findViewById(R.id.frame_delete);
            deleteText = (TextView) itemView.findViewById(R.id.text_delete);
            minusIcon = (ImageView) itemView.findViewById(R.id.img_icon_minus);
            textFrame = (FrameLayout) itemView.findViewById(R.id.frame_text);
            nameText = (TextView) itemView.findViewById(R.id.text_shop_name);
            dragHandle = (ImageView) itemView.findViewById(R.id.handle);
            divider = (FrameLayout) itemView.findViewById(R.id.line);
        }
        @Override
        public void onPrimaryAction() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        @Override
        public void onSecondaryAction() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * The caller's list object, not a copy; onItemMoved and removeItem change it in place and the
     * delete listeners pass it on to the fragment.
     */
    List<OmiseShopRecord> items;
    private HolderCallback dragStarter;
    private FolderListCallback orderSaver;
    Context context;
    /**
     * Cast from a Context, so the host must be a RootActivityImpl; assigned in the constructor and
     * again in onCreateViewHolder.
     */
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    public boolean swipeEnabled = false;
    int unitPx;

    /**
     * Takes activity and display metrics from the given context but leaves the context field unset
     * until onCreateViewHolder.
     */
    public ShopEditAdapter2 (List<OmiseShopRecord> list, Context context, HolderCallback dragStarter, FolderListCallback orderSaver){
        this.items = list;
        this.dragStarter = dragStarter;
        this.orderSaver = orderSaver;
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }
    @Override
    public int getSwipeLayoutId(int i) {
        return R.id.swipe_layout;
    }
    @Override
    public void onItemRemoved(int i) {
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Collections.swap exchanges only the two entries: moving 0 to 2 in [A, B, C] gives [C, B, A].
     * The reordered list goes to orderSaver before the view is told of the move.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        Collections.swap(items,fromPosition ,toPosition);

        orderSaver.onFoldersLoaded(items);
        notifyItemMoved(fromPosition, toPosition);
    }
    @Override
    public void onBindViewHolder(final ShopEditViewHolder holder, int position) {
        final OmiseShopRecord shop = items.get(position);

        // one dp in pixels, relative to the activity's scale
        this.unitPx =  (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/ activity.densityScale);
        // Example: density 3.0 and densityScale 1.5 give unitPx 2, so the row is 132 px tall; a
        // ratio below 1 truncates unitPx to 0.
        FrameLayout.LayoutParams rowFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(66*this.unitPx));
        holder.rowFrame.setLayoutParams(rowFrameParams);
        holder.rowFrame.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Tapping the row body calls the swipe layout's close(), while the minus icon calls
                // open().
                holder.swipeLayout.close();
            }
        });

        // Icons come from the omiseapp folder under getUrlCommonCommon(), or from ofurosearch when
        // the activity has remote data; the change icon below uses the same choice.
        File minusFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/edit_icon_minus.png");
        if (activity.hasRemoteData) minusFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/edit_icon_minus.png");
        Bitmap minusIconBitmap = DensityImageLoader.loadBitmap(minusFile.getAbsolutePath());

        //拡大縮小
        if( activity.getScrollY() != 1.0F ){
            // Width and height scale by the same factor, e.g. a 40x40 icon at 1.5 becomes 60x60;
            // the scaled width also sets the text margin below.
            minusIconBitmap = CommonMethod.scaleBitmap( minusIconBitmap, minusIconBitmap.getWidth() * activity.getScrollY(), minusIconBitmap.getHeight() * activity.getScrollY() );
        }
        holder.minusIcon.setImageBitmap(minusIconBitmap);
        FrameLayout.LayoutParams minusParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        minusParams.gravity = Gravity.CENTER_VERTICAL;
        minusParams.leftMargin=10*this.unitPx;
        holder.minusIcon.setLayoutParams(minusParams);
        holder.minusIcon.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                holder.swipeLayout.open();
            }
        });

        // Three quarters of getZoomLevel(), truncated: 1080 gives 810 px.
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int)( 0.75 * activity.getZoomLevel()) , FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        // Text starts 16 unitPx past the icon's right edge (10 margin, icon width, then 16); with
        // unitPx 2 and a 60 px icon the margin is 112 px.
        textParams.leftMargin = 26*this.unitPx + minusIconBitmap.getWidth();
        holder.textFrame.setLayoutParams(textParams);

        // Scales with the same factor as the icons: 14 sp at 1.0, 21 sp at 1.5.
        holder.nameText.setTextSize(14.0F * activity.getScrollY());
        holder.nameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.nameText.setText(shop.getShopName());
        holder.nameText.setMaxLines(1);
        holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.nameText.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.nameText.setLayoutParams(nameParams);

        File changeFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/edit_icon_change.png");
        if (activity.hasRemoteData) changeFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/edit_icon_change.png");

        Bitmap changeIconBitmap = DensityImageLoader.loadBitmap(changeFile.getAbsolutePath());
        //拡大縮小
        if( activity.getScrollY() != 1.0F ){
            changeIconBitmap = CommonMethod.scaleBitmap( changeIconBitmap, changeIconBitmap.getWidth() *  activity.getScrollY(), changeIconBitmap.getHeight() *  activity.getScrollY() );
        }
        holder.dragHandle.setImageBitmap(changeIconBitmap);
        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        editParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        editParams.leftMargin = editParams.rightMargin = 10*this.unitPx;
        holder.dragHandle.setLayoutParams(editParams);
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN starts a drag through dragStarter; returning false leaves the
                // event unconsumed so normal touch handling continues.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragStarter.onHolderAction(holder);
                }
                return false;
            }
        });

        FrameLayout.LayoutParams buttonBarParams = new FrameLayout.LayoutParams(150*this.unitPx, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.buttonBar.setLayoutParams(buttonBarParams);

        // Reload and delete images use getUrlCommon() rather than getUrlCommonCommon(), and always
        // the omiseapp folder, read through the context field.
        File reloadFile = new File(AppPreferences.getInstance(context).getUrlCommon()+"omiseapp/edit_btn_reload.png");
        Bitmap reloadBitmap = DensityImageLoader.loadBitmap(reloadFile.getAbsolutePath());
        //拡大縮小
        if( activity.getScrollY() != 1.0F ){
            reloadBitmap = CommonMethod.scaleBitmap( reloadBitmap, reloadBitmap.getWidth() *  activity.getScrollY(), reloadBitmap.getHeight() *  activity.getScrollY() );
        }
        holder.reloadButton.setBackground(new BitmapDrawable(context.getResources(), reloadBitmap));

        // Uses the shop captured at bind time; its app id is both the key whose language is
        // cleared and the SHOP_ID sent with the load_app_omise event.
        holder.reloadButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                //言語リセット
                AppPreferences.getInstance(activity).setLanguage( String.valueOf(shop.getAppId()), "");
                //データの再取得
                activity.forceReload=true;
                //アプリの再読み込み
                Bundle bundle = new Bundle();
                bundle.putInt( "SHOP_ID", shop.getAppId());
                activity.onAppEvent("ShopOmiseSearchAdapter", "load_app_omise", bundle);
            }
        });

        // A solid red for remote data, else the delete image for synced or cached data; when no
        // flag is set, this bind leaves the background as it was.
        if (activity.hasRemoteData) holder.deleteButton.setBackgroundColor(Color.rgb(242,31,2));

        else if(activity.hasSyncedData || activity.hasCachedTab) {
            File deleteFile = new File(AppPreferences.getInstance(context).getUrlCommon()+"omiseapp/edit_btn_delete.png");
            Bitmap deleteBitmap = DensityImageLoader.loadBitmap(deleteFile.getAbsolutePath());
            //拡大縮小
            if( activity.getScrollY() != 1.0F ){
                deleteBitmap = CommonMethod.scaleBitmap( deleteBitmap, deleteBitmap.getWidth() *  activity.getScrollY(), deleteBitmap.getHeight() *  activity.getScrollY() );
            }
            holder.deleteButton.setBackground(new BitmapDrawable(context.getResources(), deleteBitmap));
        }

        // A new listener on each bind, so it carries this row's current record and holder.
        holder.deleteButton.setOnClickListener(new ShopDeleteClickListener(this, shop, holder));
        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255,255,255));
        holder.deleteText.setTextSize(12.0F * activity.getScrollY());
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        deleteParams.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(deleteParams);

        // Checked apart from the branch above, so the label is hidden whenever either flag is set,
        // even when hasRemoteData chose the red colour; this bind never makes it visible again.
        if(activity.hasSyncedData || activity.hasCachedTab) holder.deleteText.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
        dividerParams.gravity = Gravity.BOTTOM;
        holder.divider.setLayoutParams(dividerParams);
        holder.divider.setBackgroundColor(Color.rgb(184,184,184));

        FrameLayout.LayoutParams swipeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(swipeLayoutParams);

        // Hands the finished row and its position to the base class's itemManager.
        itemManager.bindView(holder.itemView, position);
    }

    @Override
    public ShopEditViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the parent for layout params but not attached; RecyclerView attaches it.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_shop_edit, viewGroup, false);
        itemView.setBackgroundColor(Color.WHITE);

        // The only place context is assigned; the cast throws if the parent's context is not a
        // RootActivityImpl.
        context = viewGroup.getContext();
        activity = (RootActivityImpl) viewGroup.getContext();

        return new ShopEditViewHolder(itemView);
    }

    /**
     * Called by the delete listeners with holder.getAdapterPosition(). Removing index 2 of 5
     * leaves 4 items, then notifies a change from index 2 with count 4 so later rows rebind at
     * their new positions.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    /**
     * True at the first other record with the same app id but a different shop code; false for an
     * empty list or when every app id match shares the code. Example: with (A, 5) and (B, 5),
     * checking A with 5 is true; with only (A, 5) it is false.
     */
    final boolean hasConflictingEntry(String shopCode, int appId) {
        for (OmiseShopRecord record : items) {
            if (record.getAppId() == appId && !record.getShopCode().equals(shopCode)) {
                return true;
            }
        }
        return false;
    }
}
