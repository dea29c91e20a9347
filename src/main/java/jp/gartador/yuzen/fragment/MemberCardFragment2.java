/*
 * Builds the member card screen in code: a header with the member's name, then either a swipeable
 * pager of saved cards or a single rank-specific card with an icon, a nickname field and one or
 * two tappable barcodes, then a column of action buttons. onCreate caches the activity, resources,
 * display metrics and barcode type. onCreateView inflates the base layout and starts a thread on
 * this object, whose run() waits 400 ms and posts buildCardViews to the main looper. In the
 * single-card layout, rows are stacked inside FrameVar by absolute top margins from the running
 * offset currentY. Page changes update cardIndex, which the delete dialog later reads.
 */
package jp.gartador.yuzen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.model.ContentNode;
import app.shopedit.MemberCardAdapter;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.ViewPager;

/**
 * Implements Runnable so the fragment itself is the body of the delayed-build thread, and
 * ImageLoadListener so PalletImageCallbacks can hand the member image back through onImageLoaded.
 */
public class MemberCardFragment2 extends AbstractCommonFragment implements Runnable, PalletImageCallbacks.ImageLoadListener {

    //メンバーカードのカードイメージビュー
    FrameLayout FrameVar;
    //メンバーカード使用時のViewPager
    public ViewPager cardPager;

    // ベースview
    RelativeLayout rootView;
    /**
     * Host activity, assigned in onCreate; nearly every sizing step reads getScrollY(),
     * getZoomLevel() and textScale from it, so it must be set before buildCardViews runs.
     */
    RootActivityImpl activity;
    // カード一覧
    public ArrayList<ContentNode> cards = new ArrayList<>();

    // ダイアログ表示中かどうか
    public boolean dialogShowing = false;
    //現在のサイズ
    DisplayMetrics dm;

    /**
     * im_reader_2 holds the card icon in the single-card layout. im_delete is created on every
     * build but only gets an image and a listener when card deletion is enabled in custom-member
     * mode; updateCardPosition switches its visibility.
     */
    ImageView im_reader_2, im_delete;

    /**
     * Assigned only by the custom-member branch of buildCardViews; updateCardInfo calls
     * notifyDataSetChanged on it, so that method needs a custom-member build to have run first.
     */
    public MemberCardAdapter cardAdapter;
    // タイムラインボタン
    public ImageView im_top;
    // バーコード種別
    String barcordType;
    //ユーザー名入力のため
    EditText nameField;

    /**
     * Set to true only when the resource flag reads "1"; nothing in this class sets it back to
     * false, so it holds across rebuilds.
     */
    boolean barcodeInputEnabled = false;
    /**
     * Starts true, is overwritten from scanEnabled in onCreate, and in custom-member mode is
     * recomputed on each build so that five cards hide the scan button.
     */
    boolean showScanButton = true;

    /**
     * memberDialog opens from the first barcode strip and membershipDialog from the second; both
     * are guarded by dialogShowing.
     */
    PointPopupFragment memberDialog;
    BarcodeDialogFragment membershipDialog;

    /**
     * Running top offset in pixels for the single-card layout: each row is placed at currentY and
     * then advances it by its own height. Example: a 120 px header and a 400 px card put the card
     * at 120, the divider at 520 and the barcode strip at 522.
     */
    double currentY;

    // 表示用に整形した会員番号
    String formattedNumber;
    /**
     * membershipNumber is read at build time and by prepareCardUpdate; it is compared with ""
     * through equals, so it must be non-null. When it is empty, the second barcode block is
     * skipped and the buttons move up.
     */
    String membershipNumber, membershipRank;
    /**
     * Reads a string resource rather than a runtime setting, so the result depends only on the
     * build's resources; any value other than "1" leaves the flag unchanged.
     */
    private void loadBarcodeInputFlag() {
        String barcodeInputFlag = activity.getResources().getString(R.string.open_input_barcode_flg);
        if (barcodeInputFlag.equals("1")) {
            barcodeInputEnabled = true;
        }
    }
    /**
     * Taken from the activity in onCreate; the delete dialog reads its title, message and button
     * labels from here.
     */
    Resources resources;

    // バーコード画像を生成
    private Bitmap createBarcodeBitmap(String contents,
                                       BarcodeFormat contentsToEncode,
                                       int size, int size2) throws WriterException {
        // Returns null for null contents or when ZXing rejects the format or contents with
        // IllegalArgumentException, which the callers treat as a signal to retry with CODE_128. A
        // WriterException is not caught here and propagates to the caller.
        String contentsToEncode_buf = contents;
        Bitmap barcodeBitmap;

        if (contentsToEncode_buf == null) {
            return null;
        }

        // バーコードイメージ作成
        String encoding = getCharsetFor(contentsToEncode_buf);
        // Hints stay null unless getCharsetFor found a character above 0xFF, in which case the
        // writer is told to encode UTF-8.
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode_buf, contentsToEncode, size, size2, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // The bitmap takes the matrix's actual dimensions, not the requested size arguments.
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major pixel buffer: the pixel at (x, y) sits at y*width + x. Example: a 1450 by 250
        // matrix needs 362,500 ints.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and the rest opaque white, so the barcode needs
                // no background behind it.
                pixels[offset + x] = result.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }

        barcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        barcodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return barcodeBitmap;
    }

    /**
     * Scans until the first character above 0xFF and returns "UTF-8"; if there is none it returns
     * null, so the writer uses its default encoding. Example: "0000042" gives null, while any
     * kanji gives "UTF-8".
     */
    private static String getCharsetFor(final CharSequence contents) {

        String encoding = null;
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                encoding = "UTF-8";
                break;
            }
        }

        return encoding;
    }

    /**
     * Runs on the main thread, posted from run(). Every call appends new children to FrameVar, so
     * a rebuild must clear FrameVar first, as reloadCards does. The header goes first, then one of
     * two branches on isCustomMember, then the button column.
     */
    public void buildCardViews() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(jp.gartador.yuzen.R.id.scrollView1);
        FrameVar = (FrameLayout)scrollView.findViewById(R.id.member_card_frame);
        membershipNumber = RootActivityImpl.memberInfo.getMembershipNumber();
        loadBarcodeInputFlag();
        // The header image sits under the getUrlCommon() base; the card images, the scan, timeline
        // and delete buttons all use the same base, while the divider image uses
        // getUrlCommonCommon().
        File upPreMem = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member_title.png");
        String dauth = upPreMem.getAbsolutePath();
        Bitmap upperMem = DensityImageLoader.loadBitmap(dauth);
        // When the getScrollY() factor is not 1, both sides are multiplied by it; for example, a
        // 300 by 60 image with factor 2 becomes 600 by 120. The same rule is used for every image
        // below.
        if (this.activity.getScrollY() != 1)
            upperMem = CommonMethod.scaleBitmap(upperMem, upperMem.getWidth() * this.activity.getScrollY(), upperMem.getHeight() * this.activity.getScrollY());
        BitmapDrawable upperMember = new BitmapDrawable(getResources(), upperMem);
        FrameLayout.LayoutParams frameParams;
        FrameLayout upperLayout = new FrameLayout(getActivity());
        upperLayout.setBackground(upperMember);
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, upperMem.getHeight());
        upperLayout.setLayoutParams(frameParams);
        currentY = upperMem.getHeight();
        membershipRank = RootActivityImpl.memberInfo.getRank();
        String mbrName = RootActivityImpl.memberInfo.getName();
        // For the "yo" language the name label is added but left empty.
        if (RootActivityImpl.currentLanguage.equals("yo")) mbrName = "";
        TextView name = new TextView(getActivity());
        float maxSize = 20;
        // マージン：dpをpixelに変換
        float dpPixel3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxSize, dm);
        // The 20dp margin is converted to pixels, then scaled by the activity factor and divided
        // by textScale, the same rule the text sizes below follow.
        int margin = (int) (dpPixel3 * this.activity.getScrollY() / this.activity.textScale);
        name.setText(mbrName);
        name.setGravity(Gravity.RIGHT);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTextColor(Color.rgb(255, 255, 255));
        name.setTextSize(16 * this.activity.getScrollY() / this.activity.textScale);
        frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        frameParams.rightMargin = margin;
        // A left margin of half getZoomLevel() confines the one-line, end-ellipsized name to the
        // right side; for example, a zoom level of 720 gives a left margin of 360.
        frameParams.leftMargin = (int)(this.activity.getZoomLevel()/2);
        name.setLayoutParams(frameParams);
        upperLayout.addView(name);
        FrameVar.addView(upperLayout);


        // Created before the branch so that updateCardPosition, called from the pager, always has
        // a view to show or hide.
        im_delete = new ImageView(getActivity());
        if (this.activity.isCustomMember) {

            // Fills cards before the adapter is created, because the adapter and the offscreen
            // limit both take their size from it.
            addDefaultCard();

            if (RootActivityImpl.featureSettings.scanEnabled) {
                // With scanning enabled, the scan button is hidden only when exactly five cards
                // are present; any other count shows it.
                showScanButton = cards.size() != 5 ? true : false;
            } else {
                showScanButton = false;
            }
            cardPager = new ViewPager(getActivity());
            // The pager is 1.35 times getZoomLevel() tall with a top margin of 0.18 times it; for
            // example, 720 gives a height of 972 and a top margin of 129.
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (this.activity.getZoomLevel() * 1.35));
            frameParams.topMargin = (int) (this.activity.getZoomLevel() * 0.18);
            cardPager.setLayoutParams(frameParams);
            cardAdapter = new MemberCardAdapter(getActivity(), cards);
            cardPager.setAdapter(cardAdapter);
            // Keeping as many offscreen pages as there are cards keeps every card page alive while
            // swiping.
            cardPager.setOffscreenPageLimit(cards.size());
            //PageTransformer作成
            cardPager.applyPageTransformer();
            cardPager.setCurrentItemInCenter(cardPager.getCurrentItem());
            // ページ間の余白
            int margin_ = (int) (this.activity.getZoomLevel() * 0.085);
            // A negative page margin makes neighbouring cards overlap by 0.085 times
            // getZoomLevel(), which is 61 px at 720.
            cardPager.setPageMargin(-margin_);
            cardPager.setPadding(0, 0, 0, 0);
            cardPager.setOnTouchListener(new View.OnTouchListener() {
                // The ACTION_DOWN position is stored so that each move measures its total travel
                // from the press point; 30 px of travel is needed before a move counts as
                // vertical.
                int lastX, lastY;
                private int mTouchSlop = 30;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Distances use raw screen coordinates. Example: a press at (100, 200)
                            // and a move to (110, 260) give dx 10 and dy 60, which is more than dx
                            // and more than 30, so the vertical branch runs.
                            int dx = Math.abs((int) event.getRawX() - lastX);
                            int dy = Math.abs((int) event.getRawY() - lastY);
                            //垂直距離>水平距離
                            if (dy > dx && dy > mTouchSlop) {
                                // 縦スクロールは親に任せる
                                cardPager.getParent().requestDisallowInterceptTouchEvent(false);
                                scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                // 親のスクロールイベントを阻止
                                cardPager.getParent().requestDisallowInterceptTouchEvent(true);
                                scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // On release, both parents are allowed to intercept again so the next
                            // gesture starts fresh.
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            // デフォルトの処理で 親のスクロールイベントを阻止しない
                            cardPager.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returning false leaves the event to the pager's own swipe handling; this
                    // listener only changes which parent may intercept.
                    return false;
                }
            });


            cardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Keeps cardIndex and the delete button in step with the page that is shown.
                    updateCardPosition(cardPager, i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });


            FrameVar.addView(cardPager);

            // Restores the page stored on the activity. updateCardPosition is then called
            // directly, so cardIndex and the button state match the starting page.
            cardPager.setCurrentItem(this.activity.currentCardPosition);
            updateCardPosition(cardPager, cardPager.getCurrentItem());
        } else {
            // The regular image is the default; a rank string that matches none of the branches
            // keeps it. membershipRank is compared through equals, so it must be non-null here.
            String membershipCardImagePath = (AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member-card_regular.png");
            if (membershipRank.equals("bronze")) {
                membershipCardImagePath = (AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member-card_bronze.png");
            } else if (membershipRank.equals("silver")) {
                membershipCardImagePath = (AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member-card_silver.png");
            } else if (membershipRank.equals("gold")) {
                membershipCardImagePath = (AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member-card_gold.png");
            } else if (membershipRank.equals("platinum")) {
                membershipCardImagePath = (AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member-card_platinum.png");
            } else if (membershipRank.equals("add1")) {
                membershipCardImagePath = (AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional1_2.png");
            } else if (membershipRank.equals("add2")) {
                membershipCardImagePath = (AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional2_2.png");
            } else if (membershipRank.equals("add3")) {
                membershipCardImagePath = (AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member-card_additional3_2.png");
            }

            File membershipCardImage = new File(membershipCardImagePath);
            String auth = membershipCardImage.getAbsolutePath();
            Bitmap membershipCard = DensityImageLoader.loadBitmap(auth);
            if (this.activity.getScrollY() != 1)
                membershipCard = CommonMethod.scaleBitmap(membershipCard, membershipCard.getWidth() * this.activity.getScrollY(), membershipCard.getHeight() * this.activity.getScrollY());
            BitmapDrawable shopImage = new BitmapDrawable(getResources(), membershipCard);
            FrameLayout shopLayout = new FrameLayout(getActivity());
            shopLayout.setBackground(shopImage);
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.CENTER_HORIZONTAL;
            // The card is placed directly below the header through currentY, and currentY then
            // advances by the card's scaled height.
            frameParams.topMargin = (int) currentY;
            shopLayout.setLayoutParams(frameParams);
            currentY += membershipCard.getHeight();

            // アイコンの表示
            float maxSize5 = 38;
            // マージン：dpをpixelに変換
            float dpPixel5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxSize5, dm);
            // Unlike the header margin this one is not multiplied by the activity scale, only
            // divided by textScale.
            int margin5 = (int) (dpPixel5 / this.activity.textScale);
            im_reader_2 = new ImageView(getActivity());
            // The icon source has three cases. With allowExit and any of the three data flags, the
            // image is downloaded from the reader image URL when that URL is non-empty. With
            // allowExit and none of the flags, it is requested by the member's image id. Without
            // allowExit, the bundled icon is used.
            if (this.activity.allowExit) {
                if (this.activity.hasSyncedData || this.activity.hasRemoteData || this.activity.hasCachedTab) {
                    if (!RootActivityImpl.appSettings.getReaderImageUrl().equals("")) {
                        Drawable importedImage = getResources().getDrawable(R.drawable.icon);
                        ((BitmapDrawable) importedImage).getBitmap();
                        // The download is resized to a square of 0.2 times getZoomLevel(), the
                        // same size as the icon view's layout below.
                        int ib = (int) (this.activity.getZoomLevel() * 0.2);
                        // Basic authentication: "userId:userPass" is Base64-encoded without line
                        // breaks and attached as an Authorization header through Glide's
                        // LazyHeaders. getBytes uses the platform default charset.
                        String account = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
                        String readerImage_1 = Base64.encodeToString(account.getBytes(), Base64.NO_WRAP);
                        String reader_image_path = RootActivityImpl.appSettings.getReaderImageUrl();
                        LazyHeaders.Builder header = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + readerImage_1);
                        GlideUrl authenticatedUrl = new GlideUrl(reader_image_path, header.build());
                        RequestManager imageLoader2 = Glide.with(this.activity.getApplicationContext());
                        // skipMemoryCache makes Glide skip its in-memory cache, so each build
                        // takes the image from another source; override sets the decoded size.
                        imageLoader2.load(authenticatedUrl).skipMemoryCache(true).override(ib, ib).into(im_reader_2);
                    }
                } else {
                    // Only a positive image id starts a request. The id's text is passed as both
                    // key arguments, and the bitmap arrives later in onImageLoaded.
                    String imageName = String.valueOf(RootActivityImpl.memberInfo.getImageId());
                    int imageId = 0;
                    if (imageName != null && !imageName.equals("")) {
                        imageId = RootActivityImpl.memberInfo.getImageId();
                    }
                    if (imageId > 0) {
                        imageLoader.requestImage(this.activity, imageName, imageName);
                    }
                }
            } else {
                Resources resource = getResources();
                Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.icon);
                if (this.activity.getScrollY() != 1)
                    bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * this.activity.getScrollY(), bmp.getHeight() * this.activity.getScrollY());
                im_reader_2.setImageBitmap(bmp);
            }
            // The icon is a square of 0.2 times getZoomLevel() at the card's right, shifted down
            // by 0.15 times it; for example, 720 gives a 144 px square placed 108 px down, inset
            // by margin5.
            frameParams = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.2), (int) (this.activity.getZoomLevel() * 0.2));
            frameParams.gravity = Gravity.RIGHT;
            frameParams.rightMargin = margin5;
            frameParams.topMargin = (int) (this.activity.getZoomLevel() * 0.15);

            im_reader_2.setLayoutParams(frameParams);
            shopLayout.addView(im_reader_2);

            FrameLayout frameLayout = new FrameLayout(getActivity());
            // The name row's height comes from getZoomScale(), while its width and margins come
            // from getZoomLevel(); at a zoom level of 720 it is 666 wide, 25 in from the left and
            // 310 down.
            frameParams = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.925), (int) (this.activity.getZoomScale() * 0.06));
            frameParams.gravity = Gravity.TOP;
            frameParams.leftMargin = (int) (this.activity.getZoomLevel() * 0.0357);
            frameParams.topMargin = (int) (this.activity.getZoomLevel() * 0.431);
            frameLayout.setLayoutParams(frameParams);
            // One-line plain-text field with no background, so it looks like text printed on the
            // card; it is prefilled with the saved nickname when one exists.
            nameField = new EditText(getActivity());
            nameField.setInputType(InputType.TYPE_CLASS_TEXT);
            nameField.setTextSize(18 * this.activity.getScrollY() / this.activity.textScale);
            nameField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            nameField.setLines(1);
            nameField.setBackground(null);
            // 保存済みの名前があれば表示する
            if (RootActivityImpl.memberInfo.getNickname() != null && !RootActivityImpl.memberInfo.getNickname().equals("")) {
                nameField.setText(RootActivityImpl.memberInfo.getNickname());
            }

            // Enterでキーボードを閉じ、名前を保存する
            nameField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {

                    // Only the key-down of Enter is consumed; every other key, and the key-up of
                    // Enter, returns false and goes through normal editing.
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_ENTER) {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        SpannableStringBuilder text = (SpannableStringBuilder) nameField.getText();
                        String name = nameField.getText().toString();
                        nameField.setText(name);
                        // The typed name is stored on the shared memberInfo and logged as an
                        // "update_name" event with a NAME parameter; saving happens only through
                        // Enter, not on focus loss.
                        RootActivityImpl.memberInfo.setNickname(name);
                        Bundle param = new Bundle();
                        param.putString("NAME", name);
                        eventLogger.onAppEvent(screenName, "update_name", param);
                        return true;
                    }
                    return false;
                }
            });

            // The field sits 0.2 times getZoomLevel() in from the left. Only at a zoom level of
            // exactly 480 does it get an extra top margin of 0.01 times that, which is 4 px.
            frameParams = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.925), (int) (this.activity.getZoomScale() * 0.08));
            frameParams.gravity = Gravity.CENTER_VERTICAL;
            frameParams.leftMargin = (int) (this.activity.getZoomLevel() * 0.2);
            if (this.activity.getZoomLevel() == 480) {
                frameParams.topMargin = (int) (this.activity.getZoomLevel() * 0.01);
            }

            nameField.setLayoutParams(frameParams);
            frameLayout.addView(nameField);
            shopLayout.addView(frameLayout);
            FrameVar.addView(shopLayout);
            // The divider image is loaded from the getUrlCommonCommon() base and reused for every
            // divider on this card.
            File commonLineTemp = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png");
            auth = commonLineTemp.getAbsolutePath();
            Bitmap bp = DensityImageLoader.loadBitmap(auth);
            if (this.activity.getScrollY() != 1)
                bp = CommonMethod.scaleBitmap(bp, this.activity.getZoomLevel(), bp.getHeight());

            // A 2 px divider goes at currentY, and the matching currentY += 2 keeps the next row
            // directly below it.
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
            ImageView bp_line = new ImageView(getActivity());
            bp_line.setImageBitmap(bp);
            frameParams.topMargin = (int) currentY;
            bp_line.setLayoutParams(frameParams);
            bp_line.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameVar.addView(bp_line);
            currentY += 2;

            // 会員番号バーコード
            FrameLayout f_line = new FrameLayout(getActivity());
            // A white strip the width of getZoomLevel() and 0.35 times that tall holds the first
            // barcode and its number; currentY advances by the same height.
            frameParams = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel()), (int) (this.activity.getZoomLevel() * 0.35));
            frameParams.topMargin = (int) currentY;
            f_line.setLayoutParams(frameParams);
            f_line.setBackgroundColor(Color.WHITE);

            currentY += this.activity.getZoomLevel() * 0.35;
            // The member number is formatted with %07d; for example, 42 becomes "0000042", and
            // longer numbers keep all their digits. The same string is encoded and printed under
            // the barcode.
            formattedNumber = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMemberNumber()));
            String barcodeText = formattedNumber;
            ImageView mImageView;
            mImageView = new ImageView(getActivity());

            try {

                // バーコードイメージ作成
                Bitmap barcodeBitmap = null;
                BarcodeFormat barcodeFormat = null;
                // Requested barcode size in pixels; the ImageView below scales the result into its
                // own box.
                int bar_width = 1450;
                int bar_height = 250;
                // Shop type C always uses EAN_13. Otherwise barcordType "0" to "3" picks CODE_128,
                // EAN_13, CODABAR or CODE_39, and any other value falls back to CODE_128. A String
                // switch needs barcordType to be non-null, which onCreate sets.
                if (!this.activity.isShopTypeC) {
                    switch (barcordType) {
                        case "0":
                            barcodeFormat = BarcodeFormat.CODE_128;
                            break;
                        case "1":
                            barcodeFormat = BarcodeFormat.EAN_13;
                            break;
                        case "2":
                            // Codabarの場合は1文字目と末尾が[A,B,C,D]のいずれかで開始しないとエラーになるので注意
                            barcodeText = padCodabarText(barcodeText);
                            barcodeFormat = BarcodeFormat.CODABAR;
                            break;
                        case "3":
                            barcodeFormat = BarcodeFormat.CODE_39;
                            break;
                        default:
                            barcodeFormat = BarcodeFormat.CODE_128;
                            break;
                    }
                } else {
                    barcodeFormat = BarcodeFormat.EAN_13;
                }
                // If the chosen format returns null, the same text is tried once as CODE_128. For
                // example, "0000042" as EAN_13 is rejected because ZXing takes only 12 or 13
                // digits, so it is drawn as CODE_128 instead.
                barcodeBitmap = createBarcodeBitmap(barcodeText,
                        barcodeFormat,
                        bar_width,
                        bar_height);
                // バーコードフォーマットで失敗したときは「CODE_128」で作ってみる
                if (barcodeBitmap == null) {
                    barcodeBitmap = createBarcodeBitmap(barcodeText,
                            BarcodeFormat.CODE_128,
                            bar_width,
                            bar_height);
                }
                // If both attempts return null, the view gets a null bitmap and the strip shows
                // only the number.
                mImageView.setImageBitmap(barcodeBitmap);


            } catch (WriterException we) {
                // We have nothing to get a bitmap to display.
            }

            // ImageViewをスタイリング
            FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel()), (int) (this.activity.getZoomLevel() * 0.15));
            fLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            // The barcode view is as wide as the strip and 0.15 times getZoomLevel() tall,
            // starting 0.055 times it below the strip's top.
            fLayoutParams.topMargin = (int) (this.activity.getZoomLevel() * 0.055);
            mImageView.setLayoutParams(fLayoutParams);
            f_line.addView(mImageView);
            f_line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dialogShowing blocks repeat taps. It is public and is only ever set to true
                    // in this class, so clearing it is left to whoever handles the dialog's close.
                    if (!dialogShowing) {
                        FragmentTransaction ft2 = getActivity()
                                .getSupportFragmentManager().beginTransaction();
                        memberDialog = PointPopupFragment
                                .newInstance();
                        Bundle args = new Bundle();
                        // PointPopupFragment receives TYPE "MEMBER" to choose what it shows; it is
                        // added under the tag "Tag" in a new transaction.
                        args.putString("TYPE", "MEMBER");
                        memberDialog.setArguments(args);
                        memberDialog.show(ft2, "Tag");
                        dialogShowing = true;
                    }
                }
            });
            // 番号表示
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
            // Bottom gravity together with a top margin of 0.21 times getZoomLevel() puts the
            // "NO." label and the number under the barcode, inside the strip.
            frameParams.topMargin = (int) (this.activity.getZoomLevel() * 0.21);
            layout.setLayoutParams(frameParams);

            //NO
            TextView textView = new TextView(getActivity());
            textView.setText("NO. ");
            textView.setGravity(Gravity.BOTTOM);

            // Point size scales with the activity factor and shrinks by textScale, like the
            // other labels here.
            textView.setTextSize(14 * this.activity.getScrollY() / this.activity.textScale);
            textView.setTextColor(Color.rgb(14, 14, 14));
            layout.addView(textView);

            //会員番号
            TextView memberShipNumber = new TextView(getActivity());
            memberShipNumber.setText(formattedNumber);
            // The number's size follows the same rule as the label: 26 times the getScrollY()
            // factor divided by textScale; for example, factor 1 and textScale 1 give 26 sp.
            memberShipNumber.setTextSize(26 * this.activity.getScrollY() / this.activity.textScale);
            memberShipNumber.setTextColor(Color.rgb(14, 14, 14));
            memberShipNumber.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            memberShipNumber.setMaxLines(1);
            layout.addView(memberShipNumber);
            f_line.addView(layout);

            FrameVar.addView(f_line);

            // 底線
            String linePath2 = commonLineTemp.getAbsolutePath();
            // The second divider closes the first strip and sits at the advanced currentY.
            Bitmap lineBitmap2 = DensityImageLoader.loadBitmap(linePath2);
            if (this.activity.getScrollY() != 1)
                lineBitmap2 = CommonMethod.scaleBitmap(lineBitmap2, this.activity.getZoomLevel(), lineBitmap2.getHeight());
            FrameLayout.LayoutParams linePara2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
            ImageView bpLine2 = new ImageView(getActivity());
            bpLine2.setImageBitmap(lineBitmap2);
            linePara2.topMargin = (int) currentY;
            bpLine2.setLayoutParams(linePara2);
            bpLine2.setScaleType(ImageView.ScaleType.FIT_XY);

            FrameVar.addView(bpLine2);
            currentY += 2;

            //会員カード番号が入力されている場合のみ表示する。
            if (!membershipNumber.equals("")) {
                // An empty spacer 0.06 times getZoomLevel() tall separates the two barcode blocks;
                // it only shifts currentY.
                FrameLayout pointLine = new FrameLayout(getActivity());
                frameParams = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel()), (int) (this.activity.getZoomLevel() * 0.06));
                frameParams.gravity = Gravity.TOP;
                frameParams.topMargin = (int) currentY;
                pointLine.setLayoutParams(frameParams);
                FrameVar.addView(pointLine);

                currentY += this.activity.getZoomLevel() * 0.06;

                linePath2 = commonLineTemp.getAbsolutePath();
                lineBitmap2 = DensityImageLoader.loadBitmap(linePath2);
                if (this.activity.getScrollY() != 1) {
                    lineBitmap2 = CommonMethod.scaleBitmap(lineBitmap2, this.activity.getZoomLevel(), lineBitmap2.getHeight());
                }
                linePara2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                bpLine2 = new ImageView(getActivity());
                bpLine2.setImageBitmap(lineBitmap2);
                linePara2.topMargin = (int) currentY;
                bpLine2.setLayoutParams(linePara2);
                bpLine2.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameVar.addView(bpLine2);

                currentY += 2;

                // Second white strip, the same size as the first, for the membership number
                // entered on the card.
                FrameLayout b_line = new FrameLayout(getActivity());
                frameParams = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel()), (int) (this.activity.getZoomLevel() * 0.35));
                frameParams.gravity = Gravity.TOP;
                frameParams.topMargin = (int) currentY;
                b_line.setLayoutParams(frameParams);
                b_line.setBackgroundColor(Color.WHITE);

                currentY += this.activity.getZoomLevel() * 0.35;
                mImageView = new ImageView(getActivity());

                try {
                    // バーコードイメージ作成
                    Bitmap barcodeBitmap = null;
                    // This barcode encodes membershipNumber itself with no zero-padding; only
                    // Codabar gets its start and stop characters added.
                    String strContents = null;
                    BarcodeFormat barcodeFormat = null;
                    int bar_width = 1450;
                    int bar_height = 250;
                    // EAN-13固定
                    if (this.activity.isShopTypeC) {
                        barcodeFormat = BarcodeFormat.EAN_13;
                        strContents = membershipNumber;
                    } else {
                        switch (barcordType) {
                            case "0":
                                barcodeFormat = BarcodeFormat.CODE_128;
                                strContents = membershipNumber;
                                break;
                            case "1":

                                // EAN 13
                                // 13桁プラス最後の1桁は、データの整合性をチェックするための数値なので、実際は13桁表示したい場合は、12個の数値を入れる。
                                strContents = membershipNumber;

                                barcodeFormat = BarcodeFormat.EAN_13;
                                break;
                            case "2":
                                // Codabarの場合は1文字目と末尾が[A,B,C,D]のいずれかで開始しないとエラーになるので注意
                                strContents = padCodabarText(membershipNumber);
                                barcodeFormat = BarcodeFormat.CODABAR;
                                break;
                            case "3":
                                strContents = membershipNumber;
                                barcodeFormat = BarcodeFormat.CODE_39;
                                break;
                            default:
                                barcodeFormat = BarcodeFormat.CODE_128;
                                strContents = membershipNumber;
                                break;
                        }
                    }
                    // Same CODE_128 fallback as the first barcode, applied to the membership
                    // number.
                    barcodeBitmap = createBarcodeBitmap(strContents,
                            barcodeFormat,
                            bar_width,
                            bar_height);

                    // バーコードフォーマットで失敗したときは「CODE_128」で作ってみる
                    if (barcodeBitmap == null) {
                        barcodeBitmap = createBarcodeBitmap(strContents,
                                BarcodeFormat.CODE_128,
                                bar_width,
                                bar_height);
                    }
                    mImageView.setImageBitmap(barcodeBitmap);

                } catch (WriterException we) {
                    // We have nothing to get a bitmap to display.
                }


                // ImageViewをスタイリング
                fLayoutParams = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel()), (int) (this.activity.getZoomLevel() * 0.15));
                fLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                fLayoutParams.topMargin = (int) (this.activity.getZoomLevel() * 0.055);
                mImageView.setLayoutParams(fLayoutParams);
                b_line.addView(mImageView);

                b_line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!dialogShowing) {
                            // Here the flag is set before the dialog is shown.
                            // BarcodeDialogFragment receives the membership number and POSITION 1.
                            dialogShowing = true;
                            FragmentTransaction ft2 = getActivity()
                                    .getSupportFragmentManager().beginTransaction();
                            membershipDialog = BarcodeDialogFragment
                                    .newInstance();
                            Bundle args = new Bundle();
                            args.putString("MEMBERSHIP_NUMBER", membershipNumber);
                            args.putInt("POSITION", 1);
                            membershipDialog.setArguments(args);
                            membershipDialog.show(ft2, "Tag");
                        }
                    }
                });

                // 番号表示
                layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frameParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
                frameParams.topMargin = (int) (this.activity.getZoomLevel() * 0.21);
                layout.setLayoutParams(frameParams);

                //NO
                textView = new TextView(getActivity());
                textView.setText("NO. ");
                // These two labels are sized in dip, divided by textScale and not multiplied by
                // the getScrollY() factor, unlike the first block; for example, textScale 1.25
                // gives 11.2 dip for "NO.".
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F / this.activity.textScale);
                textView.setGravity(Gravity.BOTTOM);

                textView.setTextColor(Color.rgb(14, 14, 14));
                layout.addView(textView);

                memberShipNumber = new TextView(getActivity());
                // The raw membership number is shown, without the %07d padding used for the member
                // number.
                memberShipNumber.setText(membershipNumber);
                memberShipNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.0F / this.activity.textScale);
                memberShipNumber.setTextColor(Color.rgb(14, 14, 14));
                memberShipNumber.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                memberShipNumber.setMaxLines(1);
                layout.addView(memberShipNumber);
                b_line.addView(layout);

                FrameVar.addView(b_line);

                // 底線
                linePath2 = commonLineTemp.getAbsolutePath();
                lineBitmap2 = DensityImageLoader.loadBitmap(linePath2);
                if (this.activity.getScrollY() != 1)
                    lineBitmap2 = CommonMethod.scaleBitmap(lineBitmap2, this.activity.getZoomLevel(), lineBitmap2.getHeight());
                linePara2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                bpLine2 = new ImageView(getActivity());
                bpLine2.setImageBitmap(lineBitmap2);
                linePara2.topMargin = (int) currentY;
                bpLine2.setLayoutParams(linePara2);
                bpLine2.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameVar.addView(bpLine2);


                currentY += 2;
            }
        }
        // The button column has its own background and is placed by a fixed top margin, not by
        // currentY.
        wrapViewBtn = new LinearLayout(getActivity());
        wrapViewBtn.setOrientation(LinearLayout.VERTICAL);
        wrapViewBtn.setBackgroundColor(Color.rgb(242, 240, 235));

        frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The top margin defaults to 1.25 times getZoomLevel(). A single card uses 1.6 times it
        // with a membership number and 1.2 times without one; in custom mode with the add card
        // shown, the last card uses 0.86 times it. Example: 720 times 1.6 gives 1152.
        frameParams.topMargin = (int) (this.activity.getZoomLevel() * 1.25);
        if (this.activity.isCustomMember == false) {
            // 番号あり、無しでボタンの位置を変える
            if (!membershipNumber.equals("")) {
                frameParams.topMargin = (int) (this.activity.getZoomLevel() * 1.6);
            } else {
                frameParams.topMargin = (int) (this.activity.getZoomLevel() * 1.2);
            }
        }

        if (this.activity.isCustomMember && !RootActivityImpl.featureSettings.isAddCardHidden()) {
            int countCard = getLastCardIndex();
            // cardIndex was already set earlier in this build by updateCardPosition, so this
            // margin matches the page that is shown.
            if (cardIndex == countCard) {
                frameParams.topMargin = (int) (this.activity.getZoomLevel() * 0.86);
            } else {
                frameParams.topMargin = (int) (this.activity.getZoomLevel() * 1.25);
            }
        }
        wrapViewBtn.setLayoutParams(frameParams);

        // バーコード読み取りボタン
        if (showScanButton) {
            // The button is as tall as its scaled image and stretches to the column's width; every
            // button in the column gets a bottom gap of 0.05 times getZoomLevel().
            File strBtnRead = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member_btn-scan.png");
            String btnReadPath = strBtnRead.getAbsolutePath();
            Bitmap btnRead = DensityImageLoader.loadBitmap(btnReadPath);
            if (this.activity.getScrollY() != 1)
                btnRead = CommonMethod.scaleBitmap(btnRead, btnRead.getWidth() * this.activity.getScrollY(), btnRead.getHeight() * this.activity.getScrollY());
            scanButton = new ImageView(getActivity());
            scanButton.setImageBitmap(btnRead);
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnRead.getHeight());
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            btnParams.bottomMargin = (int) (this.activity.getZoomLevel() * 0.05);
            scanButton.setLayoutParams(btnParams);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pending flag is cleared first. Shop type C, or a disabled barcode-input
                    // flag, navigates with "move_barcode"; otherwise it navigates with
                    // "move_member_barcode".
                    activity.clearPendingFlag();
                    if (activity.isShopTypeC == false && barcodeInputEnabled) {
                        activity.navigateTo(screenName, "move_member_barcode", null);
                    } else {
                        activity.navigateTo(screenName, "move_barcode", null);
                    }

                }
            });

            wrapViewBtn.addView(scanButton);
        }

        // 会員番号がある場合は読み取りボタンを隠す
        if (!this.activity.isCustomMember && scanButton != null && RootActivityImpl.memberInfo.getMembershipNumber() != null && RootActivityImpl.memberInfo.getMembershipNumber().length() > 0) {
            // This applies only to the single-card layout; in custom-member mode the scan button
            // depends on the card count alone.
            scanButton.setVisibility(View.GONE);
        }

        // タイムラインボタン
        if (RootActivityImpl.featureSettings.timelineEnabled) {

            // The timeline button is kept in im_top and fires an "update_timeline" app event when
            // tapped.
            File strBtnRead = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member_timeline.png");
            String btnReadPath = strBtnRead.getAbsolutePath();
            Bitmap btnRead = DensityImageLoader.loadBitmap(btnReadPath);
            if (this.activity.getScrollY() != 1)
                btnRead = CommonMethod.scaleBitmap(btnRead, btnRead.getWidth() * this.activity.getScrollY(), btnRead.getHeight() * this.activity.getScrollY());

            im_top = new ImageView(getActivity());
            im_top.setImageBitmap(btnRead);

            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnRead.getHeight());
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            btnParams.bottomMargin = (int) (this.activity.getZoomLevel() * 0.05);
            im_top.setLayoutParams(btnParams);

            im_top.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.clearPendingFlag();
                    activity.onAppEvent(screenName, "update_timeline", null);
                }
            });
            wrapViewBtn.addView(im_top);
        }

        // 削除ボタン
        RootActivityImpl activity = this.activity;
        if (RootActivityImpl.featureSettings.deleteCardEnabled && activity.isCustomMember) {

            // inScaled false loads the delete button at its stored pixel size without density
            // scaling, before the getScrollY() factor is applied by hand.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            String path_del_card_btn = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "member/member_btn-delete_card.png";
            Bitmap btn_del_card = DensityImageLoader.loadBitmapWithOptions(path_del_card_btn, options);
            if (this.activity.getScrollY() != 1)
                btn_del_card = CommonMethod.scaleBitmap(btn_del_card, btn_del_card.getWidth() * this.activity.getScrollY(), btn_del_card.getHeight() * this.activity.getScrollY());

            im_delete.setImageBitmap(btn_del_card);

            // Unlike the scan and timeline buttons, which stretch to the column width, the delete
            // button is exactly as wide as its image and centred.
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(btn_del_card.getWidth(), btn_del_card.getHeight());
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            btnParams.bottomMargin = (int) (this.activity.getZoomLevel() * 0.05);
            im_delete.setLayoutParams(btnParams);

            im_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only opens while no other dialog is flagged; this confirmation itself does
                    // not set dialogShowing.
                    if (!dialogShowing) {
                        String title = resources.getString(R.string.dialog_confirm_title);
                        String message = resources.getString(R.string.dialog_confirm_member);
                        String btnOkString = resources.getString(R.string.dialog_button_delete);
                        String btnCancelString = resources.getString(R.string.dialog_button_cancel);

                        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                        dlg.setTitle(title);
                        dlg.setMessage(message);
                        dlg.setNegativeButton(btnCancelString, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dlg.setPositiveButton(btnOkString, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion acts on the card at cardIndex in
                                // activity.memberFragment.cards: it sends a
                                // "delete_membership_number" event with that card's member number,
                                // shows the loading dialog and then closes the confirmation.
                                ContentNode card = activity.memberFragment.cards.get(cardIndex);
                                String membershipNumber = card.getMemberNumber();
                                activity.onAppEvent("MemberCardNewFragment", "delete_membership_number", membershipNumber);
                                activity.showLoadingDialog(true);
                                dialog.dismiss();
                                CommonMethod.setBrightnessMax(activity, false);
                            }
                        });

                        android.app.AlertDialog alertDialog = dlg.create();

                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // Each button that exists gets weight 1 and a single line, so the
                                // buttons share the row evenly. The null checks cover buttons that
                                // were never set, such as the neutral one here.
                                final android.app.AlertDialog dialog = (android.app.AlertDialog) dialogInterface;
                                android.widget.Button btPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                if (btPositive != null) {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btPositive.getLayoutParams();
                                    layoutParams.weight = 1;
                                    btPositive.setLayoutParams(layoutParams);
                                    btPositive.setSingleLine();
                                }

                                android.widget.Button btNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                if (btNeutral != null) {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btNeutral.getLayoutParams();
                                    layoutParams.weight = 1;
                                    btNeutral.setLayoutParams(layoutParams);
                                    btNeutral.setSingleLine();
                                }

                                android.widget.Button btNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                if (btNegative != null) {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btNegative.getLayoutParams();
                                    layoutParams.weight = 1;
                                    btNegative.setLayoutParams(layoutParams);
                                    btNegative.setSingleLine();
                                }
                            }
                        });

                        // Not cancelable, so only Cancel or Delete can close the confirmation.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                }
            });
            wrapViewBtn.addView(im_delete);
        }

        // Added last, so within the FrameLayout it is drawn above any earlier children it
        // overlaps.
        FrameVar.addView(wrapViewBtn);

        this.activity.clearPendingFlag();
    }

    // Codabarの開始・終了文字[A-D]がなければ「A」を付ける
    private String padCodabarText(String str) {
        // 一番最後が指定の文字かチェック 違うなら「A」を追加
        String last = str.substring(str.length() - 1);
        if (!last.matches("^[A-D]$")) {
            str += "A";
        }
        // 一番最初が指定の文字かチェック 違うなら「A」を追加
        String first = str.substring(0, 1);
        if (!first.matches("^[A-D]$")) {
            str = "A" + str;
        }
        return str;
    }

    // 表示中のカードに合わせて削除ボタンとボタン位置を更新する
    private void updateCardPosition(ViewPager pager, int position) {
        int lastIndex = getLastCardIndex();
        im_delete.setVisibility(position == lastIndex ? View.GONE : View.VISIBLE);
        if (!RootActivityImpl.featureSettings.isAddCardHidden() && wrapViewBtn != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            if (position == lastIndex) {
                params.topMargin = (int) (this.activity.getZoomLevel() * 0.86);
            } else {
                params.topMargin = (int) (this.activity.getZoomLevel() * 1.25);
            }
            wrapViewBtn.setLayoutParams(params);
        }
        cardIndex = position;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String orgpath) {
        if (bitmap != null) {

            float maxSize = 0.3F;
            int pDim = (int) (this.activity.getZoomLevel() * maxSize);
            float ratioX = pDim / (float) bitmap.getWidth();
            float ratioY = pDim / (float) bitmap.getHeight();
            float ratio = Math.min(ratioX, ratioY);
            Bitmap reaImg = CommonMethod.scaleBitmap(bitmap, ratio * bitmap.getWidth(), ratio * bitmap.getHeight());
            im_reader_2.setImageBitmap(reaImg);

        }
    }

    /**
     * Created in onCreateView with this fragment as listener; buildCardViews uses it on the
     * image-id path.
     */
    PalletImageCallbacks imageLoader;
    /**
     * Set only when the scan button is built; the hide check later tests it for null.
     */
    ImageView scanButton;
    /**
     * The button column; updateCardPosition replaces its layout params when the page changes, and
     * checks it for null first because the first page update can run before the column exists.
     */
    LinearLayout wrapViewBtn;

    // 表示中のカード位置
    int cardIndex;
    public MemberCardAdapter getCardAdapter() {
        return cardAdapter;
    }

    // The shops a card can be registered at (icon URL: shop id, title: shop code), for the
    // scan screen's shop picker, which no setting of this build turns on
    public ArrayList<ContentNode> shopNodes = new ArrayList<>();

    // The scan screen is sending a new card number (update_card_number); the card shows it
    // when it is drawn again
    public void prepareCardUpdate() {
        membershipNumber = RootActivityImpl.memberInfo.getMembershipNumber();
    }

    /**
     * Rebuilds cards from memberInfo. If the list is empty or its first card's member number
     * differs from the member's own, an own card is added: at the front when ownCardFirst is set,
     * otherwise at the end. Example: [X, Y] without ownCardFirst becomes [X, Y, own]. Only the
     * first card is compared, and its member number must be non-null.
     */
    private void addDefaultCard() {
        cards.clear();
        cards.addAll(RootActivityImpl.memberInfo.getCards());
        int currentDisplay = 0;
        if (cards.size() == 0 || !cards.get(0).getMemberNumber().equals(RootActivityImpl.memberInfo.getMemberNumber())) {
            // カードを追加
            if (activity.ownCardFirst) {
                // 先頭に追加
                cards.add(0, new ContentNode());
            } else {
                cards.add(new ContentNode());
                // Points at the appended card, so the fields below fill in the new own card and
                // not the first card.
                currentDisplay = cards.size() - 1;
            }
            cards.get(currentDisplay).setMemberNumber(RootActivityImpl.memberInfo.getMemberNumber());
            cards.get(currentDisplay).setAppId(activity.appId);
            cards.get(currentDisplay).setOwnerId(RootActivityImpl.memberInfo.getUserId());
            cards.get(currentDisplay).setDisplayNumber(RootActivityImpl.memberInfo.getMemberNumber());
        }
    }


    /**
     * Returns the index of the last card, or 0 when ownCardFirst is set or at most one card exists;
     * e.g. three cards give 2.
     */
    private int getLastCardIndex() {
        int count = 0;
        if (!activity.ownCardFirst && 1 < cards.size()) {
            count = cards.size() - 1;
        }
        return count;
    }


    /**
     * Replaces activity.selectedIds with a new list copied from the favourite ids, or leaves it
     * empty when those ids are null, and resets the stored favourite member shop to "".
     */
    public void loadMemberIds() {
        this.activity.selectedIds = new ArrayList<Integer>();
        AppPreferences appPreferences = AppPreferences.getInstance(this.getContext());
        appPreferences.setFavouriteMemberShop("");
        if (RootActivityImpl.favoriteData.getFavoriteIds() != null) {
            for (int i = 0, n = RootActivityImpl.favoriteData.getFavoriteIds().size(); i < n; i++) {
                this.activity.selectedIds.add(RootActivityImpl.favoriteData.getFavoriteIds().get(i));
            }
        }
    }

    // カード表示を作り直す
    public void reloadCards() {
        // The views are removed first because buildCardViews only appends; the thread then repeats
        // the 400 ms delayed build used on first display.
        FrameVar.removeAllViews();
        this.activity.showLoadingDialog(true);
        loadMemberIds();
        new Thread(this).start();
    }

    // 取得済みのカード情報を表示中のカードへ反映する
    public void updateCardInfo() {
        // Offset 1 is used when getLastCardIndex is 0, that is with ownCardFirst or at most one
        // card, so stored card i maps to cards[i + 1]. Example: with ownCardFirst, stored [A, B]
        // update cards 1 and 2. The loop stops at the end of cards, and cardAdapter must already
        // exist.
        int offset = getLastCardIndex() == 0 ? 1 : 0;
        for (int i = 0; i < RootActivityImpl.memberInfo.getCards().size(); i++) {
            int index = i + offset;
            if (index >= cards.size()) {
                break;
            }
            cards.get(index).setInfo(((ContentNode) RootActivityImpl.memberInfo.getCards().get(i)).getInfo());
        }
        cardAdapter.notifyDataSetChanged();
        this.activity.showLoadingDialog(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面名
        screenName = "MemberCardNewFragment";
        // Setup runs on a fresh start, and again after a restore when these fields are unset.
        if (savedInstanceState == null || this.activity == null) {
            this.activity = (RootActivityImpl) this
                    .getActivity();
            resources = this.getActivity().getResources();
            dm = resources.getDisplayMetrics();

            barcordType = RootActivityImpl.contactConfig.getBarcodeType();

            showScanButton = RootActivityImpl.featureSettings.scanEnabled;

            this.activity.showLoadingDialog(true);

            this.activity.isFReady = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle args) {
        // The layout is built when no state is passed in or no layout exists yet; otherwise
        // rootView is returned as it is.
        if (args == null || rootView == null) {
            // The layout is inflated without a parent; the retained rootView is returned as it is
            // on later calls.
            rootView = (RelativeLayout) this.getActivity()
                    .getLayoutInflater()
                    .inflate(
                            jp.gartador.yuzen.R.layout.fragment_member_card_new,
                            null
                    );

            // The image loader must exist before buildCardViews can request a member image, so it
            // is created here, before the thread starts.
            imageLoader = new PalletImageCallbacks(getActivity());
            imageLoader.setListener(this);
            rootView.setBackgroundColor(Color.rgb(243, 240, 235));//メインの背景色

            // 別スレッドで待機してから描画
            Thread thread = new Thread(this);
            // The thread only sleeps and posts the build back to the main looper; no views are
            // touched off the main thread.
            thread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // ユーザーインターフェイスをクリア
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The retained rootView is detached from its old parent, so onCreateView can hand the same
        // view to a new container.
        this.activity.canFinishOnBack = false;
        super.onDestroyView();
        // メインレイアウトからUIをクリア
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the activity's pending state and call count, sets the navigation
        // icons and listeners, reloads the favourite ids and records the screen view under the
        // ga_member name.
        if (this.activity != null) {
            this.activity.clearPendingFlag();
            this.activity.callAttempts = 1;
            this.activity.pendingLabel = "";
            this.activity.pendingSubLabel = "";
            if (this.activity.fragmentV2 != null) {
                if (this.activity.fragmentV2 != null) {
                    this.activity.fragmentV2.setLeftNavIcon(0);
                    this.activity.fragmentV2.setLeftClickListener(0);
                    this.activity.fragmentV2.setRightNavIcon(2);
                    this.activity.fragmentV2.setRightClickListener(2);
                }
                this.activity.startBackgroundTask(true);
            }
            if (this.activity.mainFragment != null) {
                this.activity.mainFragment.selectAll();
                this.activity.setFragmentVisible(false);
            }
            loadMemberIds();
            AnalyticsTracker.trackScreen(this.activity.getAnalytics(), getString(R.string.ga_member), getClass().getName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        try {
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(rootView!=null)
                        buildCardViews();
                    activity.showLoadingDialog(false);
                    if (activity!=null&&activity.fragmentV2!=null) {
                        activity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e) {

        }
    }
}
