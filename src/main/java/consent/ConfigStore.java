/*
 * Saves an SDK configuration to key-value settings under "config." keys, rebuilds it from them,
 * and validates a configuration by checking its credentials and logging its contents.
 * saveConfiguration and loadConfiguration mirror each other over the same keys, so a key renamed
 * in one must be renamed in the other. The single getters read individual saved values without
 * building a configuration. A separate "state.consentJson" key holds consent data outside the
 * saved configuration.
 */
package consent;

import ai.cyrifen.sdk.core.CyrifenLogger;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeature;
import ai.cyrifen.sdk.data.models.CyrifenFeatureSwitch;

import android.text.TextUtils;

import app.storage.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ConfigStore {
    /**
     * Method name prefix used in the METHOD_START and METHOD_END log lines.
     */
    private static final String CLASS_NAME = "a";

    /**
     * Returns true only for a non-null configuration whose username and password both pass their
     * validity checks. Every return path logs a METHOD_END line first, and only the success path
     * logs the settings.
     */
    public static boolean isValid(CyrifenConfiguration cyrifenConfiguration) {
        CyrifenLogger.log(
                "SDK_FLOW - METHOD_START",
                CLASS_NAME + ".isValid()"
        );

        if (cyrifenConfiguration == null) {
            CyrifenLogger.log(
                    "ERROR",
                    "CyrifenConfiguration can't be null"
            );
            CyrifenLogger.log(
                    "SDK_FLOW - METHOD_END",
                    CLASS_NAME + ".isValid()"
            );
            return false;
        }

        // The presence checks are only logged; the decision below rests solely on the validity
        // checks.
        CyrifenLogger.log(
                "SDK_FLOW",
                "Does storage contain a username? " +
                        (cyrifenConfiguration.hasUsername() ? "Yes" : "No")
        );
        CyrifenLogger.log(
                "SDK_FLOW",
                "Is the username valid? " +
                        (cyrifenConfiguration.hasValidUsername() ? "Yes" : "No")
        );
        CyrifenLogger.log(
                "SDK_FLOW",
                "Does storage contain a password? " +
                        (cyrifenConfiguration.hasPassword() ? "Yes" : "No")
        );
        CyrifenLogger.log(
                "SDK_FLOW",
                "Is the password valid? " +
                        (cyrifenConfiguration.hasValidPassword() ? "Yes" : "No")
        );

        if (!cyrifenConfiguration.hasValidUsername() || !cyrifenConfiguration.hasValidPassword()) {
            CyrifenLogger.log(
                    "ERROR",
                    "CyrifenConfiguration must contain valid credentials"
            );
            CyrifenLogger.log(
                    "SDK_FLOW - METHOD_END",
                    CLASS_NAME + ".isValid()"
            );
            return false;
        }

        CyrifenLogger.log(
                "SDK_FLOW",
                "CyrifenConfiguration is valid"
        );
        CyrifenLogger.log(
                CyrifenLogger.NONE,
                "-- username = " + cyrifenConfiguration.getUsername()
        );
        // Each character becomes an asterisk, so only the length shows: a password "abc1" logs as
        // "****".
        CyrifenLogger.log(
                CyrifenLogger.NONE,
                "-- password = " + cyrifenConfiguration.getPassword().replaceAll(".", "*")
        );
        CyrifenLogger.log(
                CyrifenLogger.NONE,
                "-- notificationTarget = " + cyrifenConfiguration.getNotificationTargetClass()
        );
        CyrifenLogger.log(
                CyrifenLogger.NONE,
                "-- features = [" + TextUtils.join(", ", cyrifenConfiguration.getFeatures()) + "]"
        );
        CyrifenLogger.log(
                "SDK_FLOW - METHOD_END",
                CLASS_NAME + ".isValid()"
        );
        return true;
    }

    /**
     * A null configuration writes nothing and leaves earlier saved values in place. Otherwise each
     * field overwrites its key, and the feature switches are flattened into one comma-separated
     * string.
     */
    public static void saveConfiguration(CyrifenConfiguration cyrifenConfiguration) {
        if (cyrifenConfiguration == null) {
            return;
        }
        SettingsStore.saveStringSetting("config.username", cyrifenConfiguration.getUsername());
        SettingsStore.saveStringSetting("config.password", cyrifenConfiguration.getPassword());
        SettingsStore.saveStringSetting("config.notificationTargetPackage", cyrifenConfiguration.getNotificationTargetPackage());
        SettingsStore.saveStringSetting("config.notificationTargetClass", cyrifenConfiguration.getNotificationTargetClass());
        SettingsStore.saveBooleanSetting("config.askGdprConsent", cyrifenConfiguration.usesGdprConsentFeature());
        SettingsStore.saveBooleanSetting("config.locationPermission", cyrifenConfiguration.usesLocationPermissionFeature());
        SettingsStore.saveStringSetting("config.appVersion", cyrifenConfiguration.getAppVersion());
        SettingsStore.saveBooleanSetting("config.hasDebugLogsEnabled", cyrifenConfiguration.hasDebugLogsEnabled());
        SettingsStore.saveIntSetting("config.appVersionCode", cyrifenConfiguration.getAppVersionCode());

        // Only switches mapped to true are kept, so a false switch is stored the same way as a
        // missing one. A map {X=true, Y=false} saves as "X", and the order follows the map's
        // iteration.
        List<String> featureSwitches = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : cyrifenConfiguration.getFeatureSwitches().entrySet()) {
            if (!entry.getValue()) {
                continue;
            }
            featureSwitches.add(entry.getKey());
        }
        SettingsStore.saveStringSetting("config.featureSwitches", String.join(",", featureSwitches));
    }

    /**
     * Rebuilds a configuration from the keys saveConfiguration writes. A switch name round-trips
     * only if it exactly matches a CyrifenFeatureSwitch constant name, because it is looked up
     * with valueOf. A saved "X,Z" where only X is a constant yields one switch.
     */
    public static CyrifenConfiguration loadConfiguration() {
        String featureSwitchesString = SettingsStore.getStringSetting("config.featureSwitches", "");
        String[] namesArray = featureSwitchesString.split(",");

        List<CyrifenFeatureSwitch> featureSwitches = new ArrayList<>();
        // An empty stored list splits into one empty name. That name, and any name that is not an
        // CyrifenFeatureSwitch constant, makes valueOf throw and is dropped.
        for (String name : namesArray) {
            try {
                featureSwitches.add(CyrifenFeatureSwitch.valueOf(name));
            } catch (Exception ignored) {
                // Unknown feature switch names are skipped
            }
        }

        // Absent strings come back as null, absent flags as false and an absent version code as 0.
        // A disabled feature is passed to withFeatures as null in its slot rather than left out.
        return new CyrifenConfiguration()
                .withCredentials(
                        SettingsStore.getStringSettingOrNull("config.username"),
                        SettingsStore.getStringSettingOrNull("config.password")
                )
                .withNotificationTargetPackage(SettingsStore.getStringSettingOrNull("config.notificationTargetPackage"))
                .withNotificationTargetClass(SettingsStore.getStringSettingOrNull("config.notificationTargetClass"))
                .withFeatures(
                        SettingsStore.getBooleanSettingOrFalse("config.askGdprConsent")
                                ? CyrifenFeature.GDPR_CONSENT
                                : null,
                        SettingsStore.getBooleanSettingOrFalse("config.locationPermission")
                                ? CyrifenFeature.LOCATION_PERMISSION
                                : null
                )
                .withAppVersion(SettingsStore.getStringSettingOrNull("config.appVersion"))
                .withDebugLogs(SettingsStore.getBooleanSettingOrFalse("config.hasDebugLogsEnabled"))
                .withAppVersionCode(SettingsStore.getIntSettingOrZero("config.appVersionCode"))
                .withFeatureSwitches(featureSwitches.toArray(new CyrifenFeatureSwitch[0]));
    }

    /**
     * These string getters fall back to an empty string when the key is absent, whereas
     * getAppVersion returns null.
     */
    public static String getUsername() {
        return SettingsStore.getStringSetting("config.username", "");
    }

    public static String getPassword() {
        return SettingsStore.getStringSetting("config.password", "");
    }

    public static String getNotificationTargetPackage() {
        return SettingsStore.getStringSetting("config.notificationTargetPackage", "");
    }

    public static String getNotificationTargetClass() {
        return SettingsStore.getStringSetting("config.notificationTargetClass", "");
    }

    /**
     * Absent flags read as false.
     */
    public static boolean isGdprConsent() {
        return SettingsStore.getBooleanSetting("config.askGdprConsent", false);
    }

    public static boolean isLocationPermission() {
        return SettingsStore.getBooleanSetting("config.locationPermission", false);
    }

    /**
     * Only setConsentJson writes this key; saving or loading a configuration leaves it untouched.
     */
    public static String getConsentJson() {
        return SettingsStore.getStringSetting("state.consentJson", "");
    }

    public static void setConsentJson(String consentJson) {
        SettingsStore.saveStringSetting("state.consentJson", consentJson);
    }

    /**
     * Returns null rather than an empty string when no version was saved.
     */
    public static String getAppVersion() {
        return SettingsStore.getStringSettingOrNull("config.appVersion");
    }

    public static boolean hasDebugLogsEnabled() {
        return SettingsStore.getBooleanSetting("config.hasDebugLogsEnabled", false);
    }

    /**
     * Reads 0 when no version code was saved.
     */
    public static int getAppVersionCode() {
        return SettingsStore.getIntSettingOrZero("config.appVersionCode");
    }
}
