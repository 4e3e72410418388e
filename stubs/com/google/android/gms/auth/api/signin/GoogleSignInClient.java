// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Play services,
// which this machine lacks).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/**
 * Starts a sign-in. The sign-in intent targets {@link LocalSignInActivity}, which signs the local
 * account in without asking; the intent already carries that account (extra
 * {@link GoogleSignIn#EXTRA_ACCOUNT_EMAIL}), so it can also be handed straight back to
 * GoogleSignIn.getSignedInAccountFromIntent as the activity result.
 */
public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The stub shows no account chooser and ignores isEmailRequested, unlike Play services.
     */
    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope s : options.getScopes()) {
            scopes.add(s.getScopeUri());
        }
        return new Intent(context, LocalSignInActivity.class)
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, GoogleSignIn.localAccountEmail(context))
                .putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, scopes);
    }
}
