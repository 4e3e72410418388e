package util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elsania.wallet.AppWallet;

/**
 * Keeps the push (FCM) tokens in the default shared preferences, beside the ones PushManager
 * reads:
 * <ul>
 *   <li>"fcmToken": the current token (PushManager.getFcmToken());</li>
 *   <li>"savedFcmToken": the token the relay server was last told about, so a refresh can tell
 *   whether the token changed;</li>
 *   <li>"deviceId": the token the server knew this install by before a change, kept until the
 *   main screen has moved the registrations over (changedevice) and clears it.</li>
 * </ul>
 */
public final class FcmTokenStore {

    private static final String KEY_TOKEN = "fcmToken";
    private static final String KEY_SAVED_TOKEN = "savedFcmToken";
    private static final String KEY_DEVICE_ID = "deviceId";

    /**
     * Only static methods; no instances.
     */
    private FcmTokenStore() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppWallet.appContext);
    }

    /**
     * Stores a token just issued by Firebase as the current one.
     */
    public static void setToken(String token) {
        // commit() writes before returning, so a refresh() that follows reads the new token.
        prefs().edit().putString(KEY_TOKEN, token).commit();
    }

    /**
     * The token the server was last told about, or null before the first one.
     */
    public static String getSavedToken() {
        return prefs().getString(KEY_SAVED_TOKEN, null);
    }

    /**
     * Records the current token as the saved one. A different token saved before becomes the
     * device id, the name the server may still hold the passes under.
     */
    public static void refresh() {
        final SharedPreferences prefs = prefs();
        final String current = prefs.getString(KEY_TOKEN, null);
        final String saved = prefs.getString(KEY_SAVED_TOKEN, null);
        final SharedPreferences.Editor editor = prefs.edit();
        // The device id is written only when a token was saved earlier and differs from the
        // current one. On the first run (nothing saved) or with an unchanged token, deviceId is
        // kept. A second change before clearDevice() overwrites the older device id.
        if (saved != null && !saved.equals(current)) {
            editor.putString(KEY_DEVICE_ID, saved);
        }
        // A null current token removes the saved key, so the next refresh() cannot record a device
        // id.
        editor.putString(KEY_SAVED_TOKEN, current).commit();
    }

    /**
     * The earlier token kept by {@link #refresh()}, or null when there is none.
     */
    public static String getDeviceId() {
        return prefs().getString(KEY_DEVICE_ID, null);
    }

    /**
     * apply() writes in the background; getDeviceId() already returns null right after.
     */
    public static void clearDevice() {
        prefs().edit().remove(KEY_DEVICE_ID).apply();
    }
}
