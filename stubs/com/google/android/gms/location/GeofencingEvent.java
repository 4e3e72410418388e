// Stand-in for com.google.android.gms.location.GeofencingEvent (Google Play services, which this
// machine lacks).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A geofence transition, read from the intent that the geofence's PendingIntent delivered.
 * The intent's extras:
 * <ul>
 *   <li>{@link #EXTRA_TRANSITION} "geofence_transition" (int): Geofence.GEOFENCE_TRANSITION_ENTER 1,
 *   _EXIT 2, _DWELL 4;</li>
 *   <li>{@link #EXTRA_REQUEST_IDS} "geofence_request_ids" (String[]): the triggering geofences'
 *   request ids;</li>
 *   <li>{@link #EXTRA_ERROR_CODE} "geofence_error_code" (int, optional): a failure instead of a
 *   transition (e.g. 1000 GEOFENCE_NOT_AVAILABLE); absent or -1 means no error.</li>
 * </ul>
 * {@link GeofencingApi#transitionIntent} builds these extras and
 * {@link GeofencingApi#sendTransition} delivers them through the registered PendingIntent.
 */
public class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "geofence_transition";
    public static final String EXTRA_REQUEST_IDS = "geofence_request_ids";
    public static final String EXTRA_ERROR_CODE = "geofence_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggering) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggering = triggering;
    }

    /** The event in the intent, or null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        List<Geofence> geofences = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                // The registered geofence when there is one; else one that carries just the id.
                Geofence g = GeofencingApi.findGeofence(id);
                if (g == null) {
                    g = new Geofence.Region(id, transition > 0 ? transition : 0, 0, 0, 0,
                            Geofence.NEVER_EXPIRE, 0);
                }
                geofences.add(g);
            }
        }
        return new GeofencingEvent(errorCode, transition, Collections.unmodifiableList(geofences));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
