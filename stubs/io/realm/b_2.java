// Stands in for an interface that Realm's annotation processor generates for a model (its field
// accessors, implemented by the model and by the generated proxy); Realm's engine is not used here.
package io.realm;

/** Settings' accessors of its long value. */
public interface b_2 {
    long a();
    void a(long value);
}
