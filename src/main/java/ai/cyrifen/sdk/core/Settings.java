/*
 * Realm model that persists a single long, version. Callers can reach it through the
 * last-upload-time accessors or the realmGet$version and realmSet$version proxy accessors.
 */
package ai.cyrifen.sdk.core;

import io.realm.RealmObject;

/**
 * Realm-stored settings record holding a single long value.
 */
public class Settings extends RealmObject implements io.realm.ai_cyrifen_sdk_core_SettingsRealmProxyInterface {

    @SuppressWarnings("unused")
    public Settings() {
    }

    /**
     * The default record starts at 0, set through the proxy setter.
     */
    protected static Settings createDefault() {
        final  Settings settings = new Settings();
        settings.realmSet$version(0L);
        return settings;
    }

    /**
     * The only persisted field; getLastUploadTime, setLastUploadTime and both proxy accessors all
     * read or write this same value.
     */
    protected long version;

    public long getLastUploadTime() {
        return this.version;
    }

    public void setLastUploadTime(long lastUploadTime) {
        this.version = lastUploadTime;
    }

    @Override
    public long realmGet$version() {
        return this.version;
    }

    @Override
    public void realmSet$version(long campaignLastUploaded) {
        this.version = campaignLastUploaded;
    }
}
