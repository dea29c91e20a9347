// Stand-in for Firebase's start-up provider (com.google.firebase.provider.FirebaseInitProvider, which the
// Firebase libraries add to an app's manifest) and for the automatic token of Firebase Cloud Messaging:
// as the app starts, FCM gives the install its registration token and, when the token is new, hands it to
// the app's messaging service through onNewToken. Here the token is made once per install (the
// installation id and a random part, kept in the preferences FCM keeps it in) and handed on with
// FirebaseMessagingService.deliverNewToken on the main thread, after the application has started.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;

public class FirebaseInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        final Context context = getContext().getApplicationContext();
        final SharedPreferences store = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        if (store.getString("token", null) != null) return true;
        // the id's listener runs on the main thread once it is free
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            String token = task.getResult() + ":APA91b" + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            store.edit().putString("token", token).commit();
            // onNewToken thus runs on the main thread, while FCM's messaging service calls it on a
            // background thread.
            FirebaseMessagingService.deliverNewToken(context, token);
        });
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
