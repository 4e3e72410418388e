package pass;

import io.realm.RealmObject;
import io.realm.q1_2;

import java.time.Instant;

import org.bson.types.ObjectId;

/**
 * Every field is set by the constructor; the object id is a fresh ObjectId string and the
 * timestamp is in epoch seconds.
 */
@SuppressWarnings("WeakerAccess")
public class DeviceRecord extends RealmObject implements q1_2 {

    /**
     * The authToken argument is stored in the authName field, and url goes to endpoint.
     */
    public DeviceRecord(String serialNo, String authToken, byte[] payload, String url, String ourId) {
        a0(ObjectId.get().toHexString());
        i0(Instant.now().getEpochSecond());
        X(serialNo);
        K(authToken);
        // The byte array is stored as given, with no defensive copy made here.
        i(payload);
        b(ourId);
        c(url);
    }
    public String getObjectIdAlias() { return W(); }
    public long getTimestampAlias() { return Y(); }
    public String getSerialNoAlias() { return t(); }
    public String getAuthNameAlias() { return b0(); }
    public byte[] getPayloadAlias() { return s(); }

    private String id;
    long dts;
    String serialNo;
    String authName;
    String serialNumber;
    /**
     * Holds the ourId constructor argument.
     */
    String passTypeIdentifier;
    byte[] payload;

    public DeviceRecord() { }

    @Override
    public void b(String tag) {
        this.passTypeIdentifier = tag;
    }

    @Override
    public String W() {
        return id;
    }

    @Override
    public long Y() {
        return dts;
    }

    @Override
    public String t() {
        return serialNo;
    }

    @Override
    public String b0() {
        return authName;
    }

    @Override
    public void c(String endpoint) {
        this.serialNumber = endpoint;
    }

    @Override
    public String f() {
        return serialNumber;
    }

    @Override
    public String a() {
        return passTypeIdentifier;
    }

    @Override
    public byte[] s() {
        return payload;
    }

    @Override
    public void a0(String objectId) {
        this.id = objectId;
    }

    @Override
    public void i0(long timestamp) {
        this.dts = timestamp;
    }

    @Override
    public void X(String serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    public void K(String authName) {
        this.authName = authName;
    }

    @Override
    public void i(byte[] payload) {
        this.payload = payload;
    }
}
