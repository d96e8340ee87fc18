/*
 * Holds one boolean per kind of device data, so each collector checks its own switch. A new kind
 * of data needs a new method here and in every implementation.
 */
package ai.cyrifen.sdk.core;

/**
 * Switches read by InformationCollector and LocationTracker: each device value is collected only
 * while its flag is false.
 */
public interface SettingsFlags {
    boolean isLocationEnabled();

    boolean isAdIdEnabled();

    boolean isSensorEnabled();

    boolean isWifiEnabled();

    boolean isBluetoothEnabled();

    boolean isMotionEnabled();

    boolean isBatteryEnabled();

    boolean isNetworkEnabled();

    boolean isAppUsageEnabled();

    boolean isOsVersionEnabled();
}
