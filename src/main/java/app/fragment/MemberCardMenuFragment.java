/*
 * Shows a full-screen dialog with a translucent white overlay and a popup box holding three image
 * buttons: two open web pages and one deletes the current member code from stored preferences and
 * from the host's card list. Two invisible square tap areas at the top corners dismiss the dialog,
 * and the right one also pops the back stack to the "fragment_top" entry. The Dialog is created,
 * styled and filled in onCreate from the fragment arguments, and onCreateDialog then returns that
 * same instance. newInstance sets no arguments, so the caller has to supply a bundle carrying the
 * member code and the two URLs before the fragment is shown.
 */
package app.fragment;

import app.model.MemberInfoListParser;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class MemberCardMenuFragment extends DialogFragment {

    RootActivityImpl activity;
    Resources resources;
    /**
     * Created and filled in onCreate, returned as is by onCreateDialog, and dismissed by every
     * button handler.
     */
    private Dialog dialog;
    private FrameLayout dialogFrame;
    int screenWidth;
    /**
     * Read from the arguments in onCreate; the first button puts it into its URL and the delete
     * button uses it as the entry to remove.
     */
    String memberCd = "";
    String editUrl = "";
    String benefitUrl = "";
    /**
     * Filled by the delete handler with the cards whose code differs from memberCd, then handed to
     * the host as its new card list.
     */
    ArrayList<MemberInfoListParser.MemberInfo> memberList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // Full-screen theme with no title bar, so the overlay and the box fill the screen.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // requestFeature has to run before setContentView below, otherwise Android throws an
        // AndroidRuntimeException.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on while the dialog is open.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.member_card_menu_layout);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        Bundle bundleData = this.getArguments();
        // The arguments are copied into a new Bundle before the three strings are read, so a key
        // that is absent leaves its field null.
        Bundle extras = new Bundle(bundleData);
        memberCd = extras.getString("UMEDIA_MEMBER_CD");
        editUrl = extras.getString("EDIT_URL");
        benefitUrl = extras.getString("BENEFIT_URL");
        // Building here, and not in onCreateDialog, means the dialog already holds its content
        // when the framework asks for it.
        buildDialogContent();

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    public static MemberCardMenuFragment newInstance() {
        return new MemberCardMenuFragment();
    }

    private void buildDialogContent() {
        dialogFrame = (FrameLayout) dialog.findViewById(R.id.member_card_menu_dialog);

        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout contentFrame = (FrameLayout) scrollView.findViewById(R.id.member_card_menu_frame);

        AppPreferences pref = AppPreferences.getInstance(activity.getApplicationContext());
        // The nav bar bitmap is never shown; it is loaded and scaled only to measure its height
        // for the overlay below.
        Bitmap bitmap_nav_bar = DensityImageLoader.loadBitmap(new File(pref.getUrlTemplateCommon() + "nav_bar_bg.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            bitmap_nav_bar = CommonMethod.scaleBitmap(bitmap_nav_bar, bitmap_nav_bar.getWidth() * activity.getScrollY(), bitmap_nav_bar.getHeight() * activity.getScrollY());
        }

        RelativeLayout opacityLayout = new RelativeLayout(getActivity());
        // The overlay is as tall as getZoomScale minus the scaled bar height; for example 1280
        // minus 120 gives 1160 px, and it starts 0.121 of the zoom level from the top.
        FrameLayout.LayoutParams opacityLayoutParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) activity.getZoomScale()-bitmap_nav_bar.getHeight());
        opacityLayoutParams.topMargin = (int) (0.121 * activity.getZoomLevel());
        opacityLayout.setLayoutParams(opacityLayoutParams);
        // Alpha 204 of 255 makes the white overlay about 80 percent opaque, so the screen behind
        // stays faintly visible.
        opacityLayout.setBackgroundColor(Color.argb(204, 255, 255, 255));
        contentFrame.addView(opacityLayout);

        // This background is loaded from getCommonDirPath, while the buttons below come from
        // getCommonCachePath and the bar from the preferences template path.
        Bitmap bitmap_base = DensityImageLoader.loadBitmap(new File(activity.getCommonDirPath() + "zuttoride/member_pop_box.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            bitmap_base = CommonMethod.scaleBitmap(bitmap_base, bitmap_base.getWidth() * activity.getScrollY(), bitmap_base.getHeight() * activity.getScrollY());
        }
        BitmapDrawable bitmapDrawable_base = new BitmapDrawable(getResources(), bitmap_base);
        FrameLayout baseLayout = new FrameLayout(getActivity());
        baseLayout.setBackground(bitmapDrawable_base);
        // The box takes the exact size of its scaled background bitmap and is centered in the
        // content frame, so the buttons are placed relative to that image.
        FrameLayout.LayoutParams baseLayoutParams = new FrameLayout.LayoutParams(bitmap_base.getWidth(), bitmap_base.getHeight());

        baseLayoutParams.gravity = (Gravity.CENTER);
        baseLayout.setLayoutParams(baseLayoutParams);

        Bitmap hintoniritou_hanei = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "zuttoride/member_pop_btn_contract.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            hintoniritou_hanei = CommonMethod.scaleBitmap(hintoniritou_hanei, hintoniritou_hanei.getWidth() * activity.getScrollY(), hintoniritou_hanei.getHeight() * activity.getScrollY());
        }

        ImageView hintoniritou_haneiImg = new ImageView(getActivity());
        FrameLayout.LayoutParams hintoniritou_haneiLayout = new FrameLayout.LayoutParams(hintoniritou_hanei.getWidth(), hintoniritou_hanei.getHeight());
        hintoniritou_haneiLayout.gravity = (Gravity.LEFT);
        hintoniritou_haneiLayout.topMargin = (int) (0.055 * activity.getZoomLevel());
        // Top-left button, inset 0.055 of the zoom level on both top and left; the next button
        // uses the same inset from the top-right corner.
        hintoniritou_haneiLayout.leftMargin = (int) (0.055 * activity.getZoomLevel());
        hintoniritou_haneiImg.setLayoutParams(hintoniritou_haneiLayout);

        hintoniritou_haneiImg.setImageBitmap(hintoniritou_hanei);
        hintoniritou_haneiImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The URL joins two string resources, the members parameter from the host's
                // memberInfo, and memberCd as the final path segment.
                String url = getResources().getString(R.string.umedia_store_top) + "top/" + getResources().getString(R.string.cliend_id)
                        + "?members=" + activity.memberInfo.getMembersParam() + "&url=user/umeda_login/" + memberCd;
                bundle.putString("MOVE_URL", url);
                activity.navigateTo("MemberCardMenuFragment", "move_web_zuttoride", bundle);
                dialog.dismiss();
            }
        });
        baseLayout.addView(hintoniritou_haneiImg);

        Bitmap kiyaku_hebetu_bmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "zuttoride/member_pop_btn_privilege.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            kiyaku_hebetu_bmp = CommonMethod.scaleBitmap(kiyaku_hebetu_bmp, kiyaku_hebetu_bmp.getWidth() * activity.getScrollY(), kiyaku_hebetu_bmp.getHeight() * activity.getScrollY());
        }

        ImageView kiyaku_hebetu_bmpImg = new ImageView(getActivity());
        FrameLayout.LayoutParams kiyaku_hebetu_bmpLayout = new FrameLayout.LayoutParams(kiyaku_hebetu_bmp.getWidth(), kiyaku_hebetu_bmp.getHeight());
        kiyaku_hebetu_bmpLayout.gravity = (Gravity.RIGHT);
        kiyaku_hebetu_bmpLayout.topMargin = (int) (0.055 * activity.getZoomLevel());
        kiyaku_hebetu_bmpLayout.rightMargin = (int) (0.055 * activity.getZoomLevel());
        kiyaku_hebetu_bmpImg.setLayoutParams(kiyaku_hebetu_bmpLayout);

        kiyaku_hebetu_bmpImg.setImageBitmap(kiyaku_hebetu_bmp);
        kiyaku_hebetu_bmpImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                String url = getResources().getString(R.string.umedia_service_support);
                bundle.putString("MOVE_URL", url);
                // This button passes an empty source tag, while the first button passes the class
                // name.
                activity.navigateTo("", "move_web", bundle);
                dialog.dismiss();
            }
        });
        baseLayout.addView(kiyaku_hebetu_bmpImg);

        Bitmap sakujyo_bmp = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "zuttoride/member_pop_delete.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            sakujyo_bmp = CommonMethod.scaleBitmap(sakujyo_bmp, sakujyo_bmp.getWidth() * activity.getScrollY(), sakujyo_bmp.getHeight() * activity.getScrollY());
        }

        ImageView sakujyoImg = new ImageView(getActivity());
        FrameLayout.LayoutParams sakujyoLayout = new FrameLayout.LayoutParams(sakujyo_bmp.getWidth(), sakujyo_bmp.getHeight());
        sakujyoLayout.gravity = (Gravity.CENTER);
        // In a FrameLayout, CENTER gravity with a top margin moves the delete image down from the
        // box's center by that margin.
        sakujyoLayout.topMargin = (int) (0.18 * activity.getZoomLevel());
        sakujyoImg.setLayoutParams(sakujyoLayout);

        sakujyoImg.setImageBitmap(sakujyo_bmp);
        sakujyoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dataString = AppPreferences.getInstance(getContext()).getArrayUser();
                // The stored list is a comma-separated string; every entry except memberCd is
                // appended followed by a comma, and the last comma is cut below, so "A,B,C" minus
                // B becomes "A,C," and then "A,C".
                String[] dataArray = dataString.split(",");
                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < dataArray.length; i++){
                    if(!dataArray[i].equals(memberCd)){
                        builder.append(dataArray[i]);
                        builder.append(",");
                    }
                }
                // The token stored for this member code is cleared to the empty string whatever
                // the list held.
                AppPreferences.getInstance(getContext()).setBikeServiceToken(memberCd, "");
                // A builder holding only a comma happens when the stored string is empty: split
                // then returns one empty entry, which is kept, and the stored value becomes the
                // empty string again.
                if(builder.toString().equals("") || builder.toString().equals(",")){
                    AppPreferences.getInstance(getContext()).setArrayUser("");
                }else {
                    String newDataString = builder.substring(0, builder.length() - 1);
                    AppPreferences.getInstance(getContext()).setArrayUser(newDataString);
                }
                // The host's card list is filtered by member code, replaced, and refreshed, so the
                // list screen drops the deleted card without reloading it.
                for(MemberInfoListParser.MemberInfo info: activity.listMemberCardFragment.memberCards){
                    if(!info.getMemberCode().equals(memberCd)){
                        memberList.add(info);
                    }
                }
                activity.listMemberCardFragment.memberCards = memberList;
                activity.listMemberCardFragment.refreshMemberCards();
                dialog.dismiss();
            }
        });
        baseLayout.addView(sakujyoImg);
        contentFrame.addView(baseLayout);

        FrameLayout closeLayout = new FrameLayout(getActivity());
        // Each corner area is an invisible square of 0.12 of the zoom level, 86 px at 720.
        FrameLayout.LayoutParams closeLayoutParams = new FrameLayout.LayoutParams((int) (0.12 * activity.getZoomLevel()),( int) (0.12 * activity.getZoomLevel()));
        closeLayoutParams.gravity = Gravity.LEFT;
        closeLayout.setLayoutParams(closeLayoutParams);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contentFrame.addView(closeLayout);

        FrameLayout closeRightLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams closeRightLayoutParams = new FrameLayout.LayoutParams((int) (0.12 * activity.getZoomLevel()),( int) (0.12 * activity.getZoomLevel()));
        closeRightLayoutParams.gravity = Gravity.RIGHT;
        closeRightLayout.setLayoutParams(closeRightLayoutParams);
        closeRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With flags 0, popBackStack pops entries above "fragment_top" and keeps that
                // entry itself.
                activity.getSupportFragmentManager().popBackStack("fragment_top", 0);
            }
        });
        contentFrame.addView(closeRightLayout);

        ViewConfiguration config = ViewConfiguration.get(getContext());
        config.hasPermanentMenuKey();
        KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != activity) {
            activity.clearPendingFlag();
            if(activity.fragmentV2!=null){
                 // Unlike the list screens, this dialog always uses the fixed codes 1 for the left
                 // and 2 for the right slot.
                 activity.fragmentV2.setLeftNavIcon(1);
                activity.fragmentV2.setLeftClickListener(1);
                activity.fragmentV2.setRightNavIcon(2);
                activity.fragmentV2.setRightClickListener(2);
            }
            if(activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }
            if(activity != null && activity.fragmentV2 != null){
                activity.startBackgroundTask(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the host's flag when the fragment is destroyed, so the host can show this menu
        // again.
        activity.isMemberCardMenuShown = false;
    }
}
