package com.elsania.wallet.GeoFencing;

import com.google.android.gms.location.Geofence;
import util.PassUtils;

import java.io.Serializable;

public class PassGeofence implements Serializable {

    private String hash;
    private String passTypeID;
    private String serialNumber;
    private String message;

    private double latitude;
    private double longitude;

    private int transitionType;
    private float radius;

    public PassGeofence(String hash, double latitude, double longitude, float radius, int transitionType, String message, String serialNumber, String passTypeID) {
        this.hash = hash;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionType = transitionType;
        this.message = message;
        this.serialNumber = serialNumber;
        this.passTypeID = passTypeID;
    }

    public String getPrefixedHash() {
        // Fields are joined using Java's default string conversion, so latitude 52.5 contributes
        // "52.5". serialNumber and passTypeID are left out, so changing only those keeps the same
        // result.
        return "+" + PassUtils.sha256Hex(hash + latitude + longitude + radius + transitionType + message);
    }

    /**
     * The request id is the plain hash, without the "+" prefix. Responsiveness is in milliseconds,
     * allowing notifications to be delayed by about 10 seconds.
     */
    public Geofence toGoogleGeofence() {
        //Build a Google Geofence object.
        Geofence.Builder builder = new Geofence.Builder();

        //Use the hash as the request id.
        builder.setRequestId(this.hash);

        //Set the transition type.
        builder.setTransitionTypes(this.transitionType);

        //Set the circular region around the pass location.
        builder.setCircularRegion(this.latitude, this.longitude, this.radius);

        //Set the expiration duration of the geofence. This geofence has no expiry.
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);

        //Set the transition notification responsiveness.
        builder.setNotificationResponsiveness(10000);

        return builder.build();
    }
}
