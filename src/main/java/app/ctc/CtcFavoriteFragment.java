/*
 * Shows a scrolling list of shops taken from the activity's shared reserve list, each row with a
 * name, an image and a button that opens a web page. onCreate reads the arguments and shows a
 * loading dialog. onCreateView inflates the container once and starts run() on a background
 * thread, which waits 400 ms and then posts addListViews to the main thread. addListViews adds a
 * title image, a divider and a ListView backed by ShopAdapter, then the loading dialog is hidden.
 * The adapter requests remote shop images and routes each one back to its row through view tags,
 * while isAd picks which extension value, button image and footer item are used.
 */
package app.ctc;

import app.model.ReserveParser2;
import app.model.ShopCategoryData;

import app.api.PalletImageCallbacks;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Implements Runnable so the fragment itself is the body of the loader thread started in
 * onCreateView.
 */
public class CtcFavoriteFragment extends AbstractCommonFragment implements Runnable{
	private LinearLayout container;
	private Resources resources;
	/**
	 * Set from the "memberToShop" argument; on each resume it picks the footer navigation, hides
	 * or shows the fragment, and is copied into the activity by applyMemberFlag.
	 */
	public boolean memberToShop;
    private ShopAdapter adapter;
    private RootActivityImpl activity;
	private ListView listView;
	/**
	 * Rows built in addListViews and shared by the adapter's getCount, getView and onImageLoaded.
	 */
	private ArrayList<ShopItem> shopItems;
	ArrayList<Object> cachedObjects;

	/**
	 * True between onPause and the next onStart.
	 */
	boolean paused = false;
	/**
	 * Set from the "isAD" argument; chooses "extension1" over "extension2", the chirashi button
	 * images over the news ones, and the "AD," footer item.
	 */
	boolean isAd = false;
	private int retryCount = 0;
	private boolean active = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logTag = "CTCFavoriteFragment";

		// メンバーズへ
		Bundle fromBundle = this.getArguments();
		// A missing key leaves the field at its default of false.
		if (fromBundle.containsKey("memberToShop")) {
			memberToShop = fromBundle.getBoolean("memberToShop");
		}

		if(fromBundle.containsKey("isAD")) {
			isAd = fromBundle.getBoolean("isAD");
		}

		activity = (RootActivityImpl) getActivity();

		activity.isCtcPageShown = true;
		activity.clearPendingFlag();

		resources = getActivity().getResources();

		// The dialog stays up until the task posted from run() has built the list.
		activity.showLoadingDialog(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When the view is recreated, the existing container is reused. It is first detached from
		// its old parent, because a view can have only one parent. Returning early also keeps a
		// second loader thread from being started.
		if (this.container != null) {
			ViewGroup vg = (ViewGroup) this.container.getParent();
			if (vg != null) {
				vg.removeView(this.container);
			}
			return this.container;
		}

        // The layout and the loader thread are built here, on a fresh start and also after a
        // restore with saved state.
        if (this.container == null) {
            this.container = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctcfavorite, null);
            this.container.setBackgroundColor(Color.rgb(242, 240, 235));

		    // Runs run() below off the main thread. That method posts the list construction back
		    // to the main looper.
		    new Thread(this).start();
        }

        return this.container;
	}

	int selectedIndex = 0;
	int scrollOffset = 0;
	/**
	 * Must run on the main thread, because it creates and adds views. It is reached only through
	 * the Runnable posted from run().
	 */
	private void addListViews() {
		try {
			ImageView imageView = null;

			imageView = new ImageView(getActivity());

			// The asset folder is "coopdeli/" when isCtcApp is set and "shop/" otherwise, under
			// the common URL path; the same choice recurs for every image below.
			File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"shop/favorite_list_title.png");
			if (activity.isCtcApp) {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"coopdeli/favorite_list_title.png");
			}
			Bitmap bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());

			// getScrollY acts as a scale factor for the images. For example, 1.5 turns a 200x40
			// bitmap into 300x60, and the layout params below then take that scaled size.
			float scroll_y = activity.getScrollY();
			// 拡大or縮小が必要な場合
			if (scroll_y != 1.0f) {
				// A null bitmap makes getWidth throw NullPointerException. The catch at the end
				// logs it, and the list is then not added.
				bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scroll_y, bitmap.getHeight() * scroll_y);
			}

			LinearLayout.LayoutParams lparamm = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
			lparamm.gravity = Gravity.TOP;
			imageView.setLayoutParams(lparamm);
			imageView.setImageBitmap(bitmap);

			container.addView(imageView);

			// 線表示
			View verticalLine = new View(getActivity());

			verticalLine.setBackgroundColor(Color.rgb(226, 226, 226));
			// A full-width line one pixel high.
			LinearLayout.LayoutParams lparamVLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			verticalLine.setLayoutParams(lparamVLine);
			container.addView(verticalLine);

			listView = new ListView(getActivity());

			// Only a change of scroll state triggers a redraw; the onScroll callback does nothing.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
		            // スクロール状態が変化した時に呼び出される
					view.invalidate();
			    }

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		            // スクロールが行われた時に呼び出される
		            // 引数の「firstVisibleItem」はスクロールした時の一番上にあるView
		            // 引数の「visibleItemCount」は画面に表示されているViewの数
		            // 引数の「totalItemCount」には総Viewの数
				}

			});
			listView.setDivider(new ColorDrawable(Color.rgb(226, 226, 226)));
			listView.setDividerHeight(1);
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			listView.setLayoutParams(lparam);

            shopItems = new ArrayList<ShopItem>();

            List<ReserveParser2.ReserveItem> items = RootActivityImpl.adList.getReserves();
            // Walks the reserves from last to first, so the newest entry is at the top. The tag is
            // the 1-based original index: with three reserves, the rows get tags "3", "2", "1".
            for (int cnt1 = items.size() - 1; cnt1 >= 0; cnt1--) {

                ReserveParser2.ReserveItem reserve = (ReserveParser2.ReserveItem) RootActivityImpl.adList.getReserves().get(cnt1);

                ShopCategoryData shopCategoryData = RootActivityImpl.appShops.findShop(reserve.getShopsId());
				ShopItem shopItem = new ShopItem();
                // This per-item extension decides the button's visibility only when a row view is
                // first inflated; getView recomputes it on every bind.
                if (isAd) {
                    shopItem.extension = RootActivityImpl.appShops.getExtensionValue(reserve.getShopsId(), "extension1");
                } else {
                    shopItem.extension = RootActivityImpl.appShops.getExtensionValue(reserve.getShopsId(), "extension2");
                }
                shopItem.shop = shopCategoryData;
                shopItem.tag = String.valueOf(cnt1 + 1);

                shopItems.add(shopItem);
			}

			adapter = new ShopAdapter(getActivity(), 0, shopItems);

			listView.setAdapter(adapter);

			LinearLayout.LayoutParams lparamls = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The bottom margin equals the footer height so the last rows are not hidden behind
			// the footer.
			lparamls.setMargins(0, 0, 0, (int)activity.mainFragment.getFooterHeight());
			listView.setLayoutParams(lparamls);
			container.addView(listView);

		} catch (NullPointerException ne) {
			Log.e(logTag, ne.toString());
		}
	}

	@Override
	public void onDestroy() {

		if(cachedObjects != null) {
			cachedObjects = null;
		}

		if(container != null) {

			// A later onCreateView on this instance would then inflate a new layout and start
			// another loader thread.
			container = null;
		}

		System.gc();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (activity != null) {
			activity.clearPendingFlag();
			applyMemberFlag();
			NavigationFragment footer = activity.fragmentV2;
			if (footer != null) {

				// A leftPosition of zero or more overrides the left slot (slot 0). Otherwise
				// memberToShop picks left icon 1 or 0.
				if(this.leftPosition >= 0) {
					footer.setNavIcon(this.leftPosition, 0);
					footer.setNavClickListener(this.leftPosition, 0);
				} else if (memberToShop) {

					footer.setLeftNavIcon(1);
					footer.setLeftClickListener(1);

				} else {

					footer.setLeftNavIcon(0);
					footer.setLeftClickListener(0);
				}

				// A negative rightPosition combined with memberToShop leaves the right slot
				// unchanged.
				if(this.rightPosition >=0) {
					footer.setNavIcon(this.rightPosition, 1);
					footer.setNavClickListener(this.rightPosition, 1);

				} else if(!memberToShop) {
					footer.setRightNavIcon(2);
					footer.setRightClickListener(2);
				}
			}

			// In the member flow the fragment is hidden. Otherwise the footer item "AD," or
			// "SHOPNEWS," is selected, but only when mainFragment exists.
			if (memberToShop) {
				activity.setFragmentVisible(false);
			} else {
				if ((activity.mainFragment != null)) {
					activity.selectFooterItem(isAd ?"AD," : "SHOPNEWS,", null);
					activity.setFragmentVisible(true);
                }
            }

		}
	}

	/*============================================================================*/
	/* onStart */
	/*============================================================================*/
	@Override
	public void onStart() {
		super.onStart();

		paused = false;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(400);

			// Views may only be touched on the main thread, so the work is posted to the main
			// looper's Handler.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				public void run() {


					addListViews();
					activity.showLoadingDialog(false);
					if( (activity != null) && (activity.fragmentV2 != null) ){

						// The background task starts only when the activity has a fragmentV2
						// footer.
						activity.startBackgroundTask(true);
					}
				}
			});
		} catch (Exception e) {
		}

	}

	/**
	 * Row model. image is the row's ImageView, assigned in getView, and tag is the 1-based reserve
	 * index used to match that view.
	 */
	public class ShopItem {

		private String tag;
		private ImageView image;
		private String extension;
		private ShopCategoryData shop;

	}

	/**
	 * Binds ShopItem rows to the ctc_layout view and receives images loaded asynchronously through
	 * the ImageLoadListener callback.
	 */
	public class ShopAdapter extends ArrayAdapter<ShopItem> implements PalletImageCallbacks.ImageLoadListener {
		private LayoutInflater inflater;
		private PalletImageCallbacks imageLoader;

		public ShopAdapter(Context context, int textViewId, List<ShopItem> item) {
			super(context, textViewId, item);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Loaded images come back through onImageLoaded on this adapter.
			imageLoader = new PalletImageCallbacks(getActivity());
			imageLoader.setListener(this);
		}

		@Override
		public void onImageLoaded(Bitmap image, String id) {

			if(image != null) {

				for(ShopItem item : shopItems) {

					if(item.image != null && item.tag.equals(item.image.getTag())&&item.shop.getImageId().equals(id)) {
						item.image.setImageBitmap(image);
						break;
					}
				}
			}
		}

		@Override
		public int getCount() {

			// Counts shopItems directly rather than the adapter's own copy.
			return shopItems.size();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
            final ShopItem item = (ShopItem)this.getItem(position);
            // Styling, placeholders and button layout happen only on inflation. Recycled views
            // skip this block and keep their earlier setup.
            if (null == view) {
                view = inflater.inflate(R.layout.ctc_layout, null);

                int fontPixel = 10;
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                        fontPixel, resources.getDisplayMetrics());
                // Converts dp to pixels. At density 2.0, the 20 dp vertical margin becomes 40 px
                // and the 10 dp side margin becomes 20 px.
                int lineMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20.0f,
                        resources.getDisplayMetrics());
                int rightMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10.0f,
                        resources.getDisplayMetrics());

                try {
					TextView textView = (TextView) view.findViewById(R.id.ctc_shop_name);

					// setTextSize uses sp by default, so a scale of 1.5 gives 19.5 sp.
					textView.setTextSize(13 * activity.getScrollY());
					textView.setTypeface(null,  Typeface.BOLD);
					textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					textView.setTextColor(Color.parseColor("#3F3F3F"));

					// The divider image is read from getUrlCommonCommon, while the other row
					// images use getUrlCommon.
					File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"shop/favorite_list_line.png");
					if (activity.isCtcApp) {
						file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"coopdeli/favorite_list_line.png");
					}
					Bitmap lineBitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
					float scroll_y = activity.getScrollY();
					// 拡大or縮小が必要な場合
					if (scroll_y != 1.0f) {
						lineBitmap = CommonMethod.scaleBitmap(lineBitmap, lineBitmap.getWidth() * scroll_y, lineBitmap.getHeight() * scroll_y);
					}
					ImageView itemLine = (ImageView) view.findViewById(R.id.ctc_dot_image);
					itemLine.setImageBitmap(lineBitmap);

					ImageView imageView = null;
					imageView = (ImageView) view.findViewById(R.id.ctc_shop_image);

					file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"shop/favorite_list_noimg.png");
					if (activity.isCtcApp) {
						file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"coopdeli/favorite_list_noimg.png");
					}
					Bitmap bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
					scroll_y = activity.getScrollY();
					// 拡大or縮小が必要な場合
					if (scroll_y != 1.0f) {
						bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scroll_y, bitmap.getHeight() * scroll_y);
					}
					item.image = imageView;
					imageView.setImageBitmap(bitmap);


                    Button button = (Button) view.findViewById(R.id.ctc_shop_button);
					file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"shop/favorite_list_btn_news.png");
					if (activity.isCtcApp) {
						file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"coopdeli/favorite_list_btn_news.png");
					}
					// For ads, the chirashi image replaces the news button image chosen just
					// above.
					if (isAd) {
						file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"shop/favorite_list_btn_chirashi.png");
						if (activity.isCtcApp) {
							file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"coopdeli/favorite_list_btn_chirashi.png");
						}
					}

					bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
					scroll_y = activity.getScrollY();
					// 拡大or縮小が必要な場合
					if (scroll_y != 1.0f) {
						bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scroll_y, bitmap.getHeight() * scroll_y);
					}
					BitmapDrawable bmpdrawable = new BitmapDrawable(getResources(), bitmap);



					button.setText("");
					button.setBackground(bmpdrawable);

					// The button is sized to the scaled bitmap, with the dp margins computed
					// above.
					LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
					lparam.topMargin = lineMargin;
					lparam.leftMargin = rightMargin;
					lparam.rightMargin = rightMargin;
					lparam.bottomMargin = lineMargin;
					button.setLayoutParams(lparam);

                    if (item.extension != null && item.extension.length() > 0) {
						button.setVisibility(View.VISIBLE);
                    } else {
						button.setVisibility(View.INVISIBLE);
                    }

				} catch (NullPointerException ne) {
					Log.e(logTag, ne.toString());
				}
            }

					TextView textView = null;
					Button button = null;
					textView = (TextView) view.findViewById(R.id.ctc_shop_name);
					button = (Button) view.findViewById(R.id.ctc_shop_button);

            // Binding runs for both new and recycled views. When shop is null, the name, image and
            // button are left as they are.
            if(item.shop != null) {

                    textView.setText(item.shop.getShopName());

					// 店舗画像の店舗名にタグをセット
					item.image = (ImageView) view.findViewById(R.id.ctc_shop_image);
					item.image.setTag(item.tag);

					// A positive image id requests a remote image keyed by that id, and the result
					// arrives in onImageLoaded. A zero or negative id shows the local no-image
					// placeholder instead.
					if( Integer.valueOf(item.shop.getImageId()).intValue() > 0 ) {
						imageLoader.requestImage(getActivity(), item.shop.getImageId(), item.shop.getImageId());
					} else{
						File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"shop/favorite_list_noimg.png");
						if (activity.isCtcApp) {
							file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"coopdeli/favorite_list_noimg.png");
						}
						Bitmap bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
						if (bitmap != null) {
							float scroll_y = activity.getScrollY();
							// 拡大or縮小が必要な場合
							if (scroll_y != 1.0f) {
								bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scroll_y, bitmap.getHeight() * scroll_y);
							}

							item.image.setImageBitmap(bitmap);
						}
					}

					ShopCategoryData data = item.shop;
					// Visibility is reset on every bind because recycled views carry the state of
					// their previous row.
					String extension = data.getExtensionValue(data.getId(), "extension1");
					if (!isAd) {
						// チラシ以外の場合は、拡張情報2
						extension = data.getExtensionValue(data.getId(), "extension2");
					}

                    if (extension != null && extension.length() > 0) {
						button.setVisibility(View.VISIBLE);
                    } else {
						button.setVisibility(View.INVISIBLE);
                    }

					// The URL is read at click time, using the same isAd choice of extension, and
					// passed to the "move_web" destination with ACCESS set to "1".
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							ShopCategoryData data = item.shop;
							String url = data.getExtensionValue(data.getId(), "extension1");
							if (!isAd) {
								// チラシ以外の場合は、拡張情報2
								url = data.getExtensionValue(data.getId(), "extension2");
							}

                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", url);
                            bundle.putString("ACCESS", "1");

							navigator.navigateTo(logTag, "move_web", bundle);
						}
					});

			}
			return view;
		}
	}
	
	/**
	 * Called from onResume, so the activity flag follows memberToShop each time the fragment
	 * returns.
	 */
	public void applyMemberFlag() {
		// isCtcShopChosen mirrors memberToShop on every resume.
		activity.isCtcShopChosen = memberToShop ? true : false;
	}

}
