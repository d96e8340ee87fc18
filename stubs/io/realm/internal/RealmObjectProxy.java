// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm.internal;

/**
 * Realm's generated subclasses of the models implement this; the models check for it. The
 * stand-in stores the models' own classes, so no object implements it.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
