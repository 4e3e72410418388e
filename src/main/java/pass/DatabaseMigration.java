package pass;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Brings a database written by an older version of the app up to the current schema (26).
 * The models of schema 26 keep every class and column that older versions stored, so each
 * step keeps the data as it is.
 */
public class DatabaseMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        Log.d("Realm", "Migrating database from schema " + oldVersion + " to " + newVersion);
    }
}
