/*
 * Binds a list of detached DeviceRecord copies to history rows showing a title, a formatted time,
 * an image and an HTML body. Changes go to two places: the database is updated on a new background
 * thread, and the in-memory list is updated only on the UI thread with a matching notify call. As
 * a result, the list and the stored records change at separate moments.
 */
package app.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.elsania.wallet.R;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import pass.DeviceRecord;
import util.DateUtils;
import util.PassUtils;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>
{
    /**
     * This is the same list object handed in by the caller and returned by getItems. It is mutated
     * directly by restoreItem and by RemoveItemTask.
     */
    final ArrayList<DeviceRecord> items;

    public HistoryAdapter(ArrayList<DeviceRecord> items)
    {
        this.items = items;
    }

    public void deleteAt(int position)
    {
        // The id is read on the calling thread. The row itself is removed later, when
        // DeleteRecordTask posts back to the UI thread.
        String id = items.get(position).getId();
        new Thread(new DeleteRecordTask(this, id, position)).start();
    }

    public void restoreItem(DeviceRecord item, int position)
    {
        // The database insert runs on its own thread while the list insert below is posted to the
        // UI thread. Nothing orders the two against each other.
        new Thread(new Runnable() 
        {
            private void insertRecord(DeviceRecord record, Realm realm)
            {
                realm.copyToRealm(record);
            }
            @Override
            public void run()
            {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(realm1 -> insertRecord(item, realm1));
                realm.close();
            }
        })
        .start();
        PassUtils.postOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                items.add(position, item);
                notifyItemInserted(position);
            }
        }, 0);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public ArrayList<DeviceRecord> getItems()
    {
        return items;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position)
    {
        DeviceRecord item = items.get(position);
        holder.titleView.setText(item.getTitle());

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy 'at' HH:mm:ss");
        // The stored timestamp is multiplied by 1000, treating it as seconds converted to
        // milliseconds; for example, 5 becomes 5000 ms. A new formatter is built on every bind.
        holder.dateView.setText(sdf.format(item.getTimestamp() * 1000L));
        
        // The payload bytes are decoded into a bitmap again on every bind, with no caching.
        Bitmap bitmap = BitmapFactory.decodeByteArray(item.getPayload(), 0, item.getPayload().length);
        holder.iconView.setImageBitmap(bitmap);
        holder.bodyView.setText(DateUtils.fromHtml(item.getBody()));
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.cardview_row, parent, false);

        return new HistoryViewHolder(view);
    }

    /**
     * Looks up the four views of cardview_row once per holder, so binding does not repeat
     * findViewById.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView titleView;
        private final TextView dateView;
        private final ImageView iconView;
        private final ExpandableTextView bodyView;

        public HistoryViewHolder(View itemView)
        {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.RnotificationTitle);
        dateView = (TextView) itemView.findViewById(R.id.RnotificationDate);
        iconView = (ImageView) itemView.findViewById(R.id.RnotificationIconImage);
        bodyView = (ExpandableTextView) itemView.findViewById(R.id.expand_text_view);
        }
    }
}
