// Stand-in for com.google.android.gms.tasks.OnFailureListener (Play services tasks), in the
// package the app's files name ("tasks").
package tasks;

/** Called with the exception of a task that failed. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
