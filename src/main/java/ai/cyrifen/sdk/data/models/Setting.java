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

    public Setting() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Setting(String key, String value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // a(String) stores the key and b(String) stores the text value.
        a(key);
        b(value);
    }

    public Setting(String key, boolean value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        a(key);
        // The overload is picked by parameter type: a(boolean), a(int) and a(long) each fill their
        // own value field.
        a(value);
    }

    public Setting(String key, int value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        a(key);
        a(value);
    }

    public Setting(String key, long value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        a(key);
        a(value);
    }

    @Override
    public String c() {
        return key;
    }

    @Override
    public void a(String key) {
        this.key = key;
    }

    @Override
    public String a() {
        return stringValue;
    }

    @Override
    public void b(String value) {
        this.stringValue = value;
    }

    @Override
    public boolean b() {
        return booleanValue;
    }

    @Override
    public void a(boolean value) {
        this.booleanValue = value;
    }

    @Override
    public int d() {
        return intValue;
    }

    @Override
    public void a(int intValue) {
        this.intValue = intValue;
    }

    @Override
    public long e() {
        return longValue;
    }

    @Override
    public void a(long longValue) {
        this.longValue = longValue;
    }

    public abstract static class SettingConstants {
        /**
         * This resolves to "Setting".
         */
        public static final String TAG = Setting.class.getSimpleName();
    }
}
