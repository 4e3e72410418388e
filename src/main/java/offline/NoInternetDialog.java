package offline;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elsania.wallet.R;

/**
 * Shown when ConnectivityChecker finds no internet for an action that needs it (refresh, Drive
 * backup or restore, the catalogue).
 */
public class NoInternetDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.strNoInternet)
                .setPositiveButton(R.string.strClose, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
