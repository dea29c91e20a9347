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
