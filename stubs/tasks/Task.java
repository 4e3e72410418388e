// Stand-in for com.google.android.gms.tasks.Task (Play services tasks), in the package the app's
// files name ("tasks"). Only the members the app calls, plus what Tasks needs to complete it.
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an asynchronous operation. Listeners run on the main thread, once the task is
 * complete; a listener added after completion is posted to the main thread at once.
 */
public class Task<TResult> {

    private final Object lock = new Object();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    Task() {
    }

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && !canceled && exception == null;
        }
    }

    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    /** The result; throws if the task is not complete yet, or wraps the failure. */
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (canceled) {
                throw new IllegalStateException("Task is canceled");
            }
            if (exception != null) {
                throw new RuntimeException(exception);
            }
            return result;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (isSuccessful()) {
                listener.onSuccess(result);
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenComplete(() -> {
            Exception e = getException();
            if (e != null) {
                listener.onFailure(e);
            }
        });
    }

    public Task<TResult> addOnCanceledListener(final OnCanceledListener listener) {
        return whenComplete(() -> {
            if (isCanceled()) {
                listener.onCanceled();
            }
        });
    }

    void setResult(TResult value) {
        finish(value, null, false);
    }

    void setException(Exception e) {
        finish(null, e, false);
    }

    void cancel() {
        finish(null, null, true);
    }

    private void finish(TResult value, Exception e, boolean cancel) {
        List<Runnable> run;
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = e;
            canceled = cancel;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : run) {
            postToMain(r);
        }
    }

    private Task<TResult> whenComplete(Runnable r) {
        synchronized (lock) {
            if (!complete) {
                waiting.add(r);
                return this;
            }
        }
        postToMain(r);
        return this;
    }

    private static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
