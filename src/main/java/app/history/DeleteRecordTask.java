/*
 * Runs on a worker thread to delete one DeviceRecord by id from the default Realm inside a
 * transaction. It then posts a RemoveItemTask to the UI thread, which drops the row at the stored
 * position from the adapter's list.
 */
package app.history;

import io.realm.Realm;

import pass.DeviceRecord;
import util.PassUtils;

class DeleteRecordTask implements Runnable
{
    final HistoryAdapter adapter;
    final String id;
    final int position;
    
    DeleteRecordTask(HistoryAdapter adapter, String id, int position)
    {
        this.adapter = adapter;
        this.id = id;
        this.position = position;
    }
    
    private static void deleteRecord(String id, Realm realm)
    {
        DeviceRecord record = realm.where(DeviceRecord.class).equalTo("id", id).findFirst();
        record.deleteFromRealm();
    }

    @Override
    public void run()
    {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realm1 -> deleteRecord(id, realm1));
        // The Realm instance was opened on this thread, so it is closed here before control passes
        // to the UI thread.
        realm.close();
        PassUtils.postOnUi(new RemoveItemTask(this), 0);
    }
}
