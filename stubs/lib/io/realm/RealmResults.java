// Stand-in for Realm's io.realm.RealmResults: the objects a query found, as a plain list.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    RealmResults() {
    }
}
