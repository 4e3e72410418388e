/*
 * Forwards each Firebase message to EventBus subscribers as a "PUSH" Event carrying the
 * RemoteMessage. Refreshed tokens are handed to PushManager.
 */
package com.elsania.wallet.Services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elsania.wallet.Common.Event;

import org.greenrobot.eventbus.EventBus;

import app.drive.PushManager;

public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The message is not handled here; only subscribers registered on the default bus receive
        // it.
        EventBus.getDefault().post(new Event("PUSH",remoteMessage));

    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.e("WALLET","onNewToken called");
        PushManager.getInstance().onFcmTokenRefreshed(s);
    }
}
