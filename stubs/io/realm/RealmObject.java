// Stand-in for io.realm.RealmObject (Realm Java), the base class of the stored models. A managed
// object is the row itself in the in-memory RealmStore; an unmanaged one is a plain object. A
// deleted row stays valid for a Realm that still reads a version before its deletion.
package io.realm;

public abstract class RealmObject {

    transient RealmStore realmStore;
    /** The store version that no longer holds this row; none while it is stored. */
    transient long realmRemoved = Long.MAX_VALUE;

    /** Removes this row; needs a write transaction, and the object is invalid afterwards. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        realmStore.remove(this);
    }

    /** False once the current thread's Realm reads a version without the row; unmanaged objects are always valid. */
    public final boolean isValid() {
        return realmStore == null || realmStore.isManaged(this);
    }
}
