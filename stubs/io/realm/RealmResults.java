// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/** The stored objects a query found. */
public class RealmResults<E extends RealmModel> extends ArrayList<E> {
    private final Realm.Store store;

    RealmResults(Realm.Store store, List<E> objects) {
        super(objects);
        this.store = store;
    }

    /** Removes these objects from the store; false when there were none. */
    public boolean deleteAllFromRealm() {
        // No write transaction is needed here; Realm Java throws IllegalStateException when
        // non-empty results are deleted outside one.
        synchronized (store) {
            final boolean deleted = !isEmpty();
            for (E object : this) {
                store.remove(object);
            }
            clear();
            return deleted;
        }
    }
}
