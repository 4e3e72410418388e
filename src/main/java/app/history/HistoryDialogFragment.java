/*
 * Shows a full-screen dialog listing stored DeviceRecords, filtered to one pass when setFilter has
 * supplied both the serial number and the pass type identifier. Records are read and copied out of
 * Realm on a background thread, and the adapter is then attached on the UI thread. Swiping a row
 * left deletes it and offers a Snackbar undo that reinserts the same object at the same position.
 * setFilter has to be called before the view is created, because onCreateView reads both filter
 * fields.
 */
package app.history;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elsania.wallet.R;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import pass.DeviceRecord;
import pass.PassEvent;
import util.PassUtils;

import java.util.ArrayList;

public class HistoryDialogFragment extends DialogFragment
{
    RecyclerView recyclerView;
    HistoryAdapter adapter;
    ArrayList<DeviceRecord> items;
    CoordinatorLayout coordinatorLayout;
    Button closeButton;
    String serialNumber;
    String passTypeIdentifier;

    /**
     * This runs before any items load, so swipes only become possible once the adapter has rows.
     */
    private void setupSwipeToDelete() {

        SwipeDeleteCallback callback = new SwipeDeleteCallback(getContext())
        {
            private void undoDelete(DeviceRecord item, int position, View view)
            {
                adapter.restoreItem(item, position);
                recyclerView.scrollToPosition(position);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
            {
                int position = viewHolder.getAdapterPosition();
                // The record is captured before deleteAt so that the undo action still holds it
                // after the row is removed from the list.
                DeviceRecord item = adapter.getItems().get(position);
                adapter.deleteAt(position);
                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.strUndoText, Snackbar.LENGTH_LONG);
        
                // Undo reuses the position captured at swipe time. It inserts into Realm through
                // restoreItem and scrolls so that the restored row is visible.
                snackbar.setAction(R.string.strUndo, view -> undoDelete(item, position, view));
        
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    private void setupAdapter()
    {
        adapter = new HistoryAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    private void loadItems(String serialNumber, String passTypeIdentifier)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery query = realm.where(DeviceRecord.class);

        // If either value is null, no filter is applied and every stored record is listed.
        if (serialNumber != null && passTypeIdentifier != null)
            query.equalTo("serialNumber", serialNumber)
                 .equalTo("passTypeIdentifier", passTypeIdentifier);

        // The query results are sorted by the dts field in descending order. They are copied into
        // detached objects so they stay usable after the Realm instance is closed on the next
        // line.
        items =(ArrayList<DeviceRecord>) realm.copyFromRealm(query.sort("dts", Sort.DESCENDING).findAll());
        realm.close();
        // The adapter is created and attached on the UI thread, because views may only be touched
        // there.
        PassUtils.postOnUi(() -> setupAdapter(), 0);
    }

    private void loadItemsAsync(String serialNumber, String passTypeIdentifier)
    {
        new Thread(() -> this.loadItems(serialNumber, passTypeIdentifier)).start();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            try {
                // Setting the window size at this point, after super.onStart, makes the dialog
                // fill the screen. Any failure is logged instead of stopping the dialog from
                // showing.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
            } catch (Exception e) {
                PassUtils.logError(e);
            }
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        try
        {
            // This assigns the DialogAnimation style to the window's enter and exit animations.
            // Errors are only logged.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        catch (Exception e)
        {
            PassUtils.logError(e);
        }
    }
    
    public void setFilter(String serialNumber, String passTypeIdentifier)
    {
        this.serialNumber = serialNumber;
        this.passTypeIdentifier = passTypeIdentifier;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_history_activity, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        closeButton = (Button) view.findViewById(R.id.historyCloseButton);
        
        closeButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override public void onClick(View v)
            {
                // Records a pass event with code 22 for the filtered pass before the dialog is
                // dismissed.
                PassEvent.insertEventForPass(22, passTypeIdentifier, serialNumber);
                if (getDialog() != null)
                    getDialog().dismiss();
            }
        });
        
        setupSwipeToDelete();
        loadItemsAsync(serialNumber, passTypeIdentifier);
        return view;
    }
}
