// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService).
// There is no FCM connection here: a run or a test hands a message or a new token to the app with
// deliver(context, message) / deliverNewToken(context, token). These find the app's messaging
// service the way FCM does (the manifest's service with the intent filter
// "com.google.firebase.MESSAGING_EVENT"), create it, and give it the intent FCM would give, which
// onStartCommand turns into onMessageReceived / onNewToken. Runs on the calling thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

public class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            // Every message reaches onMessageReceived here, while FCM shows a notification message
            // itself and skips onMessageReceived when the app is in the background.
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void deliver(Context context, RemoteMessage message) {
        run(context, new Intent(ACTION_MESSAGING_EVENT).putExtras(message.bundle));
    }

    public static void deliverNewToken(Context context, String token) {
        run(context, new Intent(ACTION_NEW_TOKEN).putExtra("token", token));
    }

    private static void run(Context context, Intent intent) {
        Intent query = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(query, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no service for " + ACTION_MESSAGING_EVENT + " in the manifest");
        }
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) context.getClassLoader()
                    .loadClass(found.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        intent.setPackage(context.getPackageName());
        service.onStartCommand(intent, 0, 1);
        service.onDestroy();
    }
}
