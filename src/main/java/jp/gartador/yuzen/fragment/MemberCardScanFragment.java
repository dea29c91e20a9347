/*
 * Builds a member-card registration screen in code inside an inflated scroll layout: a card
 * header, a scan row, a shop-select row, a saved-shop row and a shop-name row (each shown only
 * when its flags and settings allow), then a member number field and a register button. Typed text
 * is copied into fields on the hosting activity, and for non-custom members into the shared user
 * info card number; the register handlers read those copies rather than the views. A number counts
 * as valid when ZXing can encode it in the configured barcode type. Valid input becomes an app
 * event. onCreate must run before onCreateView, because buildContent uses the activity, resources
 * and mode that onCreate captures.
 */
package jp.gartador.yuzen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import listener.BaseClickListener;
import app.model.ContentNode;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class MemberCardScanFragment extends AbstractCommonFragment {

    /**
     * Built once and reused by later onCreateView calls while it is non-null; onDestroy empties
     * and nulls it so the next creation rebuilds everything.
     */
    RelativeLayout rootLayout;
    RootActivityImpl rootActivity;

    /**
     * Taken from the scaled center-cell background bitmap in buildContent; every row and the
     * number field use this size, so rows line up with that image.
     */
    int cellWidth;
    int cellHeight;

    FrameLayout shopLayout;
    TextView shopNameText;

    /**
     * Set to -1 when no saved shop is found in preferences; with shopMode on, a submission refuses
     * to send while it is still -1.
     */
    int shopId;
    String shopName = "";
    /**
     * Set back to true before each lookup and cleared only when a shop node matches the saved shop
     * id.
     */
    boolean shopNotFound = true;
	/**
	 * Filled from the title of the matching shop node during the saved-shop lookup; stays empty
	 * when nothing matches.
	 */
	String shopCode = "";

    EditText barcodeInput;
    EditText shopNameInput;
    /**
     * Barcode type code read in onCreate; "0", "1", "2" and "3" choose keyboard, filters and
     * validation, and any other value makes every number invalid.
     */
    String inputMode;
    /**
     * Scratch slot reused for each row's label or hint, so it holds whichever string buildContent
     * set last.
     */
    String hintText;

	/**
	 * Read once in onCreate; together with the selectable-shop setting it decides whether the
	 * shop-select row appears and whether a shop id is required on submit.
	 */
	boolean shopMode;
    public ImageView submitButton;
    Resources resources;
    /**
     * Guard against double submission on the custom-member path; it is set just before the shop
     * check and cleared again on every error return in that path.
     */
    public boolean submitting = false;
    /**
     * When non-empty at build time, it overrides the field text and the stored number; if no
     * register button is shown, it is submitted at once.
     */
    public String presetMemberNumber = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passed as the source name in every navigateTo and onAppEvent call made from this screen.
        this.fragmentName = "MemberCardNewFragment";

		// The activity, resources and mode are captured whenever they are not yet set, including
		// on a restore.
		if (savedInstanceState == null || rootActivity == null) {
			rootActivity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			// Read only here, so a change to the barcode settings does not reach a screen that is
			// already built.
			inputMode = RootActivityImpl.barcodeSettings.getBarcodeType();

			shopMode = RootActivityImpl.shopSettings.isShopSelectRequired();
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout is built when there is no saved state or when no layout exists yet.
		if (savedInstanceState == null || rootLayout == null) {
			//メニューレイアウトの生成
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_member_scan, null);

			// Plain background behind the rows, which are all added by buildContent.
			rootLayout.setBackgroundColor(Color.rgb(243, 240, 235));

			//フラグメントレイアウトの作成（テンプレートのメニューに挿入するフラグメントレイアウト）
			buildContent();
		}

		// The same view tree is handed back when the fragment view is recreated, as long as
		// onDestroy has not cleared it.
		return rootLayout;
    }

	/**
	 * Appends views to the vertical content layout in a fixed order: card frame, divider, optional
	 * scan row, optional shop rows, then the number and button area. Sizes are fractions of
	 * rootActivity.getZoomLevel(), and text sizes are getScrollY() times a base size divided by
	 * textScale. For example, with a zoom level of 1080 the non-custom card frame is
	 * (int)(1080*0.82)=885 px tall. Bitmaps are rescaled by getScrollY() whenever it is not 1.
	 */
	public void buildContent() {

		//コンテンツ（スクロールさせる部分）のレイアウトの作成
		LinearLayout llScrollContentLayout = (LinearLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.member_scan_frame);
		llScrollContentLayout.setOrientation(LinearLayout.VERTICAL);

        //カード表示エリア
        FrameLayout card_frame = new FrameLayout(getContext());
        LayoutParams card_frame_params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (rootActivity.getZoomLevel() * 0.82)//カード部分
        );

        // Custom members get a shorter card frame because no card image is shown: 0.45 of the zoom
        // level when it is exactly 1440 (648 px), otherwise 0.52 (1080 gives 561 px). Non-custom
        // members keep the 0.82 frame built above.
        card_frame.setLayoutParams(rootActivity.isCustomMember ? rootActivity.getZoomLevel() == 1440f ?
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, (int)(rootActivity.getZoomLevel() * 0.45)
                )
                :
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, (int)(rootActivity.getZoomLevel() * 0.52)
                )
                : card_frame_params
        );

        TextView txt = new TextView(getActivity());
        txt.setText(R.string.member_barcode_title_button_yes);
        // The whole quotient is truncated: with scrollY 1.3 and textScale 1, 1.3*14=18.2 becomes
        // size 18.
        txt.setTextSize((int) (rootActivity.getScrollY() * 14f / rootActivity.textScale));
        txt.setTextColor(Color.rgb(63, 63, 63));

        FrameLayout.LayoutParams txt_params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );

        txt_params.gravity = Gravity.TOP;
        txt_params.leftMargin = (int) (rootActivity.getZoomLevel() * 0.86);
        txt_params.topMargin = (int) (rootActivity.getZoomLevel() * 0.03);
        txt.setLayoutParams(txt_params);

        // Tapping the header text asks the callback to go back, passing an empty source name.
        txt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAppEvent("", "page_back", null);
            }
        });
        card_frame.addView(txt);

        //会員証
        if (!rootActivity.isCustomMember) {
            // The card illustration is shown only for non-custom members and is loaded from the
            // member folder under the common URL.
            String photoFileFullPath = new File(
                    AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/card_illust.png")
                    .getAbsolutePath();
            Bitmap bmMenuImage = DensityImageLoader.loadBitmap(photoFileFullPath);
            // Scaling both sides by getScrollY keeps the aspect ratio; a 400x250 image at 1.5
            // becomes 600x375, and the layout params below take the scaled size so the view
            // matches the image exactly.
            if (rootActivity.getScrollY() != 1f) {
                bmMenuImage = CommonMethod.scaleBitmap(bmMenuImage, bmMenuImage.getWidth() * rootActivity.getScrollY(), bmMenuImage.getHeight() * rootActivity.getScrollY());
            }
            ImageView imgViewCard = new ImageView(getActivity());
            imgViewCard.setImageBitmap(bmMenuImage);

            FrameLayout.LayoutParams img_card_params = new FrameLayout.LayoutParams(
                    bmMenuImage.getWidth(), bmMenuImage.getHeight());
            img_card_params.gravity = Gravity.CENTER_HORIZONTAL;
            img_card_params.topMargin = (int) (rootActivity.getZoomLevel() * 0.05);
            imgViewCard.setLayoutParams(img_card_params);

            card_frame.addView(imgViewCard);
        }

        //カードのテキストエリア
        FrameLayout f = new FrameLayout(getActivity());
        // Text frame 0.35 of the zoom level tall, placed 0.44 down under the card image, or 0.15
        // down for custom members, who have no image.
        FrameLayout.LayoutParams f_params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (rootActivity.getZoomLevel() * 0.35));

        f_params.gravity = Gravity.CENTER_HORIZONTAL;
        f_params.topMargin = (int) (rootActivity.getZoomLevel() * 0.44);

        if (rootActivity.isCustomMember) {
            //カスタム会員
            f_params.topMargin = (int) (rootActivity.getZoomLevel() * 0.15);
        }

        f.setLayoutParams(f_params);

        // タイトル
        TextView txtMemberTitle = new TextView(getActivity());
        txtMemberTitle.setTextColor(Color.rgb(63, 63, 63));
        txtMemberTitle.setTypeface(Typeface.DEFAULT_BOLD);
        txtMemberTitle.setTextSize((int) (rootActivity.getScrollY() * 20f / rootActivity.textScale));
        txtMemberTitle.setText(R.string.member_title);

        FrameLayout.LayoutParams txtMemberTitleParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        txtMemberTitleParams.gravity = Gravity.CENTER_HORIZONTAL;
        txtMemberTitle.setLayoutParams(txtMemberTitleParams);
        f.addView(txtMemberTitle);

        //説明テキスト
        TextView txtContent = new TextView(getActivity());
        txtContent.setText(R.string.member_content);
        txtContent.setTextColor(Color.rgb(94, 93, 92));
        // Adds 2 dp of extra line spacing, converted to pixels for this display, and keeps a
        // multiplier of 1.
        txtContent.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), 1);

        txtContent.setTextSize((int) (rootActivity.getScrollY() * 12f / rootActivity.textScale));
        FrameLayout.LayoutParams txtContentParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        txtContentParams.gravity = Gravity.LEFT;


        if (!rootActivity.isCustomMember) {
            txtContentParams.leftMargin = (int) (rootActivity.getZoomLevel() * 0.02);
            txtContentParams.topMargin = (int) (rootActivity.getZoomLevel() * 0.12);
        }

        txtContentParams.leftMargin = (int) (rootActivity.getZoomLevel() * 0.03);
        txtContentParams.rightMargin = (int) (rootActivity.getZoomLevel() * 0.03);
        txtContentParams.topMargin = (int) (rootActivity.getZoomLevel() * 0.09);

        txtContent.setLayoutParams(txtContentParams);
        f.addView(txtContent);

        card_frame.addView(f);
        llScrollContentLayout.addView(card_frame);

        //区切り線イメージ.png
        String strCommonLineImgFileName = "common/common_line.png";
        // The divider image comes from the shared common folder; the same bitmap is reused for
        // every divider and for the border line in the saved-shop row.
        File urlCommonLineImg = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + strCommonLineImgFileName);
        String strCommonLineFileFullPath = urlCommonLineImg.getAbsolutePath();
        Bitmap bmCommonLine = DensityImageLoader.loadBitmap(strCommonLineFileFullPath);
        if (rootActivity.getScrollY() != 1f) {
            // Only the width is stretched, to the full zoom level; the height stays as loaded, and
            // addDivider sets the on-screen height on its own.
            bmCommonLine = CommonMethod.scaleBitmap(bmCommonLine, rootActivity.getZoomLevel(), bmCommonLine.getHeight());
        }
        //区切り線イメージ　表示
        addDivider(llScrollContentLayout, bmCommonLine, false);


        //setting_cell_center　背景
        String centerFileFullPath = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png")
                .getAbsolutePath();
        // This bitmap is never displayed; only its scaled size is used, for the row cells and for
        // the height of the bordered number frame.
        Bitmap bmCenter = DensityImageLoader.loadBitmap(centerFileFullPath);
        if (rootActivity.getScrollY() != 1f) {
            bmCenter = CommonMethod.scaleBitmap(bmCenter, bmCenter.getWidth() * rootActivity.getScrollY(), bmCenter.getHeight() * rootActivity.getScrollY());
        }

        cellWidth = bmCenter.getWidth();
        cellHeight = bmCenter.getHeight();

        // The scan row is added only when scanning is enabled; tapping it asks the callback to
        // navigate with "move_barcode".
        if (rootActivity.barcodeScanEnabled) {
            //背景を配置する
            FrameLayout barcodeRow = new FrameLayout(getActivity());
            FrameLayout.LayoutParams barcodeRowParams = new FrameLayout.LayoutParams(
                    cellWidth, cellHeight);
            barcodeRow.setLayoutParams(barcodeRowParams);
            barcodeRow.setBackgroundColor(Color.WHITE);

            barcodeRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.navigateTo(fragmentName, "move_barcode", null);
                }
            });

            // バーコードをスキャン
            hintText = resources.getString(R.string.member_barcode_camenra);
            TextView member_barcode_camenra_txt = new TextView(getActivity());
            member_barcode_camenra_txt.setText(hintText);
            // Here the cast truncates only scrollY*16 before the division by textScale: with
            // scrollY 1.3, (int)20.8 gives 20, which is then divided. The same form is used for
            // the other 16-size rows below.
            member_barcode_camenra_txt.setTextSize((int) (rootActivity.getScrollY() * 16f) / rootActivity.textScale);
            member_barcode_camenra_txt.setTextColor(Color.rgb(63, 63, 63));
            member_barcode_camenra_txt.setTypeface(Typeface.DEFAULT_BOLD);
            member_barcode_camenra_txt.setGravity(Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams member_barcode_camenra_txt_params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            member_barcode_camenra_txt_params.leftMargin = (int) (rootActivity.getZoomLevel() * 0.04);

            member_barcode_camenra_txt.setLayoutParams(member_barcode_camenra_txt_params);
            barcodeRow.addView(member_barcode_camenra_txt);

            String infoIcon_arrow_photoFileFullPath = new File(
                    AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png")
                    .getAbsolutePath();
            Bitmap arrow_bmMenuImage = DensityImageLoader.loadBitmap(infoIcon_arrow_photoFileFullPath);
            if (rootActivity.getScrollY() != 1f) {
                arrow_bmMenuImage = CommonMethod.scaleBitmap(arrow_bmMenuImage, arrow_bmMenuImage.getWidth() * rootActivity.getScrollY(), arrow_bmMenuImage.getHeight() * rootActivity.getScrollY());
            }
            ImageView imgViewArrow = new ImageView(getActivity());
            imgViewArrow.setImageBitmap(arrow_bmMenuImage);
            FrameLayout.LayoutParams imgViewArrowParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            );
            // The arrow is vertically centered at the right edge, inset 0.04 of the zoom level to
            // match the label's left inset.
            imgViewArrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            imgViewArrowParams.rightMargin = (int) (rootActivity.getZoomLevel() * 0.04);
            imgViewArrow.setLayoutParams(imgViewArrowParams);
            barcodeRow.addView(imgViewArrow);

            llScrollContentLayout.addView(barcodeRow);

            addDivider(llScrollContentLayout, bmCommonLine, false);
        }

        // The shop-select row needs all three conditions: a custom member, selectable shops and
        // shopMode.
        if (rootActivity.isCustomMember && RootActivityImpl.shopSettings.isShopSelectable() && shopMode) {
			if (rootActivity.barcodeScanEnabled) {
			    // The top-margin divider (LinearLayout params) separates this row from the scan
			    // row only when the scan row exists.
			    addDivider(llScrollContentLayout, bmCommonLine, true);
            }

            FrameLayout layout = new FrameLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, cellHeight);
            layout.setLayoutParams(params);
            layout.setBackgroundColor(Color.WHITE);

            // The bundle tells the category screen it was opened to pick a member's shop;
            // navigation goes through the activity directly rather than through the callback.
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("memberToShop", false);
                    bundle.putBoolean("MemberChoseShop", true);
                    rootActivity.navigateTo(fragmentName, "move_category", bundle);
                }
            });

            hintText = resources.getString(R.string.member_shop_register);
            TextView txtMemberShopRegistry = new TextView(getActivity());
            txtMemberShopRegistry.setGravity(Gravity.CENTER_VERTICAL);
            txtMemberShopRegistry.setText(hintText);
            txtMemberShopRegistry.setTextSize((int) (rootActivity.getScrollY() * 16f) / rootActivity.textScale);
            txtMemberShopRegistry.setTextColor(Color.rgb(63, 63, 63));
            txtMemberShopRegistry.setTypeface(Typeface.DEFAULT_BOLD);
            FrameLayout.LayoutParams txtMemberShopRegistryParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            txtMemberShopRegistryParams.leftMargin = (int) (rootActivity.getZoomLevel() * 0.04);
            txtMemberShopRegistry.setLayoutParams(txtMemberShopRegistryParams);
            layout.addView(txtMemberShopRegistry);

            String photoFileFullPath2 = new File(
                    AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png")
                    .getAbsolutePath();
            Bitmap bmMenuImage2 = DensityImageLoader.loadBitmap(photoFileFullPath2);
            if (rootActivity.getScrollY() != 1f) {
                bmMenuImage2 = CommonMethod.scaleBitmap(bmMenuImage2, bmMenuImage2.getWidth() * rootActivity.getScrollY(), bmMenuImage2.getHeight() * rootActivity.getScrollY());
            }
			ImageView imgViewCard = new ImageView(getActivity());
            imgViewCard.setImageBitmap(bmMenuImage2);
            FrameLayout.LayoutParams imgViewCardParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            );
            imgViewCardParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            imgViewCardParams.rightMargin = (int) (rootActivity.getZoomLevel() * 0.04);
            imgViewCard.setLayoutParams(imgViewCardParams);
			layout.addView(imgViewCard);

            llScrollContentLayout.addView(layout);
        }

        // The saved-shop row is created for every custom member but stays hidden until a saved
        // shop is found in preferences.
        if (rootActivity.isCustomMember) {

            shopLayout = new FrameLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, cellHeight);
            shopLayout.setLayoutParams(params);
            shopLayout.setBackgroundColor(Color.WHITE);
            shopLayout.setVisibility(View.GONE);

            FrameLayout.LayoutParams bar_params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, (int) (rootActivity.getScrollY() * 2));

            ImageView imgViewGroupBorder = new ImageView(getActivity());
            imgViewGroupBorder.setImageBitmap(bmCommonLine);
            imgViewGroupBorder.setLayoutParams(bar_params);
            imgViewGroupBorder.setScaleType(ImageView.ScaleType.FIT_XY);

            shopLayout.addView(imgViewGroupBorder);

            shopNameText = new TextView(getActivity());
            shopNameText.setText(resources.getString(R.string.app_name));
            shopNameText.setGravity(Gravity.CENTER_VERTICAL);
            shopNameText.setTextSize((int) (rootActivity.getScrollY() * 16f) / rootActivity.textScale);
            shopNameText.setTextColor(Color.rgb(63, 63, 63));
            shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
            shopNameText.setMaxLines(1);
            FrameLayout.LayoutParams shopNameTextParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            shopNameTextParams.leftMargin = (int) (rootActivity.getZoomLevel() * 0.04);
            shopNameText.setLayoutParams(shopNameTextParams);
            shopLayout.addView(shopNameText);

            llScrollContentLayout.addView(shopLayout);

            // 保存済みの店舗（"id,店舗名"）
            String favouriteMemberShop = AppPreferences.getInstance(getContext()).getFavouriteMemberShop();
            shopId = -1;
            shopName = "";
            // The saved value is "id,name". For example "12,Ginza" gives shopId 12 and shopName
            // "Ginza" and shows the row. The id part must be a decimal integer for parseInt, and
            // only the first two comma-separated parts are read.
            if (favouriteMemberShop.length() > 0 && favouriteMemberShop.contains(",")) {
                String[] _list = favouriteMemberShop.split(",");
                shopId = Integer.parseInt(_list[0]);
                shopName = _list[1];

                shopLayout.setVisibility(View.VISIBLE);
                shopNameText.setText(shopName);

                shopNotFound = true;
                // A node matches when its icon URL string equals the saved id as text, so "12"
                // matches a node whose icon URL is "12". This needs rootActivity.memberFragment
                // and its shopNodes to be set.
                for (ContentNode shopNode : rootActivity.memberFragment.shopNodes) {
                    if (shopNode.getIconUrl().equals(String.valueOf(shopId))) {
                        shopNotFound = false;
						shopCode = shopNode.getTitle();
                        break;
                    }
                }
            } else {
                shopLayout.setVisibility(View.GONE);
            }

			// The divider closes the shop section only when the shop-select row was added above.
			if (RootActivityImpl.shopSettings.isShopSelectable() && shopMode) {
				addDivider(llScrollContentLayout, bmCommonLine, false);
			}

            if (rootActivity.shopNameInputEnabled) {
                // && binds tighter than ||, so the divider with a top margin appears when scanning
                // is on or when the shop-select row exists.
                if (rootActivity.barcodeScanEnabled || RootActivityImpl.shopSettings.isShopSelectable() && shopMode) {
                    addDivider(llScrollContentLayout, bmCommonLine, true);
                }

                FrameLayout layout = new FrameLayout(getActivity());
                LinearLayout.LayoutParams params_input = new LinearLayout.LayoutParams(cellWidth, cellHeight);
                layout.setLayoutParams(params_input);
                layout.setBackgroundColor(Color.WHITE);

                hintText = resources.getString(R.string.input_member_shop_name);
                TextView txtMemberShopInput = new TextView(getActivity());
                txtMemberShopInput.setText(hintText);
                txtMemberShopInput.setGravity(Gravity.CENTER_VERTICAL);
                txtMemberShopInput.setTextSize((int) (rootActivity.getScrollY() * 16f) / rootActivity.textScale);
                txtMemberShopInput.setTextColor(Color.rgb(63, 63, 63));
                txtMemberShopInput.setTypeface(Typeface.DEFAULT_BOLD);

                FrameLayout.LayoutParams txtMemberShopInputParams = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                txtMemberShopInputParams.leftMargin = (int) (rootActivity.getZoomLevel() * 0.04);
                txtMemberShopInput.setLayoutParams(txtMemberShopInputParams);
                layout.addView(txtMemberShopInput);

                shopNameInput = new EditText(getActivity());
                shopNameInput.setBackground(null);
                hintText = resources.getString(R.string.username_not_selected);
                shopNameInput.bringToFront();
                shopNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                shopNameInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                shopNameInput.setTextSize((int) (rootActivity.getScrollY() * 16f) / rootActivity.textScale);
                shopNameInput.setSingleLine();
                shopNameInput.setHint(hintText);
                shopNameInput.setEnabled(true);
                shopNameInput.setMaxLines(1);

                // Restores the shop name kept on the activity, so the text survives the view being
                // rebuilt.
                if(!rootActivity.inputShopName.equals("")){
                    shopNameInput.setText(rootActivity.inputShopName);
                }

                shopNameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit, an empty one included, is copied to
                        // rootActivity.inputShopName; the text size is reset to the 16 base each
                        // time.
                        String enteredShopName = ((SpannableStringBuilder) shopNameInput.getText()).toString();
                        shopNameInput.setTextSize((int) (rootActivity.getScrollY() * 16f) / rootActivity.textScale);

                        rootActivity.inputShopName = enteredShopName;   //テキスト内容を保持
                    }
                });

                // The input is 0.8 of the zoom level wide and right-aligned, so it covers the
                // right side of the row while the label shows at the left.
                FrameLayout.LayoutParams shopNameInputParams = new FrameLayout.LayoutParams(
                        (int) (rootActivity.getZoomLevel() * 0.8), LayoutParams.MATCH_PARENT);
                shopNameInputParams.gravity = Gravity.RIGHT;

                shopNameInput.setLayoutParams(shopNameInputParams);
                layout.addView(shopNameInput);

                llScrollContentLayout.addView(layout);

                if (rootActivity.barcodeScanEnabled || RootActivityImpl.shopSettings.isShopSelectable() && shopMode) {
				    addDivider(llScrollContentLayout, bmCommonLine, false);
                }
            }
        }

        // The button area is half the zoom level tall and holds the bordered number frame and the
        // register image, stacked by their top margins.
        FrameLayout card_button = new FrameLayout(getActivity());
        FrameLayout.LayoutParams card_button_params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (rootActivity.getZoomLevel() * 0.5));
        card_button.setLayoutParams(card_button_params);

        FrameLayout b_frame = new FrameLayout(getActivity());
        b_frame.setBackgroundResource(R.drawable.layout_border);

        //ボタン画像 登録 card_btn-register.png
        String card_btn_register_name = "member/card_btn-register.png";
        File card_btn_register_file = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + card_btn_register_name);
        String card_btn_register_fullpath = card_btn_register_file.getAbsolutePath();
        Bitmap bmMemberCardBtn = DensityImageLoader.loadBitmap(card_btn_register_fullpath);
        if (rootActivity.getScrollY() != 1f) {
            bmMemberCardBtn = CommonMethod.scaleBitmap(bmMemberCardBtn, bmMemberCardBtn.getWidth() * rootActivity.getScrollY(), bmMemberCardBtn.getHeight() * rootActivity.getScrollY());
        }

        // The bordered frame is as wide as the scaled register image and as tall as the center
        // cell.
        FrameLayout.LayoutParams b_frame_params = new FrameLayout.LayoutParams(
                bmMemberCardBtn.getWidth(), bmCenter.getHeight());

        b_frame_params.gravity = Gravity.CENTER_HORIZONTAL;
        b_frame_params.topMargin = (int) (rootActivity.getZoomLevel() * 0.08);
        b_frame.setLayoutParams(b_frame_params);

        // The number field exists only when the settings make it visible; otherwise barcodeInput
        // stays null and the submit paths read the number stored on the activity.
        if (RootActivityImpl.memberCardSettings.isNumberInputVisible()) {
            //バーコード入力
            barcodeInput = new EditText(getActivity());
            barcodeInput.setBackground(null);
            hintText = resources.getString(R.string.member_barcode_input);
            barcodeInput.bringToFront();
            // Text keyboard for modes 0 and 3, and for mode 2 when alphabetic Codabar input is
            // allowed; every other mode gets a numeric keyboard.
            if (inputMode.equals("0") || inputMode.equals("3") || (inputMode.equals("2") && RootActivityImpl.barcodeSettings.isCodabarAlphaInput())) {
                barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                barcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            barcodeInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            barcodeInput.setTextSize((int) (rootActivity.getScrollY() * 16f) / rootActivity.textScale);
            barcodeInput.setSingleLine();
            barcodeInput.setHint(hintText);
            barcodeInput.setEnabled(true);
            barcodeInput.setMaxLines(1);

            // A number kept from an earlier visit is restored and shown at the larger 32 size that
            // marks a non-empty field.
            if (rootActivity.inputMemberNumber != null && !rootActivity.inputMemberNumber.equals("")) {
                barcodeInput.setText(rootActivity.inputMemberNumber);
                barcodeInput.setTextSize((int) (rootActivity.getScrollY() * 32f) / rootActivity.textScale);
            }

            // The preset is applied after the restore, so it wins. The watcher is attached further
            // down, so this setText does not fire it; the number is therefore copied to the
            // activity, and for non-custom members to user info, by hand.
            if (presetMemberNumber != null && !presetMemberNumber.equals("")) {
                barcodeInput.setText(presetMemberNumber);
                rootActivity.inputMemberNumber = barcodeInput.getText().toString();
                if (!rootActivity.isCustomMember) {
                    RootActivityImpl.userInfo.setCardNumber(rootActivity.inputMemberNumber);
                }
            }

            InputFilter[] Filters;
            // In mode 0 each inserted chunk must match the pattern as a whole, or it is replaced
            // by nothing; a paste containing a space is dropped entirely. Every mode caps the
            // length at 50.
            if (inputMode.equals("0")) {
                barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);

                InputFilter input_filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        String regex = "^[0-9a-zA-Z-_.]+$";
                        if (!source.toString().matches(regex)) {
                            return "";
                        }
                        return source;
                    }
                };

                Filters = new InputFilter[]{
                        new InputFilter.LengthFilter(50),
                        input_filter};
            } else {
                Filters = new InputFilter[]{
                        new InputFilter.LengthFilter(50)
                };
            }
            barcodeInput.setFilters(Filters);

            // The number is shown in a font loaded from the app assets.
            barcodeInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/OSP-DIN.ttf"));

            // The text size signals emptiness: a non-empty field is drawn at the 32 base and an
            // empty one at 16. With scrollY 1 and textScale 1 that is 32 versus 16.
            // afterTextChanged makes the final choice.
            barcodeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    barcodeInput.setTextSize((int) (rootActivity.getScrollY() * 16f) / rootActivity.textScale);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    barcodeInput.setTextSize((int) (rootActivity.getScrollY() * 32f) / rootActivity.textScale);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String memberNumber = ((SpannableStringBuilder) barcodeInput.getText()).toString();
                    if (memberNumber != null && memberNumber.length() != 0) {
                        barcodeInput.setTextSize((int) (rootActivity.getScrollY() * 32f) / rootActivity.textScale);
                    } else {
                        barcodeInput.setTextSize((int) (rootActivity.getScrollY() * 16f) / rootActivity.textScale);
                    }

                    // Every mode stores every edit, including an empty string. Custom
                    // members never touch memberData here.
                    if (inputMode.equals("1")) {
                        if (!rootActivity.isCustomMember) {
                            RootActivityImpl.userInfo.setCardNumber(memberNumber);
                        }
                    } else {
                        if (!rootActivity.isCustomMember) {
                            RootActivityImpl.userInfo.setCardNumber(memberNumber);
                        }
                    }

                    // The activity copy is what the register button and submitMemberNumber
                    // validate, so this assignment must happen on every edit.
                    rootActivity.inputMemberNumber = memberNumber;   //テキスト内容を保持
                }
            });

            FrameLayout.LayoutParams barcodeInputParams = new FrameLayout.LayoutParams(
                    cellWidth, cellHeight);

            // The field fills one cell inside the bordered frame, with a small inset of 0.005 and
            // 0.01 of the zoom level.
            barcodeInputParams.leftMargin = (int) (rootActivity.getZoomLevel() * 0.005);
            barcodeInputParams.topMargin = (int) (rootActivity.getZoomLevel() * 0.01);
            barcodeInputParams.gravity = Gravity.LEFT;
            barcodeInput.setLayoutParams(barcodeInputParams);
            b_frame.addView(barcodeInput);
            card_button.addView(b_frame);
        }

        //ボタン登録　card_btn-register.png
        if (RootActivityImpl.memberCardSettings.isRegisterButtonVisible()) {
            submitButton = new ImageView(getActivity());
            submitButton.setImageBitmap(bmMemberCardBtn);

            FrameLayout.LayoutParams submitButtonParams = new FrameLayout.LayoutParams(
                    bmMemberCardBtn.getWidth(), bmMemberCardBtn.getHeight());

            submitButtonParams.gravity = Gravity.CENTER_HORIZONTAL;

            // With the number field present, the button sits 0.25 of the zoom level down so it
            // clears the field; without it, 0.08.
            if (barcodeInput != null) {
                submitButtonParams.topMargin = (int) (rootActivity.getZoomLevel() * 0.25);
            } else {
                submitButtonParams.topMargin = (int) (rootActivity.getZoomLevel() * 0.08);
            }
            submitButton.setLayoutParams(submitButtonParams);
            submitButton.setOnClickListener(new BaseClickListener() {
                //会員登録ボタンを表示するViewにクリックリスナーを設定
                @Override
                public void onClicked(View v) {

                    // Checks the number stored on the activity, not the view. isValidMemberNumber
                    // turns the loading dialog on, so each branch below turns it off again before
                    // alerting or sending.
                    if (rootActivity.inputMemberNumber.isEmpty()) {
                        rootActivity.showLoadingDialog(false);
                        rootActivity.showAlertWithOk(getString(R.string.dialog_error),
                                getString(R.string.dialog_member_number_empty_error),
                                getString(R.string.dialog_button_close));
                        return;

                    } else if (!isValidMemberNumber(rootActivity.inputMemberNumber)) {
                        rootActivity.showLoadingDialog(false);
                        rootActivity.showAlertWithOk(getString(R.string.dialog_error),
                                getString(R.string.dialog_member_number_format_error),
                                getString(R.string.dialog_button_close));
                        return;

                    } else {
                        rootActivity.showLoadingDialog(false);
                        // Custom members are checked on the visible field when it exists. Everyone else is
                        // checked on memberData's card number, which the watcher only fills for
                        // non-custom members.
                        if (rootActivity.isCustomMember && !submitting) {

                            if (barcodeInput != null && barcodeInput.getText().toString().equals("")) {
                                String title = getResources().getString(R.string.dialog_error_title);
                                String message = getResources().getString(R.string.dialog_error_input);
                                String btnmsg = getResources().getString(R.string.dialog_button_close);
                                rootActivity.showAlertWithOk(title, message, btnmsg);
                                submitting = false;
                                return;
                            }
                        } else {
                            if (RootActivityImpl.userInfo.getCardNumber().equals("")) {
                                String title = getResources().getString(R.string.dialog_error_title);
                                String message = getResources().getString(R.string.dialog_error_input);
                                String btnmsg = getResources().getString(R.string.dialog_button_close);
                                rootActivity.showAlertWithOk(title, message, btnmsg);
                                submitting = false;
                                return;
                            }
                        }

                        // 送信中は二重送信しない
                        if (submitting) {
                            return;
                        }

                        // Only the custom path sets submitting, and it sets it before the shop
                        // check so that a repeated tap cannot start a second send.
                        if (rootActivity.isCustomMember) {
                            submitting = true;

                            // Reassigns the shop-name text to itself, converting it to a plain
                            // String before it is read below.
                            if (shopNameInput != null) {
                                String text = ((SpannableStringBuilder) shopNameInput.getText()).toString();
                                shopNameInput.setText(text);
                            }

                            if (shopMode) {
                                if (shopId == -1) {
                                    String title = getResources().getString(R.string.dialog_error_title);
                                    String message = resources.getString(R.string.error_dialog_select_shop);
                                    String btnmsg = getResources().getString(R.string.dialog_button_close);
                                    rootActivity.showAlertWithOk(title, message, btnmsg);
                                    submitting = false;
                                    return;
                                }
                                rootActivity.showLoadingDialog(true);
                                String membershipNo = barcodeInput != null ? barcodeInput.getText().toString() : rootActivity.inputMemberNumber;
                                String shopNameStr = shopNameInput != null ? shopNameInput.getText().toString() : "";
                                // Joined as "number,shopId,shopName": "123456,12,Ginza", or
                                // "123456,-1," when no shop is saved and no name is typed.
                                String combinedStr = membershipNo + "," + shopId + "," + shopNameStr;
                                rootActivity.onAppEvent(fragmentName, "insert_membership_number", combinedStr);
                            } else {
                                rootActivity.showLoadingDialog(true);
                                String membershipNo = barcodeInput != null ? barcodeInput.getText().toString() : rootActivity.inputMemberNumber;
                                String shopNameStr = shopNameInput != null ? shopNameInput.getText().toString() : "";
                                String combinedStr = membershipNo + "," + shopId + "," + shopNameStr;
                                rootActivity.onAppEvent(fragmentName, "insert_membership_number", combinedStr);
                            }
                        } else {
                            // Non-custom members go through the member fragment's card update,
                            // with the number already stored in user info by the watcher.
                            rootActivity.showLoadingDialog(true);
                            rootActivity.memberFragment.prepareCardUpdate();
                            onAppEvent(fragmentName, "update_card_number", "InputText");
                        }
                    }
                }
            });
            card_button.addView(submitButton);
        } else {
            // With no register button the preset is submitted at once, and the method returns
            // before the button area is added to the layout.
            if (presetMemberNumber != null && !presetMemberNumber.equals("")) {
                rootActivity.inputMemberNumber = presetMemberNumber;
                submitMemberNumber();
                return;
            }
        }
        llScrollContentLayout.addView(card_button);
    }

    /**
     * Submits the stored number without a button tap, following the same branches as the click
     * handler. It does not check or set submitting.
     */
    private void submitMemberNumber() {
        // An empty number and an invalid one both end in the empty-number alert, which uses the
        // title_button_no label for its button.
        if (!rootActivity.inputMemberNumber.isEmpty() && isValidMemberNumber(rootActivity.inputMemberNumber)) {
            rootActivity.showLoadingDialog(false);

            if (rootActivity.isCustomMember) {

                if (shopNameInput != null) {
                    String text = ((SpannableStringBuilder) shopNameInput.getText()).toString();
                    shopNameInput.setText(text);
                }

                // With shopMode on, a missing shop (-1) stops the submission with the select-shop
                // alert; otherwise the event is sent with the current shopId.
                if (shopMode) {
                    if (shopId == -1) {
                        String title = getResources().getString(R.string.dialog_error_title);
                        String message = resources.getString(R.string.error_dialog_select_shop);
                        String btnmsg = getResources().getString(R.string.dialog_button_close);
                        rootActivity.showAlertWithOk(title, message, btnmsg);
                        return;
                    }
                    rootActivity.showLoadingDialog(true);
                    String membershipNo = rootActivity.inputMemberNumber;
                    String shopNameStr = shopNameInput != null ? shopNameInput.getText().toString() : "";
					String combinedStr = membershipNo + "," + shopId + "," + shopNameStr;
					rootActivity.onAppEvent(fragmentName, "insert_membership_number", combinedStr);
				} else {
					rootActivity.showLoadingDialog(true);
					String membershipNo = rootActivity.inputMemberNumber;
					String shopNameStr = shopNameInput != null ? shopNameInput.getText().toString() : "";
					String combinedStr = membershipNo + "," + shopId + "," + shopNameStr;
					rootActivity.onAppEvent(fragmentName, "insert_membership_number", combinedStr);
				}
            } else {
                rootActivity.showLoadingDialog(true);
                rootActivity.memberFragment.prepareCardUpdate();
                onAppEvent(fragmentName, "update_card_number", "InputText");
            }
        } else {
            rootActivity.showLoadingDialog(false);
            String message = getString(R.string.dialog_member_number_empty_error);
            rootActivity.showAlertWithOk(getString(R.string.dialog_error), message,
                    getString(R.string.title_button_no));
        }
    }

    /**
     * Turns the loading dialog on and then dispatches on inputMode to a barcode check; every
     * caller turns the dialog back off. Mode 0 accepts anything, and unknown modes reject
     * everything.
     */
    private boolean isValidMemberNumber(String memberNumber) {
        rootActivity.showLoadingDialog(true);
        if (inputMode.equals("1")) {
            // mode 1: EAN-13
            return createEan13OrCode128(memberNumber);
        } else if (inputMode.equals("2")) {
            // mode 2: Codebar
            return createCodabarBarcode(memberNumber);
        } else if (inputMode.equals("3")) {
            // mode 3: Code 39
            return createCode39Barcode(memberNumber);
        } else if (inputMode.equals("0")) {
            // mode 0: no barcode check
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns "UTF-8" when any character is above 0xFF, otherwise null, which leaves ZXing on its
     * default charset. "ABC" gives null; Japanese text gives "UTF-8".
     */
    private static String chooseCharset(CharSequence contents) {
        int length = contents.length();
        for (int i = 0; i < length; ++i) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Validation works by encoding: the method returns true when ZXing builds a matrix for the
     * contents and false when the contents are null or the format rejects them with
     * IllegalArgumentException. A WriterException reaches the caller, which turns it into false.
     */
    private boolean renderBarcode(String contents, BarcodeFormat format, int imgWidth, int imgHeight) throws WriterException {

        if (contents == null) {
            return false;
        }

        // Hints are passed only when a charset is needed; otherwise null is handed to the writer.
        Map<EncodeHintType, Object> hints = null;
        String encoding = chooseCharset(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, imgWidth, imgHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return false;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        // Fills the pixels row by row, so index y*width+x holds module (x, y) as black or white.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return true;
    }

    /**
     * Exactly 13 digits are tried as EAN-13; anything else, such as "12345" or a 12-digit number,
     * is tried as Code 128 at the same 1450x250 size.
     */
    private boolean createEan13OrCode128(String data) {
        if (data.matches("^[0-9]{13}$")) {
            try {
                return renderBarcode(data, BarcodeFormat.EAN_13, 1450, 250);
            } catch (WriterException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                return renderBarcode(data, BarcodeFormat.CODE_128, 1450, 250);
            } catch (WriterException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private boolean createCodabarBarcode(String data) {
        // Accepts an optional start and stop letter of the same case, A-D or a-d, around a body of
        // digits and - + $ : / . characters. Mixed cases such as "a123B" fail both patterns.
        if (data.matches("^([A-D]{0,1})?([-+$:/.0-9]+)?([A-D]{0,1})$") || data.matches("^([a-d]{0,1})?([-+$:/.0-9]+)?([a-d]{0,1})$")) {
            try {
                // Adds the missing guard letters: "12345" becomes "A12345A", and "B123" keeps its
                // B start and becomes "B123A".
                if(data.substring(data.length() - 1).matches("^[A-D]$") || data.substring(data.length() - 1).matches("^[a-d]$")){

                }else{
                    data = data + "A";
                }

                if(data.substring(0, 1).matches("^[A-D]$") || data.substring(0, 1).matches("^[a-d]$")){

                }else{
                    data = "A" + data;
                }

                return renderBarcode(data, BarcodeFormat.CODABAR, 1450, 250);
            } catch (WriterException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean createCode39Barcode(String data) {
        data.trim().replaceAll(" ", "");
        // Accepts 1 to 43 characters from letters, digits and - . $ + % * /, so an empty string or
        // a 44-character string is rejected before encoding.
        if (data.matches("^[a-zA-Z0-9\\-\\.\\$\\+\\%\\*\\/]{1,43}$")) { //43文字まで
            try {
                return renderBarcode(data, BarcodeFormat.CODE_39, 1450, 250);
            } catch (WriterException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the whole view tree so that the check in onCreateView builds a fresh layout next
        // time.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Each time the screen shows, resets the activity's pending flag and call count, marks the
        // member screen as shown and sets the navigation icons and listeners.
        super.onResume();
        if (rootActivity != null) {
            rootActivity.clearPendingFlag();
            rootActivity.memberScreenShown = true;
            rootActivity.callAttempts = 1;
            if (rootActivity.fragmentV2 != null) {
                if (rootActivity.fragmentV2 != null) {
                    rootActivity.fragmentV2.setLeftNavIcon(0);
                    rootActivity.fragmentV2.setLeftClickListener(0);

                    rootActivity.fragmentV2.setRightNavIcon(2);
                    rootActivity.fragmentV2.setRightClickListener(2);
                }
            }
            // When the main fragment exists, it selects all and the activity's fragment visibility
            // is set to false.
            if (rootActivity.mainFragment != null) {
                rootActivity.mainFragment.selectAll();
                rootActivity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // 引数(Bundle)データを消去
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.clear();
        }
        super.onDestroyView();
    }

	/**
	 * Adds a full-width (-1 is MATCH_PARENT) divider 2*scrollY px tall. With marginTop it uses
	 * LinearLayout params with a top margin of 0.05 of the zoom level (54 px at 1080); otherwise
	 * FrameLayout params with no margin. Nothing is added when the layout is null.
	 */
	private void addDivider(LinearLayout llScrollContentLayout, Bitmap bmCommonLine, boolean marginTop) {
		ImageView imgDevLine = new ImageView(getActivity());
        imgDevLine.setImageBitmap(bmCommonLine);
        imgDevLine.setScaleType(ImageView.ScaleType.FIT_XY);

		ViewGroup.LayoutParams divParams;
		if (marginTop) {
			LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
					-1, (int)(rootActivity.getScrollY() * 2));
			lineParams.topMargin = (int)(rootActivity.getZoomLevel() * 0.05);
			divParams = lineParams;
		} else {
			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
					-1, (int)(rootActivity.getScrollY() * 2));
			divParams = lineParams;
		}

		imgDevLine.setLayoutParams(divParams);
		if (llScrollContentLayout != null) {
			llScrollContentLayout.addView(imgDevLine);
		}
	}
}
