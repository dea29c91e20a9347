/*
 * Shows a scrollable point history screen built from the shared `RootActivityImpl.fenledexHistory`
 * data. `onCreate` shows a loading dialog, and `onCreateView` inflates the root layout once and
 * starts a thread on this fragment's own `run`. That thread waits 400 ms, then posts to the main
 * looper, which builds the title, the list over a background image, the note and a back button,
 * hides the dialog and starts the activity's background task. `HistoryAdapter` reads the
 * fragment's `points` field directly, so `points` must be set before the list is drawn. `onResume`
 * sets the navigation icons and clears the footer selection each time the screen returns.
 */
package app.fenledex;

import app.model.PointHistoryParser;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Implements Runnable so the fragment itself is the work handed to the thread started in
 * onCreateView.
 */
public class PointHistoryFenledexFragment extends AbstractCommonFragment
        implements Runnable {

    /**
     * Cached in onCreate; the adapter, run and buildHistoryView read its scale factors from it,
     * and it owns the loading dialog.
     */
    RootActivityImpl activity;
    Resources resources;

    /**
     * Stays non-null from the first onCreateView until onDestroy, so a later onCreateView returns
     * the already-built screen instead of building it again.
     */
    RelativeLayout rootLayout;

    /**
     * Assigned in buildHistoryView; the list's touch listener uses its parent, so it must be set
     * before any touch reaches the list.
     */
    ScrollView scrollView;

    /**
     * 履歴一覧のアダプタ.
     */
    HistoryAdapter adapter;

    /**
     * The list the adapter indexes, assigned from the shared history in buildHistoryView just
     * before the adapter is created.
     */
    List<PointHistoryParser.HistoryEntry> points;

    /**
     * 履歴データを管理するインスタンス
     */
    PointHistoryParser pointData = new PointHistoryParser();

    /**
     * フラグメント名とアクティビティを設定し、ポップアップを表示する.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag = "HistoryFenledexFragment";
        // The cast makes this fragment usable only in a RootActivityImpl; any other host throws
        // ClassCastException here.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        //ポップアップを表示
        activity.showLoadingDialog(true);
    }

    /**
     * Fragment内の画面部品のセットを行う.
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // When the fragment comes back from the back stack, the old root is reused; it is detached
        // first because a view with a parent cannot be added to another container.
        if (rootLayout != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootLayout.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootLayout);
            }
            return rootLayout;

        } else {
            // The loader thread starts only on a first creation, so the screen is built once per
            // root layout.
            if (savedInstanceState == null) {
                // Inflated with a null parent, so the container passed in does not affect the
                // root's layout parameters.
                rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_history_hajaku, null);
                rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));

                // Runs run() off the UI thread; that method sleeps, then posts the screen building
                // back to the main looper.
                Thread thread = new Thread(PointHistoryFenledexFragment.this);
                thread.start();
            }
        }

        return rootLayout;
    }

    /**
     * Fragment内の画面クリア処理を行う
     */
    @Override
    public void onDestroy() {
        // Nulling rootLayout also tells the task posted by run that the fragment is gone, so it
        // only hides the dialog and builds nothing.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    /**
     * フラグメントが一時停止することに対応するコールバック.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * フラグメントが再開されたことに対応するコールバック.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The arguments 1 and 2 and callAttempts = 2 are passed to the activity as they stand; the
        // same setup repeats on every resume.
        if(activity != null) {
            activity.clearPendingFlag();
            activity.callAttempts = 2;

            if(activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(1);
                activity.fragmentV2.setLeftClickListener(1);
                activity.fragmentV2.setRightNavIcon(2);
                activity.fragmentV2.setRightClickListener(2);
            }

            // The footer selection is cleared with an empty key and null only when the main
            // fragment exists.
            if(activity.mainFragment != null) {
                //メニューの選択状態を解除
                activity.selectFooterItem("", null);
                activity.setFragmentVisible(false);
            }
        }
    }

    /**
     * フラグメントが再表示されることに対応するコールバック.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * ポイント履歴一覧のアダプタ.
     */
    public class HistoryAdapter extends ArrayAdapter {

        private LayoutInflater inflater; // レイアウトインフレータ

        /**
         * コンストラクタ.
         *
         * @param context コンテキスト
         * @param textViewResourceId リソースID
         * @param objects リスト
         */
        @SuppressWarnings("unchecked")
        public HistoryAdapter(Context context, int textViewResourceId,
                List<PointHistoryParser.HistoryEntry> objects) {
            // The superclass keeps objects, but getCount and getView read the outer points field;
            // both refer to one list because buildHistoryView passes points here.
            super(context, textViewResourceId, objects);

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count comes from points, so points must be assigned before the list first
            // asks for it.
            return points.size();
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            PointHistoryParser.HistoryEntry item = points.get(position);
            // A new cell is inflated on each call and its three labels are filled from the entry
            // at position.
            convertView = inflater.inflate(R.layout.history_fenledex_cell, null);
            LinearLayout cellFrame = (LinearLayout)convertView.findViewById(R.id.history_fenledex_cell_frame);

            TextView lblCellData = (TextView) convertView.findViewById(R.id.txtDate);
            lblCellData.setText(item.getDate());
            // The size 13 is multiplied by the activity's getScrollY value and truncated to int; a
            // factor of 1.5 gives 19 (19.5 truncated).
            lblCellData.setTextSize(((int)(13*activity.getScrollY())));
            lblCellData.setTextColor(Color.rgb(34, 34, 34));

            //種別
            String strKind;
            int intKind = item.getKind();

            // Kind 1 maps to 加算 and 2 to 利用; every other value, including 0 and negatives, falls
            // to 来店.
            if (intKind == 1) {
                //加算
                strKind = "加算";

            } else if (intKind == 2) {
                //利用
                strKind = "利用";

            } else {
                //来店
                strKind = "来店";
            }

            TextView lblCellGender = (TextView) convertView.findViewById(R.id.txtGender);
            lblCellGender.setText(strKind);
            lblCellGender.setTextSize(((int)(13*activity.getScrollY())));
            lblCellGender.setTextColor(Color.rgb(34, 34, 34));

            FrameLayout pointFrame = (FrameLayout)convertView.findViewById(R.id.framePoint);

            // Groups digits in the default locale, for example 12345 becomes "12,345" under an
            // English locale.
            String strPoint = String.format("%,d", item.getPoint());

            TextView lblCellPoint = (TextView) convertView.findViewById(R.id.txtPoint);
            lblCellPoint.setText(strPoint);
            lblCellPoint.setTextSize(((int)(13*activity.getScrollY())));
            lblCellPoint.setTextColor(Color.rgb(34, 34, 34));

            // マージン再設定
            {
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are fractions of the zoom level; at 1080 the left margin is 14 (14.04)
                // and top and bottom are 16 (16.2).
                lparams.leftMargin = (int) (activity.getZoomLevel() * 0.013);
                lparams.topMargin = (int) (activity.getZoomLevel() * 0.015);
                lparams.bottomMargin = (int) (activity.getZoomLevel() * 0.015);
                lblCellData.setLayoutParams(lparams);
            }

            {
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // At a zoom level of 1080 this left margin is 156 (156.6), which sets the gap
                // after the date.
                lparams.leftMargin = (int) (activity.getZoomLevel() * 0.145);
                lparams.topMargin = (int) (activity.getZoomLevel() * 0.015);
                lparams.bottomMargin = (int) (activity.getZoomLevel() * 0.015);
                lblCellGender.setLayoutParams(lparams);
            }

            {
                // The point frame gets a fixed width of 0.3 × zoom level, 324 at 1080, with a 145
                // left margin (145.8), so the point column lines up across rows.
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        (int)(activity.getZoomLevel() * 0.3),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.leftMargin = (int) (activity.getZoomLevel() * 0.135);
                lparams.topMargin = (int) (activity.getZoomLevel() * 0.015);
                lparams.bottomMargin = (int) (activity.getZoomLevel() * 0.015);
                pointFrame.setLayoutParams(lparams);
            }

            {
                // Centered inside the fixed-width frame, so numbers of different lengths stay
                // centered in the same column.
                FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                lparams.gravity = Gravity.CENTER;
                lblCellPoint.setLayoutParams(lparams);
            }


            return convertView;
        }

    }

    /**
     * 少し待ってから、UIスレッドで画面を作成する.
     */
    @Override
    public void run() {
        // The sleep runs on the worker thread; all view work is posted to the main looper because
        // Android views may only be changed on the UI thread.
        try {
            //処理を遅らせる
            Thread.sleep(400);

            // 以降の処理はUIスレッドで行う※UIスレッド以外で実行するとエラーになる
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Guards against onDestroy having run during the 400 ms wait; the dialog is
                    // still dismissed before returning.
                    if (rootLayout == null) {
                        activity.showLoadingDialog(false);
                        return;
                    }
                    //画面を作成
                    buildHistoryView();
                    activity.showLoadingDialog(false);

                    // The background task starts only after the screen is built and only when
                    // fragmentV2 exists.
                    if (activity != null) {
                        if(activity.fragmentV2 != null) {
                            activity.startBackgroundTask(true);
                        }
                    }
                }
            });

        } catch (Exception e) {
        }
    } // end run.

    /**
     * ポイント履歴画面を作成する.
     */
    private void buildHistoryView() {

        //ScrollViewを取得＆再設定
        scrollView = (ScrollView) rootLayout.findViewById(R.id.scroll);
        // The title, the list frame, the note and the back button are appended to this container
        // in that order.
        LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.linearHistoryFenledex);

        //TextViewを生成
        TextView textView = new TextView(getActivity());
        textView.setText((CharSequence) resources.getString(R.string.history_title));
        textView.setTextSize(14*activity.getScrollY());
        textView.setTextColor(Color.rgb(33, 174, 230));
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        // At a zoom level of 1080 the title sits 54 pixels below the content above it.
        double marginTop = (activity.getZoomLevel() * 0.05);
        lparams.topMargin = (int) marginTop;
        textView.setLayoutParams(lparams);

        //レイアウトに追加
        layout.addView(textView);

        //FrameLayout（リスト下地）
        FrameLayout frame = new FrameLayout(getActivity());
        {
            LinearLayout.LayoutParams flparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            flparams.gravity = Gravity.CENTER_HORIZONTAL;
            double margin = (activity.getZoomLevel() * 0.05);
            flparams.topMargin = (int) margin;
            frame.setLayoutParams(flparams);
        }

        //ListView
        String strBox = "fenledex/point_history_box.png";
        // The relative name is appended directly to the common prefix, so the prefix needs its own
        // trailing separator.
        File fBox = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + strBox);
        Bitmap bitmapBox = DensityImageLoader.loadBitmap(fBox.getAbsolutePath());

        // Scaling is skipped when the factor is exactly 1.0; a 600×400 image with a factor of 1.5
        // becomes 900×600.
        if (activity.getScrollY() != 1.0F) {
            bitmapBox = CommonMethod.scaleBitmap(bitmapBox, bitmapBox.getWidth() * activity.getScrollY(), bitmapBox.getHeight() * activity.getScrollY());
        }

        BitmapDrawable drawBox = new BitmapDrawable(getResources(), bitmapBox);

        // Final so the touch listener below can refer to it.
        final ListView listView = new ListView(getActivity());
        listView.setBackground(drawBox);

        // listViewにPadding設定
        int w = (int)activity.getZoomLevel();
        // With w = 1080, the left and right padding is 54 and the top padding is 75 (75.6); the
        // bottom padding stays 0.
        int paddingLeft = (int)(w * 0.05);
        int paddingTop = (int)(w * 0.07);
        listView.setPadding(paddingLeft, paddingTop, paddingLeft, 0);

        listView.setDivider(new ColorDrawable(Color.rgb(224, 229, 232)));

        // The divider is 1 pixel high in the given light gray.
        listView.setDividerHeight(1);

        // Reads the shared history held by the activity class; points must be set here before the
        // adapter is created, because the adapter reads it.
        pointData = RootActivityImpl.fenledexHistory;
        points = pointData.getEntries();

        //ListViewのアダプタを作成
        adapter = new HistoryAdapter(getActivity(), 0, points);
        listView.setAdapter(adapter);

        //背景画像と同じサイズを設定
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmapBox.getWidth(), bitmapBox.getHeight());
        // Sizing the list to the scaled background bitmap keeps the image unstretched and limits
        // the scrolling area to the box.
        listView.setLayoutParams(layoutParams);

        //リストビューのスクロール対応処理
        listView.setOnTouchListener(new ListView.OnTouchListener() {
            int touchSlop = 30;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // On a move, the true request passes from the list's parent up through the
                // ScrollView, so the ScrollView stops intercepting and the list scrolls. The false
                // request then clears the flag again only for the ancestors above the ScrollView.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        listView.getParent().requestDisallowInterceptTouchEvent(true);
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                    // On release the flags are cleared on both chains, so the outer ScrollView can
                    // intercept the next gesture again.
                    case MotionEvent.ACTION_UP:
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        listView.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Returning false leaves the event to the ListView's own scrolling and click
                // handling.
                return false;
            }
        });

        // The list must be inside the frame, and the frame inside the layout, before getParent is
        // used below.
        frame.addView(listView);
        layout.addView(frame);

        //親ビューのリストの範囲内でスライドした場合はリストをスクロールさせる(1)
        listView.getParent().requestDisallowInterceptTouchEvent(true);
        //親ビューのリストの範囲内でスライドした場合はリストをスクロールさせる(2)
        scrollView.getParent().requestDisallowInterceptTouchEvent(false);

        //説明
        TextView txtNote = new TextView(getActivity());
        // The note is left-aligned with a left margin equal to the list's side padding (0.05 ×
        // zoom level).
        txtNote.setText((CharSequence) resources.getString(R.string.history_note));
        txtNote.setTextColor(Color.rgb(34, 34, 34));
        txtNote.setTextSize(11*activity.getScrollY());

        LinearLayout.LayoutParams lpnote = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpnote.topMargin = (int) (activity.getZoomLevel() * 0.03);
        lpnote.leftMargin = (int)(activity.getZoomLevel()*0.05);
        txtNote.setLayoutParams(lpnote);

        //レイアウトに追加
        layout.addView(txtNote);

        //戻るボタンビットマップ呼び出し
        String strBtnFol = "fenledex/point_btn_back.png";
        File fBtn = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + strBtnFol);
        Bitmap bitmapBtn = DensityImageLoader.loadBitmap(fBtn.getAbsolutePath());

        // Compares against the int 1, which is promoted to float, so this is the same check as for
        // the box image.
        if (activity.getScrollY() != 1) {
            bitmapBtn = CommonMethod.scaleBitmap(bitmapBtn, bitmapBtn.getWidth() * activity.getScrollY(), bitmapBtn.getHeight() * activity.getScrollY());
        }

        ImageView btnBack = new ImageView(getActivity());
        btnBack.setImageBitmap(bitmapBtn);

        LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams2.gravity = Gravity.CENTER_HORIZONTAL;
        lparams2.topMargin = (int) (activity.getZoomLevel() * 0.04);
        // The bottom margin of 0.1 × zoom level, 108 at 1080, leaves space below the button at the
        // end of the scroll content.
        lparams2.bottomMargin = (int) (activity.getZoomLevel() * 0.1);

        btnBack.setLayoutParams(lparams2);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top entry of the activity's fragment back stack.
                activity.getSupportFragmentManager().popBackStack();
            }
        });

        //レイアウトに追加
        layout.addView(btnBack);
    }

}
