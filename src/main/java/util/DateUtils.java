package util;

import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * Text helpers for the values shown on the back side and in the history list.
 */
public class DateUtils {

    /**
     * Parses the simple HTML of a field value (links, br, bold...). A null text gives an empty
     * text.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(final String html) {
        if (html == null) {
            return new SpannableString("");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
