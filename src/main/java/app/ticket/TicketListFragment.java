/*
 * Shows the ticket list as pages of eight rows, with an optional online-sales button, a QR
 * shortcut, a footer bar, back and next buttons, and a range label. onCreateView inflates the
 * layout once, stores page 0 and starts a thread that waits 400 ms and then posts buildViews to
 * the main thread. buildViews adds the fixed views and ends with updateNavigation. The current
 * page lives in pageIndex and in AppPreferences under the activity's appId. goPrevPage,
 * goNextPage, refreshList and onResume rebuild the table from RootActivityImpl.ticketData through
 * reloadRows, and each row is a TicketRow that loads and scales its own thumbnail off the main
 * thread.
 */
package app.ticket;

import app.model.TicketData;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import app.api.PalletImageCallbacks;

/**
 * Implements Runnable for the delayed first build started from onCreateView, and OnRefreshListener
 * for the swipe gesture on the list.
 */
public class TicketListFragment extends AbstractCommonFragment
        implements Runnable, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept across onCreateView calls so the same view tree is reused. onDestroy clears and nulls
     * it, which also makes a pending delayed build return without doing anything.
     */
    RelativeLayout rootLayout;
    ScrollView scrollView;
    FrameLayout ticketListFrame;
    SwipeRefreshLayout swipeRefresh;
    TableLayout ticketTable;

    /**
     * Public so other code can ask for the empty-list dialog. reloadRows shows it once when the
     * list is empty and then sets the flag back to false.
     */
    public boolean emptyAlertPending = false;
    DisplayMetrics displayMetrics;
    /**
     * Set in onPause and cleared in onStart. TicketRow.onImageLoaded drops loaded thumbnails while
     * it is true.
     */
    boolean paused = false;
    /**
     * Zero-based page number, so page p shows list indexes p*8 through p*8+7. It is mirrored in
     * AppPreferences through setPageId under rootActivity.appId and read back in onResume.
     */
    int pageIndex = 0;
    private final int unsetValueA = -1;
    private final int unsetValueB = -1;
    TextView pageInfoText;
    ImageButton backButton;
    ImageButton nextButton;
    RootActivityImpl rootActivity;
    Resources resources;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootLayout != null) {

            // A view can have only one parent, and adding one that still has a parent throws
            // IllegalStateException. The kept layout is therefore detached from its old container
            // before it is returned again.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null)
                parent.removeView(rootLayout);

        } else {
            // A fresh layout is built whenever none is kept. In that case the stored
            // page id is reset to 0, so a new list always opens on the first page, and the
            // background thread then builds the rest of the views.
            if (rootLayout == null) {
                rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ticket_list, null);
                rootLayout.setBackgroundColor(Color.WHITE);
                swipeRefresh = (SwipeRefreshLayout) rootLayout.findViewById(R.id.ticket_list_swipe);
                swipeRefresh.setOnRefreshListener(this);

                AppPreferences.getInstance(rootActivity.getApplicationContext()).setPageId(rootActivity.appId, 0);
                new Thread(this).start();
            }
        }
        return rootLayout;
    }

    /**
     * Builds the views that don't change with the page: the optional sale button and separator,
     * the table, the QR button, the footer bar, the back and next buttons and the range text.
     * Bitmaps are loaded from paths under AppPreferences and are scaled by getScrollY only when
     * that value isn't 1. This must run on the main thread. It ends with updateNavigation, which
     * needs backButton, nextButton and pageInfoText to be set here first.
     */
    private void buildViews() {
        scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        ticketListFrame = (FrameLayout) scrollView.findViewById(R.id.ticket_list_frame);

        // Used only for the bottom margin of pageInfoText, which is 30 times this value.
        float marginTopPixcel = rootActivity.getLastTouchX() * rootActivity.getScrollY();

        //チケット購入ボタン
        if (rootActivity.isTicketOnlineSales) {
            int marginTop = 0;
            Bitmap saleBtnImage = DensityImageLoader.loadBitmap(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "ticket/ticket_sale_btn.png");
            // Scaled only when the factor differs from 1. For example, a 100×40 image with a
            // factor of 2 becomes 200×80.
            if (rootActivity.getScrollY() != 1) {
                saleBtnImage = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(saleBtnImage, saleBtnImage.getWidth() * rootActivity.getScrollY(), saleBtnImage.getHeight() * rootActivity.getScrollY());
            }
            // margin top
            marginTop = (int) (rootActivity.getZoomLevel() * 0.02);
            FrameLayout.LayoutParams bntLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bntLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            bntLayoutParams.topMargin = marginTop;
            ImageView saleBtn = new ImageView(getActivity());
            saleBtn.setLayoutParams(bntLayoutParams);
            saleBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            saleBtn.setImageBitmap(saleBtnImage);
            saleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = getResources().getString(R.string.ticket_sale_online_url);
                    rootActivity.openUrl(url);
                }
            });
            ticketListFrame.addView(saleBtn);
            //購入ボタン境界線
            int marginTop2 = (int) (rootActivity.getZoomLevel() * 0.02 * 2 + saleBtnImage.getHeight());
            // Two density-independent pixels are converted to pixels with the display metrics from
            // onCreate, so the line keeps the same thickness on every screen density.
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics));
            layoutParams2.topMargin = marginTop2;
            ImageView horizonOldLine = new ImageView(getActivity());
            horizonOldLine.setLayoutParams(layoutParams2);
            horizonOldLine.setBackgroundColor(Color.parseColor("#e2e2e2"));
            ticketListFrame.addView(horizonOldLine);
        }

        //リスト
        ticketTable = new TableLayout(this.getActivity());

        int tickedData = RootActivityImpl.ticketData.getTicketList().size();

        //QR
        Bitmap footerQR = DensityImageLoader.loadBitmap(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "ticket/ticket_qr.png");
        if (rootActivity.getScrollY() != 1) {
            footerQR = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(footerQR, footerQR.getWidth() * rootActivity.getScrollY(), footerQR.getHeight() * rootActivity.getScrollY());
        }
        RelativeLayout.LayoutParams qrLinnerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Added to rootLayout rather than to the scrolling frame, so the QR button stays pinned to
        // the bottom end corner while the list scrolls.
        qrLinnerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        qrLinnerLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
        qrLinnerLayout.bottomMargin = (int) (rootActivity.getZoomLevel() * 0.165);
        qrLinnerLayout.rightMargin = (int) (rootActivity.getZoomLevel() * 0.02);

        ImageView tikectFooterQR = new ImageView(getActivity());
        tikectFooterQR.setLayoutParams(qrLinnerLayout);
        tikectFooterQR.setImageBitmap(footerQR);
        tikectFooterQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While rootActivity reports a scan in progress, the QR screen is not opened and
                // an OK-only alert is shown instead.
                if (!(rootActivity.isScanningTicket)) {
                    rootActivity.onAppEvent(tag, "move_qrcode", null);
                } else {
                    String dialog_error_title = getResources().getString(R.string.dialog_error_title);
                    String dialog_error_message = getResources().getString(R.string.ticket_scanning_message);
                    String dialog_error_ok_text = getResources().getString(R.string.dialog_button_ok);
                    rootActivity.showAlertWithOk(
                            dialog_error_title,
                            dialog_error_message, dialog_error_ok_text);
                }
            }
        });
        rootLayout.addView(tikectFooterQR);

        String serachFrameLinnnerImgPath = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_footer_bg.png";
        File menuLinnnerImg = new File(serachFrameLinnnerImgPath);
        Bitmap searchFrameLinnnerImg = DensityImageLoader.loadBitmap(menuLinnnerImg.getAbsolutePath());
        if (rootActivity.getScrollY() != 1) {
            searchFrameLinnnerImg = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(searchFrameLinnnerImg, searchFrameLinnnerImg.getWidth() * rootActivity.getScrollY(), searchFrameLinnnerImg.getHeight() * rootActivity.getScrollY());
        }

        // リストの下端は枠フッターの高さ分空ける
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams((int) (rootActivity.getZoomLevel()), ViewGroup.LayoutParams.MATCH_PARENT);
        // With the sale button shown, the table starts 20.88% of getZoomLevel down, leaving room
        // for the button and separator. Otherwise it starts at the top. Its width is getZoomLevel
        // in pixels.
        frameLayoutParams.topMargin = rootActivity.isTicketOnlineSales ? (int)(rootActivity.getZoomLevel() * 0.2088) : 0;
        frameLayoutParams.bottomMargin = searchFrameLinnnerImg.getHeight();
        ticketTable.setLayoutParams(frameLayoutParams);

        ticketListFrame.addView(ticketTable);

        //枠フッター
        ImageView searchFrameLinnner = new ImageView(getActivity());
        searchFrameLinnner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        searchFrameLinnner.setImageBitmap(searchFrameLinnnerImg);

        RelativeLayout.LayoutParams linnerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Like the QR button, the footer bar is a direct child of rootLayout, aligned to its
        // bottom and stretched across the full width.
        linnerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        searchFrameLinnner.setLayoutParams(linnerLayout);
        rootLayout.addView(searchFrameLinnner);


        String menuControlBack = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back.png";
        File menuControlBackimg = new File(menuControlBack);
        Bitmap menuControlBackBitmap = DensityImageLoader.loadBitmap(menuControlBackimg.getAbsolutePath());
        if (rootActivity.getScrollY() != 1) {
            menuControlBackBitmap = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(menuControlBackBitmap, menuControlBackBitmap.getWidth() * rootActivity.getScrollY(), menuControlBackBitmap.getHeight() * rootActivity.getScrollY());
        }

        //戻るボタン
        backButton = new ImageButton(getActivity());
        // The background is cleared so only the bitmap shows. The image set here is replaced by
        // updateNavigation, which picks the enabled or disabled version for the current page.
        backButton.setBackground(null);
        backButton.setImageBitmap(menuControlBackBitmap);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPrevPage();
            }
        });

        RelativeLayout.LayoutParams prevButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prevButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        prevButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton.setLayoutParams(prevButtonLayoutParams);
        rootLayout.addView(backButton);


        // ページ情報テキスト
        pageInfoText = new TextView(getActivity());
        pageInfoText.setBackground(null);
        pageInfoText.setTextColor(Color.BLACK);
        pageInfoText.setTextSize((int) (15 * rootActivity.getScrollY()));
        pageInfoText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams pageInfoTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pageInfoTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The label spans the full width with centered text, so it sits between the two
        // bottom-aligned buttons. It is lifted by 30 times marginTopPixcel.
        pageInfoTextParams.setMargins(0, 0, 0, (int) (marginTopPixcel * 30));
        pageInfoText.setLayoutParams(pageInfoTextParams);
        rootLayout.addView(pageInfoText);

        //次へボタン
        String nextButtonPath = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next_disabled.png";
        File menuControlNext = new File(nextButtonPath);
        Bitmap menuControlNextbitmap = DensityImageLoader.loadBitmap(menuControlNext.getAbsolutePath());
        if (rootActivity.getScrollY() != 1) {
            menuControlNextbitmap = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(menuControlNextbitmap, menuControlNextbitmap.getWidth() * rootActivity.getScrollY(), menuControlNextbitmap.getHeight() * rootActivity.getScrollY());
        }
        nextButton = new ImageButton(getActivity());
        nextButton.setBackground(null);
        nextButton.setImageBitmap(menuControlNextbitmap);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNextPage();
            }
        });
        RelativeLayout.LayoutParams nextButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(nextButtonLayoutParams);
        rootLayout.addView(nextButton);
        // Must come last, because it reads backButton, nextButton and pageInfoText, which are all
        // created above.
        updateNavigation();

    }

    /**
     * Steps back one page unless already on page 0, and stores the new index. It then rebuilds
     * rows and controls in both cases, so on page 0 it simply redraws the same page.
     */
    private void goPrevPage() {
        if (pageIndex > 0) {
            pageIndex--;
            AppPreferences.getInstance(rootActivity.getApplicationContext()).setPageId(rootActivity.appId, pageIndex);
        }
        reloadRows();
        updateNavigation();
    }

    /**
     * Moves forward only when the next page would hold at least one ticket, that is when
     * pageIndex*8+9 is at most the list size. With 9 tickets, page 0 advances because 1+8 is not
     * above 9, and page 1 then shows ticket 9 alone. With 8 tickets it returns without redrawing.
     */
    private void goNextPage() {
        int current = pageIndex * 8 + 1;
        int total = RootActivityImpl.ticketData.getTicketList().size();
        if ((current + 8) > total) return;

        if (current < total) {
            pageIndex++;
            AppPreferences.getInstance(rootActivity.getApplicationContext()).setPageId(rootActivity.appId, pageIndex);
        }
        reloadRows();
        updateNavigation();
    }

    /**
     * Reports "update_ticket" through tracker with this fragment's tag. It is sent after the first
     * build and on each swipe refresh.
     */
    private void notifyTicketUpdate() {
        tracker.onFragmentEvent(tag, "update_ticket", null);
    }


    /**
     * Shows the 1-based range of tickets on the current page plus the total, and enables each
     * arrow with a matching image. With 20 tickets on page 2 the range is 17 to 20, because 24 is
     * clamped to 20, and next is disabled since the end equals the total. With no tickets both
     * ends clamp to 0, giving "0～0" with both arrows off on page 0.
     */
    private void updateNavigation() {
        int startIndex = pageIndex * 8 + 1;
        int current = pageIndex * 8 + 8;
        int total = RootActivityImpl.ticketData.getTicketList().size();

        //表示範囲が正しくなるようにセット
        if (current > total) {
            current = total;
        }
        // Keeps the start no higher than the end. This only matters for an empty list, where the
        // end has been clamped to 0.
        if (startIndex > current) {
            startIndex = current;
        }

        String strBefore = resources.getString(R.string.table_unit_before); //前
        String strAfter = resources.getString(R.string.table_unit_after);

        String pageInfoTextStr = "";

        // Locales whose default string contains "ja" or "th", or is exactly "zh_TW", "yo" or "en",
        // get no space between the prefix word and the total. Every other locale gets one space.
        // For example, "en_US" is not exactly "en", so it takes the spaced form.
        if (Locale.getDefault().toString().contains("ja")
                || Locale.getDefault().toString().equals("zh_TW")
                || Locale.getDefault().toString().contains("th")
                || Locale.getDefault().toString().equals("yo") ||
                Locale.getDefault().toString().equals("en")) {
            pageInfoTextStr = String.valueOf(startIndex) + "～" + String.valueOf(current) + "（" + strBefore + String.valueOf(total) + strAfter + "）";
        } else {
            pageInfoTextStr = String.valueOf(startIndex) + "～" + String.valueOf(current) + "（" + strBefore + " " + String.valueOf(total) + strAfter + "）";
        }

        pageInfoText.setText(pageInfoTextStr);

        String prevBtnBitmapFullPath = "";
        String nextBtnBitmapFullPath = "";

        // On page 0 the back button is disabled and shows its disabled image.
        if (pageIndex == 0) {
            prevBtnBitmapFullPath = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back_disabled.png";
            backButton.setEnabled(false);
        } else {
            prevBtnBitmapFullPath = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back.png";
            backButton.setEnabled(true);
        }
        File imgPrevBtn = new File(prevBtnBitmapFullPath);
        Bitmap prevBtnBmp = DensityImageLoader.loadBitmap(imgPrevBtn.getAbsolutePath());
        if (rootActivity.getScrollY() != 1) {
            prevBtnBmp = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(prevBtnBmp, prevBtnBmp.getWidth() * rootActivity.getScrollY(), prevBtnBmp.getHeight() * rootActivity.getScrollY());
        }
        backButton.setImageBitmap(prevBtnBmp);

        // Next is disabled when the page ends at the last ticket. This also covers an empty list,
        // where both values are 0.
        if (current == total) {
            nextBtnBitmapFullPath = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next_disabled.png";
            nextButton.setEnabled(false);
        } else {
            nextBtnBitmapFullPath = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next.png";
            nextButton.setEnabled(true);
        }
        Bitmap nextBtnBmp = DensityImageLoader.loadBitmap(nextBtnBitmapFullPath);
        if (rootActivity.getScrollY() != 1) {
            nextBtnBmp = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(nextBtnBmp, nextBtnBmp.getWidth() * rootActivity.getScrollY(), nextBtnBmp.getHeight() * rootActivity.getScrollY());
        }
        nextButton.setImageBitmap(nextBtnBmp);

    }

    /**
     * Clears the table and adds one TicketRow for each ticket on the current page. The loop bound
     * comes from clamping the 1-based range to the list size and rebuilding an exclusive end
     * index. With 20 tickets on page 2, start 17 and end 20 give len 3, which is incremented to 4
     * and then increased by 16 to 20, so indexes 16 to 19 are built.
     */
    private void reloadRows(){
        ticketTable.removeAllViews();
        System.gc();

        int startIndex = pageIndex*8 + 1;
        int endIndex = pageIndex*8+8;
        int dataCount = RootActivityImpl.ticketData.getTicketList().size();

        //表示範囲が正しくなるようにセット
        if (endIndex > dataCount){
            endIndex = dataCount;
        }
        if (startIndex > endIndex){
            startIndex = endIndex;
        }

        int len = endIndex -startIndex;
        // A one-ticket page has start equal to end, so len is forced to 1. With 17 tickets on page
        // 2 both are 17, len becomes 1+16 = 17, and only index 16 is built. An empty list ends
        // with start 0, so len stays 0.
        if ((endIndex == startIndex) && (startIndex != 0)){
            len=1;
        }
        else if (startIndex != 0){
            len++;
        }
        len = len + (pageIndex*8);

        int index= startIndex-1;
        for (int i = index; i< len && i < dataCount; i++){
            // With an empty list, index starts at -1, and -1 passes both loop tests against a size
            // of 0. This skip keeps get(-1) from being called.
            if (i < 0){continue;}

            TicketRow row = new TicketRow(getActivity());
            TableRow rowItem = row.bindTicket(i);
            int widthval = (int) (TableLayout.LayoutParams.MATCH_PARENT);
            int heightval = (int) (TableLayout.LayoutParams.MATCH_PARENT);
            ticketTable.addView(rowItem, createRowLayoutParams(widthval, heightval));
        }
        ticketTable.invalidate();

        // Shown only when the list is empty and the flag is set. The flag is cleared first, so
        // later reloads don't show the dialog again until the flag is set anew.
        if (dataCount == 0 && emptyAlertPending) {
            emptyAlertPending = false;
            String dialog_confirm_title = resources.getString(R.string.dialog_confirm_title);
            String dialog_event_list_empty = resources.getString(R.string.ticket_empty_list);
            String dialog_confirm_close = resources.getString(R.string.dialog_button_close);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(dialog_confirm_title)
                    .setMessage(dialog_event_list_empty)
                    .setPositiveButton(dialog_confirm_close, null)
                    .create();
            dialog.show();
        }

    }
    /**
     * Each row is laid out to fill the table's width and height.
     */
    private TableLayout.LayoutParams createRowLayoutParams(int widthval, int heightval) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Public entry point that redraws the current page and its controls, then stops the swipe
     * spinner if it is running. onRefresh itself only sends the update event, so the spinner keeps
     * turning until this method is called.
     */
    public void refreshList() {
        reloadRows();
        updateNavigation();
        if(swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Stores the activity cast to RootActivityImpl, along with its resources and display metrics.
     * onCreateView and every later step read these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "TicketListFragment";
        rootActivity = (RootActivityImpl)getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        resources = getActivity().getResources();

    }

    @Override
    public void onDestroy() {

        // Removing the children and nulling the layout makes the next onCreateView inflate a fresh
        // layout, and that path also resets the stored page to 0.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootActivity != null) {
            rootActivity.clearPendingFlag();

            // For each of the two nav slots, a non-negative index sets that slot's icon and click
            // handler. A negative index falls back to the left or right default.
            if (rootActivity.fragmentV2 != null) {

                if(firstIndex >= 0){
                    rootActivity.fragmentV2.setNavIcon(firstIndex, 0);
                    rootActivity.fragmentV2.setNavClickListener(firstIndex, 0);
                }else{
                    rootActivity.fragmentV2.setLeftNavIcon(0);
                    rootActivity.fragmentV2.setLeftClickListener(0);
                }
                if(secondIndex >= 0) {
                    rootActivity.fragmentV2.setNavIcon(secondIndex, 1);
                    rootActivity.fragmentV2.setNavClickListener(secondIndex, 1);
                }else{
                    rootActivity.fragmentV2.setRightNavIcon(2);
                    rootActivity.fragmentV2.setRightClickListener(2);
                }
            }
            if (rootActivity.mainFragment != null) {
                rootActivity.setFragmentVisible(false);
            }

            // The page is read back from preferences, so a resumed list keeps its page. Rows are
            // rebuilt only if the table already holds rows, because before the delayed build
            // ticketTable is still null.
            pageIndex = AppPreferences.getInstance(rootActivity.getApplicationContext()).getPageId(rootActivity.appId);

            if (null != ticketTable && ticketTable.getChildCount() != 0){
                reloadRows();
            }
            AnalyticsTracker.trackScreen(rootActivity.getAnalytics(), getString(R.string.ga_ticket), this.getClass().getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The paused flag is cleared here rather than in onResume, so thumbnails arriving between
        // onStart and onResume are accepted.
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on the thread started in onCreateView. It waits 400 ms and then posts the first build
     * to the main looper, because views may only be touched on the main thread.
     */
    @Override
    public void run() {
        // An interrupted sleep lands in the empty catch, so in that case no build is posted.
        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // The fragment may have been destroyed or detached during the wait. onDestroy
                    // nulls rootLayout, so either case skips the build.
                    if (rootLayout == null || getActivity() == null) {
                        return;
                    }
                    buildViews();
                    notifyTicketUpdate();

                    if (rootActivity != null) {
                        if (rootActivity.fragmentV2 != null) {
                            rootActivity.startBackgroundTask(true);
                        }
                    }

                    List<String> eventCodes = Arrays.asList("12");
                    handleEventCodes(getActivity(), eventCodes);

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Only sends the update event. The spinner is stopped by refreshList.
     */
    @Override
    public void onRefresh() {
        notifyTicketUpdate();
    }

    /**
     * One table row per ticket, holding a thumbnail, an info column and an arrow, with a stamp or
     * sample label over the info column. The row is its own image listener and its own Runnable,
     * so a loaded thumbnail is scaled on a worker thread and then posted back to thumbnail.
     */
    private class TicketRow extends TableRow implements PalletImageCallbacks.ImageLoadListener, Runnable {

        ImageView thumbnail;
        PalletImageCallbacks imageLoader;
        Bitmap image;

        public TicketRow(Context context) {
            super(context);

            // Each row owns a loader with keepSize set and the row registered as its listener.
            // finalize removes the listener again.
            imageLoader = new PalletImageCallbacks(getActivity());
            imageLoader.keepSize = true;
            imageLoader.setListener(this);

        }

        /**
         * Builds a frame holding a stamp image: type 0 uses the finished image and any other value
         * the expired one. Only type 0 adds the date text on top, so date is not used for other
         * types.
         */
        private FrameLayout createStampView(int type, Date date) {

            FrameLayout frameLayout = new FrameLayout(getActivity());


            String whichStampImg = "";
            if (type == 0) {
                whichStampImg = "ticket/ticket_hanko_finished.png";
            } else {
                whichStampImg = "ticket/ticket_hanko_expired.png";
            }

            File stampFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + whichStampImg);
            Bitmap stampImg = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());

            ImageView stampImgView = new ImageView(getActivity());

            stampImgView.setImageBitmap(stampImg);

            // The stamp gets a margin of 20 times the getScrollY factor on every side, for example
            // 40 pixels when the factor is 2.
            int stampMargin = (int) (rootActivity.getScrollY() * 20);

            FrameLayout.LayoutParams layoutParamsStampImg = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParamsStampImg.setMargins(stampMargin, stampMargin, stampMargin, stampMargin);
            layoutParamsStampImg.gravity = Gravity.CENTER;

            stampImgView.setLayoutParams(layoutParamsStampImg);

            frameLayout.addView(stampImgView);

            if (type == 0) {

                Calendar c = new GregorianCalendar();
                c.setTime(date);
                String dateStr = "";
                TextView stampText = new TextView(getActivity());
                stampText.setTextColor(Color.rgb(216, 41, 6));
                stampText.setTextSize(rootActivity.getScrollY() * 14);
                // A locale that is exactly "en" prints month, day and two-digit year. Every other
                // locale prints two-digit year, month and day. Each field is zero-padded and
                // separated by ". ". Calendar.MONTH starts at 0, hence the +1, and YEAR % 100
                // keeps the last two digits.
                if (Locale.getDefault().toString().equals("en")) {
                    dateStr += String.format("%02d", c.get(Calendar.MONTH) + 1) + ". ";
                    dateStr += String.format("%02d", c.get(Calendar.DATE)) + ". ";
                    dateStr += String.format("%02d", c.get(Calendar.YEAR) % 100);
                } else {
                    dateStr += String.format("%02d", c.get(Calendar.YEAR) % 100) + ". ";
                    dateStr += String.format("%02d", c.get(Calendar.MONTH) + 1) + ". ";
                    dateStr += String.format("%02d", c.get(Calendar.DATE));
                }
                stampText.setText(dateStr);

                // The left margin is a quarter of the stamp bitmap's width instead of stampMargin.
                // This offsets the centered date from the stamp's center whenever the two values
                // differ.
                int margin = (int) (stampImg.getWidth() * 0.25);

                FrameLayout.LayoutParams layoutParamsStampText = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsStampText.setMargins(margin, stampMargin, stampMargin, stampMargin);
                layoutParamsStampText.gravity = Gravity.CENTER;

                stampText.setLayoutParams(layoutParamsStampText);

                frameLayout.addView(stampText);
            }


            return frameLayout;
        }

        /**
         * Fills this row for the ticket at p_position in RootActivityImpl.ticketData and returns
         * the row itself, which reloadRows adds to the table. A null entry returns the row empty.
         * Children are added in order: thumbnail, info frame, arrow.
         */
        private TableRow bindTicket(final int p_position) {
            final TicketData.Ticket ticket = (TicketData.Ticket) RootActivityImpl.ticketData.getTicketList().get(p_position);

            if (ticket == null)
                return this;

            final int marginMinimum = (int) (rootActivity.getZoomLevel() * 0.02);

            thumbnail = new ImageView(getActivity());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            final int thumbDefaultSize = (int) (rootActivity.getZoomLevel() * 0.281);
            // A positive image id asks the loader for the picture, passing the id and the id plus
            // the position as two strings; id 5 at position 3 gives "5" and "8". The thumbnail
            // stays empty until onImageLoaded. An id of -2 uses the sample picture, and any other
            // value of zero or below uses the no-image picture.
            if (ticket.getImageId() > 0) {
                String oCode = String.valueOf(ticket.getImageId());
                String oVer = String.valueOf(ticket.getImageId() + p_position);
                imageLoader.requestImageWithContext(getActivity(), oCode, oVer, rootActivity);
            } else {
                String strSampleImgPath = (ticket.getImageId() == -2) ? "ticket/sample_thumbnail.png" : "ticket/ticket_list-noimg.png";
                File imgSampleThumb = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + strSampleImgPath);
                Bitmap imgSampleThumbScale = DensityImageLoader.loadBitmap(imgSampleThumb.getAbsolutePath());
                if (rootActivity.getScrollY() != 1) {
                    // Placeholders are resized to the thumbnail square of 28.1% of getZoomLevel
                    // only when the getScrollY factor isn't 1.
                    imgSampleThumbScale = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(imgSampleThumbScale, thumbDefaultSize, thumbDefaultSize);
                }
                thumbnail.setImageBitmap(null);
                thumbnail.setImageBitmap(imgSampleThumbScale);
            }

            FrameLayout thumbnailFrameLayout = new FrameLayout(getActivity());
            LinearLayout ticketInfoFrameLayout = createInfoLayout(p_position);

            //チケットサムネイル
            LayoutParams layoutParams = new LayoutParams(thumbDefaultSize, thumbDefaultSize);
            // The thumbnail is a square of thumbDefaultSize with a half margin on its right.
            // Together with the info column's half left margin, this makes a full gap between
            // them.
            layoutParams.setMargins(marginMinimum, marginMinimum, marginMinimum / 2, marginMinimum);

            this.addView(thumbnail, layoutParams);

            //インフォ部
            LayoutParams tabRowlayoutParams = new LayoutParams((int)(rootActivity.getZoomLevel() * 0.54), LayoutParams.MATCH_PARENT);
            tabRowlayoutParams.setMargins(marginMinimum / 2, marginMinimum / 2, marginMinimum, marginMinimum / 2);
            thumbnailFrameLayout.addView(ticketInfoFrameLayout);
            this.addView(thumbnailFrameLayout, tabRowlayoutParams);

            //矢印
            Bitmap forward = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png").getAbsolutePath());
            if (rootActivity.getScrollY() != 1) {
                forward = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(forward, forward.getWidth() * rootActivity.getScrollY(), forward.getHeight() * rootActivity.getScrollY());
            }
            ImageView forwardImage = new ImageView(getActivity());
            forwardImage.setImageBitmap(forward);
            LayoutParams imgParams = new LayoutParams(forward.getWidth(), forward.getHeight());
            imgParams.rightMargin = (int)(rootActivity.getZoomLevel() * 0.03);
            imgParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            this.addView(forwardImage, imgParams);

            // A ticket is drawn as used when it has expired or has no uses left, which includes
            // negative remaining counts.
            if (ticket.isExpired() || ticket.getRemainingCount() <= 0) {// 「使用済み」の印が出力されるかどうか
                this.setBackgroundResource(R.drawable.ticket_used_bg);

                int type = 1;
                Date date = new Date();
                // The finished stamp with the last-use date appears only when exactly zero uses
                // remain and there is history; the last record in the list supplies the date.
                // Expired tickets, and zero remaining with empty history, get the expired stamp,
                // and the current date passed along with it is never shown.
                if (ticket.getRemainingCount() == 0 && ticket.getUseHistory().size() > 0) {
                    //最後の使用日を設定
                    TicketData.StampRecord stampRecord = (TicketData.StampRecord) ticket.getUseHistory().get(ticket.getUseHistory().size() - 1);
                    type = 0;
                    date = stampRecord.getUsedDate();
                }
                FrameLayout stampFrame = createStampView(type, date);
                thumbnailFrameLayout.addView(stampFrame);
            } else {
                this.setBackgroundResource(R.drawable.ticket_list_bg);
                // The sample label depends on getId, not on the image id that chose the sample
                // thumbnail above.
                if (ticket.getId() == -2) {
                    TextView sampleTextView = new TextView(getActivity());
                    sampleTextView.setTextSize(rootActivity.getScrollY() * 23);
                    sampleTextView.setTextColor(Color.rgb(233, 33, 20));
                    sampleTextView.setText(getResources().getString(R.string.ticket_sample_tag));
                    FrameLayout.LayoutParams sampleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    sampleParams.gravity = Gravity.CENTER;
                    sampleTextView.setLayoutParams(sampleParams);
                    thumbnailFrameLayout.addView(sampleTextView);
                }
            }

            // Copied into final locals so the click listener can read them.
            final int ticketId = ticket.getTicketId();
            final int id = ticket.getId();

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //イベントトラッキング
                    Bundle params = new Bundle();
                    params.putInt("TICKET_ID", ticketId);
                    params.putInt("ID", id);

                    //チケット詳細画面へ遷移
                    rootActivity.setResultListener(ticket.getTicketType() == 1 ? ticket : null);
                    rootActivity.sendJsonArrayEvent("ticket", String.valueOf(ticketId));
                    tracker.onFragmentMove(tag, "move_ticket_detail", params);

                }
            });

            return this;
        }

        /**
         * Builds the vertical info column: the title, a remaining-count line for type 0 tickets,
         * and the validity line at the bottom.
         */
        private LinearLayout createInfoLayout(int position) {

            final TicketData.Ticket ticket = (TicketData.Ticket) RootActivityImpl.ticketData.getTicketList().get(position);
            if (ticket == null)
                return this;


            // The same product as marginTopPixcel in buildViews. The title and count lines use ten
            // times it as their top margin, and the validity text adds twenty times it to its
            // right margin.
            float marginTop = rootActivity.getLastTouchX() * rootActivity.getScrollY();

            //タイトルテキスト
            LinearLayout.LayoutParams layoutParams;

            //インフォーメーションフレーム
            LinearLayout infoFrameLayout = new LinearLayout(getActivity());
            infoFrameLayout.setOrientation(LinearLayout.VERTICAL);


            String infoText = "";
            // For type 0, NUM in the title format becomes remaining plus used, so 3 left and 2
            // used gives 5. Other types use a format that holds only the title.
            int totalCount = ticket.getRemainingCount() + ticket.getUsedCount();
            if (ticket.getTicketType() == 0) {
                infoText = getResources().getString(R.string.ticket_title_format)
                        .replace("TICKETTITLE", ticket.getTitle())
                        .replace("NUM", String.valueOf(totalCount));
            } else {
                infoText = getResources().getString(R.string.ticket_per_title_format).replace("TICKETTITLE", ticket.getTitle());
            }
            final TextView ticketTitleTextView = new TextView(getActivity());
            ticketTitleTextView.setTextSize(rootActivity.getScrollY() * 16); //16
            ticketTitleTextView.setTypeface(null, Typeface.BOLD);
            ticketTitleTextView.setMaxLines(2);
            ticketTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
            ticketTitleTextView.setTextColor(Color.rgb(68, 68, 68));//444444
            //ティケットタイトル文字列修正
            ticketTitleTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the extra ellipsizing runs exactly
                    // once, after the first layout, when the text view's line breaks are known.
                    ticketTitleTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    jp.gartador.yuzen.common.method.CommonMethod.ellipsizeLines(ticketTitleTextView, 3, TextUtils.TruncateAt.END);
                }
            });
            ticketTitleTextView.setText(infoText);

            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = (int) (marginTop * 10);
            ticketTitleTextView.setLayoutParams(layoutParams);


            infoFrameLayout.addView(ticketTitleTextView);
            ticketTitleTextView.invalidate();


            if (ticket.getTicketType() == 0) {
                String ticketNumText = getResources().getString(R.string.ticketnum_format_pattern1).replace("NUM", String.valueOf(ticket.getRemainingCount()));
                TextView ticketNumTextView = new TextView(getActivity());
                ticketNumTextView.setTextSize(rootActivity.getScrollY() * 12); //12
                ticketNumTextView.setSingleLine(true);
                ticketNumTextView.setTextColor(Color.rgb(93, 93, 93));
                ticketNumTextView.setText(ticketNumText);

                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = (int) (marginTop * 10);
                ticketNumTextView.setLayoutParams(layoutParams);


                infoFrameLayout.addView(ticketNumTextView);
                ticketNumTextView.invalidate();
            }


            //期限フレーム
            FrameLayout expiredFrameLayout = new FrameLayout(getActivity());
            LinearLayout.LayoutParams linnerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The validity frame is 67% of getZoomLevel wide and fills the column's height, so the
            // bottom-aligned text sits at the foot of the info column.
            linnerLayoutParams = new LinearLayout.LayoutParams((int)(rootActivity.getZoomLevel() * .67), ViewGroup.LayoutParams.MATCH_PARENT);
            expiredFrameLayout.setLayoutParams(linnerLayoutParams);

            TextView expiredTextView = new TextView(getActivity());
            expiredTextView.setTextSize(rootActivity.getScrollY() * 11); //11
            expiredTextView.setTextColor(Color.rgb(156, 156, 156));
            expiredTextView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            expiredTextView.setText(formatExpiry(ticket.getStartDate(), ticket.getEndDate()));

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            frameParams.bottomMargin = (int) ((int) (rootActivity.getZoomLevel() * 0.011));
            frameParams.rightMargin = (int) (rootActivity.getZoomLevel() * 0.01 + (20 * marginTop));
            expiredTextView.setLayoutParams(frameParams);


            expiredFrameLayout.addView(expiredTextView);
            infoFrameLayout.addView(expiredFrameLayout);

            return infoFrameLayout;
        }

        /**
         * Fills a format pattern from resources with the start and end dates. The pattern is
         * chosen in steps: pattern3 by default, pattern2 when there is no start date, and the
         * no-deadline pattern whenever the end date is null, which overrides both.
         */
        private String formatExpiry(Date saledate, Date subsdate) {
            String formatstr = getResources().getString(R.string.expired_format_pattern3);
            if (saledate == null) {
                formatstr = getResources().getString(R.string.expired_format_pattern2);
            }

            // 無期限(期限表示無し)で表示する場合
            if (subsdate == null || subsdate.equals("null")) {
                formatstr = getResources().getString(R.string.expired_format_no_dealine_list);
            }

            // The calendar takes the start date, else the end date, else it keeps the current time
            // it was created with. So when both dates are null, any tokens are filled with the
            // current time.
            Calendar c = new GregorianCalendar();
            if (saledate != null) {
                c.setTime(saledate);
            } else if (subsdate != null) {
                c.setTime(subsdate);
            }

            // replaceFirst fills only the first occurrence of each token. The match is
            // case-sensitive, so "MM" (month) and "mm" (minute) stay distinct. The hour is given a
            // leading space.
            String comment = formatstr.replaceFirst("yyyy", String.valueOf(c.get(Calendar.YEAR)))
                    .replaceFirst("MM", String.format("%02d", c.get(Calendar.MONTH) + 1))
                    .replaceFirst("dd", String.format("%02d", c.get(Calendar.DAY_OF_MONTH)))
                    .replaceFirst("HH", " " + String.format("%02d", c.get(Calendar.HOUR_OF_DAY)))
                    .replaceFirst("mm", String.format("%02d", c.get(Calendar.MINUTE)));

            // When both dates are present, a second pass fills the next occurrence of each token
            // with the end date. A pattern that holds the tokens twice therefore reads start
            // first, then end.
            if (saledate != null && subsdate != null) {
                c = new GregorianCalendar();
                c.setTime(subsdate);

                comment = comment.replaceFirst("yyyy", String.valueOf(c.get(Calendar.YEAR)))
                        .replaceFirst("MM", String.format("%02d", c.get(Calendar.MONTH) + 1))
                        .replaceFirst("dd", String.format("%02d", c.get(Calendar.DAY_OF_MONTH)))
                        .replaceFirst("HH", " " + String.format("%02d", c.get(Calendar.HOUR_OF_DAY)))
                        .replaceFirst("mm", String.format("%02d", c.get(Calendar.MINUTE)));

            }
            return comment;
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String url) {
            // The "maintenance" marker is forwarded as a fragment event and nothing is drawn. Null
            // bitmaps, and loads that arrive while paused, are dropped.
            if (url.equals("maintenance")) {
                tracker.onFragmentEvent(tag, "maintenance", null);
                return;
            } else if (bitmap == null) {
                return;
            } else if (paused) {
                return;
            }
            // The bitmap is kept in image and scaled on a new thread that runs this row's run().
            image = bitmap;
            Thread t = new Thread(this);
            t.start();
        }

        /**
         * When the row is collected, this detaches the loader's listener, clears the thumbnail and
         * recycles the kept bitmap.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                imageLoader.setListener(null);
                if (thumbnail != null) {
                    thumbnail.setBackground(null);
                    thumbnail.setImageBitmap(null);
                    thumbnail = null;
                }
                if (image != null) {
                    image.recycle();
                    image = null;
                }
            }
        }

        /**
         * Scales image to fit the thumbnail square, then enlarges it by a factor chosen from
         * getZoomLevel: 3 up to 540, 2 up to 800, and 1.5 above that. For getZoomLevel 720 the
         * square is 202 pixels. A 404×303 image gives ratios 0.5 and about 0.667, the minimum is
         * 0.5, and times 2 the result is 404×303. The CENTER_INSIDE scale type then fits it into
         * the view.
         */
        @Override
        public void run() {
            try {
                int width = (int) (rootActivity.getZoomLevel() * 0.281);
                int height = (int) (rootActivity.getZoomLevel()* 0.281);
                float scalew = width / (float) image.getWidth();
                float scaleh = height / (float) image.getHeight();
                float zoomlevel = rootActivity.getZoomLevel();
                float zoom = 1.5f;
                if(zoomlevel <= 540){
                    zoom = 3f;
                }else if(zoomlevel <= 800 && zoomlevel > 540){
                    zoom = 2f;
                }else{
                    zoom = 1.5f;
                }
                float scale = Math.min(scalew, scaleh);
                if (scale != 0) {
                    image = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(image, image.getWidth() * scale * zoom, image.getHeight() * scale * zoom);
                }
                // The new bitmap is set through the main looper, because views may only be changed
                // on the main thread. Clearing the old bitmap first makes the view redraw with the
                // new one.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (thumbnail != null) {
                            thumbnail.setImageBitmap(null);
                            thumbnail.setImageBitmap(image);
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

}
