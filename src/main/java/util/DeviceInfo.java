package util;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.elsania.wallet.AppWallet;

import org.json.JSONException;
import org.json.JSONObject;

import app.drive.PushManager;

/**
 * The device data sent with every relay server request: the push token the server pushes to,
 * the auth token it handed out (AUTH push), platform, model, OS and app version and language.
 * A value that is not known yet (no token so far) is left out.
 */
public class DeviceInfo {

    /**
     * Sent when the package manager cannot tell the installed version.
     */
    private static final String DEFAULT_APP_VERSION = "3.0.10";

    /**
     * JSONObject.put with a null value drops the key, so a push or auth token that is not known
     * yet is left out of the request instead of being sent as null.
     */
    public JSONObject build() {
        final JSONObject device = new JSONObject();
        try {
            device.put("pushToken", PushManager.getInstance().getFcmToken());
            device.put("authToken", PushManager.getInstance().getAuthToken());
            device.put("platform", "android");
            device.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            device.put("osVersion", Build.VERSION.RELEASE);
            device.put("appVersion", appVersion());
            device.put("language", AppWallet.languageCode);
        } catch (JSONException e) {
            // Fields put before the failure stay in the object, and it is still returned.
            PassUtils.logError(e);
        }
        return device;
    }

    private static String appVersion() {
        try {
            final PackageInfo info = AppWallet.appContext.getPackageManager()
                    .getPackageInfo(AppWallet.appContext.getPackageName(), 0);
            // versionName can be null, so the fallback is used then as well as when the lookup
            // throws.
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            PassUtils.logError(e);
        }
        return DEFAULT_APP_VERSION;
    }
}
