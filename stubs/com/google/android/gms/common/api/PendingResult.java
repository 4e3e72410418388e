// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services, which this
// machine lacks).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is ready (the stand-in's calls finish at once); the callback is posted to the
 * main thread, as Play services delivers it.
 */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }

    /** The result, without waiting. */
    public R await() {
        // No main-thread check here, unlike Play services' await().
        return result;
    }
}
