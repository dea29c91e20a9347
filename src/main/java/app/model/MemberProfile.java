/*
 * Holds one user's state in memory: the id with its many alias getters, unread id sets, card
 * numbers, form answers and stamp card data, filled by setters and two pull parsers. parse reads a
 * registration answer into the id, transfer code and token, and parseCards rebuilds the membership
 * card list. Most fields start as "" or 0 so readers meet no null, and the user id is turned into
 * "" whenever null is given.
 */
package app.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The app user as the server registered it (users_id). RootActivityImpl holds it as memberInfo
 * and userInfo; the screens read the id under several names.
 */
public class MemberProfile {
	/**
	 * Never null: both the constructor and setUserId turn null into "".
	 */
	private String userId = "";

	// ids of the unread news, coupons and timeline entries (from the resource list)
	public Set<String> newsIds = new HashSet<String>();
	public Set<String> couponIds = new HashSet<String>();
	public Set<String> timelineIds = new HashSet<String>();
	// the day the app was installed (the timeline's first entry; null while unknown), and
	// the unread timeline entries under the name the timeline reads
	public java.util.Date installDate = null;
	public java.util.Date getInstallDate() { return installDate; }
	public Set<String> getUnread() { return timelineIds; }

	// the user's attributes that the news are filtered by ("" when not chosen)
	public String attribute1 = "", attribute2 = "", attribute3 = "", attribute4 = "";

	public MemberProfile(String userId) {
		this.userId = userId == null ? "" : userId;
	}

	public String getUserId() { return userId; }
	/**
	 * These and the other id getters all return the one field, so setUserId or parse changes every
	 * one of them.
	 */
	public String getMemberId() { return userId; }
	public String getMemberNo() { return userId; }
	public String getUserCode() { return userId; }
	// the CTC device registration sends these (notification id and app version as the push registration set them)
	public String notificationId = "", version = "";
	public String getAppUserId() { return userId; }
	public String getNotificationId() { return notificationId; }
	public String getVersion() { return version; }
	// the user's number that the TeltaLor SMS and Fenledex calls send zero-padded (0 while unregistered)
	public int getUserNumber() { return userId.matches("\\d{1,9}") ? Integer.parseInt(userId) : 0; }
	/**
	 * Same value as getUserNumber, so a non-numeric id gives 0 here too.
	 */
	public int getMobileNumber() { return getUserNumber(); }

	// the step of the multiple-coupon stamp card (STAMP_REQUEST), and the index of the
	// user's language in the multi-language texts
	private int multipleCouponCurrentStep = 0;
	public int languageIndex = 0;
	public void setMultipleCouponCurrentStep(int step) { multipleCouponCurrentStep = step; }
	public int getLanguageIndex() { return languageIndex; }
	// the member's number on the stamp card, the rank of its stamp card (STAMP_REQUEST's stamp_rank) and the
	// number of its stamps the member has seen on the card
	private String rankType = "regular";
	private int readStampCount = 0;
	public int getMemberNumber() { return getUserNumber(); } // a number: the screens format it with %07d
	public String getRankType() { return rankType; }
	public void setRankType(String rank) { rankType = rank; }
	public int getReadStampCount() { return readStampCount; }
	public void setReadStampCount(int count) { readStampCount = count; }
	// the coupon whose detail is open
	private int couponId = -1;
	public void setCouponId(int id) { couponId = id; }
	// the number of the member's prepaid (SolvaRen / FuturePay) card, also shown as its barcode
	private String cardNumber = "";
	public String getCardNumber() { return cardNumber; }
	public void setCardNumber(String number) { cardNumber = number; }
	public String getCardNo() { return cardNumber; }
	public String getBarcodeNumber() { return cardNumber; }
	// the member card's four number fields (the first is the card number above)
	private String cardNumber2 = "", cardNumber3 = "", cardNumber4 = "";
	public String getCardNumber1() { return cardNumber; }
	public void setCardNumber1(String number) { cardNumber = number; }
	public String getCardNumber2() { return cardNumber2; }
	public void setCardNumber2(String number) { cardNumber2 = number; }
	public String getCardNumber3() { return cardNumber3; }
	public void setCardNumber3(String number) { cardNumber3 = number; }
	public String getCardNumber4() { return cardNumber4; }
	public void setCardNumber4(String number) { cardNumber4 = number; }

	// a news item is unread while its id is in newsIds (null once all were read)
	public boolean isUnread(int newsId) { return newsIds != null && newsIds.contains(String.valueOf(newsId)); }

	// the user registered again with its chosen shops (UserAccountRegisterViewModel)
	private String transperCode = "";
	private String token = "";

	public void setUserId(String userId) { this.userId = userId == null ? "" : userId; }
	public String getTransperCode() { return transperCode; }
	public String getToken() { return token; }
	/** The user id sent with a log-in, so that the account is joined to this installation. */
	public String getLoginParam() { return userId; }
	/** The user id that partner web pages (Umedia store, my bike registration) are opened with. */
	public String getMembersParam() { return userId; }
	public String getRegistrationParameter() { return userId; }
	// the delivery date of the member's my page (RegistrationBox.setDateText); "" while none is set
	private String deliveryDate = "";
	public String getDeliveryDate() { return deliveryDate; }

	// what the member entered on the registration form and the member / settings screens
	// (sent with USER_UPDATE_REQUEST); "" while not entered
	private String name = "", nickname = "", birthday = "", gender = "", age = "", work = "", mailAddress = "";
	/**
	 * property1 and property2 are also reached as attr1 and attr2, so setProperty1 and setAttr1
	 * change the same value.
	 */
	private String property1 = "", property2 = "", interest = "", dislike = "";
	/**
	 * true until set otherwise.
	 */
	private boolean newsPublish = true;
	private int photoIndex = 0;
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public void setUserName(String userName) { this.nickname = userName; }
	public String getBirthday() { return birthday; }
	public void setBirthday(String birthday) { this.birthday = birthday; }
	public void saveBirthday(String birthday) { this.birthday = birthday; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }
	public String getAge() { return age; }
	public void setAge(String age) { this.age = age; }
	public String getWork() { return work; }
	public void setWork(String work) { this.work = work; }
	public String getMailAddress() { return mailAddress; }
	public void setMailAddress(String mailAddress) { this.mailAddress = mailAddress; }
	// the app's two own attributes (users_property_param1/2)
	public void setProperty1(String value) { property1 = value; }
	public void setProperty2(String value) { property2 = value; }
	public String getAttr1() { return property1; }
	public void setAttr1(String value) { property1 = value; }
	public String getAttr2() { return property2; }
	public void setAttr2(String value) { property2 = value; }
	public String getInterest() { return interest; }
	public void setInterest(String interest) { this.interest = interest; }
	public String getDislike() { return dislike; }
	public void setDislike(String dislike) { this.dislike = dislike; }
	/** The member's rank (bronze, silver ...): its stamp card's rank. */
	public String getRank() { return rankType; }
	public boolean isNewsPublish() { return newsPublish; }
	public void setNewsPublish(boolean publish) { newsPublish = publish; }
	public void setPhotoIndex(int index) { photoIndex = index; }
	/** The number of the member card, in the four-field form its first field. */
	public String getMembershipNumber() { return cardNumber; }
	public String getMembershipNo1() { return cardNumber; }
	public String getMembershipNo2() { return cardNumber2; }
	public String getMembershipNo3() { return cardNumber3; }
	public String getMembershipNo4() { return cardNumber4; }
	/** The card shows the app's own design instead of the plain card. */
	public boolean isDesignCard() { return false; }

	// the member's membership cards (USER_REQUEST's membership rows), and the id
	// of the member's own icon image, which no response of this build names (0: the app's icon)
	private final java.util.ArrayList<ContentNode> cards = new java.util.ArrayList<ContentNode>();
	private int iconId = 0;
	/**
	 * Returns the live list; parseCards clears and refills it in place, so a holder sees each new
	 * set of cards.
	 */
	public java.util.ArrayList<ContentNode> getCards() { return cards; }
	public int getIconId() { return iconId; }
	public int getImageId() { return iconId; }

	/** Reads the membership rows of a USER_REQUEST answer into the cards. */
	public void parseCards(String xml) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {
		org.xmlpull.v1.XmlPullParser parser = org.xmlpull.v1.XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new java.io.StringReader(xml));
		// Cards are built in a separate list and swapped in only at the end, so a parse that
		// throws part way leaves the previous cards in place.
		java.util.ArrayList<ContentNode> read = new java.util.ArrayList<ContentNode>();
		ContentNode card = null;
		for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != org.xmlpull.v1.XmlPullParser.START_TAG) continue;
			String tag = parser.getName();
			if (tag.equals("membership")) {
				// Each membership start tag opens a new card, and the values after it go to that
				// card until the next one.
				read.add(card = new ContentNode());
				continue;
			}
			// Tags before the first membership are skipped, since there is no card yet to write
			// them to.
			if (card == null) continue;
			// nextText needs a text-only element; a listed tag with child elements makes it throw
			// and ends the parse. Response fields land in ContentNode fields of other names:
			// member_id as title, shops_id as icon URL, shop_name as link URL, name as body, so
			// readers of the cards must use those getters.
			switch (tag) {
				case "number": card.setMemberNumber(parser.nextText()); card.setDisplayNumber(card.getMemberNumber()); break;
				case "member_id": card.setTitle(parser.nextText()); break;
				case "shops_id": card.setIconUrl(parser.nextText()); break;
				case "shop_name": card.setLinkUrl(parser.nextText()); break;
				case "name": card.setBody(parser.nextText()); break;
				case "info": card.setInfo(parser.nextText()); break;
			}
		}
		cards.clear();
		cards.addAll(read);
	}

	/** Reads a USER_REGIST answer: users_id, transfer_code and onetimetoken. */
	public void parse(String xml) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {
		org.xmlpull.v1.XmlPullParser parser = org.xmlpull.v1.XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new java.io.StringReader(xml));
		for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != org.xmlpull.v1.XmlPullParser.START_TAG) continue;
			// Only tags present are written: a reply without onetimetoken keeps the previous
			// token, and a users_id tag is read wherever it is nested.
			switch (parser.getName()) {
				// Goes through setUserId, so the id's rule against null holds here as well.
				case "users_id": setUserId(parser.nextText()); break;
				case "transfer_code": transperCode = parser.nextText(); break;
				case "onetimetoken": token = parser.nextText(); break;
			}
		}
	}
}
