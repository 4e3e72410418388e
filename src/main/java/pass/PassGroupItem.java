package pass;

/**
 * One pass of a group of similar passes, as the group pager shows it.
 */
public class PassGroupItem {
    public String passTypeIdentifier;
    public String serialNumber;

    public PassGroupItem(String passTypeIdentifier, String serialNumber) {
        this.passTypeIdentifier = passTypeIdentifier;
        this.serialNumber = serialNumber;
    }
}
