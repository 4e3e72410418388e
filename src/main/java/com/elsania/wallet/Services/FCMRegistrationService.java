package com.elsania.wallet.Services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.elsania.wallet.managers.PushTokenStore;
import com.elsania.wallet.data.TokenUploader;
import com.elsania.wallet.utils.AppUtils;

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
        PushTokenStore.getInstance().setToken(refreshedToken);

        try {
            String oldToken = PushTokenStore.getInstance().getRegisteredToken();
            // A null refreshed token throws here; the catch below logs it.
            if (!refreshedToken.equals(oldToken)) {
                TokenUploader.send(42);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }
}
