/*
 * Builds one pager page per entry in the members list, where one index is the user's own card and
 * the others are additional membership cards. createPage inflates a layout and picks a card
 * background from the member rank. It sets an icon, may add a name field that reports edits
 * through activity.onAppEvent, and draws a ZXing barcode with the number under it. Nearly every
 * branch compares the page position with getStartPosition(), and the choices read static state on
 * RootActivityImpl (memberInfo, appSettings, appSettings2, contactConfig). The dialogShown flag
 * stops a second barcode dialog from opening until setDialogShowing(false) clears it.
 */
package app.shopedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.model.AppConfig;
import app.model.ContentNode;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.PagerAdapterBase;
import jp.gartador.yuzen.common.method.ViewPager;
import jp.gartador.yuzen.fragment.BarcodeDialogFragment;

public class MemberCardAdapter extends PagerAdapterBase {
    /**
     * Overwritten at the start of every createPage call, so it holds the entry of the page built
     * last, which need not be the page on screen.
     */
    ContentNode currentMember;
    String memberRank;

    Bitmap iconBitmap;
    /**
     * Re-read from contactConfig on every createPage. "1", "2" and "3" select EAN_13, CODABAR and
     * CODE_39, and any other value, including this initial "0", gives CODE_128.
     */
    String barcodeType = "0";
    /**
     * Written on every createPage with the user's own zero-padded member number, whatever position
     * is being built.
     */
    String barcodeNumber;
    BarcodeDialogFragment barcodeDialog;
    /**
     * Set true by the barcode click handler once a dialog is shown. Only setDialogShowing resets
     * it.
     */
    public boolean dialogShown = false;

    /**
     * Maps page position to its inflated view. createPage fills it and destroyPage removes the
     * entry for the same position.
     */
    SparseArray<View> pageViews = new SparseArray<>();

    String defaultText = "";

    String emptyText = "";

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ContentNode> members;

    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;

    /**
     * The context is cast to RootActivityImpl, so the adapter can only be built from that
     * activity. The members list is kept by reference, so the page count follows later changes to
     * it.
     */
    public MemberCardAdapter(Context context, ArrayList<ContentNode> members) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = members;

        this.activity = (RootActivityImpl) context;
        resources = context.getResources();
        displayMetrics = activity.getResources().getDisplayMetrics();
    }

    @Override
    public void destroyPage(ViewGroup container, int position, Object object) {
        View view = (View) object;
        ((ViewPager) container).removeView(view);
        // Keeps pageViews in step with the pager so a destroyed position no longer maps to a
        // detached view.
        pageViews.remove(position);
    }

    @Override
    public int getPageCount() {
        // An empty list gives zero pages, so createPage is never asked for an index outside the
        // list.
        return members.size();
    }


    @Override
    public int getItemPosition(Object object) {
        // 常に再生成させる
        return -2;
    }

    @Override
    public float getPageWeight(int position) {
        return 1.0f;
    }

    /**
     * Builds the whole page for one position in a fixed order: card image, icon, name field,
     * caption, barcode frame and click handler, barcode bitmap, then the number row. The finished
     * view is returned as the page key that isPageView checks.
     */
    @Override
    public Object createPage(ViewGroup container, int position) {
        final View view = inflater.inflate(R.layout.page_list_member_card_new, container, false);
        CardHolder cardHolder = (CardHolder) view.getTag();
        if (cardHolder == null) {
            cardHolder = new CardHolder(view);
            view.setTag(position);
        }

        // Later steps read both this field and members.get(position). For a given call they point
        // to the same entry.
        this.currentMember = this.members.get(position);
        // Recomputed on each call because the own-card index depends on the current list size and
        // on activity.ownCardFirst.
        int startPosition = getStartPosition();

        //会員ランク取得
        memberRank = RootActivityImpl.memberInfo.getRank();

        //バーコードの種別を判定
        barcodeType = RootActivityImpl.contactConfig.getBarcodeType();

        // The regular card image is the default, and each rank string is matched exactly. An
        // unknown rank keeps the regular image. getRank() must not return null, because equals is
        // called on it.
        String imageFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_regular_2.png";
        if (memberRank.equals("bronze"))
            imageFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_bronze_2.png";
        else if (memberRank.equals("silver"))
            imageFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_silver_2.png";
        else if (memberRank.equals("gold"))
            imageFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_gold_2.png";
        else if (memberRank.equals("platinum"))
            imageFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_platinum_2.png";
        else if (memberRank.equals("add1"))
            imageFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional1_2.png";
        else if (memberRank.equals("add2"))
            imageFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional2_2.png";
        else if (memberRank.equals("add3"))
            imageFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional3_2.png";

        // Loads from a local file under the common directory. Later lines call getWidth on the
        // result, so this image must exist.
        Bitmap imageBitmap = DensityImageLoader.loadBitmap(new File(imageFilePath).getAbsolutePath());

        // getScrollY() is used as a scale factor here. For example, 0.5 turns an 800x500 card into
        // 400x250, and 1.0 skips the rescale.
        if (activity.getScrollY() != 1.0f)
            imageBitmap = CommonMethod.scaleBitmap(imageBitmap, imageBitmap.getWidth() * activity.getScrollY(), imageBitmap.getHeight() * activity.getScrollY());
        // The scaled size is saved so that a design card can be drawn at exactly the same size as
        // the rank card.
        int widthBaseImage = imageBitmap.getWidth();
        int heightBaseImage = imageBitmap.getHeight();

        //デザインカード画像
        BitmapFactory.Options options3 = new BitmapFactory.Options();
        // inScaled=false decodes the drawable at its raw pixel size. Without it the density
        // scaling would happen before the explicit scale to the saved width and height.
        options3.inScaled = false;
        if (RootActivityImpl.memberInfo.isDesignCard()) {
            imageBitmap = CommonMethod.scaleBitmap(BitmapFactory.decodeResource(resources, R.drawable.member_design_card, options3), widthBaseImage, heightBaseImage);
        }

        FrameLayout.LayoutParams cardFrame = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardHolder.cardFrame.setLayoutParams(cardFrame);

        FrameLayout.LayoutParams memberCardImage = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        memberCardImage.gravity = Gravity.CENTER_HORIZONTAL;
        // The margin is 2% of getZoomLevel(). For example, 1080 gives (int)21.6 = 21 px.
        memberCardImage.topMargin = (int) (activity.getZoomLevel() * 0.02);
        cardHolder.memberCard.setLayoutParams(memberCardImage);


        final RoundedBitmapDrawable roundDrawable =
                RoundedBitmapDrawableFactory.create(resources, imageBitmap);
        if (RootActivityImpl.memberInfo.isDesignCard()) {
            // Design cards get rounded corners: 3.4% of the zoom level up to 540, otherwise 2.7%.
            // For example, 540 gives 18 px and 1080 gives 29 px. Rank cards keep square corners.
            int a7round = (int) (activity.getZoomLevel() * 0.027);
            roundDrawable.setCornerRadius(activity.getZoomLevel() <= 540 ? (int) (activity.getZoomLevel() * 0.034) : a7round);
        }
        cardHolder.cardImage.setImageDrawable(roundDrawable);

        // The image view is sized exactly to the possibly rescaled bitmap, so the drawable is not
        // stretched.
        FrameLayout.LayoutParams cardImage = new FrameLayout.LayoutParams(
                imageBitmap.getWidth(), imageBitmap.getHeight());
        cardImage.gravity = Gravity.CENTER_HORIZONTAL;
        cardHolder.cardImage.setLayoutParams(cardImage);

        // The member icon is only set up on the user's own card and only when no design card is
        // used.
        if (!RootActivityImpl.memberInfo.isDesignCard()) {
            if (position == startPosition) {
                //アイコン画像設定
                iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

                if (activity.allowExit) {
                    // When any of these activity flags is set, the icon comes from appSettings'
                    // icon URL. If that URL is empty, no icon is loaded here and the layout's own
                    // image stays.
                    if (activity.hasSyncedData || activity.hasLocalData || activity.hasRemoteData || activity.hasCachedTab) {
                        if (!RootActivityImpl.appSettings.getIconUrl().equals("")) {
                            ((BitmapDrawable) resources.getDrawable(R.drawable.icon)).getBitmap();

                            int width = (int) (activity.getZoomLevel() * 0.18);
                            int height = width;
                            // Builds an HTTP Basic credential: "userId:password" Base64-encoded
                            // with NO_WRAP, so the header value has no line breaks.
                            String userId = Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);

                            float zoomLevel = activity.getZoomLevel();
                            String geticonUrl = RootActivityImpl.appSettings.getIconUrl();

                            com.bumptech.glide.load.model.LazyHeaders.Builder builder = new com.bumptech.glide.load.model.LazyHeaders.Builder()
                                    .addHeader("Authorization", "Basic " + userId);

                            com.bumptech.glide.load.model.GlideUrl authImageUrl = new com.bumptech.glide.load.model.GlideUrl(geticonUrl, builder.build());

                            // skipMemoryCache(true) makes Glide bypass its in-memory cache for
                            // this URL. override decodes to a square 18% of the zoom level.
                            com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> imageRequest = com.bumptech.glide.Glide.with(activity.getApplicationContext())
                                    .load(authImageUrl)
                                    .skipMemoryCache(true)
                                    .override(width, height);

                            imageRequest.into(cardHolder.memberIcon);
                        }
                    } else {
                        // String.valueOf of an int is never null or empty, so the check below
                        // always passes and iconId always equals getIconId(). Zero selects the
                        // bundled icon.
                        String iconid = String.valueOf(RootActivityImpl.memberInfo.getIconId());
                        // Scales the bundled fallback by the same getScrollY() factor used for the
                        // card image.
                        if (activity.getScrollY() != 1.0f)
                            iconBitmap = CommonMethod.scaleBitmap(iconBitmap, iconBitmap.getWidth() * activity.getScrollY(), iconBitmap.getHeight() * activity.getScrollY());
                        int iconWidth2 = iconBitmap.getWidth();
                        int iconHeight2 = iconBitmap.getHeight();

                        //アイコン画像のIDそのままパスに入れる
                        String geticonUrl = null;
                        int iconId = 0;

                        if (iconid != null && !iconid.equals(""))
                            iconId = RootActivityImpl.memberInfo.getIconId();

                        if (iconId == 0) {
                            cardHolder.memberIcon.setImageBitmap(iconBitmap);
                        } else {
                            String userId = Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);

                            int width = (int) (activity.getZoomLevel() * 0.20);
                            int height = width;

                            String imageUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getImageRequest();

                            // The icon URL is the base URL, then the image-request path, then
                            // "id/" and the numeric id. For example, id 42 ends in "id/42".
                            geticonUrl = imageUrl + "id/" + iconid;

                            com.bumptech.glide.load.model.LazyHeaders.Builder builder = new com.bumptech.glide.load.model.LazyHeaders.Builder()
                                    .addHeader("Authorization", "Basic " + userId);

                            com.bumptech.glide.load.model.GlideUrl authImageUrl = new com.bumptech.glide.load.model.GlideUrl(geticonUrl, builder.build());

                            // Uses the adapter's context rather than the application context. The
                            // request is decoded to a square 20% of the zoom level.
                            com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> imageRequest = com.bumptech.glide.Glide.with(context)
                                    .load(authImageUrl)
                                    .skipMemoryCache(true)
                                    .override(width, height);

                            imageRequest.into(cardHolder.memberIcon);
                        }
                    }
                } else {
                    // Without allowExit the bundled icon is shown only if showDefaultIcon is set.
                    // Otherwise the icon view is left as inflated.
                    if (activity.showDefaultIcon)
                        cardHolder.memberIcon.setImageBitmap(iconBitmap);
                }


                // The icon box is a square 18% of the zoom level, aligned right, 12% from the top
                // and 6% from the right. For a zoom level of 1000 that is a 180 px square with
                // margins of 120 and 60.
                FrameLayout.LayoutParams memberIconImage = new FrameLayout.LayoutParams(
                        (int) (activity.getZoomLevel() * 0.18),
                        (int) (activity.getZoomLevel() * 0.18)
                );
                memberIconImage.gravity = Gravity.RIGHT;
                memberIconImage.topMargin = (int) (activity.getZoomLevel() * 0.12);
                memberIconImage.rightMargin = (int) (activity.getZoomLevel() * 0.06);
                cardHolder.memberIcon.setLayoutParams(memberIconImage);
            }
        }


        // The name field is built only when the activity enables it, on every card including other
        // members' cards.
        if (activity.showNameInput) {

            //会員名入力欄＋背景
            //画像を読み込む
            String imageFilePath1 = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-input_name.png";

            Bitmap imageBitmap1 = DensityImageLoader.loadBitmap(new File(imageFilePath1).getAbsolutePath());

            // If the background image loads, it is wrapped in a LinearLayout that is 1.4 times the
            // image's height with centred content. For example, an 80 px image gives a 112 px row.
            if (imageBitmap1 != null) {
                if (activity.getScrollY() != 1.0f)
                    imageBitmap1 = CommonMethod.scaleBitmap(imageBitmap1, imageBitmap1.getWidth() * activity.getScrollY(), imageBitmap1.getHeight() * activity.getScrollY());

                LinearLayout inputName = new LinearLayout(activity.getApplicationContext());
                LinearLayout.LayoutParams l_params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        (int) (imageBitmap1.getHeight() * 1.4f)
                );
                inputName.setLayoutParams(l_params);
                inputName.setBackgroundColor(Color.TRANSPARENT);
                inputName.setGravity(Gravity.CENTER);

                // イメージビューに配置する画像を読み込む
                BitmapDrawable memberImage1 = new BitmapDrawable(resources, imageBitmap1);
                ImageView imageView = new ImageView(activity.getApplicationContext());
                // イメージビューに画像を設定
                imageView.setImageDrawable(memberImage1);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));


                inputName.addView(imageView);

                cardHolder.nameInputFrame.addView(inputName);
            } else {
                //画像を読み込む
                String imageFilePath2 = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-input_name.png";

                Bitmap imageBitmap2 = DensityImageLoader.loadBitmap(new File(imageFilePath2).getAbsolutePath());

                // This path tolerates a null bitmap: the scale step is skipped and a
                // BitmapDrawable is still built from the result.
                if (imageBitmap2 != null && activity.getScrollY() != 1.0f)
                    imageBitmap2 = CommonMethod.scaleBitmap(imageBitmap2, imageBitmap2.getWidth() * activity.getScrollY(), imageBitmap2.getHeight() * activity.getScrollY());
                BitmapDrawable memberInputName = new BitmapDrawable(resources, imageBitmap2);
                cardHolder.nameInputFrame.setBackground(memberInputName);
            }


            FrameLayout.LayoutParams nameInputFrame = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The field starts 38% of the zoom level from the card top, for example 380 px at
            // 1000.
            nameInputFrame.topMargin = (int) (activity.getZoomLevel() * 0.38);
            cardHolder.nameInputFrame.setLayoutParams(nameInputFrame);

            //EditTextのインスタンス化
            EditText editText1 = new EditText(activity.getApplicationContext());
            // テキストを設定
            editText1.setInputType(InputType.TYPE_CLASS_TEXT);
            // setTextSize with one argument takes scaled pixels, so this is 14 sp times the
            // getScrollY() factor.
            editText1.setTextSize(14 * activity.getScrollY());
            editText1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            editText1.setLines(1);
            editText1.setBackground(null);
            editText1.setTextColor(Color.rgb(34, 34, 34));

            // The own card is filled from memberInfo's name, and the other cards replace it with
            // their entry's body text.
            editText1.setText(RootActivityImpl.memberInfo.getName());
            if (position != startPosition)
                editText1.setText(members.get(position).getBody());

            editText1.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean returnValue = false;
                    // Only Enter on ACTION_DOWN is handled. Any other key or action returns false,
                    // so the EditText processes it normally.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:

                                //キーボードを閉じる
                                InputMethodManager inputMethodManager = (InputMethodManager)
                                        activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                // The edited text is read as a plain String and written back,
                                // which drops any spans. The same string is then sent with the
                                // event.
                                String nameSpannable = ((SpannableStringBuilder) ((EditText) editText1).getText()).toString();
                                ((EditText) editText1).setText(nameSpannable);

                                // Another member's card sends update_membership_name. Its label
                                // goes as the number, its title as member_id and its icon URL as
                                // shop_id.
                                if (position != startPosition) {
                                    Bundle bundle = new Bundle();
                                    // The position sent is 0-based under ownCardFirst and 1-based
                                    // otherwise.
                                    bundle.putString("position", String.valueOf((activity.ownCardFirst) ? position : (position + 1)));
                                    bundle.putString("number", members.get(position).getLabel());
                                    bundle.putString("member_id", members.get(position).getTitle());
                                    bundle.putString("shop_id", members.get(position).getIconUrl());
                                    bundle.putString("name", nameSpannable);
                                    activity.onAppEvent("CustomMemberAdapter", "update_membership_name", bundle);
                                } else {
                                    // On the own card the name is stored in memberInfo first, then
                                    // the update_name event is sent, and then memberFragment
                                    // rebuilds the cards.
                                    RootActivityImpl.memberInfo.setName(nameSpannable);

                                    Bundle bundle = new Bundle();
                                    bundle.putString("NAME", nameSpannable);


                                    activity.onAppEvent("SettingFragment", "update_name", bundle);

                                    activity.memberFragment.reloadCards();
                                }


                                // Returning true consumes the Enter key, so the single-line field
                                // does not act on it further.
                                returnValue = true;
                                break;
                            default:
                                break;
                        }
                    }
                    return returnValue;
                }
            });

            FrameLayout.LayoutParams inputLayoutParam = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The text starts 20% of the zoom level from the left, leaving that strip of the
            // background image uncovered.
            inputLayoutParam.leftMargin = (int) (activity.getZoomLevel() * 0.20);
            inputLayoutParam.gravity = Gravity.CENTER_VERTICAL;
            editText1.setLayoutParams(inputLayoutParam);


            cardHolder.nameInputFrame.addView(editText1);
        }
        // Only other members' cards show the entry's link URL as a caption. It is 87% of the zoom
        // level wide, 58% down and 6% in from the left.
        if (position != startPosition) {
            cardHolder.appNameText.setText(currentMember.getLinkUrl());
            cardHolder.appNameText.setTextColor(Color.rgb(63, 63, 63));
            cardHolder.appNameText.setTextSize(11 * activity.getScrollY());
            FrameLayout.LayoutParams textViewParam = new FrameLayout.LayoutParams(
                    (int) (activity.getZoomLevel() * 0.87),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewParam.topMargin = (int) (activity.getZoomLevel() * 0.58);
            textViewParam.leftMargin = (int) (activity.getZoomLevel() * 0.06);

            cardHolder.appNameText.setLayoutParams(textViewParam);
        }

        // バーコード、ユーザーID
        FrameLayout.LayoutParams barcodeBG = new FrameLayout.LayoutParams(
                (int) (activity.getZoomLevel()),
                (int) (activity.getZoomLevel() * 0.35)
        );
        barcodeBG.topMargin = (int) (activity.getZoomLevel() * 0.65);
        cardHolder.barcodeFrame.setLayoutParams(barcodeBG);
        if (RootActivityImpl.appSettings2.isMemberActive()) {
            // Only active members get a white backing. Otherwise the frame keeps its layout
            // background.
            cardHolder.barcodeFrame.setBackgroundColor(Color.WHITE);
        }
        cardHolder.barcodeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is enabled by a string resource that must equal "1". Any other value
                // makes taps do nothing.
                if (!resources.getString(R.string.open_dialog_barcode_flg).equals("1")) {
                    return;
                }

                // On the own card, taps are ignored unless the member is active.
                if (position == startPosition && !RootActivityImpl.appSettings2.isMemberActive()) {
                    return;
                }

                // Blocks a second dialog while one is already open. The flag stays true until
                // setDialogShowing(false) is called from outside.
                if (dialogShown) {
                    return;
                }

                // The data comes from the pager's current item, while the own-card test below uses
                // the position captured when this page was built.
                int currentPosition = activity.memberFragment.cardPager.getCurrentItem();
                String data = members.get(currentPosition).getLabel();
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();

                bundle.putString("TYPE", "MEMBER");
                // The own card's label is parsed as an int and zero-padded to seven digits, so
                // "123" becomes "0000123". A non-numeric label would throw NumberFormatException.
                // Other cards pass their label unchanged.
                bundle.putString("MEMBERSHIP_NUMBER", (position == startPosition ? String.format("%1$07d", Integer.parseInt(data)) : data));
                bundle.putInt("POSITION", currentPosition);
                bundle.putInt("MEMBERSHIP_POSITION", startPosition);

                barcodeDialog = BarcodeDialogFragment.newInstance();
                barcodeDialog.setArguments(bundle);
                barcodeDialog.show(transaction, "Tag");
                // The flag is set only after show(), so returns taken earlier never leave it stuck
                // at true.
                dialogShown = true;
            }
        });

        //バーコード画像生成
        String barcodeText = String.format("%1$07d", RootActivityImpl.memberInfo.getMemberNumber());
        barcodeNumber = barcodeText;

        if (position != startPosition) {
            barcodeText = currentMember.getLabel();
        }

        FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(
                (int) (activity.getZoomLevel() * 0.9),
                ViewGroup.LayoutParams.MATCH_PARENT);

        size.gravity = Gravity.CENTER_HORIZONTAL;

        cardHolder.barcodeImage.setLayoutParams(size);


        BarcodeFormat barcodeValue = BarcodeFormat.CODE_128;
        String barcodeNumberForPaintBarcode = barcodeText;

        // For this one app id the format follows the label length: 13 characters gives EAN_13, 8
        // gives EAN_8, and any other length uses CODABAR after ensureLetterEnds. For example, a
        // 5-digit number becomes CODABAR.
        if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
            //0 or 13or8桁
            if (barcodeText.length() != 13) {
                if (barcodeText.length() == 8)
                    barcodeValue = BarcodeFormat.EAN_8;
                else {
                    barcodeValue = BarcodeFormat.CODABAR;
                    barcodeNumberForPaintBarcode = CommonMethod.ensureLetterEnds(barcodeText);
                }
            } else {
                barcodeValue = BarcodeFormat.EAN_13;
            }
        } else {

            // Apps other than that one choose the format from barcodeType, and only CODABAR
            // rewrites the text before encoding.
            if (barcodeType.equals("2")) {
                barcodeValue = BarcodeFormat.CODABAR;
                //CODABAR変換
                barcodeNumberForPaintBarcode = CommonMethod.ensureLetterEnds(barcodeText);

            } else if (barcodeType.equals("1")) {
                barcodeValue = BarcodeFormat.EAN_13;
            } else if (barcodeType.equals("3")) {
                barcodeValue = BarcodeFormat.CODE_39;
            } else
                barcodeValue = BarcodeFormat.CODE_128;
        }

        try {
            // This is a fixed request size in pixels. The ZXing writer can return a larger matrix
            // if the code needs more room than this.
            int barcodeWidth = 1450;
            int barcodeHeight = 250;

            Bitmap bitmap = createBarcodeBitmap(barcodeNumberForPaintBarcode, barcodeValue, barcodeWidth, barcodeHeight);
            // A null result means the content was refused for the chosen format, for example an
            // EAN length the writer rejects. The raw text is then retried as CODE_128.
            if (bitmap == null) {
                bitmap = createBarcodeBitmap(barcodeText, BarcodeFormat.CODE_128, barcodeWidth, barcodeHeight);
            }
            //非会員はバーコードを表示しない
            if (RootActivityImpl.appSettings2.isMemberActive() || position != startPosition)
                cardHolder.barcodeImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }

        // 「No.」
        cardHolder.userIdFrame.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams userIdParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // This LayoutParams instance is also given to both TextViews below, so they share the
        // centre-bottom gravity and the 0.6% bottom margin.
        userIdParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        userIdParams.bottomMargin = (int) (activity.getZoomLevel() * 0.006);
        cardHolder.userIdFrame.setLayoutParams(userIdParams);
        // 会員番号横のNO.の表示
        TextView idLabel = new TextView(activity.getApplicationContext());
        idLabel.setText("NO.");
        // The size is 14 times the getScrollY() factor divided by activity.fontScale. For example,
        // a factor of 1.0 and a fontScale of 1.3 give about 10.8 sp.
        idLabel.setTextSize(14.0f * activity.getScrollY() / activity.fontScale);
        idLabel.setGravity(Gravity.BOTTOM);
        idLabel.setTextColor(Color.rgb(14, 14, 14));
        idLabel.setLayoutParams(userIdParams);
        //非会員はユーザーIDを表示しない
        if (RootActivityImpl.appSettings2.isMemberActive() || position != startPosition)
            cardHolder.userIdFrame.addView(idLabel);
        // ユーザーID
        TextView userIdText = new TextView(activity.getApplicationContext());
        // The own card shows its label zero-padded to seven digits, so the label must parse as an
        // int.
        if (position == startPosition)
            userIdText.setText(String.format("%1$07d", Integer.parseInt(currentMember.getLabel())));
        else {
            String userId = currentMember.getLabel();
            if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
                // For this app id, the check digit is removed from EAN-length labels before
                // display.
                userId = stripCheckDigit(userId);
            }

            // The length test uses the original label, not the stripped one. A 20-character label
            // shows its first 16 characters followed by "...".
            userId = (currentMember.getLabel().length() > 16 ? userId.substring(0, 16) + "..." : userId);
            userIdText.setText(userId);
        }

        userIdText.setTextSize(26.0f * activity.getScrollY() / activity.fontScale);
        userIdText.setTextColor(Color.rgb(14, 14, 14));
        userIdText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        userIdText.setMaxLines(1);
        userIdText.setLayoutParams(userIdParams);
        //非会員はユーザーIDを表示しない
        if (RootActivityImpl.appSettings2.isMemberActive() || position != startPosition)
            cardHolder.userIdFrame.addView(userIdText);

        // The view is added to the container and recorded in pageViews before being returned as
        // the page key.
        container.addView(view);
        pageViews.put(position, view);

        return view;
    }

    /**
     * Holds the views of one inflated page, found once with findViewById.
     */
    class CardHolder {
        FrameLayout cardFrame, memberCard, nameInputFrame, barcodeFrame;
        ImageView cardImage, memberIcon, borderImage, barcodeImage;

        LinearLayout userIdFrame;
        TextView appNameText;

        CardHolder(View rootView) {
            cardFrame = (FrameLayout) rootView.findViewById(R.id.frame_card);
            memberCard = (FrameLayout) rootView.findViewById(R.id.member_card);
            cardImage = (ImageView) rootView.findViewById(R.id.img_card);
            memberIcon = (ImageView) rootView.findViewById(R.id.icon_member);
            nameInputFrame = (FrameLayout) rootView.findViewById(R.id.frame_input_name);
            borderImage = (ImageView) rootView.findViewById(R.id.img_border);
            appNameText = (TextView) rootView.findViewById(R.id.txt_app_name);
            barcodeFrame = (FrameLayout) rootView.findViewById(R.id.frame_barcode);
            barcodeImage = (ImageView) rootView.findViewById(R.id.img_barcode);
            userIdFrame = (LinearLayout) rootView.findViewById(R.id.frame_user_id);
        }

    }

    /**
     * For 8 characters, only the last one is dropped, so "12345670" becomes "1234567". For 13
     * characters, the last one is dropped and then the characters at indices 1 to 5 are removed.
     * "4901234567894" becomes "490123456789" and then "4456789". Any other length is returned
     * unchanged.
     */
    private String stripCheckDigit(String barcodeNumber) {
        if (barcodeNumber.length() == 8) {
            barcodeNumber = barcodeNumber.substring(0, barcodeNumber.length() - 1);
        } else if (barcodeNumber.length() == 13) {
            String fulRemoveCheckDigits = barcodeNumber.substring(0, barcodeNumber.length() - 1);
            StringBuilder stringBuilder = new StringBuilder(fulRemoveCheckDigits);
            stringBuilder.delete(1, 6);
            barcodeNumber = stringBuilder.toString();
        }
        return barcodeNumber;
    }

    /**
     * Returns null for null input or when the writer throws IllegalArgumentException. A
     * WriterException goes to the caller.
     */
    private Bitmap createBarcodeBitmap(String barcodeValue,
                                       BarcodeFormat format, int desiredWidth, int desiredHeight)
            throws WriterException {

        if (barcodeValue == null) {
            return null;
        }

        //UTF8が必要か。
        String encoding = needsUtf8(barcodeValue);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        BitMatrix result;
        MultiFormatWriter writer2 = new MultiFormatWriter();
        try {
            result = writer2.encode(barcodeValue, format, desiredWidth,
                    desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // 背景色（会員は白、それ以外は透明な白）
        int backgroundColor = Color.WHITE;
        // 0x00FFFFFF has zero alpha, so for non-members only the black bars are visible over the
        // card.
        if (!RootActivityImpl.appSettings2.isMemberActive()) {
            backgroundColor = 0x00FFFFFF;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        // The buffer is row-major, and row y starts at y*width. Set modules become opaque black
        // and all others become the background colour.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK
                        : backgroundColor;
            }
        }

        // ARGB_8888 keeps the alpha channel, which the transparent background needs.
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    //UTF8が必要か。
    private static String needsUtf8(CharSequence contents) {
        // Returns "UTF-8" at the first character above 0xFF, that is, outside Latin-1. An
        // all-Latin-1 or empty input returns null.
        for (int x = 0; x < contents.length(); x++) {
            if (contents.charAt(x) > 0xFF) return "UTF-8";
        }
        return null;
    }

    @Override
    public void finishUpdate() {
        super.finishUpdate();
    }

    /**
     * Other code must call this with false once the barcode dialog closes. Until then the click
     * handler refuses to open another one.
     */
    public void setDialogShowing(boolean dialogShown) {
        this.dialogShown = dialogShown;
    }

    private int getStartPosition() {
        // Returns the index of the user's own card. Without ownCardFirst and with more than one
        // member it is the last index (3 members give 2); otherwise it is 0. Many branches in
        // createPage compare against this value.
        return (!activity.ownCardFirst) ? (1 < members.size() ? (members.size() - 1) : 0) : 0;
    }

    @Override
    public boolean isPageView(View view, Object object) {
        // Compares by identity, because createPage returns the inflated view itself as the page
        // object.
        return view == object;
    }
}
