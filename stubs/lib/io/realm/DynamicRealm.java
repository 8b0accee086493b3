// Stand-in for Realm's io.realm.DynamicRealm: the handle a RealmMigration receives.
package io.realm;

public class DynamicRealm {
    DynamicRealm() {
    }
}
