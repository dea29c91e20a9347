package app.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The app user as the server registered it (users_id). RootActivityImpl holds it as memberInfo
 * and userInfo; the screens read the id under several names.
 */
public class MemberProfile {
	private String userId = "";

	// ids of the unread news, coupons and timeline entries (from the resource list)
	public Set<String> newsIds = new HashSet<String>();
	public Set<String> couponIds = new HashSet<String>();
	public Set<String> timelineIds = new HashSet<String>();

	// issue 12: the user's attributes that the news are filtered by ("" when not chosen)
	public String attribute1 = "", attribute2 = "", attribute3 = "", attribute4 = "";

	public MemberProfile(String userId) {
		this.userId = userId == null ? "" : userId;
	}

	public String getUserId() { return userId; }
	public String getMemberId() { return userId; }
	public String getMemberNo() { return userId; }
	public String getUserCode() { return userId; }
	// issue 9: the CTC device registration sends these (notification id and app version as the push registration set them)
	public String notificationId = "", version = "";
	public String getAppUserId() { return userId; }
	public String getNotificationId() { return notificationId; }
	public String getVersion() { return version; }

	// issue 6: the step of the multiple-coupon stamp card (STAMP_REQUEST), and the index of the
	// user's language in the multi-language texts
	private int multipleCouponCurrentStep = 0;
	public int languageIndex = 0;
	public void setMultipleCouponCurrentStep(int step) { multipleCouponCurrentStep = step; }
	public int getLanguageIndex() { return languageIndex; }
	// the number of the member's prepaid (SolvaRen / FuturePay) card, also shown as its barcode
	private String cardNumber = "";
	public String getCardNumber() { return cardNumber; }
	public void setCardNumber(String number) { cardNumber = number; }
	public String getCardNo() { return cardNumber; }
	public String getBarcodeNumber() { return cardNumber; }
	// issue 7: the member card's four number fields (the first is the card number above)
	private String cardNumber2 = "", cardNumber3 = "", cardNumber4 = "";
	public String getCardNumber1() { return cardNumber; }
	public void setCardNumber1(String number) { cardNumber = number; }
	public String getCardNumber2() { return cardNumber2; }
	public void setCardNumber2(String number) { cardNumber2 = number; }
	public String getCardNumber3() { return cardNumber3; }
	public void setCardNumber3(String number) { cardNumber3 = number; }
	public String getCardNumber4() { return cardNumber4; }
	public void setCardNumber4(String number) { cardNumber4 = number; }

	// issue 5: a news item is unread while its id is in newsIds (null once all were read)
	public boolean isUnread(int newsId) { return newsIds != null && newsIds.contains(String.valueOf(newsId)); }

	// issue 8: the user registered again with its chosen shops (UserAccountRegisterViewModel)
	private String transperCode = "";
	private String token = "";

	public void setUserId(String userId) { this.userId = userId == null ? "" : userId; }
	public String getTransperCode() { return transperCode; }
	public String getToken() { return token; }
	/** The user id sent with a log-in, so that the account is joined to this installation. */
	public String getLoginParam() { return userId; }
	/** issue 11: the user id that partner web pages (Umedia store, my bike registration) are opened with. */
	public String getMembersParam() { return userId; }
	public String getRegistrationParameter() { return userId; }

	/** Reads a USER_REGIST answer: users_id, transfer_code and onetimetoken. */
	public void parse(String xml) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {
		org.xmlpull.v1.XmlPullParser parser = org.xmlpull.v1.XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new java.io.StringReader(xml));
		for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != org.xmlpull.v1.XmlPullParser.START_TAG) continue;
			switch (parser.getName()) {
				case "users_id": setUserId(parser.nextText()); break;
				case "transfer_code": transperCode = parser.nextText(); break;
				case "onetimetoken": token = parser.nextText(); break;
			}
		}
	}
}
