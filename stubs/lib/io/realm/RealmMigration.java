// Stand-in for Realm's io.realm.RealmMigration: called when a stored file's schema version differs from the configuration's.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
