// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
// not served).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Base class of the app's messaging service. Messages reach it as Android delivers them: an
 * intent started on the service.
 * <ul>
 *   <li>action {@link #ACTION_MESSAGING_EVENT} ("com.google.firebase.MESSAGING_EVENT"): the
 *   intent's String extras are the message data; {@link #onMessageReceived} gets a
 *   {@link RemoteMessage} of them.</li>
 *   <li>action {@link #ACTION_NEW_TOKEN} ("com.google.firebase.messaging.NEW_TOKEN") with the String
 *   extra {@link #EXTRA_TOKEN} ("token"): {@link #onNewToken} gets it. Without the extra, the
 *   instance id token ({@link FirebaseInstanceId#getToken()}) is passed.</li>
 * </ul>
 * As with Firebase, the callbacks run on a background thread, one intent after another; the
 * service stops itself when it has nothing left to do. {@link #awaitIdle} lets a test wait for
 * the intents handed over so far.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(() -> {
            try {
                handle(intent);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            onNewToken(token != null ? token : FirebaseInstanceId.getInstance().getToken());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stand-in helper: waits until every intent started so far has been handled; false on
     * timeout.
     */
    public static boolean awaitIdle(long timeoutMillis) {
        try {
            worker.submit(() -> { }).get(timeoutMillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
