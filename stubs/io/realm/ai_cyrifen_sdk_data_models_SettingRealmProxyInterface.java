// Stands in for an interface that Realm's annotation processor generates for a model (its field
// accessors, implemented by the model and by the generated proxy); Realm's engine is not used here.
package io.realm;

/** Setting's accessors: c/a(String) the key, a()/b(String) the text, b()/a(boolean), d()/a(int), e()/a(long) the other values. */
public interface ai_cyrifen_sdk_data_models_SettingRealmProxyInterface {
    String c();
    void a(String key);
    String a();
    void b(String value);
    boolean b();
    void a(boolean value);
    int d();
    void a(int value);
    long e();
    void a(long value);
}
