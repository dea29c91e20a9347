/*
 * Builds a road-service request form in code and sends the entered name, phone and memo to the
 * activity. onCreate caches the activity and its resources and shows a loading dialog.
 * onCreateView inflates the root layout and starts a worker thread (run), which waits 400 ms and
 * then posts buildLayout, the dialog dismissal and the background-task start to the main looper.
 * buildLayout loads images from preference-based paths, scales them by activity.getScrollY(), and
 * stacks labels, badges and three input fields in one FrameLayout using top margins that are
 * fractions of activity.getZoomLevel(). onDestroy clears rootView, so a build posted after
 * destruction is skipped.
 */
package roadservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.PalletImageCallbacks;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * Acts as its own Runnable for the delayed build thread, and registers as the image-load listener
 * of bitmapLoader, whose callback does nothing.
 */
public class RoadServiceInputFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener,Runnable {
	 //画面項目
	RelativeLayout rootView;					//RelativeLayoutのView
	/**
	 * Created in buildLayout, so it stays null until the posted build has run; the tel button and
	 * the memo key listener read it.
	 */
	public EditText nameEditText;					//名前入力フィールド
	/**
	 * Created in buildLayout; the tel button's check needs it, together with nameEditText, to hold
	 * non-blank text.
	 */
	public EditText telEditText;					//TEL入力フィールド
	/**
	 * Created in buildLayout with a 100-character filter; its text goes into the bundle under NOTE
	 * without any check.
	 */
	public EditText noteEditText;					//note入力フィールド
	//その他変数
	RootActivityImpl activity;						//コンテキスト
	/**
	 * Set in onCreate and read by the tel button handler to get the required-input error message.
	 */
	Resources resources;						//リソース類
	
	//加えてXMLレイアウトに無いオブジェクトクラス定義
	PalletImageCallbacks bitmapLoader;
	
	/**
	 * Must run on the main thread after rootView is inflated, because it looks up the scroll
	 * container inside rootView. Every child sits in a FrameLayout and overlaps the others, so
	 * rows are separated only by top margins, not by a flow layout. Images are loaded and then
	 * scaled by activity.getScrollY(), and margins are fractions of activity.getZoomLevel().
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void buildLayout(){

		activity.getLastTouchX();
		activity.getScrollY();
		
		//ScrollViewのレイアウト組立用オブジェクト
		ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
		// A ScrollView is a FrameLayout, so its child gets FrameLayout params. Full width and
		// wrap-content height let the content grow taller than the screen and scroll.
		LinearLayout scrollFrame = (LinearLayout)scrollView.findViewById(R.id.road_service_input_frame);
		scrollFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		{
			//上部のバー画像
			Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_bar.png").getAbsolutePath());

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				// The unscaled size is read first so the target size comes from the original
				// image. For example, 320x48 with a factor of 1.5 asks scaleBitmap for 480x72. A
				// factor of exactly 1.0 skips the call and keeps the loaded bitmap.
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}

				//ImageViewを用意
				ImageView image = new ImageView(getActivity());
				//画像セット
				image.setImageBitmap(bitmap);

				//LayoutParams設定
				FrameLayout.LayoutParams iParams = new FrameLayout.LayoutParams((int)activity.getZoomLevel(), bitmap.getHeight());
				// The width comes from getZoomLevel(), not from the bitmap, while the height is
				// the scaled bitmap height.
				iParams.gravity = Gravity.CENTER_HORIZONTAL;
				image.setLayoutParams(iParams);

				//追加
				scrollFrame.addView(image);

		}
		
		//白色背景Frame
		FrameLayout grayFrame = new FrameLayout(getActivity());
		// Holds the title, the three labels, their badges, the three input boxes and the button
		// area as overlapping children placed by top margin.
		grayFrame.setBackgroundColor(android.graphics.Color.WHITE);
		FrameLayout.LayoutParams gParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With wrap-content height, the frame grows to the lowest child's top margin plus that
		// child's height, which here is the button area.
		grayFrame.setLayoutParams(gParams);
		
		{
	    	//タイトルのテキストラベル
			TextView titleText = new TextView(getActivity());
			//テキストセット
			titleText.setText(R.string.road_title_service_input);
			//サイズセット
			titleText.setTextSize(16 * activity.getScrollY());
			//色セット
			titleText.setTextColor(android.graphics.Color.rgb(0x2f, 0x2f, 0x2f));
			//太字指定
			titleText.setTypeface(null, Typeface.BOLD);
			//LayoutParams設定
			FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.CENTER_HORIZONTAL;
			// Margins are cast down to whole pixels. With a zoom level of 1000 the title sits 50
			// px from the top.
			lParams.topMargin = (int) (activity.getZoomLevel() * 0.05);

			//適用
			titleText.setLayoutParams(lParams);
			
			//追加
			grayFrame.addView(titleText);
		}

		{
			//「お名前」テーブルのラベル
			TextView nameText = new TextView(getActivity());
			//テキストセット
			nameText.setText("お名前");
			//サイズセット
			nameText.setTextSize(14 * activity.getScrollY());
			//色セット
			nameText.setTextColor(android.graphics.Color.rgb(0x2f, 0x2f, 0x2f));
			//LayoutParams設定
			FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.LEFT;
			lParams.leftMargin = (int) (activity.getZoomLevel() * 0.04);
			// All rows use the same scheme. With a zoom level of 1000 the name label is at 170 px,
			// name box 250, tel label 420, tel box 500, memo label 670, memo box 750 and button
			// area 1050, each 4 percent (40 px) in from the side.
			lParams.topMargin = (int) (activity.getZoomLevel() * 0.17);

			//適用
			nameText.setLayoutParams(lParams);
			
			//追加
			grayFrame.addView(nameText);
		}
		
			{
				// The required badge uses the same top margin as its label but right gravity, so
				// the two sit on one row at opposite edges.
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_required.png").getAbsolutePath());
				

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}
		
				//ImageViewを用意
				ImageView image = new ImageView(getActivity());
				//画像セット
				image.setImageBitmap(bitmap);

				//LayoutParams設定
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				lParams.gravity = Gravity.RIGHT;
				lParams.rightMargin = (int) (activity.getZoomLevel() * 0.04);
				lParams.topMargin = (int) (activity.getZoomLevel() * 0.17);

				//追加
				image.setLayoutParams(lParams);
				
				grayFrame.addView(image);
			}
			//名前入力欄
			{
				// Unlike the badges, this box background path is built from getUrlCommonCommon().
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "roadservice/roadservice_input.png").getAbsolutePath());
				

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}
		
				//背景として使用できる様にDrawableに変換
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		
				//LayoutParam設定
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				// The box frame is exactly the size of the scaled background bitmap, so the
				// field's area follows the image size.
				lParams.gravity = Gravity.CENTER_HORIZONTAL;
				lParams.topMargin = (int) (activity.getZoomLevel() * 0.25);
				
				FrameLayout body = new FrameLayout(getActivity());
				// The image is a background drawable on a plain frame, not an ImageView, so the
				// EditText can be a child drawn over it.
				body.setBackground(drawable);
				body.setLayoutParams(lParams);

				//名前入力テキストフィールド
				nameEditText = new EditText(getActivity());
				nameEditText.setTextSize(14 * activity.getScrollY());
				nameEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				nameEditText.setHintTextColor(android.graphics.Color.rgb(0xb7, 0xb4, 0xb4));
				//テキストビューの背景を透明に
				nameEditText.setBackground(null);
				// Limits the visible height to one line of text.
				nameEditText.setMaxLines(1);

				    // Handles only the key-down Enter. It sets the text colour, hides the soft
				    // keyboard and returns true so default Enter handling does not run. Key-up
				    // events and every other key return false and keep their default behaviour.
				    nameEditText.setOnKeyListener(new OnKeyListener() {
				        @Override
				        public boolean onKey(View v, int keyCode, KeyEvent event) {
				            if (event.getAction() != KeyEvent.ACTION_DOWN) {
				                return false;
				            } else {
				                switch (keyCode) {
				                case KeyEvent.KEYCODE_ENTER:
				                	//入力文字色を設定
				                	nameEditText.setTextColor(android.graphics.Color.rgb(0x2f, 0x2f, 0x2f));
				                	
									//キーボードをしまう処理
										InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
										// A flag of 0 hides the keyboard regardless of how it was
										// shown.
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				                	// Setting the text to its own toString() keeps the same
				                	// characters but drops any spans the Editable carried.
				                	nameEditText.setText(nameEditText.getText().toString());
				                	return true;
				                }
				            }
				            return false;
				        }
				    });

				//上端と左側に余白を開けてテキストが別れるようにする。
				FrameLayout.LayoutParams eLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// The field fills the box. The small margins (5 px top and 15 px left at a zoom
				// level of 1000) keep the text clear of the background's edge.
				eLParams.gravity = Gravity.CENTER_VERTICAL;
				eLParams.topMargin = (int) (activity.getZoomLevel() * 0.005);
				eLParams.leftMargin = (int) (activity.getZoomLevel() * 0.015);
				nameEditText.setLayoutParams(eLParams);
				body.addView(nameEditText);
				//グレーパーツに適用
				grayFrame.addView(body);
		
			}
		{
	    	//電話番号のテキストラベル
			TextView titleText = new TextView(getActivity());
			//テキストセット
			titleText.setText("電話番号（連絡先）");
			//サイズセット
			titleText.setTextSize(14 * activity.getScrollY());
			//色セット
			titleText.setTextColor(android.graphics.Color.rgb(0x2f, 0x2f, 0x2f));
			//LayoutParams設定
			FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.LEFT;
			lParams.leftMargin = (int) (activity.getZoomLevel() * 0.04);
			// The tel row repeats the name row 25 percent of the zoom level lower, for both label
			// and badge.
			lParams.topMargin = (int) (activity.getZoomLevel() * 0.42);

			//適用
			titleText.setLayoutParams(lParams);
			
			//追加
			grayFrame.addView(titleText);
		}
		
			{
				// Same required badge image as the name row, right-aligned on the tel label's row.
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_required.png").getAbsolutePath());
				

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}
		
				//ImageViewを用意
				ImageView image = new ImageView(getActivity());
				//画像セット
				image.setImageBitmap(bitmap);

				//LayoutParams設定
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				lParams.gravity = Gravity.RIGHT;
				lParams.rightMargin = (int) (activity.getZoomLevel() * 0.04);
				lParams.topMargin = (int) (activity.getZoomLevel() * 0.42);

				//追加
				image.setLayoutParams(lParams);
				
				grayFrame.addView(image);
			}
			//電話番号入力欄
			{
				// Same box background and getUrlCommonCommon() prefix as the name box, placed at
				// half the zoom level.
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "roadservice/roadservice_input.png").getAbsolutePath());
				

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}
		
				//背景として使用できる様にDrawableに変換
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		
				//LayoutParam設定
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				lParams.gravity = Gravity.CENTER_HORIZONTAL;
				// 0.5 times the zoom level, for example 500 px at 1000, puts the box below the tel
				// label at 420.
				lParams.topMargin = (int) (activity.getZoomLevel() * 0.5);
				
				FrameLayout body = new FrameLayout(getActivity());
				body.setBackground(drawable);
				body.setLayoutParams(lParams);
				
				//電話番号入力テキストフィールド
				telEditText = new EditText(getActivity());
				telEditText.setTextSize(14 * activity.getScrollY());
				telEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				telEditText.setHintTextColor(android.graphics.Color.rgb(0xb7, 0xb4, 0xb4));
				//テキストビューの背景を透明に
				telEditText.setBackground(null);
				telEditText.setMaxLines(1);

				    // Same Enter handling as the name field, applied to the tel field.
				    telEditText.setOnKeyListener(new OnKeyListener() {
				        @Override
				        public boolean onKey(View v, int keyCode, KeyEvent event) {
				            if (event.getAction() != KeyEvent.ACTION_DOWN) {
				                return false;
				            } else {
				                switch (keyCode) {
				                case KeyEvent.KEYCODE_ENTER:
				                	telEditText.setTextColor(android.graphics.Color.rgb(0x2f, 0x2f, 0x2f));

									//キーボードをしまう処理
										InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				                	// Same re-set as the name field: the characters are kept and
				                	// any spans are dropped.
				                	telEditText.setText(telEditText.getText().toString());
				                	return true;
				                }
				            }
				            return false;
				        }
				    });

				//上端と左側に余白を開けてテキストが別れるようにする。
				FrameLayout.LayoutParams eLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				eLParams.gravity = Gravity.CENTER_VERTICAL;
				eLParams.topMargin = (int) (activity.getZoomLevel() * 0.005);
				eLParams.leftMargin = (int) (activity.getZoomLevel() * 0.015);
				telEditText.setLayoutParams(eLParams);
				body.addView(telEditText);
				//グレーパーツに適用
				grayFrame.addView(body);
		
			}
		
		//完成させたグレーパーツをスクロール枠に適用
		scrollFrame.addView(grayFrame);
		// メモ
		{
	    	//メモのテキストラベル
			TextView titleText = new TextView(getActivity());
			//テキストセット
			titleText.setText("メモ");
			//サイズセット
			titleText.setTextSize(14 * activity.getScrollY());
			//色セット
			titleText.setTextColor(android.graphics.Color.rgb(0x2f, 0x2f, 0x2f));
			//LayoutParams設定
			FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.LEFT;
			lParams.leftMargin = (int) (activity.getZoomLevel() * 0.04);
			// grayFrame is already attached to scrollFrame at this point. Views added now still
			// show because the same frame object is filled in.
			lParams.topMargin = (int) (activity.getZoomLevel() * 0.67);

			//適用
			titleText.setLayoutParams(lParams);
			
			//追加
			grayFrame.addView(titleText);
		}
		
			{
				// The memo row uses a different badge image from the two required rows.
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_any.png").getAbsolutePath());
				

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}
		
				//ImageViewを用意
				ImageView image = new ImageView(getActivity());
				//画像セット
				image.setImageBitmap(bitmap);

				//LayoutParams設定
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				lParams.gravity = Gravity.RIGHT;
				lParams.rightMargin = (int) (activity.getZoomLevel() * 0.04);
				lParams.topMargin = (int) (activity.getZoomLevel() * 0.67);

				//追加
				image.setLayoutParams(lParams);
				
				grayFrame.addView(image);
			}
			//メモ入力欄
			{
				// The memo box uses its own background image under the getUrlCommonCommon()
				// prefix.
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "roadservice/member_login-input_memo.png").getAbsolutePath());
				

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}
		
				//背景として使用できる様にDrawableに変換
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		
				//LayoutParam設定
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				lParams.gravity = Gravity.CENTER_HORIZONTAL;
				// 0.75 times the zoom level, for example 750 px at 1000, below the memo label at
				// 670.
				lParams.topMargin = (int) (activity.getZoomLevel() * 0.75);
				
				FrameLayout body = new FrameLayout(getActivity());
				body.setBackground(drawable);
				body.setLayoutParams(lParams);
				
				//メモ入力テキストフィールド
				noteEditText = new EditText(getActivity());
				noteEditText.setTextSize(14 * activity.getScrollY());
				noteEditText.setHint("100文字以内で入力してください。");
				// Top gravity starts multi-line text at the box's top edge instead of centring it
				// vertically.
				noteEditText.setGravity(Gravity.TOP | Gravity.LEFT);
				noteEditText.setHintTextColor(android.graphics.Color.rgb(0xb7, 0xb4, 0xb4));
				// The extra spacing is 6 dp converted to pixels for this display (12 px at density
				// 2.0), applied together with a 1.4 line multiplier.
				noteEditText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6,getResources().getDisplayMetrics()), 1.4f);   // 行間
				//テキストビューの背景を透明に
				noteEditText.setBackground(null);
				// The field shows at most five lines; longer text scrolls inside it.
				noteEditText.setMaxLines(5);
				//文字数を制限
				InputFilter[] filter = new InputFilter[1];
				// LengthFilter rejects typing past 100 characters and cuts pasted text to fit the
				// remaining room.
				filter[0] = new InputFilter.LengthFilter(100);
				noteEditText.setFilters(filter);

				    // Only a key-down Enter is consumed and closes the keyboard; other keys and
				    // actions return false.
				    noteEditText.setOnKeyListener(new OnKeyListener() {
				        @Override
				        public boolean onKey(View v, int keyCode, KeyEvent event) {
				            if (event.getAction() != KeyEvent.ACTION_DOWN) {
				                return false;
				            } else {
				                switch (keyCode) {
				                case KeyEvent.KEYCODE_ENTER:
				                	nameEditText.setHintTextColor(android.graphics.Color.rgb(0x2f, 0x2f, 0x2f));

									//キーボードをしまう処理
										InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				                	nameEditText.setText(nameEditText.getText().toString());
				                	return true;
				                }
				            }
				            return false;
				        }
				    });

				//上端と左側に余白を開けてテキストが別れるようにする。
				FrameLayout.LayoutParams eLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				eLParams.gravity = Gravity.CENTER_VERTICAL;
				eLParams.topMargin = (int) (activity.getZoomLevel() * 0.005);
				eLParams.leftMargin = (int) (activity.getZoomLevel() * 0.015);
				noteEditText.setLayoutParams(eLParams);
				
				//TextViewの中にスクロールできるようにする
				noteEditText.setOnTouchListener(new View.OnTouchListener() {
				    // Only when the memo field has focus does it ask its parents not to intercept
				    // touches. A vertical drag then scrolls the text inside the field instead of
				    // the outer ScrollView.
				    public boolean onTouch(View v, MotionEvent event) {
				    	if (noteEditText.hasFocus()) {
				    		// requestDisallowInterceptTouchEvent is passed up the parent chain, so
				    		// it reaches the ScrollView through the box and grayFrame.
				    		v.getParent().requestDisallowInterceptTouchEvent(true);
				    		switch (event.getAction() & MotionEvent.ACTION_MASK){
				    		case MotionEvent.ACTION_SCROLL:
				    			// On ACTION_SCROLL, interception is allowed again and the event is
				    			// consumed.
				    			v.getParent().requestDisallowInterceptTouchEvent(false);
				    			return true;
				    		}
				    	}
				    	// Returning false lets the EditText handle the touch itself, for cursor
				    	// placement and focus.
				    	return false;
				    }
				});
				
				// The note field is added to its box only after its listeners are set.
				body.addView(noteEditText);
				//グレーパーツに適用
				grayFrame.addView(body);
		
			}
		//送信ボタン処理
		{
			// Grey area for the tel button, the caution image and the second button, placed inside
			// grayFrame below the memo box.
			FrameLayout buttonFrame = new FrameLayout(getActivity());
			buttonFrame.setBackgroundColor(android.graphics.Color.rgb(0xee, 0Xee, 0Xee));
			//LayoutParams設定
			FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lParams.gravity = Gravity.CENTER_HORIZONTAL;
			// Placed at 1.05 times the zoom level (1050 px at 1000), below the memo box that
			// starts at 750.
			lParams.topMargin = (int)(activity.getZoomLevel() * 1.05);

			//適用
			buttonFrame.setLayoutParams(lParams);
			
			{
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_tel.png").getAbsolutePath());
				

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}
		
				//ImageViewを用意
				ImageView image = new ImageView(getActivity());
				//画像セット
				image.setImageBitmap(bitmap);

				//LayoutParams設定
				lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lParams.gravity = Gravity.CENTER_HORIZONTAL;
				// Wrap-content params show the bitmap at its scaled size. Margins inside
				// buttonFrame are measured from the frame's own top.
				lParams.topMargin = (int) (activity.getZoomLevel() * 0.06);

				//追加
				image.setLayoutParams(lParams);
				
				buttonFrame.addView(image);
				
				//ボタンとしてイベントを追加
				image.setOnClickListener(new View.OnClickListener() {
					// Validates, then sends, then offers a call.
					@Override
					public void onClick(View v) {
				        //入力がされているかチェックする
						String text = nameEditText.getText().toString();
						// The trimmed copies are used only for the blank check. Input that is only
						// spaces counts as empty, yet the untrimmed text is what goes into the
						// bundle.
						text = text.trim();
						String text1 = telEditText.getText().toString();
						text1 = text1.trim();
						// The name and tel fields are both required; the memo may be empty. A
						// blank name or tel shows the error dialog and stops before anything is
						// sent.
						if(text.equals("") || text1.equals("")) {
				            String title = resources.getString(R.string.dialog_required_input);
				            //ダイアログ表示
				            activity.showErrorDialog(title);
				            return;
						}
						
						//バンドル取得
				    	Bundle bundle = getArguments();
				    	// When the fragment has arguments, the values are written into that same
				    	// arguments bundle. Otherwise a new, unattached bundle is used.
				    	if(bundle == null) {
				    		//新規作成
				    		bundle = new Bundle();
				    	}
				    	//名前、電話番号、備考をセット
				    	bundle.putString("NAME", nameEditText.getText().toString());
				    	// Keys NAME, TEL and NOTE are what the SEND_MAIL_LOAD_SERVICE request
				    	// receives.
				    	bundle.putString("TEL", telEditText.getText().toString());
				    	bundle.putString("NOTE", noteEditText.getText().toString());
				    	
				    	//メール送信をリクエスト
				    	activity.dispatchRequest("SEND_MAIL_LOAD_SERVICE", "", bundle);
				    	
				    	//電話をかける確認ダイアログの表示
				    	String loadServiceNum = RootActivityImpl.contactConfig.getRoadServiceNumber();
				    	// The number comes from the static contactConfig. The confirmation is
				    	// shown right after the mail request is dispatched, without waiting on it.
				    	activity.showCallConfirm(loadServiceNum);
						
					}
					
				});

			}
			{
				// Drawn as a background on a frame sized to the scaled image, 25 percent of the
				// zoom level below buttonFrame's top.
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_caution.png").getAbsolutePath());
				

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}
				
				//背景として使用できる様にDrawableに変換
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
				
				//LayoutParam設定
				lParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				// Reuses the outer lParams variable for each child. That works because buttonFrame
				// already received its own params before the reassignment.
				lParams.gravity = Gravity.CENTER_HORIZONTAL;
				lParams.topMargin = (int) (activity.getZoomLevel() * 0.25);
				
				
				FrameLayout cautionBody = new FrameLayout(getActivity());
				cautionBody.setBackground(drawable);
				cautionBody.setLayoutParams(lParams);
		
				//追加
				buttonFrame.addView(cautionBody);
			}
			{
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_btn_re.png").getAbsolutePath());
				

				//元画像サイズ取得
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				//サイズ変更がある場合
				if(activity.getScrollY() != 1.0f) {
					//画像サイズ変更
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmapWidth * activity.getScrollY(), bitmapHeight * activity.getScrollY());
				}
		
				//ImageViewを用意
				ImageView image = new ImageView(getActivity());
				//画像セット
				image.setImageBitmap(bitmap);

				//LayoutParams設定
				lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lParams.gravity = Gravity.CENTER_HORIZONTAL;
				// At 0.36 of the zoom level this button sits below the caution image. The bottom
				// margin (200 px at 1000) adds space under it, and buttonFrame's height includes
				// that space.
				lParams.topMargin = (int) (activity.getZoomLevel() * 0.36);
				lParams.bottomMargin = (int) (activity.getZoomLevel() * 0.2);

				//追加
				image.setLayoutParams(lParams);
				
				buttonFrame.addView(image);
				
				//ボタンとしてイベントを追加
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Navigates using fragmentName, set in onCreate, with the
						// move_loadservice_common action and no bundle.
						activity.navigateTo(fragmentName, "move_loadservice_common", null);
					}
					
				});
			}
			
			grayFrame.addView(buttonFrame);
		}

	}

	/**
	 * Requires the host activity to be a RootActivityImpl; any other host fails the cast. The
	 * loading dialog shown here stays up until the posted build task hides it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//引数をセット
		fragmentName="RoadServiceInputCommonFragment";

		//インターフェースへの参照を取得しておく
		activity = (RootActivityImpl)getActivity();
		//リソース類
		resources = getActivity().getResources();

		//ローディングダイアログ開始
		activity.showLoadingDialog(true);
		
	}

	/**
	 * Builds only the empty inflated shell here. The form itself is filled in later on the main
	 * thread by buildLayout through run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and the build thread started on a fresh creation, or with saved
		// state when this instance has no view yet.
		if(savedInstanceState == null || rootView == null) {
			//レイアウトクラス生成
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_input, null);
			//背景色を設定
			rootView.setBackgroundColor(android.graphics.Color.rgb(0xEE, 0xEE, 0xEE));

			//画像読込用のローダーを生成
			bitmapLoader = new PalletImageCallbacks(getActivity());
			//イベント取得先にこのフラグメントを指定
			bitmapLoader.setListener(this);
			//スレッド起動
			new Thread(this).start();
			
		}
		
		// Returns the shell at once, before the worker thread has posted the build.
		return rootView;
	}
	
	/**
	 * Clearing rootView makes the posted task skip buildLayout if it runs after destruction.
	 */
	@Override
	public void onDestroy() {
		//rootView を空に
		if(rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		
		super.onDestroy();
	}

	/**
	 * Each resume reapplies the navigation bars, the screen number and fragment visibility, so
	 * returning from another screen restores them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(activity != null) {
			//上下のナビゲーションバーの表示更新
			activity.refreshNavigation();
			//表示中の画面番号を設定
			activity.currentScreen = 7;
			
			// A side whose id is 0 or more gets that id at position 0 (left) or 1 (right). A
			// negative id falls back to the fixed left 1 or right 2 setters.
			if(activity.fragmentV2 != null) {
				
				//左ナビ
				if(leftNaviId >= 0) {
					activity.fragmentV2.setNavIcon(leftNaviId, 0);
					activity.fragmentV2.setNavClickListener(leftNaviId, 0);
				}else{
					activity.fragmentV2.setLeftNavIcon(1);
					activity.fragmentV2.setLeftClickListener(1);
				}

				//右ナビ
				if(rightNaviId >= 0) {
					activity.fragmentV2.setNavIcon(rightNaviId, 1);
					activity.fragmentV2.setNavClickListener(rightNaviId, 1);
				}else{
					activity.fragmentV2.setRightNavIcon(2);
					activity.fragmentV2.setRightClickListener(2);
				}
			}

			// Visibility is changed only when the activity has a mainFragment.
			if(activity.mainFragment != null) {
				activity.setFragmentVisible(true);
			}
			
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The listener is registered on bitmapLoader but ignores results; buildLayout loads its images
	 * synchronously through DensityImageLoader.
	 */
	@Override
	public void onImageLoaded(Bitmap bitmap, String url) {
		
	}

	/**
	 * Runs on the worker thread started in onCreateView. It only waits and posts; all view work
	 * happens in the posted task.
	 */
	@Override
	public void run() {
			try {
				// If this sleep is interrupted, the exception is printed and nothing is posted, so
				// the layout is not built and the dialog is not hidden here.
				Thread.sleep(400);
				// 指定されたルーパーに対して、ハンドラ経由で操作をする
				Handler mHandler = new Handler(Looper.getMainLooper());
				// View creation must run on the main thread, so the build is posted to the main
				// looper's queue.
				mHandler.post(new Runnable(){
		             @Override
		            public void run() {
		            	 // rootView is null once onDestroy has run, so a destroyed fragment builds
		            	 // nothing. The loading dialog is still hidden.
		            	 if(rootView != null) {
		            		 buildLayout();
		            	 }
		            	 //ローディングダイアログ停止
		            	 activity.showLoadingDialog(false);
							// The background task starts only when the activity has fragmentV2.
							if((activity != null) && (activity.fragmentV2 != null)) {
								//バックグランドタスク開始
								activity.startBackgroundTask(true);
							}
		              }
				 });
			} catch (Exception e) {
				// Any exception from the sleep or the post is only printed.
				e.printStackTrace();
			}

		
	}
}
