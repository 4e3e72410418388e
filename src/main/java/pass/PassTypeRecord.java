package pass;

import io.realm.RealmObject;

/**
 * A pass type waiting for its passes to be registered for updates; saving a pass of this type
 * with registration removes the record.
 */
public class PassTypeRecord extends RealmObject {
    String passTypeIdentifier;

    public PassTypeRecord() { }

    public PassTypeRecord(String passTypeIdentifier) {
        this.passTypeIdentifier = passTypeIdentifier;
    }

    public String getPassTypeIdentifier() { return passTypeIdentifier; }
}
