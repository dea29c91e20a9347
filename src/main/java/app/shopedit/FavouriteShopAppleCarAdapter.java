/*
 * Binds each shop row through the parent adapter, first pointing the activity at the container
 * app's directories and language, then recolouring the shop code and distance text.
 */
package app.shopedit;

import app.model.AppConfig;
import app.model.OmiseShopRecord;
import app.util.AppPreferences;

import android.graphics.Color;
import android.view.ViewGroup;

import java.util.List;

public class FavouriteShopAppleCarAdapter extends FavouriteShopAdapter2 {

	public FavouriteShopAppleCarAdapter(List<OmiseShopRecord> shops) {
		super(shops);
	}

	@Override
	public void onBindViewHolder(ShopViewHolder viewHolder, int i) {

		String appId = AppConfig.getInstance().getContainerAppId();
		// This is repeated on every bind, ahead of the parent's binding, so it reflects the
		// language setting at that moment.
		activity.setupDirectories(appId, AppPreferences.getInstance(context).getLanguage(appId));
		super.onBindViewHolder(viewHolder, i);

		// Runs after the parent bind, so these colours replace any the parent applied.
		setTextColors(viewHolder);
	}

	@Override
	public ShopViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return super.onCreateViewHolder(viewGroup, i);
	}

	public void setTextColors(ShopViewHolder viewHolder) {
		viewHolder.textShopCode.setTextColor(Color.rgb(34, 34, 34));
		//距離
		viewHolder.textDistance.setTextColor(Color.rgb(219, 0, 10));
	}
}
