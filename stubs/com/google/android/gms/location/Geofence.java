// Stand-in for com.google.android.gms.location.Geofence (Google Play services, which this machine
// lacks).
package com.google.android.gms.location;

/** A circular region to watch, named by its request id. */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    long getExpirationTime();

    int getNotificationResponsiveness();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean hasRegion;
        private long expiration = Long.MIN_VALUE;
        private int responsiveness;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.hasRegion = true;
            return this;
        }

        /** Milliseconds from now, or NEVER_EXPIRE. */
        public Builder setExpirationDuration(long durationMillis) {
            this.expiration = durationMillis < 0 ? NEVER_EXPIRE
                    : System.currentTimeMillis() + durationMillis;
            return this;
        }

        public Builder setNotificationResponsiveness(int millis) {
            this.responsiveness = millis;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            // Unlike the Play services builder, there is no setLoiteringDelay and no check for one
            // here; the library's build() refuses a transition type that includes
            // GEOFENCE_TRANSITION_DWELL unless a non-negative loitering delay was set.
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if (!hasRegion) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (expiration == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            return new Region(requestId, transitionTypes, latitude, longitude, radius, expiration,
                    responsiveness);
        }
    }

    /** The built geofence. */
    final class Region implements Geofence {
        private final String requestId;
        private final int transitionTypes;
        private final double latitude;
        private final double longitude;
        private final float radius;
        private final long expirationTime;
        private final int responsiveness;

        Region(String requestId, int transitionTypes, double latitude, double longitude,
                float radius, long expirationTime, int responsiveness) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expirationTime = expirationTime;
            this.responsiveness = responsiveness;
        }

        @Override public String getRequestId() { return requestId; }
        @Override public double getLatitude() { return latitude; }
        @Override public double getLongitude() { return longitude; }
        @Override public float getRadius() { return radius; }
        @Override public int getTransitionTypes() { return transitionTypes; }
        @Override public long getExpirationTime() { return expirationTime; }
        @Override public int getNotificationResponsiveness() { return responsiveness; }

        @Override
        public String toString() {
            return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                    + " transitions=" + transitionTypes + "]";
        }
    }
}
