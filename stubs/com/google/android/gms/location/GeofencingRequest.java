// Stand-in for com.google.android.gms.location.GeofencingRequest (Google Play services, which this
// machine lacks).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Geofences to add. The stand-in knows no device position, so the initial trigger (the transition
 * reported at once for geofences the device is in) is accepted and not acted on.
 */
public final class GeofencingRequest {

    /**
     * Only the enter trigger is defined here; Play services also has INITIAL_TRIGGER_EXIT 2 and
     * INITIAL_TRIGGER_DWELL 4.
     */
    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = Collections.unmodifiableList(new ArrayList<>(geofences));
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder addGeofence(Geofence geofence) {
            if (geofence == null) {
                throw new IllegalArgumentException("geofence can't be null.");
            }
            geofences.add(geofence);
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            if (geofences != null) {
                for (Geofence g : geofences) {
                    if (g != null) {
                        addGeofence(g);
                    }
                }
            }
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(geofences);
        }
    }
}
