// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Play services, which
// this machine lacks).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Sign-in with a local account. The account's address is {@link #DEFAULT_EMAIL}
 * ("user@localhost") unless the SharedPreferences file {@link #PREFS} holds another under
 * {@link #KEY_EMAIL}; once signed in, the address is kept there under {@link #KEY_SIGNED_IN}.
 */
public final class GoogleSignIn {

    public static final String PREFS = "com.google.android.gms.signin.standin";
    public static final String KEY_EMAIL = "account_email";
    public static final String KEY_SIGNED_IN = "signed_in_email";
    public static final String DEFAULT_EMAIL = "user@localhost";

    /** Extras of the sign-in intent and of its result. */
    public static final String EXTRA_ACCOUNT_EMAIL = "signin_account_email";
    public static final String EXTRA_SCOPES = "signin_scopes";

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(context, options);
    }

    /** The account signed in earlier, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_SIGNED_IN, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /**
     * The account in a sign-in result; it is then the signed-in account. A result without one
     * fails.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
        if (email == null || email.isEmpty()) {
            // The stub fails here with IllegalStateException; Play services fails with an
            // ApiException.
            return Tasks.forException(new IllegalStateException("Sign-in failed: no account in the result"));
        }
        // The stub saves the account only after getClient has run, unlike Play services.
        if (appContext != null) {
            prefs(appContext).edit().putString(KEY_SIGNED_IN, email).apply();
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static String localAccountEmail(Context context) {
        return prefs(context).getString(KEY_EMAIL, DEFAULT_EMAIL);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
