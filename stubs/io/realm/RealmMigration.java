// Stand-in for io.realm.RealmMigration (Realm Java): brings a store from an older schema version
// to the configured one.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
