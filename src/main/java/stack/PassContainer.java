package stack;

import android.view.View;
import android.widget.FrameLayout;

import com.elsania.wallet.Views.PassStack.PassStack;

/**
 * The single child of a PassStack that holds its drawers. The drawers are placed by their Y, so
 * the container cannot size itself from them: its measured height is the stack's content height
 * (PassStack.contentHeight, set by the last layout), which is what the ScrollView scrolls over.
 * When the ScrollView fills its viewport it measures the container again with an exact height,
 * which is then used as given.
 */
public class PassContainer extends FrameLayout {
    private final PassStack stack;

    public PassContainer(PassStack stack) {
        super(stack.getContext());
        this.stack = stack;
    }

    /**
     * Each drawer is measured at the full width and at its own height, so a card is as tall as its
     * pass view whatever the container's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        int height = stack.contentHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }
}
