/*
 * Shows a read-only confirmation screen for a registration form and sends the registration request
 * when the user confirms. onCreate copies the entered values from the fragment arguments into
 * fields and shows a loading dialog. onCreateView inflates the root layout once and starts a
 * worker thread (run), which waits 400 ms and then posts back to the main looper. There
 * populateForm appends a label row, a value row and a dotted separator for each field, plus two
 * image buttons, and the loading dialog is hidden. The register button calls requestRegistration,
 * which packs the same fields into a Bundle and raises the "request_regist_user_fenledex" event,
 * while the back button navigates with "move_back".
 */
package app.fenledex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

// 会員登録の確認画面
public class ConfirmRegisterFenledexFragment extends AbstractCommonFragment implements Runnable {
	// ルートレイアウトを保持する
	RelativeLayout rootLayout;
	/**
	 * Host activity, cast in onCreate. It supplies the two scale factors used for sizes
	 * (getScrollY and getZoomLevel), the loading dialog, navigation and the navigation-bar state
	 * touched in onResume.
	 */
	RootActivityImpl activity;
	/**
	 * Taken from the activity in onCreate and used in populateForm for label strings and the
	 * dot-line drawable.
	 */
	Resources resources;
	/**
	 * This field and the fields below are filled from the arguments in onCreate, and nothing here
	 * changes them afterwards. populateForm shows them and requestRegistration sends them, so both
	 * see the values captured at creation.
	 */
	String name;
	String nameKana;
	/**
	 * This is the display text shown on screen. The request sends genderCode, which is derived
	 * from it, instead.
	 */
	String gender;
	/**
	 * This is the display text only. The request sends birthdayParam under the "Birthday" key.
	 */
	String birthday;
	String zipcode;
	String address;
	String home;
	String apartment;
	String phone;
	String category;
	String shop;
	/**
	 * Read from the argument key "bitrhday_Param" and sent as "Birthday". It is never shown on
	 * screen.
	 */
	String birthdayParam;
	String email;

	/**
	 * Shown under the app-number label in populateForm, but it is not included in the registration
	 * Bundle.
	 */
	String user;
	/**
	 * Set to "1" or "2" at the end of onCreate and sent as "Gender".
	 */
	String genderCode;

	/**
	 * Builds the entire confirmation list by appending views to one LinearLayout, so the order of
	 * addView calls is the on-screen order. Each field is a bold label indented by 0.03 of
	 * getZoomLevel, a value text indented by 0.07, and then a dotted line. Text sizes are
	 * multiplied by getScrollY. Nothing clears the container first, so a second call would append
	 * a duplicate set of rows. It must run on the main thread after rootLayout is inflated, which
	 * run ensures.
	 */
	private void populateForm() {

		// Both ids must exist in R.layout.fragment_confirm_register_fenledex. The LinearLayout is
		// looked up inside the scroll view.
		ScrollView scrollView = rootLayout.findViewById(R.id.scroll);
		LinearLayout linearLayout = scrollView.findViewById(R.id.linearConfirmRegisterFenledex);

		// 新規会員登録
		TextView tittle = new TextView(getActivity());
		tittle.setText(resources.getString(R.string.register_title));
		// setTextSize(float) takes scaled-pixel units, so the base size is multiplied by the
		// activity factor. For example, a factor of 1.5 makes this title 21.
		tittle.setTextSize(14 * activity.getScrollY());
		tittle.setTextColor(Color.rgb(33, 174, 230));
		tittle.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Margins are fractions of getZoomLevel, truncated to int by the cast. For example, a
		// value of 720 gives a top margin of (int)(0.05*720) = 36.
		titleParams.topMargin = (int) (0.05 * activity.getZoomLevel());
		tittle.setLayoutParams(titleParams);
		linearLayout.addView(tittle);

		//氏名
		TextView formName = new TextView(getActivity());
		formName.setText(resources.getString(R.string.register_name));
		formName.setTextSize(13 * activity.getScrollY());
		formName.setTextColor(Color.rgb(34, 34, 34));
		formName.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formNameParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formNameParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formName.setLayoutParams(formNameParams);
		linearLayout.addView(formName);

		//氏名の受け取り
		TextView valueName = new TextView(getActivity());
		// The name value uses size 13, the same as its label. The rows from the kana value onward
		// use 12.
		valueName.setText(name);
		valueName.setTextSize(13 * activity.getScrollY());
		valueName.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams valueNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		valueNameParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		valueNameParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valueName.setLayoutParams(valueNameParams);
		linearLayout.addView(valueName);

		// 点線
		ImageView imgDotLine1 = new ImageView(getActivity());
		imgDotLine1.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		// The separator is 0.94 of getZoomLevel wide and a fixed 3 px tall. With its 0.03 left
		// margin it spans from 0.03 to 0.97. For example, 1000 gives a 940-wide line starting at
		// 30.
		LinearLayout.LayoutParams dotLine1Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine1Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine1Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine1.setLayoutParams(dotLine1Params);
		linearLayout.addView(imgDotLine1);

		//フリガナ
		TextView formNameKana = new TextView(getActivity());
		formNameKana.setText(resources.getString(R.string.register_name_kana));
		formNameKana.setTextSize(13 * activity.getScrollY());
		formNameKana.setTextColor(Color.rgb(34, 34, 34));
		formNameKana.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formNameKanaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formNameKanaParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formNameKanaParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formNameKana.setLayoutParams(formNameKanaParams);
		linearLayout.addView(formNameKana);

		//フリガナの受け取り
		TextView NameKana = new TextView(getActivity());
		// The kana value is one size smaller (12) than the name value above it.
		NameKana.setText(nameKana);
		NameKana.setTextSize(12 * activity.getScrollY());
		NameKana.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams nameKanaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		nameKanaParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		nameKanaParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		NameKana.setLayoutParams(nameKanaParams);
		linearLayout.addView(NameKana);

		//点線
		ImageView imgDotLine2 = new ImageView(getActivity());
		imgDotLine2.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine2Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine2Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine2Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine2.setLayoutParams(dotLine2Params);
		linearLayout.addView(imgDotLine2);

		//性別
		TextView formGender = new TextView(getActivity());
		formGender.setText(resources.getString(R.string.register_gender));
		formGender.setTextSize(12 * activity.getScrollY());
		formGender.setTextColor(Color.rgb(34, 34, 34));
		formGender.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formGenderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formGenderParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formGenderParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formGender.setLayoutParams(formGenderParams);
		linearLayout.addView(formGender);

		//性別の受け取り
		TextView valueGender = new TextView(getActivity());
		// Shows the gender text as passed in, not the code that is sent.
		valueGender.setText(gender);
		valueGender.setTextSize(12* activity.getScrollY());
		valueGender.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams valueGenderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		valueGenderParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		valueGenderParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valueGender.setLayoutParams(valueGenderParams);
		linearLayout.addView(valueGender);

		//点線
		ImageView imgDotLine3 = new ImageView(getActivity());
		imgDotLine3.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine3Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine3Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine3Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine3.setLayoutParams(dotLine3Params);
		linearLayout.addView(imgDotLine3);

		//生年月日
		TextView formBirthday = new TextView(getActivity());
		formBirthday.setText(resources.getString(R.string.register_bitrhday));
		formBirthday.setTextSize(12 * activity.getScrollY());
		formBirthday.setTextColor(Color.rgb(34, 34, 34));
		formBirthday.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formBirthdayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formBirthdayParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formBirthdayParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formBirthday.setLayoutParams(formBirthdayParams);
		linearLayout.addView(formBirthday);

		//生年月日の受け取り
		TextView valueBirthday = new TextView(getActivity());
		// Shows the display form of the birthday, while requestRegistration sends birthdayParam.
		valueBirthday.setText(birthday);
		valueBirthday.setTextSize(12* activity.getScrollY());
		valueBirthday.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams valueBirthdayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		valueBirthdayParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		valueBirthdayParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valueBirthday.setLayoutParams(valueBirthdayParams);
		linearLayout.addView(valueBirthday);

		//点線
		ImageView imgDotLine4 = new ImageView(getActivity());
		imgDotLine4.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine4Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine4Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine4Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine4.setLayoutParams(dotLine4Params);
		linearLayout.addView(imgDotLine4);

		//郵便番号
		TextView formZoneCode = new TextView(getActivity());
		formZoneCode.setText(resources.getString(R.string.register_zip_code));
		formZoneCode.setTextSize(12 * activity.getScrollY());
		formZoneCode.setTextColor(Color.rgb(34, 34, 34));
		formZoneCode.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formZoneCodeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formZoneCodeParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formZoneCodeParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formZoneCode.setLayoutParams(formZoneCodeParams);
		linearLayout.addView(formZoneCode);

		//郵便番号の受け取り
		TextView valueZoneCode = new TextView(getActivity());
		valueZoneCode.setText(zipcode);
		valueZoneCode.setTextSize(12 * activity.getScrollY());
		valueZoneCode.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams zoneCodeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		zoneCodeParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		zoneCodeParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valueZoneCode.setLayoutParams(zoneCodeParams);
		linearLayout.addView(valueZoneCode);

		//点線
		ImageView imgDotLine5= new ImageView(getActivity());
		imgDotLine5.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine5Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine5Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine5Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine5.setLayoutParams(dotLine5Params);
		linearLayout.addView(imgDotLine5);

		//登録画面;郵便住所
		TextView formPostAddress = new TextView(getActivity());
		formPostAddress.setText(resources.getString(R.string.register_post_address));
		formPostAddress.setTextSize(12 * activity.getScrollY());
		formPostAddress.setTextColor(Color.rgb(34, 34, 34));
		formPostAddress.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formPostAddressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formPostAddressParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formPostAddressParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formPostAddress.setLayoutParams(formPostAddressParams);
		linearLayout.addView(formPostAddress);

		//郵便住所の受け取り
		TextView valuePostAddress = new TextView(getActivity());
		// The postal address value, sent as "Address".
		valuePostAddress.setText(address);
		valuePostAddress.setTextSize(12 * activity.getScrollY());
		valuePostAddress.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams postAddressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		postAddressParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		postAddressParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valuePostAddress.setLayoutParams(postAddressParams);
		linearLayout.addView(valuePostAddress);

		//点線
		ImageView imgDotLine6= new ImageView(getActivity());
		imgDotLine6.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine6Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine6Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine6Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine6.setLayoutParams(dotLine6Params);
		linearLayout.addView(imgDotLine6);

		//自宅番地
		TextView formNumHome = new TextView(getActivity());
		formNumHome.setText(resources.getString(R.string.register_number_home));
		formNumHome.setTextSize(12 * activity.getScrollY());
		formNumHome.setTextColor(Color.rgb(34, 34, 34));
		formNumHome.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formNumHomeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formNumHomeParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formNumHomeParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formNumHome.setLayoutParams(formNumHomeParams);
		linearLayout.addView(formNumHome);

		//自宅番地の受け取り
		TextView valueNumHome = new TextView(getActivity());
		// Read from the "Home" argument, shown here, and sent under "Address2".
		valueNumHome.setText(home);
		valueNumHome.setTextSize(12 * activity.getScrollY());
		valueNumHome.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams numHomeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		numHomeParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		numHomeParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valueNumHome.setLayoutParams(numHomeParams);
		linearLayout.addView(valueNumHome);

		//点線
		ImageView imgDotLine7= new ImageView(getActivity());
		imgDotLine7.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine7Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine7Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine7Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine7.setLayoutParams(dotLine7Params);
		linearLayout.addView(imgDotLine7);

		//建物、マンション名
		TextView formApartment = new TextView(getActivity());
		formApartment.setText(resources.getString(R.string.register_apartment));
		formApartment.setTextSize(12 * activity.getScrollY());
		formApartment.setTextColor(Color.rgb(34, 34, 34));
		formApartment.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formApartmentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formApartmentParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formApartmentParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formApartment.setLayoutParams(formApartmentParams);
		linearLayout.addView(formApartment);

		//建物、マンション名の受け取り
		TextView valueApartment = new TextView(getActivity());
		// Read from the "Apartment" argument and sent under "Address3".
		valueApartment.setText(apartment);
		valueApartment.setTextSize(12 * activity.getScrollY());
		valueApartment.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams apartmentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		apartmentParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		apartmentParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valueApartment.setLayoutParams(apartmentParams);
		linearLayout.addView(valueApartment);

		//点線
		ImageView imgDotLine8= new ImageView(getActivity());
		imgDotLine8.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine8Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine8Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine8Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine8.setLayoutParams(dotLine8Params);
		linearLayout.addView(imgDotLine8);

		//電話番号
		TextView formPhone = new TextView(getActivity());
		formPhone.setText(resources.getString(R.string.register_phone));
		formPhone.setTextSize(12 * activity.getScrollY());
		formPhone.setTextColor(Color.rgb(34, 34, 34));
		formPhone.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formPhoneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formPhoneParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formPhoneParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formPhone.setLayoutParams(formPhoneParams);
		linearLayout.addView(formPhone);

		//電話番号の受け取り
		TextView valuePhone = new TextView(getActivity());
		valuePhone.setText(phone);
		valuePhone.setTextSize(12 * activity.getScrollY());
		valuePhone.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		phoneParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		phoneParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valuePhone.setLayoutParams(phoneParams);
		linearLayout.addView(valuePhone);

		//点線
		ImageView imgDotLine9= new ImageView(getActivity());
		imgDotLine9.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine9Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine9Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine9Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine9.setLayoutParams(dotLine9Params);
		linearLayout.addView(imgDotLine9);

		//国
		TextView formCountry = new TextView(getActivity());
		formCountry.setText(resources.getString(R.string.register_country));
		formCountry.setTextSize(12 * activity.getScrollY());
		formCountry.setTextColor(Color.rgb(34, 34, 34));
		formCountry.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formCountryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formCountryParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formCountryParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formCountry.setLayoutParams(formCountryParams);
		linearLayout.addView(formCountry);

		//国の受け取り
		TextView valueCountry = new TextView(getActivity());
		// Shows category under the country label. The shop value follows directly with no label of
		// its own, and one dotted line comes after both.
		valueCountry.setText(category);
		valueCountry.setTextSize(12 * activity.getScrollY());
		valueCountry.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams countryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		countryParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		countryParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valueCountry.setLayoutParams(countryParams);
		linearLayout.addView(valueCountry);

		//郡市区
		TextView valueShop = new TextView(getActivity());
		valueShop.setText(shop);
		valueShop.setTextSize(12 * activity.getScrollY());
		valueShop.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams shopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		shopParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		// No top margin is set here, so the shop text sits right under the category text as part
		// of the same block.
		valueShop.setLayoutParams(shopParams);
		linearLayout.addView(valueShop);

		//点線
		ImageView imgDotLine10= new ImageView(getActivity());
		imgDotLine10.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine10Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine10Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine10Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine10.setLayoutParams(dotLine10Params);
		linearLayout.addView(imgDotLine10);

		//メールアドレス
		TextView formEmail = new TextView(getActivity());
		formEmail.setText(resources.getString(R.string.register_email));
		formEmail.setTextSize(12 * activity.getScrollY());
		formEmail.setTextColor(Color.rgb(34, 34, 34));
		formEmail.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formEmailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formEmailParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formEmailParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formEmail.setLayoutParams(formEmailParams);
		linearLayout.addView(formEmail);

		//メールの受け取り
		TextView valueEmail = new TextView(getActivity());
		// The email value is sent under the key "mail_address", which is unlike the other keys.
		valueEmail.setText(email);
		valueEmail.setTextSize(12 * activity.getScrollY());
		valueEmail.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		emailParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		emailParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valueEmail.setLayoutParams(emailParams);
		linearLayout.addView(valueEmail);

		//点線
		ImageView imgDotLine11= new ImageView(getActivity());
		imgDotLine11.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine11Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine11Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine11Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine11.setLayoutParams(dotLine11Params);
		linearLayout.addView(imgDotLine11);

		//アプリ番号
		TextView formApp = new TextView(getActivity());
		formApp.setText(resources.getString(R.string.register_number_app));
		formApp.setTextSize(12 * activity.getScrollY());
		formApp.setTextColor(Color.rgb(34, 34, 34));
		formApp.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams formAppParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formAppParams.leftMargin = (int) (0.03 * activity.getZoomLevel());
		formAppParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		formApp.setLayoutParams(formAppParams);
		linearLayout.addView(formApp);

		//アプリ番号の受け取り
		TextView valueApp = new TextView(getActivity());
		// The user value is displayed only and is not part of the registration request.
		valueApp.setText(user);
		valueApp.setTextSize(12 * activity.getScrollY());
		valueApp.setTextColor(Color.rgb(34, 34, 34));
		LinearLayout.LayoutParams appParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		appParams.leftMargin = (int) (0.07 * activity.getZoomLevel());
		appParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		valueApp.setLayoutParams(appParams);
		linearLayout.addView(valueApp);

		//点線
		ImageView imgDotLine12 = new ImageView(getActivity());
		imgDotLine12.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));
		LinearLayout.LayoutParams dotLine12Params = new LinearLayout.LayoutParams((int) (0.94 * activity.getZoomLevel()), 3);
		dotLine12Params.leftMargin = (int) (0.03 * activity.getZoomLevel());
		dotLine12Params.topMargin = (int) (0.03 * activity.getZoomLevel());
		imgDotLine12.setLayoutParams(dotLine12Params);
		linearLayout.addView(imgDotLine12);

		//登録ボタン
		String pathRegister = AppPreferences.getInstance(getContext()).getUrlCommon() + "fenledex/register_btn_entry.png";
		File file = new File(pathRegister);
		String pathImgRegister = file.getAbsolutePath();
		// The image is loaded from disk on the main thread, because populateForm runs inside the
		// posted runnable.
		Bitmap imageRegister = DensityImageLoader.loadBitmap(pathImgRegister);
		Bitmap scaleBitmapRegister = null;
		// Scaling happens only when the factor is not exactly 1f. For example, a 200x60 image with
		// a factor of 1.5 becomes 300x90, and with a factor of exactly 1f the loaded bitmap is
		// used unchanged.
		if (activity.getScrollY() != 1f) {
			scaleBitmapRegister = CommonMethod.scaleBitmap(imageRegister, imageRegister.getWidth() * activity.getScrollY(), imageRegister.getHeight() * activity.getScrollY());
		} else {
			scaleBitmapRegister = imageRegister;
		}
		ImageView btnRegister = new ImageView(getActivity());
		btnRegister.setImageBitmap(scaleBitmapRegister);
		LinearLayout.LayoutParams btnRegisterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnRegisterParams.gravity = Gravity.CENTER_HORIZONTAL;
		// The 0.06 top margin, twice the 0.03 row spacing, separates the buttons from the last
		// dotted line.
		btnRegisterParams.topMargin = (int) (0.06 * activity.getZoomLevel());
		btnRegister.setLayoutParams(btnRegisterParams);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the register button sends the current field values with Retry set to
				// "0". Each tap raises a new event.
				requestRegistration("0");
			}
		});
		linearLayout.addView(btnRegister);

		//戻るボタン
		String pathBack = AppPreferences.getInstance(getContext()).getUrlCommon() + "fenledex/register_btn_back.png";
		File fileBack = new File(pathBack);
		String pathImgBack = fileBack.getAbsolutePath();
		// The back image is loaded and scaled the same way as the register image above.
		Bitmap imageBack = DensityImageLoader.loadBitmap(pathImgBack);
		Bitmap scaleBitmapBack = null;
		if (activity.getScrollY() != 1f) {
			scaleBitmapBack = CommonMethod.scaleBitmap(imageBack, imageBack.getWidth() * activity.getScrollY(), imageBack.getHeight() * activity.getScrollY());
		} else {
			scaleBitmapBack = imageBack;
		}
		ImageView btnBack = new ImageView(getActivity());
		btnBack.setImageBitmap(scaleBitmapBack);
		LinearLayout.LayoutParams btnBackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnBackParams.gravity = Gravity.CENTER_HORIZONTAL;
		btnBackParams.topMargin = (int) (0.03 * activity.getZoomLevel());
		// The bottom margin of 0.08 leaves space below the last view in the scroll area.
		btnBackParams.bottomMargin = (int) (0.08 * activity.getZoomLevel());
		btnBack.setLayoutParams(btnBackParams);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the fragmentName set in onCreate as the source name, with the action
				// "move_back" and no extra data.
				activity.navigateTo(fragmentName, "move_back", null);
			}
		});
		linearLayout.addView(btnBack);
	}

	// 登録を確認ボタン押下処理
	// api:Retryとして送る値
	public void requestRegistration(String api) {
		// The receiver of "request_regist_user_fenledex" looks up values by these exact keys.
		// Renaming one here silently drops that field.
		Bundle bundle = new Bundle();
		bundle.putString("Name", name);
		bundle.putString("NameKana", nameKana);
		bundle.putString("Gender", genderCode);
		bundle.putString("Birthday", birthdayParam);
		bundle.putString("Zipcode", zipcode);
		bundle.putString("Address", address);
		bundle.putString("Address2", home);
		bundle.putString("Address3", apartment);
		bundle.putString("Phone", phone);
		bundle.putString("Category", category);
		bundle.putString("Shop", shop);
		bundle.putString("mail_address", email);
		bundle.putString("Retry", api);
		// 登録リクエストを送る
		sendEvent("", "request_regist_user_fenledex", bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fragmentName is inherited, and it is also used as the source name when the back button
		// navigates.
		fragmentName = "ConfirmRegisterFenledexFragment";
		// The host must be a RootActivityImpl, otherwise this cast throws ClassCastException.
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// Arguments must be present, because every field below is read from them. Bundle.getString
		// returns null for a missing key, and the field then stays null.
		Bundle arguments = getArguments();

		name = arguments.getString("Name");  //氏名
		nameKana = arguments.getString("NameKana");  //フリガナ
		gender = arguments.getString("Gender");  //性別
		birthday = arguments.getString("Birthday");  //生年月日
		zipcode = arguments.getString("Zipcode");  //郵便番号
		address = arguments.getString("Address");  //郵便住所
		home = arguments.getString("Home");  //自宅番地
		apartment = arguments.getString("Apartment");  //建物・マンション名
		phone = arguments.getString("Phone");  //電話番号
		category = arguments.getString("Category");  //国
		shop = arguments.getString("Shop");  //郡市区
		// This key is spelled "bitrhday_Param" and must match the sender exactly, or birthdayParam
		// stays null.
		birthdayParam = arguments.getString("bitrhday_Param");
		email = arguments.getString("Email");
		user = arguments.getString("User");

		// The dialog shown here stays up until the runnable posted by run hides it, after the form
		// is built.
		activity.showLoadingDialog(true);

		// Only the exact text "男性" maps to "1", and any other non-null value, including an empty
		// string, maps to "2". gender must be non-null here because equals is called on it.
		genderCode = gender.equals("男性") ? "1" : "2";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//すでにviewがある場合、親viewから削除
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}
		// The layout is built, and the worker thread started, only when there is no existing layout.
		// That means populateForm runs at most once per rootLayout.
		if (null == rootLayout) {
			// Inflating with a null root means the XML root's layout_* attributes are not applied
			// here. The container decides the placement when it attaches the view.
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_confirm_register_fenledex, null);
			rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));
			// The worker thread runs this fragment's run method, which delays and then builds the
			// form on the main thread.
			new Thread(this).start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Clearing and nulling rootLayout makes a later onCreateView inflate and populate a fresh
		// layout. It also tells a still-pending runnable from run to skip populateForm.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Configures the navigation bar for this screen each time it resumes. When hideNavigation
		// is set, the buttons are hidden and navigationHidden is marked. Otherwise the left and
		// right icons and listeners are set to 1 and 2, and the footer is cleared with an empty
		// name.
		if (activity != null) {
			activity.clearPendingFlag();
			if (activity.hideNavigation) {
				NavigationFragment f = activity.fragmentV2;
				if (f != null)
					f.hideButtons();
				activity.navigationHidden = true;
			} else {
				if (null != activity.fragmentV2) {
					activity.fragmentV2.setLeftNavIcon(1);
					activity.fragmentV2.setLeftClickListener(1);
					activity.fragmentV2.setRightNavIcon(2);
					activity.fragmentV2.setRightClickListener(2);
				}
				// This early return when mainFragment is null also skips the
				// setFragmentVisible(false) call below.
				if (null == activity.mainFragment) return;
				activity.selectFooterItem("", null);
			}
			activity.setFragmentVisible(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void run(){
		try {
			// 少し待ってからメインスレッドで画面を組み立てる
			Thread.sleep(400);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// rootLayout can become null if onDestroy runs during the 400 ms wait, in
					// which case the form is not built. The dialog is still hidden either way.
					if (rootLayout != null) {
						populateForm();
					}
					activity.showLoadingDialog(false);
				}
			});
		} catch (Exception e) {
		}
	}
}
