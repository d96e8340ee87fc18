// Stands in for an interface that Realm's annotation processor generates for a model (its field
// accessors, implemented by the model and by the generated proxy); Realm's engine is not used here.
package io.realm;

public interface ai_cyrifen_sdk_data_models_SettingRealmProxyInterface {
    String realmGet$key();
    void realmSet$key(String value);
    String realmGet$stringValue();
    void realmSet$stringValue(String value);
    boolean realmGet$booleanValue();
    void realmSet$booleanValue(boolean value);
    int realmGet$intValue();
    void realmSet$intValue(int value);
    long realmGet$longValue();
    void realmSet$longValue(long value);
}
