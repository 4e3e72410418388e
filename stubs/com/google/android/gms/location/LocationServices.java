// Stand-in for com.google.android.gms.location.LocationServices (Google Play services, which this
// machine lacks).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry points of the location APIs. */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
