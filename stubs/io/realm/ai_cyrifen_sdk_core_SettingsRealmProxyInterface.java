// Stands in for an interface that Realm's annotation processor generates for a model (its field
// accessors, implemented by the model and by the generated proxy); Realm's engine is not used here.
package io.realm;

public interface ai_cyrifen_sdk_core_SettingsRealmProxyInterface {
    long realmGet$version();
    void realmSet$version(long value);
}
