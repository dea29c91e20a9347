/*
 * Shows a list of shop app entries as rows on an edit screen: each row has a minus icon, the app
 * name, a drag handle and a red delete panel that a swipe reveals. The items list is shared with
 * the caller by reference. Dragging swaps entries in place and reports the whole list through
 * onItemMove. A confirmed delete removes the stored entry through the activity, drops the row, and
 * passes the list to the activity's editShopFragment. Every bind recomputes all sizes from a dp
 * unit, the activity's getScrollY factor and its getZoomLevel width.
 */
package app.shopedit;

import app.callback.HolderCallback;
import app.callback.TagListCallback;
import app.model.ShopAppInfoParser;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import app.swipe.SwipeRecyclerAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class ShopEditAdapter extends SwipeRecyclerAdapter<ShopEditAdapter.ShopEditViewHolder> implements ItemChangeListener {
    /**
     * Backing list, changed in place by swaps and removals; the same object goes to the callbacks,
     * so they always see the current order.
     */
    List<ShopAppInfoParser> items;
    private HolderCallback dragStarter;
    private TagListCallback onItemMove;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    /**
     * Pixels per layout unit, recomputed on every bind and truncated to an int; every margin, row
     * height and panel width here is a multiple of it.
     */
    int dpUnit;
    /**
     * Not set by the constructor; onCreateViewHolder assigns it, so the delete dialog and its
     * string lookups depend on at least one row having been created.
     */
    Context context;

    @Override
    public int getSwipeLayoutId(int position) {
        return R.id.swipe_layout;
    }

    public ShopEditAdapter(List<ShopAppInfoParser> items, Context context, HolderCallback dragStarter, TagListCallback onItemMove) {
        this.items = items;
        this.dragStarter = dragStarter;
        this.onItemMove = onItemMove;

        // The context must be a RootActivityImpl or this cast throws ClassCastException;
        // onCreateViewHolder later replaces this reference with the parent view's context.
        this.activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public void onItemRemoved(int position) {
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Swaps only the two positions. During a drag the moves arrive one step at a time, so a
        // swap of neighbours is the same as a move; for example, from 2 to 3 exchanges entries 2
        // and 3.
        Collections.swap(items, fromPosition, toPosition);
        // The list is reported before the view is notified, so the listener gets the new order
        // even if the redraw comes later.
        onItemMove.onTagsLoaded(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position onward so that their click handlers and swipe
        // state pick up their shifted positions.
        notifyItemRangeChanged(position, items.size());
    }

    @Override
    public void onBindViewHolder(ShopEditViewHolder holder, int position) {
        final ShopAppInfoParser shop = items.get(position);

        float oneDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.displayMetrics);
        // For example, oneDp 3.0 and activity.density 1.5 give dpUnit 2, and the row below becomes
        // 132 px high; a ratio below 1 truncates to 0 and collapses every size.
        dpUnit = (int) (oneDp/ activity.density);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT ,dpUnit * 66);
        holder.rowFrame.setLayoutParams(frameLayoutParams);
        // A tap on the row body closes an open swipe rather than selecting the row.
        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.close();
            }
        });
        // The icon is read from a file under the preferences' common folder on every bind, not
        // from app resources.
        Bitmap deleteIconBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_minus.png").getAbsolutePath());
        // The getScrollY value is the size factor for icons and text; at exactly 1.0 the bitmap is
        // used unscaled.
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
                // A tap on the minus icon opens the swipe, the same as swiping by hand, to reveal
                // the delete panel.
                holder.swipeLayout.open();
            }
        });

        frameLayoutParams = new FrameLayout.LayoutParams(
                (int)(activity.getZoomLevel() * 0.75), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Places the text just past the minus icon: for example, dpUnit 2 and an icon 48 px wide
        // give 52 + 48 = 100 px, which is the icon's 20 px margin plus a 32 px gap.
        frameLayoutParams.leftMargin = dpUnit * 26 + deleteIconBitmap.getWidth();
        holder.textFrame.setLayoutParams(frameLayoutParams);

        holder.shopNameText.setTextSize(12f * activity.getScrollY());
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(shop.getAppName());
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));
        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT ,FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.shopNameText.setLayoutParams(frameLayoutParams);

        Bitmap handleIconBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_change.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            handleIconBitmap = CommonMethod.scaleBitmap(handleIconBitmap, handleIconBitmap.getWidth() * activity.getScrollY(), handleIconBitmap.getHeight() * activity.getScrollY());
        }
        holder.handleIcon.setImageBitmap(handleIconBitmap);

        frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT ,FrameLayout.LayoutParams.WRAP_CONTENT);
        // The handle sits at the right edge of the row, vertically centred.
        frameLayoutParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL ;
        frameLayoutParams.rightMargin = dpUnit * 10;
        frameLayoutParams.leftMargin = dpUnit * 10;
        holder.handleIcon.setLayoutParams(frameLayoutParams);
        holder.handleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                    // A press on the handle starts a drag through the callback straight away,
                    // without waiting for a long press.
                    dragStarter.onHolderAction(holder);
                }
                // Returning false leaves the event unconsumed, so normal touch handling goes on
                // after the drag request.
                return false;
            }
        });

        frameLayoutParams = new FrameLayout.LayoutParams(
                dpUnit * 70 ,FrameLayout.LayoutParams.MATCH_PARENT);
        holder.deleteFrame.setLayoutParams(frameLayoutParams);
        // The 70-unit panel behind the swipe is the delete target.
        holder.deleteFrame.setBackgroundColor(Color.rgb(233, 101, 87));
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Looks up the member number stored under the app id so that the confirmation
                // message can show it with the app name.
                String userId = AppPreferences.getInstance(context).getUserId(String.valueOf(shop.getAppId()));

                String deleteTitle = context.getResources().getString(R.string.dialog_confirm_title);
                String deleteMsg = context.getResources().getString(R.string.app_delete_attention) + "\nAPP :" + shop.getAppName() +"\nモバイル会員番号 :" + userId;
                String deleteYes = context.getResources().getString(R.string.dialog_button_yes);
                String deleteCancel = context.getResources().getString(R.string.dialog_button_cancel);

                AlertDialog adb = new AlertDialog.Builder(context)
                        .setTitle(deleteTitle)
                        .setMessage(deleteMsg)
                        .setPositiveButton(deleteYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The stored entry is removed by shop code and app id before the
                                // row is dropped, so the persisted data and the list change
                                // together.
                                activity.removeStoredItemAndSave(shop.getShopCode(), String.valueOf(shop.getAppId()));
                                // Reads the position when the button is clicked, because the bound
                                // position may be stale after drags or earlier removals.
                                removeItem(holder.getAdapterPosition());
                                activity.editShopFragment.updateItems(items);
                            }
                        })
                        .setNegativeButton(deleteCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                // Set after show(): back presses and outside touches no longer dismiss the dialog,
                // so it closes only through its two buttons.
                adb.setCancelable(false);
                // The message view exists only once the dialog is shown, which is why this lookup
                // comes after show().
                TextView textView = (TextView) adb.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
        });
        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(12f * activity.getScrollY());
        frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT ,FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(frameLayoutParams);

        // One-pixel grey line along the bottom edge of the row.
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
    public ShopEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_shop_edit, parent, false);
        view.setBackgroundColor(Color.WHITE);
        // The adapter's context and activity are taken from the parent view here and kept for
        // later binds and click handlers.
        context =  parent.getContext();
        activity = (RootActivityImpl)context;
        return new ShopEditViewHolder(view);
    }

    public static class ShopEditViewHolder extends RecyclerView.ViewHolder implements RowActionListener {
        public final FrameLayout rowFrame;
        public final ImageView minusIcon;
        public final ImageView handleIcon;
        public final TextView shopNameText;
        public final TextView deleteText;
        public final FrameLayout dividerLine;
        public final FrameLayout textFrame;
        public final FrameLayout deleteFrame;
        public final SwipeLayout swipeLayout;

        public ShopEditViewHolder(View view) {
            super(view);
            swipeLayout = view.findViewById(R.id.swipe_layout);
            rowFrame =  view.findViewById(R.id.frame_row_edit_shop);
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
            // Clears the row background to transparent, replacing the white set when the row was
            // inflated.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onSecondaryAction() {
            // Paints the whole row light grey; onPrimaryAction undoes this.
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }
}
