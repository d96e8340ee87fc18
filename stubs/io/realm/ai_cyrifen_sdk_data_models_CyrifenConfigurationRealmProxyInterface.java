// Stands in for an interface that Realm's annotation processor generates for a model (its field
// accessors, implemented by the model and by the generated proxy); Realm's engine is not used here.
package io.realm;

public interface ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxyInterface {
    String realmGet$username();
    void realmSet$username(String value);
    String realmGet$password();
    void realmSet$password(String value);
    String realmGet$notificationTargetPackage();
    void realmSet$notificationTargetPackage(String value);
    String realmGet$notificationTargetClass();
    void realmSet$notificationTargetClass(String value);
    boolean realmGet$gdprConsent();
    void realmSet$gdprConsent(boolean value);
    boolean realmGet$locationPermission();
    void realmSet$locationPermission(boolean value);
    RealmDictionary realmGet$featureSwitches();
    void realmSet$featureSwitches(RealmDictionary value);
    String realmGet$appVersion();
    void realmSet$appVersion(String value);
    boolean realmGet$hasDebugLogsEnabled();
    void realmSet$hasDebugLogsEnabled(boolean value);
    int realmGet$appVersionCode();
    void realmSet$appVersionCode(int value);
}
