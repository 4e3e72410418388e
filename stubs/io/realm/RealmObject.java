// Stand-in for io.realm.RealmObject (Realm Java), the base class of the stored models. A managed
// object is the row itself in the in-memory RealmStore; an unmanaged one is a plain object.
package io.realm;

public abstract class RealmObject {

    transient RealmStore realmStore;
    transient boolean realmRemoved;

    /** Removes this row; needs a write transaction, and the object is invalid afterwards. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        realmStore.remove(this);
    }

    /** False once a managed object was deleted; unmanaged objects are always valid. */
    public final boolean isValid() {
        return realmStore == null || !realmRemoved;
    }
}
