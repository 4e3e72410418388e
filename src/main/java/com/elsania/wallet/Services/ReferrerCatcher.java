/*
 * Stores the install referrer broadcast's "referrer" extra in AppWallet.installReferrer, but only
 * when the value looks like a web URL.
 */
package com.elsania.wallet.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;
import android.util.Patterns;

import com.elsania.wallet.AppWallet;

import java.util.regex.Matcher;

public class ReferrerCatcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseBundle extras = intent.getExtras();
        Log.i("WALLET", "intent com.android.vending.INSTALL_REFERRER called");
        if (extras != null) {
            String referrer = extras.getString("referrer");
            if (referrer != null) {
                // matches() requires the whole lowercased string to fit Patterns.WEB_URL, so text
                // with spaces is rejected. The unlowercased value is what gets stored.
                Matcher matcher = Patterns.WEB_URL.matcher(referrer.toLowerCase());
                if (matcher.matches()) {
                    AppWallet.installReferrer = referrer;
                }
            }
        }
    }
}
