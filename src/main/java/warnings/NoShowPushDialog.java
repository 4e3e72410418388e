/*
 * Builds an alert whose Settings button opens the system's notification settings for this app and
 * whose Close button only dismisses it.
 */
package warnings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elsania.wallet.R;

/**
 * Opened from the warningShowPush action item, which shows while the app's notifications are
 * turned off; offers the system's notification settings of the app.
 */
public class NoShowPushDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menuWarningShowPush)
                .setMessage(R.string.strNoShowPush)
                .setPositiveButton(R.string.strSettings, (dialog, which) -> openNotificationSettings())
                .setNegativeButton(R.string.strClose, (dialog, which) -> dialog.dismiss())
                .create();
    }

    private void openNotificationSettings() {
        Context context = requireContext();
        Intent intent;
        // Android 8.0 (API 26) and later have a notification screen per app, picked by the
        // package-name extra; older versions fall back to the app's details screen, addressed by a
        // package: uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(android.net.Uri.fromParts("package", context.getPackageName(), null));
        }
        // A device with no activity for the action throws ActivityNotFoundException; it is
        // swallowed, so the tap then does nothing beyond closing the dialog, as every AlertDialog
        // button does.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
        }
    }
}
