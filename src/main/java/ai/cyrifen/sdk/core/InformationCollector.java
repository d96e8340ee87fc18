/*
 * Builds an InformationFields snapshot of device make, model, OS version, charging state, carrier,
 * Wi-Fi, connection type, location provider and location context. collect makes a short-lived
 * instance whose constructor fills each field only when the matching SettingsFlags getter returns
 * false, then copies the fields into InformationFields.from. fromValues builds the same result
 * from caller-supplied strings without reading the device. Fields whose read step is skipped or
 * finds nothing stay null.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Each instance is used only inside collect; its fields are read once there and then discarded.
 */
public final class InformationCollector {
    private SettingsFlags mSettings;
    private Context mContext;
    private String deviceManufacturer;
    private String deviceModel;
    private String charging;
    private String osVersion;
    private String networkOperator;
    private String wifiSsid;
    private String wifiBssid;
    private String connectionType;
    /**
     * Kept as objects here and turned into strings only in collect, which maps a null object to a
     * null string.
     */
    private LocationProviderType locationProvider;
    private LocationContext locationContext;

    private InformationCollector(Context context, SettingsFlags settings) {
        // With null settings the constructor returns before anything is read, so collect passes
        // null for every field except userActivity.
        if(settings == null) return;
        this.mSettings = settings;
        this.mContext = context;
        // Always called, but each of its four reads has its own flag.
        readDeviceInfo();

        // Each read below runs only when its flag returns false, paired by position:
        // isMotionEnabled gates the carrier, isWifiEnabled gates Wi-Fi, isBatteryEnabled gates
        // connection type, isNetworkEnabled gates the location provider and isAppUsageEnabled
        // gates the location context.
        if (!mSettings.isMotionEnabled()) {
            readCarrier();
        }
        if (!mSettings.isWifiEnabled()) {
            readWifi();
        }
        if (!mSettings.isBatteryEnabled()) {
            readConnectionType();
        }
        if (!mSettings.isNetworkEnabled()) {
            readLocationProvider();
        }
        if (!mSettings.isAppUsageEnabled()) {
            readLocationContext();
        }

    }

    /**
     * Takes the device readings, converts the location values to strings, and passes userActivity
     * through untouched.
     */
    public static InformationFields collect(Context context, SettingsFlags settings, UserActivity userActivity) {
        InformationCollector analyzer = new InformationCollector(context, settings);
        return InformationFields.from(analyzer.deviceManufacturer,
                 analyzer.deviceModel,
                 analyzer.charging,
                 analyzer.osVersion,
                 analyzer.networkOperator,
                 analyzer.wifiSsid,
                 analyzer.wifiBssid,
                 analyzer.connectionType,
                 analyzer.locationProvider == null ? null : analyzer.locationProvider.getProviderName(),
                 analyzer.locationContext == null ? null : analyzer.locationContext.getValue(),
                 userActivity
        );
    }

    /**
     * Same output shape as collect, but every value comes from the caller and nothing is read from
     * the device or settings.
     */
    public static InformationFields fromValues( String deviceManufacturer,
                            String deviceModel,
                            String charging,
                            String osVersion,
                            String networkOperator,
                            String wifiSsid,
                            String wifiBssid,
                            String connectionType,
                            String locationProvider,
                            String locationContext,
                            UserActivity userActivity) {
        return InformationFields.from(
                deviceManufacturer,
                deviceModel,
                charging,
                osVersion,
                networkOperator,
                wifiSsid,
                wifiBssid,
                connectionType,
                locationProvider,
                locationContext,
                userActivity);
    }

    private void readDeviceInfo() {
        if (!mSettings.isSensorEnabled()) {
            this.deviceManufacturer = Build.MANUFACTURER;
        }
        if (!mSettings.isAdIdEnabled()) {
            this.deviceModel = Build.MODEL;
        }
        if (!mSettings.isOsVersionEnabled()) {
            // For example, a RELEASE of "14" is stored as "Android 14".
            this.osVersion = "Android " + Build.VERSION.RELEASE;
        }
        if (!mSettings.isBluetoothEnabled()) {
            // Registering a null receiver for ACTION_BATTERY_CHANGED only returns the sticky
            // battery intent; the boolean is stored as the string "true" or "false".
            this.charging = String.valueOf(isBatteryCharging(mContext.getApplicationContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))));
        }
    }

    private void readLocationContext() {
        this.locationContext = LocationContext.getLocationContext();
    }

    private void readLocationProvider() {
        this.locationProvider = LocationProviderType.getActiveProvider(mContext);
    }

    /**
     * A missing status extra defaults to 0, which is not BATTERY_STATUS_CHARGING, so it counts as
     * not charging; a full battery does too.
     */
    private boolean isBatteryCharging(final Intent batteryStatus) {
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0) ==
                BatteryManager.BATTERY_STATUS_CHARGING;
    }

    private void readCarrier() {
        TelephonyManager tel = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // When the telephony service is unavailable, networkOperator stays null.
        if (tel != null) {
            this.networkOperator = tel.getNetworkOperatorName();
        }
    }

    private void readWifi() {
        WifiManager wifiMan = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMan != null) {
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (null != wifiInfo) {
                // Both values are stored exactly as WifiInfo returns them; both stay null when the
                // manager or connection info is null.
                this.wifiSsid = wifiInfo.getSSID();
                this.wifiBssid = wifiInfo.getBSSID();
            }

        }
    }

    /**
     * Always sets connectionType: "none" when there is no service or no connected network,
     * otherwise "wifi", "cellular" or "unknown".
     */
    private void readConnectionType() {
        ConnectivityManager connService = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connService) {
            this.connectionType = "none";
        } else {
            NetworkInfo activeNetwork = connService.getActiveNetworkInfo();

            // A network that is present but not yet connected is reported as "none".
            if (activeNetwork != null && activeNetwork.isConnected()) {
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        this.connectionType = "wifi";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        this.connectionType = "cellular";
                        break;
                    default:
                        // Any other network type, such as Ethernet, is reported as "unknown".
                        this.connectionType = "unknown";
                        break;
                }
            } else {
                this.connectionType = "none";
            }
        }
    }
}
