// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id, not served).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * The install's push token: generated on first use and kept in the SharedPreferences file
 * {@link #PREFS} under {@link #KEY_TOKEN}, so it stays the same until the app data is cleared.
 */
public class FirebaseInstanceId {

    public static final String PREFS = "com.google.firebase.iid.standin";
    public static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static Context fallbackContext;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Stand-in: remembers a context for when the current application cannot be looked up. */
    public static void initialize(Context context) {
        fallbackContext = context.getApplicationContext();
    }

    /** The token, generated and stored the first time it is asked for. */
    public synchronized String getToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // Generated locally and at once, unlike Firebase, whose getToken returns null until a
            // token has been fetched from its servers.
            token = newToken();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /** Stand-in: whether a token was generated already. */
    public synchronized boolean hasToken() {
        return prefs().getString(KEY_TOKEN, null) != null;
    }

    private static String newToken() {
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(UUID.randomUUID().toString().replace("-", "").substring(0, 11));
        sb.append(':');
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        for (byte b : bytes) {
            sb.append(alphabet.charAt(b & 63));
        }
        return sb.toString();
    }

    private SharedPreferences prefs() {
        return appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The running application (looked up each time), else the context given to initialize. */
    static Context appContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (Exception ignore) {
            // fall back below
        }
        if (fallbackContext == null) {
            throw new IllegalStateException("FirebaseInstanceId: no application context");
        }
        return fallbackContext;
    }
}
