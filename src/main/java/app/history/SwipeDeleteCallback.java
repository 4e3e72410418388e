/*
 * An ItemTouchHelper callback that allows only left swipes and no dragging, and needs 70% of the
 * row's width before a release counts as a swipe. While a row moves, it paints a red strip over
 * the uncovered area with a delete icon and a lowercase label under the icon. Subclasses supply
 * onSwiped to act on a completed swipe.
 */
package app.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.elsania.wallet.R;

import java.util.Locale;

public abstract class SwipeDeleteCallback extends ItemTouchHelper.Callback
{
    Context context;
    private final ColorDrawable background;
    private final int backgroundColor;
    private final Paint clearPaint;
    private final Drawable deleteIcon;
    private final int iconWidth;
    private final int iconHeight;
    /**
     * This size is in pixels, and it also spaces the label baseline below the icon.
     */
    private final int textSize = 48;
    private String deleteLabel;
    private final Paint textPaint;
    private float textWidth;

    SwipeDeleteCallback(Context context)
    {
        super();
        this.context = context;
        background = new ColorDrawable();
        backgroundColor = Color.parseColor("#b80f0a");

        clearPaint = new Paint();
        // The CLEAR transfer mode makes drawRect erase pixels instead of painting over them.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_outline_delete_outline_24);
        iconWidth = deleteIcon.getIntrinsicWidth();
        iconHeight = deleteIcon.getIntrinsicHeight();

        // Locale.ROOT keeps the lowercasing the same on any device locale. The label and paint
        // never change afterwards, so the width is measured only once.
        deleteLabel = this.context.getString(R.string.strDelete)
                                              .toLowerCase(Locale.ROOT);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // set AntiAlias flag
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.WHITE);

        textWidth = textPaint.measureText(deleteLabel);
    }

    private void drawBackgroundRect(Canvas canvas, Float left, Float top, Float right, Float bottom)
    {
        canvas.drawRect(left, top, right, bottom, clearPaint);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        int direction = ItemTouchHelper.LEFT;
        // Drag flags are 0, so rows cannot be reordered and only LEFT swipes are reported.
        int swipeFlags = ItemTouchHelper.Callback.makeMovementFlags(0, direction);
        return swipeFlags;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        return false;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder)
    {
        return 0.7f;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive)
    {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        // A row with no offset and no active touch has been released back into place, so the strip
        // is erased instead of painted.
        Boolean isCanceled = (dX == 0f) && !isCurrentlyActive;

        if (isCanceled)
        {
            drawBackgroundRect(c, itemView.getRight() + dX, (float)itemView.getTop(), (float)itemView.getRight(), (float) itemView.getBottom());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }
        background.setColor(backgroundColor);
        // dX is negative during a left swipe, so right + dX is the left edge of the uncovered
        // strip. For example, right 1080 with dX -300 gives the strip 780 to 1080.
        background.setBounds(itemView.getRight() + (int)dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        // The vertical margin is reused as the right-hand margin, and the icon is raised 24 px to
        // leave room for the label. For example, with height 200 and icon 72, the margin is 64,
        // the icon spans top+40 to top+112, and its right edge sits 64 px inside the row.
        int deleteIconTop = itemView.getTop() + (itemHeight - iconHeight) / 2 - 24;
        int deleteIconMargin = (itemHeight - iconHeight) / 2;
        int deleteIconLeft = (itemView.getRight() - deleteIconMargin) - iconWidth;
        int deleteIconRigth = itemView.getRight() - deleteIconMargin;
        int deleteIconBottom = deleteIconTop + iconHeight;

        deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRigth, deleteIconBottom);
        deleteIcon.draw(c);

        // Subtracting half the text width from the icon's horizontal centre centres the label
        // under the icon. The baseline sits 54 px below the icon's bottom, which is top+166 in the
        // example above.
        int textMiddle = (deleteIconLeft) - (int)(textWidth / 2) + (deleteIconRigth - deleteIconLeft) / 2;
        int textY = deleteIconBottom + textSize + 6;

        c.drawText(deleteLabel, textMiddle, textY, textPaint);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

}
