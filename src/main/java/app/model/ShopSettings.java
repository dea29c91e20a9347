/*
 * Collects an app's shop-wide settings from a parsed response into flags, strings and lists, which
 * screens read back through getters and derived checks. handleValue gets a parent name, a label
 * and a text value. Labels under root set single settings. Values under top_images and qr_stamps
 * fill the newest entry that startElement appended for that element name, so an entry's
 * startElement call must come before its values. Text flags become booleans, comma lists become
 * ArrayLists, and dates are parsed with a pattern chosen from the default locale. clearLists
 * empties the two entry lists, and release resets most fields and nulls the lists and context.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.util.AppPreferences;
import jp.gartador.yuzen.RootActivityImpl;
import parser.ElementHandler;

public class ShopSettings extends ElementHandler {

	AppPreferences helper = null;

	public String appDataDirectory = "AppData";

	private String appName = "";
	/**
	 * handleValue fills these from numeric text flags. Most turn on only for exactly "1".
	 * couponFlag and reserveOn turn on for any nonzero integer, and usersPropertyOn turns on for
	 * anything but "0".
	 */
	private boolean couponFlag, reserveOn, ticketFlag, necFlag, ibeaconFlag, favoriteShopCategoryFlag, favoriteShopFlag;
    private boolean menuPhoneFlag;
	private boolean qrStampOn, unusedFlag, introduction;
    private boolean rankupStampOn;
    private boolean rankupMultiple;
	private boolean shakeMotionOn;
    private boolean beaconStamp;
    private boolean introduceCoupon;

	private boolean orixSolvaRenOn;

	/**
	 * These strings start empty, so their getters return "" before a response sets them. necCode,
	 * necStamps, shakeMotionUrl and settingHeaderImageFilesId start as null instead.
	 */
	private String reserveUrl = "", reserveTel = "", introductionUrl = "", bizPaletteStoreOn = "", pointNumber = "";
    private String necCode, necStamps;
    private int ibeaconStamps, necStampImage;
	private String paymentUrl = "", paymentClientId = "", paymentClientSecret = "";
    private String firstShopLogo = "", firstShopLink = "";
    private String shakeMotionUrl;
	private String settingHeaderImageFilesId;
	private boolean pointFlag;//point_flag
	private boolean paymentOn;
	private boolean usersPropertyRequire = false;//当アプリ会員情報登録設定フラグ(0：非表示、1：必須)
	private boolean usersPropertyOn = false;
    private String usersPropertyParam1Name = "", usersPropertyParam2Name = "";
    /**
     * Option lists for the two member attributes. They stay null until a matching label is parsed,
     * and release sets them back to null, so callers of the getters must allow for null.
     */
    private java.util.ArrayList<String> usersPropertyParam1Values =null, usersPropertyParam2Values=null;
    private java.util.ArrayList<String> spareList =null;

	// home screen: page mode ("1": the layout's web page), own web page, token-authenticated store, member mode
	private String homeMode = "0", appUrl = "";
	private boolean localeUrl, bizStore, memberMode;

	private String themeId = "";
	private String buttonId1 = "";
	private String buttonId2 = "";

	ShopInfo store = new ShopInfo();
	private String ticketBarcodeFormat = "";
	/**
	 * These are public lists, and release sets all three to null. Code that reaches them directly
	 * after release must handle null until clearLists or getAppendUrls creates new ones.
	 */
	public ArrayList<QrStamp> qrStamps = new ArrayList<QrStamp>();
	public ArrayList<TopImage> topImages = new ArrayList<TopImage>();
	public ArrayList<String> appendUrls = new ArrayList<String>();

	/**
	 * Holds the application context taken in the constructor. getImagePath and the header image
	 * setting in handleValue read AppPreferences through it.
	 */
	private Context context;

    /**
     * The constructor's activity, cast to RootActivityImpl. Its appId is the key under which the
     * header image id is stored.
     */
    RootActivityImpl rootActivity;

	public int getNecStampImage() {
		return necStampImage;
	}

	public boolean isNecFlag() {
		return necFlag;
	}

	public String getAppName() {
		return appName;
	}

	public String getPaymentClientId() {
		return paymentClientId;
	}

	public String getPaymentClientSecret() {
		return paymentClientSecret;
	}

	public String getPaymentUrl() {
		return paymentUrl;
	}

	public boolean isPaymentOn() {
		return paymentOn;
	}

	/**
	 * Can return null. param1's list is only replaced when the parsed value contains a comma.
	 */
	public ArrayList<String> getUsersPropertyParam1Values() {
		return usersPropertyParam1Values;
	}

	public ArrayList<String> getUsersPropertyParam2Values() {
		return usersPropertyParam2Values;
	}

	public String getUsersPropertyParam1Name() {
		return usersPropertyParam1Name;
	}

	public String getUsersPropertyParam2Name() {
		return usersPropertyParam2Name;
	}

	public boolean isQrStampOn() {
		return qrStampOn;
	}

	public boolean isReserveOn() {
		return reserveOn;
	}

	public String getReserveTel() {
		return reserveTel;
	}

	public String getReserveUrl() {
		return reserveUrl;
	}

	public boolean isRankupStampOn() {
		return rankupStampOn;
	}

	public int getIbeaconStamps() {
		return ibeaconStamps;
	}

	public boolean isIbeaconFlag() {
		return ibeaconFlag;
	}

	// loads the list from the "pointsystem" data on first use
	public ArrayList<String> getAppendUrls(Context context) {
		// The file is read only when the list is null or empty, so a failed or empty read is tried
		// again on the next call. The context argument is used rather than the field, so this
		// still works after release has cleared the field.
		if (appendUrls == null || appendUrls.size() <= 0) {
			appendUrls = new ArrayList<String>();
			// If readFileText throws IOException, nothing is added and the empty list is returned.
			try {
				// Each line of the file text becomes one URL. String.split drops trailing empty
				// entries, so a final newline adds no blank item.
				String[] urls = jp.gartador.yuzen.common.method.CommonMethod.readFileText(context, "pointsystem", "appendUrl").split("\n");
				for (int i = 0; i < urls.length; i++) {
					appendUrls.add(urls[i]);
				}
			} catch (IOException e) {
			}
		}
		return appendUrls;
	}

	public ArrayList<QrStamp> getQrStamps() {
		return qrStamps;
	}

	/**
	 * Null until setting_header_image_files_id is parsed. clearLists and release set it to "".
	 */
	public String getSettingHeaderImageFilesId() {
        return settingHeaderImageFilesId;
    }

	public String getButtonId2() {
		return buttonId2;
	}

	public ArrayList<TopImage> getTopImages() {
		return topImages;
	}

	public String getButtonId1() {
		return buttonId1;
	}

	public void clearLists() {
		// clear() runs before the field is replaced, so any list a caller already got from
		// getTopImages or getQrStamps also becomes empty. Afterwards both fields hold new empty
		// lists, which also restores them after release has nulled them.
		if (topImages != null) {
			topImages.clear();
			topImages = null;
		}
		topImages = new ArrayList<TopImage>();

        if (qrStamps != null) {
            qrStamps.clear();
            qrStamps = null;
        }
        qrStamps = new ArrayList<QrStamp>();

		// Only the header image id is reset here. All other parsed settings keep their values.
		settingHeaderImageFilesId = "";
	}

	public boolean isOrixSolvaRenOn() {
		return orixSolvaRenOn;
	}

	public boolean isMenuPhoneFlag() {
		return menuPhoneFlag;
	}

	public void release() {
		// Sets flags to false, strings to "", counters to zero, and context, rootActivity, store,
		// the birthday coupon setting and the lists to null. homeMode, appUrl, localeUrl,
		// bizStore, memberMode and uniqueId keep their values. Call clearLists before parsing into
		// this object again, because startElement and sortTopImages use topImages and qrStamps
		// without a null check.
		helper = null;
		context = null;
		rootActivity = null;
		appName = "";
		couponFlag = false;
		reserveOn = false;
		reserveUrl = "";
		reserveTel = "";
		introductionUrl = "";
		usersPropertyRequire = false;
		usersPropertyOn = false;
		usersPropertyParam1Name = "";
		usersPropertyParam2Name = "";
		if (usersPropertyParam1Values != null) {
			usersPropertyParam1Values.clear();
			usersPropertyParam1Values = null;
		}
		if (usersPropertyParam2Values != null) {
			usersPropertyParam2Values.clear();
			usersPropertyParam2Values = null;
		}
		if (spareList != null) {
			spareList.clear();
			spareList = null;
		}
		paymentOn = false;
		favoriteShopCategoryFlag = false;
		firstShopLogo = "";
		firstShopLink = "";
		paymentUrl = "";
		paymentClientId = "";
		paymentClientSecret = "";
		bizPaletteStoreOn = "";
		pointFlag = false;
		pointNumber = "";
		introduceCoupon = false;
		favoriteShopFlag = false;
		unusedFlag = false;
		introduction = false;
		ibeaconFlag = false;
		ibeaconStamps = 0;
		themeId = "";
		buttonId1 = "";
		buttonId2 = "";
		rankupStampOn = false;
		shakeMotionOn = false;
		shakeMotionUrl = "";
		necFlag = false;
		beaconStamp = false;
		necCode = "";
		necStamps = "";
		necStampImage = 0;
		settingHeaderImageFilesId = "";
		store = null;
		qrStampOn = false;
		ticketFlag = false;
		ticketBarcodeFormat = "";
		menuPhoneFlag = false;
		if (qrStamps != null) {
			qrStamps.clear();
			qrStamps = null;
		}
		orixSolvaRenOn = false;
		if (topImages != null) {
			topImages.clear();
			topImages = null;
		}
		if (appendUrls != null) {
			appendUrls.clear();
			appendUrls = null;
		}
		rankupMultiple = false;
		appBirthdayCouponSetting = null;
	}

	public ShopSettings(Activity Root) {
		// Root must be a RootActivityImpl, or the cast below throws ClassCastException. The
		// application context is kept rather than the activity for context.
		context = Root.getApplicationContext();
        rootActivity = (RootActivityImpl) Root;
		Resources r = context.getResources();
	}

	@Override
	protected void handleValue(String strParent, String strLabel, String strValue) {
		// Every branch runs inside this try. A bad value, such as non-numeric text passed to
		// Integer.valueOf, throws and is caught below, so that label is skipped. The field keeps
		// its previous value and later labels are still handled.
		try {
			// Labels under root are single settings. The other parents handled are top_images,
			// first_shop, qr_stamps and app_birthday_coupon_setting; any other parent is ignored.
			if (strParent.equals("root")) {
				if (strLabel.equals("app_name")) {
					appName = strValue;
				}
				else if (strLabel.equals("home_mode")) {
					homeMode = strValue;
				}
				else if (strLabel.equals("app_url")) {
					appUrl = strValue;
				}
				else if (strLabel.equals("locale_url")) {
					localeUrl = strValue.equals("1");
				}
				else if (strLabel.equals("biz_store")) {
					bizStore = strValue.equals("1");
				}
				else if (strLabel.equals("member_mode")) {
					memberMode = strValue.equals("1");
				}
				else if (strLabel.equals("coupon")) {
					// Any nonzero integer turns the flag on, so "2" gives true, while "0" gives
					// false. reserve below follows the same rule.
					couponFlag = Integer.valueOf(strValue) == 0 ? false : true;
				}
				else if (strLabel.equals("reserve")) {
					reserveOn = Integer.valueOf(strValue) == 0 ? false : true;
				}
				else if (strLabel.equals("reserve_url")) {
					reserveUrl = strValue;
					if(strValue.contains("http"))
						reserveUrl = strValue;
					else
						reserveUrl = "https://" + strValue;
				}
				else if (strLabel.equals("reserve_tel")) {
					reserveTel = strValue;
				}
				else if (strLabel.equals("introduction_url")) {
					introductionUrl = strValue;
				}
				else if (strLabel.equals("users_property_on")) {
					// Unlike the other flags here, anything but exactly "0" turns this on, so "2"
					// also counts as true.
					if (strValue.equals("0")) {
						usersPropertyOn = false;
					}
					else{
						usersPropertyOn = true;
					}
				}
				else if (strLabel.equals("users_property_require")) {
					if (strValue.equals("1")) {
						usersPropertyRequire = true;
					}
					else{
						usersPropertyRequire = false;
					}
				}
				else if (strLabel.equals("users_property_param1_name")) {
					usersPropertyParam1Name = strValue;
				}
				else if (strLabel.equals("users_property_param2_name")) {
					usersPropertyParam2Name = strValue;
				}
				else if (strLabel.equals("users_property_param1_values")) {
					// Values are comma separated, so "a,b,c" gives [a, b, c]. A value with no
					// comma leaves this list as it was, null until set. param2 below stores such a
					// value as a one-item list instead.
					if(strValue.contains(",")){
						String[] params = strValue.split(",");

						usersPropertyParam1Values = new ArrayList<String>(Arrays.asList(params));
					}
				}
				else if (strLabel.equals("users_property_param2_values")) {
					if(strValue.contains(",")){
						String[] params = strValue.split(",");

						usersPropertyParam2Values = new ArrayList<String>(Arrays.asList(params));
					}
					else{
						usersPropertyParam2Values = new ArrayList<String>();
						usersPropertyParam2Values.add(strValue);
					}
				}
				else if (strLabel.equals("payment_on")) {
					if (strValue.equals("1")) {
						paymentOn = true;
					}
					else{
						paymentOn = false;
					}
				}
				else if (strLabel.equals("payment_url")) {
					paymentUrl = strValue;
					if(strValue.contains("http"))
						paymentUrl = strValue;
					else
						paymentUrl = "https://" + strValue;
				}
				else if (strLabel.equals("payment_client_id")) {
					paymentClientId = strValue;
				}
				else if (strLabel.equals("payment_client_secret")) {
					paymentClientSecret = strValue;
				}
				else if (strLabel.equals("favorite_shop_flag")) {
					if (strValue.equals("1")) {
						favoriteShopFlag = true;
					}
					else{
						favoriteShopFlag = false;
					}
				}
				else if (strLabel.equals("favorite_shop_category_flag")) {
					if (strValue.equals("1")) {
						favoriteShopCategoryFlag = true;
					}
					else{
						favoriteShopCategoryFlag = false;
					}
				}
				else if (strLabel.equals("introduction")) {
					if (strValue.equals("1")) {
						introduction = true;
					}
					else{
						introduction = false;
					}
				}
				else if (strLabel.equals("ibeacon_flag")) {
					ibeaconFlag = strValue.equals("1");
				}
				else if (strLabel.equals("theme_id")) {
					themeId = strValue;
				}
				else if (strLabel.equals("button_id1")) {
					buttonId1 = strValue;
				}
				else if (strLabel.equals("button_id2")) {
					buttonId2 = strValue;
				}
				else if (strLabel.equals("ibeacon_stamps")) {
					ibeaconStamps = Integer.valueOf(strValue);
				}
                else if (strLabel.equals("rankup_stamp_on")) {
                    // Only "1" is acted on. Any other value leaves rankupStampOn unchanged, so
                    // once it is on it stays on until release.
                    if (strValue.equals("1")) {
                        rankupStampOn = true;
                    }
                }
				else if (strLabel.equals("biz_palette_store_on")) {
					bizPaletteStoreOn = strValue;
				}
				else if (strLabel.equals("point_flag")) {
					if (strValue.equals("1")) {
						pointFlag = true;
					} else {
						pointFlag = false;
					}
				}
				else if (strLabel.equals("point_number")) {
					pointNumber = strValue;
				}
				else if (strLabel.equals("nec_flag")) {
					if (strValue.equals("1")) {
						necFlag = true;
					}
					else {
						necFlag = false;
					}
				}
                else if (strLabel.equals("beacon_stamp")) {
                    if (strValue.equals("1")) {
                        beaconStamp = true;
                    }
                    else {
                        beaconStamp = false;
                    }
                }
				// The shop part of the point card's barcode
				else if (strLabel.equals("unique_id")) {
					uniqueId = strValue;
				}
				else if (strLabel.equals("nec_code")) {
					necCode = strValue;
				}
				else if (strLabel.equals("nec_stamp_image")) {
					necStampImage = Integer.valueOf(strValue);
				}
				else if (strLabel.equals("nec_stamps")) {
					necStamps = strValue;
				}
				else if (strLabel.equals("qr_stamp_on")) {
					if (strValue.equals("1")) {
						qrStampOn = true;
					}
					else {
						qrStampOn = false;
					}
				}
				else if (strLabel.equals("setting_header_image_files_id")) {
					// Besides being kept in the field, the id is stored in AppPreferences under
					// rootActivity.appId, so this label relies on the rootActivity set by the
					// constructor.
					settingHeaderImageFilesId = strValue;
					AppPreferences appPref = AppPreferences.getInstance(context);
					appPref.setImageSetting(rootActivity.appId, strValue);
				}
				else if (strLabel.equals("ticket_flag")) {
					if (strValue.equals("1")) {
						ticketFlag = true;
					}
					else {
						ticketFlag = false;
					}
				}
				else if (strLabel.equals("ticket_barcode_format")) {
					ticketBarcodeFormat = strValue;
				}
                else if (strLabel.equals("menu_phone_flag")) {
                    if (strValue.equals("1")) {
                    	menuPhoneFlag = true;
                    }
                    else {
                    	menuPhoneFlag = false;
                    }
                }
				else if (strLabel.equals("orix_future_pay_on")) {
					if (strValue.equals("1")) {
						orixSolvaRenOn = true;
					}
					else {
						orixSolvaRenOn = false;
					}
				}
                else if (strLabel.equals("introduce_coupon")) {
                    if (strValue.equals("1")) {
                        introduceCoupon = true;
                    }
                    else {
                        introduceCoupon = false;
                    }
                }
				else if (strLabel.equals("is_shake_motion")) {
					if (strValue.equals("1")) {
						shakeMotionOn = true;
					}
					else {
						shakeMotionOn = false;
					}
				}
				else if (strLabel.equals("shake_motion_url")) {
					shakeMotionUrl = strValue;
				}
				else if (strLabel.equals("rankup_multiple")) {
					if (strValue.equals("1")) {
						rankupMultiple = true;
					}
					else{
						rankupMultiple = false;
					}
				}
			}
			else if (strParent.equals("top_images")) {
				// Values under top_images fill the newest TopImage that startElement appended.
				// When the list is still empty, the value is dropped.
				ShopSettings.TopImage setting = null;
				if (topImages.size()>0)
					setting = topImages.get(topImages.size()-1);
				else
					return;

				if (strLabel.equals("image_id")) {
					setting.setImageId(Integer.valueOf(strValue));
				}
				else if (strLabel.equals("content")) {
					setting.setContent(strValue);
				}
				else if (strLabel.equals("target")) {
					setting.setTarget(strValue);
				}
				else if (strLabel.equals("target_url")) {
					setting.setTargetUrl(strValue);
				}
				else if (strLabel.equals("sort_order")) {
					// sort_order is kept as text. sortTopImages converts it with Integer.valueOf
					// when sorting.
					setting.setSortOrder(strValue);
				}
			}
			else if (strParent.equals("first_shop")) {
				// applyFirstShop can later overwrite these with the logo and link taken from the
				// shop data.
				if (strLabel.equals("logo")) {
					firstShopLogo = strValue;
				}
				else if (strLabel.equals("link")) {
					firstShopLink = strValue;
				}
			}
			else if (strParent.equals("qr_stamps")) {
				// Works like top_images. Values go to the last QrStamp that startElement added, or
				// are dropped when there is none.
				ShopSettings.QrStamp qrStamp = null;
				if (qrStamps.size()>0)
					qrStamp = qrStamps.get(qrStamps.size()-1);
				else
					return;

				if (strLabel.equals("id")) {
					// A non-numeric id throws inside Integer.valueOf and is skipped by the catch,
					// leaving id at its default of 0.
					qrStamp.setId(Integer.valueOf(strValue));
				}
				else if (strLabel.equals("apps_id")) {
					qrStamp.setAppsId(Integer.valueOf(strValue));
				}
				else if (strLabel.equals("title")) {
					qrStamp.setTitle(strValue);
				}
				else if (strLabel.equals("quantity")) {
					qrStamp.setQuantity(strValue);
				}
				else if (strLabel.equals("onetime_flag")) {
					if (strValue.equals("1")) {
						qrStamp.setOnetimeFlag(true);
					} else {
						qrStamp.setOnetimeFlag(false);
					}
				}
				else if (strLabel.equals("expiration_date_from")) {
                    // The pattern is picked from the default locale's string form. One containing
                    // "ja", or exactly "zh_TW" or "yo", reads year-month-day. One containing "th"
                    // or "vi" reads day-month-year. Every other locale reads month-day-year.
                    // Because contains is used, "ja_JP" takes the first case. The same choice is
                    // repeated for expiration_date_to, and for created and modified with HH:mm:ss
                    // added.
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        // The Date fields are assigned directly here and do not go through the
                        // QrStamp setters that copy their argument.
                        qrStamp.expirationDateFrom = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "yyyy-MM-dd");
                    } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        qrStamp.expirationDateFrom = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "dd-MM-yyyy");
                    } else {
                        qrStamp.expirationDateFrom = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "MM-dd-yyyy");
                    }
				}
				else if (strLabel.equals("expiration_date_to")) {
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        qrStamp.expirationDateTo = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "yyyy-MM-dd");
                    } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        qrStamp.expirationDateTo = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "dd-MM-yyyy");
                    } else {
                        qrStamp.expirationDateTo = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "MM-dd-yyyy");
                    }
				}
                else if (strLabel.equals("image_id")) {
                    qrStamp.setImageId(Integer.valueOf(strValue));
                }
                else if (strLabel.equals("enabled")) {
                    if (strValue.equals("1")) {
                        qrStamp.enabled = true;
                    } else {
                        qrStamp.enabled = false;
                    }
                }
                else if (strLabel.equals("created")) {
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        qrStamp.created = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "yyyy-MM-dd HH:mm:ss");
                    } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        qrStamp.created = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "dd-MM-yyyy HH:mm:ss");
                    } else {
                        qrStamp.created = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "MM-dd-yyyy HH:mm:ss");
                    }
                }
                else if (strLabel.equals("modified")) {
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        qrStamp.modified = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "yyyy-MM-dd HH:mm:ss");
                    } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        qrStamp.modified = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "dd-MM-yyyy HH:mm:ss");
                    } else {
                        qrStamp.modified = jp.gartador.yuzen.common.method.CommonMethod.parseDate(strValue, "MM-dd-yyyy HH:mm:ss");
                    }
                }
                else if (strLabel.equals("expiration_date_from_year")) {
                    // Year and month parts are kept as the raw strings received, separate from the
                    // parsed Date fields.
                    qrStamp.expirationDateFromYear = strValue;
                }
                else if (strLabel.equals("expiration_date_from_month") || strLabel.equals("expiration_date_from_year")) {
                    qrStamp.expirationDateFromMonth = strValue;
                }
                else if (strLabel.equals("expiration_date_to_year")) {
                    qrStamp.expirationDateToYear = strValue;
                }
                else if (strLabel.equals("expiration_date_to_month") || strLabel.equals("expiration_date_to_year")) {
                    qrStamp.expirationDateToMonth = strValue;
                }
			}else if (strParent.equals("app_birthday_coupon_setting")) {
				// The setting object is created on the first value under this parent and reused
				// for later ones. release sets it back to null.
				AppBirthdayCouponSetting setting = null;
				if (appBirthdayCouponSetting == null){
					appBirthdayCouponSetting = new AppBirthdayCouponSetting();
				}
				setting = appBirthdayCouponSetting;

				if (strLabel.equals("is_enabled")) {
					setting.setEnabled(Integer.valueOf(strValue));
				}
				else if (strLabel.equals("coupon_image_file_id")) {
					// An empty file id is ignored, so a non-empty id set earlier is kept.
					if(!strValue.isEmpty())
						setting.setCouponImageFileId(strValue);
				}
			}
		} catch (Exception e) {
		}
	}

    public void updateQrStamp(QrStamp updateQrStamp) {
        // Updates the first stamp with the same id, copying only title, quantity and imageId.
        // Dates, flags and appsId are unchanged, and an id with no match changes nothing.
        for (QrStamp qrStamp : qrStamps) {
            if(updateQrStamp.id == qrStamp.id){
                qrStamp.title = updateQrStamp.title;
                qrStamp.quantity = updateQrStamp.quantity;
                qrStamp.imageId = updateQrStamp.imageId;
                break;
            }
        }
    }

	@Override
	protected void startElement(String strName) {
		// Each opening top_images or qr_stamps element appends one blank entry for handleValue to
		// fill. Other element names do nothing.
		if (strName.equals("top_images")) {
			topImages.add(new TopImage());
		}
		else if (strName.equals("qr_stamps")) {
			qrStamps.add(new QrStamp());
		}
	}

    public void applyFirstShop(final ShopCategoryData parentShopCategory) {
        // Takes the first shop whose getFirstShop() is true and ignores later matches. With no
        // match, the values parsed from first_shop stay.
        for (ShopCategoryData shopCategoryData:parentShopCategory.getShops()) {
            if (shopCategoryData.getFirstShop()) {
                firstShopLogo = shopCategoryData.getImageId();
                firstShopLink = shopCategoryData.getTopImageLink();
                break;
            }
        }
    }

    //---------------------------------------
    //sort the images by sort_order
    //---------------------------------------
    public void sortTopImages(){
        // A list of zero or one image is left as it is. Otherwise every image needs a numeric
        // sortOrder, or Integer.valueOf throws out of Collections.sort. The sort is stable, so
        // equal orders keep their parsed sequence.
        if(topImages.size() > 1){
            ImageOrderComparator comperator = new ImageOrderComparator(topImages);
            Collections.sort(topImages, comperator);
        }
    }

    //this method was created to add the gmocheckin image to the top images.
	public void addGmoCheckInImage(FragmentActivity activity) {
		Resources r = activity.getResources();

		// activity must be a RootActivityImpl. Its currentTag becomes the entry's content, and its
		// deviceId, parsed as an int, picks the position.
		RootActivityImpl rootActivity = (RootActivityImpl) activity;
		final String tag = rootActivity.currentTag;
		// deviceId must be numeric and zero or more. Integer.valueOf throws on other text, and a
		// negative index makes ArrayList.add throw.
		int deviceIdx = Integer.valueOf(rootActivity.deviceId);

		//add an object in the top image at the right index based on deviceIdx.
		TopImage topImage = new TopImage();
		// With imageId -1 and sortOrder "-1", a later sortTopImages call moves this entry before
		// any image whose sort_order is zero or more.
		topImage.setImageId(-1);
		topImage.setContent(tag);
		topImage.setTarget("GMOCheckIn");
		topImage.setSortOrder("-1");

		//append when the index is past the end of the list.
		if (topImages.size() <= deviceIdx){
			topImages.add(topImage);
		}else{
			topImages.add(deviceIdx, topImage);
		}
	}

	public AppBirthdayCouponSetting getAppBirthdayCouponSetting() {
		return appBirthdayCouponSetting;
	}

	class ImageOrderComparator implements Comparator<TopImage> {
		ArrayList<TopImage> images;

		public ImageOrderComparator(ArrayList<TopImage> images){
			this.images = images;
		}

		@Override
		public int compare(TopImage o1, TopImage o2) {
			// The result equals o1 minus o2, so images sort in ascending order. For "3" against
			// "1" it returns 2, which places "3" after "1".
			return -(Integer.valueOf(o2.sortOrder) - Integer.valueOf(o1.sortOrder));
		}
	}//end of ImageOrderComparator

	/**
	 * An inner, non-static class, so getImagePath can reach the outer context. Its setters are
	 * private and called only from ShopSettings, while parsing or in addGmoCheckInImage.
	 */
	public class TopImage {
		private int imageId;
		private String content;
		private String target;

		private String targetUrl;
		private String sortOrder;
		private void setTarget(String target) {
			this.target = target;
		}
		private void setTargetUrl(String targetUrl) {
			this.targetUrl = targetUrl;
		}
		private void setSortOrder(String sortOrder) {
			this.sortOrder = sortOrder;
		}
		private void setContent(String content) {
			this.content = content;
		}
		private void setImageId(int imageId) {
			this.imageId = imageId;
		}
		public String getTarget() { return target; }
		public String getTargetUrl() { return targetUrl; }
		public String getContent() { return content; }
		public int getImageId() { return imageId; }
		/** The banner's image file, saved under the template folder by its image id. */
		public String getImagePath() { return AppPreferences.getInstance(context).getUrlTemplate() + "top_image_" + imageId + ".png"; }
	}
	public String getHomeMode() { return homeMode; }
	public boolean useLocaleUrl() { return localeUrl; }
	/**
	 * True for any non-empty app_url.
	 */
	public boolean hasAppUrl() { return !appUrl.equals(""); }
	public String getAppUrl() { return appUrl; }
	public boolean isBizStore() { return bizStore; }
	public boolean isMemberMode() { return memberMode; }

	public String getBizPaletteStoreOn() {
		return bizPaletteStoreOn;
	}

	public boolean isFavoriteShopCategoryFlag() {
		return favoriteShopCategoryFlag;
	}

	public boolean isFavoriteShopFlag() {
		// favorite_shop_flag counts only while users_property_on is set. Otherwise this returns
		// false whatever was parsed.
		if(usersPropertyOn){
			return favoriteShopFlag;
		}
		else{
			return false;
		}
	}

	public String getFirstShopLink() {
		return firstShopLink;
	}

	public String getPointNumber() {
		return pointNumber;
	}

	public boolean isPointFlag() {
		return pointFlag;
	}

	public boolean isRankupMultiple() {
		return rankupMultiple;
	}

	public boolean isShakeMotionOn() {
		return shakeMotionOn;
	}

	/**
	 * Null until shake_motion_url is parsed, and "" after release.
	 */
	public String getShakeMotionUrl() {
		return shakeMotionUrl;
	}

	public String getTicketBarcodeFormat() {
		return ticketBarcodeFormat;
	}

	public boolean isTicketFlag() {
		return ticketFlag;
	}

	/**
	 * Created lazily by handleValue, so the getter returns null until an
	 * app_birthday_coupon_setting value arrives and again after release.
	 */
	private AppBirthdayCouponSetting appBirthdayCouponSetting = null;

	/**
	 * Holds one qr_stamps entry. The Date setters store copies, so later changes to the caller's
	 * Date do not reach the stamp, and passing them null throws NullPointerException.
	 */
	public class QrStamp {
		private int id;
		private int appsId;
		private String title;
		private String quantity;
		private boolean onetimeFlag;
		private boolean enabled;
		private Date expirationDateFrom;
		private Date expirationDateTo;

        private int imageId;
        private Date created;
        private Date modified;
        private String expirationDateFromYear;
        private String expirationDateFromMonth;
        private String expirationDateFromDay;
        private String expirationDateToYear;
        private String expirationDateToMonth;
        private String expirationDateToDay;

        public void setExpirationDateToYear(String expirationDateToYear) {
            this.expirationDateToYear = expirationDateToYear;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public void setModified(Date modified) {
            this.modified = new Date(modified.getTime());
        }

		public void setOnetimeFlag(boolean onetimeFlag) {
			this.onetimeFlag = onetimeFlag;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setQuantity(String quantity) {
			this.quantity = quantity;
		}
		public String getQuantity() { return quantity; }

		public void setTitle(String title) {
			this.title = title;
		}

		public int getImageId() { return imageId; }

        public int getId() {
            return id;
        }

        public void setAppsId(int appsId) {
            this.appsId = appsId;
        }

        public void setCreated(Date created) {
            this.created = new Date(created.getTime());
        }

        public void setExpirationDateFrom(Date expirationDateFrom) {
            this.expirationDateFrom = new Date(expirationDateFrom.getTime());
        }

        public void setExpirationDateTo(Date expirationDateTo) {
            this.expirationDateTo = new Date(expirationDateTo.getTime());
        }

        public void setExpirationDateFromDay(String expirationDateFromDay) {
            this.expirationDateFromDay = expirationDateFromDay;
        }

        public void setExpirationDateFromMonth(String expirationDateFromMonth) {
            this.expirationDateFromMonth = expirationDateFromMonth;
        }

        public void setExpirationDateFromYear(String expirationDateFromYear) {
            this.expirationDateFromYear = expirationDateFromYear;
        }

        public void setExpirationDateToDay(String expirationDateToDay) {
            this.expirationDateToDay = expirationDateToDay;
        }

        public void setExpirationDateToMonth(String expirationDateToMonth) {
            this.expirationDateToMonth = expirationDateToMonth;
        }
    }

	public boolean isUsersPropertyRequire() {
		return usersPropertyRequire;
	}

	public boolean isUsersPropertyOn() {
		return usersPropertyOn;
	}

	public String getThemeId() {
		return themeId;
	}

	public boolean isFavoriteAvailable() {
		// The category flag alone is enough. Otherwise the result follows isFavoriteShopFlag's
		// rule. For example, category off, users property on and shop flag on gives true, while
		// the same with users property off gives false.
		if(favoriteShopCategoryFlag){
			return true;
		}
		else if(usersPropertyOn){
			return favoriteShopFlag;
		}
		else{
			return false;
		}

	}

	public String getIntroductionUrl() {
		return introductionUrl;
	}

	public boolean isIntroduction() {
		return introduction;
	}
	// What the registration top asks before the new UI's screens
	public boolean needsFavoriteShop() {
		// Same as isFavoriteShopFlag, so this is false whenever users_property_on is off.
		return isFavoriteShopFlag();
	}
	public boolean needsIntroductionGuide() {
		// Needs both the introduction flag and a non-empty introduction URL.
		return introduction && !introductionUrl.equals("");
	}
	// the registration form's attribute page (RootActivityImpl.attributeConfig)
	public boolean isAttrEnabled() { return usersPropertyOn; }
	public boolean isRegisterRequired() { return usersPropertyRequire; }
	public boolean isFavoriteEnabled() { return isFavoriteAvailable(); }
	/** Favourites are picked by category on the shop screens and listed in a table. */
	public boolean useFavoriteTable() { return favoriteShopCategoryFlag; }
	/** A further step (the prepaid card) follows the form; no response turns it on. */
	public boolean isNextStep() { return false; }
	/**
	 * Returns the attribute's label name from users_property_param1_name. Its choices come from
	 * getProperty1Options, which can be null.
	 */
	public String getProperty1Value() { return usersPropertyParam1Name; }
	public String getProperty2Value() { return usersPropertyParam2Name; }
	public ArrayList<String> getProperty1Options() { return usersPropertyParam1Values; }
	public ArrayList<String> getProperty2Options() { return usersPropertyParam2Values; }
	/** Flags the CTC registration screen reads; no response carries them. */
	public boolean isFlagN() { return false; }
	public boolean isFlagO() { return false; }
	public boolean isFlagP() { return false; }
	public boolean isFlagQ() { return false; }
	/** The member's attributes must be entered before the app is used. */
	public boolean isRegistrationInProgress() {
		// True only when both users_property_on and users_property_require were parsed as on.
		return usersPropertyOn && usersPropertyRequire;
	}

	public boolean isBeaconStamp() {
		return beaconStamp;
	}

	private String uniqueId = "";
	/**
	 * Empty until unique_id is parsed under root. release leaves it unchanged.
	 */
	public String getUniqueId() { return uniqueId; }

	public String getNecCode() {
		// Null until nec_code is parsed, and "" after release.
		return necCode;
	}

	public String getNecStamps() {
		return necStamps;
	}

}
