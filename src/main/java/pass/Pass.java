package pass;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.s1_2;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import util.PassUtils;

/**
 * This class represents a Pass stored in Realm.
 * relevantData holds a JSON array of objects with a 'relevantText' field.
 */
@SuppressWarnings("WeakerAccess")
public class Pass extends RealmObject implements s1_2 {

    /**
     * This finds and returns a single pass by pass type and serial number
     * @param passType      PassTypeId for the pass to find
     * @param serialNo      SerialNo for the pass to find
     */
    static public Pass findBySerialAndPassType(String passType, String serialNo) {
        // Returns null when no pass matches both serial number and pass type; the Realm instance
        // opened here is left open.
        return
                Realm.getDefaultInstance()
                        .where(Pass.class)
                        .equalTo("serialNumber", serialNo)
                        .equalTo("passTypeIdentifier", passType)
                        .findFirst();
    }

    /**
     * Returns null on any failure: null or bad JSON, index out of range, or a missing relevantText
     * key, each logged.
     */
    public static String getRelevantTextAt(Pass pass, int index) {
        String relevantText = null;
        try {
            JSONArray list = new JSONArray(pass.getRelevantDataAlias());
            JSONObject details = list.getJSONObject(index);
            relevantText = details.getString("relevantText");
        }catch (Exception ex) {
            PassUtils.logError(ex);
        }
        return relevantText;
    }

    /**
     * Returns null when no pass has this hash; the first match wins if hashes repeat.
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
    @PrimaryKey
    String passHash;
    String passStyle;
    String passUrl;
    String authToken;
    int sequence;
    Date updateDate;
    Integer orderCode;
    String organizationName;
    String locations;
    Boolean geoFenceEnabled;
    Boolean relevant;
    String relevantDate;
    String beacons;

    public Pass() { }
    public Long getPassIdAlias() { return w(); }
    public Boolean isVoidedAlias() { return n0(); }
    public Date getUpdateDateAlias() { return y(); }
    public int getSequenceAlias() { return l(); }
    public String getRelevantDataAlias() { return p0(); }
    public String getOrganizationNameAlias() { return u(); }
    /**
     * Unboxes the Integer version, so this throws if version was never set.
     */
    public int getVersionAlias() { return q(); }
    public String getPassHashAlias() { return m(); }
    public String getWebServiceUrlAlias() { return E(); }
    public String getSerialNumberAlias() { return a(); }
    public String getDescriptionAlias() { return c0(); }
    public String getPassTypeIdentifierAlias() { return f(); }
    public String getPassUrlAlias() { return O(); }
    public void setVoidedAlias(Boolean voided) { C(voided); }
    public void setSequenceAlias(int value) { F(value); }
    public void setVersionAlias(int version) { f0(version); }

    /**
     * Argument order matters; name is stored as organizationName and type in the serialNumber column.
     */
    public Pass(String type, Long passId, String serial, String hash,
                String webService, String passUrl, String authToken,
                int sequence, Date updateDate, Integer version,
                String name, String relevantData, Boolean isVoided,
                String description, String logoText,
                Boolean relevant
                )
    {
        c(type);
        h(passId);
        b(serial);
        d0(hash);
        Q(webService);
        j0(passUrl);
        m0(authToken);
        F(sequence);
        I(updateDate);
        f0(version);
        Z(name);
        U(relevantData);
        C(isVoided);
        j(description);
        T(logoText);
        q0(relevant);
    }

    public String getLogoTextAlias() { return L(); }
    public String getAuthTokenAlias() { return k(); }

    /**
     * Column-named reads (WalletService): the pass type and serial as PassKit names them, the
     * relevant date string, and the beacons and locations JSON arrays.
     */
    public String getPassTypeId() { return a(); }
    public String getSerialNumber() { return f(); }
    public String getRelevantDate() { return c0(); }
    public String getBeacons() { return L(); }
    public String getLocations() { return p0(); }

    @Override public Boolean z() { return relevant; }
    @Override public String L() { return beacons; }
    public Boolean getRelevant() { return z(); }
    @Override public void T(String value) { beacons = value; }
    @Override public String f() { return serialNumber; }
    @Override public void c(String value) { serialNumber = value; }
    @Override public Long w() { return passId; }
    @Override public void h(Long value) { passId = value; }
    @Override public String a() { return passTypeIdentifier; }
    @Override public void b(String value) { passTypeIdentifier = value; }
    @Override public String m() { return passHash; }
    @Override public void d0(String value) { passHash = value; }
    @Override public String E() { return passStyle; }
    @Override public void Q(String value) { passStyle = value; }
    @Override public String O() { return passUrl; }
    @Override public void j0(String url) { passUrl = url; }
    @Override public String k() { return authToken; }
    @Override public void m0(String auth) { authToken = auth; }
    @Override public int l() { return sequence; }
    @Override public void F(int value) { sequence = value; }
    @Override public Date y() { return updateDate; }
    @Override public void I(Date value) { updateDate = value; }
    @Override public Integer q() { return orderCode; }
    @Override public void f0(Integer value) { orderCode = value; }
    @Override public String u() { return organizationName; }
    @Override public void Z(String value) { organizationName = value; }
    @Override public String p0() { return locations; }
    @Override public void U(String relData) { locations = relData; }
    @Override public Boolean n0() { return geoFenceEnabled; }
    @Override public void C(Boolean isVoided) { geoFenceEnabled = isVoided; }
    @Override public String c0() { return relevantDate; }
    @Override public void j(String value) { relevantDate = value; }
    @Override public void q0(Boolean value) { relevant = value; }
}
