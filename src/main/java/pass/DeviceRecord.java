/*
 * Builds and persists a Realm record for a notification: the constructor stamps a fresh hex id and
 * the current epoch-second time, then stores the title, body, payload bytes, serial number and
 * pass type id. The title and body live in columns named serialNo and authName. The getters read
 * them back through the realmGet$ overrides, each of which simply returns its field.
 */
package pass;

import io.realm.RealmObject;
import io.realm.pass_DeviceRecordRealmProxyInterface;

import java.time.Instant;

import org.bson.types.ObjectId;

@SuppressWarnings("WeakerAccess")
public class DeviceRecord extends RealmObject implements pass_DeviceRecordRealmProxyInterface {

    /**
     * The title is stored in the serialNo column and the body in authName; the payload is the
     * notification's icon as PNG bytes.
     */
    public DeviceRecord(String title, String body, byte[] payload, String serialNumber, String passTypeIdentifier) {
        // ObjectId.get() creates a new BSON object id, so each record constructed here gets its
        // own 24-character hex string as its id.
        realmSet$id(ObjectId.get().toHexString());
        // Whole seconds since the epoch, not milliseconds; getTimestamp returns this value
        // unchanged.
        realmSet$dts(Instant.now().getEpochSecond());
        realmSet$serialNo(title);
        realmSet$authName(body);
        realmSet$payload(payload);
        realmSet$passTypeIdentifier(passTypeIdentifier);
        realmSet$serialNumber(serialNumber);
    }
    public String getId() { return realmGet$id(); }
    public long getTimestamp() { return realmGet$dts(); }
    public String getTitle() { return realmGet$serialNo(); }
    public String getBody() { return realmGet$authName(); }
    public byte[] getPayload() { return realmGet$payload(); }

    private String id;
    long dts;
    String serialNo;
    String authName;
    String serialNumber;
    String passTypeIdentifier;
    byte[] payload;

    /**
     * Realm requires a no-argument constructor to create instances itself; it sets nothing, so the
     * strings and payload stay null and dts stays 0.
     */
    public DeviceRecord() { }

    @Override
    public void realmSet$passTypeIdentifier(String value) {
        this.passTypeIdentifier = value;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public long realmGet$dts() {
        return dts;
    }

    @Override
    public String realmGet$serialNo() {
        return serialNo;
    }

    @Override
    public String realmGet$authName() {
        return authName;
    }

    @Override
    public void realmSet$serialNumber(String value) {
        this.serialNumber = value;
    }

    @Override
    public String realmGet$serialNumber() {
        return serialNumber;
    }

    @Override
    public String realmGet$passTypeIdentifier() {
        return passTypeIdentifier;
    }

    @Override
    public byte[] realmGet$payload() {
        return payload;
    }

    @Override
    public void realmSet$id(String objectId) {
        this.id = objectId;
    }

    @Override
    public void realmSet$dts(long timestamp) {
        this.dts = timestamp;
    }

    @Override
    public void realmSet$serialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    public void realmSet$authName(String authName) {
        this.authName = authName;
    }

    @Override
    public void realmSet$payload(byte[] payload) {
        this.payload = payload;
    }
}
