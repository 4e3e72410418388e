package backside;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Small popup shown next to the lock icon of the back side, telling what the lock means (the
 * pass signature state). A tap anywhere closes it.
 */
public class VerifyStatusDialog {
    private final TextView messageView;
    private final PopupWindow popup;

    public VerifyStatusDialog(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds dp to the nearest pixel: 12 dp at density 2.0 gives 24 px, at 1.5 gives 18 px.
        int padding = (int) (12 * density + 0.5f);

        messageView = new TextView(context);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(14);
        GradientDrawable background = new GradientDrawable();
        // ARGB: a dark grey, mostly opaque.
        background.setColor(0xE0333333);
        background.setCornerRadius(8 * density);
        messageView.setBackground(background);
        messageView.setMaxWidth((int) (260 * density));

        // Focusable, so Back closes the popup; with outside touch enabled a tap beside it closes
        // it too.
        popup = new PopupWindow(messageView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        messageView.setOnClickListener(v -> popup.dismiss());
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Opens the popup just below the anchor (the lock), keeping it on screen.
     */
    public void showAt(View anchor) {
        // Without a window token the anchor is not attached to a window and the popup could not be
        // shown.
        if (anchor.getWindowToken() == null) return;
        popup.showAsDropDown(anchor, 0, 0, Gravity.START);
    }
}
