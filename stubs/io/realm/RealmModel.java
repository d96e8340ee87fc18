// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

/** Marks a class whose objects Realm stores. */
public interface RealmModel {
}
