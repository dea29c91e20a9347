/*
 * Builds the pages of a horizontal pager, one member card per MemberInfo in the list it is given.
 * Each page is inflated, then its text fields and button images are placed using fractions of the
 * activity's zoom level and scaled by its getScrollY factor. The update button either requests a
 * one-time token or opens a URL. The other button opens a menu fragment, or asks before deleting
 * the card from app state, from the stored preferences and from the activity's card list fragment.
 * Building page 0 also runs an expiry-window check that may show a reminder notification.
 */
package app.fragment;

import app.model.MemberInfoListParser.MemberInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.PagerAdapterBase;

import app.util.DensityImageLoader;
import app.util.AppPreferences;

/**
 * The constructor casts the given context to RootActivityImpl, so the adapter can only be built
 * from that activity. A plain Context there throws ClassCastException.
 */
public class MemberCardPagerAdapter extends PagerAdapterBase {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<MemberInfo> members;
    RootActivityImpl activity;

    /**
     * Overwritten on every instantiateItem call, so this holds the most recently built page's
     * member, which is not necessarily the card on screen. The click handlers read
     * members.get(position) instead.
     */
    MemberInfo selectedMember;
    /**
     * Like selectedMember, this holds the date text of the last page built. It falls back to
     * "0000/00/00" when that member has no expiration date.
     */
    String dateText;

    /**
     * Set each time the menu fragment is shown from a card's other button. It keeps the latest
     * instance only.
     */
    MemberCardMenuFragment umediaDialog;

    // Constructor
    public MemberCardPagerAdapter(Context context, ArrayList<MemberInfo> members) {
        this.context = context;
        // The inflater is fetched once here and reused for every page instantiateItem builds.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = members;
        this.activity = (RootActivityImpl) context;
    }

    @Override
    public int getCount() {
        // The page count follows the list passed in. If that list changes, the pager learns of it
        // only through notifyDataSetChanged.
        return this.members.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object returned by instantiateItem is the root view itself, so identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the view added in instantiateItem, so it is removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // 常にViewを更新
        return POSITION_NONE;
    }

    @Override
    public float getPageWidth(int pos) {
        // Each page takes 90% of the pager width, so part of the next card stays visible beside
        // the current one.
        return (0.9f);
    }

    /**
     * A field rather than a local, because it is assigned from inside the delete dialog's
     * listener.
     */
    ArrayList<MemberInfo> remainingMembers = new ArrayList<>();

    // date1 と date2 の24時間後を比較する
    public static int isWithinOneDay(final Date date1, final Date date2) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date2);
        c.add(Calendar.HOUR_OF_DAY, 24);

        return date1.compareTo(c.getTime());
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Layoutオブジェクトを取得
        View root = inflater.inflate(R.layout.page_list_member_car, container, false);

        FrameLayout bg = (FrameLayout) root.findViewById(R.id.frame_car);
        FrameLayout shadow = (FrameLayout) root.findViewById(R.id.shadow);
        ImageView backgound = (ImageView) root.findViewById(R.id.backgound);
        ImageView expert = (ImageView) root.findViewById(R.id.car_expert);
        final TextView txtMobileMember = (TextView) root.findViewById(R.id.txtMobileMember);
        final TextView txtNameCar = (TextView) root.findViewById(R.id.txtNameCar);
        TextView txtNameMember = (TextView) root.findViewById(R.id.txtNameMember);
        TextView txtDateCar = (TextView) root.findViewById(R.id.txtDateCar);
        TextView txtTypeCar = (TextView) root.findViewById(R.id.txtTypeCar);
        TextView txtNumberCar = (TextView) root.findViewById(R.id.txtNumberCar);
        ImageView btnCardUpdate = (ImageView) root.findViewById(R.id.member_car_update);
        ImageView btnCardOther = (ImageView) root.findViewById(R.id.member_car_other);

        // The member for this page is also stored in a shared field, see selectedMember.
        selectedMember = members.get(position);

        Bitmap bmpImg = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "zuttoride/member_card_bg.png").getAbsolutePath());

        // When the activity's scale factor is not 1, the bitmap is resized by it. For example, 1.5
        // turns a 400×250 image into 600×375. Later layout params take the final bitmap size.
        bmpImg = (activity.getScrollY() != 1f) ? CommonMethod.scaleBitmap(bmpImg, bmpImg.getWidth() * activity.getScrollY(), bmpImg.getHeight() * activity.getScrollY()) : bmpImg;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        bg.setLayoutParams(lp);

        backgound.setImageBitmap(bmpImg);
        // The background view is sized exactly to the (possibly scaled) bitmap so the card image
        // is not stretched.
        lp = new FrameLayout.LayoutParams(bmpImg.getWidth(), bmpImg.getHeight());
        lp.gravity = Gravity.CENTER;
        backgound.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(bmpImg.getWidth(), bmpImg.getHeight());
        // The shadow frame matches the card size but is offset right and down by small fractions
        // of the zoom level. For example, a zoom level of 1000 gives a 42 px top margin and a 35
        // px left margin.
        lp.topMargin = (int) (activity.getZoomLevel() * 0.042);
        lp.leftMargin = (int) (activity.getZoomLevel() * 0.035);
        shadow.setLayoutParams(lp);

        // Under either the isUmediaLogin or the isMyBikeLogin login the card shows the member
        // code; otherwise it shows getMember(). The delete logic picks its id the same way.
        txtMobileMember.setText((activity.isUmediaLogin || activity.isMyBikeLogin) ? selectedMember.getMemberCode() : selectedMember.getMember());
        txtMobileMember.setTextColor(Color.rgb(0x34, 0x34, 0x34));
        txtMobileMember.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // Every text field is 59% of the zoom level wide and 25% in from the left, and only the
        // top margin differs per row. With zoom level 1000 this row sits 340 px down in a 590 px
        // wide box.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (activity.getZoomLevel() * 0.34);
        params.leftMargin = (int) (activity.getZoomLevel() * 0.25);
        txtMobileMember.setLayoutParams(params);

        txtNameCar.setText(selectedMember.getPlan());
        txtNameCar.setTextColor(Color.rgb(0x34, 0x34, 0x34));
        txtNameCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        params1.topMargin = (int) (activity.getZoomLevel() * 0.46);
        params1.leftMargin = (int) (activity.getZoomLevel() * 0.25);
        txtNameCar.setLayoutParams(params1);

        txtNameMember.setText(selectedMember.getName());
        txtNameMember.setTextColor(Color.rgb(0x34, 0x34, 0x34));
        txtNameMember.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.topMargin = (int) (activity.getZoomLevel() * 0.575);
        params2.leftMargin = (int) (activity.getZoomLevel() * 0.25);
        txtNameMember.setLayoutParams(params2);

        dateText = "0000/00/00";
        // The date is built by joining the year, month and day getters with slashes as they are
        // returned.
        if (selectedMember.getExpirationDate() != null)
            dateText = selectedMember.getExpirationYear() + "/" + selectedMember.getExpirationMonth() + "/" + selectedMember.getExpirationDay();

        txtDateCar.setText(dateText);
        txtDateCar.setTextColor(Color.rgb(0x34, 0x34, 0x34));
        txtDateCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams paramsDate = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsDate.topMargin = (int) (activity.getZoomLevel() * 0.695);
        paramsDate.leftMargin = (int) (activity.getZoomLevel() * 0.25);
        txtDateCar.setLayoutParams(paramsDate);

        txtTypeCar.setText(selectedMember.getType());
        txtTypeCar.setTextColor(Color.rgb(0x34, 0x34, 0x34));
        txtTypeCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        params4.topMargin = (int) (activity.getZoomLevel() * 0.815);
        params4.leftMargin = (int) (activity.getZoomLevel() * 0.25);
        txtTypeCar.setLayoutParams(params4);

        txtNumberCar.setText(selectedMember.getNumber());
        txtNumberCar.setTextColor(Color.rgb(0x34, 0x34, 0x34));
        txtNumberCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        params5.topMargin = (int) (activity.getZoomLevel() * 0.93);
        params5.leftMargin = (int) (activity.getZoomLevel() * 0.25);
        txtNumberCar.setLayoutParams(params5);

        bmpImg = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + ("zuttoride/member_card_btn-update_new.png")).getAbsolutePath());
        bmpImg = (activity.getScrollY() != 1f) ? CommonMethod.scaleBitmap(bmpImg, bmpImg.getWidth() * activity.getScrollY(), bmpImg.getHeight() * activity.getScrollY()) : bmpImg;
        btnCardUpdate.setImageBitmap(bmpImg);

        btnCardUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under the isUmediaLogin login the tap raises an app event asking for a one-time
                // token. Otherwise the URL from resources is opened, and nothing happens if it is
                // empty.
                if (activity.isUmediaLogin) {
                    activity.onAppEvent("", "request_one_time_token_umedia", null);
                } else {
                    String url = activity.getResources().getString(R.string.zuttoride_819_url);
                    if (!url.equals("")) {
                        activity.openUrl(url);
                        return;
                    }
                }
            }
        });

        // Without either login, a card with an empty renewal URL shows its update button at 25%
        // opacity. The click listener stays attached regardless.
        if (!activity.isUmediaLogin && !activity.isMyBikeLogin) {
            if (members.get(position).getRenewalUrl().equals("")) {
                btnCardUpdate.setAlpha(0.25f); //0 - 1
            }
        }
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        lp.leftMargin = (int) (activity.getZoomLevel() * 0.048);
        lp.bottomMargin = (int) (activity.getZoomLevel() * 0.06);
        btnCardUpdate.setLayoutParams(lp);

        // The isUmediaLogin login shows the "other" image; every other state shows the delete
        // image, matching what the click handler does.
        bmpImg = DensityImageLoader.loadBitmap(new File((activity.isUmediaLogin) ? activity.getCommonCachePath() + ("zuttoride/member_card_btn-other.png") : activity.getCommonCachePath() + ("zuttoride/member_card_btn-delete.png")).getAbsolutePath());
        bmpImg = (activity.getScrollY() != 1f) ? CommonMethod.scaleBitmap(bmpImg, bmpImg.getWidth() * activity.getScrollY(), bmpImg.getHeight() * activity.getScrollY()) : bmpImg;
        btnCardOther.setImageBitmap(bmpImg);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        lp.rightMargin = (int) (activity.getZoomLevel() * 0.048);
        lp.bottomMargin = (int) (activity.getZoomLevel() * 0.06);
        btnCardOther.setLayoutParams(lp);
        btnCardOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the activity flags member cards as locked, taps on this button are
                // ignored.
                if (activity.isMemberCardLocked) {
                    // 何もしない
                } else {
                    if (activity.isUmediaLogin) {
                        Bundle args = new Bundle();
                        // The menu fragment receives the tapped card's member code under the
                        // "UMEDIA_MEMBER_CD" key.
                        args.putString("UMEDIA_MEMBER_CD", members.get(position).getMemberCode());

                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        umediaDialog = MemberCardMenuFragment.newInstance();
                        umediaDialog.setArguments(args);
                        umediaDialog.show(ft, "Tag");
                    } else {
                        // The position this view was built for is used, so the card whose button
                        // was tapped is the one acted on, even when it is not the centred card.
                        final int page = position;

                        String title = activity.getResources().getString(R.string.dialog_confirm_title);
                        String msg = activity.getResources().getString(R.string.dialog_confirm_delete_message);
                        String buttonYes = activity.getResources().getString(R.string.dialog_button_yes);
                        String buttonNo = activity.getResources().getString(R.string.dialog_button_no);

                        // Captured before the dialog opens, so the deletion works on the id of the
                        // tapped card as it was when the button was pressed.
                        final String id = (activity.isUmediaLogin || activity.isMyBikeLogin) ? members.get(page).getMemberCode() : members.get(page).getMember();

                        // The button labelled with the no text is the positive button and only
                        // closes the dialog. The deletion runs from the negative button, labelled
                        // with the yes text. The dialog cannot be dismissed by back or outside
                        // taps.
                        AlertDialog dialog =
                                new AlertDialog.Builder(context)
                                        .setTitle(title)
                                        .setMessage(msg)
                                        .setCancelable(false)
                                        .setPositiveButton(buttonNo, null)
                                        .setNegativeButton(buttonYes, new DialogInterface.OnClickListener
                                                () {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Removes by index from the shared app state list,
                                                // then saves the whole remaining list as JSON in
                                                // preferences.
                                                RootActivityImpl.appState.members.remove(page);

                                                Gson gson = new Gson();
                                                String json = gson.toJson(RootActivityImpl.appState.members);
                                                AppPreferences.getInstance(context).setBikeServiceData(json);

                                                // The stored user list is comma separated, and it is
                                                // rebuilt without the deleted id with a trailing
                                                // comma after each kept entry. For example, "a,b,c"
                                                // with id b becomes "a,c,", which is trimmed below
                                                // to "a,c".
                                                String[] arrayUser = AppPreferences.getInstance(context).getArrayUser().split(",");
                                                StringBuilder str = new StringBuilder();
                                                for (int n = 0; n < arrayUser.length; n++) {
                                                    if (arrayUser[n].equals(id) == false) {
                                                        str.append(arrayUser[n]);
                                                        str.append(",");
                                                    }
                                                }

                                                // The deleted member's stored service token is
                                                // blanked. Under the isMyBikeLogin login the market
                                                // token keyed by "token_" plus the app id is blanked
                                                // too.
                                                AppPreferences.getInstance(context).setBikeServiceToken(id, "");
                                                if (activity.isMyBikeLogin)
                                                    AppPreferences.getInstance(context).setBikeMarketToken("token_" + activity.appId, "");

                                                // An empty result means the only entry was the
                                                // deleted id. A lone "," comes from an empty stored
                                                // string, since splitting "" yields one empty entry
                                                // that is kept. Both cases store an empty list.
                                                if (str.toString().equals("") == true || str.toString().equals(",") == true) {
                                                    AppPreferences.getInstance(context).setArrayUser("");
                                                } else {
                                                    String tempStr = str.substring(0, str.length() - 1);
                                                    AppPreferences.getInstance(context).setArrayUser(tempStr);
                                                }

                                                // remainingMembers is a field, replaced with a new
                                                // list on each delete so it holds only the cards
                                                // kept by this one; memberCards becomes that same
                                                // list object.
                                                remainingMembers = new ArrayList<>();
                                                // The filter uses the same id field chosen for this
                                                // card, so every card with that code or member value
                                                // is dropped, not only the one at this index.
                                                for (MemberInfo var : activity.listMemberCardFragment.memberCards) {
                                                    if (activity.isUmediaLogin || activity.isMyBikeLogin) {
                                                        if (var.getMemberCode().equals(id) == false)
                                                            remainingMembers.add(var);
                                                    } else {
                                                        if (var.getMember().equals(id) == false)
                                                            remainingMembers.add(var);
                                                    }
                                                }
                                                activity.listMemberCardFragment.memberCards = remainingMembers;
                                                // After the fragment's list is replaced,
                                                // refreshMemberCards redraws the cards.
                                                activity.listMemberCardFragment.refreshMemberCards();
                                            }
                                        })
                                        .create();
                        dialog.show();
                    }
                }
            }
        });

        // The badge image is centred across the card width and is scaled by the same factor as the
        // other bitmaps.
        Bitmap bmpImg2 = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "zuttoride/member_card_expert.png").getAbsolutePath());

        bmpImg2 = (activity.getScrollY() != 1f) ? CommonMethod.scaleBitmap(bmpImg2, bmpImg2.getWidth() * activity.getScrollY(), bmpImg2.getHeight() * activity.getScrollY()) : bmpImg2;

        expert.setImageBitmap(bmpImg2);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        expert.setLayoutParams(lp);

        Date dateNow = new Date();
        long timeNow = dateNow.getTime();
        Date de = new Date();
        long deDate = 0;
        if (selectedMember.getExpirationDate() != null) {
            deDate = selectedMember.getExpirationDate().getTime();
        }

        if (selectedMember.getExpirationDate() != null) {
            // The badge is hidden unless the current time is more than 24 hours past the
            // expiration date. For example, one hour after expiry isWithinOneDay returns a
            // negative value, so the badge stays hidden. Cards without an expiration date always
            // show it.
            if (timeNow < deDate || isWithinOneDay(de, selectedMember.getExpirationDate()) <= 0) {
                //invisible
                expert.setVisibility(View.INVISIBLE);
            }
        }

        // Posted so the check runs after layout, when getLineCount reflects the real wrapping.
        // Before layout it would not.
        txtNameCar.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = txtNameCar.getLineCount();

                // A plan name that wraps is moved up slightly (44% instead of 46% of the zoom
                // level) and limited to two lines ending in an ellipsis.
                if (lineCount >= 2) {
                    FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
                    params1.topMargin = (int) (activity.getZoomLevel() * 0.44);
                    params1.leftMargin = (int) (activity.getZoomLevel() * 0.25);
                    txtNameCar.setLayoutParams(params1);

                    txtNameCar.setMaxLines(2);
                    txtNameCar.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });

        // The reminder check runs only while page 0 is built, and it uses that card's member.
        // Because pages are rebuilt on every data change, it can run many times.
        if (position == 0) {
            if (activity.isUmediaLogin) {
                checkExpiryPeriodLong(selectedMember);
            } else {
                checkExpiryPeriodShort(selectedMember);
            }
        }

        // Viewpagerに追加
        container.addView(root);

        return root;
    }

    /**
     * Converts the time left to whole days by dividing by a day in milliseconds and truncating.
     * For example, 8.6 days becomes 8 and a notification for 7 follows. The windows are 8–9 days
     * for 7, 16–17 for 15 and 31–32 for 30; above 32 days all flags are cleared. Days 0–7, 10–15
     * and 18–30 do nothing, and a missing date skips the check.
     */
    public void checkExpiryPeriodShort(MemberInfo info) {
        // 現在日付取得
        long nowTime = new Date().getTime();
        long stopTime;
        if (info.getExpirationDate() != null) {
            stopTime = info.getExpirationDate().getTime();
            int diffDay = (int) ((stopTime - nowTime) / (1000f * 60 * 60 * 24));

            // Each window notifies only if the preference for that day count is not yet set.
            if ((diffDay > 7) && (diffDay <= 8 + 1)) {
                // 満期日までに第１回目のプッシュ通知を受け取った記録がなければ実行
                if (!AppPreferences.getInstance(context).isOnPush(7)) {
                    activity.listMemberCardFragment.showNotification(7);
                }
                return;
            } else if ((diffDay > 15) && (diffDay <= 16 + 1)) {
                if (!AppPreferences.getInstance(context).isOnPush(15))
                    activity.listMemberCardFragment.showNotification(15);
                return;
            } else if ((diffDay > 30) && (diffDay <= 31 + 1)) {
                if (!AppPreferences.getInstance(context).isOnPush(30))
                    activity.listMemberCardFragment.showNotification(30);
                return;
            } else if (diffDay > 32) {
                resetReminderFlagsShort();
            }
        }
    }

    /**
     * Same scheme as checkExpiryPeriodShort, but with windows for 7, 30 and 60 days: 8–9, 31–32
     * and 61–62 days left. More than 62 days clears the flags.
     */
    public void checkExpiryPeriodLong(MemberInfo info) {
        // 現在日付取得
        long nowTime = new Date().getTime();
        long stopTime;
        if (info.getExpirationDate() != null) {
            stopTime = info.getExpirationDate().getTime();
            int diffDay = (int) ((stopTime - nowTime) / (1000f * 60 * 60 * 24));

            if ((diffDay > 7) && (diffDay <= 8 + 1)) {
                if (!AppPreferences.getInstance(context).isOnPush(7)) {
                    activity.listMemberCardFragment.showNotification(7);
                }
                return;
            } else if ((diffDay > 30) && (diffDay <= 31 + 1)) {
                if (!AppPreferences.getInstance(context).isOnPush(30))
                    activity.listMemberCardFragment.showNotification(30);
                return;
            } else if ((diffDay > 60) && (diffDay <= 61 + 1)) {
                if (!AppPreferences.getInstance(context).isOnPush(60))
                    activity.listMemberCardFragment.showNotification(60);
            } else if (diffDay > 62) {
                resetReminderFlagsLong();
            }
        }
    }

    /**
     * Clearing the 7, 15 and 30 flags lets the next term's windows find them false and notify
     * again.
     */
    public void resetReminderFlagsShort() {
        AppPreferences.getInstance(context).setOnPush(7, false);
        AppPreferences.getInstance(context).setOnPush(15, false);
        AppPreferences.getInstance(context).setOnPush(30, false);
    }

    /**
     * Clears the 7, 30 and 60 flags used by checkExpiryPeriodLong. The 7 and 30 flags are shared
     * with the short scheme.
     */
    public void resetReminderFlagsLong() {
        AppPreferences.getInstance(context).setOnPush(7, false);
        AppPreferences.getInstance(context).setOnPush(30, false);
        AppPreferences.getInstance(context).setOnPush(60, false);
    }
}
