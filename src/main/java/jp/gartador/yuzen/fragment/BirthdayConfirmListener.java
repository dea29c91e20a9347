/*
 * Handles the Yes button of the birthday confirmation dialog. It restyles and repositions the date
 * view, saves the chosen birthday as year/month/day, and shows it in a locale-dependent order. It
 * then disables the view and logs an analytics event. All state is reached through the
 * BirthdayDateSetListener chain back to the owning fragment, whose three text buffers
 * BirthdayDateSetListener fills before this dialog is shown.
 */
package jp.gartador.yuzen.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Objects;

import jp.gartador.yuzen.RootActivityImpl;

class BirthdayConfirmListener implements DialogInterface.OnClickListener {
    final BirthdayDateSetListener dateSetListener;

    BirthdayConfirmListener(BirthdayDateSetListener dateSetListener) {
      this.dateSetListener = dateSetListener;
    }
    
    public void onClick(DialogInterface dialog, int which) {
      // -16777216 is opaque black (0xFF000000).
      this.dateSetListener.dateView.setTextColor(-16777216);
      // The size is given in dip, so the 30 is scaled by screen density rather than by the user's
      // font scale.
      this.dateSetListener.dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0F);
      this.dateSetListener.dateView.setTypeface(null, Typeface.BOLD);
      // The box is 400 by 90 dp, converted to pixels with the density kept by
      // BirthdayPickerClickListener; at density 2.0 this gives 800 by 180 px.
      FrameLayout.LayoutParams calenderTextParams = new FrameLayout.LayoutParams((int)(400.0F * this.dateSetListener.pickerClickListener.density), (int)(90.0F * this.dateSetListener.pickerClickListener.density));
      calenderTextParams.gravity = Gravity.RIGHT;
      // The top margin follows the activity's zoom level, and the int cast truncates; a zoom level
      // of 1080 gives 594 px, or 604 px (from 604.8) on the one model matched below.
      calenderTextParams.topMargin = (int)(this.dateSetListener.pickerClickListener.fragment.activity.getZoomLevel() * 0.55D);
      if (this.dateSetListener.pickerClickListener.fragment.deviceModel.contains("Google Nexus 6")) {
        calenderTextParams.topMargin = (int)(this.dateSetListener.pickerClickListener.fragment.activity.getZoomLevel() * 0.56D);
      }
      // This is a 55 dp right margin, 110 px at density 2.0, which keeps the right-gravity text
      // away from the right edge.
      calenderTextParams.rightMargin = (int)(this.dateSetListener.pickerClickListener.density * 55.0F);
      this.dateSetListener.dateView.setLayoutParams(calenderTextParams);
      this.dateSetListener.pickerClickListener.fragment.arrowView.setVisibility(View.INVISIBLE);
      // The saved value is always year/month/day, whatever display order is picked below, because
      // textBuffer1 holds the year, textBuffer2 the month and textBuffer3 the day.
      RootActivityImpl.memberInfo.saveBirthday(this.dateSetListener.pickerClickListener.fragment.textBuffer1 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer2 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer3);
      Bundle bundleGA = new Bundle();
      // The analytics bundle uses the fragment name as its key and the same year/month/day string
      // as its value.
      bundleGA.putString(this.dateSetListener.pickerClickListener.fragment.fragmentName, this.dateSetListener.pickerClickListener.fragment.textBuffer1 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer2 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer3);
      // The checks run in order on the default locale's string, so the first match wins. For the
      // date 2000-01-02, "ja_JP" shows 2000/01/02, "th_TH" shows 02/01/2000, and "en_US" shows
      // 01/02/2000.
      if(java.util.Locale.getDefault().toString().contains("ja") || java.util.Locale.getDefault().toString().equals("zh_TW") || java.util.Locale.getDefault().toString().equals("yo")){
    	  //日本語/中国語環境はYYYY/MM/DD
          //ヨルバ語環境もYYYY/MM/DD
    	  this.dateSetListener.dateView.setText(this.dateSetListener.pickerClickListener.fragment.textBuffer1 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer2 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer3);
      }else if(java.util.Locale.getDefault().toString().contains("th") || java.util.Locale.getDefault().toString().contains("vi") ){
    	  //タイ語・ベトナム語環境はDD/MM/YYYY
    	  this.dateSetListener.dateView.setText(this.dateSetListener.pickerClickListener.fragment.textBuffer3 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer2 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer1);
      }else{
        //その他のローカライズされている諸外国はMM/DD/YYYY
    	  this.dateSetListener.dateView.setText(this.dateSetListener.pickerClickListener.fragment.textBuffer2 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer3 + "/" + this.dateSetListener.pickerClickListener.fragment.textBuffer1);
      }
      // Throws NullPointerException if the fragment's activity is null; by this point the birthday
      // has already been saved and shown.
      Objects.requireNonNull(this.dateSetListener.pickerClickListener.fragment.activity);
      // dateView is the view whose click opened the picker, so disabling it stops the birthday
      // from being picked again.
      this.dateSetListener.dateView.setEnabled(false);
      //GoogleAnalytics送信(生年月日登録カスタムイベントの送信)
      this.dateSetListener.pickerClickListener.fragment.analytics.logEvent(this.dateSetListener.pickerClickListener.fragment.fragmentName, "setting_regist_birth", bundleGA);
    }
  }
