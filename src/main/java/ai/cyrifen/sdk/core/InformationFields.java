/*
 * Carries the device and network values for one location. from() fills a new instance with
 * collected values, fromJson() rebuilds one from stored JSON through update(), and toJson() writes
 * the fields back under snake_case keys. The user activity is read here but never written, because
 * LocationInfo puts it beside these keys in the same flat object.
 */
package ai.cyrifen.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, network and context values sent with a location. A value that was not collected stays
 * null and is left out of the JSON.
 */
public class InformationFields extends JsonModel {
    private static final String LOG_TAG = "InformationFields";

    private String deviceManufacturer;
    private String deviceModel;
    /**
     * Kept as text, not a boolean, and written out exactly as given.
     */
    private String charging;
    private String osVersion;
    private String networkOperator;
    private String wifiSsid;
    private String wifiBssid;
    private String connectionType;
    private String locationProvider;
    /**
     * Held as a LocationContext and converted to and from its string value only at the JSON
     * boundary.
     */
    private LocationContext locationContext;
    private UserActivity userActivity;

    public InformationFields() {
    }

    public static InformationFields from(String deviceManufacturer,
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
        InformationFields fields = new InformationFields();
        fields.deviceManufacturer = deviceManufacturer;
        fields.deviceModel = deviceModel;
        fields.charging = charging;
        fields.osVersion = osVersion;
        fields.networkOperator = networkOperator;
        fields.wifiSsid = wifiSsid;
        fields.wifiBssid = wifiBssid;
        fields.connectionType = connectionType;
        fields.locationProvider = locationProvider;
        // The context string is converted here, so callers pass the plain value.
        fields.locationContext = LocationContext.get(locationContext);
        fields.userActivity = userActivity;
        return fields;
    }

    /**
     * Starts from an all-null instance, so any key missing from the JSON stays null.
     */
    static InformationFields fromJson(JSONObject jsonObject) {
        InformationFields fields = new InformationFields();
        fields.update(jsonObject);
        return fields;
    }

    public UserActivity getUserActivity() {
        return userActivity;
    }

    public LocationContext getLocationContext() {
        return locationContext;
    }

    public void setLocationContext(LocationContext locationContext) {
        this.locationContext = locationContext;
    }

    @Override
    public void update(JSONObject jsonObject) {
        // Each load passes the current value as its default, so a missing key keeps what the
        // object already holds instead of clearing it. This lets update merge several objects into
        // one instance.
        deviceManufacturer = load(jsonObject, "device_manufacturer", deviceManufacturer);
        deviceModel = load(jsonObject, "device_model", deviceModel);
        charging = load(jsonObject, "charging", charging);
        osVersion = load(jsonObject, "os_version", osVersion);
        networkOperator = load(jsonObject, "network_operator", networkOperator);
        wifiSsid = load(jsonObject, "wifi_ssid", wifiSsid);
        wifiBssid = load(jsonObject, "wifi_bssid", wifiBssid);
        connectionType = load(jsonObject, "connection_type", connectionType);
        locationProvider = load(jsonObject, "location_provider", locationProvider);
        // Loaded with a null default and converted only when present, so a missing key keeps the
        // current context.
        String context = load(jsonObject, "location_context", (String) null);
        if (context != null) {
            locationContext = LocationContext.get(context);
        }
        // LocationInfo writes the user activity beside these fields.
        JSONObject activity = jsonObject.optJSONObject("user_activity");
        if (activity != null) {
            // A present activity object replaces the current one; an absent one leaves it as it
            // was.
            userActivity = new UserActivity(activity);
        }
    }

    /**
     * user_activity is not written here, so a round trip through toJson and update keeps whatever
     * activity the target already had.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // A null value leaves its key out.
            jsonObject.put("device_manufacturer", deviceManufacturer);
            jsonObject.put("device_model", deviceModel);
            jsonObject.put("charging", charging);
            jsonObject.put("os_version", osVersion);
            jsonObject.put("network_operator", networkOperator);
            jsonObject.put("wifi_ssid", wifiSsid);
            jsonObject.put("wifi_bssid", wifiBssid);
            jsonObject.put("connection_type", connectionType);
            jsonObject.put("location_provider", locationProvider);
            // Written as its getValue string, the form that update passes back through
            // LocationContext.get.
            jsonObject.put("location_context", locationContext == null ? null : locationContext.getValue());
        } catch (JSONException e) {
            // A failure is only logged; keys put before it stay in the returned object.
            CyrifenLogger.log("JSON_ERROR", LOG_TAG + ".toJson(): " + e.getMessage());
        }

        return jsonObject;
    }
}
