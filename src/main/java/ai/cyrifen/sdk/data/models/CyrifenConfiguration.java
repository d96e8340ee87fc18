/*
 * Holds the SDK's stored configuration as a Realm object keyed by username: credentials, a
 * notification target package and class, two feature flags, app version data, a debug-log flag and
 * a dictionary of named feature switches. Callers build it with chained with... methods that each
 * return this same object, then read it back through getters and has/is checks. Every read and
 * write goes through the realmGet$/realmSet$ accessors rather than the fields, so a Realm proxy
 * that overrides them works on the stored row. On a managed object, the setters must run inside a
 * write transaction, as Realm requires. The switch dictionary is created lazily, and a null
 * dictionary counts as holding no switches.
 */
package ai.cyrifen.sdk.data.models;

import ai.cyrifen.sdk.core.CyrifenLogger;

import androidx.annotation.NonNull;

import io.realm.RealmDictionary;
import io.realm.RealmObject;
import io.realm.ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class CyrifenConfiguration extends RealmObject implements ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxyInterface {

    /**
     * Realm keeps this value unique across stored configurations, so the username identifies the
     * row.
     */
    @PrimaryKey
    public String username;
    public String password;
    public String notificationTargetPackage;
    public String notificationTargetClass;

    public boolean gdprConsent;
    public boolean locationPermission;

    /**
     * Keys are CyrifenFeatureSwitch names. The builder only ever stores TRUE, so a switch counts
     * as on when its name is present with a true value. It stays null until withFeatureSwitches or
     * getFeatureSwitches creates it.
     */
    public RealmDictionary<Boolean> featureSwitches;

    public String appVersion;

    public boolean hasDebugLogsEnabled;

    public int appVersionCode;

    public CyrifenConfiguration() {
        // The Realm context is injected when this instance is a proxy, before the accessor call
        // below, so that call goes through the proxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The field's Java default is already false; setting it through the accessor also applies
        // it on a proxy.
        realmSet$hasDebugLogsEnabled(false);
    }

    private void clearFeatures() {
        realmSet$gdprConsent(false);
        realmSet$locationPermission(false);
    }

    public CyrifenConfiguration withCredentials(final String username, final String password) {
        realmSet$username(username);
        realmSet$password(password);
        return this;
    }

    public CyrifenConfiguration withNotificationTargetPackage(final String notificationTargetPackage) {
        realmSet$notificationTargetPackage(notificationTargetPackage);
        return this;
    }

    public CyrifenConfiguration withNotificationTargetClass(final String notificationTargetClass) {
        realmSet$notificationTargetClass(notificationTargetClass);
        return this;
    }

    /**
     * This only turns flags on. A feature that is not passed keeps its current value, and a call
     * with no arguments changes nothing. Null entries are skipped, and any value other than the
     * two handled leaves both flags as they are.
     */
    public CyrifenConfiguration withFeatures(final CyrifenFeature... features) {
        for (CyrifenFeature feature : features) {
            if (feature != null) {
                switch (feature) {
                    case GDPR_CONSENT: {
                        realmSet$gdprConsent(true);
                        break;
                    }
                    case LOCATION_PERMISSION: {
                        realmSet$locationPermission(true);
                        break;
                    }
                }
            }
        }
        return this;
    }

    public CyrifenConfiguration withAppVersion(final String appVersion) {
        realmSet$appVersion(appVersion);
        return this;
    }

    public CyrifenConfiguration withDebugLogs(final boolean hasDebugLogs) {
        realmSet$hasDebugLogsEnabled(hasDebugLogs);
        return this;
    }

    public CyrifenConfiguration enableDebugLogs() {
        return withDebugLogs(true);
    }

    public CyrifenConfiguration disableDebugLogs() {
        return withDebugLogs(false);
    }

    public CyrifenConfiguration withAppVersionCode(final int appVersionCode) {
        realmSet$appVersionCode(appVersionCode);
        return this;
    }

    /**
     * The dictionary is created first if it is still null. Existing entries are kept, and passing
     * the same switch twice writes TRUE to the same key again. Afterwards the whole key set is
     * logged at the NONE level.
     */
    public CyrifenConfiguration withFeatureSwitches(final CyrifenFeatureSwitch... featureSwitches) {
        if (realmGet$featureSwitches() == null) {
            realmSet$featureSwitches(new RealmDictionary<Boolean>());
        }
        for (CyrifenFeatureSwitch featureSwitch : featureSwitches) {
            realmGet$featureSwitches().put(featureSwitch.name(), Boolean.TRUE);
        }
        CyrifenLogger.log(CyrifenLogger.NONE, "[CyrifenConfiguration] Feature switches: " + realmGet$featureSwitches().keySet());
        return this;
    }

    public String getUsername() {
        return realmGet$username();
    }

    public String getPassword() {
        return realmGet$password();
    }

    public String getNotificationTargetPackage() {
        return realmGet$notificationTargetPackage();
    }

    public String getNotificationTargetClass() {
        return realmGet$notificationTargetClass();
    }

    public boolean usesGdprConsentFeature() {
        return realmGet$gdprConsent();
    }

    public boolean usesLocationPermissionFeature() {
        return realmGet$locationPermission();
    }

    /**
     * The array is rebuilt from the two booleans on every call, in a fixed order. For example,
     * with only location set the result is [LOCATION_PERMISSION], and with neither set it is an
     * empty array.
     */
    public CyrifenFeature[] getFeatures() {
        final List<CyrifenFeature> cyrifenFeatures = new ArrayList<>();
        if (realmGet$gdprConsent()) {
            cyrifenFeatures.add(CyrifenFeature.GDPR_CONSENT);
        }
        if (realmGet$locationPermission()) {
            cyrifenFeatures.add(CyrifenFeature.LOCATION_PERMISSION);
        }
        return cyrifenFeatures.toArray(new CyrifenFeature[0]);
    }

    public String getAppVersion() {
        return realmGet$appVersion();
    }

    public boolean hasDebugLogsEnabled() {
        return realmGet$hasDebugLogsEnabled();
    }

    public int getAppVersionCode() {
        return realmGet$appVersionCode();
    }

    /**
     * Unlike isFeatureSwitchEnabled, this stores an empty dictionary when none exists, so it never
     * returns null.
     */
    public RealmDictionary<Boolean> getFeatureSwitches() {
        if (realmGet$featureSwitches() == null) {
            realmSet$featureSwitches(new RealmDictionary<Boolean>());
        }
        return realmGet$featureSwitches();
    }

    public boolean isFeatureSwitchEnabled(final CyrifenFeatureSwitch featureSwitch) {
        if (realmGet$featureSwitches() == null) {
            return false;
        }
        // The accessor returns a raw dictionary, hence the cast. A missing key yields null, which
        // the next line treats as false without unboxing it.
        final Boolean isFeatureSwitchEnabled = (Boolean) realmGet$featureSwitches().get(featureSwitch.name());
        return isFeatureSwitchEnabled != null && isFeatureSwitchEnabled;
    }

    public boolean isTrackingTriggeredGeofences() {
        return isFeatureSwitchEnabled(CyrifenFeatureSwitch.TRACK_TRIGGERED_GEOFENCES);
    }

    public boolean hasUsername() {
        return realmGet$username() != null;
    }

    /**
     * A username made only of whitespace, such as "  ", passes hasUsername but fails this check.
     */
    public boolean hasValidUsername() {
        return hasUsername() && !realmGet$username().trim().isEmpty();
    }

    public boolean hasPassword() {
        return realmGet$password() != null;
    }

    /**
     * This applies the same whitespace rule as hasValidUsername, here to the password.
     */
    public boolean hasValidPassword() {
        return hasPassword() && !realmGet$password().trim().isEmpty();
    }

    @Override
    @NonNull
    public String toString() {
        // Only the two feature flags and the switch names are printed, so credentials and the
        // other fields are left out. A null dictionary prints as [].
        return "{" +
                "GDPR: " + realmGet$gdprConsent() +
                ", Location: " + realmGet$locationPermission() +
                ", FeatureSwitches: " + (realmGet$featureSwitches() != null ? realmGet$featureSwitches().keySet() : "[]") +
                '}';
    }

    /**
     * These accessors read and write the plain fields on this class, and they are the single path
     * the methods above use.
     */
    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }

    @Override
    public String realmGet$password() {
        return password;
    }

    @Override
    public void realmSet$password(String password) {
        this.password = password;
    }

    @Override
    public String realmGet$notificationTargetPackage() {
        return notificationTargetPackage;
    }

    @Override
    public void realmSet$notificationTargetPackage(String notificationTargetPackage) {
        this.notificationTargetPackage = notificationTargetPackage;
    }

    @Override
    public String realmGet$notificationTargetClass() {
        return notificationTargetClass;
    }

    @Override
    public void realmSet$notificationTargetClass(String notificationTargetClass) {
        this.notificationTargetClass = notificationTargetClass;
    }

    @Override
    public boolean realmGet$gdprConsent() {
        return gdprConsent;
    }

    @Override
    public void realmSet$gdprConsent(boolean gdprConsent) {
        this.gdprConsent = gdprConsent;
    }

    @Override
    public boolean realmGet$locationPermission() {
        return locationPermission;
    }

    @Override
    public void realmSet$locationPermission(boolean locationPermission) {
        this.locationPermission = locationPermission;
    }

    @Override
    public String realmGet$appVersion() {
        return appVersion;
    }

    @Override
    public void realmSet$appVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public boolean realmGet$hasDebugLogsEnabled() {
        return hasDebugLogsEnabled;
    }

    @Override
    public void realmSet$hasDebugLogsEnabled(boolean hasDebugLogsEnabled) {
        this.hasDebugLogsEnabled = hasDebugLogsEnabled;
    }

    @Override
    public int realmGet$appVersionCode() {
        return appVersionCode;
    }

    @Override
    public void realmSet$appVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    @Override
    public RealmDictionary realmGet$featureSwitches() {
        return featureSwitches;
    }

    @Override
    public void realmSet$featureSwitches(RealmDictionary featureSwitches) {
        this.featureSwitches = featureSwitches;
    }
}
