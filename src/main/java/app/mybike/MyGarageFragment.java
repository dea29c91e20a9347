/*
 * Builds and fills the My Garage screen as a hand-built view tree. onCreate caches the host
 * activity and shows a loading dialog, and onCreateView inflates the frame and starts this class
 * as a background thread. run() sleeps 700 ms and posts buildContent() to the main thread, where
 * the views are built. buildContent reads the shared maintenance data, adds a header, a bike card
 * and one of two sets of maintenance rows, and adds a history list only when records exist. Every
 * text size and icon bitmap is multiplied by activity.getScrollY(), and every margin or padding is
 * a multiple of the dp value worked out at the start of buildContent.
 */
package app.mybike;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Builds the My Garage screen entirely in code. The layout is inflated on the UI thread, the
 * content is filled in later from run(), and garageData is replaced by
 * RootActivityImpl.maintenanceStatus when buildContent() runs.
 */
public class MyGarageFragment extends AbstractCommonFragment implements Runnable{

    /**
     * Inflated once in onCreateView and set to null in onDestroy. The task posted from run()
     * checks it for null so that nothing is built into a destroyed fragment.
     */
    RelativeLayout rootLayout;

    /**
     * These three are cached in onCreate, which runs before onCreateView, so every builder method
     * can use them without calling getActivity() again.
     */
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics metrics;
    /**
     * Assigned anew each time addBikeCard runs, so it always holds the status icon of the most
     * recently built bike card.
     */
    ImageView  statusView;
    /**
     * Created fresh by addMaintenanceList, and only when buildContent finds at least one
     * maintenance record; otherwise they stay null.
     */
    RecyclerView recyclerView;
    private MaintenanceListAdapter listAdapter;

    /**
     * These are layout weights inside the bike card's top row. The status slot gets the part left
     * over from the other two: 100 - 20 - 65 = 15.
     */
    int rowWeight = 100;
    int iconWeight = 20;
    int textWeight = 65;
    int statusWeight = rowWeight - iconWeight - textWeight;

    /**
     * The remainder works out to 100 - 85 = 15.
     */
    int panelWeight = 85;
    int panelRemainder = 100-panelWeight;

    /**
     * Used as the layout weight of the icon in each maintenance row. photoRemainder below works
     * out to 100 - 85 = 15.
     */
    int photoWeight = 85;

    int photoRemainder = 100-photoWeight;
    /**
     * Reassigned to the record list of garageData inside addMaintenanceList, and that list is then
     * handed to the adapter.
     */
    private   List<MaintenanceStatus.MaintenanceRecord> bikeList = new ArrayList<>();

    /**
     * Starts as an empty MaintenanceStatus and is replaced with the shared instance at the top of
     * buildContent, before any builder reads it.
     */
    private MaintenanceStatus garageData = new MaintenanceStatus();

    // null・空のときは「一」を返す
    private String textOrDefault(String s) {
        // TextUtils.isEmpty also returns true for null, so a null or "" name shows the placeholder
        // "一" and any other string is returned unchanged.
        return (s == null || TextUtils.isEmpty(s)) ? "一" : s;
    }

    // 走行距離の3桁区切り
    private String formatMileage(String raw) {
        // Parses the raw string as a double and groups digits in threes with no fraction part, so
        // "12345" becomes "12,345". A string that cannot be parsed makes Double.parseDouble throw
        // NumberFormatException, so callers check for empty before calling.
        double value = Double.parseDouble(raw);
        return new java.text.DecimalFormat("###,###,###").format(value);
    }

    // 残量(L)の「#.#」 表示
    private String formatFuel(String l) {
        // Always formats exactly one fraction digit because the minimum and maximum are both 1.
        // For example "3" gives "3.0" and "12.34" gives "12.3". Input that cannot be parsed throws
        // NumberFormatException, as in formatMileage.
        double value = Double.parseDouble(l);
        java.text.DecimalFormat f = new java.text.DecimalFormat("#.#");
        f.setMinimumFractionDigits(1);
        f.setMaximumFractionDigits(1);
        return f.format(value);
    }

    // 上部ヘッダー（タイトル）
    private void addGarageHeader(LinearLayout parent,
                                 LinearLayout.LayoutParams baseLp, int dp) {
        // Builds a centred horizontal strip with 16 dp of margin above and below. It holds two
        // bold labels, the title at 14 and the subtitle at 11, each multiplied by
        // activity.getScrollY(). The baseLp argument is not read here.
        LinearLayout ll = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.bottomMargin = lp.topMargin = dp * 16;
        ll.setLayoutParams(lp);
        parent.addView(ll);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv = new TextView(getActivity());
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(tvLp);
        tv.setTextSize(14 * activity.getScrollY());
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setText("MY GARAGE");
        tv.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        ll.addView(tv);

        TextView tv2 = new TextView(getActivity());
        LinearLayout.LayoutParams tv2Lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tv2Lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        tv2.setLayoutParams(tv2Lp);
        tv2.setTextSize(11 * activity.getScrollY());
        tv2.setTypeface(null, android.graphics.Typeface.BOLD);
        tv2.setText("- マイガレージ -");
        tv2.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        ll.addView(tv2);
    }

    // 車両カード（画像・ステータス・数値群）
    private void addBikeCard(LinearLayout parent,
                             LinearLayout.LayoutParams baseLp, int dp) {
        // 外側カード
        LinearLayout root = new LinearLayout(getActivity());
        // The outer vertical card has 10 dp of margin on every side. It holds the top row (icon,
        // name and date, status), a divider, the mileage row, the fuel row and a closing divider,
        // in that order.
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLp.topMargin = dp * 10;
        rootLp.bottomMargin = dp * 10;
        rootLp.leftMargin = dp * 10;
        rootLp.rightMargin = dp * 10;
        root.setLayoutParams(rootLp);
        parent.addView(root);

        // 上段（画像 / テキスト / ステータス）
        LinearLayout top = new LinearLayout(getActivity());
        // Holds the weighted slots 20, 65 and 15 set by iconWeight, textWeight and statusWeight.
        LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.CENTER_VERTICAL;
        topLp.weight = rowWeight;
        top.setLayoutParams(topLp);
        root.addView(top);
        // 画像
        File fileBtn = new File(activity.getCommonDirPath() + "bikeshop/icon-bike.png");
        // Loads the bike icon from the activity's common directory. When activity.getScrollY() is
        // not 1, the bitmap is rescaled to its width and height multiplied by that value. When it
        // is exactly 1, the bitmap is used as loaded.
        Bitmap img = DensityImageLoader.loadBitmap(fileBtn.getAbsolutePath());

        if (activity.getScrollY() != 1) {
            img = CommonMethod.scaleBitmap(
                    img, img.getWidth()  * activity.getScrollY(),
                    img.getHeight() * activity.getScrollY());
        }

        ImageView ivBike = new ImageView(getActivity());
        ivBike.setImageBitmap(img);
        LinearLayout.LayoutParams bikeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bikeLp.weight = iconWeight;
        ivBike.setLayoutParams(bikeLp);
        top.addView(ivBike);
        // The large left padding of 42 dp pushes the icon in from the card edge. With dp = 3 that
        // is 126 px.
        ivBike.setPadding(dp * 42, dp * 20, dp * 0, dp * 16);

        // テキスト群
        LinearLayout info = new LinearLayout(getActivity());
        // The vertical text column takes weight 65. It holds the fixed name label and the
        // execution date line below it.
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        infoLp.gravity = Gravity.CENTER_VERTICAL;
        infoLp.weight = textWeight;
        info.setOrientation(LinearLayout.VERTICAL);
        info.setLayoutParams(infoLp);
        info.setPadding(dp * 14, dp * 0, 0, 0);
        top.addView(info);

        // 行1: BIKE NAME
        TextView bikeName = new TextView(getActivity());
        bikeName.setText(R.string.mybike_mygarage_avatarlayout_header_txt);
        bikeName.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        bikeName.setTextSize(16 * activity.getScrollY());
        bikeName.setTypeface(null, android.graphics.Typeface.BOLD);
        info.addView(bikeName);

        // 行2: 実施日（空なら既定の説明文）
        TextView typeTxt = new TextView(getActivity());
        // An empty exec date shows the description string from resources in place of a date.
        // getExecDate must not return null, because isEmpty is called on it directly.
        typeTxt.setText(garageData.getExecDate().isEmpty() ? resources.getString(R.string.mybike_mygarage_avatar_layout_description_txt) : garageData.getExecDate());
        typeTxt.setTextSize(12 * activity.getScrollY());
        typeTxt.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        typeTxt.setPadding(0, dp * 10, 0, 0);
        typeTxt.setTypeface(null, android.graphics.Typeface.BOLD);
        info.addView(typeTxt);

        // ステータスアイコン
        statusView = new ImageView(getActivity());
        // The status icon is stored in the field statusView and takes the 15-weight slot, aligned
        // to the right edge of the row.
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        statusLp.weight = statusWeight;
        statusView.setLayoutParams(statusLp);
        statusView.setPadding(0, 0, dp * 6, 0);
        top.addView(statusView);

        // Passes the whole card root as the view to tint. An empty exec date then gives the card a
        // 0xf4 grey background and the NG icon, and a non-empty date gives a white background and
        // the OK icon.
        loadStatusIcon(root, statusView, garageData.getExecDate(), true);

        // 区切り線
        LinearLayout border1 = new LinearLayout(getActivity());
        // The divider is a 1 dp high strip with 10 dp of inset on each side, filled with light
        // grey.
        LinearLayout.LayoutParams bd1Lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1 * dp);
        bd1Lp.leftMargin = dp * 10;
        bd1Lp.rightMargin = dp * 10;
        border1.setLayoutParams(bd1Lp);
        border1.setBackgroundColor(Color.rgb(0xd8, 0xd8, 0xd8));
        root.addView(border1);

        // --- 数値エリア A ---
        RelativeLayout mileRl = new RelativeLayout(getActivity());
        // The label sits at the parent's left and the value and unit sit at its right. The value
        // and unit are both aligned to the parent's right, so only their right padding keeps them
        // apart: 60 dp for the value and 26 dp for "km". The unit therefore sits just after the
        // number.
        mileRl.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(mileRl);

        TextView tvMileL = new TextView(getActivity());
        RelativeLayout.LayoutParams mileLabelParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mileLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        tvMileL.setLayoutParams(mileLabelParams);
        mileRl.addView(tvMileL);

        tvMileL.setPadding(dp * 20, dp * 14, 0, 0);
        tvMileL.setText(R.string.mybike_mygarage_toplayout_text_checktime_txt);
        tvMileL.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        tvMileL.setTextSize(13 * activity.getScrollY());
        tvMileL.setTypeface(null, android.graphics.Typeface.BOLD);

        TextView tvMileR = new TextView(getActivity());
        RelativeLayout.LayoutParams mileValueParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mileValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        tvMileR.setLayoutParams(mileValueParams);
        tvMileR.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
        tvMileR.setPadding(dp * 10, dp * 13, dp * 60, 0);
        // An empty mileage shows "一"; otherwise the value is grouped by formatMileage, for example
        // "8500" becomes "8,500".
        tvMileR.setText(
                (garageData.getMileage().isEmpty()
                        ? "一" : formatMileage(garageData.getMileage())));
        tvMileR.setTypeface(null, android.graphics.Typeface.BOLD);
        tvMileR.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        tvMileR.setTextSize(16 * activity.getScrollY());
        mileRl.addView(tvMileR);

        TextView tvMileU = new TextView(getActivity());
        RelativeLayout.LayoutParams mileUnitParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mileUnitParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        tvMileU.setLayoutParams(mileUnitParams);
        tvMileU.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
        tvMileU.setPadding(dp * 10, dp * 17, dp * 26, 0);
        tvMileU.setText("km");
        tvMileU.setTypeface(null, android.graphics.Typeface.BOLD);
        tvMileU.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        tvMileU.setTextSize(12 * activity.getScrollY());
        mileRl.addView(tvMileU);

        // --- 数値エリア B ---
        RelativeLayout fuelRl = new RelativeLayout(getActivity());
        // Has the same right-aligned value and unit layout as the mileage row, but the "L" unit
        // has 36 dp of right padding instead of 26. The label also has 14 dp of bottom padding,
        // which sets the row's height.
        fuelRl.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(fuelRl);

        TextView tvFuelL = new TextView(getActivity());
        RelativeLayout.LayoutParams fuelLabelParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fuelLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        tvFuelL.setLayoutParams(fuelLabelParams);
        fuelRl.addView(tvFuelL);

        tvFuelL.setPadding(dp * 20, dp * 14, 0, dp * 14);
        tvFuelL.setText(R.string.mybike_mygarage_toplayout_text_checkoil_txt);
        tvFuelL.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        tvFuelL.setTextSize(13 * activity.getScrollY());
        tvFuelL.setTypeface(null, android.graphics.Typeface.BOLD);


        TextView tvFuelR = new TextView(getActivity());
        RelativeLayout.LayoutParams fuelValueParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fuelValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        tvFuelR.setLayoutParams(fuelValueParams);
        tvFuelR.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
        tvFuelR.setPadding(dp * 10, dp * 13, dp * 60, 0);
        // Unlike mileage, an empty fuel value shows "0" and not a placeholder. A non-empty value
        // is shown with one decimal, for example "4" becomes "4.0".
        tvFuelR.setText(
                garageData.getReservedOilRemaining().isEmpty()
                        ? "0" : formatFuel(garageData.getReservedOilRemaining()));
        tvFuelR.setTypeface(null, android.graphics.Typeface.BOLD);
        tvFuelR.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        tvFuelR.setTextSize(16 * activity.getScrollY());
        tvFuelR.setTypeface(null, android.graphics.Typeface.BOLD);
        tvFuelR.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        fuelRl.addView(tvFuelR);

        TextView tvFuelU = new TextView(getActivity());
        RelativeLayout.LayoutParams fuelUnitParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fuelUnitParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        tvFuelU.setLayoutParams(fuelUnitParams);
        tvFuelU.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
        tvFuelU.setPadding(dp * 10, dp * 17, dp * 36, 0);
        tvFuelU.setText("L");
        tvFuelU.setTypeface(null, android.graphics.Typeface.BOLD);
        tvFuelU.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        tvFuelU.setTextSize(12 * activity.getScrollY());
        fuelRl.addView(tvFuelU);

        // 区切り線2
        LinearLayout border2 = new LinearLayout(getActivity());
        // Unlike the first divider, this one has no side margins, so it spans the full width of
        // the card.
        border2.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1 * dp));
        border2.setBackgroundColor(Color.rgb(0xd8, 0xd8, 0xd8));
        root.addView(border2);
    }

    private void addReplacementRows(LinearLayout parent, int dp) {
        // The replacement-date bundle must be non-null; buildContent only calls this method after
        // checking that. The four rows are added in a fixed order: engine oil, oil element, tire
        // and battery. Each row takes its date from one getter of the bundle.
        MaintenanceStatus.ReplacementDates rd = garageData.getReplacementDates();


        // 1) エンジンオイル
        addMaintenanceRowSimple(
                parent,
                activity.getCommonDirPath() + "bikeshop/icon-engineoil.png",
                getString(R.string.mygarage_service_engine_title),
                getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                rd.getOilDate(), dp,
                0
        );

        // 2) オイルエレメント
        addMaintenanceRowSimple(
                parent,
                activity.getCommonDirPath() + "bikeshop/icon-oilelement.png",
                getString(R.string.mygarage_service_oilelement_title),
                getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                rd.getOilElementDate(), dp,
                0
        );

        // 3) タイヤ
        addMaintenanceRowSimple(
                parent,
                activity.getCommonDirPath() + "bikeshop/icon-tire.png",
                getString(R.string.mygarage_service_tire_title),
                getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                rd.getTireDate(), dp,
                1
        );

        // 4) バッテリー
        addMaintenanceRowSimple(
                parent,
                activity.getCommonDirPath() + "bikeshop/icon-battery.png",
                getString(R.string.mygarage_service_battery_title),
                getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                rd.getBatteryDate(), dp,
                2
        );
    }

    /**
     * Looks up a fixed set of keys in the item map and adds one row per key that is present, so a
     * missing key adds no row and does not fail. The rows follow the order of the lookups here,
     * not the map's own order. Both tire keys use the same tire icon.
     */
    private void addMaintenanceFromMap(LinearLayout parent, int dp) {
        Map<String, MaintenanceStatus.MaintenanceItem> m = garageData.getItems();

        MaintenanceStatus.MaintenanceItem oil = m.get("engine_oil");
        if (oil != null) {
            addMaintenanceRow(
                    parent,
                    activity.getCommonDirPath() + "bikeshop/" + "icon-engineoil.png",
                    oil.getName(),
                    getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                    oil.getExecDate(),
                    oil.getMileage(),
                    dp
            );
        }

        MaintenanceStatus.MaintenanceItem element = m.get("oil_element");
        if (element != null) {
            addMaintenanceRow(
                    parent,
                    activity.getCommonDirPath() + "bikeshop/" + "icon-oilelement.png",
                    element.getName(),
                    getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                    element.getExecDate(),
                    element.getMileage(),
                    dp
            );
        }

        MaintenanceStatus.MaintenanceItem tireF = m.get("tire_front");
        if (tireF != null) {
            addMaintenanceRow(
                    parent,
                    activity.getCommonDirPath() + "bikeshop/" + "icon-tire.png",
                    tireF.getName(),
                    getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                    tireF.getExecDate(),
                    tireF.getMileage(),
                    dp
            );
        }

        MaintenanceStatus.MaintenanceItem tireR = m.get("tire_back");
        if (tireR != null) {
            addMaintenanceRow(
                    parent,
                    activity.getCommonDirPath() + "bikeshop/" + "icon-tire.png",
                    tireR.getName(),
                    getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                    tireR.getExecDate(),
                    tireR.getMileage(),
                    dp
            );
        }

        MaintenanceStatus.MaintenanceItem bat = m.get("battery");
        if (bat != null) {
            addMaintenanceRow(
                    parent,
                    activity.getCommonDirPath() + "bikeshop/" + "icon-battery.png",
                    bat.getName(),
                    getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                    bat.getExecDate(),
                    bat.getMileage(),
                    dp
            );
        }

        // The two free entries share the generic "other" icon. Only these two pass their name
        // through textOrDefault, so a null or empty name shows "一" while the named items pass
        // getName() through unchanged.
        MaintenanceStatus.MaintenanceItem free1 = m.get("free1");
        if (free1 != null) {
            addMaintenanceRow(
                    parent,
                    activity.getCommonDirPath() + "bikeshop/" + "icon-other.png",
                    textOrDefault(free1.getName()),
                    getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                    free1.getExecDate(),
                    free1.getMileage(),
                    dp
            );
        }

        MaintenanceStatus.MaintenanceItem free2 = m.get("free2");
        if (free2 != null) {
            addMaintenanceRow(
                    parent,
                    activity.getCommonDirPath() + "bikeshop/" + "icon-other.png",
                    textOrDefault(free2.getName()),
                    getString(R.string.mygarage_maintance_des_list_item_date_done_txt),
                    free2.getExecDate(),
                    free2.getMileage(),
                    dp
            );
        }

    }

    // アイコン + タイトルの行（横並び）

    private void addIconTitleRow(LinearLayout parent, String imgPath, String titleText, int dp) {
        // Centres an icon next to a bold title, with 16 dp above and 12 dp below. The icon bitmap
        // is rescaled by activity.getScrollY() unless that value is 1, the same as the bike icon.
        LinearLayout ll = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.bottomMargin = dp * 12;
        lp.topMargin = dp * 16;
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(ll);

        File fileBtn = new File(imgPath);
        Bitmap img = DensityImageLoader.loadBitmap(fileBtn.getAbsolutePath());

        if (activity.getScrollY() != 1) {
            img = CommonMethod.scaleBitmap(
                    img, img.getWidth()  * activity.getScrollY(),
                    img.getHeight() * activity.getScrollY());
        }

        ImageView iv = new ImageView(getActivity());
        iv.setImageBitmap(img);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ivLp.gravity = Gravity.CENTER_VERTICAL;
        iv.setLayoutParams(ivLp);
        ll.addView(iv);

        TextView tv = new TextView(getActivity());
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLp.gravity = Gravity.CENTER_VERTICAL;
        tvLp.leftMargin = dp * 12;
        tv.setLayoutParams(tvLp);
        ll.addView(tv);
        tv.setText(titleText);
        tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        tv.setTextSize(16 * activity.getScrollY());
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
    }

    // メンテナンス履歴のリスト（RecyclerView）

    private void addMaintenanceList(LinearLayout parent, LinearLayout.LayoutParams lparam, int dp) {
        // Wraps a vertical RecyclerView in a full-width RelativeLayout. The view and the adapter
        // are created again on each call, with the adapter built over the record list of
        // garageData. The lparam argument is not read here.
        RelativeLayout prRl = new RelativeLayout(getActivity());
        prRl.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        parent.addView(prRl);

        if(bikeList.size() > 0){
            bikeList.clear();
        }

        bikeList = garageData.getMaintenanceRecords();

        // LinearLayoutManager defaults to a vertical list. The RecyclerView is wrap_content in
        // height, so its height is set by the rows the adapter binds.
        recyclerView = new RecyclerView(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        listAdapter = new MaintenanceListAdapter(bikeList);
        recyclerView.setAdapter(listAdapter);
        LinearLayout.LayoutParams prIv = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Horizontal padding of 10 dp on each side; with dp = 3 that is 30 px.
        recyclerView.setPadding(10*dp, 0, 10*dp, 0);
        recyclerView.setLayoutParams(prIv);

        prRl.addView(recyclerView);
    }

    // メンテナンス項目の行（アイコン・実施日・走行距離・ステータス）
    private void addMaintenanceRow(LinearLayout parent, String iconPath, String title,
                                   String doneLabel, String execDate, String mileage, int dp) {
        // Builds one history row in a RelativeLayout: an icon and text column pinned to the left,
        // and a status icon pinned right and centred vertically. execDate and mileage must be
        // non-null, since isEmpty is called on both. Empty values select fallback text and the NG
        // status styling.
        RelativeLayout prRl = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparam.gravity = Gravity.CENTER_VERTICAL;
        lparam.weight = rowWeight;
        lparam.bottomMargin = dp * 10;
        lparam.leftMargin = dp * 10;
        lparam.rightMargin = dp * 10;
        prRl.setLayoutParams(lparam);
        parent.addView(prRl);

        LinearLayout photo = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams prIv = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        prIv.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        photo.setLayoutParams(prIv);
        photo.setOrientation(LinearLayout.HORIZONTAL);
        prRl.addView(photo);

        File fileBtn = new File(iconPath);
        Bitmap img = DensityImageLoader.loadBitmap(fileBtn.getAbsolutePath());

        if (activity.getScrollY() != 1) {
            img = CommonMethod.scaleBitmap(
                    img, img.getWidth()  * activity.getScrollY(),
                    img.getHeight() *activity.getScrollY());
        }

        ImageView prImg = new ImageView(getActivity());
        prImg.setImageBitmap(img);
        LinearLayout.LayoutParams prImgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        prImgParams.weight = photoWeight;
        prImgParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        prImg.setLayoutParams(prImgParams);
        photo.addView(prImg);
        prImg.setPadding(dp * 12, dp * 0, dp * 12, dp * 0);

        // タイトル
        LinearLayout statusTxt = new LinearLayout(getActivity());
        // The text column's width is 0.54 times activity.getZoomLevel(), truncated to an int. For
        // example, a zoom value of 1000 gives 540 px. The fixed width keeps long titles from
        // running under the status icon on the right.
        LinearLayout.LayoutParams prLl = new LinearLayout.LayoutParams(
                (int) (0.54f *  activity.getZoomLevel()),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        prLl.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        statusTxt.setOrientation(LinearLayout.VERTICAL);
        statusTxt.setLayoutParams(prLl);
        statusTxt.setPadding(0, 0, 0, 0);
        photo.addView(statusTxt);


        TextView statusTV = new TextView(getActivity());
        statusTV.setText(title);
        statusTV.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        // Up to two lines of title here, while the simpler replacement rows allow one.
        statusTV.setMaxLines(2);
        statusTV.setTextSize(13 * activity.getScrollY());
        statusTV.setTypeface(null, android.graphics.Typeface.BOLD);
        statusTV.setPadding(0, dp * 6, 0, 0);
        statusTxt.addView(statusTV);

        LinearLayout bottomStatusTxt = new LinearLayout(getActivity());
        LinearLayout.LayoutParams buttomPrLl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttomPrLl.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        bottomStatusTxt.setOrientation(LinearLayout.HORIZONTAL);
        bottomStatusTxt.setLayoutParams(buttomPrLl);
        bottomStatusTxt.setPadding(0, 0, 0, 0);
        statusTxt.addView(bottomStatusTxt);

        // サブ情報
        TextView preMiles = new TextView(getActivity());
        preMiles.setText(doneLabel);
        preMiles.setTextSize(11 * activity.getScrollY());
        preMiles.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        preMiles.setPadding(0, dp * 6, 0, 0);
        preMiles.setTypeface(null, android.graphics.Typeface.BOLD);
        bottomStatusTxt.addView(preMiles);

        TextView preMileText = new TextView(getActivity());
        // An empty exec date shows the "not done" string from resources; otherwise the date string
        // is shown as given.
        preMileText.setText(execDate.isEmpty() ?  getString(R.string.mygarage_maintance_des_list_item_date_null_txt) : execDate);
        preMileText.setTextSize(11 * activity.getScrollY());
        preMileText.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        preMileText.setPadding(dp * 8, dp * 6, 0, 0);
        preMileText.setTypeface(null, android.graphics.Typeface.BOLD);
        bottomStatusTxt.addView(preMileText);

        LinearLayout bottomStatusTxt_status = new LinearLayout(getActivity());
        LinearLayout.LayoutParams buttomPrLl_status = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttomPrLl_status.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        bottomStatusTxt_status.setOrientation(LinearLayout.HORIZONTAL);
        bottomStatusTxt_status.setLayoutParams(buttomPrLl_status);
        bottomStatusTxt_status.setPadding(0, 0, 0, 0);
        statusTxt.addView(bottomStatusTxt_status);

        TextView statusTxtMile = new TextView(getActivity());
        // The second sub-line shows the mileage label and value at a smaller text size of 9.
        statusTxtMile.setText(getText(R.string.mygarage_maintance_des_list_item_mileage_txt));
        statusTxtMile.setTextSize(9 * activity.getScrollY());
        statusTxtMile.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        statusTxtMile.setPadding(0, dp * 4, 0, 0);
        bottomStatusTxt_status.addView(statusTxtMile);

        TextView statusTxtMileText = new TextView(getActivity());
        // The mileage is not grouped here as it is on the card. "5000" becomes "5000km", and an
        // empty string shows " - - km".
        statusTxtMileText.setText(mileage.isEmpty() ? " - - km" : String.format("%skm", mileage));
        statusTxtMileText.setTextSize(9 * activity.getScrollY());
        statusTxtMileText.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        statusTxtMileText.setPadding(dp * 1, dp * 4, 0, dp * 6);
        bottomStatusTxt_status.addView(statusTxtMileText);


        // ステータス
        ImageView statusIcon = new ImageView(getActivity());
        // A new RelativeLayout.LayoutParams has no ALIGN_PARENT_LEFT rule, so the removeRule call
        // leaves it unchanged. The right and vertical-centre rules then place the icon at the
        // row's right edge.
        RelativeLayout.LayoutParams statusIconLl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        statusIconLl.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        statusIconLl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        statusIconLl.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        statusIcon.setLayoutParams(statusIconLl);
        statusIcon.setPadding(0, 0, dp * 10, 0);

        // This sets the row background before the icon is added: grey 0xf0 when execDate is empty
        // and white otherwise. It also picks the NG or OK icon on the same test.
        loadRowStatusIcon(prRl, statusIcon, execDate);
        prRl.addView(statusIcon);
    }
    /**
     * Follows the same layout as addMaintenanceRow, with three differences: the row has no mileage
     * line, the text column is 0.58 of activity.getZoomLevel() wide, and the title is limited to
     * one line. The date texts use size 10 in place of 11.
     */
    private void addMaintenanceRowSimple(LinearLayout parent, String iconPath, String title,
                                         String doneLabel, String execDate, int dp, int type) {
        RelativeLayout prRl = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams lpam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpam.gravity = Gravity.CENTER_VERTICAL;
        lpam.weight = rowWeight;
        lpam.bottomMargin = dp * 10;
        lpam.leftMargin = dp * 10;
        lpam.rightMargin = dp * 10;
        prRl.setLayoutParams(lpam);
        parent.addView(prRl);

        LinearLayout photo = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams prIv = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        prIv.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        photo.setLayoutParams(prIv);
        photo.setOrientation(LinearLayout.HORIZONTAL);
        prRl.addView(photo);

        File fileBtn = new File(iconPath);
        Bitmap img = DensityImageLoader.loadBitmap(fileBtn.getAbsolutePath());

        if (activity.getScrollY() != 1) {
            img = CommonMethod.scaleBitmap(
                    img, img.getWidth() * activity.getScrollY(),
                    img.getHeight() * activity.getScrollY()
            );
        }

        ImageView prImg = new ImageView(getActivity());
        prImg.setImageBitmap(img);
        LinearLayout.LayoutParams prImgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        prImgParams.weight = photoWeight;
        prImgParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        prImg.setLayoutParams(prImgParams);
        photo.addView(prImg);
        prImg.setPadding(dp * 12, dp * 0, dp * 12, dp * 0);

        // タイトル
        LinearLayout statusTxt = new LinearLayout(getActivity());
        // A zoom value of 1000 gives a column 580 px wide here, compared with 540 px in the full
        // row.
        LinearLayout.LayoutParams prLl = new LinearLayout.LayoutParams(
                (int) (0.58 * activity.getZoomLevel()),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        prLl.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        statusTxt.setOrientation(LinearLayout.VERTICAL);
        statusTxt.setLayoutParams(prLl);
        statusTxt.setPadding(0, 0, 0, 0);
        photo.addView(statusTxt);

        TextView statusTV = new TextView(getActivity());
        statusTV.setText(title);
        statusTV.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        statusTV.setMaxLines(1);
        statusTV.setTextSize(13 * activity.getScrollY());
        statusTV.setTypeface(null, android.graphics.Typeface.BOLD);
        statusTxt.addView(statusTV);

        LinearLayout bottomStatusTxt = new LinearLayout(getActivity());
        LinearLayout.LayoutParams buttomPrLl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttomPrLl.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        bottomStatusTxt.setOrientation(LinearLayout.HORIZONTAL);
        bottomStatusTxt.setLayoutParams(buttomPrLl);
        bottomStatusTxt.setPadding(0, 0, 0, 0);
        statusTxt.addView(bottomStatusTxt);

        // 実施日ラベル
        TextView preMiles = new TextView(getActivity());
        preMiles.setText(doneLabel);
        preMiles.setTextSize(10 * activity.getScrollY());
        preMiles.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        preMiles.setPadding(0, dp * 6, 0, 0);
        bottomStatusTxt.addView(preMiles);

        // 実施日値（なければ未実施の文言）
        TextView preMileText = new TextView(getActivity());
        // An empty execDate shows the "not done" text, as in the full row. Here the date has 12 dp
        // of left padding, where the full row uses 8 dp.
        preMileText.setText(execDate.isEmpty()
                ? getString(R.string.mygarage_maintance_des_list_item_date_null_txt)
                : execDate);
        preMileText.setTextSize(10 * activity.getScrollY());
        preMileText.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        preMileText.setPadding(dp * 12, dp * 6, 0, 0);
        bottomStatusTxt.addView(preMileText);

        // ステータス
        ImageView statusIcon = new ImageView(getActivity());
        RelativeLayout.LayoutParams statusIconLl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        statusIconLl.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        statusIconLl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        statusIconLl.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        statusIcon.setLayoutParams(statusIconLl);
        statusIcon.setPadding(0, 0, dp * 10, 0);

        // Row background and status icon follow the same rule as the full row: empty date gives
        // grey 0xf0 with the NG icon, and any other date gives white with the OK icon.
        loadRowStatusIcon(prRl, statusIcon, execDate);
        prRl.addView(statusIcon);
    }


    /**
     * Picks a grey shade from two inputs. An empty date gives 0xf4 when isWarnColor is true and
     * 0xef when it is false, and a non-empty date gives white 0xff. The same byte goes to all
     * three channels, so the result is always a neutral grey.
     */
    private void setStatusBackground(LinearLayout statusView, String txtExecDate, boolean isWarnColor) {
        int bgColor = txtExecDate.isEmpty() ? (isWarnColor ? 0xf4 : 0xef) : 0xff;
        statusView.setBackgroundColor(Color.rgb(bgColor, bgColor, bgColor));
    }

    /**
     * Uses a single grey, 0xf0, for an empty date and white otherwise; there is no warn variant
     * here.
     */
    private void setRowBackground(RelativeLayout rl, String txtExecDate) {
        int bgColor = txtExecDate.isEmpty() ? 0xf0 : 0xff;
        rl.setBackgroundColor(Color.rgb(bgColor, bgColor, bgColor));
    }

    /**
     * Chooses the NG image for an empty date and OK otherwise, then tints statusView before
     * loading the image. If the chosen file loads as null, it tries a fixed image from the news
     * folder. The result is rescaled by activity.getScrollY() when that value is not 1.
     */
    private void loadStatusIcon(LinearLayout statusView, ImageView iconView, String txtExecDate, boolean isWarnColor) {

        File fileBtnStatus ;

        if(txtExecDate.isEmpty()){
            fileBtnStatus =  new File(activity.getCommonDirPath() + "bikeshop/status_ng.png");
        }else{
            fileBtnStatus =  new File(activity.getCommonDirPath() + "bikeshop/status_ok.png");
        }

        setStatusBackground(statusView, txtExecDate, isWarnColor);

        Bitmap imgStatus = DensityImageLoader.loadBitmap(fileBtnStatus.getAbsolutePath());

        if (imgStatus == null) {
            File alt = new File(activity.getCommonDirPath() + "news/news_btn_read.png");
            imgStatus = DensityImageLoader.loadBitmap(alt.getAbsolutePath());
        }

        if (activity.getScrollY() != 1) {
            imgStatus = CommonMethod.scaleBitmap(
                    imgStatus, imgStatus.getWidth()  *activity.getScrollY(),
                    imgStatus.getHeight() * activity.getScrollY()
            );
        }

        iconView.setImageBitmap(imgStatus);
    }

    /**
     * Uses the same icon choice, fallback and scaling as loadStatusIcon. The background goes
     * through setRowBackground, which has the single 0xf0 shade.
     */
    private void loadRowStatusIcon(RelativeLayout statusView, ImageView iconView, String txtExecDate){

        File fileBtnStatus ;

        if(txtExecDate.isEmpty()){
            fileBtnStatus =  new File(activity.getCommonDirPath() + "bikeshop/status_ng.png");
        }else{
            fileBtnStatus =  new File(activity.getCommonDirPath() + "bikeshop/status_ok.png");
        }

        setRowBackground(statusView, txtExecDate);

        Bitmap imgStatus = DensityImageLoader.loadBitmap(fileBtnStatus.getAbsolutePath());

        if (imgStatus == null) {
            File alt = new File(activity.getCommonDirPath() + "news/news_btn_read.png");
            imgStatus = DensityImageLoader.loadBitmap(alt.getAbsolutePath());
        }

        if (activity.getScrollY() != 1) {
            imgStatus = CommonMethod.scaleBitmap(
                    imgStatus, imgStatus.getWidth()  * activity.getScrollY(),
                    imgStatus.getHeight() *activity.getScrollY()
            );
        }

        iconView.setImageBitmap(imgStatus);

    }

    /**
     * Must run on the main thread after onCreateView has inflated rootLayout, because it looks
     * views up by id and adds children. run() reaches it only through a Handler on the main
     * looper.
     */
    public void buildContent() {

        // From this point every getter reads the shared maintenanceStatus object rather than the empty
        // MaintenanceStatus set when the field was declared.
        garageData = RootActivityImpl.maintenanceStatus;

        // The scroll view and the frame inside it come from the inflated layout. Every section
        // built below is appended to that frame in order.
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);

        LinearLayout ll = (LinearLayout) scrollView.findViewById(R.id.zrmarket_mygarage_frame);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);

        // まず先頭に必ず追加
        final int dp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.ratio);
        // TypedValue.applyDimension with 1 dip returns the screen density, which is then divided
        // by activity.ratio and truncated. For example, density 3.0 with ratio 1.5 gives dp = 2. A
        // quotient below 1 truncates to 0, and then every margin and padding built from dp is
        // zero.
        final LinearLayout.LayoutParams base = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        addGarageHeader(ll, base, dp);

        // A vertical box with the garage background that holds the bike card and the maintenance
        // rows. It has 10 dp side margins, 8 dp at the bottom and 2 dp of top padding.
        LinearLayout pr = new LinearLayout(getActivity());

        LinearLayout.LayoutParams contentLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLP.leftMargin = dp * 10;
        contentLP.rightMargin = dp * 10;
        contentLP.bottomMargin = dp * 8;

        pr.setLayoutParams(contentLP);
        pr.setPadding(0, dp*2, 0, 0);
        ll.addView(pr);

        pr.setOrientation(LinearLayout.VERTICAL);
        Drawable dr = getResources().getDrawable(R.drawable.bg_zuttoride_box_mygarage);
        pr.setBackground(dr);

        addBikeCard(pr, contentLP, dp);

        // Exactly one source feeds the rows. When the replacement-date bundle exists, the four
        // fixed rows are used and the item map is not read; otherwise rows come from the item map.
        if (garageData.getReplacementDates() != null) {
            addReplacementRows(pr, dp);
        } else {
            addMaintenanceFromMap(pr, dp);
        }

        // The history section, with its icon title and list, is added only when the record list is
        // non-null and holds at least one entry. Otherwise no second box is added to the frame.
        if( garageData.getMaintenanceRecords() != null && garageData.getMaintenanceRecords().size() > 0){
            LinearLayout ll2 = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.leftMargin = dp * 10;
            lp2.rightMargin = dp * 10;
            lp2.bottomMargin = dp * 12;
            ll2.setLayoutParams(lp2);
            ll.addView(ll2);

            ll2.setOrientation(LinearLayout.VERTICAL);
            Drawable dr2 = getResources().getDrawable(R.drawable.bg_zuttoride_box_mygarage);
            ll2.setBackground(dr2);

            addIconTitleRow(ll2,
                    activity.getCommonDirPath() + "bikeshop/" + "icon-maintenance.png", getString(R.string.mygarage_maintenance_title_layout_txt), dp);

            addMaintenanceList(ll2, lp2, dp);
        }
    }

    @Override
    public View getView() {
        // Adds no behaviour; it returns whatever view the base Fragment holds, which is rootLayout
        // once onCreateView has returned it.
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the host to be a RootActivityImpl, or it fails with ClassCastException.
        // The loading dialog shown here is dismissed by the task that run() posts, whether or not
        // the content is built.
        activity = ((RootActivityImpl) getActivity());
        resources = getActivity().getResources();
        metrics = getActivity().getResources().getDisplayMetrics();
        activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a fresh start it inflates the frame with a null parent, sets a grey background (225,
        // 225, 225) and starts the background thread that later builds the content. With a saved
        // state it returns the current rootLayout and starts no thread.
        if (savedInstanceState == null) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_zrmarket_mygarage, null);
            rootLayout.setBackgroundColor(Color.rgb(225, 225, 225));
            (new Thread(this)).start();
            return rootLayout;
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Clearing and nulling rootLayout is what the posted build task checks. If the fragment is
        // destroyed during the 700 ms delay, that task only hides the loading dialog.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only delegates to the base class; rootLayout is kept here and is cleared in onDestroy
        // instead.
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, it clears the pending flag and sets the left and right
        // nav icons and listeners on fragmentV2 when that exists. It calls
        // setFragmentVisible(false) only when mainFragment is set.
        if (activity != null) {
            activity.clearPendingFlag();
            if (activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(1);
                activity.fragmentV2.setLeftClickListener(1);
                activity.fragmentV2.setRightNavIcon(2);
                activity.fragmentV2.setRightClickListener(2);
            }

            if(activity.mainFragment != null){
                activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        // Only delegates to the base class; the content build starts from onCreateView, not from
        // here.
        super.onStart();
    }

    @Override
    public void run() {
        try {
            // Runs on the thread started in onCreateView. The 700 ms sleep delays the build, and
            // no view is touched on this thread; all view work goes through the main-looper
            // Handler below.
            Thread.sleep(700);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null rootLayout means onDestroy has already run. The dialog is still
                    // dismissed so it does not stay on screen, and nothing is built.
                    if (rootLayout == null) {
                        activity.showLoadingDialog(false);
                        return;
                    }
                    // Builds first and then hides the dialog. The background task is started only
                    // when the activity and its fragmentV2 are both present.
                    buildContent();
                    activity.showLoadingDialog(false);

                    if (activity != null && activity.fragmentV2 != null) {
                        activity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception here, including an interrupt during the sleep, is only printed. In
            // that case no build is posted and the loading dialog shown in onCreate stays visible.
            e.printStackTrace();
        }
    }
}
