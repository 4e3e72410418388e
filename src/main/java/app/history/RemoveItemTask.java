package app.history;

/**
 * Runs on the UI thread after a delete, removing the row at the task's stored position and
 * notifying the adapter of the removal.
 */
class RemoveItemTask implements Runnable
{
    final DeleteRecordTask deleteTask;
    RemoveItemTask(DeleteRecordTask deleteTask)
    {
        this.deleteTask = deleteTask;
    }
    
    @Override
    public void run()
    {
        deleteTask.adapter.items.remove(deleteTask.position); 
        deleteTask.adapter.notifyItemRemoved(deleteTask.position);
    }
}
