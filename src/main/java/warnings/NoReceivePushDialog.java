package warnings;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elsania.wallet.R;

/**
 * Opened from the warningReceivePush action item, which shows when the last refresh got no
 * answer to its ping: pass updates are then fetched by pulling, not pushed.
 */
public class NoReceivePushDialog extends DialogFragment {
    /**
     * Only a close button; closing changes nothing, and the warning item stays until a refresh
     * gets an answer to its ping.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext() is valid here because the fragment is attached while its dialog is
        // created.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menuWarningReceivePush)
                .setMessage(R.string.strNoReceivePush)
                .setPositiveButton(R.string.strClose, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
