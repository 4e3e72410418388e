/*
 * Installed by with(), which links plain text when needed and sets itself as the view's touch
 * listener. ACTION_DOWN on a link remembers its span and the raw screen point and schedules a
 * long-press runnable on the view. Moving off the span or cancelling drops both, and ACTION_UP
 * fires the click only when the long press has not run. Touches that start beside a link return
 * false, so the view handles them normally.
 */
package backside;

import android.graphics.Point;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Reports taps and long presses on the links of one TextView, with the link's address and the
 * touch point in screen pixels. Text that has no links yet (plain text rather than HTML anchors)
 * gets its web and mail addresses turned into links first. A listener that returns false leaves
 * the text view its default handling: the span's own click, or the view's long click.
 */
public class LinkTouchHelper implements View.OnTouchListener {

    public interface LinkClickListener {
        boolean onLinkClick(TextView textView, String url, Point touchPoint);
    }

    public interface LinkLongPressListener {
        boolean onLinkLongPress(TextView textView, String url, Point touchPoint);
    }

    private final TextView textView;
    private LinkClickListener clickListener;
    private LinkLongPressListener longPressListener;

    private ClickableSpan pressedSpan;
    private boolean longPressed;
    private final Point touchPoint = new Point();
    /**
     * Kept as one instance so that removeCallbacks in cancel finds and removes the same runnable
     * that ACTION_DOWN posted.
     */
    private final Runnable longPressAction = this::dispatchLongPress;

    private LinkTouchHelper(TextView textView) {
        this.textView = textView;
    }

    public static LinkTouchHelper with(TextView textView) {
        CharSequence text = textView.getText();
        // Any existing URLSpan, for example from HTML anchors, means the text is left as is;
        // Linkify runs only on text without one.
        boolean hasLinks = text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length > 0;
        if (!hasLinks) {
            SpannableString linked = SpannableString.valueOf(text);
            // setText is called only when Linkify found something, so text without addresses keeps
            // its original object.
            if (Linkify.addLinks(linked, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES)) {
                textView.setText(linked);
            }
        }
        LinkTouchHelper helper = new LinkTouchHelper(textView);
        textView.setOnTouchListener(helper);
        return helper;
    }

    public LinkTouchHelper setOnLinkClickListener(LinkClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public LinkTouchHelper setOnLinkLongPressListener(LinkLongPressListener listener) {
        this.longPressListener = listener;
        return this;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedSpan = spanAt(event);
                // With no span under the finger, pressedSpan stays null, so this and the gesture's
                // later events return false and reach the TextView's own handling.
                if (pressedSpan == null) return false;
                longPressed = false;
                touchPoint.set((int) event.getRawX(), (int) event.getRawY());
                textView.postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedSpan == null) return false;
                // Sliding off the link cancels both the tap and the pending long press.
                if (spanAt(event) != pressedSpan) cancel();
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedSpan == null) return false;
                ClickableSpan span = pressedSpan;
                // Read before cancel clears the state; a long press that was already dispatched
                // suppresses the click on release.
                boolean wasLongPress = longPressed;
                cancel();
                if (!wasLongPress) dispatchClick(span);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture counts as handled only when a link was being pressed.
                boolean handled = pressedSpan != null;
                cancel();
                return handled;
        }
        return false;
    }

    private void cancel() {
        textView.removeCallbacks(longPressAction);
        pressedSpan = null;
    }

    private void dispatchClick(ClickableSpan span) {
        String url = urlOf(span);
        // touchPoint is copied, so a listener that keeps the Point is unaffected when the next
        // ACTION_DOWN resets it.
        if (clickListener == null || !clickListener.onLinkClick(textView, url, new Point(touchPoint))) {
            span.onClick(textView);
        }
    }

    private void dispatchLongPress() {
        // Guards against the runnable firing after the press was cancelled.
        if (pressedSpan == null) return;
        longPressed = true;
        String url = urlOf(pressedSpan);
        if (longPressListener == null || !longPressListener.onLinkLongPress(textView, url, new Point(touchPoint))) {
            textView.performLongClick();
        }
    }

    private String urlOf(ClickableSpan span) {
        if (span instanceof URLSpan) return ((URLSpan) span).getURL();
        // Other clickable spans carry no address, so the linked text itself is returned; for
        // example, a span over "help" yields "help".
        Spanned text = (Spanned) textView.getText();
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    /**
     * The link under the touch, or null when the touch is beside the text of its line.
     */
    private ClickableSpan spanAt(MotionEvent event) {
        CharSequence text = textView.getText();
        Layout layout = textView.getLayout();
        if (!(text instanceof Spanned) || layout == null) return null;
        // Converts view coordinates into layout coordinates by removing the padding and adding the
        // scroll.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical(y);
        // Without this check, getOffsetForHorizontal would snap a touch in the empty space right
        // of a short line to its last character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null;
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[spans.length - 1] : null;
    }
}
