// Stand-in for Realm's io.realm.RealmObject: the base class of stored objects.
package io.realm;

public abstract class RealmObject {

    /** The Realm an object was read from; null for an object the app built itself. */
    transient Realm realm;

    /** Removes the stored object with this object's primary key (inside a transaction). */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object not managed by Realm");
        }
        realm.store().delete(this);
    }
}
