/*
 * Shows saved shop records as rows that can be dragged into a new order and swiped open to show a
 * reload button and a delete button. Reordering swaps entries in the shared list and reports it
 * through orderListener. Reload clears the shop's stored language, sets the activity's forceReload
 * flag and sends a load event with the app id. Delete removes the stored entry, the row, and then
 * saves the list through the activity's cartManager2. It skips the confirmation dialog when
 * hasDuplicate finds the same app id under another shop code. Row icons come from
 * activity.getCommonDirPath(), and the button images come from the preferences' getUrlCommon
 * folder.
 */
package app.shopedit;

import app.callback.HolderCallback;
import app.callback.ItemListCallback;
import app.model.ShopRecord;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import app.swipe.SwipeRecyclerAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class ShopReloadAdapter extends SwipeRecyclerAdapter<ShopReloadAdapter.ShopReloadViewHolder> implements ItemChangeListener {
    /**
     * Backing list, changed in place by swaps and removals and passed whole to orderListener and
     * to cartManager2.saveList.
     */
    List<ShopRecord> items;
    private HolderCallback dragStarter;
    private ItemListCallback orderListener;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    /**
     * Pixels per layout unit, recomputed and truncated on each bind; all sizes here are multiples
     * of it.
     */
    int dpUnit;
    /**
     * Assigned only in onCreateViewHolder; the preferences lookup in onBindViewHolder and the
     * delete dialog both use it.
     */
    Context context;

    @Override
    public int getSwipeLayoutId(int position) {
        // Every row's swipe layout is found under the same view id.
        return R.id.swipe_layout;
    }

    public ShopReloadAdapter(List<ShopRecord> items, Context context, HolderCallback dragStarter, ItemListCallback orderListener) {
        this.items = items;
        this.dragStarter = dragStarter;
        this.orderListener = orderListener;

        // Throws ClassCastException unless the context is a RootActivityImpl; onCreateViewHolder
        // later replaces the reference with the parent view's context.
        this.activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public void onItemRemoved(int position) {
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Swaps only the two entries, which matches a move because drag steps arrive one neighbour
        // at a time; for example, from 4 to 3 exchanges entries 4 and 3.
        Collections.swap(items, fromPosition, toPosition);
        // The listener receives the reordered list before the view is told about the move.
        orderListener.onItemsLoaded(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows after the removed one so that their handlers and swipe state use the
        // shifted positions.
        notifyItemRangeChanged(position, items.size());
    }

    // true when another row has the same app id under a different shop code
    boolean hasDuplicate(String shopCode, int appId){
        // A scan over the whole list; rows with the same app id and the same shop code, including
        // the row itself, do not count. For example, app id 7 under codes A and B makes either row
        // a duplicate, but a single row with app id 7 does not.
        for (ShopRecord item: items) {
            if(item.getAppId() == appId){
                if(!item.getShopCode().equals(shopCode)){
                    return true;
                }

            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(ShopReloadViewHolder holder, int position) {
        final ShopRecord shop = items.get(position);

        float oneDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.displayMetrics);
        // For example, oneDp 3.0 over activity.density 1.5 gives dpUnit 2 and a 132 px row; a
        // ratio below 1 truncates to 0 and collapses every size.
        dpUnit = (int) (oneDp/ activity.density);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT ,dpUnit * 66);
        holder.rowFrame.setLayoutParams(frameLayoutParams);
        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the row body closes an open swipe.
                holder.swipeLayout.close();
            }
        });
        // Unlike the reload and delete buttons, the row icons come from the activity's common
        // folder path.
        Bitmap deleteIconBitmap = DensityImageLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/edit_icon_minus.png").getAbsolutePath());
        // The getScrollY value scales icons and text; at exactly 1.0 no scaled copy is made.
        if (activity.getScrollY() != 1.0f) {
            deleteIconBitmap = CommonMethod.scaleBitmap(deleteIconBitmap, deleteIconBitmap.getWidth() * activity.getScrollY(), deleteIconBitmap.getHeight() * activity.getScrollY());
        }
        holder.minusIcon.setImageBitmap(deleteIconBitmap);
        frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT ,FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        frameLayoutParams.leftMargin = dpUnit * 10;
        holder.minusIcon.setLayoutParams(frameLayoutParams);
        holder.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the minus icon opens the swipe to show the buttons.
                holder.swipeLayout.open();
            }
        });

        frameLayoutParams = new FrameLayout.LayoutParams(
                (int)(activity.getZoomLevel() * 0.75), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The text starts past the minus icon: for example, dpUnit 2 and a 48 px icon give 52 + 48
        // = 100 px.
        frameLayoutParams.leftMargin = dpUnit * 26 + deleteIconBitmap.getWidth();
        holder.textFrame.setLayoutParams(frameLayoutParams);
        holder.shopNameText.setTextSize(12f * activity.getScrollY());
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(shop.getShopName());
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));
        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT ,FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.shopNameText.setLayoutParams(frameLayoutParams);

        Bitmap handleIconBitmap = DensityImageLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/edit_icon_change.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            handleIconBitmap = CommonMethod.scaleBitmap(handleIconBitmap, handleIconBitmap.getWidth() * activity.getScrollY(), handleIconBitmap.getHeight() * activity.getScrollY());
        }
        holder.handleIcon.setImageBitmap(handleIconBitmap);

        frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT ,FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL ;
        frameLayoutParams.rightMargin = dpUnit * 10;
        frameLayoutParams.leftMargin = dpUnit * 10;
        holder.handleIcon.setLayoutParams(frameLayoutParams);
        holder.handleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                    // A press on the handle starts a drag straight away through the callback.
                    dragStarter.onHolderAction(holder);
                }
                // Returning false leaves the touch unconsumed, so the view's normal handling goes
                // on.
                return false;
            }
        });

        frameLayoutParams = new FrameLayout.LayoutParams(
                dpUnit * 150 ,FrameLayout.LayoutParams.MATCH_PARENT);
        holder.buttonLayout.setLayoutParams(frameLayoutParams);

        // Uses the context from onCreateViewHolder, which always runs before a holder is bound.
        final AppPreferences pref = AppPreferences.getInstance(context);

        final Bitmap reloadBitmap = DensityImageLoader.loadBitmap(new File(pref.getUrlCommon() + "omiseapp/edit_btn_reload.png").getAbsolutePath());
        // reloadBitmap keeps the loaded image; only this second reference is replaced by a scaled
        // copy when the factor is not 1.0.
        Bitmap reloadScaleBitmap = reloadBitmap;
        if (activity.getScrollY() != 1.0f) {
            reloadScaleBitmap = CommonMethod.scaleBitmap(reloadScaleBitmap, reloadScaleBitmap.getWidth() * activity.getScrollY(), reloadScaleBitmap.getHeight() * activity.getScrollY());
        }
        // The button image is drawn as the frame's background, so it is stretched to the frame's
        // size.
        holder.reloadFrame.setBackground(new BitmapDrawable(context.getResources(), reloadScaleBitmap));
        holder.reloadFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The language for this shop's app id is cleared and forceReload is set before
                // the event fires, so the app for this shop is loaded fresh rather than from its
                // previous state.
                AppPreferences.getInstance(activity).setLanguage(String.valueOf(shop.getAppId()),"");
                activity.forceReload = true;
                Bundle bundle = new Bundle();
                // The load event carries the app id under the SHOP_ID key, not the shop code.
                bundle.putInt("SHOP_ID", shop.getAppId());
                activity.onAppEvent("ShopAppleCarAdapter","load_app_omise", bundle);
            }
        });

        final Bitmap deleteBitmap = DensityImageLoader.loadBitmap(new File(pref.getUrlCommon() + "omiseapp/edit_btn_delete.png").getAbsolutePath());
        // Same pattern as the reload image: the loaded bitmap is kept, and a scaled copy is made
        // only when the factor is not 1.0.
        Bitmap deleteScaleBitmap = deleteBitmap;
        if (activity.getScrollY() != 1.0f) {
            deleteScaleBitmap = CommonMethod.scaleBitmap(deleteScaleBitmap, deleteScaleBitmap.getWidth() * activity.getScrollY(), deleteScaleBitmap.getHeight() * activity.getScrollY());
        }
        holder.deleteFrame.setBackground(new BitmapDrawable(context.getResources(), deleteScaleBitmap));
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When another shop code still uses this app id, the row is removed at once with
                // no confirmation; the dialog below shows for the last entry of an app id.
                if(hasDuplicate(shop.getShopCode(),shop.getAppId())){
                    // The stored entry is removed by shop code and app id before the row, then the
                    // list is saved, so the saved list no longer holds the removed record.
                    activity.removeStoredEntryById(String.valueOf(shop.getShopCode()), String.valueOf(shop.getAppId()));
                    // The position is read when the button is clicked, because the bound position
                    // can be stale after drags or removals.
                    removeItem(holder.getAdapterPosition());
                    activity.cartManager2.saveList(items);
                } else {
                    // The member number stored under the app id is looked up for the confirmation
                    // message.
                    String userId = AppPreferences.getInstance(context).getUserId(String.valueOf(shop.getAppId()));

                    String deleteTitle = context.getResources().getString(R.string.dialog_confirm_title);
                    String deleteMsg = context.getResources().getString(R.string.app_delete_attention) + "\nAPP :" + shop.getShopName() + "\nモバイル会員番号 :" + userId;
                    String deleteYes = context.getResources().getString(R.string.dialog_button_yes);
                    String deleteCancel = context.getResources().getString(R.string.dialog_button_cancel);

                    AlertDialog adb = new AlertDialog.Builder(context)
                            .setTitle(deleteTitle)
                            .setMessage(deleteMsg)
                            .setPositiveButton(deleteYes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    activity.removeStoredEntryById(String.valueOf(shop.getShopCode()), String.valueOf(shop.getAppId()));
                                    removeItem(holder.getAdapterPosition());
                                    // Same order as the duplicate branch: stored entry, then row,
                                    // then save of the shortened list.
                                    activity.cartManager2.saveList(items);
                                }
                            })
                            .setNegativeButton(deleteCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                    // Set after show(): only the Yes and Cancel buttons can close the dialog.
                    adb.setCancelable(false);
                    // The message view exists only after show(), so the centring has to come after
                    // it.
                    TextView textView = (TextView) adb.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                }
            }
        });
        // The label is emptied, so the delete button shows only its background image.
        holder.deleteText.setText("");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(12f * activity.getScrollY());
        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT ,FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(frameLayoutParams);

        // One-pixel grey divider at the bottom of the row.
        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT ,1);
        frameLayoutParams.gravity = Gravity.BOTTOM;
        holder.dividerLine.setLayoutParams(frameLayoutParams);
        holder.dividerLine.setBackgroundColor(Color.rgb(184, 184, 184));
        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT ,FrameLayout.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(frameLayoutParams);
        // Runs last, after all child layouts are set, and hands the row view and its position to
        // the inherited itemManager.
        itemManager.bindView(holder.itemView, position);
    }

    @Override
    public ShopReloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_shop_edit, parent, false);
        view.setBackgroundColor(Color.WHITE);
        // The context and activity used by later binds and click handlers are taken from the
        // parent view here.
        context =  parent.getContext();
        activity = (RootActivityImpl)context;
        return new ShopReloadViewHolder(view);
    }

    public static class ShopReloadViewHolder extends RecyclerView.ViewHolder implements RowActionListener {
        public final FrameLayout rowFrame;
        public final LinearLayout buttonLayout;
        /**
         * This frame is the reload button; its background image and click handler are set on each
         * bind.
         */
        public final FrameLayout reloadFrame;
        public final ImageView minusIcon;
        public final ImageView handleIcon;
        public final TextView shopNameText;
        public final TextView deleteText;
        public final FrameLayout deleteFrame;
        public final FrameLayout dividerLine;
        public final FrameLayout textFrame;
        public final SwipeLayout swipeLayout;

        public ShopReloadViewHolder(View view) {
            super(view);
            swipeLayout = view.findViewById(R.id.swipe_layout);
            rowFrame =  view.findViewById(R.id.frame_row_edit_shop);
            buttonLayout = view.findViewById(R.id.liner_button);
            reloadFrame = view.findViewById(R.id.frame_reload);
            deleteFrame = view.findViewById(R.id.frame_delete);
            deleteText = view.findViewById(R.id.text_delete);
            minusIcon = view.findViewById(R.id.img_icon_minus);
            textFrame = view.findViewById(R.id.frame_text);
            shopNameText = view.findViewById(R.id.text_shop_name);
            handleIcon = view.findViewById(R.id.handle);
            dividerLine = view.findViewById(R.id.line);
        }

        @Override
        public void onPrimaryAction() {
            // Clears the row background to transparent, replacing the white set at inflation.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onSecondaryAction() {
            // Paints the whole row light grey; onPrimaryAction undoes this.
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }
}
