/*
 * Holds SDK runtime settings and converts them between three forms. The first is a stored JSON
 * object with cyrifen_-prefixed keys (toJson/fromJson). The second is a server parameter object
 * whose time values come in minutes (fromServerParameters). The third is a set of built-in
 * defaults. A second, separate set of boolean flags, filled only through the nested Builder,
 * answers the SettingsFlags queries; the JSON paths never read or write those flags, and the
 * Builder never sets the location or geofence values. Intervals and the restart timeout are
 * seconds, maxWaitTime is milliseconds, and distances are meters.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;

import app.api.DeviceManufacturer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfig implements SettingsFlags {
    private static final String TAG = "i";

    /**
     * Detected once when the class loads; every Samsung key lookup below reads this cached value.
     */
    private static final DeviceManufacturer manufacturer = DeviceManufacturer.detect();

    private boolean sdkEnabled;
    private boolean geofencingEnabled = true;
    /**
     * Empty until fromJson replaces it or addDefaultEndpoint appends to it; the server path leaves
     * it empty.
     */
    private List<ApiRequest> endpoints = new ArrayList<>();
    private long locationInterval;
    private long fastestLocationInterval;
    private long transmissionInterval;
    private long maxWaitTime;
    private long smallestDisplacement;
    private long locationRestartTimeout;
    private int geofenceRadius;
    private int maxNotificationsPerDay;
    /**
     * These initializers give 1 for both refusal limits and true for geofencing and logging in
     * every constructor, including the one used by the Builder.
     */
    private int maxConsentRefuseCount = 1;
    private int maxPermissionRefuseCount = 1;
    private boolean loggingEnabled = true;

    /**
     * Leaves sdkEnabled false and the intervals, distances, radius and notification limit at zero;
     * fromJson overwrites all of them.
     */
    public SdkConfig() {
        endpoints = new ArrayList<>();
    }

    /**
     * Every argument is assigned unchanged, with no unit conversion or range check. loggingEnabled
     * is not a parameter and keeps its initializer value, true.
     */
    public SdkConfig(boolean sdkEnabled,
                     boolean geofencingEnabled,
                     long locationInterval,
                     long fastestLocationInterval,
                     long transmissionInterval,
                     long maxWaitTime,
                     long smallestDisplacement,
                     long locationRestartTimeout,
                     int geofenceRadius,
                     int maxNotificationsPerDay,
                     int maxConsentRefuseCount,
                     int maxPermissionRefuseCount) {
        this();
        this.sdkEnabled = sdkEnabled;
        this.geofencingEnabled = geofencingEnabled;
        this.locationInterval = locationInterval;
        this.fastestLocationInterval = fastestLocationInterval;
        this.transmissionInterval = transmissionInterval;
        this.maxWaitTime = maxWaitTime;
        this.smallestDisplacement = smallestDisplacement;
        this.locationRestartTimeout = locationRestartTimeout;
        this.geofenceRadius = geofenceRadius;
        this.maxNotificationsPerDay = maxNotificationsPerDay;
        this.maxConsentRefuseCount = maxConsentRefuseCount;
        this.maxPermissionRefuseCount = maxPermissionRefuseCount;
    }

    /**
     * Returns a fresh instance on each call, so callers may change it freely; endpoints stay empty
     * until addDefaultEndpoint is called.
     */
    public static SdkConfig defaults() {
        return new SdkConfig(
                true,
                true,
                600, // 10 minutes in seconds
                60, // in seconds
                60*60, // in seconds
                60*60*1000, // in milliseconds
                100, // in meters
                6*60*60, //in seconds
                200, //in meters
                3, // per day
                1,
                1
        );
    }

    public static SdkConfig fromJsonString(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    /**
     * A missing key falls back to the same value defaults() uses, except endpoints, which stay
     * empty, and logging, which stays true. A key that is present with the wrong type makes the
     * get call throw JSONException out of this method.
     */
    public static SdkConfig fromJson(JSONObject json) throws JSONException {
        SdkConfig config = new SdkConfig();
        // Stored endpoints are read as a string and parsed by ApiRequest.fromJsonArray.
        config.endpoints = json.has("cyrifen_endpoints") ? ApiRequest.fromJsonArray(json.getString("cyrifen_endpoints")) : config.endpoints;
        config.sdkEnabled = json.has("cyrifen_sdk_enabled") ? json.getBoolean("cyrifen_sdk_enabled") : true;
        config.geofencingEnabled = json.has("cyrifen_geofencing_enabled") ? json.getBoolean("cyrifen_geofencing_enabled") : true;
        config.locationInterval = json.has("cyrifen_location_interval") ? json.getLong("cyrifen_location_interval") : 600;
        config.fastestLocationInterval = json.has("cyrifen_fastest_location_interval") ? json.getLong("cyrifen_fastest_location_interval") : 60;
        config.transmissionInterval = json.has("cyrifen_transmission_interval") ? json.getLong("cyrifen_transmission_interval") : 60*60;
        config.maxWaitTime = json.has("cyrifen_max_wait_time") ? json.getLong("cyrifen_max_wait_time") : 60*60*1000;
        config.smallestDisplacement = json.has("cyrifen_smallest_displacement") ? json.getLong("cyrifen_smallest_displacement") : 100;
        config.locationRestartTimeout = json.has("cyrifen_location_restart_timeout") ? json.getLong("cyrifen_location_restart_timeout") : 6*60*60;
        config.geofenceRadius = json.has("current_geofence_radius") ? json.getInt("current_geofence_radius") : 200;
        config.maxNotificationsPerDay = json.has("max_notifications_per_day") ? json.getInt("max_notifications_per_day") : 3;
        config.maxConsentRefuseCount = json.has("max_consent_refuse_count") ? json.getInt("max_consent_refuse_count") : 1;
        config.maxPermissionRefuseCount = json.has("max_permission_refuse_count") ? json.getInt("max_permission_refuse_count") : 1;
        config.loggingEnabled = json.has("cyrifen_logging_enabled") ? json.getBoolean("cyrifen_logging_enabled") : config.loggingEnabled;
        return config;
    }

    /**
     * Starts from defaults() and overrides each field the server object supplies. Absent or
     * unreadable values keep the default, because the opt getters return the fallback. Endpoints
     * and logging are not touched here.
     */
    public static SdkConfig fromServerParameters(JSONObject json) {
        SdkConfig config = defaults();
        CyrifenLogger.log(CyrifenLogger.NONE, "Using " + (isSamsung() ? "Samsung" : "default") + " settings from server.");
        config.sdkEnabled = getBooleanSetting(json, "tracking", config.sdkEnabled);
        config.geofencingEnabled = getBooleanSetting(json, "geofence", config.geofencingEnabled);
        // Server time values are minutes: a location_interval of 15 stores 60*15 = 900 seconds.
        // When the key is absent, the default 600/60 = 10 converts back to 600.
        config.locationInterval = 60L * getLongSetting(json, "location_interval", config.locationInterval / 60L);
        config.fastestLocationInterval = 60L * getLongSetting(json, "fastest_location_interval", config.fastestLocationInterval / 60L);
        config.transmissionInterval = 60L * getLongSetting(json, "transmission_interval", config.transmissionInterval / 60L);
        // maximum_wait_time is also in minutes, but the field is milliseconds, so 30 becomes
        // 1,800,000. The default 3,600,000/60,000 = 60 restores one hour.
        config.maxWaitTime = 60_000L * getLongSetting(json, "maximum_wait_time", config.maxWaitTime / 60_000L);
        // Displacement and the radius below are taken as they are, with no unit scaling.
        config.smallestDisplacement = getLongSetting(json, "small_displacement", config.smallestDisplacement);
        config.locationRestartTimeout = 60L * getLongSetting(json, "location_restart_timeout", config.locationRestartTimeout / 60L);
        config.geofenceRadius = getIntSetting(json, "current_geofence_radius", config.geofenceRadius);
        // Server key names differ from the stored ones; the per-consumer count lands in
        // maxNotificationsPerDay.
        config.maxNotificationsPerDay = getIntSetting(json, "max_notifications_per_consumer", config.maxNotificationsPerDay);
        config.maxConsentRefuseCount = getIntSetting(json, "screen_gdpr_repeat", config.maxConsentRefuseCount);
        config.maxPermissionRefuseCount = getIntSetting(json, "screen_always_repeat", config.maxPermissionRefuseCount);
        return config;
    }

    private static boolean isSamsung() {
        return DeviceManufacturer.SAMSUNG == manufacturer;
    }

    // On Samsung devices a manufacturer-prefixed key takes precedence over the plain key
    private static boolean getBooleanSetting(JSONObject json, String key, boolean defaultValue) {
        // If the prefixed key exists but holds a value optBoolean cannot read as a boolean, the
        // default is returned and the plain key is not consulted.
        if (isSamsung() && json.has(DeviceManufacturer.SAMSUNG.prefix + key)) {
            return json.optBoolean(DeviceManufacturer.SAMSUNG.prefix + key, defaultValue);
        } else {
            return json.optBoolean(key, defaultValue);
        }
    }

    /**
     * Same prefixed-key precedence as the boolean lookup, reading an int.
     */
    private static int getIntSetting(JSONObject json, String key, int defaultValue) {
        if (isSamsung() && json.has(DeviceManufacturer.SAMSUNG.prefix + key)) {
            return json.optInt(DeviceManufacturer.SAMSUNG.prefix + key, defaultValue);
        } else {
            return json.optInt(key, defaultValue);
        }
    }

    /**
     * Same precedence for long values; callers pass a fallback already converted to the server's
     * unit.
     */
    private static long getLongSetting(JSONObject json, String key, long defaultValue) {
        if (isSamsung() && json.has(DeviceManufacturer.SAMSUNG.prefix + key)) {
            return json.optLong(DeviceManufacturer.SAMSUNG.prefix + key, defaultValue);
        } else {
            return json.optLong(key, defaultValue);
        }
    }

    /**
     * Writes the same keys fromJson reads, so a stored string parses back into these fields. The
     * builder flags are not written.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("cyrifen_endpoints", ApiRequest.toJsonArray(endpoints));
            json.put("cyrifen_sdk_enabled", sdkEnabled);
            json.put("cyrifen_geofencing_enabled", geofencingEnabled);
            json.put("cyrifen_location_interval", locationInterval);
            json.put("cyrifen_fastest_location_interval", fastestLocationInterval);
            json.put("cyrifen_transmission_interval", transmissionInterval);
            json.put("cyrifen_max_wait_time", maxWaitTime);
            json.put("cyrifen_smallest_displacement", smallestDisplacement);
            json.put("cyrifen_location_restart_timeout", locationRestartTimeout);
            json.put("current_geofence_radius", geofenceRadius);
            json.put("max_notifications_per_day", maxNotificationsPerDay);
            json.put("max_consent_refuse_count", maxConsentRefuseCount);
            json.put("max_permission_refuse_count", maxPermissionRefuseCount);
            json.put("cyrifen_logging_enabled", loggingEnabled);
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", TAG + ".getJson(): " + e.getMessage());
        }
        return json;
    }

    /**
     * SettingsManager persists this string, so it must stay the JSON produced by toJson.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    public List<ApiRequest> getEndpoints() {
        return endpoints;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public boolean isGeofencingEnabled() {
        return geofencingEnabled;
    }

    public long getLocationInterval() {
        return locationInterval;
    }

    public long getFastestLocationInterval() {
        return fastestLocationInterval;
    }

    public long getTransmissionInterval() {
        return transmissionInterval;
    }

    public long getMaxWaitTime() {
        return maxWaitTime;
    }

    public long getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public long getLocationRestartTimeout() {
        return locationRestartTimeout;
    }

    public int getGeofenceRadius() {
        return geofenceRadius;
    }

    public int getMaxNotificationsPerDay() {
        return maxNotificationsPerDay;
    }

    /**
     * Logs on every call, so each read of either refusal limit adds a log entry.
     */
    public int getMaxConsentRefuseCount() {
        CyrifenLogger.log(CyrifenLogger.NONE, "Using server maxConsentRefuseCount");
        return maxConsentRefuseCount;
    }
    public int getMaxPermissionRefuseCount() {
        CyrifenLogger.log(CyrifenLogger.NONE, "Using server maxPermissionRefuseCount");
        return maxPermissionRefuseCount;
    }

    /**
     * Appends the tracking URL from the app config. Each call adds another entry, and nothing
     * checks whether one is already present.
     */
    public void addDefaultEndpoint() {
        ApiRequest endpoint = ApiRequest.builder(app.config.ApiConfig.trackUrl).build();
        endpoints.add(endpoint);
    }

    Context context;

    /**
     * Each SettingsFlags query below returns one builder-set field. On instances made by the other
     * constructors, they all return false.
     */
    @Override
    public boolean isLocationEnabled() {
        return cacheEnabled;
    }

    @Override
    public boolean isAdIdEnabled() {
        return retryEnabled;
    }

    @Override
    public boolean isSensorEnabled() {
        return geofencingFlag;
    }

    @Override
    public boolean isWifiEnabled() {
        return loggingFlag;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return analyticsEnabled;
    }

    @Override
    public boolean isMotionEnabled() {
        return debugEnabled;
    }

    @Override
    public boolean isBatteryEnabled() {
        return trackingEnabled;
    }

    @Override
    public boolean isNetworkEnabled() {
        return backgroundEnabled;
    }

    @Override
    public boolean isAppUsageEnabled() {
        return verboseEnabled;
    }

    // The builder has no flag for the OS version, so it is always collected.
    @Override
    public boolean isOsVersionEnabled() {
        return false;
    }


    /**
     * The flags have no setters and are assigned only here, from the builder.
     * Copies the flags and the interceptors reference. The endpoint and headers are not kept; they
     * only matter inside build().
     */
    public SdkConfig(Builder builder) {
        // The Builder already reduced this to the application context.
        this.context = builder.context;
        this.interceptors = builder.interceptors;
        this.debugEnabled = builder.debugEnabled;
        this.analyticsEnabled = builder.analyticsEnabled;
        this.trackingEnabled = builder.trackingEnabled;
        this.geofencingFlag = builder.geofencingEnabled;
        this.retryEnabled = builder.retryEnabled;
        this.verboseEnabled = builder.verboseEnabled;
        this.backgroundEnabled = builder.backgroundEnabled;
        this.loggingFlag = builder.loggingEnabled;
        this.cacheEnabled = builder.cacheEnabled;
    }

    /**
     * Collects the application context, an interceptor list and the flag values; build() turns
     * them into an SdkConfig.
     */
    static final class Builder {
        private Context context;
        private ArrayList interceptors;
        private String endpoint;
        private HashMap headers;
        private boolean debugEnabled;
        private boolean analyticsEnabled;
        private boolean trackingEnabled;
        private boolean geofencingEnabled;
        private boolean retryEnabled;
        private boolean verboseEnabled;
        private boolean backgroundEnabled;
        private boolean loggingEnabled;
        private boolean cacheEnabled;

        public Builder(Context appContext, ArrayList interceptors) {
            // getApplicationContext() keeps a process-wide context, so the config does not hold an
            // Activity or Service.
            this.context = appContext.getApplicationContext();
            this.interceptors = interceptors;
        }

        public SettingsFlags build() {
            if (this.endpoint != null) {
                // When an endpoint is set, it and its headers are wrapped as one ApiRequest and
                // placed after the caller's interceptors.
                ApiRequest sdkPassthroughRouteInterceptor = new ApiRequest(this.endpoint, this.headers);
                // A null list is replaced only here; without an endpoint, a null list is passed on
                // as null.
                if (this.interceptors == null) {
                    this.interceptors = new ArrayList();
                }
                // This is the same list object given to the constructor, so the caller's list
                // grows too, and calling build() twice appends the entry twice.
                this.interceptors.add(sdkPassthroughRouteInterceptor);
            }

            // The return type is the SettingsFlags interface, so callers see only the flag
            // queries.
            return new SdkConfig(this);
        }
    }

    private ArrayList interceptors;
    private boolean debugEnabled;
    private boolean analyticsEnabled;
    private boolean trackingEnabled;
    private boolean geofencingFlag;
    private boolean retryEnabled;
    private boolean verboseEnabled;
    private boolean backgroundEnabled;
    private boolean loggingFlag;
    private boolean cacheEnabled;
}
