/*
 * Drives an editable list of ShopAppInfoParser entries in a RecyclerView whose rows swipe open to
 * reveal one delete button and can be reordered by dragging a handle. Each bind sizes views in
 * unitPx derived from the activity's densityScale, loads icons from the wagamachi folder under
 * getUrlCommonCommon(), and scales them by the activity's getScrollY() value when it is not 1.
 * onItemMoved swaps entries in the shared items list and reports it to the TagListCallback;
 * removeItem runs from WagamachiConfirmDeleteListener after the user confirms. The context field
 * is set only in onCreateViewHolder, which must run before binding.
 */
package app.shopedit;

import app.model.ShopAppInfoParser;
import app.callback.HolderCallback;
import app.callback.TagListCallback;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class WagamachiEditAdapter extends SwipeRecyclerAdapter<WagamachiEditAdapter.WagamachiEditViewHolder> implements ItemChangeListener{
    /**
     * Same row_shop_edit views as the shop list without the reload button and button bar; the
     * callbacks switch the background between transparent and light grey.
     */
    public static class WagamachiEditViewHolder extends RecyclerView.ViewHolder implements RowActionListener {
        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final FrameLayout deleteButton;
        public final TextView deleteText;
        public final ImageView minusIcon;
        public final FrameLayout textFrame;
        public final TextView nameText;
        public final ImageView dragHandle;
        public final FrameLayout divider;
        public WagamachiEditViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            rowFrame = (FrameLayout) itemView.findViewById(R.id.frame_row_edit_shop);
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
     * delete listeners hand it to the fragment.
     */
    List<ShopAppInfoParser> items;
    private HolderCallback dragStarter;
    private TagListCallback orderSaver;
    Context context;
    /**
     * Cast from a Context, so the host must be a RootActivityImpl; reassigned in
     * onCreateViewHolder.
     */
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    /**
     * Pixels per dp divided by densityScale, truncated; recomputed on every bind.
     */
    int unitPx;

    /**
     * Stores activity and display metrics but not the context field, which the delete listener
     * reads.
     */
    public WagamachiEditAdapter (List<ShopAppInfoParser> list, Context context, HolderCallback dragStarter, TagListCallback orderSaver){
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
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        Collections.swap(items,fromPosition ,toPosition);

        orderSaver.onTagsLoaded(items);
        notifyItemMoved(fromPosition, toPosition);
    }
    @Override
    public void onBindViewHolder(final WagamachiEditViewHolder holder, int position) {
        final ShopAppInfoParser shop = items.get(position);

        // one dp in pixels, relative to the activity's scale
        this.unitPx =  (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/ activity.densityScale);
        // Example: density 3.0 and densityScale 1.5 give unitPx 2 and a 132 px row; a ratio below
        // 1 makes unitPx 0.
        FrameLayout.LayoutParams rowFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(66*this.unitPx));
        holder.rowFrame.setLayoutParams(rowFrameParams);
        // Tapping the row body closes the swipe; the minus icon below opens it.
        holder.rowFrame.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                holder.swipeLayout.close();

            }
        });

        // Both icons here come only from the wagamachi folder, with no remote-data branch.
        File minusFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"wagamachi/edit_icon_minus.png");
        Bitmap minusIconBitmap = DensityImageLoader.loadBitmap(minusFile.getAbsolutePath());
        //拡大縮小
        if( activity.getScrollY() != 1.0F ){
            // Both dimensions scale by one factor: 40x40 at 1.5 becomes 60x60, and that width sets
            // the text margin.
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
        // 10 unitPx icon margin plus icon width plus 16 unitPx; unitPx 2 and a 60 px icon give 112
        // px.
        textParams.leftMargin = 26*this.unitPx + minusIconBitmap.getWidth();
        holder.textFrame.setLayoutParams(textParams);

        // 12 sp at factor 1.0, two sizes smaller than the shop list's name text.
        holder.nameText.setTextSize(12.0F * activity.getScrollY());
        holder.nameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.nameText.setText(shop.getAppName());
        holder.nameText.setMaxLines(1);
        holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.nameText.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.nameText.setLayoutParams(nameParams);

        File changeFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"wagamachi/edit_icon_change.png");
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
                // Only ACTION_DOWN starts a drag; returning false keeps normal touch handling
                // going.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragStarter.onHolderAction(holder);
                }
                return false;
            }
        });

        // Fixed 70 unitPx width and orange colour on every bind, with no activity flags checked.
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(70 * this.unitPx, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.deleteButton.setLayoutParams(deleteParams);
        holder.deleteButton.setBackgroundColor(Color.rgb(243,118,0));

        // A new listener each bind, so it holds this row's current entry and holder.
        holder.deleteButton.setOnClickListener(new WagamachiDeleteClickListener(this,shop,holder));
        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255,255,255));
        // Label is 14 sp at factor 1.0 and is never hidden here.
        holder.deleteText.setTextSize(14.0F * activity.getScrollY());
        FrameLayout.LayoutParams deleteTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        deleteTextParams.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(deleteTextParams);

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
    public WagamachiEditViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the parent for layout params but not attached.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_shop_edit, viewGroup, false);
        itemView.setBackgroundColor(Color.WHITE);

        // The only place context is assigned; the cast throws unless the parent's context is a
        // RootActivityImpl.
        context = viewGroup.getContext();
        activity = (RootActivityImpl) viewGroup.getContext();

        return new WagamachiEditViewHolder(itemView);
    }

    /**
     * Removing index 2 of 5 leaves 4 items and notifies a change from index 2 with count 4, so
     * later rows rebind at their new positions.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

}
