// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

/** Base class of the stored models. */
public abstract class RealmObject implements RealmModel {

    /** Removes this stored object from its store. */
    public final void deleteFromRealm() {
        Realm.Store.delete(this);
    }
}
