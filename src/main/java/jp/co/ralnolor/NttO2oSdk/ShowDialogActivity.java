/*
 * Shows a message popup as a DialogFragment inside an otherwise empty, transparent activity.
 * onStart takes the launching Intent's extras and passes them on as fragment arguments. The
 * fragment fills the host app's ntto2o_popup layout from those arguments and finishes the activity
 * when the dialog is dismissed. The Show button hands the bundle to
 * SystemAlertDialog.broadcastNotification; the Later button only dismisses the dialog.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ShowDialogActivity extends FragmentActivity {

    /**
     * Removes any fragment already added under the same tag and adds the new one in a single
     * transaction, so repeated onStart calls leave one popup. commitAllowingStateLoss avoids the
     * exception that a plain commit throws after the activity state has been saved.
     */
    private void showFragment(FragmentManager fragmentManager,
                              String fragmentClassName, Fragment fragment) {
        if (null == fragmentManager) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment f = fragmentManager.findFragmentByTag(fragmentClassName);
        if (null != f) {
            transaction.remove(f);
        }
        transaction.add(fragment, fragmentClassName);

        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The transparent full-screen frame is only a host; the dialog is the visible UI.
        FrameLayout mainView = new FrameLayout(getApplicationContext());
        mainView.setBackgroundColor(Color.TRANSPARENT);
        setContentView(mainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // Without extras there is nothing to show, so the activity finishes straight away.
        if (intent == null || intent.getExtras() == null) {
            finish();
            return;
        }
        // onStart runs each time the activity comes back to the foreground, so a new fragment is
        // built each time and showFragment replaces the old one.
        PopupDialogFragment f = PopupDialogFragment
                .newInstance(intent.getExtras());
        showFragment(getSupportFragmentManager(), PopupDialogFragment.class.getName(), f);
    }

    public static class PopupDialogFragment extends DialogFragment {
        public static PopupDialogFragment newInstance(Bundle extras) {
            PopupDialogFragment f = new PopupDialogFragment();
            f.setArguments(extras);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = PopupDialogFragment.this.getActivity();
            final Bundle bundle = PopupDialogFragment.this.getArguments();
            // Bails out when the fragment is detached or was created without arguments.
            if (activity == null || bundle == null) {
                return null;
            }

            final Context context = activity.getApplicationContext();
            // Layout and view IDs are looked up by name at run time, so the host app must ship
            // ntto2o_popup with views named app_name, icon, message, show and finish.
            final int layout = context.getResources().getIdentifier("ntto2o_popup", "layout", context.getPackageName());
            // ポップアップ画面のレイアウトを作成
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);

            // アプリ名
            TextView app_name = (TextView) dialog.findViewById(context.getResources().getIdentifier("app_name", "id", context.getPackageName()));
            String title = context.getString(context.getResources().getIdentifier("ntto2o_popup_title", "string", context.getPackageName()));
            // An empty ntto2o_popup_title string falls back to the application label.
            if (HttpUtil.isNullOrEmpty(title)) {
                app_name.setText(context.getString(context.getApplicationInfo().labelRes));
            } else {
                app_name.setText(title);
            }

            // アイコン
            ImageView icon = (ImageView) dialog.findViewById(context.getResources().getIdentifier("icon", "id", context.getPackageName()));
            int resId = context.getResources().getIdentifier("ntto2o_popup_icon", "drawable", context.getPackageName());
            // getIdentifier returns 0 when no ntto2o_popup_icon drawable exists, so the app icon
            // is used instead; if that lookup also fails, the view keeps its layout default.
            if (resId == 0) {
                PackageManager manager = context.getPackageManager();
                try {
                    icon.setImageDrawable(manager.getApplicationIcon(context.getPackageName()));
                } catch (PackageManager.NameNotFoundException e) {
                }
            } else {
                icon.setImageResource(resId);
            }

            // 表示メッセージ
            TextView msgText = (TextView) dialog.findViewById(context.getResources().getIdentifier("message", "id", context.getPackageName()));
            // MsgText comes from the Intent extras that onStart passed in.
            msgText.setText(bundle.getString("MsgText"));

            // 「表示」ボタン
            Button show = (Button) dialog.findViewById(
                    context.getResources()
                            .getIdentifier(
                                    "show", "id",
                                    context.getPackageName()
                            )
            );
            // 「表示」ボタンのクリック時処理を定義する
            show.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The layout ID becomes the notification number; broadcastNotification
                            // also writes the id and isNotification extras into this same bundle.
                            SystemAlertDialog.broadcastNotification(context,bundle,layout);
                            dialog.dismiss();
                        }
                    }
            );
            // 「後で」ボタン
            Button close = (Button) dialog.findViewById(context.getResources().getIdentifier("finish", "id", context.getPackageName()));
            // 「後で」ボタンのクリック時処理を定義する
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // 領域外は閉じないダイアログ
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Dismissal by either button finishes the host activity, so an empty transparent
            // screen is not left behind.
            super.onDismiss(dialog);
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.finish();
        }
    }
}
