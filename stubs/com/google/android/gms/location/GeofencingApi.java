// Stand-in for com.google.android.gms.location.GeofencingApi (Google Play services, which this
// machine lacks), reached as LocationServices.GeofencingApi.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds and removes geofences. There is no location provider: the registered geofences are kept in
 * a static registry (by request id, with the PendingIntent to fire) that a test reads with
 * {@link #getRegisteredGeofences()} / {@link #findGeofence(String)} and fires with
 * {@link #sendTransition(Context, int, String...)}. The initial trigger is recorded but never
 * fires by itself.
 */
public class GeofencingApi {

    private static final class Entry {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Entry(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    private static final Map<String, Entry> registry = new LinkedHashMap<>();

    GeofencingApi() {
    }

    /** Registers the request's geofences; one with a request id already registered replaces it. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        checkConnected(client);
        synchronized (registry) {
            for (Geofence g : request.getGeofences()) {
                // Expiration is never enforced here; Play services drops a geofence once it
                // expires.
                registry.put(g.getRequestId(), new Entry(g, pendingIntent));
            }
        }
        // Always a success status here; Play services can answer with an error, for example with
        // location off or over 100 geofences registered.
        return new PendingResult<>(new Status(0));
    }

    /** Removes every geofence registered with this PendingIntent. */
    public PendingResult<Status> removeGeofences(GoogleApiClient client,
            PendingIntent pendingIntent) {
        checkConnected(client);
        synchronized (registry) {
            registry.values().removeIf(e -> e.pendingIntent.equals(pendingIntent));
        }
        return new PendingResult<>(new Status(0));
    }

    /** Removes the geofences with these request ids. */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        checkConnected(client);
        synchronized (registry) {
            for (String id : requestIds) {
                registry.remove(id);
            }
        }
        return new PendingResult<>(new Status(0));
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    // ---- stand-in registry, for tests ----

    /** The registered geofences, in registration order. */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (registry) {
            List<Geofence> list = new ArrayList<>();
            for (Entry e : registry.values()) {
                list.add(e.geofence);
            }
            return list;
        }
    }

    /** The registered geofence with this request id, or null. */
    public static Geofence findGeofence(String requestId) {
        synchronized (registry) {
            Entry e = registry.get(requestId);
            return e == null ? null : e.geofence;
        }
    }

    /** The PendingIntent the geofence with this request id fires, or null. */
    public static PendingIntent getPendingIntent(String requestId) {
        synchronized (registry) {
            Entry e = registry.get(requestId);
            return e == null ? null : e.pendingIntent;
        }
    }

    /** Forgets every geofence (between tests). */
    public static void clearRegistry() {
        synchronized (registry) {
            registry.clear();
        }
    }

    /** The fill-in extras of a transition, as {@link GeofencingEvent#fromIntent} reads them. */
    public static Intent transitionIntent(int transition, String... requestIds) {
        return new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds);
    }

    /**
     * Fires a transition of registered geofences, as Play services would: sends each geofence's
     * PendingIntent with the transition extras (one send per PendingIntent, naming its geofences).
     *
     * @throws IllegalArgumentException if a request id is not registered
     */
    public static void sendTransition(Context context, int transition, String... requestIds)
            throws PendingIntent.CanceledException {
        Map<PendingIntent, List<String>> byIntent = new LinkedHashMap<>();
        for (String id : requestIds) {
            PendingIntent pi = getPendingIntent(id);
            if (pi == null) {
                throw new IllegalArgumentException("No geofence registered with id " + id);
            }
            byIntent.computeIfAbsent(pi, k -> new ArrayList<>()).add(id);
        }
        for (Map.Entry<PendingIntent, List<String>> e : byIntent.entrySet()) {
            String[] ids = e.getValue().toArray(new String[0]);
            e.getKey().send(context, 0, transitionIntent(transition, ids));
        }
    }
}
