// Stand-in for com.google.android.gms.common.api.Api (Google Play services, which this machine
// lacks).
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with (e.g. LocationServices.API). */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
