// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

import java.util.LinkedHashMap;

/** A map field of a stored object, keyed by String. */
public class RealmDictionary<V> extends LinkedHashMap<String, V> {
}
