package backside;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elsania.wallet.AppWallet;
import com.elsania.wallet.Views.PassDrawer;
import com.elsania.wallet.Views.PassStack.PassStack;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import pass.PassGroupItem;

import util.PassUtils;
import util.ResultCallback;

/**
 * Pages through the passes of one group of the stack, one card per page, the tapped pass first.
 * A tap on a card selects that pass in the stack and closes the pager; the stack then opens it
 * through the dismiss callback that its openPass sets. Closed any other way (back, a tap beside
 * the card), the pager collapses the stack again. Either way AppWallet.groupPagerDialog is
 * cleared when the dialog goes.
 */
public class GroupPagerDialog extends DialogFragment {
    /**
     * Never null: setItems turns null into an empty array.
     */
    private PassGroupItem[] items = new PassGroupItem[0];
    private PassStack stack;
    private ResultCallback<Boolean> onDismissCallback;
    private ViewPager pager;
    private final List<PassDrawer> pageDrawers = new ArrayList<>();

    public void setItems(PassGroupItem[] items) {
        this.items = items == null ? new PassGroupItem[0] : items;
    }

    public void setStack(PassStack stack) {
        this.stack = stack;
    }

    /**
     * Runs once the dialog has gone, instead of collapsing the stack.
     */
    public void setOnDismissCallback(ResultCallback<Boolean> callback) {
        this.onDismissCallback = callback;
    }

    /**
     * A tap on a page: selects the pass shown there and closes the pager. The drawers on the pages
     * pass null, which means the page in view; otherwise the page's tag holds its index.
     */
    public void onPageClick(View page) {
        // Defaults to the page in view; a page's tag holds its own index and wins over it.
        int position = pager != null ? pager.getCurrentItem() : 0;
        if (page != null && page.getTag() instanceof Integer) {
            position = (Integer) page.getTag();
        }
        // An index outside the items, or a null item, selects nothing but still closes the pager.
        if (stack != null && position >= 0 && position < items.length && items[position] != null) {
            PassGroupItem item = items[position];
            stack.onPassSelected(item.serialNumber, item.passTypeIdentifier, false);
        }
        // After a selection the dismiss callback set by openPass opens the pass; without one the
        // stack collapses.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before the dialog is created, to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(requireContext());
        pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.setPageMargin(PassUtils.dpToPxInt(requireContext(), 8));
        pager.setAdapter(new GroupPagerAdapter());
        // Page 0 is the tapped pass, which the caller places first in items.
        pager.setCurrentItem(0);
        return pager;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null && d.getWindow() != null) {
            // Full-screen window with a transparent background, so only the cards show and a tap
            // beside a card lands on its frame.
            d.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            d.getWindow().setGravity(Gravity.CENTER);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * The pages' drawers leave the bus with the pager, so a pass update no longer rebuilds them.
     */
    @Override
    public void onDestroyView() {
        // Releases the drawers of pages still alive; pages dropped earlier were released in
        // destroyItem.
        for (PassDrawer drawer : pageDrawers) {
            releaseDrawer(drawer);
        }
        pageDrawers.clear();
        pager = null;
        super.onDestroyView();
    }

    private static void releaseDrawer(PassDrawer drawer) {
        if (EventBus.getDefault().isRegistered(drawer)) {
            EventBus.getDefault().unregister(drawer);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only clears the slot while it still holds this instance, so a newer pager is not
        // dropped.
        if (AppWallet.groupPagerDialog == this) {
            AppWallet.groupPagerDialog = null;
        }
        ResultCallback<Boolean> callback = onDismissCallback;
        // Cleared before it runs, so a second onDismiss neither repeats it nor collapses the
        // stack.
        onDismissCallback = null;
        if (callback != null) {
            callback.onResult(true);
        } else if (stack != null) {
            stack.collapseStack(null);
        }
    }

    /**
     * One page per group item: a fresh drawer for the pass (its own click goes to onPageClick),
     * in a frame whose empty part closes the pager, scrollable when the card is taller than the
     * screen.
     */
    private class GroupPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page view itself serves as the adapter's key object.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A null item still gets a page, with a drawer that has no pass identifiers.
            PassGroupItem item = items[position];
            ScrollView page = new ScrollView(container.getContext());
            page.setFillViewport(true);
            page.setVerticalScrollBarEnabled(false);
            // The index that onPageClick reads back.
            page.setTag(position);

            FrameLayout frame = new FrameLayout(container.getContext());
            int padding = PassUtils.dpToPxInt(container.getContext(), 16);
            frame.setPadding(padding, padding, padding, padding);
            // A tap on the frame outside the card closes without selecting, so the stack
            // collapses.
            frame.setOnClickListener(v -> dismiss());
            page.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            PassDrawer drawer = new PassDrawer(container.getContext());
            if (getActivity() instanceof AppCompatActivity) {
                drawer.setActivity((AppCompatActivity) getActivity());
            }
            if (item != null) {
                drawer.setPassIdentifiers(item.serialNumber, item.passTypeIdentifier);
            }
            FrameLayout.LayoutParams drawerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            drawerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            frame.addView(drawer, drawerParams);
            // Kept so onDestroyView can release drawers whose pages were never destroyed.
            pageDrawers.add(drawer);

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View page = (View) object;
            container.removeView(page);
            // Child 0 of the ScrollView is the frame that holds the drawer.
            ViewGroup frame = (ViewGroup) ((ViewGroup) page).getChildAt(0);
            for (int i = 0; frame != null && i < frame.getChildCount(); i++) {
                View child = frame.getChildAt(i);
                if (child instanceof PassDrawer) {
                    releaseDrawer((PassDrawer) child);
                    // Removed from the list so onDestroyView does not release it again.
                    pageDrawers.remove(child);
                }
            }
        }
    }
}
