package com.elsania.wallet.Services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import app.drive.PushManager;
import util.FcmTokenStore;
import util.PassUtils;

/**
 * Receives Firebase token refreshes, stores each new token and triggers an upload only when it
 * differs from the registered token.
 */
public class FCMRegistrationService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated. Stores the new token and
     * hands it to the uploader when it differs from the registered one.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is stored before the comparison, so it is kept even when the upload is skipped
        // or the comparison throws.
        FcmTokenStore.setToken(refreshedToken);

        try {
            String oldToken = FcmTokenStore.getSavedToken();
            // A null refreshed token throws here; the catch below logs it.
            if (!refreshedToken.equals(oldToken)) {
                PushManager.getInstance().onFcmTokenRefreshed(refreshedToken);
            }
        } catch (Exception ex) {
            PassUtils.logError(ex);
        }
    }
}
