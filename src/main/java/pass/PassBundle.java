package pass;

import java.util.ArrayList;

/**
 * A web service URL, a pass type and serial numbers of that type
 */
public class PassBundle {
    public String webServiceUrl;
    public String passTypeIdentifier;
    /**
     * May be null when no ids were set.
     */
    public ArrayList<String> serialNumbers;
}
