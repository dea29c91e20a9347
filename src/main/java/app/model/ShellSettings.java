/*
 * Collects the app frame's settings as the parser base class hands handleValue each name and
 * value, and keeps only those whose parent element is "root". Each known name overwrites one
 * field, so the last occurrence wins. A later response changes only the names it carries, and
 * every other field keeps its default or earlier value. Flags turn true only on the exact text "1"
 * and strings are stored as given. The colour, the two floats and the query keys are parsed, and a
 * malformed one leaves its field as it was. Readers use the public fields or the getters, and
 * several getters return fixed values that no response changes.
 */
package app.model;

import parser.ElementHandler;

/**
 * The settings of the app's frame from the BASE and APPS responses (values under "root"): the act strings of
 * the footer tabs and of the home screen's buttons, the features that change where a button leads
 * (ticket, payment, masking, search), the footer and drawer metrics and the shop's homepage.
 * RootActivityImpl holds it as contactConfig, appConfig, configStore and locationHelper.
 */
public class ShellSettings extends ElementHandler {

	// footer tabs 0..4: act strings "{move},{link},{pageKey},..." (see NavigationButton)
	public String homePageIds = "";
	/**
	 * Tabs 1 to 4 use the same act-string form as homePageIds (tab 0) and are filled from
	 * footer_coupon, footer_access, footer_menu and footer_setting; a tab whose name never arrives
	 * keeps an empty string.
	 */
	public String couponPageIds = "";
	public String accessPageIds = "";
	public String menuPageIds = "";
	public String settingPageIds = "";

	/**
	 * ARGB colour, opaque light grey until divider_color arrives; handleValue drops a leading "#"
	 * and reads the rest as hex, so "#FF336699" becomes 0xFF336699, while a six-digit "336699"
	 * leaves the top byte 0.
	 */
	public int dividerColor = 0xFFCCCCCC;
	/**
	 * Both are parsed with Float.parseFloat, so "4.5" gives 4.5f; a non-number keeps 0 or the
	 * earlier value.
	 */
	public float footerIconOffset = 0;
	public float footerTopMargin = 0;

	// act strings of the home screen's five buttons
	public String[] topButtons = {"", "", "", "", ""};

	// the app's features
	public boolean allowDuplicateMenu = false;
	// footer size of the home screen's own bar
	public boolean useLargeFooter = false, useSmallFooter = false;
	/**
	 * Set from web_back and read through isWebBackEnabled.
	 */
	private boolean webBackEnabled = false;
	// query keys of the member parameters added to the member pages' URLs
	private String memberUrlKey1 = "", memberUrlKey2 = "", memberUrlKey3 = "";
	/**
	 * Set from member_index_on, and false unless that value is exactly "1".
	 */
	private boolean memberIndexEnabled = false;
	// teltalor account links (password and mail reset) open their web pages
	private boolean accountLinkEnabled = false;
	/**
	 * These start at Java's default false until ticket_flag, payment_on, search_mode and
	 * masking_on arrive, one flag each in that order.
	 */
	private boolean ticketMode, paymentEnabled, searchMode, maskingEnabled;
	// the loyalty home (RootActivityImpl.isLoyaltyMode): its service, member, stamp, column and news buttons
	public boolean loyaltyMode = false;
	// act strings of its drawer's rows (RootActivityImpl loyaltyMenu1Act ... loyaltyMenu8Act)
	public String[] loyaltyMenu = {"", "", "", "", "", "", "", ""};
	/**
	 * button_id1 fills the centre default and button_id2 the right one; both stay empty if absent.
	 */
	private String defaultTopCenterButton = "", defaultTopRightButton = "";
	/**
	 * linkMode is text, "0" by default, and is never turned into a number here, so link_mode is
	 * kept verbatim; the others come from payment_url, masking_tel, masking_url and search_link.
	 */
	private String paymentUrl = "", maskingTel = "", maskingUrl = "", linkMode = "0", searchLink = "";

	private String homepageUrl = "";
	// privacy policy page of the shop search (APP_SETING_OMISE response)
	public String privacyPolicyUrl = "";
	// image id of the shop-app bars' logo (APP_SETING_OMISE response), kept as Image_Omise
	public String omiseImageId = "";
	// path of the contact mail request (BASE response)
	private String sendMailUrl = "";
	/**
	 * couponCount stays text, "0" by default; coupon_count is stored without any check that it
	 * holds digits.
	 */
	private String titleText = "";
	private String couponCount = "0";

	/**
	 * These getters hand back the fields as they stand, which are empty strings until a response
	 * names them.
	 */
	public String getHomepageUrl() { return homepageUrl; }
	public String getTitleText() { return titleText; }
	public String getCouponCount() { return couponCount; }
	public String getSendMailUrl() { return sendMailUrl; }
	// newest app version and its least build code (BASE response), read by VersionChecker
	private String latestVersion = "", minBuildCode = "";
	public String getLatestVersion() { return latestVersion; }
	public String getMinBuildCode() { return minBuildCode; }
	public boolean isWebBackEnabled() { return webBackEnabled; }
	public String getMemberUrlKey1() { return memberUrlKey1; }
	public String getMemberUrlKey2() { return memberUrlKey2; }
	public String getMemberUrlKey3() { return memberUrlKey3; }
	public boolean isAccountLinkEnabled() { return accountLinkEnabled; }
	/**
	 * Set from transfer_on and introduction; isTranscodeEnabled below also reads transferEnabled.
	 */
	private boolean transferEnabled = false, introduceEnabled = false;
	public boolean isTransferEnabled() { return transferEnabled; }
	public boolean isIntroduceEnabled() { return introduceEnabled; }
	// the CTC (coopdeli) app: its own registration form and artwork (RootActivityImpl.isCtcApp)
	public boolean ctcApp = false;
	// the registration form's user name row and its terms links (RootActivityImpl.appSetting);
	// no response turns the name row on; the terms page comes with the privacy page (terms_url)
	public boolean userNameShown = false;
	public String termsUrl = "";
	public String getUsernameDisplay() { return ""; }
	public String getTermsUrl() { return termsUrl; }
	public String getPrivacyUrl() { return privacyPolicyUrl; }
	// the legacy settings screen: the name can be edited, the account can be cancelled, its own menu rows,
	// FAQ / how-to pages (none of these are in a response, so they keep these values) and the contact mail
	// (contact_email of the APP_SETING_OMISE response, whose row shows once it is named)
	public boolean pointsOn = false, memberOn = false, nameEditable = true, contactEnabled = false, mycarUpdateEnabled = false;
	public String faqUrl = "", howtoUrl = "", contactEmail = "";
	// the settings' licence page (APP_SETING_OMISE response)
	public String licenseUrl = "";
	/**
	 * handleValue never adds to this list, so it stays the empty list built here unless a caller
	 * fills it.
	 */
	public java.util.List<model.AppSettings.MenuItem2> menuItems = new java.util.ArrayList<>();
	public boolean isTranscodeEnabled() { return transferEnabled; }
	/**
	 * Always true, whatever the response says.
	 */
	public boolean isCancelAccountAllowed() { return true; }
	public String getContactEmail() { return contactEmail; }
	// the member screen (MemberFragment): its interest / dislike choices and which layouts it uses
	public java.util.ArrayList<String> interestList = new java.util.ArrayList<>(), dislikeList = new java.util.ArrayList<>();
	public String interestLabel = "", dislikeLabel = "";
	/**
	 * No case in handleValue sets these three, so memberActive stays true and the other two stay
	 * false.
	 */
	public boolean memberActive = true, attributeRequired = false, favoriteTableEnabled = false;
	/**
	 * The list getters return the field instances themselves, so one caller's additions are seen
	 * by every other reader.
	 */
	public java.util.ArrayList<String> getInterestList() { return interestList; }
	public String getInterestLabel() { return interestLabel; }
	public java.util.ArrayList<String> getDislikeList() { return dislikeList; }
	public String getDislikeLabel() { return dislikeLabel; }
	public boolean isMemberActive() { return memberActive; }
	public boolean isAttributeRequired() { return attributeRequired; }
	public boolean isFavoriteTableEnabled() { return favoriteTableEnabled; }
	public boolean isMemberIndexEnabled() { return memberIndexEnabled; }
	public boolean isTicketMode() { return ticketMode; }
	public boolean isPaymentEnabled() { return paymentEnabled; }
	public boolean isSearchMode() { return searchMode; }
	public boolean isMaskingEnabled() { return maskingEnabled; }
	public String getDefaultTopCenterButton() { return defaultTopCenterButton; }
	public String getDefaultTopRightButton() { return defaultTopRightButton; }
	public String getPaymentUrl() { return paymentUrl; }
	public String getMaskingTel() { return maskingTel; }
	public String getMaskingUrl() { return maskingUrl; }
	public String getLinkMode() { return linkMode; }
	public String getSearchLink() { return searchLink; }
	// the texts of the stamp card are JSON arrays, one per language
	private boolean multiLanguage = false;
	/**
	 * Set from multi_language.
	 */
	public boolean isMultiLanguage() { return multiLanguage; }
	// the QR reader and NFC stamp buttons of the stamp card
	private boolean qrButtonEnabled = false, nfcButtonEnabled = false;
	/**
	 * Set from qr_button and nfc_button.
	 */
	public boolean isQrButtonEnabled() { return qrButtonEnabled; }
	public boolean isNfcButtonEnabled() { return nfcButtonEnabled; }
	// a full stamp card is first counted by the partner (TeltaLor) API (RootActivityImpl.isPartnerApiEnabled)
	public boolean partnerStampEnabled = false;
	// the ticket details fill the used slots from the last row up
	public boolean reverseOrder = false;
	// how long a coupon's barcode stays valid once shown, "H:mm"
	private String couponValidTime = "0:30";
	/**
	 * Stored as given from coupon_valid_time; nothing here checks that it matches H:mm.
	 */
	public String getCouponValidTime() { return couponValidTime; }
	// the format of the member barcode on the point card and its popup ("0" CODE_128, "1" EAN_13, ...)
	private String barcodeType = "0";
	/**
	 * Kept as text from barcode_type, "0" by default; nothing here checks it against the known
	 * codes.
	 */
	public String getBarcodeType() { return barcodeType; }
	// my car reservation page, GNote one-time-token log-in, the road service's number
	private String reservationUrl = "", roadServiceNumber = "";
	/**
	 * Set from ott_login; reservationUrl and roadServiceNumber come from reservation_url and
	 * road_service_tel.
	 */
	public boolean ottLoginEnabled = false;
	public String getReservationUrl() { return reservationUrl; }
	public String getRoadServiceNumber() { return roadServiceNumber; }
	// the bike-shop app: its search is the bike-shop search top (RootActivityImpl.hasCachedTab)
	public boolean bikeShop = false;
	// the pages whose links the my-car web page hands to the member URL conversion
	private String moreReportUrl = "", salesLetterUrl = "", bannerLinkUrl = "";
	/**
	 * Filled from more_report_url, sales_letter_url and banner_link_url.
	 */
	public String getMoreReportUrl() { return moreReportUrl; }
	public String getSalesLetterUrl() { return salesLetterUrl; }
	public String getBannerLinkUrl() { return bannerLinkUrl; }
	// the web page: cookies whose values go into the query of the URLs named (query_param_keys, JSON
	// {cookie: part of the URL}) and the page's biometric log-in (biometric); no settings response
	// carries the others, so they keep these values
	public java.util.HashMap<String, Object> queryParamKeys = new java.util.HashMap<>();
	/**
	 * Set from biometric.
	 */
	private boolean biometricEnabled = false;
	/**
	 * handleValue never sets these, so both stay null and readers must test for null before use.
	 */
	public org.json.JSONArray specialUrls = null, externalLinkList = null;
	public boolean customFooter = false, largeFooter = false;
	/**
	 * No case fills these, so the three getters below return empty strings.
	 */
	private String registerUrl = "", loginUrl = "", storeUrl = "";
	/**
	 * These methods return fixed values: external opening, the special footer and native redirect
	 * are off, and the footer and navigation are on.
	 */
	public boolean shouldOpenExternal() { return false; }
	public boolean isFooterEnabled() { return true; }
	public boolean isSpecialFooterEnabled() { return false; }
	public boolean isNativeRedirectEnabled() { return false; }
	public boolean isBiometricEnabled() { return biometricEnabled; }
	public boolean isNavigationEnabled() { return true; }
	public String getRegisterUrl() { return registerUrl; }
	public String getLoginUrl() { return loginUrl; }
	public String getStoreUrl() { return storeUrl; }
	// favourite shops in the shop list (favorite_shop_flag) and the add button of the shop
	// info (the multi-shop favourites, favorite_shop_category_flag)
	private boolean favoriteEnabled = false, multiEnabled = false;
	/**
	 * Set from favorite_shop_flag and favorite_shop_category_flag.
	 */
	public boolean isFavoriteEnabled() { return favoriteEnabled; }
	public boolean isMultiEnabled() { return multiEnabled; }
	// the introduce text names the member who introduces when introducing earns a coupon (introduce_coupon)
	private boolean referralEnabled = false;
	public boolean isReferralEnabled() { return referralEnabled; }
	// the member card list: several membership cards (member_cards), adding one
	// (member_card_scan) and deleting one (member_card_delete); the card screens' other switches
	// keep their defaults, which no settings response names
	public boolean customMember = false, scanEnabled = false, deleteCardEnabled = false, timelineEnabled = false;
	/**
	 * These are fixed answers: the feature, the hidden add-card option and Codabar alpha input are
	 * off, and the number input and register button are shown.
	 */
	public boolean isFeatureEnabled() { return false; }
	public boolean isAddCardHidden() { return false; }
	public boolean isCodabarAlphaInput() { return false; }
	public boolean isNumberInputVisible() { return true; }
	public boolean isRegisterButtonVisible() { return true; }
	// adding a card: the member picks the card's shop, which the card needs (member_card_shop)
	private boolean shopSelectable = false;
	public boolean isShopSelectable() { return shopSelectable; }
	/**
	 * Returns the same flag as isShopSelectable, so whenever the shop can be picked it must also
	 * be picked.
	 */
	public boolean isShopSelectRequired() { return shopSelectable; }
	// the CartPlus point card (app.point2.PointFragment): its system ("3" J-POINT, "2" members), the
	// barcode's prefix, the pages of its buttons, its stamp / coupon buttons and the members' info rows
	private String systemType = "", barcodePrefix = "", membersInfoUrl = "";
	/**
	 * Set from member_info; systemType, barcodePrefix and membersInfoUrl come from system_type,
	 * barcode_prefix and members_info_url.
	 */
	private boolean memberInfoEnabled = false;
	public String ownerUrl = "", usageUrl = "", aboutUrl = "", lscUrl = "", afterMaintenanceUrl = "";
	/**
	 * stampEnabled follows point_stamp and membersInfoButtonEnabled follows members_info_button.
	 */
	public boolean stampEnabled = false, membersInfoButtonEnabled = false;
	public String getSystemType() { return systemType; }
	public String getBarcodePrefix() { return barcodePrefix; }
	public String getMembersInfoUrl() { return membersInfoUrl; }
	public boolean isMemberInfoEnabled() { return memberInfoEnabled; }
	// the point card's (and the Univa card's) pages: new member, about the points, the history
	public String pointNewUserUrl = "", pointAboutUrl = "", pointHistoryUrl = "";
	// the choice grid's seven event pages and seven access branches (shop ids), each a comma-separated list
	public String choicePages = "", choiceBranches = "";

	/**
	 * Called once for each value the parser reads, with the name of its enclosing element; it only
	 * assigns fields and returns nothing.
	 */
	@Override
	protected void handleValue(String parent, String name, String value) {
		// A value nested below any element other than root is ignored even when its name matches a
		// case below.
		if (!parent.equals("root")) return;
		// One try covers the whole switch: a failing parse ends only this call, and the field
		// keeps what it held.
		try {
			// There is no default branch, so unknown names fall through and change nothing.
			switch (name) {
				case "footer_home": homePageIds = value; break;
				case "footer_coupon": couponPageIds = value; break;
				case "footer_access": accessPageIds = value; break;
				case "footer_menu": menuPageIds = value; break;
				case "footer_setting": settingPageIds = value; break;
				case "divider_color": dividerColor = (int) Long.parseLong(value.replace("#", ""), 16); break;
				case "footer_icon_offset": footerIconOffset = Float.parseFloat(value); break;
				case "footer_top_margin": footerTopMargin = Float.parseFloat(value); break;
				case "top_button1": topButtons[0] = value; break;
				case "top_button2": topButtons[1] = value; break;
				case "top_button3": topButtons[2] = value; break;
				case "top_button4": topButtons[3] = value; break;
				case "top_button5": topButtons[4] = value; break;
				// Every flag compares with "1" exactly, so "true", " 1" or "01" all give false,
				// and a later "0" turns an earlier true back off.
				case "large_footer": useLargeFooter = value.equals("1"); break;
				case "small_footer": useSmallFooter = value.equals("1"); break;
				case "web_back": webBackEnabled = value.equals("1"); break;
				case "biometric": biometricEnabled = value.equals("1"); break;
				// The object's entries are merged into queryParamKeys without clearing it. A
				// repeated key is overwritten and earlier keys stay. If one entry fails, the
				// entries already copied remain. For example, {"sid":"path"} adds sid mapped to
				// path.
				case "query_param_keys":
					org.json.JSONObject keys = new org.json.JSONObject(value);
					for (java.util.Iterator<String> k = keys.keys(); k.hasNext(); ) {
						String key = k.next();
						queryParamKeys.put(key, keys.getString(key));
					}
					break;
				case "choice_pages": choicePages = value; break;
				case "choice_branches": choiceBranches = value; break;
				case "member_url_key1": memberUrlKey1 = value; break;
				case "member_url_key2": memberUrlKey2 = value; break;
				case "member_url_key3": memberUrlKey3 = value; break;
				case "account_link": accountLinkEnabled = value.equals("1"); break;
				case "allow_duplicate_menu": allowDuplicateMenu = value.equals("1"); break;
				case "member_index_on": memberIndexEnabled = value.equals("1"); break;
				case "ticket_flag": ticketMode = value.equals("1"); break;
				case "loyalty_mode": loyaltyMode = value.equals("1"); break;
				case "loyalty_menu1": case "loyalty_menu2": case "loyalty_menu3": case "loyalty_menu4":
				case "loyalty_menu5": case "loyalty_menu6": case "loyalty_menu7": case "loyalty_menu8":
					// The digit after "loyalty_menu" sits at index 12, so "loyalty_menu3" gives
					// '3' - '1' = 2 and fills loyaltyMenu[2]; the case labels keep the index
					// within 0..7.
					loyaltyMenu[name.charAt(12) - '1'] = value; break;
				case "payment_on": paymentEnabled = value.equals("1"); break;
				case "search_mode": searchMode = value.equals("1"); break;
				case "masking_on": maskingEnabled = value.equals("1"); break;
				case "button_id1": defaultTopCenterButton = value; break;
				case "button_id2": defaultTopRightButton = value; break;
				case "payment_url": paymentUrl = value; break;
				case "masking_tel": maskingTel = value; break;
				case "masking_url": maskingUrl = value; break;
				case "link_mode": linkMode = value; break;
				case "search_link": searchLink = value; break;
				case "homepage_url": homepageUrl = value; break;
				case "privacy_url": privacyPolicyUrl = value; break;
				case "image_omise": omiseImageId = value; break;
				case "terms_url": termsUrl = value; break;
				case "license_url": licenseUrl = value; break;
				// contactEnabled follows the value: an empty contact_email clears it and any text
				// sets it.
				case "contact_email": contactEmail = value; contactEnabled = !value.isEmpty(); break;
				case "send_mail_url": sendMailUrl = value; break;
				case "latest_version": latestVersion = value; break;
				case "min_build_code": minBuildCode = value; break;
				case "title_text": titleText = value; break;
				case "coupon_count": couponCount = value; break;
				case "multi_language": multiLanguage = value.equals("1"); break;
				case "qr_button": qrButtonEnabled = value.equals("1"); break;
				case "nfc_button": nfcButtonEnabled = value.equals("1"); break;
				case "partner_stamp": partnerStampEnabled = value.equals("1"); break;
				case "coupon_valid_time": couponValidTime = value; break;
				case "barcode_type": barcodeType = value; break;
				case "reservation_url": reservationUrl = value; break;
				case "ott_login": ottLoginEnabled = value.equals("1"); break;
				case "transfer_on": transferEnabled = value.equals("1"); break;
				case "introduction": introduceEnabled = value.equals("1"); break;
				case "ctc_flag": ctcApp = value.equals("1"); break;
				case "member_cards": customMember = value.equals("1"); break; // the member card list
				case "member_card_scan": scanEnabled = value.equals("1"); break;
				case "member_card_delete": deleteCardEnabled = value.equals("1"); break;
				case "member_card_shop": shopSelectable = value.equals("1"); break;
				case "road_service_tel": roadServiceNumber = value; break;
				case "bikeshop_flag": bikeShop = value.equals("1"); break;
				case "more_report_url": moreReportUrl = value; break;
				case "sales_letter_url": salesLetterUrl = value; break;
				case "banner_link_url": bannerLinkUrl = value; break;
				case "favorite_shop_flag": favoriteEnabled = value.equals("1"); break;
				case "favorite_shop_category_flag": multiEnabled = value.equals("1"); break;
				case "introduce_coupon": referralEnabled = value.equals("1"); break;
				case "system_type": systemType = value; break; // CartPlus
				case "barcode_prefix": barcodePrefix = value; break;
				case "owner_url": ownerUrl = value; break;
				case "usage_url": usageUrl = value; break;
				case "about_url": aboutUrl = value; break;
				case "lsc_url": lscUrl = value; break;
				case "after_maintenance_url": afterMaintenanceUrl = value; break;
				case "point_stamp": stampEnabled = value.equals("1"); break;
				case "member_info": memberInfoEnabled = value.equals("1"); break;
				case "members_info_button": membersInfoButtonEnabled = value.equals("1"); break;
				case "members_info_url": membersInfoUrl = value; break;
				case "point_new_user_url": pointNewUserUrl = value; break;
				case "point_about_url": pointAboutUrl = value; break;
				case "point_history_url": pointHistoryUrl = value; break;
			}
		} catch (NumberFormatException | org.json.JSONException e) {
			// a malformed number or JSON keeps the value before
		}
	}
}
