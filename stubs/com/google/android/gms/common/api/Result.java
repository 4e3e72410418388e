// Stand-in for com.google.android.gms.common.api.Result (Google Play services, which this machine
// lacks).
package com.google.android.gms.common.api;

/** The outcome of a Play services call. */
public interface Result {
    Status getStatus();
}
