// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

/** Options for copying objects into Realm; the in-memory stand-in copies every value either way. */
public enum ImportFlag {
    CHECK_SAME_VALUES_BEFORE_SET
}
