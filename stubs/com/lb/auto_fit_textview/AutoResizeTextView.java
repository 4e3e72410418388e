// Stand-in for com.lb.auto_fit_textview.AutoResizeTextView (AndroidDeveloperLB's
// AutoFitTextView library, not served).
package com.lb.auto_fit_textview;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose text shrinks to fit its bounds: the size set with setTextSize is the largest
 * used; while the text (within maxLines, and on one line when single-line) does not fit the
 * available width and height, it is drawn smaller, down to the minimum text size (default 8sp).
 */
public class AutoResizeTextView extends AppCompatTextView {

    private float maxTextSize;
    private float minTextSize;
    private boolean fitting;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                getResources().getDisplayMetrics());
    }

    /** The smallest text size, in pixels. */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!fitting) {
            maxTextSize = getTextSize();
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int width = widthMode == View.MeasureSpec.UNSPECIFIED ? -1
                : View.MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = heightMode == View.MeasureSpec.UNSPECIFIED ? -1
                : View.MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width > 0 && getText() != null && getText().length() > 0) {
            float size = fittingSize(width, height);
            if (size != getTextSize()) {
                fitting = true;
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                fitting = false;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    /** The largest size from minTextSize to maxTextSize (to half a pixel) at which the text fits. */
    private float fittingSize(int width, int height) {
        float low = Math.min(minTextSize, maxTextSize);
        float high = maxTextSize;
        if (fits(high, width, height)) {
            return high;
        }
        while (high - low > 0.5f) {
            float mid = (low + high) / 2;
            if (fits(mid, width, height)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private boolean fits(float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        CharSequence text = getText();
        int maxLines = getMaxLines();
        if (maxLines == 1) {
            if (paint.measureText(text, 0, text.length()) > width) {
                return false;
            }
            return height < 0 || paint.getFontMetricsInt(null) <= height;
        }
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        return height < 0 || layout.getHeight() <= height;
    }
}
