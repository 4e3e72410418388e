package com.elsania.wallet.data;

/**
 * One iBeacon region of a stored pass: the pass it belongs to, the region (proximity UUID, minor,
 * major) and the text shown when the beacon is near.
 */
public class Beacon {
    public final String passTypeId;
    public final String serialNumber;
    public final String uuid;
    public final int minor;
    public final int major;
    public final String relevantText;

    /**
     * Minor comes before major, both here and in getKey.
     */
    public Beacon(String passTypeId, String serialNumber, String uuid, int minor, int major, String relevantText) {
        this.passTypeId = passTypeId;
        this.serialNumber = serialNumber;
        this.uuid = uuid;
        this.minor = minor;
        this.major = major;
        this.relevantText = relevantText;
    }

    /**
     * The key in the scanner's form: lower-case UUID, minor and major joined by ':'.
     */
    public String getKey() {
        // Minor comes before major: UUID "AB12-CD34", minor 7 and major 3 give "ab12-cd34:7:3".
        return uuid.toLowerCase() + ":" + minor + ":" + major;
    }

    public boolean matches(String key) {
        // The key must be built the same way, with a lower-case UUID and the same order.
        return getKey().equals(key);
    }
}
