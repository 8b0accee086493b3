/*
 * RealmMigration that RealmManager.setDefaultConfig attaches to its Realm configuration.
 */
package com.telririo.gospot.common.dao

import io.realm.DynamicRealm
import io.realm.RealmMigration

class GoSpotMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        TODO("not implemented")
    }

}
