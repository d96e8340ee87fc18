/*
 * Stores one typed key/value setting per Realm row. The key picks the row, and the value sits in
 * the string, boolean, int or long field that the chosen constructor fills. A reader must know
 * which type a key was written with, because the other value fields of that row hold their
 * defaults.
 */
package ai.cyrifen.sdk.data.models;

import io.realm.RealmObject;
import io.realm.ai_cyrifen_sdk_data_models_SettingRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Settings model
 */
public class Setting extends RealmObject implements ai_cyrifen_sdk_data_models_SettingRealmProxyInterface {

    /**
     * Each typed constructor fills key and one value field. The other value fields keep their Java
     * defaults of null, false or 0. The key is the primary key, so one row is stored per key.
     */
    @PrimaryKey
    public String key;
    public String stringValue;
    public boolean booleanValue;
    public int intValue;
    public long longValue;

    /**
     * Realm needs a public no-argument constructor to create instances. This one sets only the
     * proxy context.
     */
    public Setting() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Java overload resolution picks the value field. For example, Setting("k", 5) calls the int
     * constructor, while Setting("k", 5L) calls the long one and leaves intValue at 0.
     */
    public Setting(String key, String value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$key(key);
        realmSet$stringValue(value);
    }

    public Setting(String key, boolean value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$key(key);
        realmSet$booleanValue(value);
    }

    public Setting(String key, int value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$key(key);
        realmSet$intValue(value);
    }

    public Setting(String key, long value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$key(key);
        realmSet$longValue(value);
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public String realmGet$stringValue() {
        return stringValue;
    }

    @Override
    public void realmSet$stringValue(String value) {
        this.stringValue = value;
    }

    @Override
    public boolean realmGet$booleanValue() {
        return booleanValue;
    }

    @Override
    public void realmSet$booleanValue(boolean value) {
        this.booleanValue = value;
    }

    @Override
    public int realmGet$intValue() {
        return intValue;
    }

    @Override
    public void realmSet$intValue(int intValue) {
        this.intValue = intValue;
    }

    @Override
    public long realmGet$longValue() {
        return longValue;
    }

    @Override
    public void realmSet$longValue(long longValue) {
        this.longValue = longValue;
    }

    /**
     * This abstract holder only carries constants. TAG resolves to the class's simple name,
     * "Setting".
     */
    public abstract static class SettingConstants {
        public static final String TAG = Setting.class.getSimpleName();
    }
}
