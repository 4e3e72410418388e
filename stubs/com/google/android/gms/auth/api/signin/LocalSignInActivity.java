// Stand-in for the Play services sign-in screen (this machine lacks Google Play services): the
// activity GoogleSignInClient.getSignInIntent() opens. Declare it in the manifest.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Signs the local account in without asking: returns RESULT_OK with the account at once. */
public class LocalSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stub shows no screen, unlike the Play services account picker.
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (getIntent().getExtras() != null) {
            result.putExtras(getIntent().getExtras());
        }
        setResult(result.hasExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL) ? RESULT_OK : RESULT_CANCELED,
                result);
        finish();
    }
}
