package app.drive;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.elsania.wallet.AppWallet;
import com.elsania.wallet.Common.Event;

import util.DeviceInfo;
import util.FcmTokenStore;
import util.PassUtils;
import util.ResultCallback;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pass.Pass;
import pass.PassEvent;

import api.ApiClient;
import store.LocalPassStore;

public class PushManager {

    public PushManager() {
        // register to event bus
        EventBus.getDefault().register(this);
    }

    private static volatile PushManager instance;

    /**
     * Returns the singleton instance, creating it on first call.
     */
    public static synchronized PushManager getInstance() {
        // Same redundant inner lock as in PingTimer; the synchronized method alone guarantees a
        // single instance.
        if (instance == null) {
            synchronized (PushManager.class) {
                instance = new PushManager();
            }
        }
        return instance;
    }

    /**
     * Returns the cached authorization token from SharedPreferences (key "authToken"),
     * or {@code null} if not yet set.
     */
    public String getAuthToken() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppWallet.appContext);
        return prefs.getString("authToken", null);
    }

    /**
     * Returns the last Firebase Cloud Messaging token persisted in SharedPreferences.
     */
    public String getFcmToken() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppWallet.appContext);
        return prefs.getString("fcmToken", null);
    }

    /**
     * Resets the ping state and sends a single ping request to the wallet server on a
     * background thread.
     *
     * <p>A non-null response's {@code pingToken} is handed to {@link PingTimer#setPingToken}
     * on the UI thread.
     */
    public void sendPing() {
        Log.e("WALLET", "START PING");
        // Clearing both tokens first means a late reply to an earlier ping cannot confirm this
        // one.
        PingTimer.getInstance().reset();

        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance()
                        .get("ping", new DeviceInfo().build(), new ResultCallback<JSONObject>() {
                            @Override
                            public void onResult(final JSONObject result) {
                                // Hopping to the UI thread keeps PingTimer state and
                                // CountDownTimer use on one thread.
                                PassUtils.postOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != result) {
                                            try {
                                                PingTimer.getInstance().setPingToken(result.getString("pingToken"));
                                            } catch (final Exception e) {
                                                PassUtils.logError(e);
                                            }
                                        }
                                    }
                                },0);
                            }
                        });
            }
        }).start();
    }

    /**
     * Registers a pass with the wallet server's push service ({@code "register"}).
     *
     * <p>On RCODE 200, sets the sequence to 1 on a copy of the pass, persists the copy
     * to Realm and posts {@code "PUSH_REGISTRATION_COMPLETE"}.
     * A {@code null} response is ignored.
     */
    public void registerPass(final Pass pass) {
        try {
            JSONObject jparam = new JSONObject();
            JSONArray jparamCards = new JSONArray();
            JSONObject jpparamCard = new JSONObject();

            JSONArray jserials = new JSONArray();
            jserials.put(pass.getSerialNumber());

            jpparamCard.put("passTypeIdentifier", pass.getPassTypeId());

            jpparamCard.put("serials", jserials);

            jparamCards.put(jpparamCard);

            jparam.put("cards", jparamCards);

            // The copy keeps every field of the original, and only its sequence is changed on
            // success.
            final Pass copy = new Pass(pass.getSerialNumber(), pass.getPassId(), pass.getPassTypeId(), pass.getPassHash(), pass.getPassStyle(), pass.getPassUrl(), pass.getAuthToken(), pass.getSequence(), pass.getUpdateDate(), pass.getOrderCode(), pass.getManifestHash(), pass.getLocations(), pass.isGeoFenceEnabled(), pass.getRelevantDate(), pass.getBeacons(), pass.isSharingProhibited());
            ApiClient.getInstance()
                    .post("register", new DeviceInfo().build(), jparam, new ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(final JSONObject jsonObject) {
                            if (null != jsonObject) {
                                // Realm work runs on a fresh thread with its own instance, since
                                // Realm instances are confined to the thread that opened them.
                                new Thread(() -> storeResult(jsonObject, copy)).start();
                            }

                        }

                        private void storeResult(final JSONObject jsonObject, final Pass copy) {
                            final Realm realm = Realm.getDefaultInstance();
                            try {
                                if (jsonObject.has("RCODE")) {
                                    final int rcode = jsonObject.getInt("RCODE");
                                    if (200 == rcode) {
                                        realm.beginTransaction();
                                        copy.setSequence(1);
                                        // The copy is written with insert-or-update, so sequence 1
                                        // marks the pass as registered.
                                        realm.insertOrUpdate(copy);
                                        realm.commitTransaction();
                                        EventBus.getDefault().post(new Event("PUSH_REGISTRATION_COMPLETE", copy));
                                    }
                                }
                            } catch (final Exception e) {
                                // If the transaction is still open when an error hits, it is
                                // cancelled so close does not leave it pending.
                                if(realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                PassUtils.logError(e);
                            } finally {
                                realm.close();
                            }
                        }
                    });

        } catch (Exception e) {
            PassUtils.logError(e);
        }
    }

    /**
     * Unregisters a pass from the wallet server's push service ({@code "unregister"}).
     *
     * <p>On RCODE 200, sets the sequence to 0 on a copy of the pass, persists the copy
     * to Realm and posts {@code "PUSH_UNREGISTER_COMPLETE"}.
     * A {@code null} response is ignored.
     */
    void unregisterPass(final Pass pass) {
        try {
            JSONObject jparam = new JSONObject();
            JSONArray jparamCards = new JSONArray();
            JSONObject jpparamCard = new JSONObject();

            JSONArray jserials = new JSONArray();
            jserials.put(pass.getSerialNumber());

            jpparamCard.put("passTypeIdentifier", pass.getPassTypeId());

            jpparamCard.put("serials", jserials);

            jparamCards.put(jpparamCard);

            jparam.put("cards", jparamCards);

            final Pass copy = new Pass(pass.getSerialNumber(), pass.getPassId(), pass.getPassTypeId(), pass.getPassHash(), pass.getPassStyle(), pass.getPassUrl(), pass.getAuthToken(), pass.getSequence(), pass.getUpdateDate(), pass.getOrderCode(), pass.getManifestHash(), pass.getLocations(), pass.isGeoFenceEnabled(), pass.getRelevantDate(), pass.getBeacons(), pass.isSharingProhibited());
            ApiClient.getInstance()
                    .post("unregister", new DeviceInfo().build(), jparam, new ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(final JSONObject jsonObject) {
                            if (null != jsonObject) {
                                new Thread(() -> storeResult(jsonObject, copy)).start();
                            }

                        }

                        private void storeResult(final JSONObject jsonObject, final Pass copy) {
                            final Realm realm = Realm.getDefaultInstance();
                            try {
                                if (jsonObject.has("RCODE")) {
                                    final int rcode = jsonObject.getInt("RCODE");
                                    if (200 == rcode) {
                                        realm.beginTransaction();
                                        // Sequence 0 marks the pass as unregistered in the stored
                                        // copy.
                                        copy.setSequence(0);
                                        realm.insertOrUpdate(copy);
                                        realm.commitTransaction();
                                        EventBus.getDefault().post(new Event("PUSH_UNREGISTER_COMPLETE", copy));
                                    }
                                }
                            } catch (final Exception e) {
                                // This path cancels the transaction and logs the error.
                                if(realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                PassUtils.logError(e);
                            } finally {
                                realm.close();
                            }
                        }
                    });

        } catch (Exception e) {
            PassUtils.logError(e);
        }
    }

    /**
     * Called when the FCM SDK issues a new registration token.
     *
     * <p>Persists the token to SharedPreferences under key "fcmToken" and reads the
     * previously saved token from {@link util.FcmTokenStore}. If the tokens differ,
     * {@link #changeDevice} is called with the old token; otherwise the server is pinged.
     * When no token was saved before, event 14 is inserted.
     */
    public void onFcmTokenRefreshed(final String token) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppWallet.appContext);
        // commit writes synchronously so the new token is stored before any request reads it.
        prefs.edit().putString("fcmToken", token).commit();

        // The old token is read before refresh so the change can still be detected.
        final String oldFcmToken = FcmTokenStore.getSavedToken();
        FcmTokenStore.refresh();
        try {
            // A null old token differs from any token, so the first install also goes through
            // changeDevice, with a null oldDeviceId.
            if (!token.equals(oldFcmToken)) {
                PushManager.getInstance().changeDevice(oldFcmToken);
            }else{
                PassUtils.pingServer();
            }
        } catch (final Exception e) {
            PassUtils.logError(e);
        }
        // Event 14 is only recorded when no token had been saved before.
        if (null == oldFcmToken) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    PassEvent.insertEvent(14);
                }
            }).start();
        }

    }

    /**
     * Tells the wallet server that this device's push token has changed.
     *
     * <p>Hands every locally stored Pass to {@link LocalPassStore}, then sends
     * {@code "changedevice"} with the old token as {@code "oldDeviceId"}. After a non-null
     * response, sends an empty {@code "logevents"} request with device and app version.
     */
    public void changeDevice(final String oldFcmToken) {
        final Realm realm = Realm.getDefaultInstance();
        // Every stored pass is synced before the server is told; the Realm is closed after the
        // loop, on the calling thread.
        for (final Pass pass : realm.where(Pass.class).findAll()) {
            LocalPassStore.getInstance()
                    .sync(pass);
        }
        realm.close();

        final JSONObject jparam = new JSONObject();
        try {
            jparam.put("oldDeviceId", oldFcmToken);
        } catch (final JSONException e) {
            PassUtils.logError(e);
        }
        ApiClient.getInstance()
                .post("changedevice", new DeviceInfo().build(), jparam, new ResultCallback<JSONObject>() {

                    @Override
                    public void onResult(final JSONObject result) {
                        if (null != result) {
                            try {
                                final JSONObject jparam2 = new JSONObject();
                                final JSONArray jevents = new JSONArray();
                                jparam2.put("events", jevents);
                                jparam2.put("modelNumber", Build.MANUFACTURER + " "
                                        + Build.MODEL);
                                jparam2.put("androidVersion", Build.VERSION.RELEASE);
                                // The reported app version is a fixed string here.
                                jparam2.put("appVersion", "3.0.10");

                                ApiClient.getInstance()
                                        .post("logevents", new DeviceInfo().build(), jparam2, new ResultCallback<JSONObject>() {

                                            @Override
                                            public void onResult(final JSONObject result) {
                                            }
                                        });
                            } catch (final Exception e) {
                            }
                        }
                    }
                });
    }

    /**
     * Bus event handler — reacts to {@link Event} objects posted on {@link EventBus}.
     *
     * <p>Handled event names:
     * <ul>
     *   <li>{@code "PUSH"} — incoming FCM message; dispatches to {@link #handlePushPayload}.</li>
     *   <li>{@code "SEND_CHECKIN"} — calls {@link PassUtils#pingServer()}.</li>
     * </ul>
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event event) {

        switch (event.eventName) {
            // The braces end before break; that break still ends the case, so there is no
            // fall-through.
            case "SEND_CHECKIN": {
                PassUtils.pingServer();
            }
            break;
            case "PUSH": {
                if (event.data instanceof RemoteMessage) {
                    final RemoteMessage message = (RemoteMessage) event.data;
                    handlePushPayload(message);
                }
                break;
            }
        }
    }

    /**
     * Parses an incoming FCM push payload and dispatches it to the appropriate handler.
     *
     * <p>Expected outer JSON: {@code {"payload": "<inner JSON string>"}}.
     * Inner JSON fields:
     * <ul>
     *   <li>{@code "command"}: one of {@code "AUTH"}, {@code "PING"}, {@code "PASSTYPE"}.</li>
     *   <li>{@code "data"}: command-specific payload value.</li>
     * </ul>
     * Unknown commands are silently ignored.
     */
    private void handlePushPayload(final RemoteMessage message) {
        try {
            // The message body is parsed twice: the outer JSON holds "payload" as a string that is
            // itself JSON.
            final JSONObject payload = new JSONObject(message.getData());
            final JSONObject pushItem = new JSONObject(payload.getString("payload"));
            final String command = pushItem.getString("command");
            switch (command) {
                case ("AUTH"): {
                    storeAuthToken(pushItem.getString("data"));
                    // The token is stored before onAuthorized runs, so that handler can read it.
                    ApiClient.getInstance().onAuthorized();
                    break;
                }
                case ("PING"): {
                    // Event 41 records each ping push, whether or not it matches the pending
                    // token.
                    PassEvent.insertEvent(41);
                    PingTimer.getInstance().setPingData(pushItem.getString("data"));
                    break;
                }
                case ("PASSTYPE"): {
                    // Event 40 is recorded with an empty serial because the push concerns a whole
                    // pass type.
                    PassEvent.insertEventForPass(40, pushItem.getString("data"), "");
                    PassSyncer.getInstance().syncPassType(pushItem.getString("data"));
                    break;
                }
            }
        } catch (final Exception e) {
            PassUtils.logError(e);
        }
    }

    /**
     * Stores the server-provided authorization token in SharedPreferences (key "authToken")
     * and posts an {@link Event} {@code "EVENT_AUTHORIZATION_COMPLETE"} carrying the token.
     */
    private void storeAuthToken(final String data) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppWallet.appContext);
        // apply writes asynchronously, but the in-memory value is visible to readers at once.
        prefs.edit().putString("authToken", data).apply();
        EventBus.getDefault().post(new Event("EVENT_AUTHORIZATION_COMPLETE", data));
    }
}
