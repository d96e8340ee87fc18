// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

import java.util.ArrayList;

/** A list field of a stored object. */
public class RealmList<E> extends ArrayList<E> {
}
