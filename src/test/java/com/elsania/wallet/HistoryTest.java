/*
 * Checks the push-history dialog of a pass. Two passes get update notifications through
 * NotificationsTest helpers, the first pass's history dialog is opened from the menu, and its rows
 * are read from the RecyclerView. A left swipe built from raw touch events removes the newest
 * record from both the list and the database. The Snackbar's undo puts it back, while the other
 * pass's record stays as it was.
 */
package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsania.wallet.Views.PassStack.PassStack;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.history.HistoryDialogFragment;
import io.realm.Realm;
import pass.DeviceRecord;
import pass.PassParser;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    static final String TYPE = NotificationsTest.TYPE;

    @Before
    public void freshProcess() throws Exception {
        // Runs NotificationsTest's own @Before step on a new instance, so both test classes start
        // from the same setup.
        new NotificationsTest().freshProcess();
    }

    static long records(String serial) {
        // Opens and closes its own Realm instance on the calling thread, so no instance is left
        // open between polls.
        Realm realm = Realm.getDefaultInstance();
        long n = realm.where(DeviceRecord.class).equalTo("serialNumber", serial).count();
        realm.close();
        return n;
    }

    static String body(RecyclerView list, int position) {
        // Looks the row up by adapter position through the layout manager, which only finds rows
        // that are laid out.
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.expandable_text)).getText().toString();
    }

    @Test
    public void historyListsRecordsOfSelectedPassSwipeDeletesUndoRestores() throws Exception {
        MainActivity main = AppLauncher.startMain();
        PassParser pass = NotificationsTest.save(PassFiles.passJson("coupon", TYPE, "H1"));
        PassParser other = NotificationsTest.save(PassFiles.passJson("coupon", TYPE, "H2"));
        NotificationsTest.notify(pass, "H1", "secondaryFields", "Older");
        NotificationsTest.notify(other, "H2", "secondaryFields", "Other pass");
        Thread.sleep(1100); // records are stamped in seconds
        // The newer record on H1 lands at least a second later, so the list shows it above Older.
        NotificationsTest.notify(pass, "H1", "auxiliaryFields", "Newer");

        ((PassStack) main.findViewById(R.id.passStack)).openPassAnimated("H1", TYPE, false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(main).clickMenuItem(R.id.hasPushMessages);
        shadowOf(Looper.getMainLooper()).idle();
        HistoryDialogFragment history = (HistoryDialogFragment) main.getSupportFragmentManager().findFragmentByTag("PUSH_HISTORY");
        RecyclerView list = history.getDialog().findViewById(R.id.recyclerView);
        // The list fills in asynchronously, so the test waits for an adapter and two laid-out
        // rows. H2's record is not among them.
        NotificationsTest.await(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("Newer", body(list, 0));
        assertEquals("Older", body(list, 1));

        // Swipe the first row to the left, past the threshold.
        View row = list.getChildAt(0);
        // The gesture starts 5 px inside the right edge at the row's vertical middle and moves
        // left by a tenth of the width every 10 ms. With a width of 1000, x runs 995, 895 and so
        // on down to -5, and the up event lands at 0.
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, row.getWidth() - 5 - i * row.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        // Both the adapter and the database must drop to one H1 record.
        NotificationsTest.await(() -> list.getAdapter().getItemCount() == 1 && records("H1") == 1);
        assertEquals("Older", body(list, 0));

        // The Snackbar's undo puts the record back.
        history.getDialog().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Undo must restore both the list entry and the stored record.
        NotificationsTest.await(() -> list.getAdapter().getItemCount() == 2 && records("H1") == 2);
        // The laid-out child count is awaited apart from the item count, so that body can find
        // position 0 on screen.
        NotificationsTest.await(() -> list.getChildCount() == 2);
        assertEquals("Newer", body(list, 0));
        // The other pass's record is untouched by the swipe and the undo.
        assertEquals(1, records("H2"));
    }
}
