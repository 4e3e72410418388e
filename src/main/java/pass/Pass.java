/*
 * Maps a stored pass to a Realm object keyed by its pass hash, with static helpers that look
 * passes up in the default Realm and read per-location text out of the JSON kept in the locations
 * column. The long constructor writes every column through the realmSet$ overrides. The public
 * getters and setters go through the matching realmGet$/realmSet$ methods, which read and write
 * the fields directly. Two columns carry values other than their names suggest: organizationName
 * holds the manifest hash and relevant holds the sharing-prohibited flag.
 */
package pass;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.pass_PassRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import util.PassUtils;

/**
 * This class represents a Pass stored in Realm.
 * locations holds a JSON array of objects with a 'relevantText' field.
 */
@SuppressWarnings("WeakerAccess")
public class Pass extends RealmObject implements pass_PassRealmProxyInterface {

    /**
     * This finds and returns a single pass by pass type and serial number
     * @param passType      PassTypeId for the pass to find
     * @param serialNo      SerialNo for the pass to find
     */
    static public Pass findBySerialAndPassType(String passType, String serialNo) {
        // Both equalTo conditions must hold; findFirst returns null when no pass matches, so
        // callers must handle null. The parameters come as pass type then serial, while the query
        // checks the serial first.
        return
                Realm.getDefaultInstance()
                        .where(Pass.class)
                        .equalTo("serialNumber", serialNo)
                        .equalTo("passTypeIdentifier", passType)
                        .findFirst();
    }

    /**
     * Parses the locations JSON on every call and returns the relevantText of the entry at index,
     * so index 1 reads the second object. A null pass, unparsable JSON, an index outside the array
     * or an entry without relevantText all raise an exception that is logged, and null is returned
     * instead.
     */
    public static String getRelevantTextAt(Pass pass, int index) {
        String relevantText = null;
        try {
            JSONArray list = new JSONArray(pass.getLocations());
            JSONObject details = list.getJSONObject(index);
            relevantText = details.getString("relevantText");
        }catch (Exception ex) {
            PassUtils.logError(ex);
        }
        return relevantText;
    }

    /**
     * passHash is the primary key, so at most one pass can match; findFirst returns null when none
     * does.
     */
    public static Pass findByPassHash(String hash) {
        return Realm
                .getDefaultInstance()
                .where(Pass.class)
                .equalTo("passHash", hash)
                .findFirst();
    }

    String serialNumber;
    Long passId;
    String passTypeIdentifier;
    /**
     * Realm enforces uniqueness on this column, so two passes with the same hash cannot both be
     * stored.
     */
    @PrimaryKey
    String passHash;
    String passStyle;
    String passUrl;
    String authToken;
    /**
     * A primitive int, so an unset sequence reads as 0, unlike the wrapper-typed columns, which
     * can be null.
     */
    int sequence;
    Date updateDate;
    Integer orderCode;
    /** The hash of the pass's manifest.json, kept under this stored column name. */
    String organizationName;
    String locations;
    Boolean geoFenceEnabled;
    /** The pass.json sharingProhibited flag, kept under this stored column name. */
    Boolean relevant;
    String relevantDate;
    String beacons;

    public Pass() { }
    public Long getPassId() { return realmGet$passId(); }
    /**
     * Returns the boxed Boolean, which is null if the flag was never set, so unboxing it in a
     * condition would throw.
     */
    public Boolean isGeoFenceEnabled() { return realmGet$geoFenceEnabled(); }
    public Date getUpdateDate() { return realmGet$updateDate(); }
    public int getSequence() { return realmGet$sequence(); }
    public String getLocations() { return realmGet$locations(); }
    /**
     * The manifest hash is read from the organizationName column, where the constructor puts it.
     */
    public String getManifestHash() { return realmGet$organizationName(); }
    /**
     * Unboxes the Integer order code, so this throws if it was never set.
     */
    public int getOrderCode() { return realmGet$orderCode(); }
    public String getPassHash() { return realmGet$passHash(); }
    public String getPassStyle() { return realmGet$passStyle(); }
    public String getPassTypeId() { return realmGet$passTypeIdentifier(); }
    public String getRelevantDate() { return realmGet$relevantDate(); }
    public String getSerialNumber() { return realmGet$serialNumber(); }
    public String getPassUrl() { return realmGet$passUrl(); }
    public void setGeoFenceEnabled(Boolean enabled) { realmSet$geoFenceEnabled(enabled); }
    public void setSequence(int value) { realmSet$sequence(value); }
    /**
     * The int is boxed to Integer on the way in, so this setter can never store null.
     */
    public void setOrderCode(int orderCode) { realmSet$orderCode(orderCode); }

    /**
     * Argument order matters; the manifest hash is stored in the organizationName column.
     */
    public Pass(String serialNumber, Long passId, String passTypeId, String hash,
                String passStyle, String passUrl, String authToken,
                int sequence, Date updateDate, Integer orderCode,
                String manifestHash, String locations, Boolean geoFenceEnabled,
                String relevantDate, String beacons,
                Boolean sharingProhibited
                )
    {
        // Arguments are written to the columns in the order of the parameter list; only
        // manifestHash and sharingProhibited land in columns with other names.
        realmSet$serialNumber(serialNumber);
        realmSet$passId(passId);
        realmSet$passTypeIdentifier(passTypeId);
        realmSet$passHash(hash);
        realmSet$passStyle(passStyle);
        realmSet$passUrl(passUrl);
        realmSet$authToken(authToken);
        realmSet$sequence(sequence);
        realmSet$updateDate(updateDate);
        realmSet$orderCode(orderCode);
        realmSet$organizationName(manifestHash);
        realmSet$locations(locations);
        realmSet$geoFenceEnabled(geoFenceEnabled);
        realmSet$relevantDate(relevantDate);
        realmSet$beacons(beacons);
        // sharingProhibited goes into the relevant column, which isSharingProhibited reads back.
        realmSet$relevant(sharingProhibited);
    }

    public String getBeacons() { return realmGet$beacons(); }
    public String getAuthToken() { return realmGet$authToken(); }

    @Override public Boolean realmGet$relevant() { return relevant; }
    @Override public String realmGet$beacons() { return beacons; }
    /**
     * Reads the relevant column, which holds the sharing-prohibited flag; returns null if it was
     * never set.
     */
    public Boolean isSharingProhibited() { return realmGet$relevant(); }
    @Override public void realmSet$beacons(String value) { beacons = value; }
    @Override public String realmGet$serialNumber() { return serialNumber; }
    @Override public void realmSet$serialNumber(String value) { serialNumber = value; }
    @Override public Long realmGet$passId() { return passId; }
    @Override public void realmSet$passId(Long value) { passId = value; }
    @Override public String realmGet$passTypeIdentifier() { return passTypeIdentifier; }
    @Override public void realmSet$passTypeIdentifier(String value) { passTypeIdentifier = value; }
    @Override public String realmGet$passHash() { return passHash; }
    @Override public void realmSet$passHash(String value) { passHash = value; }
    @Override public String realmGet$passStyle() { return passStyle; }
    @Override public void realmSet$passStyle(String value) { passStyle = value; }
    @Override public String realmGet$passUrl() { return passUrl; }
    @Override public void realmSet$passUrl(String url) { passUrl = url; }
    @Override public String realmGet$authToken() { return authToken; }
    @Override public void realmSet$authToken(String auth) { authToken = auth; }
    @Override public int realmGet$sequence() { return sequence; }
    @Override public void realmSet$sequence(int value) { sequence = value; }
    @Override public Date realmGet$updateDate() { return updateDate; }
    @Override public void realmSet$updateDate(Date value) { updateDate = value; }
    @Override public Integer realmGet$orderCode() { return orderCode; }
    @Override public void realmSet$orderCode(Integer value) { orderCode = value; }
    @Override public String realmGet$organizationName() { return organizationName; }
    @Override public void realmSet$organizationName(String value) { organizationName = value; }
    @Override public String realmGet$locations() { return locations; }
    @Override public void realmSet$locations(String value) { locations = value; }
    @Override public Boolean realmGet$geoFenceEnabled() { return geoFenceEnabled; }
    @Override public void realmSet$geoFenceEnabled(Boolean value) { geoFenceEnabled = value; }
    @Override public String realmGet$relevantDate() { return relevantDate; }
    @Override public void realmSet$relevantDate(String value) { relevantDate = value; }
    @Override public void realmSet$relevant(Boolean value) { relevant = value; }
}
