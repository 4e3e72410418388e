/*
 * Shows the app name as title and a version line built from the strVersion format, with a close
 * button that dismisses the dialog; versionName reads the installed package's version for it.
 */
package about;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elsania.wallet.R;

/**
 * The drawer's About item: the app's name and version.
 */
public class AboutDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.strVersion, versionName(context)))
                .setPositiveButton(R.string.strClose, (dialog, which) -> dialog.dismiss())
                .create();
    }

    private static String versionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the package declares none; that, like a failed lookup,
            // gives an empty string so the format never prints null.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
