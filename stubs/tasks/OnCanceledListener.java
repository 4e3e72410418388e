// Stand-in for com.google.android.gms.tasks.OnCanceledListener (Play services tasks), in the
// package the app's files name ("tasks").
package tasks;

/** Called when a task was canceled. */
public interface OnCanceledListener {
    void onCanceled();
}
