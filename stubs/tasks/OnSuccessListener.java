// Stand-in for com.google.android.gms.tasks.OnSuccessListener (Play services tasks), in the
// package the app's files name ("tasks").
package tasks;

/** Called with the result of a task that finished successfully. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
