package app.fragment;

import app.model.MemberInfoListParser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AutoScrollTimer;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.ViewPager;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * Fragment that shows member cards in a horizontally paged view inside a vertical ScrollView. It
 * builds its views on a worker thread that waits and then posts back to the main thread, and it
 * can also raise a system notification with a matching in-app alert.
 */
public class ListMemberCardFragment extends AbstractCommonFragment implements Runnable,PalletImageCallbacks.ImageLoadListener{
    /**
     * Set in onCreate by casting the hosting activity; setupViews, the touch and click handlers,
     * onResume and showNotification all read it.
     */
    RootActivityImpl activity;
    Resources resources;
    public ViewPager viewPager;
    public MemberCardPagerAdapter adapter;
    /**
     * Filled in setupViews from the shared app state, or parsed from stored preference JSON when
     * that shared list is empty; refreshMemberCards reads it again.
     */
    public ArrayList<MemberInfoListParser.MemberInfo> memberCards = null;
    RelativeLayout rootView;
    /**
     * Stays null until setupViews puts it in place of the pager's private scroller field.
     */
    AutoScrollTimer scroller;
    ScrollView scrollView;
    private NotificationManager notificationManager;
    private Notification notification;
    private MediaPlayer mediaPlayer = null;

    private int getNotificationIcon() {
        return R.drawable.info_icon_transfer;
    }
	
    /**
     * Loads three cached bitmaps, scales and sizes the title, pager and add button from them, then
     * fills the pager with member cards. It returns at once when rootView is null, for example
     * when onDestroy has already cleared it before the delayed post from run() arrives.
     */
    public void setupViews(){
        if(rootView == null) return;
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout listCar_frame = (FrameLayout) scrollView.findViewById(R.id.listCar_frame);
        ImageView img_title = (ImageView) listCar_frame.findViewById(R.id.title);
        viewPager = (ViewPager)listCar_frame.findViewById(R.id.viewPager);
        final ImageView btn_add_car = (ImageView)listCar_frame.findViewById(R.id.btn_add_car);
        try {
            // The accelerate interpolator and the scroller swapped in through reflection control
            // how the pager animates between pages.
            Interpolator sInterpolator = new AccelerateInterpolator();
            Field mScroller;
            // the scroller field of the androidx pager (the subclass declares none)
            mScroller = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new AutoScrollTimer(viewPager.getContext(), sInterpolator);
            // The field is written on this pager instance only, so other pagers keep their default
            // scroller.
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        // Each page change animated by the replacement scroller uses this duration value.
        int interval= 80;
        scroller.setScrollDuration(interval);

        LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listCar_frame.setLayoutParams(lParams);

        // The bitmap comes from a file under the activity's common cache directory, not from app
        // resources.
        String imgPath = activity.getCommonCachePath()+"zuttoride/member_bar.png";
        Bitmap img_bar = DensityImageLoader.loadBitmap( new File(imgPath).getAbsolutePath());
        // getScrollY acts as a scale factor here. Any value other than exactly 1.0 scales both
        // sides, so 0.5 turns a 400x100 bitmap into 200x50.
        if(activity.getScrollY() != 1.0f)
            img_bar = CommonMethod.scaleBitmap(img_bar, img_bar.getWidth()*activity.getScrollY(), img_bar.getHeight()*activity.getScrollY());

        img_title.setImageBitmap(img_bar);

        // The title width is getZoomLevel cut to an int, and its height is the height of the
        // bitmap after scaling.
        LayoutParams titleParam = new LayoutParams((int)activity.getZoomLevel(), img_bar.getHeight());
        titleParam.gravity = Gravity.CENTER_HORIZONTAL;
        img_title.setLayoutParams(titleParam);

        imgPath = activity.getCommonCachePath()+"zuttoride/member_card_bg.png";
        Bitmap img_card_bg = DensityImageLoader.loadBitmap( new File(imgPath).getAbsolutePath());
        if(activity.getScrollY() != 1.0f)
            img_card_bg = CommonMethod.scaleBitmap(img_card_bg, img_card_bg.getWidth()*activity.getScrollY(), img_card_bg.getHeight()*activity.getScrollY());

        // An empty string here means no member data is stored, and the JSON fallback below is then
        // skipped.
        String dataZuttoride = AppPreferences.getInstance(this.getContext()).getBikeServiceData();
        memberCards = RootActivityImpl.appState.members;
        // Stored data is parsed only when the in-memory list is empty. The anonymous TypeToken
        // subclass keeps the generic List element type, so Gson can build MemberInfo objects.
        if (memberCards.isEmpty() && !dataZuttoride.equals("") ) {
            Type type = new TypeToken<List<MemberInfoListParser.MemberInfo>>() {
            }.getType();
            memberCards = new Gson().fromJson(dataZuttoride, type);
        }
        adapter = new MemberCardPagerAdapter(getActivity(),memberCards);
        viewPager.setAdapter(adapter);

        // The offscreen limit equals the card count, so every page stays alive. With 3 cards, up
        // to 3 pages on each side are kept.
        viewPager.setOffscreenPageLimit(memberCards.size());
        viewPager.initPages();
        viewPager.setCurrentItemInCenter(viewPager.getCurrentItem());

        // Sends each drag to either the vertical ScrollView or the horizontal pager, depending on
        // which axis moved more since the finger went down.
        viewPager.setOnTouchListener(new OnTouchListener() {
            int startX;
            int startY;
            // Raw pixel distance that either axis must pass before a direction is chosen.
            int slop = 30;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = Math.abs((int) event.getRawX() - startX);
                        int dy = Math.abs((int) event.getRawY() - startY);
                        // With a vertical drag such as dx=10 and dy=40 (40 is above both 10 and
                        // 30), the pager's parent may intercept again while the ScrollView's
                        // parent is told not to.
                        if(dy > dx && dy > slop) {
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        }
                        else if (dx > dy && dx > slop) {
                            // With a horizontal drag such as dx=50 and dy=5, the pager's parent is
                            // blocked from intercepting, so the pager keeps the swipe.
                            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                        // When neither axis has passed the slop, for example dx=20 and dy=10, the
                        // flags set earlier stay as they are.
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger resets both parents so the next gesture starts with
                        // no preference.
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false lets the pager's own touch handling still run after this
                // listener.
                return false;
            }
        });

        // The pager is the card background's height plus 7% of the zoom level, with a 13% top
        // margin. For example, zoom 1000 and background height 600 give a height of 670 and a
        // margin of 130.
        LayoutParams v_paper = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (img_card_bg.getHeight()+(activity.getZoomLevel()*0.07)));
        v_paper.topMargin = (int) (activity.getZoomLevel()*0.13);
        viewPager.setLayoutParams(v_paper);

        //btn_add_car
        imgPath = activity.getCommonCachePath()+"zuttoride/member_card_addbtn.png";
        Bitmap img_btn_add_car = DensityImageLoader.loadBitmap( new File(imgPath).getAbsolutePath());
        if(activity.getScrollY() != 1.0f)
            img_btn_add_car = CommonMethod.scaleBitmap(img_btn_add_car, img_btn_add_car.getWidth()*activity.getScrollY(), img_btn_add_car.getHeight()*activity.getScrollY());
        btn_add_car.setImageBitmap(img_btn_add_car);
        LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnParams.gravity = Gravity.CENTER_HORIZONTAL;
        // With zoom 1000, the add button gets a top margin of 1420 and a bottom margin of 50.
        btnParams.topMargin = (int) (activity.getZoomLevel()*1.42);
        btnParams.bottomMargin = (int) (activity.getZoomLevel()*0.05);

        btn_add_car.setLayoutParams(btnParams);
        btn_add_car.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The add button sends ICON_MENU false, while the empty-list path in
                // refreshMemberCards sends true to the same destination.
                bundle.putBoolean("ICON_MENU", false);
                activity.navigateTo(fragmentName,"move_zuttoride_member_login",bundle);
            }
        });
    }

    /**
     * Needs setupViews to have run first so that memberCards and viewPager exist. A non-empty list
     * gets a new adapter and is centred again; an empty list sends the user to the member login
     * screen and clears the shared members.
     */
    public void refreshMemberCards(){
        if (memberCards.size() != 0){
            adapter = new MemberCardPagerAdapter(getActivity(), memberCards);
            viewPager.setAdapter(adapter);

            viewPager.setCurrentItemInCenter(viewPager.getCurrentItem());
        }else{
            Bundle bundle = new Bundle();
            bundle.putBoolean("ICON_MENU", true);
            activity.navigateTo(fragmentName,"move_zuttoride_member_login",bundle);
            // The shared members are cleared only after navigation has been requested.
            RootActivityImpl.appState.clearMembers();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // navigateTo uses this name as the source fragment.
        fragmentName = "ListMemberCardFragment";

        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        // The loading dialog is hidden again by the task that run() posts to the main thread.
        activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained view is detached from its old parent before it is returned, because a view
        // that already has a parent cannot be added to a new container.
        if ( rootView != null ) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if ( parent != null ) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Views are built on a fresh start and when state is restored alike, so setupViews always
        // finds rootView.
        if(rootView == null) {
            rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_list_member_car, null);
            rootView.setBackgroundColor(Color.rgb(238, 238, 238));

            // The worker thread only waits and then posts the view setup to the main thread, so
            // onCreateView returns before any bitmaps are loaded.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing rootView makes the next onCreateView inflate the layout again and makes any
        // pending setupViews return early.
        if ( rootView != null ) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        if(activity != null){
            activity.clearPendingFlag();
            // callAttempts is set to 2 again every time the fragment resumes.
            activity.callAttempts = 2;

            // A nav index of 0 or more selects an indexed icon and listener (side 0 is left, 1 is
            // right); a negative index falls back to fixed defaults.
            if ( activity.fragmentV2 != null ) {
                //左ナビゲーションの設定
                if(leftNavIndex>=0){
                    activity.fragmentV2.setNavIcon(leftNavIndex, 0);
                    activity.fragmentV2.setNavClickListener(leftNavIndex, 0);
                }else{
                    activity.fragmentV2.setLeftNavIcon(1);
                    activity.fragmentV2.setLeftClickListener(6);
                }
                //右ナビゲーションの設定
                if(rightNavIndex>=0){
                    activity.fragmentV2.setNavIcon(rightNavIndex, 1);
                    activity.fragmentV2.setNavClickListener(rightNavIndex, 1);
                }else{
                    activity.fragmentV2.setRightNavIcon(2);
                    activity.fragmentV2.setRightClickListener(2);
                }
            }
            // メインで表示している場合は非表示に。
            if ( activity.mainFragment != null ) {
                //　現在の表示を消す
                activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupViews();
                    // startBackgroundTask runs only when fragmentV2 exists; the dialog is hidden
                    // in either case.
                    activity.showLoadingDialog(false);
                    if (activity != null && activity.fragmentV2 != null) {
                        activity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a notification whose tap reopens RootActivityImpl with the dialog title, button and
     * message as extras. It then plays a sound, posts the notification, shows the same text as an
     * in-app alert, and records the push id in preferences.
     */
    public void showNotification(int id) {
        String dialogTitle = resources.getString(R.string.dialog_notification_title);
        String button = resources.getString(R.string.dialog_button_close);
        String message = resources.getString(R.string.notification_zuttoride);
        int smallIcon = getNotificationIcon();
        String title = resources.getString(R.string.app_name)+resources.getString(R.string.from);
        String ticker = title+resources.getString(R.string.dialog_notification_title);

        Intent contentIntent = new Intent(getActivity(), RootActivityImpl.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The intent type "notification" tags the relaunch, and its extras carry the texts the
        // alert needs.
        contentIntent.setType("notification");
        contentIntent.putExtra("title", dialogTitle);
        contentIntent.putExtra("button", button);
        contentIntent.putExtra("message", message);

        // With request code 0 and FLAG_UPDATE_CURRENT, a later call reuses the same PendingIntent
        // and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new Notification.Builder(getActivity())
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setAutoCancel(true)
                .build();

        // The pattern alternates off and on times: no delay, vibrate 100 ms, pause 300 ms, vibrate
        // 1000 ms.
        notification.vibrate = new long[] { 0, 100, 300, 1000 };
        // The OR adds default lights and keeps any defaults already set.
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Each call creates a new player; a freshly created player is not playing yet, so start
        // runs.
        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.push_sound);
        if(!mediaPlayer.isPlaying()) mediaPlayer.start();

        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the app_name resource id, the same on every call, so a new notification
        // replaces the previous one.
        notificationManager.notify(R.string.app_name, notification);

        activity.showAlertWithOk(dialogTitle, message, button);
        // Marks this push id as handled once the alert has been shown.
        AppPreferences.getInstance(this.getContext()).setOnPush(id, true);
    }

    @Override
    public void onImageLoaded(Bitmap bm, String url) {
    }
}
