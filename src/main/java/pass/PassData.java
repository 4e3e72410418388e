package pass;

import java.util.Date;

/**
 * Plain data holder for pass fields
 */
public class PassData {
    /**
     * The values of the pass's pass.json; the wrapper types here may be null.
     */
    public String description;
    public Integer version;
    public String organizationName;
    /**
     * The organization name, shown as the title of the pass's notifications.
     */
    public String title;
    public String passTypeIdentifier;
    public String serialNumber;
    public String teamIdentifier;
    public Date expirationDate;
    public Boolean voidedFlag;
    public String webServiceUrl;
    public String authToken;
    public String relevantDate;
    public String beacons;
    public String passStyle;
    public Boolean sharingProhibited;
    public Date updatedDate;
}
