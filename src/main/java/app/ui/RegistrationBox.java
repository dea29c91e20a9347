/*
 * Builds one labeled cell of an editing form: a bold title on the left and, on the right, a value
 * view whose kind comes from BoxType. The cell height is taken from a scaled background image or
 * from fixed dp values. buildBoxOfType must run first, because setupSpinner, setDateText and
 * setTextFilter act on the views it creates: mTextView exists only for EDITBOX, box_value only for
 * the other types, and triangleImage only for DATEBOX. setupSpinner turns the value text into a
 * picker that opens a hidden spinner on tap and copies the chosen item in, while setDateText fills
 * and locks a date box whose stored date getSendDate then returns.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * マイページのREGISTATION編集ポップアップのエディタBOXです。
 */
public class RegistrationBox extends FrameLayout {

	//スピナーが開いているかのフラグ
	private boolean spinnerOpen = false;
	private boolean initialized = false;
	
	//反映のためのVIEW
	private TextView box_value = null;

	//スピナー
	private SettingsSpinner spinner;

	//所有するTextView(編集ボックス(フィールド) ※表的な表現では欄)
	private EditText mTextView = null;

	//日付表示時の三角
	private ImageView triangleImage = null;

	//取得した日付を文字格納
	private String upload_date = null;
	
	// 画面サイズ算出用
	DisplayMetrics metrics;
	
	// 所有するアクティビティ
	RootActivityImpl activity;
	
	// デバイス名
	String deviceModel;
	
	/**
	 * 各タイプの指定
	 */
	public enum BoxType{
		/**
		 * EDITBOX gets an EditText; TEXTBOX and DATEBOX get a TextView, and DATEBOX also gets an
		 * arrow image.
		 */
		REGISTRATIONBOX_TEXTBOX,//テキストボックス
		REGISTRATIONBOX_EDITBOX,//編集を可能なボックス
		REGISTRATIONBOX_DATEBOX,//日付ボックス
	}

	/**
	 * 各文字フィルター機能のタイプ
	 */
	public enum FilterType{
		/**
		 * Only BOX_FILTER_TYPE_TRANSFER changes anything in setTextFilter; the other two values
		 * leave the box's filters as they are.
		 */
		BOX_FILTER_TYPE_NONE,//フィルター機能無し
		BOX_FILTER_TYPE_TRANSFER,	//振込用フィルター
		BOX_FILTER_TYPE_NUMBER, 	//数字のみ対象
	}

	/**
	 * Instantiates a new registration box.
	 *　コンストラクタ
	 * @param context the context
	 */
	public RegistrationBox (Context context) {
		// The context must be a RootActivityImpl: the cast below throws ClassCastException
		// otherwise, and every later size is read from it.
		super(context);

		//各値取得用
		activity =  (RootActivityImpl)context;

		// デバイス名
		deviceModel = Build.MODEL;
	}

	/**
	 * Builds the edit box.
	 *　エディットボックス作成
	 * @param title the title
	 * @param category the category
	 */
	public void buildEditBox(String title, String category) {

		// Shortcut for an edit box with the normal cell background and the image-based height.
		buildBoxOfType(title,category,BoxType.REGISTRATIONBOX_EDITBOX,false);
	}

	/**
	 * 各Box要素の作成
	 * @param title タイトル
	 * @param category カテゴリ(詳しい中身)
	 * @param type　ボックスの種類
	 * @param SaveAddressBox　住所保存ボックスの場合の高さ調整
	 */
	public void buildBoxOfType(String title, String category,BoxType type, boolean SaveAddressBox) {

		// Address-save boxes get no cell background of their own and use the fixed heights chosen
		// at the end.
		if(!SaveAddressBox) {
			// セルの色
			setBackgroundResource(R.drawable.favorite_table_bg);
		}

		//ズーム
		metrics = getContext().getResources().getDisplayMetrics();
		float spUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3.5f, metrics);

		//TextView title
		TextView textview = new TextView(getContext());
		// テキスト色
		textview.setTextColor(Color.rgb(187, 187, 187));
		// 太字セット
		textview.setTypeface(null, Typeface.BOLD);
		//SPサイズを変更
		textview.setTextSize(activity.getScrollY() * 14);
		//position 縦方向真ん中に配置
		textview.setGravity(Gravity.CENTER_VERTICAL);
		textview.setText(title);
		//パディング設定
		int padding_in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
		// The title takes 33% of the getZoomLevel value and the full cell height; the value view
		// on the right takes 66.7%, so together they nearly fill the width.
		FrameLayout.LayoutParams textviewFramelt = new FrameLayout.LayoutParams((int)(activity.getZoomLevel() * 0.330),
				FrameLayout.LayoutParams.MATCH_PARENT);
		textviewFramelt.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		textviewFramelt.leftMargin = padding_in_dp;
		textview.setLayoutParams(textviewFramelt);
		this.addView(textview);

		//指定したボックスのタイプを代入
		if(type == BoxType.REGISTRATIONBOX_EDITBOX) {//編集ボックス作成

			// 10dp in pixels (for example, 20 at density 2), kept as right padding between the
			// right-aligned text and the cell edge.
			int paddingpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

			//EdiView Category
			mTextView = new EditText(getContext());
			// 背景
			mTextView.setBackground(null);
			// 太字セット
			mTextView.setTypeface(null, Typeface.BOLD);
			//テキスト入力
			mTextView.setInputType(InputType.TYPE_CLASS_TEXT);
			// The typed text takes the box's own text size, scaled to the screen as the title's.
			mTextView.setTextSize(activity.getScrollY() * 14);
			//座標セット
			mTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			// The category text is only a hint, so getEditBox().getText() stays empty until the
			// user types.
			mTextView.setHint(category);
			mTextView.setEllipsize(TextUtils.TruncateAt.END);//右端におけるテキスト省略
			mTextView.setSingleLine();//1行のみ
			mTextView.setHintTextColor(Color.rgb(210, 210, 210));
			mTextView.setTextColor(Color.rgb(48, 45, 34));
			//有効化
			mTextView.setEnabled(true);
			mTextView.setMaxLines(1);
			mTextView.setPadding(0, 10, paddingpix, 0);
			// A WRAP_CONTENT height with CENTER_VERTICAL gravity keeps the edit line centered in
			// the fixed-height cell.
			FrameLayout.LayoutParams mTextViewLayoutParams = new FrameLayout.LayoutParams((int)(activity.getZoomLevel() * 0.667), (int)(FrameLayout.LayoutParams.WRAP_CONTENT));
			mTextViewLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			mTextView.setLayoutParams(mTextViewLayoutParams);
			addView(mTextView);
		}else{

			//TextView Category
			box_value = new TextView(getContext());
			// 背景
			box_value.setBackground(null);
			// The value text uses the same 14 sp size, scaled by getScrollY, as the title.
			box_value.setTextSize(activity.getScrollY() * 14 );
			// 太字セット
			box_value.setTypeface(null, Typeface.BOLD);
			//座標セット
			box_value.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			// The category shows as a hint until setText is called by the spinner listener or by
			// setDateText.
			box_value.setHint(category);
			box_value.setEllipsize(TextUtils.TruncateAt.END);//右端におけるテキスト省略
			box_value.setSingleLine();//1行のみ
			box_value.setHintTextColor(Color.rgb(210, 210, 210));
			box_value.setTextColor(Color.rgb(48, 45, 34));
			//有効化
			box_value.setEnabled(true);
			box_value.setMaxLines(1);

			padding_in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

			// Unlike the edit box, this view fills the cell height, so taps anywhere in its strip
			// reach the click listener set by setupSpinner.
			FrameLayout.LayoutParams textViewLayoutParams = new FrameLayout.LayoutParams((int)(activity.getZoomLevel() * 0.667), (int)(FrameLayout.LayoutParams.MATCH_PARENT));
			textViewLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			textViewLayoutParams.rightMargin = padding_in_dp;
			box_value.setLayoutParams(textViewLayoutParams);
			this.addView(box_value);

			// The date box adds the arrow icon, scaled by getScrollY and inset 40 scaled pixels
			// from the right, so it lies over the right part of the value text.
			if(type == BoxType.REGISTRATIONBOX_DATEBOX) {//日付ボックス作成

				// 三角

				String triangle_Image = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"setting/setting_icon_arrow.png";
				File triangle_Image_File = new File(triangle_Image);
				Bitmap bitmaptTriangle = DensityImageLoader.loadBitmap(triangle_Image_File.getAbsolutePath());
				// スケール調整
				if (activity.getScrollY() != 1) bitmaptTriangle = CommonMethod.scaleBitmap(bitmaptTriangle, bitmaptTriangle.getWidth() * activity.getScrollY(), bitmaptTriangle.getHeight() * activity.getScrollY());


				triangleImage = new ImageView(getContext());
				triangleImage.setImageBitmap(bitmaptTriangle);
				FrameLayout.LayoutParams triangleImageFrameParams = new FrameLayout.LayoutParams(
						bitmaptTriangle.getWidth(), bitmaptTriangle.getHeight());
				triangleImageFrameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				triangleImageFrameParams.rightMargin = (int) (40 * activity.getScrollY());
				triangleImage.setLayoutParams(triangleImageFrameParams);
				addView(triangleImage);
			}
		}

		// ボックスのサイズ調整
		String cell_bg = "setting/stting_cell_bg_center.png";
		// The cell height normally equals the height of this background image after scaling; the
		// image itself is not drawn here.
		File cellBackground = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+cell_bg);
		Bitmap cellBackgroundBitmap = DensityImageLoader.loadBitmap(cellBackground.getAbsolutePath());
		if (activity.getScrollY() != 1) cellBackgroundBitmap = CommonMethod.scaleBitmap(cellBackgroundBitmap, cellBackgroundBitmap.getWidth() * activity.getScrollY(), cellBackgroundBitmap.getHeight() * activity.getScrollY());


		float cellHeight = cellBackgroundBitmap.getHeight();
		//住所保存のには個別のboxの高さを指定
		if(SaveAddressBox) {
			// Address-save boxes ignore the image and use 49dp by default, or a fixed dp value for
			// a few exact getZoomLevel values, with 1440 to 1600 inclusive sharing one value.
			// Except at 480, the result is divided by activity.density; for example, 48dp at a
			// metrics density of 2 and an activity.density of 2 gives 48 pixels.
			cellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, metrics);
			if (activity.getZoomLevel() == 480) {
				cellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43.5f, metrics);
			} else if (activity.getZoomLevel() == 720) {
				cellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, metrics) / activity.density;
			} else if (activity.getZoomLevel() == 768) {
				cellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51.5f, metrics) / activity.density;
			} else if (activity.getZoomLevel() == 1080) {
				cellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.5f, metrics) / activity.density;
			} else if ((activity.getZoomLevel() >= 1440) && (activity.getZoomLevel() <= 1600)) {
				cellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.5f, metrics) / activity.density;
			}
		}

		// Sets full width and the computed height, with the float height truncated to int.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, (int)(cellHeight));
		this.setLayoutParams(params);
	}

	/**
	 * エディットボックス作成
	 * @param title the title
	 * @param category the category
	 */
	public void buildBox(String title, String category, boolean SaveAddressBox) {
		// Same as buildEditBox, but lets the caller choose the address-save height.
		buildBoxOfType(title, category, BoxType.REGISTRATIONBOX_EDITBOX, SaveAddressBox);
	}

	/**
	 * エディットボックスを返却する関数
	 * @return エディットボックス
	 *
	 */
	public EditText getEditBox(){
		// Null unless the box was built as EDITBOX.
		return mTextView;
	}

	public String getSendDate(){
		// Null until setDateText finds a non-empty delivery date; it then holds that stored date,
		// not the display text passed in.
		return upload_date;
	}

	/**
	 * マイページ配達日　
	 * テキストボックスを返却する関数
	 * @return テキストボックス
	 *
	 */
	public TextView getTextBox() {
		// Null for boxes built as EDITBOX.
		return box_value;
	}

	/**
	 * マイページ配達日　
	 * @param date
	 */
	public void setDateText(String date) {
		// Only a non-empty stored delivery date fills the text, hides the arrow and sets
		// upload_date; with an empty one the hint stays. Either way the view is disabled
		// afterwards, and a disabled view does not respond to clicks, so a spinner opener attached
		// to it stops opening.
		if (!RootActivityImpl.memberInfo.getDeliveryDate().equals("")) {
			box_value.setText(date);
			triangleImage.setVisibility(View.INVISIBLE);
			upload_date = RootActivityImpl.memberInfo.getDeliveryDate();
		}

		box_value.setEnabled(false);
	}

	/**
	 * スピナー設置
	 * @param title the title
	 * @param items the items
	 */
	public void setupSpinner(String title, final ArrayList<String> items) {

		// The spinner is kept invisible; box_value is what the user sees and taps, so this needs a
		// box that was not built as EDITBOX.
		spinner = CommonMethod.createSpinner(getContext(), items);
		//最初に表示するタイトルを設定
		spinner.set_title(title);

		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// クリック前にreturnする
				if (!spinnerOpen) return;

				spinnerOpen = false;

				// 選択値を代入
				String selectVlue = items.get(position);
				box_value.setText(selectVlue);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		};
		// Spinnerリスナー登録
		spinner.setOnItemSelectedListener(listener);
		// The same listener is registered through both setters, and the spinnerOpen check keeps it
		// from acting twice for one tap.
		spinner.setOnItemSelectedEvenIfUnchangedListener(listener);

		//スピナーをタップしたときスピナーを取りまく権属の領域をクリックしたときにスピナーを起動させる
		box_value.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag must be raised before performClick so that the resulting selection is
				// accepted.
				spinnerOpen = true;
				spinner.performClick();
			}
		});
		spinner.setVisibility(INVISIBLE);
		// Added last, so it lies above the other children, but being INVISIBLE it receives no
		// touches.
		addView(spinner);
	}


	/**
	 * BOXの入力のためのフィルター機能の調整
	 *　振込に使うようなものには除外文字などを設定制御するため
	 */
	public void setTextFilter(FilterType type){

		//フィルターの必要なEDITVIEWで無い場合
		if(mTextView == null){
			// Only edit boxes can be filtered; for other types this returns without effect.
			return;
		}

		//タイプに合った条件にあったフィルターを設定する
		if(type == FilterType.BOX_FILTER_TYPE_TRANSFER){
			//振込用：英数字のみ、6文字まで
			InputFilter alphanumericFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					// Each inserted chunk is kept only if all its characters are ASCII letters or
					// digits; otherwise the whole chunk is dropped, so pasting "ab-1" inserts
					// nothing. Deletions still work, because their source is empty and the empty
					// replacement is returned.
					if (source.toString().matches("^[0-9a-zA-Z]+$")) {
						return source;
					}
					return "";
				}
			};
			// Filters run in array order, so the 6-character limit trims input before the
			// character check; for example, with 5 characters present, typing "xy" becomes "x".
			InputFilter[] filters = {new InputFilter.LengthFilter(6), alphanumericFilter};
			mTextView.setFilters(filters);
		}
	}


}
