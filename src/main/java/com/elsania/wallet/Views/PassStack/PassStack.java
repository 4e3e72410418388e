/*
 * Shows the stored passes as a scrolling stack of overlapping card views, lets the user open one
 * card to the top, and lets a long press drag a card to a new place in the stack. loadPasses reads
 * the Pass records from Realm, sorted by saved order code or else by style and type. createDrawers
 * makes or reuses one PassDrawer per pass in the shared DrawerCache, keyed by serial number and
 * pass type. refreshViews puts those drawers in the container, and layoutDrawers stores each
 * drawer's resting Y, index, group id and gap as view tags. expandStack, collapseStack and
 * moveDragged animate the drawers from those tags, and they raise AppWallet.busyCount while
 * running so that dispatchTouchEvent swallows touches. A drop writes the new order to Realm and
 * turns on the saved isOrdered preference.
 */
package com.elsania.wallet.Views.PassStack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsania.wallet.AppWallet;
import com.elsania.wallet.Common.Event;
import com.elsania.wallet.R;
import com.elsania.wallet.Views.PassDrawer;

import util.PassUtils;
import util.ResultCallback;

import stack.PassContainer;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.drive.DrawerCache;
import app.drive.NotificationController;

import pass.Pass;
import pass.PassEvent;
import pass.PassGroupItem;

import backside.GroupPagerDialog;

public class PassStack extends ScrollView implements View.OnTouchListener, View.OnClickListener {
    /**
     * Live query results; an index into this list is the stack position stored in each drawer's
     * position tag and in expandedPosition.
     */
    private RealmResults<Pass> passes;
    private PassContainer container;
    private AppCompatActivity activity;
    private boolean interceptTouches;
    /**
     * Filter used by loadPasses; null shows passes of every style.
     */
    public String passStyle = null;
    /**
     * Chooses the sort in loadPasses and is reread from preferences on every load, so setOrdered
     * takes effect on the next load.
     */
    private boolean isOrdered = false;
    /**
     * While true, onClick ignores taps on drawers.
     */
    private boolean inRefresh = false;
    public boolean drawersCreated = false;
    /**
     * Total stack height computed by layoutDrawers.
     */
    public int contentHeight = 0;

    // drag state
    private float downRawY = -1;
    /**
     * Set only on ACTION_DOWN, so movedDistance is always measured from the down point rather than
     * from the previous move.
     */
    private float lastRawY = -1;
    private float movedDistance = 0;
    /**
     * Maximum finger travel, in pixels, for an up event to still count as a tap.
     */
    private int touchSlop;
    private float touchOffsetY; // gap between finger and view origin at grab time
    /**
     * True from a down on a collapsed stack until a drag starts or the finger lifts; only while it
     * is set can a move start a drag.
     */
    private boolean pendingLongPress = false;
    private long touchStartTime;
    private boolean dragging = false;
    private PassDrawer draggedDrawer;
    /**
     * Index into passes of the opened card, or -1 when the stack is collapsed.
     */
    private int expandedPosition = -1;
    /**
     * Scroll offset to restore when the stack collapses again.
     */
    private int savedScrollY = 0;
    /**
     * Position tag of the dragged card at the moment the drag began.
     */
    private int draggedIndex = -1;
    /**
     * Last drop index that moveDragged animated for; the other cards only move again when the drop
     * index changes.
     */
    private int lastTargetIndex = -1;
    public boolean refreshOnAttach = true;
    private final boolean lockedOut = false;
    private boolean orderSaved = false;

    /**
     * Turns the on-screen order after a drop into stored order codes. Drawers are taken in the
     * current query order, sorted by their Y, and numbered from the top down. The stack is then
     * reloaded with the new sort and laid out again. Example: cards at Y 0, 60 and 30 get order
     * codes 0, 2 and 1.
     */
    private void persistOrder() {
        int total = passes.size();
        PassDrawer[] draggedStack = new PassDrawer[total];
        for (int i = 0; i < passes.size(); i++) {
            Pass pass = passes.get(i);
            PassDrawer drawer = DrawerCache.getInstance().getDrawer(drawerKey(pass.getSerialNumber(), pass.getPassTypeId()));
            draggedStack[i] = drawer;
        }
        // Y is cut to an int before comparing; Arrays.sort on objects is stable, so cards with
        // equal Y keep their query order.
        Arrays.sort(draggedStack, new Comparator<PassDrawer>() {
            @Override
            public int compare(PassDrawer pd1, PassDrawer pd2) {
                return Integer.valueOf((int) pd1.getY()).compareTo((int) pd2.getY());
            }
        });
        Realm realm = Realm.getDefaultInstance();
        // A transaction is begun only when none is open, and it is committed only if one is open
        // afterwards.
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        for (int j = 0; j < total; j++) {
            PassDrawer pd = draggedStack[j];
            Pass pass = Pass.findBySerialAndPassType(pd.passTypeIdentifier, pd.serialNumber);
            DrawerCache.getInstance().replaceDrawer(drawerKey(pass.getSerialNumber(), pass.getPassTypeId()), draggedStack[j]);
            pass.setOrderCode(j);
            realm.insertOrUpdate(pass);
        }
        if (realm.isInTransaction()) {
            realm.commitTransaction();
        }
        orderSaved = true;
        // From now on loadPasses sorts by orderCode instead of by style and type.
        PassStack.setOrdered(true);
        DrawerCache.getInstance().clearViews();
        // The reload must come before layoutDrawers so that positions and tags follow the new
        // order; collapseStack then animates every card to its new resting Y.
        loadPasses();
        layoutDrawers();
        collapseStack(null);
    }

    /**
     * Starts a drag only once per gesture. The FAB and the pull-to-refresh are disabled so they
     * can't take the gesture. Touch interception is turned off so the ScrollView doesn't scroll
     * while the card follows the finger.
     */
    private void startDrag(PassDrawer drawer) {
        if (dragging) return;
        AppWallet.mainActivity.getFab().setEnabled(false);
        AppWallet.mainActivity.getSwipeRefreshLayout().setEnabled(false);
        dragging = true;
        draggedIndex = ((Integer) drawer.getTag(R.id.passstack_position_tag)).intValue();
        draggedDrawer = drawer;
        savedScrollY = getScrollY();
        interceptTouches = false;
        lastTargetIndex = draggedIndex;

        // Lifts the card 16dp; onTouch subtracts the same 16dp from each drag position, so the
        // card stays raised while it follows the finger.
        float liftY = drawer.getY() - PassUtils.dpToPxInt(getContext(), 16);
        ObjectAnimator lift = ObjectAnimator.ofFloat(drawer, View.Y, drawer.getY(), liftY);
        lift.start();
    }

    /**
     * Does nothing when no drag is running. busyCount is raised around persistOrder so that
     * dispatchTouchEvent drops touches while the order is written and the stack is rebuilt.
     */
    private void endDrag(PassDrawer drawer) {
        if (!dragging) return;
        AppWallet.busyCount++;
        interceptTouches = true;
        dragging = false;
        draggedDrawer = null;
        persistOrder();
        AppWallet.busyCount--;
        AppWallet.mainActivity.getFab().setEnabled(true);
        AppWallet.mainActivity.getSwipeRefreshLayout().setEnabled(true);
    }

    /**
     * Written with apply(), so the preference is saved asynchronously; setup and loadPasses read
     * the same "isOrdered" key.
     */
    public static void setOrdered(boolean isOrdered) {
        SharedPreferences sett = PassUtils.getPrefs();
        sett.edit().putBoolean("isOrdered", isOrdered).apply();
    }

    /**
     * Constructor used when the view is inflated from a layout.
     */
    public PassStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * The container is the ScrollView's only child. Fill-viewport makes it at least as tall as the
     * visible area, so cards can be placed at the bottom edge even when there are few of them.
     */
    private void setup() {
        this.container = new PassContainer(this);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(this.container, params);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        this.touchSlop = (int) getResources().getDimension(R.dimen.dp8);
        this.interceptTouches = true;
        SharedPreferences prefs = PassUtils.getPrefs();
        this.isOrdered = prefs.getBoolean("isOrdered", false);
    }

    private void openPass(final String serialNumber, final String passTypeIdentifier, final boolean animate) {
        // Scroll is saved only when nothing is open yet, so switching from one open card to
        // another keeps the position of the collapsed stack.
        if (expandedPosition == -1) {
            savedScrollY = getScrollY();
        }
        // While the group pager dialog is up, selecting and expanding wait for its dismiss
        // callback. Otherwise they run at once.
        if (AppWallet.groupPagerDialog != null) {
            AppWallet.groupPagerDialog.setOnDismissCallback(new ResultCallback<Boolean>() {
                public void onResult(Boolean result) {
                    NotificationController.getInstance().setSelection(passTypeIdentifier, serialNumber);
                    PassDrawer drawer = DrawerCache.getInstance().getDrawer(DrawerCache.passKey(serialNumber, passTypeIdentifier));
                    if (drawer != null) {
                        // In this path touches stop being intercepted before the expansion; in the
                        // direct path that happens only after the expansion animation ends.
                        interceptTouches = false;
                        expandedPosition = ((Integer) drawer.getTag(R.id.passstack_position_tag)).intValue();
                        expandStack(new ResultCallback<Boolean>() {
                            public void onResult(Boolean result) {
                                if (animate) {
                                    // The snapshot is taken after the expansion so that it shows
                                    // the card at its opened place.
                                    AppWallet.passSnapshot = PassUtils.captureViewBitmap(drawer.getView());
                                    drawer.showBackSide();
                                }
                            }
                        });
                        NotificationController.getInstance().cancelNotifications(serialNumber, passTypeIdentifier, 4);
                    }
                }
            });
        } else {
            // Drawer lookup uses the same key builder as drawerKey, so a pass without a cached
            // drawer only has its selection set.
            NotificationController.getInstance().setSelection(passTypeIdentifier, serialNumber);
            PassDrawer drawer = DrawerCache.getInstance().getDrawer(DrawerCache.passKey(serialNumber, passTypeIdentifier));
            Log.d("PASSSTACK", new StringBuilder().append("set drawer ").append(drawer != null).toString());
            if (drawer != null) {
                expandedPosition = ((Integer) drawer.getTag(R.id.passstack_position_tag)).intValue();
                // The start and complete events bracket the expansion animation for listeners on
                // the event bus.
                EventBus.getDefault().post(new Event("PASS_ANIM_UP_START", null));
                expandStack(new ResultCallback<Boolean>() {
                    public void onResult(Boolean result) {
                        interceptTouches = false;
                        EventBus.getDefault().post(new Event("PASS_ANIM_UP_COMPLETE", null));
                        if (animate) {
                            AppWallet.passSnapshot = PassUtils.captureViewBitmap(drawer.getView());
                            drawer.showBackSide();
                        }
                    }
                });
                NotificationController.getInstance().cancelNotifications(serialNumber, passTypeIdentifier, 4);
            }
        }
    }

    /**
     * Gives each drawer its resting Y, its index, its group id and the gap above it. Gaps are 60dp
     * by default and 10dp when a pass has the same pass style and pass type as the one before
     * it. Passes with the style "boardingPass" always get 60dp. Example: A, then B (same style and
     * type as A), then C gives Y = 0, 10dp, 70dp. A and B then share a group, and C starts a new
     * one.
     */
    private void layoutDrawers() {
        int yHeight = 0;
        int groupId = -1;
        int yGap = dpToPx(60);
        // The first two loops walk a detached copy of the results, while the previous pass is read
        // from the live results; both are in the same order.
        List<Pass> passList = this.passes.getRealm().copyFromRealm(this.passes);
        int length = passList.size();
        Pass[] passStack = new Pass[length];
        passList.toArray(passStack);
        // All four tags are reset to 0 first, so a drawer whose previous drawer is missing keeps
        // zeros instead of values from an older layout.
        for (int i = 0; i < length; i++) {
            Pass pass = passStack[i];
            PassDrawer drawer = DrawerCache.getInstance().getDrawer(drawerKey(pass.getSerialNumber(), pass.getPassTypeId()));
            drawer.setTag(R.id.passstack_y_position, Integer.valueOf(0));
            drawer.setTag(R.id.passstack_position_tag, Integer.valueOf(0));
            drawer.setTag(R.id.passstack_group_id, Integer.valueOf(0));
            drawer.setTag(R.id.passstack_gap, Integer.valueOf(0));
            DrawerCache.getInstance().replaceDrawer(drawerKey(pass.getSerialNumber(), pass.getPassTypeId()), drawer);
        }
        for (int i2 = 0; i2 < length; i2++) {
            Pass pass2 = passStack[i2];
            PassDrawer drawer2 = DrawerCache.getInstance().getDrawer(drawerKey(pass2.getSerialNumber(), pass2.getPassTypeId()));
            if (drawer2 != null) {
                Thread.yield();
                // The first card starts group 0 at Y 0 with no gap.
                if (i2 == 0) {
                    drawer2.setTag(R.id.passstack_y_position, Integer.valueOf(0));
                    drawer2.setTag(R.id.passstack_position_tag, Integer.valueOf(0));
                    groupId++;
                    drawer2.setTag(R.id.passstack_group_id, Integer.valueOf(groupId));
                    drawer2.setTag(R.id.passstack_gap, Integer.valueOf(0));
                    DrawerCache.getInstance().replaceDrawer(drawerKey(pass2.getSerialNumber(), pass2.getPassTypeId()), drawer2);
                } else {
                    Pass previousPass = this.passes.get(i2 - 1);
                    PassDrawer previousDrawer = DrawerCache.getInstance().getDrawer(drawerKey(previousPass.getSerialNumber(), previousPass.getPassTypeId()));
                    if (previousDrawer != null) {
                        int yGap2 = dpToPx(60);
                        if (pass2.getPassStyle().equals(previousPass.getPassStyle()) && pass2.getPassTypeId().equals(previousPass.getPassTypeId())) {
                            yGap2 = dpToPx(10);
                        }
                        if (pass2.getPassStyle().equals("boardingPass")) {
                            yGap2 = dpToPx(60);
                        }
                        // Y builds on the previous drawer's stored Y, which is why drawers must be
                        // visited in stack order.
                        int position = ((Integer) previousDrawer.getTag(R.id.passstack_y_position)).intValue() + yGap2;
                        yGap = yGap2;
                        drawer2.setTag(R.id.passstack_y_position, Integer.valueOf(position));
                        drawer2.setTag(R.id.passstack_position_tag, Integer.valueOf(i2));
                        // A 10dp gap joins this card to the previous card's group; any other gap
                        // opens a new group, so one group is always a run of neighbouring cards.
                        if (yGap2 == dpToPx(10)) {
                            previousDrawer.setTag(R.id.passstack_group_id, Integer.valueOf(groupId));
                            drawer2.setTag(R.id.passstack_group_id, Integer.valueOf(groupId));
                        } else {
                            groupId++;
                            drawer2.setTag(R.id.passstack_group_id, Integer.valueOf(groupId));
                        }
                        drawer2.setTag(R.id.passstack_gap, Integer.valueOf(yGap2));
                        DrawerCache.getInstance().replaceDrawer(drawerKey(pass2.getSerialNumber(), pass2.getPassTypeId()), drawer2);
                    }
                }
                // Moving each later card to the front makes every card draw over the one above it.
                drawer2.bringToFront();
                // Every card but the last adds the current gap, and the last adds its full height.
                // yGap is still 60dp for the first card. Example: A, B (10dp), C gives 60dp + 10dp
                // + C's passHeight.
                yHeight += i2 == this.passes.size() + -1 ? drawer2.passHeight : yGap;
            }
        }
        contentHeight = yHeight;
    }

    /**
     * Removes the view from its parent at most depth times and returns the same view. removeView
     * clears the parent, so the loop normally ends after one pass.
     */
    public static View detachView(View v, int depth) {
        while (depth != 0 && v != null && v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
            depth--;
        }
        return v;
    }

    /**
     * Marks drawers as created so that loadPasses won't build them again. Each pass gets its
     * cached drawer or a new one, with this stack's click and touch listeners attached. The event
     * is posted only after every pass has been handled.
     */
    private void createDrawers() {
        drawersCreated = true;
        DrawerCache.getInstance().clearViews();
        Log.d("PassStack", "createPassDrawers called");
        for (Pass pass : this.passes) {
            String key = drawerKey(pass.getSerialNumber(), pass.getPassTypeId());
            if (DrawerCache.getInstance().getDrawer(key) == null) {
                PassDrawer pd = new PassDrawer(getContext());
                pd.setActivity(this.activity);
                pd.setOnClickListener(this);
                pd.setOnTouchListener(this);
                // A hardware layer keeps the Y, alpha and scale animations from redrawing the card
                // contents on each frame.
                pd.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                pd.setFocusable(true);
                pd.setFocusableInTouchMode(true);
                pd.setTag(R.id.passstack_y_position, Integer.valueOf(0));
                pd.setPassIdentifiers(pass.getSerialNumber(), pass.getPassTypeId());
                DrawerCache.getInstance().putDrawer(key, pd);
            } else {
                PassDrawer pd = DrawerCache.getInstance().getDrawer(key);
                pd.setActivity(this.activity);
                pd.setOnClickListener(this);
                pd.setOnTouchListener(this);
                pd.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                pd.setFocusable(true);
                pd.setFocusableInTouchMode(true);
                pd.setTag(R.id.passstack_y_position, Integer.valueOf(0));
                DrawerCache.getInstance().putDrawer(key, pd);
            }
        }
        EventBus.getDefault().post(new Event("ALL_PASSDRAWERS_CREATED", null));
    }

    private int dpToPx(int dp) {
        return PassUtils.dpToPxInt(getContext(), dp);
    }

    private String drawerKey(String serialNumber, String passTypeIdentifier) {
        return DrawerCache.passKey(serialNumber, passTypeIdentifier);
    }

    /**
     * Collects the cards of one group for the pager dialog. One pass over the container counts
     * them and a second pass fills the array. The tapped card is always put in slot 0 and the
     * others follow in child order. Example: X, Y (tapped), Z gives [Y, X, Z].
     */
    private PassGroupItem[] getGroupItems(int groupId, String tappedSerialNumber) {
        int similarEntryCount = 0;
        int counter = 0;
        int childCount = this.container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PassDrawer wl = (PassDrawer) this.container.getChildAt(i);
            if (((Integer) wl.getTag(R.id.passstack_group_id)).intValue() == groupId) {
                similarEntryCount++;
            }
        }
        PassGroupItem[] groupItems = new PassGroupItem[similarEntryCount];
        for (int i2 = 0; i2 < childCount; i2++) {
            if (((Integer) ((PassDrawer) this.container.getChildAt(i2)).getTag(R.id.passstack_group_id)).intValue() == groupId) {
                PassDrawer wl2 = (PassDrawer) this.container.getChildAt(i2);
                if (wl2.serialNumber.equals(tappedSerialNumber)) {
                    groupItems[0] = new PassGroupItem(wl2.passTypeIdentifier, wl2.serialNumber);
                } else {
                    counter++;
                    // counter is raised before it is written, so slot 0 stays free for the tapped
                    // card.
                    groupItems[counter] = new PassGroupItem(wl2.passTypeIdentifier, wl2.serialNumber);
                }
            }
        }
        return groupItems;
    }

    /**
     * Finds the card the dragged card now sits below. It returns the first index i, other than the
     * dragged one, whose drawer Y is above dragY and whose next drawer's Y is below it. The last
     * card matches any dragY at or below its Y, and the result is -1 if no card matches. Example:
     * cards at 0, 60 and 120 with index 1 dragged and dragY 80 return 0, because index 2 counts as
     * next.
     */
    private int findDropIndex(int dragY) {
        for (int i = 0; i < this.passes.size(); i++) {
            Pass pass = this.passes.get(i);
            PassDrawer drawer = DrawerCache.getInstance().getDrawer(drawerKey(pass.getSerialNumber(), pass.getPassTypeId()));
            if (i == this.draggedIndex) continue;
            if (i < this.passes.size() - 1) {
                if (this.draggedIndex < this.passes.size() - 1) {
                    // The dragged card is skipped as a neighbour, so the card after it is compared
                    // instead.
                    Pass nextPass = (i + 1 != this.draggedIndex) ? this.passes.get(i + 1) : this.passes.get(i + 2);
                    PassDrawer nextDrawer = DrawerCache.getInstance().getDrawer(drawerKey(nextPass.getSerialNumber(), nextPass.getPassTypeId()));
                    if ((float) dragY > drawer.getY() && (float) dragY < nextDrawer.getY()) {
                        return i;
                    }
                } else {
                    Pass nextPass = this.passes.get(i + 1);
                    PassDrawer nextDrawer = DrawerCache.getInstance().getDrawer(drawerKey(nextPass.getSerialNumber(), nextPass.getPassTypeId()));
                    if ((float) dragY > drawer.getY() && (float) dragY < nextDrawer.getY()) {
                        return i;
                    }
                }
            } else if ((float) dragY >= drawer.getY()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when more than one card in the container carries this group id; onClick uses it to
     * choose between the group dialog and opening one card.
     */
    private boolean hasMultipleInGroup(int groupId) {
        int similarEntryCount = 0;
        for (int i = 0; i < this.container.getChildCount(); i++) {
            if (((Integer) ((PassDrawer) this.container.getChildAt(i)).getTag(R.id.passstack_group_id)).intValue() == groupId) {
                similarEntryCount++;
            }
        }
        return similarEntryCount > 1;
    }

    /**
     * Realm change listener. It rebuilds drawers and views only while refreshOnAttach is set.
     */
    private void onPassesChanged(RealmResults<Pass> realmResults) {
        if (this.refreshOnAttach) {
            createDrawers();
            refreshViews();
        }
    }

    /**
     * Finds the drop index from the card's Y before it moves to snapY, so the target follows one
     * move event behind. When the target changes, the other cards are animated to close the hole
     * left by the dragged card and to open a slot at the target. The dragged card itself is set
     * directly so that it tracks the finger with no delay.
     */
    private void moveDragged(int snapY) {
        int dropIndex = findDropIndex((int) this.draggedDrawer.getY());
        List<Animator> animations = new ArrayList<>();
        if (dropIndex != -1 && this.lastTargetIndex != dropIndex) {
            for (int i = 0; i < this.passes.size(); i++) {
                if (i != this.draggedIndex) {
                    Pass pass = this.passes.get(i);
                    PassDrawer drawer = DrawerCache.getInstance().getDrawer(drawerKey(pass.getSerialNumber(), pass.getPassTypeId()));
                    if (i <= dropIndex) {
                        // Cards at or above the target go back to their resting Y.
                        animations.add(ObjectAnimator.ofFloat(drawer, View.Y, new float[]{drawer.getY(), (float) ((Integer) drawer.getTag(R.id.passstack_y_position)).intValue()}));
                        if (i == dropIndex) draggedDrawer.bringToFront();
                        if (i > this.draggedIndex) {
                            // The first card's gap tag is 0, so when it is the one dragged, the
                            // next card's gap is used as the size of the hole. Example: if B sits
                            // 10dp below A and A is dragged down, the cards after A move up 10dp.
                            if (this.draggedIndex == 0 && container.getChildCount() > 1) {
                                Pass pass2 = this.passes.get(this.draggedIndex + 1);
                                PassDrawer drawer2 = DrawerCache.getInstance().getDrawer(drawerKey(pass2.getSerialNumber(), pass2.getPassTypeId()));
                                animations.add(ObjectAnimator.ofFloat(drawer, View.Y, new float[]{drawer.getY(), (float) (((Integer) drawer.getTag(R.id.passstack_y_position)).intValue() - ((Integer) drawer2.getTag(R.id.passstack_gap)).intValue())}));
                            } else {
                                animations.add(ObjectAnimator.ofFloat(drawer, View.Y, new float[]{drawer.getY(), (float) (((Integer) drawer.getTag(R.id.passstack_y_position)).intValue() - ((Integer) draggedDrawer.getTag(R.id.passstack_gap)).intValue())}));
                            }
                        }
                    } else {
                        // Cards below the target are drawn over the dragged card.
                        drawer.bringToFront();
                        if (i < this.draggedIndex) {
                            // Cards between the target and the card's old slot move down by the
                            // dragged card's gap to make room for it.
                            animations.add(ObjectAnimator.ofFloat(drawer, View.Y, new float[]{drawer.getY(), (float) (((Integer) drawer.getTag(R.id.passstack_y_position)).intValue() + ((Integer) draggedDrawer.getTag(R.id.passstack_gap)).intValue())}));
                        } else {
                            animations.add(ObjectAnimator.ofFloat(drawer, View.Y, new float[]{drawer.getY(), (float) ((Integer) drawer.getTag(R.id.passstack_y_position)).intValue()}));
                        }
                    }
                }
            }
            this.lastTargetIndex = dropIndex;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        set.setDuration(500);
        set.setInterpolator(new DecelerateInterpolator(2.0f));
        set.start();
        // Set with no animation on every move, so the card stays under the finger.
        draggedDrawer.setY((float) snapY);
    }

    /**
     * Queries every Pass, or only those of passStyle, sorted by orderCode after a saved reorder
     * and otherwise by passStyle, then passTypeIdentifier. load() makes the results available
     * before drawers are built. Drawers are made only on the first load, and a change listener is
     * added to the new results.
     */
    public void loadPasses() {
        SharedPreferences sett = PassUtils.getPrefs();
        this.isOrdered = sett.getBoolean("isOrdered", false);
        RealmQuery<Pass> q = Realm.getDefaultInstance().where(Pass.class);
        if (this.passStyle != null) q.equalTo("passStyle", this.passStyle);
        if (this.isOrdered) {
            this.passes = q.sort("orderCode").findAll();
        } else {
            String[] fields = new String[]{"passStyle", "passTypeIdentifier"};
            Sort[] sorts = new Sort[]{Sort.ASCENDING, Sort.ASCENDING};
            this.passes = q.sort(fields, sorts).findAll();
        }
        this.passes.load();
        if (!this.drawersCreated) {
            DrawerCache.getInstance().clearViews();
            createDrawers();
        }
        try {
            final PassStack self1 = this;
            // Changes to the results reach onPassesChanged, which rebuilds only while
            // refreshOnAttach is true.
            this.passes.addChangeListener(results -> {
                self1.onPassesChanged((RealmResults<Pass>) results);
            });
        } catch (Exception e) {
            PassUtils.logError(e);
        }
    }

    /**
     * Returns the stack to its collapsed layout at the saved scroll offset and lets the ScrollView
     * intercept touches again.
     */
    public void resetScroll() {
        setScrollY(savedScrollY);
        this.expandedPosition = -1;
        refreshViews();
        this.interceptTouches = true;
    }

    /**
     * The pass and drawer are read before expandedPosition is cleared, since the index is needed
     * to find them. The drawer is refreshed on the UI thread after the collapse animation ends.
     */
    public void collapseExpanded() {
        if (this.expandedPosition == -1) {
            return;
        } else {
            setScrollY(savedScrollY);
            final Pass pass = this.passes.get(this.expandedPosition);
            final PassDrawer drawer = DrawerCache.getInstance().getDrawer(DrawerCache.passKey(pass.getSerialNumber(), pass.getPassTypeId()));
            this.expandedPosition = -1;
            collapseStack(new ResultCallback<Boolean>() {
                public void onResult(Boolean isAnimationSuccesful) {
                    PassUtils.postOnUi(new Runnable() {
                        public void run() {
                            drawer.refresh();
                        }
                    }, 0);
                }
            });
        }
        // Only reached when a card was open; the early return leaves interception as it was.
        this.interceptTouches = true;
    }

    /**
     * Records a pass event for the selection, then opens the pass without waiting for it.
     */
    public void onPassSelected(String serialNumber, String passTypeIdentifier, boolean animate) {
        PassEvent.insertEventForPass(20, passTypeIdentifier, serialNumber);
        openPass(serialNumber, passTypeIdentifier, animate);
    }

    /**
     * showBackSide is passed on as openPass's animate flag, which decides whether the back side is
     * shown after the expansion.
     */
    public void openPassAnimated(final String serialNumber, final String passTypeIdentifier, final boolean showBackSide, final boolean supportsBack) {
        openPass(serialNumber, passTypeIdentifier, showBackSide);
    }

    /**
     * While any animation or drop holds busyCount above zero, every touch is consumed here and
     * never reaches the stack or its cards. An exception during dispatch is logged, and that touch
     * is consumed as well.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (AppWallet.busyCount <= 0) {
                return super.dispatchTouchEvent(ev);
            }
            return true;
        } catch (Exception e) {
            PassUtils.logError(e);
            return true;
        }
    }

    /**
     * Changing the filter rebuilds the query, the drawers and the views.
     */
    public void setPassStyle(String style) {
        this.passStyle = style;
        reload();
    }

    /**
     * Moves the open card to Y 0 and puts every other card in a strip at the bottom, 4dp apart.
     * The strip starts min(n, 7) × 4dp above the bottom edge, so with more than seven cards the
     * last ones sit below it. Scale and alpha are min(0.9 + ptr/60, 1). Example: 3 cards, index 1
     * open, 4dp = 12px, height 2000 gives Y 1964 at scale 0.917 and Y 1976 at scale 0.933.
     */
    public void expandStack(final ResultCallback<Boolean> callback) {
        savedScrollY = getScrollY();
        // The scroll is moved to 0 so that Y 0 is the top of the visible area.
        setScrollY(0);
        List<Animator> animations = new ArrayList<>();
        int top = Math.min(this.passes.size(), 7) * dpToPx(4);
        for (int i = 0; i < this.passes.size(); i++) {
            Pass pass = this.passes.get(i);
            PassDrawer drawer = DrawerCache.getInstance().getDrawer(drawerKey(pass.getSerialNumber(), pass.getPassTypeId()));
            if (i == this.expandedPosition) {
                animations.add(ObjectAnimator.ofFloat(drawer, View.Y, new float[]{drawer.getY(), 0.0f}));
                // Alpha and scale of the open card animate from 1 to 1, which puts them back to
                // full whatever they were before.
                animations.add(ObjectAnimator.ofFloat(drawer, View.ALPHA, new float[]{1.0f, 1.0f}));
                animations.add(ObjectAnimator.ofFloat(drawer, View.SCALE_X, new float[]{1.0f, 1.0f}));
            } else {
                // With nothing open (expandedPosition -1), every index counts as below it, so ptr
                // is i and the first card gets scale 0.9 at 4dp above the strip start.
                int ptr = (i > this.expandedPosition ? -1 : 0) + (i + 1);
                animations.add(ObjectAnimator.ofFloat(drawer, View.Y, new float[]{drawer.getY(), (float) ((getHeight() - top) + ((i - (i > this.expandedPosition ? 1 : 0)) * dpToPx(4)))}));
                float scale = Math.min(((float) ptr * 0.016666671f) + 0.9f, 1.0f);
                animations.add(ObjectAnimator.ofFloat(drawer, View.SCALE_X, new float[]{1.0f, scale}));
                animations.add(ObjectAnimator.ofFloat(drawer, View.ALPHA, new float[]{1.0f, scale}));
            }
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        set.setDuration(500);
        set.setInterpolator(new DecelerateInterpolator(2.0f));
        set.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                AppWallet.busyCount--;
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        // busyCount is raised just before the start and lowered when the animation ends, before
        // the callback runs.
        AppWallet.busyCount++;
        set.start();
    }

    /**
     * Acts only when the pass has a cached drawer, and it animates only when that drawer is the
     * open card. In that case the card flattens vertically, then shrinks horizontally, and is then
     * removed from the container and the cache before the stack resets. An open group pager dialog
     * is dismissed in any case.
     */
    public void removePass(String serialNumber, String passTypeIdentifier) {
        final String key = DrawerCache.passKey(serialNumber, passTypeIdentifier);
        final PassDrawer drawer = DrawerCache.getInstance().getDrawer(key);
        if (drawer == null) {
            return;
        }
        if (AppWallet.groupPagerDialog != null) {
            AppWallet.groupPagerDialog.dismiss();
            AppWallet.groupPagerDialog = null;
        }
        if (this.expandedPosition == ((Integer) drawer.getTag(R.id.passstack_position_tag)).intValue()) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(drawer, View.SCALE_Y, new float[]{1.0f, 0.005f});
            animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    ObjectAnimator scale = ObjectAnimator.ofFloat(drawer, View.SCALE_X, new float[]{1.0f, 0.0f});
                    scale.addListener(new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animation) {
                        }

                        public void onAnimationRepeat(Animator animation) {
                        }

                        public void onAnimationEnd(Animator animation) {
                            try {
                                int i = container.indexOfChild(drawer);
                                if (i != -1) {
                                    container.removeViewAt(i);
                                }
                                DrawerCache.getInstance().removeDrawer(key);
                                resetScroll();
                            } catch (Exception e) {
                                PassUtils.logError(e);
                            } finally {
                                // busyCount was raised before the first animation and is lowered
                                // here in finally, so touches stay blocked through both animations
                                // and are released even if removal throws.
                                AppWallet.busyCount--;
                            }
                        }

                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    scale.start();
                }

                public void onAnimationCancel(Animator animation) {
                }
            });
            AppWallet.busyCount++;
            animator.start();
        }
    }

    /**
     * Shows the action bar again, since onClick hides it for the group dialog, and animates every
     * card to its resting Y at full alpha and scale over 300ms. On end it clears the selection and
     * runs the callback. It then restores the saved scroll and posts the completion event.
     */
    public void collapseStack(final ResultCallback<Boolean> callback) {
        activity.getSupportActionBar().show();
        List<Animator> animations = new ArrayList<>();
        for (int i = 0; i < this.passes.size(); i++) {
            Pass pass = this.passes.get(i);
            PassDrawer drawer = DrawerCache.getInstance().getDrawer(drawerKey(pass.getSerialNumber(), pass.getPassTypeId()));
            animations.add(ObjectAnimator.ofFloat(drawer, View.Y, new float[]{drawer.getY(), (float) ((Integer) drawer.getTag(R.id.passstack_y_position)).intValue()}));
            animations.add(ObjectAnimator.ofFloat(drawer, View.ALPHA, new float[]{1.0f, 1.0f}));
            animations.add(ObjectAnimator.ofFloat(drawer, View.SCALE_X, new float[]{1.0f, 1.0f}));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        set.setDuration(300);
        set.setInterpolator(new DecelerateInterpolator(2.0f));
        set.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                AppWallet.busyCount--;
                NotificationController.getInstance().clearSelection();
                if (callback != null) {
                    callback.onResult(true);
                }
                setScrollY(savedScrollY);
                EventBus.getDefault().post(new Event("STACK_ANIM_EXPAND_COMPLETE", null));
            }
        });
        AppWallet.busyCount++;
        set.start();
    }

    /**
     * Clears the selection at once rather than waiting for the collapse to end.
     */
    public void collapseAll() {
        NotificationController.getInstance().clearSelection();
        collapseStack(null);
    }

    /**
     * With a multi-card group and nothing open, a tap shows the group pager dialog and pushes all
     * cards into the bottom strip. A single card is opened when nothing is open. Any tap while a
     * card is open collapses it instead. Taps during a refresh are ignored.
     */
    @Override
    public void onClick(View v) {
        if ((v instanceof PassDrawer) && !this.inRefresh) {
            if (hasMultipleInGroup(((Integer) v.getTag(R.id.passstack_group_id)).intValue()) && this.expandedPosition == -1) {
                if (AppWallet.groupPagerDialog == null && AppWallet.mainActivity != null) {
                    try {
                        activity.getSupportActionBar().hide();
                        AppWallet.groupPagerDialog = new GroupPagerDialog();
                        getGroupItems(((Integer) v.getTag(R.id.passstack_group_id)).intValue(), ((PassDrawer) v).serialNumber);
                        AppWallet.groupPagerDialog.setItems(getGroupItems(((Integer) v.getTag(R.id.passstack_group_id)).intValue(), ((PassDrawer) v).serialNumber));
                        AppWallet.groupPagerDialog.setStack(this);
                        AppWallet.groupPagerDialog.show(activity.getSupportFragmentManager(), "GROUP_PAGER");
                        // Posted so that it runs after the dialog show has been queued;
                        // expandedPosition is still -1, so every card goes to the strip.
                        PassUtils.postOnUi(new Runnable() {
                            public void run() {
                                expandStack(null);
                            }
                        }, 0);
                        PassEvent.insertEventForPass(20, ((PassDrawer) v).passTypeIdentifier, ((PassDrawer) v).serialNumber);
                    } catch (Exception e) {
                        // Clearing the field lets a later tap try to open the dialog again.
                        AppWallet.groupPagerDialog = null;
                    }
                }
            } else if (this.expandedPosition == -1) {
                PassDrawer drawer = (PassDrawer) v;
                onPassSelected(drawer.serialNumber, drawer.passTypeIdentifier, false);
            } else {
                collapseExpanded();
                NotificationController.getInstance().cancelNotifications(((PassDrawer) v).serialNumber, ((PassDrawer) v).passTypeIdentifier, 4);
                DrawerCache.getInstance().clearViews();
            }
        }
    }

    /**
     * While a card is dragged or open, the ScrollView does not take the gesture from the cards.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.interceptTouches) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    /**
     * Drawer touch handler using raw screen Y, which does not shift when the dragged card moves.
     * Returning true on down keeps the rest of the gesture coming here, so a tap has to call the
     * click listener itself. A long press starts a drag only on a move event that arrives 600ms or
     * more after the down. Up or cancel ends the drag or counts a tap, then clears the gesture
     * state.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        float y = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second down while a gesture is being tracked is ignored.
                if (this.downRawY != -1) return false;
                this.downRawY = y;
                this.lastRawY = y;
                this.movedDistance = 0;
                // Long press and drag are only possible while the stack is collapsed.
                if (!this.pendingLongPress && !isExpanded()) {
                    this.pendingLongPress = true;
                    this.touchStartTime = Calendar.getInstance().getTimeInMillis();
                    this.touchOffsetY = y - v.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = false;
                if (this.dragging) {
                    endDrag((PassDrawer) v);
                    handled = true;
                } else if (movedDistance < (float)touchSlop) {
                    // A tap needs the finger to end within touchSlop of where it went down.
                    if (Math.abs(y - this.downRawY) < (float) touchSlop) {
                        v.callOnClick();
                        handled = true;
                    }
                }
                this.pendingLongPress = false;
                // -1 marks that no gesture is being tracked, which lets the next down start one.
                this.downRawY = -1;
                this.lastRawY = -1;
                this.movedDistance = 0;
                this.touchOffsetY = 0;
                return handled;
            case MotionEvent.ACTION_MOVE:
                this.movedDistance = Math.abs(y - this.lastRawY);
                if (this.pendingLongPress && !isExpanded()) {
                    long duration = Calendar.getInstance().getTimeInMillis() - this.touchStartTime;
                    if (duration >= 600) {
                        startDrag((PassDrawer) v);
                        this.pendingLongPress = false;
                    }
                }
                if (this.dragging) {
                    // Finger Y minus the grab offset keeps the same point of the card under the
                    // finger; the 16dp matches the lift in startDrag.
                    int snapY = (int) (y - this.touchOffsetY) - PassUtils.dpToPxInt(getContext(), 16);
                    moveDragged(snapY);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * collapseStack and onClick use the activity's action bar, so this has to be called before the
     * stack animates; it also does the first load.
     */
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
        loadPasses();
    }

    public void setInRefresh(boolean inRefresh) {
        this.inRefresh = inRefresh;
    }

    public void refresh() {
        refreshViews();
    }

    public boolean isExpanded() {
        return this.expandedPosition != -1;
    }

    /**
     * Does nothing until passes are loaded. Otherwise it empties the container and adds each
     * cached drawer back after taking it off any old parent. It then lays out the tags, and the
     * cards snap to them unless one is open. The empty-state background is shown only when no pass
     * matches.
     */
    public void refreshViews() {
        if (this.passes == null) {
            return;
        }
        this.container.removeAllViews();
        for (Pass pass : this.passes) {
            String key = drawerKey(pass.getSerialNumber(), pass.getPassTypeId());
            PassDrawer drawer = DrawerCache.getInstance().getDrawer(key);
            if (drawer != null && this.container.indexOfChild(drawer) == -1) {
                PassDrawer draw2 = (PassDrawer) detachView(drawer, 5);
                DrawerCache.getInstance().replaceDrawer(key, draw2);
                this.container.addView(draw2);
            }
        }
        layoutDrawers();
        if (this.expandedPosition == -1) {
            collapseStack(null);
        }
        PassStack v = (PassStack) findViewById(R.id.passStack);
        if (this.passes.size() > 0) {
            v.setBackgroundResource(0);
        } else {
            v.setBackgroundResource(R.drawable.no_cards);
        }
    }

    /**
     * loadPasses builds drawers only the first time, so they are rebuilt here explicitly before
     * the views are refreshed. The stack then ends collapsed at the saved scroll with interception
     * on.
     */
    public void reload() {
        refreshOnAttach = true;
        loadPasses();
        createDrawers();
        refreshViews();
        setScrollY(savedScrollY);
        expandedPosition = -1;
        interceptTouches = true;
    }
}
