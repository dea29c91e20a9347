/*
 * Builds a scrolling timeline screen from the item list held in RootActivityImpl.settingsHolder,
 * drawing each entry as a dated row with a plain or speech-balloon comment, an edit or how-to
 * button and up to four thumbnails. onCreate caches the activity, resources and display metrics
 * and shows the loading dialog. onCreateView inflates the layout and starts this fragment as a
 * Runnable on a new thread, which waits 400 ms and then posts populateTimeline and scrollToLatest
 * to the main thread; onResume repeats that path after a back press. populateTimeline builds one
 * TimelineItemView per item, and the adapter's getView builds a fresh view per position from
 * settingsHolder again. Taps on rows are reported through eventLogger events such as
 * move_timeline_editor, move_timeline_howto and timeline_detail_magnify.
 */
package jp.gartador.yuzen.fragment;

import app.model.TimelineParser;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import app.api.PalletImageCallbacks;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;

/**
 * Fragment that is also its own Runnable: run() is the background entry point started from
 * onCreateView and onResume, and it hands all view work back to the main looper.
 */
public class TimelineDetailFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Root view kept across onCreateView calls so a recreated view hierarchy reuses the same
     * timeline instead of inflating it again; onDestroy sets it to null, which run() checks before
     * building.
     */
    RelativeLayout timelineView;
    GridView gridView;
    TimelineAdapter adapter;
    FrameLayout newsImageFrame;
    /**
     * resources, displayMetrics and activity are assigned in onCreate only when there is no saved
     * state, and every bind and layout method below reads them, so they must be set before any row
     * is built.
     */
    Resources resources;
    DisplayMetrics displayMetrics;
    RootActivityImpl activity;

    /**
     * Views built by populateTimeline; the adapter's getCount reads this field's size, so it sets
     * how many positions the grid asks getView for.
     */
    private List<TimelineItemView> items = new ArrayList<TimelineItemView>();


    /**
     * Returns true when the two dates fall on different calendar days. Both dates go through the
     * same pattern and the strings are compared, so time of day is ignored: 08:00 and 23:59 on the
     * same day format identically and give false. All three patterns hold day, month and year, so
     * the locale changes only the string layout, not the result.
     */
    private boolean isDifferentDay(Date date1, Date date2) {
        // 月/日/年(アメリカ、フィリピンなど)の場合
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        // 年/月/日(日本、中国)の場合
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            sdf = new SimpleDateFormat("yyyy/MM/dd");
        }
        // 日/月/年(タイ、ベトナムなど)の場合
        else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            sdf = new SimpleDateFormat("dd/MM/yyyy");
        }
        // 2つのDate型を比較して、異なる場合のみtrueを返す
        return !sdf.format(date1).equals(sdf.format(date2));
    }


    /**
     * Rebuilds the row list and grid adapter from settingsHolder on the main thread; it ends the
     * loading state that onCreate started, so it must run once after the view exists.
     */
    private void populateTimeline(){
        gridView = (GridView) timelineView.findViewById(R.id.gridView1);
        newsImageFrame   = (FrameLayout)timelineView.findViewById(R.id.news_image_frame);

        // setBackground only exists from API 16 (JELLY_BEAN), so older devices go through the
        // deprecated setBackgroundDrawable; the same split appears wherever a background is
        // cleared or set below.
        if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
            gridView.setBackgroundDrawable(null);
        } else {
            gridView.setBackground(null);
        }

        if(this.items != null && this.items.size() > 0){
            this.items.clear();
        }

        // A new list replaces the cleared one, so a rebuild after a back press starts from zero
        // rows rather than appending to the previous run.
        this.items = new ArrayList<TimelineItemView>();

        // フラグの初期化
        boolean profileOn = false;

        // リストの作成
        Date lastItem = null;
        // Walks the items in order. The first item has no previous date, so it always gets the
        // date marker and, with profileOn still false, the full header from bindWithBaloon. After
        // it, profileOn stays true, so "user" items get bindUserEntry and all others a balloon
        // without header. Example: authors [system, user, system] give header balloon, user entry,
        // plain balloon.
        for(TimelineParser.TimelineItem item : RootActivityImpl.settingsHolder.getItems()) {

            TimelineItemView itemView = new TimelineItemView(this.getActivity());
            boolean dateDiff = false;
            if (lastItem == null) {
                dateDiff = true;
            }
            else {
                // 前の日付と異なる場合に日付マークを設定するようにフラグ値を返す。
                dateDiff = isDifferentDay(lastItem, item.getDate());
            }
            // Updated after the comparison, so each item is compared with the one right before it,
            // not with the first item of its day.
            lastItem = item.getDate();
            if (profileOn && item.getAuthor().equals("user")){
                itemView.bindUserEntry(item, dateDiff);
            }
            else {
                itemView.bindWithBaloon(item, profileOn, dateDiff);
                profileOn = true;
            }

            this.items.add(itemView);

        }

        // The adapter counts this.items but builds every visible row itself from settingsHolder in
        // getView.
        this.adapter = new TimelineAdapter(this.getActivity(), R.layout.grid_layout, this.items);
        this.gridView.setAdapter(this.adapter);
        // Clears the first-launch flag and hides the loading dialog that onCreate set and showed.
        activity.isFirstLaunch = false;
        activity.showLoadingDialog(false);
    }

    /**
     * Moves the grid to its last position; it reads adapter, so it must follow populateTimeline,
     * which creates it.
     */
    private void scrollToLatest(){
        gridView.setSelection(adapter.getCount() - 1);
    }


    /**
     * Grid adapter whose count comes from the outer items list and whose row views are built from
     * scratch for each position from settingsHolder.
     */
    class TimelineAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int layoutRes;

        public TimelineAdapter(Context context, int layout, List<TimelineItemView> items) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutRes = layout;
        }


        /**
         * Reads the outer items field, not settingsHolder; getView guards against positions that
         * settingsHolder does not have.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds a new row for each call without reusing convertView, so each row has its own
         * TimelineItemView, its own image loader and its own thumbnail ids. bindEntry must come
         * first: it creates the container, comment text, edit and how-to buttons and thumbnails
         * that updateVisibility, bindEditEntry, bindHowto and bindThumbnails then change.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ItemHolder holder;
                // If items has more entries than settingsHolder, the extra positions get back
                // whatever convertView the grid passed in.
                if (position >= RootActivityImpl.settingsHolder.getItems().size()) {
                    return convertView;
                }
                TimelineParser.TimelineItem record = (TimelineParser.TimelineItem) RootActivityImpl.settingsHolder.getItems().get(position);
                // Inflated with a null root, so the layout's own root LayoutParams from XML are
                // not applied here.
                convertView = inflater.inflate(R.layout.timeline_layout, null);
                holder = new ItemHolder();
                holder.frame = (FrameLayout)convertView.findViewById(R.id.timeline_frame);

                holder.item = new TimelineItemView(getActivity());

                holder.item.bindEntry(record);
                // Both the row skeleton and the comment block go into the same FrameLayout, so
                // they overlap, and their margins place them side by side.
                holder.frame.addView(holder.item.container);
                holder.frame.addView(holder.item.commentLayout);

                boolean dateDiff = false;
                boolean profileOn = false;
                // Position 0 always shows the date circle and the header (profileOn false). Other
                // positions compare their date with the record just before them, and profileOn is
                // true, which matches what populateTimeline decides for the same index.
                if (position == 0) {
                    dateDiff = true;
                }                else {
                    TimelineParser.TimelineItem items2 = (TimelineParser.TimelineItem) RootActivityImpl.settingsHolder.getItems().get(position-1);
                    // 前回と日付が変更されたかどうかを判別するための比較処理
                    dateDiff = isDifferentDay(items2.getDate(), record.getDate());
                    profileOn = true;
                }
                holder.item.updateVisibility(record, dateDiff, profileOn);
                // From the second record on, entries written by "user" get the editable plain-text
                // style; the rest get the balloon style with the how-to button shown or hidden by
                // profileOn.
                if (profileOn && record.getAuthor().equals("user")){
                    holder.item.bindEditEntry(record, dateDiff);
                }                else{
                    holder.item.bindHowto(record, profileOn, dateDiff);
                }
                // Thumbnails are bound last because bindThumbnails clears and then fills the
                // ImageViews that addThumbnailRow created inside bindEntry.
                holder.item.bindThumbnails(record);
            } catch (Exception e) {
                return  convertView;
            }
            return convertView;
        }

    }

    /**
     * Pairs the inflated frame with its row view inside one getView call.
     */
    class ItemHolder {
        FrameLayout frame;
        TimelineItemView item;
    }

    /**
     * Row model and view builder: its child views live in container and commentLayout, which
     * getView adds to the inflated frame. It also receives image load callbacks for its own
     * thumbnails.
     */
    private class TimelineItemView extends FrameLayout implements PalletImageCallbacks.ImageLoadListener {

        private FrameLayout container;
        private ImageView dateCircle;
        private ImageView pointIcon;
        private ImageView lineImage;
        private LinearLayout commentLayout;
        private LinearLayout rowOneLayout;
        private LinearLayout rowTwoLayout;
        private TextView commentText;
        private TextView dateText;
        private TextView timeText;
        private ImageView circleBackground;
        private ImageView thumbnail1;
        private ImageView thumbnail2;
        private ImageView thumbnail3;
        private ImageView thumbnail4;
        private ImageButton editButton;
        private ImageButton howtoButton;
        /**
         * Record most recently bound; the edit button listener in bindUserEntry and bindEditEntry
         * reads its id when clicked, not when the listener is built.
         */
        private TimelineParser.TimelineItem timelineRecord;

        //各サムネイルに読み込む画像のIDを保持する
        int thumbnailId1 = -1;
        int thumbnailId2 = -1;
        int thumbnailId3 = -1;
        int thumbnailId4 = -1;

        //イメージ読み込み制御のインスタンス
        private PalletImageCallbacks imageLoader = new PalletImageCallbacks(getActivity());

        /**
         * Registers this row as the loader's listener and creates container up front, because each
         * bind method adds its views to it.
         */
        public TimelineItemView(Context context) {
            super(context);
            imageLoader.setListener(this);
            container = new FrameLayout(getActivity());
        }

        /*
         imageLoader経由でサムネイルを取得
         */
        @Override
        public  void onImageLoaded(final Bitmap bitmap, final String key){
            try {
                if (key.equals("maintenance")){
                    eventLogger.logEvent(tag, "maintenance", null);
                }
                else {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            //ロードするindexを識別
                            int index = Integer.valueOf(key);
                            //Viewに表示

                            if (thumbnailId1 == index) {
                                // A load can finish before addThumbnailRow has created the slot;
                                // in that case the bitmap is dropped.
                                if (thumbnail1 == null) return;
                                thumbnail1.setImageBitmap(bitmap);
                                thumbnail1.invalidate();
                            } else if (thumbnailId2 == index) {
                                if (thumbnail2 == null) return;
                                thumbnail2.setImageBitmap(bitmap);
                                thumbnail2.invalidate();
                            } else if (thumbnailId3 == index) {
                                if (thumbnail3 == null) return;
                                thumbnail3.setImageBitmap(bitmap);
                                thumbnail3.invalidate();
                            } else if (thumbnailId4 == index) {
                                if (thumbnail4 == null) return;
                                thumbnail4.setImageBitmap(bitmap);
                                thumbnail4.invalidate();
                            }
                        }
                    });
                }
            }catch(Exception e){return;}
        }

        /**
         * Drops bitmaps from a previous binding; it requires addThumbnailRow to have created all
         * four ImageViews first.
         */
        public void clearThumbnails(){
            thumbnail1.setImageBitmap(null);
            thumbnail2.setImageBitmap(null);
            thumbnail3.setImageBitmap(null);
            thumbnail4.setImageBitmap(null);

        }

        /**
         * Builds the full row skeleton used by the adapter: header circle and line, date views,
         * comment text, edit button, how-to button and thumbnail grid. Pixel offsets are design
         * numbers multiplied by currentRatio, the product of getLastTouchX() and getScrollY(); for
         * a product of 0.5, the line's top margin of 90 becomes 45 px.
         */
        public void bindEntry(TimelineParser.TimelineItem timelineItem) {
            timelineRecord = timelineItem;
            float currentRatio;
            currentRatio = activity.getLastTouchX() * activity.getScrollY();

            FrameLayout.LayoutParams params;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 4;

            // The background image is read from the common asset path stored in AppPreferences
            // plus "history/timeline_bg.png", then rescaled when getScrollY() is not exactly 1; at
            // 1.5 a 40x40 bitmap becomes 60x60.
            Bitmap bgImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_bg.png").getAbsolutePath());
            if (activity.getScrollY() != (float) 1) {
                bgImage = CommonMethod.scaleBitmap(bgImage, (int) (bgImage.getWidth() * activity.getScrollY()), (int) (bgImage.getHeight() * activity.getScrollY()));
            }
            this.circleBackground = new ImageView(getActivity());
            this.circleBackground.setImageBitmap(bgImage);
            this.circleBackground.setScaleType(ImageView.ScaleType.CENTER);
            // Sizes here go from dp to px through displayMetrics, are divided by
            // activity.screenScale, multiplied by getScrollY() and truncated. At density 2, 60 dp
            // is 120 px; with screenScale 2 and a factor of 1, the circle is 60 px square.
            float temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, displayMetrics);
            temp = (int) (temp / activity.screenScale * activity.getScrollY());
            params = new FrameLayout.LayoutParams((int) temp, (int) temp);
            params.gravity = Gravity.TOP;
            // A negative top margin pulls the circle above the container's top edge by 10 design
            // units.
            params.topMargin = -(int) (10f * currentRatio);
            this.circleBackground.setLayoutParams(params);
            container.addView(this.circleBackground);

            //タイムラインの線
            Bitmap timeLine = BitmapFactory.decodeResource(resources, R.drawable.timeline_line);

            if (activity.getScrollY() != (float) 1) {
                // Only the height is scaled, so the line keeps its native width while its length
                // follows the factor.
                timeLine = CommonMethod.scaleBitmap(timeLine, timeLine.getWidth(), (int) (timeLine.getHeight() * activity.getScrollY()));
            }
            this.lineImage = new ImageView(getActivity());
            this.lineImage.setAdjustViewBounds(false);
            this.lineImage.setImageBitmap(timeLine);
            temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics);
            temp = (int) (temp / activity.screenScale * activity.getScrollY());
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) temp);
            params.gravity = Gravity.TOP;
            params.topMargin = (int) (90f * currentRatio);
            params.leftMargin = (int) (87f * currentRatio);
            this.lineImage.setLayoutParams(params);
            container.addView(this.lineImage);

            //日付を挿入するViewを追加
            addDateViews(timelineItem, false);

            // コメントレイアウトを作成
            this.commentLayout = new LinearLayout(getActivity());
            this.commentLayout.setTag("COMMENT_LAYOUT");
            this.commentLayout.setOrientation(android.widget.LinearLayout.VERTICAL);

            //コメントテキストと編集ボタンの２つのViewを配置するレイアウトを作成
            FrameLayout commentFrame = new FrameLayout(getActivity());
            float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6F, displayMetrics);
            padding = (int) (padding / activity.screenScale * activity.getScrollY());

            // テキストを作成
            this.commentText = new TextView(getActivity());
            // The size is truncated to a whole number before use: a factor of 1.3 gives 15.6 and
            // sets 15 sp. bindWithBaloon passes the untruncated float instead.
            int textSize = (int) (12f * activity.getScrollY());
            this.commentText.setTextSize(textSize);
            this.commentText.setLineSpacing(1.2f, 1.2f);
            this.commentText.setTextColor(Color.parseColor("#58585a"));
            commentText.setPadding(0, 0, (int) (30f * currentRatio), 0);

            this.commentText.setText(timelineItem.getContent());

            // This width is 210 dp converted with the activity's metrics but, unlike the other
            // sizes, not divided by screenScale or multiplied by the factor.
            int paddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210f, getActivity().getResources().getDisplayMetrics());
            params = new FrameLayout.LayoutParams(paddingSize, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            // The chained assignment keeps the text's top margin so the edit button below can use
            // the same value and line up with the first line of text.
            int commentlayoutMargin = params.topMargin = (int) (20 * currentRatio);
            this.commentText.setLayoutParams(params);
            commentFrame.addView(this.commentText);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            params.bottomMargin = (int) (50f * currentRatio);
            commentFrame.setLayoutParams(params);

            // 編集ボタンアイコン画像読み込み
            Bitmap icon = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_icon_write.png").getAbsolutePath());
            if (activity.getScrollY() != (float) 1) {
                icon = CommonMethod.scaleBitmap(icon, (int) (icon.getWidth() * activity.getScrollY()), (int) (icon.getHeight() * activity.getScrollY()));
            }

            temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics);
            temp = (int) (temp / activity.screenScale * activity.getScrollY());
            this.editButton = new ImageButton(getActivity());

            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                this.editButton.setBackgroundDrawable(null);
            } else {
                this.editButton.setBackground(null);
            }
            this.editButton.setAdjustViewBounds(false);
            this.editButton.setImageBitmap(icon);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // RIGHT|TOP anchors the edit button to the right edge of commentFrame, which is
            // MATCH_PARENT wide, so it sits at the row's right side at the text's height.
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.topMargin = commentlayoutMargin;
            params.rightMargin = (int) (10f * currentRatio);
            this.editButton.setLayoutParams(params);
            commentFrame.addView(this.editButton);

            // 使い方ボタン
            float paddingSize2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240f, displayMetrics);
            paddingSize2 = (int) (paddingSize2 / activity.screenScale * activity.getScrollY());
            params = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.659), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            int howtoMargin = params.leftMargin = (int) (215f * currentRatio);
            // Usable text width: 69% of the screen width minus the 40 and 15 design-unit paddings.
            int paddingSize3 = (int) (activity.getScreenWidth() * 0.69) - ((int) (40f * currentRatio) + (int) (15f * currentRatio));
            int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, getActivity().getResources().getDisplayMetrics());
            String comment = resources.getString(R.string.timeline_install_txt);
            int textLength = comment.length();
            // Characters per line, taking one character as 12 dp wide. Example: 690 px usable and
            // 36 px per character give 19. A width below one character makes this 0, and the
            // division on the next line then throws ArithmeticException.
            int newlineNumber = paddingSize3 / offset;
            int num2 = textLength / newlineNumber;
            textLength = comment.length();
            // 行末に句読点が来る位置を数える
            int line = 1;
            int shift = 0;
            while (true) {
                int pos = newlineNumber * line + shift;
                if (pos >= textLength) {
                    break;
                }
                String check = comment.substring(pos - 1, pos);
                if (check.equals("。") || check.equals("、")) {
                    shift += 2;
                }
                line++;
            }

            // リンクイメージの読み込み
            Bitmap bmb = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_icon_link.png").getAbsolutePath());
            if (activity.getScrollY() != (float) 1) {
                bmb = CommonMethod.scaleBitmap(bmb, (int) (bmb.getWidth() * activity.getScrollY()), (int) (bmb.getHeight() * activity.getScrollY()));
            }
            // Button size is 50 raw pixels times getScrollY(), not a dp value.
            int size = (int) (50f * activity.getScrollY());
            this.howtoButton = new ImageButton(getActivity());
            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                this.howtoButton.setBackgroundDrawable(null);
            } else {
                this.howtoButton.setBackground(null);
            }
            this.howtoButton.setAdjustViewBounds(false);
            // Tapping the how-to button only logs move_timeline_howto; any navigation happens
            // wherever that event is handled.
            this.howtoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventLogger.logEventWithData(tag, "move_timeline_howto", null);
                }
            });
            // ボタンサイズ
            params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.TOP;
            params.topMargin = (int) (130f * currentRatio);
            params.leftMargin = (int) (610f * currentRatio);
            this.howtoButton.setLayoutParams(params);
            commentFrame.addView(this.howtoButton);

            this.commentLayout.addView(commentFrame);

            // The thumbnail grid is appended below commentFrame inside the vertical commentLayout.
            addThumbnailRow(timelineItem, true);
        }

        /**
         * サムネイル用のViewを追加する
         * @param timelineItem
         */
        @SuppressLint("ClickableViewAccessibility")
        public void addThumbnailRow(final TimelineParser.TimelineItem timelineItem, boolean needMargin){
            FrameLayout.LayoutParams params;
            LinearLayout.LayoutParams imageParams;
            float currentRatio = activity.getLastTouchX() * activity.getScrollY();

            LinearLayout thumbnails = new LinearLayout(getActivity());
            thumbnails.setOrientation(LinearLayout.VERTICAL);
            float temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, displayMetrics);
            // Thumbnail side: 100 dp in px, divided by screenScale and multiplied by getScrollY(),
            // truncated; at density 3, screenScale 1.5 and factor 1 this gives 200 px.
            int thumnailsize = (int) (temp / activity.screenScale * activity.getScrollY());

            this.rowOneLayout = new LinearLayout(getActivity());
            this.rowOneLayout.setOrientation(LinearLayout.HORIZONTAL);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            this.rowOneLayout.setLayoutParams(params);

            this.rowTwoLayout = new LinearLayout(getActivity());
            this.rowTwoLayout.setOrientation(LinearLayout.HORIZONTAL);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            this.rowTwoLayout.setLayoutParams(params);

            this.thumbnail1 = new ImageView(getActivity());
            this.thumbnail1.setScaleType(ImageView.ScaleType.CENTER_CROP);

            this.thumbnail1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ImageView i = (ImageView)v;
                    eventLogger.logEvent(tag, "timeline_detail_magnify", i.getDrawable());
                }
            });

            //ロングタップ時の動作
            this.thumbnail1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The cast holds for images set by onImageLoaded, because
                    // ImageView.setImageBitmap wraps the bitmap in a BitmapDrawable. Returning
                    // true consumes the long press, so no tap follows it.
                    if (thumbnail1.getDrawable() != null)  getOuter().activity.networkHelper.saveBitmap(((BitmapDrawable)thumbnail1.getDrawable()).getBitmap());
                    return true;
                }
            });

            imageParams = new LinearLayout.LayoutParams((int) thumnailsize, (int) thumnailsize);
            imageParams.gravity = Gravity.TOP;
            int boxmargin = (int) (20f * currentRatio);
            imageParams.topMargin = boxmargin;
            // The first column's left margin (210 design units) is kept so the second row can
            // reuse it and its first thumbnail lines up under thumbnail1.
            int imgleftmargin = imageParams.leftMargin = (int) (210 * currentRatio);

            this.thumbnail1.setLayoutParams(imageParams);
            rowOneLayout.addView(this.thumbnail1);

            this.thumbnail2 = new ImageView(getActivity());
            this.thumbnail2.setScaleType(ImageView.ScaleType.CENTER_CROP);

            this.thumbnail2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ImageView i = (ImageView)v;
                    eventLogger.logEvent(tag, "timeline_detail_magnify", i.getDrawable());
                }
            });

            //ロングタップ時の動作
            this.thumbnail2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (thumbnail2.getDrawable() != null)  getOuter().activity.networkHelper.saveBitmap(((BitmapDrawable)thumbnail2.getDrawable()).getBitmap());
                    return true;
                }
            });

            imageParams = new LinearLayout.LayoutParams((int) thumnailsize, (int) thumnailsize);
            imageParams.gravity = Gravity.TOP;
            imageParams.topMargin = boxmargin;
            // The second column is offset from the first by the same 20-unit gap used above the
            // thumbnails.
            imageParams.leftMargin = boxmargin;

            this.thumbnail2.setLayoutParams(imageParams);
            rowOneLayout.addView(this.thumbnail2);

            thumbnails.addView(rowOneLayout);

            // ここから2段目
            this.thumbnail3 = new ImageView(getActivity());
            this.thumbnail3.setScaleType(ImageView.ScaleType.CENTER_CROP);

            this.thumbnail3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ImageView i = (ImageView)v;
                    eventLogger.logEvent(tag, "timeline_detail_magnify", i.getDrawable());
                }
            });

            //ロングタップ時の動作
            this.thumbnail3.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (thumbnail3.getDrawable() != null)  getOuter().activity.networkHelper.saveBitmap(((BitmapDrawable)thumbnail3.getDrawable()).getBitmap());
                    return true;
                }
            });

            imageParams = new LinearLayout.LayoutParams((int) thumnailsize, (int) thumnailsize);
            imageParams.gravity = Gravity.TOP;
            imageParams.topMargin = boxmargin;
            imageParams.leftMargin = imgleftmargin;
            // Only thumbnail3 has a bottom margin, 10 raw pixels, and it adds space under the
            // second row.
            imageParams.bottomMargin = 10;
            this.thumbnail3.setLayoutParams(imageParams);
            rowTwoLayout.addView(this.thumbnail3);

            this.thumbnail4 = new ImageView(getActivity());
            this.thumbnail4.setScaleType(ImageView.ScaleType.CENTER_CROP);

            this.thumbnail4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ImageView i = (ImageView)v;
                    eventLogger.logEvent(tag, "timeline_detail_magnify", i.getDrawable());
                }
            });

            //ロングタップ時の動作
            this.thumbnail4.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (thumbnail4.getDrawable() != null)  getOuter().activity.networkHelper.saveBitmap(((BitmapDrawable)thumbnail4.getDrawable()).getBitmap());
                    return true;
                }
            });

            imageParams = new LinearLayout.LayoutParams((int) thumnailsize, (int) thumnailsize);
            imageParams.gravity = Gravity.TOP;
            imageParams.topMargin = boxmargin;
            imageParams.leftMargin = boxmargin;
            this.thumbnail4.setLayoutParams(imageParams);
            rowTwoLayout.addView(this.thumbnail4);

            thumbnails.addView(rowTwoLayout);

            // Both rows stay hidden until bindThumbnails finds an image id for one of their slots.
            this.rowOneLayout.setVisibility(View.GONE);
            this.rowTwoLayout.setVisibility(View.GONE);
            this.commentLayout.addView(thumbnails);


        }


        /**
         * Builds a balloon-style row for populateTimeline. With profileOn false it also adds the
         * header circle, the line and the how-to button. With profileOn true those fields stay
         * null, so this view must not be passed to updateVisibility or bindHowto, which read them.
         */
        public void bindWithBaloon(final TimelineParser.TimelineItem timelineItem, boolean profileOn, boolean dateDiff) {
            timelineRecord = timelineItem;
            float currentRatio;
            currentRatio = activity.getLastTouchX() * activity.getScrollY();

            FrameLayout.LayoutParams params;

            if (!profileOn) {
                Bitmap bgImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_bg.png").getAbsolutePath());
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 4;
                if (activity.getScrollY() != (float) 1) {
                    bgImage = CommonMethod.scaleBitmap(bgImage, (int) (bgImage.getWidth() * activity.getScrollY()), (int) (bgImage.getHeight() * activity.getScrollY()));
                }
                this.circleBackground = new ImageView(getActivity());
                this.circleBackground.setImageBitmap(bgImage);
                this.circleBackground.setScaleType(ImageView.ScaleType.CENTER);
                float temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, displayMetrics);
                temp = (int) (temp / activity.screenScale * activity.getScrollY());
                params = new FrameLayout.LayoutParams((int) temp, (int) temp);
                params.gravity = Gravity.TOP;
                params.topMargin = -(int) (10f * currentRatio);
                this.circleBackground.setLayoutParams(params);
                container.addView(this.circleBackground);

                //タイムラインの線
                Bitmap bmline = BitmapFactory.decodeResource(resources, R.drawable.timeline_line);

                if (activity.getScrollY() != (float) 1) {
                    bmline = CommonMethod.scaleBitmap(bmline, bmline.getWidth(), (int) (bmline.getHeight() * activity.getScrollY()));
                }
                this.lineImage = new ImageView(getActivity());
                this.lineImage.setImageBitmap(bmline);
                temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics);
                temp = (int) (temp / activity.screenScale * activity.getScrollY());
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) temp);
                params.gravity = Gravity.TOP;
                params.topMargin = (int) (90f * currentRatio);
                params.leftMargin = (int) (87f * currentRatio);
                this.lineImage.setLayoutParams(params);
                container.addView(this.lineImage);
            }
            //日付を挿入するViewを追加
            addDateViews(timelineItem, dateDiff);
            // コメントレイアウトを作成
            this.commentLayout = new LinearLayout(getActivity());
            this.commentLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
            FrameLayout commentFrame = new FrameLayout(getActivity());

            Bitmap bmb = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/date_circle.png").getAbsolutePath());
            if (activity.getScrollY() != (float) 1) {
                bmb = CommonMethod.scaleBitmap(bmb, (int) (bmb.getWidth() * activity.getScrollY()), (int) (bmb.getHeight() * activity.getScrollY()));
            }

            // コメントテキスト 吹き出しにする背景を作成
            Bitmap bm22 = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_baloon);
            byte[] chunk = bm22.getNinePatchChunk();
            NinePatchDrawable balloon = new NinePatchDrawable(bm22, chunk, new Rect(), null);

            this.commentText = new TextView(getActivity());
            this.commentText.setTextSize(12f * activity.getScrollY());
            this.commentText.setLineSpacing(1.2f, 1.2f);
            this.commentText.setGravity(Gravity.CENTER_VERTICAL);
            this.commentText.setTextColor(Color.WHITE);
            // setPadding comes after setBackground, because assigning a background can replace the
            // view's padding with the drawable's.
            this.commentText.setBackground(balloon);
            // Balloon insets: with currentRatio 1 the text sits 40 px from the left edge, 15 px
            // from the right and 25 px from the top and bottom.
            int paddingSize = (int) (25f * currentRatio);
            int commentTextPadding = (int) (40f * currentRatio);
            int paddingRight = (int) (15f * currentRatio);
            this.commentText.setPadding(commentTextPadding, paddingSize, paddingRight, paddingSize);
            this.commentText.setText(timelineItem.getContent());

            // Same line-end count as in bindEntry, using the balloon's width and paddings.
            // Example: a 1080 px screen at ratio 1 gives 745 - 55 = 690 px, and 12 dp at density 3
            // is 36 px, so 19 characters per line.
            paddingSize = (int) (activity.getScreenWidth() * 0.69) - (paddingRight + commentTextPadding);
            int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, getActivity().getResources().getDisplayMetrics());
            int len = timelineItem.getContent().length();
            int newlineNumber = paddingSize / offset;
            int num2 = len / newlineNumber;
            len = timelineItem.getContent().length();
            // 行末に句読点が来る位置を数える
            int line = 1;
            int shift = 0;
            while (true) {
                int pos = newlineNumber * line + shift;
                if (pos >= len) {
                    break;
                }
                String check = timelineItem.getContent().substring(pos - 1, pos);
                if (check.equals("。") || check.equals("、")) {
                    shift += 2;
                }
                line++;
            }

            len = timelineItem.getContent().length();

            // The balloon is 69% of the screen wide and starts 175 design units from the left,
            // clear of the date column in container.
            params = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.69), FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            params.topMargin = commentTextPadding;
            params.leftMargin = (int) (175f * currentRatio);
            this.commentText.setLayoutParams(params);
            commentFrame.addView(this.commentText);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            // The frame's bottom margin reuses the 40-unit text padding, which spaces consecutive
            // balloons.
            params.bottomMargin = commentTextPadding;
            commentFrame.setLayoutParams(params);

            // 使い方ボタン
            if (!profileOn) {
                int size = (int) (50f * activity.getScrollY());
                this.howtoButton = new ImageButton(getActivity());
                this.howtoButton.setBackground(null);
                this.howtoButton.setAdjustViewBounds(false);
                this.howtoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventLogger.logEventWithData(tag, "move_timeline_howto", null);
                    }
                });
                params = new FrameLayout.LayoutParams(size, size);
                params.gravity = Gravity.TOP;
                params.topMargin = (int) (130f * currentRatio);
                params.leftMargin = (int) (610f * currentRatio);
                this.howtoButton.setLayoutParams(params);
                commentFrame.addView(this.howtoButton);
            }

            this.commentLayout.addView(commentFrame);

            addThumbnailRow(timelineItem, true);
        }


        /**
         * Builds a plain-text row for a user-written entry in populateTimeline: date views, gray
         * comment text, an edit button and the thumbnail grid, with no header circle, line or
         * how-to button. The text drops lower when a date marker is shown: at currentRatio 1.5 the
         * top margin is 60 px instead of 30.
         */
        public void bindUserEntry(final TimelineParser.TimelineItem timelineItem, boolean dateDiff) {
            timelineRecord = timelineItem;
            float currentRatio = activity.getLastTouchX() * activity.getScrollY();

            FrameLayout.LayoutParams params;
            int topMargin = 20;
            if (dateDiff) {
                topMargin = 40;
            }
            addDateViews(timelineItem, dateDiff);
            // コメントレイアウトを作成
            this.commentLayout = new LinearLayout(getActivity());
            this.commentLayout.setTag("COMMENT_LAYOUT");
            this.commentLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
            FrameLayout commentFrame = new FrameLayout(getActivity());

            // コメントテキストを作成
            this.commentText = new TextView(getActivity());
            int textSize = (int) (12f * activity.getScrollY());
            this.commentText.setTextSize(textSize);
            this.commentText.setLineSpacing(1.2f, 1.2f);
            this.commentText.setTextColor(Color.parseColor("#58585a"));

            // コメントテキストのパディングを設定
            this.commentText.setPadding(0, 0, (int) (30f * currentRatio), 0);

            this.commentText.setText(timelineItem.getContent());
            float temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210f, displayMetrics);
            temp = (int) (temp / activity.screenScale * activity.getScrollY());
            params = new FrameLayout.LayoutParams((int) temp, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            // The text's top margin is kept so the edit button can align with it.
            int commentlayoutMargin = params.topMargin = (int) (((float) topMargin) * currentRatio);
            this.commentText.setLayoutParams(params);
            commentFrame.addView(this.commentText);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            params.bottomMargin = (int) (50f * currentRatio);
            commentFrame.setLayoutParams(params);

            // 編集ボタン
            float temp2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics);
            temp2 = (int) (temp2 / activity.screenScale * activity.getScrollY());
            this.editButton = new ImageButton(getActivity());

            // ボタンイメージ読み込み
            Bitmap icon = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_icon_write.png").getAbsolutePath());
            if (activity.getScrollY() != (float) 1) {
                icon = CommonMethod.scaleBitmap(icon, (int) (icon.getWidth() * activity.getScrollY()), (int) (icon.getHeight() * activity.getScrollY()));
            }

            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                this.editButton.setBackgroundDrawable(null);
            } else {
                this.editButton.setBackground(null);
            }
            this.editButton.setAdjustViewBounds(false);
            this.editButton.setImageBitmap(icon);

            // ボタンサイズ
            params = new FrameLayout.LayoutParams((int) temp2, (int) temp2);
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.topMargin = commentlayoutMargin;
            params.rightMargin = (int) (10f * currentRatio);
            this.editButton.setLayoutParams(params);
            // Tapping edit logs move_timeline_editor with a Bundle holding the record id, its date
            // formatted with the same locale pattern as the date views, and TIMELINE_DATE_DETAIL
            // set to 1. Both values come from timelineRecord at click time.
            this.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 月/日/年(アメリカ、フィリピンなど)の場合
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    // 年/月/日(日本、中国)の場合
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        sdf = new SimpleDateFormat("yyyy/MM/dd");
                    } // 日/月/年(タイ、ベトナムなど)の場合
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        sdf = new SimpleDateFormat("dd/MM/yyyy");
                    }
                    String date = sdf.format(timelineRecord.getDate());

                    Bundle bundle = new Bundle();
                    bundle.putInt("TIMELINE_ID", timelineRecord.getId());
                    bundle.putString("TIMELINE_DATE", date);
                    bundle.putInt("TIMELINE_DATE_DETAIL", 1);
                    eventLogger.logEventWithData(tag, "move_timeline_editor", bundle);
                }
            });
            commentFrame.addView(this.editButton);

            this.commentLayout.addView(commentFrame);

            addThumbnailRow(timelineItem, false);
            // Unlike the other bind methods, this one gives commentLayout its own size and
            // position: 65.9% of the screen wide, with top and left margins both 215 design units.
            params = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.659), FrameLayout.LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.TOP;
            params.topMargin = params.leftMargin = (int) (215f * currentRatio);
            this.commentLayout.setLayoutParams(params);
        }

        /**
         * Puts the record's images into the four slots. Each positive id is stored, requested with
         * its decimal string as key and shown; a missing id makes the slot INVISIBLE, so it keeps
         * its space and the other column stays aligned. A row is VISIBLE if either of its slots
         * has an image, otherwise GONE. Example: ids (0, 5, 0, 0) show row one with an empty first
         * slot and hide row two.
         */
        public void bindThumbnails(TimelineParser.TimelineItem timelineItem) {
            this.clearThumbnails();
            if (timelineItem.getImage1Id() > 0) {
                thumbnailId1 = timelineItem.getImage1Id();
                imageLoader.requestImage(getActivity(), String.valueOf(thumbnailId1), String.valueOf(thumbnailId1));
                thumbnail1.setVisibility(View.VISIBLE);
            } else {
                thumbnail1.setVisibility(View.INVISIBLE);
            }

            // ２番目のイメージを読み込む
            if (timelineItem.getImage2Id() > 0) {
                thumbnailId2 = timelineItem.getImage2Id();
                imageLoader.requestImage(getActivity(), String.valueOf(thumbnailId2), String.valueOf(thumbnailId2));
                thumbnail2.setVisibility(View.VISIBLE);

            } else {
                thumbnail2.setVisibility(View.INVISIBLE);
            }
            if (timelineItem.getImage1Id() > 0 || timelineItem.getImage2Id() > 0) {
                this.rowOneLayout.setVisibility(View.VISIBLE);
            } else {
                this.rowOneLayout.setVisibility(View.GONE);
            }
            if (timelineItem.getImage3Id() > 0) {
                thumbnailId3 = timelineItem.getImage3Id();
                imageLoader.requestImage(getActivity(), String.valueOf(thumbnailId3), String.valueOf(thumbnailId3));
                thumbnail3.setVisibility(View.VISIBLE);

            } else {
                thumbnail3.setVisibility(View.INVISIBLE);
            }
            if (timelineItem.getImage4Id() > 0) {
                thumbnailId4 = timelineItem.getImage4Id();
                imageLoader.requestImage(getActivity(), String.valueOf(thumbnailId4), String.valueOf(thumbnailId4));
                thumbnail4.setVisibility(View.VISIBLE);

            } else {
                thumbnail4.setVisibility(View.INVISIBLE);
            }
            if (timelineItem.getImage3Id() > 0 || timelineItem.getImage4Id() > 0) {
                this.rowTwoLayout.setVisibility(View.VISIBLE);
            } else {
                this.rowTwoLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Shows either the header (circle and line) or nothing, and either the date circle with
         * day and year text or the small point icon. It requires a view built by bindEntry, which
         * creates every field it touches. The date and year texts start visible on new views, so
         * only the false branch sets their visibility.
         */
        public void updateVisibility(final TimelineParser.TimelineItem timelineItem, boolean dateDiff, boolean profileOn) {
            if (!profileOn) {
                this.circleBackground.setVisibility(View.VISIBLE);
                this.lineImage.setVisibility(View.VISIBLE);
            } else {
                this.circleBackground.setVisibility(View.GONE);
                this.lineImage.setVisibility(View.GONE);
            }


            if (dateDiff) {
                this.dateCircle.setVisibility(View.VISIBLE);
                this.pointIcon.setVisibility(View.GONE);
                // 月/日/年(アメリカ、フィリピンなど)の場合
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                // 年/月/日(日本、中国)の場合
                if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                    sdf = new SimpleDateFormat("yyyy/MM/dd");
                } // 日/月/年(タイ、ベトナムなど)の場合
                else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    sdf = new SimpleDateFormat("dd/MM/yyyy");
                }
                // Splitting on "/" gives three parts in pattern order. Year-first locales show
                // parts 1 and 2 as the date and part 0 as the year. The others show parts 0 and 1
                // and use part 2 as the year.
                String[] date = sdf.format((timelineItem.getDate())).split("/");

                if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                    this.dateText.setText(date[1] + "/" + date[2]);
                    this.timeText.setText(date[0]);
                } // 日/月/年(タイ、ベトナムなど)の場合
                else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    this.dateText.setText(date[0] + "/" + date[1]);
                    this.timeText.setText(date[2]);
                } else {
                    this.dateText.setText(date[0] + "/" + date[1]);
                    this.timeText.setText(date[2]);
                }
            } else {
                this.dateCircle.setVisibility(View.GONE);
                this.pointIcon.setVisibility(View.VISIBLE);
                this.dateText.setVisibility(View.GONE);
                this.timeText.setVisibility(View.GONE);
            }
        }

        /**
         * Restyles the bindEntry text as a white balloon for a row not written by "user". The
         * how-to button shows only on the header row. The edit button is made INVISIBLE rather
         * than GONE, so the space it takes up in commentFrame stays.
         */
        public void bindHowto(final TimelineParser.TimelineItem timelineItem, boolean profileOn, boolean dateDiff) {
            if (!profileOn) {
                this.howtoButton.setVisibility(View.VISIBLE);
            } else {
                this.howtoButton.setVisibility(View.GONE);
            }
            this.editButton.setVisibility(View.INVISIBLE);
            float currentRatio = activity.getLastTouchX() * activity.getScrollY();

            // コメントテキストを吹き出しにする
            activity.getScreenWidth();
            Bitmap bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_baloon);
            byte[] chunk = bm2.getNinePatchChunk();
            boolean result = NinePatch.isNinePatchChunk(chunk);
            NinePatchDrawable balloon = new NinePatchDrawable(bm2, chunk, new Rect(), null);
            this.commentText.setTextSize(12f * activity.getScrollY());
            this.commentText.setTextColor(Color.WHITE);
            this.commentText.setBackground(balloon);
            int paddingSize = (int) (25f * currentRatio);
            int commentPadding = (int) (40f * currentRatio);
            int commentPaddingr = (int) (15f * currentRatio);
            // Padding is set after the background for the same reason as in bindWithBaloon: the
            // balloon drawable would otherwise set the text's padding.
            this.commentText.setPadding(commentPadding, paddingSize, commentPaddingr, paddingSize);
            this.commentText.setText(timelineItem.getContent());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.69), FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            // The balloon sits 33 design units down and 210 across, which differs from
            // bindWithBaloon's placement.
            params.topMargin = (int) (33f * currentRatio);
            params.leftMargin = (int) (210f * currentRatio);
            this.commentText.setLayoutParams(params);

            // A tap on the text logs move_timeline_howto only when the text equals the
            // timeline_install_txt string resource; other balloons ignore taps.
            this.commentText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String instruction = getResources().getString(R.string.timeline_install_txt);
                    if (timelineItem.getContent().equals(instruction)) {
                        eventLogger.logEventWithData(tag, "move_timeline_howto", null);
                    }
                }
            });
        }

        /**
         * Restyles the bindEntry text as a plain, gray, editable entry for a user record after the
         * first position. It clears the background to remove any balloon, shows the edit button
         * and hides the how-to button. The text drops from 30 to 36 design units when a date
         * marker is shown.
         */
        public void bindEditEntry(final TimelineParser.TimelineItem timelineItem, boolean dateDiff) {

            timelineRecord = timelineItem;

            float currentRatio = activity.getLastTouchX() * activity.getScrollY();
            int topMargin = 30;
            if (dateDiff) {
                topMargin = 36;
            }
            FrameLayout.LayoutParams params;

            // コメントテキストを作成
            float temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210f, displayMetrics);
            temp = (int) (temp / activity.screenScale * activity.getScrollY());

            int textSize = (int) (12f * activity.getScrollY());
            this.commentText.setTextSize(textSize);
            this.commentText.setTextColor(Color.parseColor("#58585a"));

            // コメントテキストのパディングを設定
            this.commentText.setPadding(0, 0, (int) (30f * currentRatio), 0);

            this.commentText.setText(timelineItem.getContent());
            params = new FrameLayout.LayoutParams((int) temp, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            // The chained assignment keeps the text's top margin so the edit button below uses the
            // same value and lines up with it.
            int flag = params.topMargin = (int) (topMargin * currentRatio);
            params.leftMargin = (int) (220f * currentRatio);
            this.commentText.setLayoutParams(params);

            // テキストの編集ボタン
            temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics);
            temp = (int) (temp / activity.screenScale * activity.getScrollY());
            params = new FrameLayout.LayoutParams((int) temp, (int) temp);
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.topMargin = flag;
            params.rightMargin = (int) (10f * currentRatio);
            this.editButton.setLayoutParams(params);
            // The formatted date comes from the record passed in and the id from timelineRecord,
            // set from the same record at the start of this method.
            this.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 月/日/年(アメリカ、フィリピンなど)の場合
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    // 年/月/日(日本、中国)の場合
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        sdf = new SimpleDateFormat("yyyy/MM/dd");
                    } // 日/月/年(タイ、ベトナムなど)の場合
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        sdf = new SimpleDateFormat("dd/MM/yyyy");
                    }
                    String date = sdf.format(timelineItem.getDate());

                    Bundle bundle = new Bundle();
                    bundle.putInt("TIMELINE_ID", timelineRecord.getId());
                    bundle.putString("TIMELINE_DATE", date);
                    bundle.putInt("TIMELINE_DATE_DETAIL", 1);
                    eventLogger.logEventWithData(tag, "move_timeline_editor", bundle);
                }
            });

            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                this.commentText.setBackgroundDrawable(null);
            } else {
                this.commentText.setBackground(null);
            }
            this.editButton.setVisibility(View.VISIBLE);
            this.howtoButton.setVisibility(View.GONE);
        }


        /**
         * 日付を表示するVIEWを作成
         *
         * @param timelineItem
         * @param dateDiff
         */
        private void addDateViews(TimelineParser.TimelineItem timelineItem, boolean dateDiff) {
            FrameLayout.LayoutParams params;
            float currentRatio = activity.getLastTouchX() * activity.getScrollY();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 4;
            // 日付の○の画像
            Bitmap bmb = CommonMethod.scaleBitmap(DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/date_circle.png").getAbsolutePath()), (int) (activity.getScreenWidth() * 0.2), (int) (activity.getScreenWidth() * 0.2));
            // inSampleSize 4 decodes the background at a quarter of its width and height. When
            // getScrollY() is not 1, this is replaced by the circle image scaled by that factor.
            Bitmap bgImage = DensityImageLoader.loadBitmapWithOptions(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_bg.png").getAbsolutePath(), opts);

            // 等倍でない場合は○の画像を拡大したものを背景にする
            if (activity.getScrollY() != (float) 1) {
                bgImage = CommonMethod.scaleBitmap(bmb, (int) (bmb.getWidth() * activity.getScrollY()), (int) (bmb.getHeight() * activity.getScrollY()));
            }

            BitmapDrawable dialog = new BitmapDrawable(getResources(), bgImage);
            this.dateCircle = new ImageView(getActivity());
            this.dateCircle.setAdjustViewBounds(false);
            // The circle bitmap is only set as the image while it has not been recycled.
            if (bmb.isRecycled() == false) {
                this.dateCircle.setImageBitmap(bmb);
            }
            this.dateCircle.setBackground(dialog);
            // The circle's view size is taken from the bitmap, so its layout follows the
            // 20%-of-screen scaling above.
            params = new FrameLayout.LayoutParams(bmb.getWidth(), bmb.getHeight());
            params.gravity = Gravity.TOP;
            params.topMargin = (int) (30f * currentRatio);
            params.leftMargin = (int) (39f * currentRatio);
            this.dateCircle.setLayoutParams(params);
            container.addView(this.dateCircle);


            // 日付表示テキストを設定
            // 月/日/年(アメリカ、フィリピンなど)の場合
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            // 年/月/日(日本、中国)の場合
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd");
            } // 日/月/年(タイ、ベトナムなど)の場合
            else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                sdf = new SimpleDateFormat("dd/MM/yyyy");
            }
            String[] date = sdf.format((timelineItem.getDate())).split("/");

            // 月日のスタイルを設定
            this.dateText = new TextView(getActivity());
            this.dateText.setTextSize(14f * activity.getScrollY());
            this.dateText.setTextColor(Color.parseColor("#cf393a"));
            this.dateText.setTypeface(null, Typeface.BOLD);

            // 年/月/日(日本、中国)の場合は月日を表示
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                // Year-first patterns put the year in part 0, so parts 1 and 2 give month/day. The
                // other patterns put the year last, so parts 0 and 1 form the day and month text.
                this.dateText.setText(date[1] + "/" + date[2]);
            } // 日/月/年(タイ、ベトナムなど)の場合
            else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                this.dateText.setText(date[0] + "/" + date[1]);
            } else {
                this.dateText.setText(date[0] + "/" + date[1]);
            }

            int leftMargin = 75;
            int topMargin = 70;
            // The month-day text is given the circle bitmap's size as its box, starting 75 across
            // and 70 down in design units.
            params = new FrameLayout.LayoutParams(bmb.getWidth(), bmb.getHeight());
            params.gravity = Gravity.TOP;
            params.topMargin = (int) (topMargin * currentRatio);
            params.leftMargin = (int) (leftMargin * currentRatio);
            dateText.setLayoutParams(params);
            container.addView(this.dateText);

            // 年表示テキストを設定
            this.timeText = new TextView(getActivity());

            // スタイルの編集
            this.timeText.setGravity(Gravity.CENTER_HORIZONTAL);
            this.timeText.setTextSize(12f * activity.getScrollY());
            this.timeText.setTextColor(Color.parseColor("#cf393a"));
            this.timeText.setTypeface(null, Typeface.BOLD);

            // 年/月/日(日本、中国)の場合
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                this.timeText.setText(date[0]);
            }
            // それ以外の場合は末尾の年を表示
            else {
                this.timeText.setText(date[2]);
                // In this branch bmb is replaced by the point bitmap, so the year text's box below
                // takes that bitmap's size instead of the circle's.
                bmb = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_point.png").getAbsolutePath());
                if (activity.getScrollY() != (float) 1) {
                    bmb = CommonMethod.scaleBitmap(bmb, (int) (bmb.getWidth() * activity.getScrollY()), (int) (bmb.getHeight() * activity.getScrollY()));
                }
            }

            leftMargin = 38;
            topMargin = 102;
            params = new FrameLayout.LayoutParams(bmb.getWidth(), bmb.getHeight());
            params.gravity = Gravity.TOP;
            params.topMargin = (int) (topMargin * currentRatio);
            params.leftMargin = (int) (leftMargin * currentRatio);
            timeText.setLayoutParams(params);
            container.addView(this.timeText);

            // The point icon is shown when no date marker applies; it is 13 dp square, converted,
            // scaled and truncated like the other dp sizes.
            Bitmap bmtoday = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_point.png").getAbsolutePath());
            if (activity.getScrollY() != (float) 1) {
                bmtoday = CommonMethod.scaleBitmap(bmtoday, (int) (bmtoday.getWidth() * activity.getScrollY()), (int) (bmtoday.getHeight() * activity.getScrollY()));
            }

            this.pointIcon = new ImageView(getActivity());
            this.pointIcon.setAdjustViewBounds(false);

            this.pointIcon.setImageBitmap(bmtoday);

            float temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13f, displayMetrics);
            temp = (int) (temp / activity.screenScale * activity.getScrollY());
            params = new FrameLayout.LayoutParams((int) temp, (int) temp);
            params.gravity = Gravity.TOP;
            params.topMargin = (int) (35f * currentRatio);
            params.leftMargin = (int) (98f * currentRatio);
            pointIcon.setLayoutParams(params);
            container.addView(pointIcon);
        }
        /**
         * Gives the long-press listeners inside anonymous classes a direct reference to the
         * enclosing fragment, so they can reach activity.networkHelper.
         */
        final TimelineDetailFragment getOuter() {
            return TimelineDetailFragment.this;
        }
    }


    //タイムライン画面初期化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tag set here is passed with every eventLogger call in this class.
        super.onCreate(savedInstanceState);
        tag = "TimelineDetailFragment";
        // Only a fresh creation caches the activity, resources and metrics, raises the
        // first-launch flag and shows the loading dialog that populateTimeline later hides.
        if(savedInstanceState == null)
        {
            activity = (RootActivityImpl) getActivity();

            resources = getActivity().getResources();
            displayMetrics = resources.getDisplayMetrics();

            activity.isFirstLaunch = true;
            activity.showLoadingDialog(true);
            AppPreferences.getInstance(getContext()).setTimelineId(activity.appId, null);
            // The unread-timeline event is logged only when the member info reports a non-null
            // unread value.
            if (RootActivityImpl.memberInfo.getUnread() != null ) eventLogger.logEvent(tag, "update_unread_timeline", null);

        }
    }

    //タイムライン画面構築
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view can have only one parent, so the retained timeline is detached from its old
        // parent before being returned for reattachment.
        if(timelineView != null){
            ViewGroup parent = (ViewGroup) timelineView.getParent();
            if(parent != null){
                parent.removeView(timelineView);
            }
            return timelineView;
        } else {
            if (savedInstanceState == null) {
                // Built only on a fresh start: inflates the layout, sets the quarter-resolution
                // background and starts run() on a new thread, which fills the grid after its
                // delay.
                timelineView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_detail, null);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 4;
                File dir = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_bg.png");
                Bitmap bmb = DensityImageLoader.loadBitmapWithOptions(dir.getAbsolutePath(), opts);
                BitmapDrawable dialog = new BitmapDrawable(resources, bmb);
                if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                    timelineView.setBackgroundDrawable(dialog);
                } else {
                    timelineView.setBackground(dialog);
                }
                Thread myThread = new Thread(this);
                myThread.start();
            }
            return timelineView;
        }
    }


    //タイムライン画面の終了時処理
    @Override
    public void onDestroy() {
        // Empties and drops the row list and strips the root view, so a late run() sees a null
        // timelineView and does nothing.
        if(this.items != null)
        {
            this.items.clear();
            this.items = null;
        }
        if(this.timelineView != null) {
            this.timelineView.removeAllViews();
            this.timelineView = null;
        }
        super.onDestroy();
    }

    //タイムラインへの復帰
    @Override
     public void onResume() {
        super.onResume();
        // After a back press the timeline is rebuilt on a new thread; the flag is reset so one
        // back press leads to one rebuild.
        if(activity != null && activity.backPressed) {
            Thread myThread = new Thread(this);
            myThread.start();
            activity.backPressed = false;
        }

        // On each resume the activity's pending flag is cleared and a "timeline" event is sent.
        // The navigation, action, tab and footer modes of fragmentV2 are chosen from
        // appSettings.isEnabled() and the isP7Flag/isE7Flag values.
        if(activity!=null){
            activity.clearPendingFlag();
            activity.sendTrueFlagEvent("timeline");
            if(activity.fragmentV2 != null){
                if (!RootActivityImpl.appSettings.isEnabled() ) {
                    activity.fragmentV2.setNavigationMode(0);
                    activity.fragmentV2.setActionMode(0);
                }
                else {
                    activity.fragmentV2.setNavigationMode(1);
                    if (activity.isP7Flag || activity.isE7Flag) {
                        activity.fragmentV2.setActionMode(2);
                    } else {
                        activity.fragmentV2.setActionMode(9);
                    }
                }
                activity.fragmentV2.setTabMode(2);
                activity.fragmentV2.setFooterMode(2);
            }

            // When the main fragment exists, selectAll is called on it and
            // setFragmentVisible(false) is passed to the activity.
            if(activity.mainFragment != null) {
                activity.mainFragment.selectAll();
                activity.setFragmentVisible(false);
            }

        }

    }

    @Override
    public void run() {
        try {
            Thread.sleep(400);
            (new Handler(Looper.getMainLooper()))
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been destroyed during the delay; onDestroy nulls
                        // timelineView, and this check then skips the build.
                        if (timelineView == null) return;
                        // Fills the grid and then jumps to its last entry, so the newest items are
                        // in view when the loading dialog closes.
                        populateTimeline();
                        scrollToLatest();
                        ImageView imageView = (ImageView) timelineView.findViewById(R.id.imageView1);
                        imageView.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        // Places the vertical image 105 px from the left, scaled by the density and
                        // the screen's scale (the same ratio as the rows).
                        lParams.leftMargin = (int) (activity.getLastTouchX() * activity.getScrollY() * 105f);

                        imageView.setLayoutParams(lParams);

                        // Inside this anonymous Runnable, this.getClass().getName() is the
                        // anonymous class's name, not the fragment's.
                        AnalyticsTracker.trackScreen(activity.getAnalytics(), getString(R.string.ga_timeline), this.getClass().getName());
                    }
                });

        }catch (Exception e){ return; }
    }

}
