/*
 * Gives each thread its own cached Realm and wraps common writes and lookups on it. openLocalRealm
 * opens and caches the default Realm on first use, while getLocalRealm and the add methods need it
 * already opened on the calling thread. Realm.getDefaultInstance needs setDefaultConfig to have
 * run first, so the default Realm uses the GOspot.realm file at schema version 0.
 */
package com.telririo.gospot.common.dao

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.RealmResults
import kotlin.LazyThreadSafetyMode

class RealmManager private constructor() {

    /**
     * Realm instances are confined to the thread that opened them, so one is kept per thread.
     */
    private val localRealm = ThreadLocal<Realm>()

    //打开当前线程 Realm
    fun openLocalRealm(): Realm {
        var realm = localRealm.get()
        if (realm == null) {
            realm = Realm.getDefaultInstance()
            localRealm.set(realm)
        }
        return realm!!
    }

    fun getLocalRealm(): Realm {
        val realm = localRealm.get()
        if (realm == null) {
            // Throws rather than opening, so writes fail on a thread that never called
            // openLocalRealm.
            throw RuntimeException("当前线程 realm 没有打开")
        }
        return realm
    }

    fun <T : RealmObject> addModel(model: T) {
        copyInTransaction { it.copyToRealm(model) }
    }

    fun <T : RealmObject> addModels(models: List<T>) {
        copyInTransaction { it.copyToRealm(models) }
    }

    /** copyToRealm needs an open write transaction; a failed copy cancels it. */
    private fun copyInTransaction(copy: (Realm) -> Unit) {
        val realm = getLocalRealm()
        realm.beginTransaction()
        try {
            copy(realm)
        } catch (e: Exception) {
            realm.cancelTransaction()
            throw e
        }
        realm.commitTransaction()
    }

    fun <T : RealmObject> queryAllByField(clazz: Class<T>, fieldName: String, value: Int): RealmResults<T> {
        // Queries open the Realm on demand, unlike the write helpers.
        return openLocalRealm().where(clazz).equalTo(fieldName, value).findAll()
    }

    fun <T : RealmObject> queryById(clazz: Class<T>, id: Long): T? {
        return openLocalRealm().where(clazz).equalTo("id", id).findFirst()
    }

    companion object {
        val instance: RealmManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            RealmManager()
        }

        fun setDefaultConfig(context: Context) {
            Realm.init(context)
            Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                    .name("GOspot.realm")
                    .schemaVersion(0L)
                    .migration(GoSpotMigration())
                    .build())
        }
    }
}
