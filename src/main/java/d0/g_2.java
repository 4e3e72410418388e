/*
 * TextWatcher for an EditText that passes newly typed text to androidx.emoji2 code. onTextChanged
 * returns early when the view is in edit mode or d() reports processing off, and it only handles
 * insertions into a Spannable. Depending on the state read from e_2.b().d(), the changed range
 * goes to r(), or the lazily built a_2 callback goes to s(). c() toggles S0 and, on enabling,
 * reprocesses the whole editable through the static b().
 */
package d0;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class g_2 implements TextWatcher {

    private final EditText q;
    private final boolean X;

    private boolean S0;
    private androidx.emoji2.text.e_2.e_3 Y;

    /**
     * Z and R0 are passed unchanged to r() with every processed range.
     */
    private int Z = Integer.MAX_VALUE;
    private int R0 = 0;


    g_2(EditText editText, boolean bypassEmoji) {
        this.q = editText;
        this.X = bypassEmoji;
        this.S0 = true;
    }

    /**
     * Created once on first use and kept, so the same instance reaches s() and t().
     */
    private androidx.emoji2.text.e_2.e_3 a() {
        if (Y == null) {
            Y = new a_2(q);
        }
        return Y;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int after) {
        if (q.isInEditMode() || d()) {
            return;
        }
        // Deletions (before > after) and non-Spannable text are skipped. For an insert of 2 chars
        // at 5, the range passed is 5 to 7.
        if (before <= after && charSequence instanceof Spannable) {
            final int emojiCompatState = androidx.emoji2.text.e_2.b().d();
            switch (emojiCompatState) {
                case 1:
                    androidx.emoji2.text.e_2.b().r((Spannable) charSequence, start,
                            start + after, Z, R0);
                    break;
                case 0: // let it break and get a callback
                case 3:
                    androidx.emoji2.text.e_2.b().s(a());
                    break;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }

    /**
     * Nothing happens when the value is unchanged. Otherwise any existing callback is passed to
     * t() before S0 changes.
     */
    public void c(boolean enabled) {
        if (this.S0 != enabled) {
            if (Y != null) {
                androidx.emoji2.text.e_2.b().t(Y);
            }
            this.S0 = enabled;
            if (enabled) {
                b(q, androidx.emoji2.text.e_2.b().d());
            }
        }
    }

    /**
     * The selection bounds are read before o() runs on the editable and are then passed with it to
     * d_2.b(). Nothing runs for a null or detached view, or a state other than 1.
     */
    static void b(EditText editText, int emojiCompatState) {
        if (emojiCompatState == 1 && editText != null) {
            if (editText.isAttachedToWindow()) {
                final Editable editable = editText.getEditableText();
                final int start = Selection.getSelectionStart(editable);
                final int end = Selection.getSelectionEnd(editable);
                androidx.emoji2.text.e_2.b().o(editable);
                d_2.b(editable, start, end);
            }
        }
    }

    /**
     * Parsed as !S0 || (!X && !h()). With S0 true and X true it returns false, so processing
     * proceeds.
     */
    private boolean d() {
        return !S0 || !X && !androidx.emoji2.text.e_2.h();
    }

    private static class a_2 extends androidx.emoji2.text.e_2.e_3 {

        /**
         * A weak reference, so this callback does not keep the EditText reachable. get() may
         * return null, which b() tolerates.
         */
        private final Reference<EditText> a;

        a_2(EditText editText) {
            a = new WeakReference<>(editText);
        }

        @Override
        public void b() {
            super.b();
            g_2.b(a.get(), 1);
        }
    }
}
