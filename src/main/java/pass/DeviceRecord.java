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
        a0(ObjectId.f().t());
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

    private String objectId;
    long timestamp;
    String serialNo;
    String authName;
    String endpoint;
    /**
     * Holds the ourId constructor argument.
     */
    String tag;
    byte[] payload;

    public DeviceRecord() { }

    @Override
    public void b(String tag) {
        this.tag = tag;
    }

    @Override
    public String W() {
        return objectId;
    }

    @Override
    public long Y() {
        return timestamp;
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
        this.endpoint = endpoint;
    }

    @Override
    public String f() {
        return endpoint;
    }

    @Override
    public String a() {
        return tag;
    }

    @Override
    public byte[] s() {
        return payload;
    }

    @Override
    public void a0(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void i0(long timestamp) {
        this.timestamp = timestamp;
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
