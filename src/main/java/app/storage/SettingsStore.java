/*
 * Stores typed key/value settings as Setting rows in the Cyrifen Realm, one row per key. Writes
 * wrap the value in a new Setting and upsert it in a transaction, so saving a key again replaces
 * its row. Reads open an instance, query by key, detach a copy and close the instance; each typed
 * getter then returns its own column, or the caller's default when the key is absent. deleteWhere
 * removes the first matching row of any model class.
 */
package app.storage;

import ai.cyrifen.sdk.core.CyrifenLogger;
import ai.cyrifen.sdk.data.models.Setting;
import ai.cyrifen.sdk.managers.RealmManager;

import io.realm.Realm;
import io.realm.RealmObject;

public abstract class SettingsStore {

    /**
     * Prefix for log lines written by this class.
     */
    public static final String tag              = "c";

    public static void saveSetting(final Setting setting) {

        // A null setting is ignored, and no transaction starts.
        if(setting == null)  {
            return;
        }

        // copyToRealmOrUpdate inserts a new row or overwrites the row that has the same primary
        // key.
        RealmManager.executeTransaction(realm-> realm.copyToRealmOrUpdate(setting));
    }

    public static void saveStringSetting(String key, String stringValue) {
        SettingsStore.saveSetting(new Setting(key, stringValue));
    }

    public static void saveBooleanSetting(String key, boolean booleanValue) {
        SettingsStore.saveSetting(new Setting(key, booleanValue));
    }

    public static void saveIntSetting(String key, int intValue) {
        SettingsStore.saveSetting(new Setting(key, intValue));
    }

    public static void saveLongSetting(String key, long longValue) {
        SettingsStore.saveSetting(new Setting(key, longValue));
    }

    /**
     * Returns null when no row has this key; otherwise a copy that stays readable after the
     * instance is closed.
     */
    public static Setting findSetting(final String key) {
        // The finally block closes the instance on every path, including when the query throws.
        final Realm realm = RealmManager.getCyrifenInstance();
        try {
            final Setting setting = realm
                    .where(Setting.class)
                    .equalTo("key", key)
                    .findFirst();
            return setting == null ? null : realm.copyFromRealm(setting);
        } finally {
            realm.close();
        }
    }

    public static String getStringSetting(final String key, String defaultValue) {

        Setting setting = SettingsStore.findSetting(key);

        if(setting == null) {
            return defaultValue;
        }

        // Reads only the string column. A key saved with another typed saver returns whatever that
        // column holds, with no conversion; the other typed getters behave the same way.
        return setting.realmGet$stringValue();
    }

    public static String getStringSettingOrNull(String key) {
        return SettingsStore.getStringSetting(key,null);
    }

    public static boolean getBooleanSetting(final String key, boolean defaultValue) {

        Setting setting = SettingsStore.findSetting(key);

        // The log line is skipped for this one key only.
        if(!key.equals("config.hasDebugLogsEnabled")) {
            // Logs the stored value, or the default tagged as such when the key is absent.
            CyrifenLogger.log(CyrifenLogger.NONE, tag + "loadBooleanSetting(" + key + ") = " + ((setting == null) ? (defaultValue + " (defaultValue)") : setting.realmGet$booleanValue()));
        }

        if(setting == null) {
            return defaultValue;
        }

        return setting.realmGet$booleanValue();
    }

    public static boolean getBooleanSettingOrFalse(String key) {
        return SettingsStore.getBooleanSetting(key, false);
    }

    public static int getIntSetting(final String key, int defaultValue) {

        Setting setting = SettingsStore.findSetting(key);

        if(setting == null) {
            return defaultValue;
        }

        return setting.realmGet$intValue();

    }

    public static int getIntSettingOrZero(String key) {
        return SettingsStore.getIntSetting(key, 0);
    }

    public static long getLongSetting(final String key, long defaultValue) {

        Setting setting = SettingsStore.findSetting(key);

        if(setting == null) {
            return defaultValue;
        }

        return setting.realmGet$longValue();

    }

    public static void deleteWhere(final Class classType, final String key, final String value) {
        RealmManager.executeTransaction(realm-> {

                    // Only the first row whose key field equals value is deleted, even if several
                    // match.
                    RealmObject object = (RealmObject) realm.where(classType).equalTo(key, value).findFirst();

                    if (object != null) {
                        object.deleteFromRealm();
                    } else {
                        // A missing row is logged as a warning instead of raising an error.
                        CyrifenLogger.log("WARNING", "deleteFromRealm: " + classType.getSimpleName() + " with id " + value + " not found");
                    }
                }
        );
    }
}
