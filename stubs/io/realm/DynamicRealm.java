// Stand-in for io.realm.DynamicRealm (Realm Java), the untyped Realm a RealmMigration receives.
// The in-memory store keeps no schema of its own (the columns are the model fields), so it only
// tells the version being migrated from.
package io.realm;

public class DynamicRealm {

    private final long version;

    DynamicRealm(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }
}
