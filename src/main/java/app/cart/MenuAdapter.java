/*
 * Builds the side menu's rows entirely in code, without layouts. getItemViewType turns each item's
 * kind into a view type, onCreateViewHolder builds a row for that type, with a 40-unit image slot
 * only for content rows, and onBindViewHolder fills in the colour, title and, for content rows,
 * the bitmap loaded from the item's url. Every size is a base number times the float from the
 * activity's getScrollY, read once per created row.
 */
package app.cart;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model.ShopListItem;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.RootActivityImpl;

/**
 * The area map's side menu: a category header row (white text on the category's colour) and
 * below it the category's spots (the spot's number image, then its name). Each row's background
 * colour is the item's id.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.RowHolder> {

    private final RootActivityImpl activity;
    private final List<ShopListItem> items;

    public MenuAdapter(RootActivityImpl activity, List<ShopListItem> items) {
        this.activity = activity;
        this.items = items;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        RowHolder(LinearLayout row, ImageView image, TextView title) {
            super(row);
            this.image = image;
            this.title = title;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each kind gets its own view type, so a header row is never recycled for a spot; both
        // this method and onCreateViewHolder use ordinal, so reordering ItemKind keeps them in
        // step.
        return items.get(position).getKind().ordinal();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every padding, size and text size below is this factor times a base number; with 2.0 the
        // row padding is 32 by 24 and the image 80 by 80.
        float scale = activity.getScrollY();
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) (16 * scale), (int) (12 * scale), (int) (16 * scale), (int) (12 * scale));
        // Stays null for every kind but CONTENT, and onBindViewHolder relies on that null to know
        // the row has no image.
        ImageView image = null;
        if (viewType == ShopListItem.ItemKind.CONTENT.ordinal()) {
            image = new ImageView(activity);
            row.addView(image, new LinearLayout.LayoutParams((int) (40 * scale), (int) (40 * scale)));
        }
        TextView title = new TextView(activity);
        title.setTextSize(14 * scale);
        title.setTextColor(viewType == ShopListItem.ItemKind.CATEGORY.ordinal() ? Color.WHITE : Color.rgb(51, 51, 51));
        // The gap between image and text exists only when there is an image, so header titles
        // start right at the row padding.
        title.setPadding(image != null ? (int) (12 * scale) : 0, 0, 0, 0);
        row.addView(title);
        return new RowHolder(row, image, title);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ShopListItem item = items.get(position);
        // setBackgroundColor reads the int as packed ARGB, so an id below 0x01000000 has zero
        // alpha; id 5, for example, leaves the row transparent.
        holder.itemView.setBackgroundColor(item.getId());
        holder.title.setText(item.getTitle());
        if (holder.image != null) {
            // Set on every bind, even when the load gives null, so a recycled row can't keep the
            // previous spot's image.
            holder.image.setImageBitmap(DensityImageLoader.loadBitmap(item.getUrl()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
