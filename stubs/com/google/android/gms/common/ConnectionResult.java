// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, which this
// machine lacks).
package com.google.android.gms.common;

/** Why a GoogleApiClient connection failed (or {@link #SUCCESS}). */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }
}
