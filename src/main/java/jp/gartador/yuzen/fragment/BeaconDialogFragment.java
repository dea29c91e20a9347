/*
 * Shows a beacon news item or a notification content item as a popup card made of an image, title,
 * body, memo and a close button. onCreate builds the Dialog and resolves the item from the
 * NEWS_UUID or NEWS_ID argument against the static RootActivityImpl data, then calls buildLayout.
 * onCreateDialog just returns that Dialog. The image arrives later: buildLayout asks
 * PalletImageCallbacks for it, and onImageLoaded scales it into imageView. Clicks on links in the
 * body or memo come back to onLinkClicked, which opens them externally or hands them to the
 * activity.
 */
package jp.gartador.yuzen.fragment;

import app.api.PalletImageCallbacks;
import app.model.BeaconNews;
import app.model.ContentItem;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.LinkMovementHelper;

public class BeaconDialogFragment extends DialogFragment implements PalletImageCallbacks.ImageLoadListener, LinkMovementHelper.LinkClickListener{
    /**
     * Passed as the source name with every onAppEvent and navigateTo call this fragment makes.
     */
    private String tag = "SNSDialogFragment";
    private BeaconDialogFragment.BeaconCallback listener = null;
    private final int noBeaconIndex = -1;
    private final int noNewsIndex = -1;

    private RootActivityImpl rootActivity;
    Resources resources;
    PalletImageCallbacks imageLoader;

    /**
     * At most one of these is set by onCreate: newsItem on the UUID path, popupItem on the ID
     * path.
     */
    BeaconNews.BeaconNewsItem newsItem = null;
    ContentItem popupItem = null;
    String newsUuid;
    String newsId;

    /**
     * Created in onCreate and only returned by onCreateDialog, so onCreate must run first, which
     * the fragment lifecycle ensures.
     */
    private Dialog dialog;
    private FrameLayout dialogFrame;
    /**
     * Created in buildLayout but filled asynchronously by onImageLoaded.
     */
    ImageView imageView;
    int dialogWidth = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    public interface BeaconCallback {
    }

    /**
     * Requires the content view set in onCreate, which supplies the three ids looked up below, and
     * the item fields already resolved. Views are added to ibeacon_ad_frame.
     */
    public void buildLayout(){
        int marginX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getActivity().getResources().getDisplayMetrics());
        // Product of getLastTouchX and getScrollY, used only for the vertical margins of the card
        // and the close button; e.g. a product of 1.5 gives a card top margin of 80*1.5 = 120 px.
        float scroll = rootActivity.getLastTouchX()*rootActivity.getScrollY();
        dialogFrame = dialog.findViewById(R.id.beacon_dialog_frame);
        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);
        FrameLayout beaconAdFrame = scrollView.findViewById(R.id.ibeacon_ad_frame);

        LinearLayout beaconLayout = new LinearLayout(getActivity());
        beaconLayout.setBackgroundColor(Color.WHITE);
        beaconLayout.setBackgroundResource(R.drawable.frame_border);
        beaconLayout.setOrientation(LinearLayout.VERTICAL);

        dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                getActivity().getResources().getDisplayMetrics());

        int innerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getActivity().getResources().getDisplayMetrics());
        // Scaled and truncated; e.g. getScrollY 1.5 gives 18, which TextView.setTextSize treats as
        // sp.
        int dialogTextSize = (int)(12f * rootActivity.getScrollY());
        // イメージ追加
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundColor(Color.WHITE);
        // An image is requested only for an id above zero, with the same id string as both
        // arguments; the bitmap is delivered to onImageLoaded.
        if(newsItem != null) {
            if (newsItem.getContent().getImageId() > 0) {
                ContentItem contentItem = newsItem.getContent();
                String imageId = String.valueOf(contentItem.getImageId());
                imageLoader.requestImage(getActivity(), imageId, imageId);
            }
        }else if (popupItem != null) {
            if (popupItem.getImageId() > 0) {
                ContentItem contentItem = popupItem;
                String imageId = String.valueOf(contentItem.getImageId());
                imageLoader.requestImage(getActivity(), imageId, imageId);
            }
        }
        // Square box of 84% of getZoomLevel, truncated; e.g. 1000 gives 840 by 840 px.
        int imageHeight = (int) (rootActivity.getZoomLevel() * 0.84);
        int imageWidth = (int) (rootActivity.getZoomLevel() * 0.84);
        LinearLayout.LayoutParams imageViewLayout = new LinearLayout.LayoutParams(imageHeight, imageWidth);
        imageViewLayout.gravity = Gravity.CENTER_HORIZONTAL;

        imageViewLayout.setMargins(innerMargin, innerMargin, innerMargin, innerMargin);
        imageView.setLayoutParams(imageViewLayout);
        beaconLayout.addView(imageView);

        // タイトル追加
        TextView titleText = new TextView(getActivity());
        titleText.setTextSize((int)(17f * rootActivity.getScrollY()));
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(Color.rgb(68,68,68));
        if(newsItem != null) {
            ContentItem contentItem = newsItem.getContent();
            titleText.setText(contentItem.getTitle());
        }else if (popupItem != null){
            ContentItem contentItem = popupItem;
            titleText.setText(contentItem.getTitle());
        }
        LinearLayout.LayoutParams titleLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayout.setMargins(innerMargin, 0, innerMargin, 0);
        titleText.setLayoutParams(titleLayout);
        beaconLayout.addView(titleText);

        // 本文追加
        TextView bodyText = new TextView(getActivity());
        bodyText.setTextSize(dialogTextSize);
        // Unlimited lines and no ellipsis, so a long body is shown whole inside the ScrollView.
        bodyText.setMaxLines(Integer.MAX_VALUE);
        bodyText.setEllipsize(null);
        bodyText.setLineSpacing(1.3f, 1.3f);
        bodyText.setTextColor(Color.rgb(91,91,91));
        String bodyString=null;
        if(newsItem != null) {
            ContentItem contentItem = newsItem.getContent();
            bodyString = contentItem.getBody();
        }else if (popupItem != null){
            ContentItem contentItem = popupItem;
            bodyString = contentItem.getBody();
        }
        // If neither item was resolved, bodyString is still null here and is passed on as is.
        Spanned bodyContent = rootActivity.toLinkedHtml(bodyString);
        bodyText.setText(bodyContent);
        // The helper routes link taps to onLinkClicked on this fragment.
        LinkMovementHelper movementMethodForLink = (LinkMovementHelper) LinkMovementHelper.getInstance();
        movementMethodForLink.setLinkClickListener(this);
        bodyText.setMovementMethod(movementMethodForLink);
        LinearLayout.LayoutParams bodyLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLayout.setMargins(innerMargin, innerMargin, innerMargin, 0);
        bodyText.setLayoutParams(bodyLayout);
        bodyText.setLinksClickable(true);
        beaconLayout.addView(bodyText);

        // 備考
        TextView memoText = new TextView(getActivity());
        memoText.setTextSize(dialogTextSize);
        memoText.setMaxLines(Integer.MAX_VALUE);
        memoText.setEllipsize(null);
        memoText.setTextColor(Color.rgb(91,91,91));
        memoText.setAutoLinkMask(Linkify.WEB_URLS);
        // Remark then supplement, empty parts skipped; remark "A" and supplement "B" give "A\nB",
        // a remark alone gives "A\n". Both getters must return non-null strings for equals to
        // work.
        String memoString="";
        if(newsItem != null) {
            if( !newsItem.getContent().getRemark().equals("") ) {
                memoString += newsItem.getContent().getRemark() + "\n";
            }
            if( !newsItem.getContent().getSupplement().equals("") ) {
                memoString += newsItem.getContent().getSupplement();
            }
        }else if (popupItem != null){
            if( !popupItem.getRemark().equals("") ) {
                memoString += popupItem.getRemark() + "\n";
            }
            if( !popupItem.getSupplement().equals("") ) {
                memoString += popupItem.getSupplement();
            }
        }
        // The memo view is only added when there is text, with a doubled 30dp-style margin above
        // and below.
        if( ! memoString.equals("") ) {
            memoText.setText(memoString);
            LinearLayout.LayoutParams memoLayout =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            memoLayout.setMargins(innerMargin, innerMargin*2, innerMargin, innerMargin*2);
            memoText.setLayoutParams(memoLayout);
            beaconLayout.addView(memoText);
        }
        // Gives the memo's auto-linked web URLs the same helper and listener as the body.
        LinkMovementHelper movementMethodForLink2 = (LinkMovementHelper) LinkMovementHelper.getInstance();
        movementMethodForLink2.setLinkClickListener(this);
        memoText.setMovementMethod(movementMethodForLink2);

        // ×ボタン追加
        int bottomMagin = CommonMethod.pxToDp(getActivity(), 60);
        // Bottom padding inside the card, sized by CommonMethod.pxToDp with 60.
        beaconLayout.setPadding(0, 0, 0, bottomMagin);
        int dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        // Card width is 90% of getZoomLevel (1000 gives 900 px), height wraps content; side
        // margins add 20 scaled by getScrollY to the 5dp marginX.
        int dialogLeft = (int) (rootActivity.getZoomLevel() * 0.9);
        FrameLayout.LayoutParams beaconDialogLayout = new FrameLayout.LayoutParams(dialogLeft, dialogHeight);
        beaconDialogLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        beaconDialogLayout.topMargin = (int) (80f * scroll);
        beaconDialogLayout.leftMargin = (int) (20f * rootActivity.getScrollY()) + marginX;
        beaconDialogLayout.rightMargin = (int) (20f * rootActivity.getScrollY()) + marginX;
        beaconDialogLayout.bottomMargin = (int) (23f * scroll);
        beaconLayout.setLayoutParams(beaconDialogLayout);
        beaconAdFrame.addView(beaconLayout);
        // Close icon is read from a file under the getUrlCommonCommon path.
        File imagePath = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "beacon/pop_close.png");
        Bitmap closeImage = DensityImageLoader.loadBitmap(imagePath.getAbsolutePath());

        // 必要な分だけ縮小して画面表示
        if(rootActivity.getScrollY() != 1.0f) {
            float reSizeW = closeImage.getWidth() * rootActivity.getScrollY();
            float reSizeH = closeImage.getHeight() * rootActivity.getScrollY();
            closeImage = CommonMethod.scaleBitmap(closeImage, reSizeW, reSizeH);
        }
        ImageButton closeButton = new ImageButton(getActivity());
        closeButton.setImageBitmap(closeImage);
        closeButton.setBackground(null);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then asks the activity to reset its flag.
                dismiss();
                if (rootActivity != null) {
                    rootActivity.scheduleFlagReset();
                }
            }
        });

        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.RIGHT;
        buttonLayoutParams.topMargin = (int) (55f * scroll);
        closeButton.setLayoutParams(buttonLayoutParams);
        // Added after the card, so the FrameLayout draws the button on top of it at the right
        // edge.
        beaconAdFrame.addView(closeButton);
    }

    public void setListener(BeaconDialogFragment.BeaconCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String name) {
        // The "maintenance" name is checked before the bitmap, so the activity is told even when
        // no bitmap came back, and nothing is shown.
        if(name.equals("maintenance")) {
            rootActivity.onAppEvent(tag, "maintenance", null);
            return;
        }
        if(bitmap == null) {
            return;
        }
        // オリジナル画像のサイズ
        float entireWidth = bitmap.getWidth();
        // 表示予定の大きさ
        int showWidth = (int)(rootActivity.getZoomLevel()*0.86);

        float reSize = (float)showWidth/entireWidth;
        if(reSize != 0) {
            float reSizeW = bitmap.getWidth() * reSize;
            float reSizeH = bitmap.getHeight() * reSize;

            bitmap = CommonMethod.scaleBitmap(bitmap, reSizeW, reSizeH);
        }
        // The callback may arrive before buildLayout has created the view.
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be a RootActivityImpl.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // Must exist before buildLayout calls requestImage, with this fragment as the listener for
        // the result.
        imageLoader = new PalletImageCallbacks(getActivity());
        imageLoader.setListener(this);

        dialog = new Dialog(getActivity());

        // Android requires requestFeature before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // フルスクリーンフラグを立て、FLAG_LAYOUT_IN_SCREEN をマスクとして渡す
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // 背景透過処理
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Supplies beacon_dialog_frame, scrollView1 and ibeacon_ad_frame used by buildLayout.
        dialog.setContentView(R.layout.fragment_ibeacon_dialog);
        // Arguments are read only on first creation. On re-creation neither item is looked up, so
        // buildLayout runs with both null and shows no image, title or memo.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            newsUuid = bundle.getString("NEWS_UUID");
            newsId = bundle.getString("NEWS_ID");
            // Parsed before either branch, so NEWS_ID must always be a numeric string; "-1" marks
            // an unused argument.
            int newId = Integer.parseInt(newsId);
            // UUID指定の場合はビーコンの新着から検索
            if(! newsUuid.equals("-1")) {
                for(BeaconNews.BeaconNewsItem item : RootActivityImpl.beaconData.getItems()) {
                    // Entries without a UUID are skipped. The key is the UUID with the major
                    // appended, e.g. "abc" and 3 give "abc3". The first match wins.
                    if( !item.getUuid().isEmpty() && item.getUuid().length() !=0 ) {
                        String checkUUID = item.getUuid() + item.getMajor();
                        if (checkUUID.equals(newsUuid)) {
                            newsItem = item;
                            break;
                        }
                    }
                }
                // No matching beacon entry means the dialog is dismissed before any layout is
                // built.
                if(newsItem == null) {
                    dismiss();
                    return;
                }
                // BEACON_ID is added to the same argument bundle that goes out with the
                // "beacon_notice" event.
                bundle.putInt("BEACON_ID", newsItem.getBeaconId());

                rootActivity.onAppEvent(tag, "beacon_notice", bundle);
            } else if(!newsId.equals("-1")) {
                // IDが一致するコンテンツを検索
                for (ContentItem item : RootActivityImpl.notifyState.getContents()) {
                    // No break, so with duplicate ids the last match wins. With no match,
                    // popupItem stays null and the dialog is still built.
                    if (item.getId() == newId) {
                        popupItem = item;
                    }
                }
            }else{
                // UUIDもIDも指定されていない場合は表示しない
                dismiss();
                return;
            }
        }
        // Reached for both resolved paths and for every re-creation.
        buildLayout();
    }

    @Override
    public void onLinkClicked(TextView view, Uri uri) {
        // The activity's flag reset is scheduled before any navigation.
        rootActivity.scheduleFlagReset();
        String url = uri.toString();
        // A substring match anywhere in the URL sends it to an external viewer via ACTION_VIEW.
        // Every other URL is passed to the activity's "move_web" navigation with MOVE_URL and
        // ACCESS "1".
        if (url.contains("www.youtube")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            Bundle args = new Bundle();
            args.putString("MOVE_URL", uri.toString());
            args.putString("ACCESS",   "1");
            rootActivity.navigateTo(tag, "move_web", args);
        }
    }
}
