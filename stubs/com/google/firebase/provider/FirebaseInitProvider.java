// Stand-in for com.google.firebase.provider.FirebaseInitProvider (Firebase start-up, not served).
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;

/**
 * Runs when the app process starts (declare it in the manifest, e.g. authority
 * "${applicationId}.firebaseinitprovider", exported false). On the very first start it generates
 * the push token and, as Firebase does, hands it to the app: an intent with action
 * "com.google.firebase.messaging.NEW_TOKEN" and extra "token" to the app's service that handles
 * "com.google.firebase.MESSAGING_EVENT", and "com.google.firebase.INSTANCE_ID_EVENT" to the one
 * that handles that action.
 */
public class FirebaseInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Firebase's own provider only initializes FirebaseApp here; this one also generates the
        // token and starts the app's services.
        Context context = getContext();
        FirebaseInstanceId.initialize(context);
        if (FirebaseInstanceId.getInstance().hasToken()) {
            return true;
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        startAppService(context, FirebaseMessagingService.ACTION_MESSAGING_EVENT, newToken);
        startAppService(context, FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT));
        return true;
    }

    /** Starts {@code intent} on the app's service whose intent filter has {@code filterAction}. */
    private static void startAppService(Context context, String filterAction, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(filterAction).setPackage(context.getPackageName()), 0);
        if (services == null || services.isEmpty()) {
            return;
        }
        intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // not allowed to start a service now (background limits): the token stays stored
        }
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
