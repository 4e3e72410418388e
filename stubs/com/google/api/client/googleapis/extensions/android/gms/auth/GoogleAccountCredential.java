// Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
// (Google API client for Android).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The account (and OAuth 2.0 scopes) that Drive calls are made for. The local Drive keeps one
 * folder per selected account name.
 */
public class GoogleAccountCredential {

    private final Context context;
    private final List<String> scopes;
    private String accountName;

    private GoogleAccountCredential(Context context, Collection<String> scopes) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            throw new IllegalArgumentException("scopes must not be empty");
        }
        return new GoogleAccountCredential(context, scopes);
    }

    /**
     * Any name is kept as given; the library's credential keeps it only when an account of that
     * name is on the device, and otherwise sets the selected account name to null.
     */
    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        this.accountName = account == null ? null : account.name;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    public Context getContext() {
        return context;
    }

    public List<String> getScopes() {
        return scopes;
    }
}
