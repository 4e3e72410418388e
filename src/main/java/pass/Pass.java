package pass;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.s1_2;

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
                Realm.W()
                        .f0(Pass.class)
                        .g("serialNumber", serialNo)
                        .g("passTypeIdentifier", passType)
                        .j();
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
                .W()
                .f0(Pass.class)
                .g("passHash", hash)
                .j();
    }

    String passTypeIdentifier;
    Long passId;
    String serialNumber;
    String passHash;
    String webServiceUrlValue;
    String passUrl;
    String authToken;
    int sequence;
    Date updateDate;
    Integer version;
    String organizationName;
    String relevantData;
    Boolean voided;
    Boolean relevant;
    String description;
    String logoText;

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
     * Argument order matters; name is stored as organizationName and type as passTypeIdentifier.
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

    @Override public Boolean z() { return relevant; }
    @Override public String L() { return logoText; }
    public Boolean getRelevant() { return z(); }
    @Override public void T(String value) { logoText = value; }
    @Override public String f() { return passTypeIdentifier; }
    @Override public void c(String value) { passTypeIdentifier = value; }
    @Override public Long w() { return passId; }
    @Override public void h(Long value) { passId = value; }
    @Override public String a() { return serialNumber; }
    @Override public void b(String value) { serialNumber = value; }
    @Override public String m() { return passHash; }
    @Override public void d0(String value) { passHash = value; }
    @Override public String E() { return webServiceUrlValue; }
    @Override public void Q(String value) { webServiceUrlValue = value; }
    @Override public String O() { return passUrl; }
    @Override public void j0(String url) { passUrl = url; }
    @Override public String k() { return authToken; }
    @Override public void m0(String auth) { authToken = auth; }
    @Override public int l() { return sequence; }
    @Override public void F(int value) { sequence = value; }
    @Override public Date y() { return updateDate; }
    @Override public void I(Date value) { updateDate = value; }
    @Override public Integer q() { return version; }
    @Override public void f0(Integer value) { version = value; }
    @Override public String u() { return organizationName; }
    @Override public void Z(String value) { organizationName = value; }
    @Override public String p0() { return relevantData; }
    @Override public void U(String relData) { relevantData = relData; }
    @Override public Boolean n0() { return voided; }
    @Override public void C(Boolean isVoided) { voided = isVoided; }
    @Override public String c0() { return description; }
    @Override public void j(String value) { description = value; }
    @Override public void q0(Boolean value) { relevant = value; }
}
