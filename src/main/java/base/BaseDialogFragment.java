package base;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragments that bring their whole look in their own layout: no title bar above it.
 */
public class BaseDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes on the theme already set, so only the title is dropped.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }
}
