// Stand-in for com.google.android.gms.common.api.ResultCallback (Google Play services, which this
// machine lacks).
package com.google.android.gms.common.api;

/** Receives the result of a {@link PendingResult}, on the main thread. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
