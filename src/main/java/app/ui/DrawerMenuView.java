/*
 * Builds a navigation drawer from a list of item code strings: a ListView of NavigationButton
 * rows, followed by a filler image view that covers the rest of the screen. buildView drives the
 * process. loadMenuItems assembles the codes from activity flags or the custom drawer JSON and
 * drops hidden ones, initFooterItems records the footer codes, filterMenuItems can drop repeated
 * destinations, and placeMemberItem moves the member entry. Each row's on/off images are then
 * captured into a DrawerItem for the DrawerAdapter. The adapter counts rows from menuItems but
 * reads items from its own list, so the two must stay the same length. refreshBadges loads badge
 * ids for the current member and redraws the rows.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ResourceListParser;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class DrawerMenuView extends LinearLayout {
	/**
	 * Cast to RootActivityImpl in the constructor, so this view can only be created from that
	 * activity.
	 */
	private Context context = null;

	private Resources resources;

	private ListView listView;

	/**
	 * Ordered item codes, one per drawer row. loadMenuItems rebuilds it, and filterMenuItems and
	 * placeMemberItem may replace it with a new list.
	 */
	private ArrayList<String> menuItems;

	/**
	 * Footer codes in fixed order (home, coupon, access, menu, setting); findFooterIndex returns
	 * positions 0 to 4 in this order.
	 */
	private ArrayList<String> footerItems;

	private RootActivityImpl activity = null;

	/**
	 * Set through the overridden setOnClickListener and attached to each row button when the row
	 * is first inflated, so it must be set before the list is shown.
	 */
	private OnClickListener clickListener;

	DrawerAdapter adapter;

	/**
	 * Cleared for non-guest activities; loadMenuItems uses it to pick between the full and the
	 * shorter menu variants.
	 */
	private boolean enabled = true;

	/**
	 * Stays null until refreshBadges runs; getView treats null as zero badges for every type.
	 */
	ResourceListParser badges = null;

	/**
	 * Per-row holder for the on/off images copied from a NavigationButton in buildView, plus the
	 * row button once the row is inflated.
	 */
	public class DrawerItem {
		private NavigationButton button;

		private Drawable imageOn;

		private Drawable imageOff;

		public void setImageOn(Drawable imageOn) {
			this.imageOn = imageOn;
		}

		public void setImageOff(Drawable imageOff) {
			this.imageOff = imageOff;
		}

	}

	public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

		private LayoutInflater inflater;


		public DrawerAdapter(Context context, int textViewResourceId,
				List<DrawerItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Counts from menuItems rather than the backing list, giving 0 before loadMenuItems has
		 * run.
		 */
		@Override
		public int getCount() {
			if (menuItems != null) {
				return menuItems.size();
			} else {
				return 0;
			}
		}

		/**
		 * Only a fresh row (convertView null) gets a new NavigationButton, configured and wired to
		 * the click listener. A recycled row keeps its tagged button, so bindItemImages must
		 * reconfigure that button for the new position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DrawerItem item = (DrawerItem) getItem(position);

			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.drawer_layout, null);

				FrameLayout frame = (FrameLayout) view.findViewById(R.id.drawer_cell_frame);

				item.button = new NavigationButton(context);
				item.button.setTag("NavigationButton");
				item.button.setId(position);
				frame.addView(item.button);

				int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.LEFT;
				item.button.setLayoutParams(params);

				bindNavigationItem(position, item.button);
				setItemClickListener(position, item.button);
			}

			// The tag lookup finds the button for fresh and recycled rows alike.
			NavigationButton button = (NavigationButton)view.findViewWithTag("NavigationButton");

			bindItemImages(position, button, item.imageOn, item.imageOff);


			// Only when the zoom level is exactly 480 is the row height forced to 41.666dp; other
			// zoom levels keep wrap-content.
			if (activity.getZoomLevel() == 480.0f) {
				int heightZoom944 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41.666f, resources.getDisplayMetrics());
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)button.getLayoutParams();
				params.height = heightZoom944;
				button.setLayoutParams(params);
			}


			// Badges are handled only when a non-empty badge key is stored for this app id;
			// otherwise the badge text view is left as inflated.
			boolean badgeNone = false;
			if (!AppPreferences.getInstance(this.getContext()).getBadgeKey(activity.appId).equals("")) {
				badgeNone = true;
			}
			if (badgeNone) {
				TextView tv = (TextView) view.findViewById(R.id.textView1);
				tv.bringToFront();
				tv.setTextColor(Color.WHITE);
				// Hidden first so that a recycled row never shows the previous row's badge; it is
				// shown again only for a non-zero count.
				tv.setVisibility(View.INVISIBLE);

				// The count is the number of ids for the button's badge type. Stamps always count
				// as 1 when any stamp ids exist, so they show "NEW".
				int badgeNum = 0;
				if (button.badgeType == NavigationButton.BadgeType.BADGE_NEWS && badges != null && badges.newsIds != null) {
					badgeNum = badges.newsIds.size();
				} else if (button.badgeType == NavigationButton.BadgeType.BADGE_TICKET && badges != null && badges.ticketIds != null) {
					badgeNum = badges.ticketIds.size();
				} else if (button.badgeType == NavigationButton.BadgeType.BADGE_TIMELINE && badges != null && badges
						.timelineIds != null) {
					badgeNum = badges.timelineIds.size();
				} else if (button.badgeType == NavigationButton.BadgeType.BADGE_STAMP && badges != null && badges.stampIds != null && badges.stampIds.size() > 0 && badges.stampIds.size() > 0) {
					badgeNum = 1;
				} else if (button.badgeType == NavigationButton.BadgeType.BADGE_COUPON && badges != null && badges.couponIds != null) {
					badgeNum = badges.couponIds.size();
				}
				// Both the 20dp right margin and the 12sp text size are scaled by the activity's
				// getScrollY() value.
				int badgeSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics()) * activity.getScrollY());
				tv.setTextSize(12 * activity.getScrollY());
				if (badgeNum == 0) {
					tv.setVisibility(View.INVISIBLE);
				} else {
					String number = "";
					// A count of 2 to 9 gets a fixed 21dp square, while other counts wrap their
					// content. For example, 5 shows "5" in the square, 1 shows "NEW", and 12 shows
					// "12" at wrap-content size.
					if (1 < badgeNum && badgeNum < 10) {
						int sizeSmall = (int) (TypedValue.applyDimension
                                (TypedValue.COMPLEX_UNIT_DIP, 21, resources
                                        .getDisplayMetrics() ) * activity.getScrollY());
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                                (sizeSmall, sizeSmall);
						params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
						params.rightMargin = badgeSize;
						tv.setLayoutParams(params);
						number = String.valueOf(badgeNum);
					} else {
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                                (ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
						params.rightMargin = badgeSize;
						tv.setLayoutParams(params);
						if (badgeNum == 1) {
							number = "NEW";
						} else {
							number = String.valueOf(badgeNum);
						}
					}
					tv.setText(number);
				}
				if (badgeNum != 0) {
					tv.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}
	}
	
	/**
	 * The constructor needs a RootActivityImpl as its context; any other context fails the cast.
	 */
	public DrawerMenuView(Context c) {
		super(c);
		context = c;
		activity = (RootActivityImpl) context;
		resources = context.getResources();
	    if (! activity.isGuest) {
            enabled = false;
        }
	}

	/**
	 * Moves the first code containing "MEMBER," to localeSettings.memberIndex. It returns early
	 * when the member index is disabled, equals 1 or is negative, or when no such code exists.
	 */
	private void placeMemberItem() {
		if (!RootActivityImpl.appSettings2.isMemberIndexEnabled()) {
			return;
		}
		if (RootActivityImpl.localeSettings.memberIndex == 1) {
			return;
		}
		if (RootActivityImpl.localeSettings.memberIndex < 0) {
			return;
		}
		String target = null;
		int i = 0;
		// The size is taken before the removal, so it counts the member item as well.
		int itemCount = menuItems.size();

		for (String itemCode : menuItems) {
			if (itemCode.contains("MEMBER,")) {
				target = itemCode;
				// The break is required: removing during the for-each and then going on to iterate
				// would throw ConcurrentModificationException.
				menuItems.remove(i);
				break;
			}
			i++;
		}

		if (target == null) {
			return;
		}

		int moveIndex = RootActivityImpl.localeSettings.memberIndex;

		// moveIndex : 移動先
		if (itemCount - 1 < moveIndex) {
			menuItems.add(target);
		} else {
			int index = 0;
			ArrayList<String> temp = new ArrayList<String>();
			// Rebuilds the full original length with the target placed at moveIndex. For example,
			// [A, MEMBER,, B, C] with index 3 gives [A, B, C, MEMBER,], and index 0 gives
			// [MEMBER,, A, B, C].
			for (int m = 0; m < itemCount; m++) {
				if ( m == moveIndex) {
					temp.add(target);
				} else {
					temp.add(menuItems.get(index));
					index++;
				}
			}

			if (menuItems != null && menuItems.size() > 0) {
				menuItems.clear();
				menuItems = null;
			}

			menuItems = new ArrayList<String>(temp);
		}
	}

	private void initFooterItems() {
		if (footerItems != null) {
			footerItems.clear();
			footerItems = null;
		}
		footerItems = new ArrayList<String>();
		footerItems.add(activity.footerHomeAct);
		footerItems.add(activity.footerCouponAct);
		footerItems.add(activity.footerAccessAct);
		footerItems.add(activity.footerMenuAct);
		footerItems.add(activity.footerSettingAct);
	}

	/**
	 * The position is not used. With no listener set, the button gets none.
	 */
	private void setItemClickListener(int i, NavigationButton button) {
		if (clickListener != null) {
			button.setOnClickListener(clickListener);
		}
	}

	private void bindNavigationItem(int position, NavigationButton button) {
		button.configure(menuItems.get(position), NavigationButton.NavigationStyle.NAVIGATION_DRAWER);
	}

	/**
	 * Reconfigures the button from the code at this position, then replaces its images with the
	 * ones captured in buildView.
	 */
	private void bindItemImages(int position, NavigationButton button, Drawable imageOn, Drawable imageOff) {
		button.configureFull(menuItems.get(position), NavigationButton.NavigationStyle.NAVIGATION_DRAWER, false);

		button.setImages(imageOn, imageOff);
	}

	/**
	 * Removes a trailing "true" flag (case-insensitive) but keeps the comma. For example,
	 * "X,y,true" becomes "X,y," while "X,y,false" and "X,y," are returned unchanged. Without a
	 * comma, the whole item is compared.
	 */
	private String stripTrueFlag(String item) {
		int comma = item.lastIndexOf(",");
		String flag = item.substring(comma + 1);
		if (flag.isEmpty()) {
			return item;
		} else if (flag.toLowerCase().equals("true")) {
			return item.substring(0, comma + 1);
		} else {
			return item;
		}
	}

	/**
	 * Keeps the first item of each move type and preserves order. Drawer-type items are dropped,
	 * and every MYPAGE item is kept.
	 */
	public void filterMenuItems() {
		ArrayList<String> temp = new ArrayList<String>();
		TreeSet<String> uniqRes = new TreeSet<String>();
		long navOnce = 0;
		long navTwice = 0;
		for (String itemCode : menuItems) {
			NavigationButton button = new NavigationButton(context);
			button.configure(itemCode, NavigationButton.NavigationStyle.NAVIGATION_DRAWER);

			if (button.moveType == NavigationButton.MoveType.MOVE_DRAWER) {
				continue;
			} else if (button.moveType == NavigationButton.MoveType.MOVE_MYPAGE) {
				temp.add(itemCode);
				continue;
			} else if (button.moveType.getValue() < 100) {
				// The bit is taken from the enum ordinal.
				long onceFlag = 1L << button.moveType.ordinal();
				if ((navOnce & onceFlag) == 0) {
					navOnce |= onceFlag;
					temp.add(itemCode);
				} else {
					// A repeated web item is still kept if its URL has not been seen. For example,
					// web items with URLs u1, u2, u1 keep the first two and drop the third.
					// uniqRes records URLs from every type below 100, not only web.
					if (button.moveType == NavigationButton.MoveType.MOVE_WEB) {
						if (! uniqRes.contains(button.linkUrl)) {
							temp.add(itemCode);
						}
					}
				}
				if (button.linkUrl != null && 0 < button.linkUrl.length()) {
					uniqRes.add(button.linkUrl);
				}
			} else {
				long twiceFlag = 1 << (button.moveType.getValue() - 100);
				if ((navTwice & twiceFlag) == 0) {
					navTwice |= twiceFlag;
					temp.add(itemCode);
				}
			}
		}

		if (menuItems != null && menuItems.size() > 0) {
			menuItems.clear();
			menuItems = null;
		}

		menuItems = new ArrayList<String>(temp);
	}

	/**
	 * The order matters: the menu codes must be loaded before filtering and member placement, and
	 * all three must finish before the DrawerItem list is built, because the adapter's count comes
	 * from menuItems. Any exception is caught and ignored, so the layout may receive only the
	 * views added before the failure.
	 */
	public void buildView(LinearLayout layout) {
		try {

			loadMenuItems();
			initFooterItems();
			if (! RootActivityImpl.appSettings2.allowDuplicateMenu) {
				filterMenuItems();
			}
			placeMemberItem();

			if (listView == null) {
				listView = new ListView(context);
			}

			// 画面全体からメニューの高さを引いた残りを背景の高さにする
			File settingBGFile = new File(AppPreferences.getInstance(context.getApplicationContext()).getDrawerImagePath() + "drawer_menu_setting.png");
			// ファイルから画像サイズを取得してViewに適当なサイズを設定する
			BitmapFactory.Options optionsNav = new BitmapFactory.Options();
			// A bounds-only decode reads the image height without allocating pixels.
			optionsNav.inJustDecodeBounds = true;
			DensityImageLoader.decodeFile(settingBGFile.getAbsolutePath(), optionsNav);
			int imageMergin = optionsNav.outHeight;

			File navBGFile = new File(AppPreferences.getInstance(context.getApplicationContext()).getNavigationImagePath() + "nav_bar_bg.png");
			// ファイルから画像サイズを取得してViewに適当なサイズを設定する
			BitmapFactory.Options optionsNavBar = new BitmapFactory.Options();
			optionsNavBar.inJustDecodeBounds = true;
			DensityImageLoader.decodeFile(navBGFile.getAbsolutePath(), optionsNavBar);
			int navBarMergin = optionsNavBar.outHeight;


			DisplayMetrics disp = getResources().getDisplayMetrics();
			int screenWidth = disp.widthPixels;
			int screenHeight = disp.heightPixels;
			// The menu height is the row image height times the row count, minus the nav bar
			// height, and the background fills the rest. For example, a 1920px screen with 10 rows
			// of 120px and a 100px bar gives 1100px for the menu and 820px for the background.
			int menuHeight = (imageMergin * menuItems.size()) - navBarMergin;
			int backGroundHeight = screenHeight - menuHeight;

			LinearLayout.LayoutParams blankSp = new LinearLayout.LayoutParams(
					screenWidth, backGroundHeight);
			ImageView backGroundImageView = new ImageView(context);
			// bgColorMenu holds comma-separated decimal R, G, B parts, and bgOpacityMenu is a
			// float alpha. In auto mode, neither is used and the background is plain white.
			List<String> rgb = new ArrayList<String>(Arrays.asList(RootActivityImpl.bgColorMenu.split(",")));
			float opacity = Float.parseFloat(RootActivityImpl.bgOpacityMenu);

			if(activity.isAutoMode){
				backGroundImageView.setBackgroundColor(Color.WHITE);
			}	 else {
				backGroundImageView.setBackgroundColor(Color.rgb(Integer.parseInt(rgb.get(0)),
						Integer.parseInt(rgb.get(1)),
						Integer.parseInt(rgb.get(2))));
				backGroundImageView.setAlpha(opacity);
			}
			// 背景のタップを受け止めるだけのリスナー
			backGroundImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			backGroundImageView.setLayoutParams(blankSp);

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalitemCount) {}

				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState){
					absListView.invalidate();
				}
			});

			// A divider color of 0 means no visible divider: transparent, with height 0.
			if (RootActivityImpl.configStore.dividerColor != 0) {
				listView.setDivider(new ColorDrawable(RootActivityImpl.configStore.dividerColor));
				listView.setDividerHeight(1);
			} else {
				listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
				listView.setDividerHeight(0);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			listView.setLayoutParams(params);

			List<DrawerItem> list = new ArrayList<DrawerItem>();
			for (int i = 0; i < menuItems.size(); i++) {
				String itemCode = menuItems.get(i);
				DrawerItem item = new DrawerItem();

				// A temporary button is configured per code only to obtain its images. newDrawable
				// gives each DrawerItem its own Drawable instance, separate from that button.
				NavigationButton button = new NavigationButton(context);
				button.configure(itemCode, NavigationButton.NavigationStyle.NAVIGATION_DRAWER);

				item.setImageOn(button.getImageOn().getConstantState().newDrawable());
				item.setImageOff(button.getImageOff().getConstantState().newDrawable());

				list.add(item);
			}
			adapter = new DrawerAdapter(context, 0, list);
            listView.setAdapter(adapter);

			// The list is added before the filler, so in a vertical layout the background sits
			// below the menu.
			layout.addView(listView);
			layout.addView(backGroundImageView);

		} catch (Exception e) {
		}
	}

	/**
	 * Picks a fixed code sequence from the activity flags, or from the custom menu settings plus
	 * JSON entries. It then keeps only visible codes, with any "true" flag stripped.
	 */
	public void loadMenuItems() {
		if (menuItems != null) {
			menuItems.clear();
			menuItems = null;
		}

		menuItems = new ArrayList<String>();
		if (! RootActivityImpl.localeSettings.useCustomMenu) {
            if (enabled) {
                if (activity.isLoyaltyMode) {
                    menuItems.add(activity.footerHomeAct);
                    menuItems.add(activity.loyaltyMenu1Act);
                    menuItems.add(activity.loyaltyMenu2Act);
                    menuItems.add(activity.loyaltyMenu3Act);
                    menuItems.add("COUPON,");
                    menuItems.add(activity.loyaltyMenu4Act);
                    menuItems.add(activity.loyaltyMenu5Act);
                    menuItems.add(activity.loyaltyMenu6Act);
                    menuItems.add(activity.loyaltyMenu7Act);
                    menuItems.add(activity.loyaltyMenu8Act);
                    menuItems.add(activity.footerSettingAct);
                } else {
                    if(activity.allowExit) {
                        menuItems.add(activity.footerHomeAct);
                        if (activity.isMeacaEnabled) {
                            menuItems.add("MEACA,");
                        } else {
                        	if (activity.isMyPageEnabled) {
								menuItems.add("MYPAGE,");
	                        } else {
								menuItems.add("MEMBER,");
							}
                        }
                        menuItems.add(activity.topButton1Act);
                        menuItems.add(activity.topButton2Act);
                        menuItems.add(activity.topButton3Act);
                        menuItems.add(activity.footerMenuAct);
						menuItems.add(activity.topButton5Act);
                        menuItems.add(activity.footerAccessAct);
						menuItems.add(activity.topButton4Act);
						menuItems.add(activity.footerCouponAct);
                        menuItems.add(activity.footerSettingAct);
                        // At most one extra group is added, in this priority: synced, remote or
                        // cached data gives "OMISE_SEARCH", else local data gives "APPLE_CAR",
                        // else the Omise or Wagamachi app gives "SHOPCODE" plus its own code.
                        if (activity.allowExit) {
                            if (activity.hasSyncedData
                                    || activity.hasRemoteData
                                    || activity.hasCachedTab) {
                                menuItems.add("OMISE_SEARCH");
                            } else if (activity.hasLocalData) {
                                menuItems.add("APPLE_CAR");
                            } else if (activity.isOmiseApp || activity.isWagamachiApp) {
                                menuItems.add("SHOPCODE");
                                if (activity.isOmiseApp) {
                                    menuItems.add("OMISEAPP");
                                } else if (activity.isWagamachiApp) {
                                    menuItems.add("WAGAMACHIAPP");
                                }
                            }
                        }
                    } else {
                        menuItems.add(activity.footerHomeAct);
                        if (activity.isMeacaEnabled) {
                            menuItems.add("MEACA,");
                        } else {
                            if (activity.isMyPageEnabled) {
								menuItems.add("MYPAGE,");
                            } else {
								menuItems.add("MEMBER,");
							}
                        }
                        menuItems.add(activity.topButton1Act);
                        menuItems.add(activity.topButton2Act);
                        menuItems.add(activity.topButton3Act);
                        menuItems.add(activity.footerMenuAct);
						menuItems.add(activity.topButton5Act);
                        menuItems.add(activity.footerAccessAct);
                        menuItems.add(activity.topButton4Act);
                        menuItems.add(activity.footerCouponAct);
                        menuItems.add(activity.footerSettingAct);
                    }
				}
			} else {
				// When enabled is false, the built-in menu is a short list without the footer
				// menu, access, coupon or setting entries.
				menuItems.add(activity.footerHomeAct);
				if (activity.isMeacaEnabled) {
                    menuItems.add("MEACA,");
                } else {
                    if (activity.isMyPageEnabled) {
						menuItems.add("MYPAGE,");
                    } else {
						menuItems.add("MEMBER,");
					}
                }
				menuItems.add(activity.topButton1Act);
				menuItems.add(activity.topButton2Act);
				menuItems.add(activity.topButton3Act);
				menuItems.add(activity.topButton5Act);
				menuItems.add(activity.topButton4Act);
			}
		} else {
			if (activity.isAutoMode) {
				menuItems.add(activity.footerHomeAct);
				menuItems.add("C2W");
				menuItems.add("A2W");
				menuItems.add(activity.footerMenuAct);
				menuItems.add(activity.footerSettingAct);
			} else if (activity.isMailMenuMode) {
				menuItems.add(activity.footerHomeAct);
				menuItems.add(activity.footerMenuAct);
				menuItems.add(activity.footerAccessAct);
				menuItems.add(activity.footerCouponAct);
				menuItems.add(activity.footerSettingAct);
				menuItems.add("MAIL_FENLEDEX");
			} else if(! activity.useLogoutMenu) {
				if (enabled) {
					menuItems.add(activity.footerHomeAct);
					// App id "700" gets no member, MEACA or MYPAGE entry.
					if (! activity.appId.equals("700")) {
						if (activity.isMeacaEnabled) {
							menuItems.add("MEACA,");
						} else {
							if (activity.isMyPageEnabled) {
								menuItems.add("MYPAGE,");
							} else {
								menuItems.add("MEMBER,");
							}
						}
					}
					menuItems.add(activity.footerCouponAct);
                    menuItems.add(activity.footerAccessAct);
					menuItems.add(activity.footerMenuAct);
					menuItems.add(activity.footerSettingAct);
					if (activity.allowExit) {
						if (activity.hasSyncedData
								|| activity.hasRemoteData
								|| activity.hasCachedTab) {
							menuItems.add("OMISE_SEARCH");
						} else if (activity.hasLocalData) {
							menuItems.add("APPLE_CAR");
						} else if (activity.isOmiseApp || activity.isWagamachiApp) {
							menuItems.add("SHOPCODE");
							if (activity.isOmiseApp) {
								menuItems.add("OMISEAPP");
							} else if (activity.isWagamachiApp) {
								menuItems.add("WAGAMACHIAPP");
							}
						}
					}
				} else {
					// This variant offers MEACA or MEMBER only, never MYPAGE.
					menuItems.add(activity.footerHomeAct);
					if (activity.isMeacaEnabled) {
						menuItems.add("MEACA,");
					} else {
						menuItems.add("MEMBER,");
					}
					menuItems.add(activity.footerCouponAct);
					menuItems.add(activity.footerAccessAct);
					menuItems.add(activity.footerMenuAct);
					menuItems.add(activity.footerSettingAct);

					if (activity.allowExit) {
						if (activity.hasSyncedData
								|| activity.hasRemoteData
								|| activity.hasCachedTab) {
							menuItems.add("OMISE_SEARCH");
						} else if (activity.hasLocalData) {
							menuItems.add("APPLE_CAR");
						} else if (activity.isOmiseApp || activity.isWagamachiApp) {
							menuItems.add("SHOPCODE");
							if (activity.isOmiseApp) {
								menuItems.add("OMISEAPP");
							} else if (activity.isWagamachiApp) {
								menuItems.add("WAGAMACHIAPP");
							}
						}
					}
				}
			} else {
				menuItems.add(activity.footerHomeAct);
				menuItems.add(activity.footerCouponAct);
				menuItems.add(activity.footerAccessAct);
				menuItems.add(activity.footerMenuAct);
				menuItems.add("MOVE_LOGOUT_GNOTE");
				menuItems.add(activity.footerSettingAct);
			}

            // Reads "button1", "button2" and so on until the first missing key, inserting each
            // "type" at its "drawer_index" or appending it if the index is past the end. For
            // example, an index of 2 in a 6-item list shifts items 2 to 5 down by one. A
            // JSONException stops reading, but entries already inserted stay.
            int idx = 1;
			try {
				JSONObject js = RootActivityImpl.customizeStore.drawerButtons;
			    while (js.has("button" + String.valueOf(idx))) {
			    		int no = js.getJSONObject("button" + String.valueOf(idx)).getInt("drawer_index");
			    		String code = js.getJSONObject("button" + String.valueOf(idx)).getString("type");
			    		if (no >= menuItems.size()) {
							menuItems.add(code);
						} else {
							menuItems.add(no, code);
						}
					idx++;
				}
            } catch (JSONException ignore) {}
        }

		// Visibility is applied after every source, so custom JSON entries can also be hidden by a
		// "false" flag.
		ArrayList<String> visibleList = new ArrayList<String>();
		for (int i = 0; i < menuItems.size(); i++) {
			if (isVisibleItem(menuItems.get(i))) {
				visibleList.add(stripTrueFlag(menuItems.get(i)));
			}
		}

		menuItems.clear();
		menuItems.addAll(visibleList);
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller affect the adapter's count.
	 */
	public ArrayList<String> getmSlideMenuContents() {
		return menuItems;
	}

	/**
	 * An item is hidden if its last comma segment is "false" (case-insensitive), or if its code
	 * contains "MEMBER" anywhere while showMemberMenu is off. For example, "MEMBER," has an empty
	 * flag, so only showMemberMenu decides it.
	 */
	public boolean isVisibleItem(String itemCode) {
		boolean ret = true;
		int comma = itemCode.lastIndexOf(",");
		String falseFlag = itemCode.substring(comma + 1);
		if (! falseFlag.isEmpty()) {
			if (falseFlag.toLowerCase().equals("false")) {
				return false;
			}
		}
		if (itemCode.contains("MEMBER")) {
			if (! activity.showMemberMenu) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Matches on move type, using footer-style configuration. Non-web types return the first
	 * match. Web types match when either URL contains the other, so "/shop" matches "/shop/list".
	 * The result is -1 before initFooterItems runs or when nothing matches.
	 */
	public int findFooterIndex(NavigationButton navi) {
		if (footerItems != null) {
			for (String itemCode : footerItems) {
				NavigationButton button = new NavigationButton(context);
				button.configureFull(itemCode, NavigationButton.NavigationStyle.NAVIGATION_FOOTER, false);
				String buttonUrl = button.linkUrl;
				String naviUrl = navi.linkUrl;
				if (button.moveType == navi.moveType) {
					if (button.moveType != NavigationButton.MoveType.MOVE_WEB) {
						// indexOf returns the first equal code, so duplicate footer codes resolve
						// to the earlier position.
						return footerItems.indexOf(itemCode);
					} else if (buttonUrl != null && naviUrl != null) {
						int buttonUrlLength = buttonUrl.length();
						int naviUrlLength = naviUrl.length();
						String shorterUrl;
						if (buttonUrlLength > naviUrlLength) {
							shorterUrl = naviUrl;
							if (buttonUrl.contains(shorterUrl)) {
								return footerItems.indexOf(itemCode);
							}
						} else {
							shorterUrl = buttonUrl;
							if (naviUrl.contains(shorterUrl)) {
								return footerItems.indexOf(itemCode);
							}
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * After release, the context, activity and menu lists are null, so buildView and refreshBadges
	 * cannot run again on this instance.
	 */
	public void release() {
		context = null;
		activity = null;
		resources = null;
		if (listView != null) {
			listView.setOnScrollListener(null);
			listView.setAdapter(null);
			listView = null;
		}
		if (menuItems != null) {
			menuItems.clear();
			menuItems = null;
		}
		if (footerItems != null) {
			footerItems.clear();
			footerItems = null;
		}
		if (adapter  != null) {
			adapter.clear();
			adapter = null;
		}
		clickListener = null;

		if (badges != null) {
			badges.reset();
			badges = null;
		}
	}

	/**
	 * Does not call super; the listener is stored for the row buttons instead of being set on this
	 * view.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

	/**
	 * Does nothing without a non-empty member id. Otherwise it reloads badge ids for that member,
	 * re-binds visible badge rows in place, then notifies the adapter so every row redraws.
	 */
	public void refreshBadges() {
		if (RootActivityImpl.memberInfo.getMemberId() == null || RootActivityImpl.memberInfo.getMemberId().equals("")) {
			return;
		}
		badges = RootActivityImpl.cartManager.findByUserId(RootActivityImpl.memberInfo.getMemberId());

		if (listView != null && listView.getAdapter() != null) {

			// Child views are indexed from the first visible row, so child i is bound to adapter
			// position i + first.
			int first = listView.getFirstVisiblePosition();
			for (int i = 0; i < menuItems.size(); i++) {
				String code = menuItems.get(i);
				NavigationButton button = new NavigationButton(context);
				button.configure(code, NavigationButton.NavigationStyle.NAVIGATION_DRAWER);

				if (button.badgeType != NavigationButton.BadgeType.BADGE_NONE) {
					if (menuItems.size() > i + first) {
						View view = listView.getChildAt(i);
						listView.getAdapter().getView(i + first, view, listView);
					}
				}
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

}
