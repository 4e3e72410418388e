// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services,
// which this machine lacks).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/** A signed-in account; here a local one, named by its e-mail address. */
public class GoogleSignInAccount {

    /** Account type of Google accounts on the device. */
    static final String ACCOUNT_TYPE = "com.google";

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Never null here, unlike Play services without requestEmail().
     */
    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE);
    }
}
