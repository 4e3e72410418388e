package pass;

import java.util.Date;

/**
 * Plain data holder for pass fields
 */
public class PassData {
    /**
     * Unlike the stored Pass, this holds passId as a String; the wrapper types here may be null.
     */
    public String passId;
    public Integer version;
    public String webServiceUrl;
    /**
     * The organization name, shown as the title of the pass's notifications.
     */
    public String title;
    public String authTokenValue;
    public String name;
    public String description;
    public Date expirationDate;
    public Boolean voidedFlag;
    public String organizationName;
    public String logoText;
    public String foregroundColor;
    public String backgroundColor;
    public String labelColor;
    public Boolean relevantFlag;
    public Date updatedDate;
}
