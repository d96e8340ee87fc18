/*
 * Wraps one location for storage and dispatch in two modes: built from a live Location with its
 * extras, or rebuilt from a creation time and saved JSON text. getJson merges the snapshot, the ad
 * fields, the device fields and the activity into one flat object. The getters fall back to 0 when
 * there is no fix.
 */
package ai.cyrifen.sdk.core;

import android.location.Location;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Iterator;

/**
 * A location fix with the ad id, device fields and user activity. A new fix makes its JSON when
 * asked, because the location context is set after it is built; a stored one keeps its JSON.
 */
public class LocationInfo implements LocationInterface {
    private static final String LOG_TAG = "LocationInfo";

    private final Date created;
    private final LocationSnapshot fix;
    private final AdvertisingIdClient.Info advertisingInfo;
    private final InformationFields informationFields;
    private final UserActivity userActivity;
    private final JSONObject storedJson;

    public LocationInfo(Location location, AdvertisingIdClient.Info advertisingInfo, InformationFields informationFields, UserActivity userActivity) {
        // The creation time is taken at construction, not from the fix's own timestamp.
        this.created = new Date();
        // A null location leaves fix null, and the coordinate and time getters then give 0.
        this.fix = location == null ? null : new LocationSnapshot(location);
        this.advertisingInfo = advertisingInfo;
        this.informationFields = informationFields;
        this.userActivity = userActivity;
        this.storedJson = null;
    }

    public LocationInfo(Date created, String storedJson) {
        JSONObject json;
        try {
            json = new JSONObject(storedJson);
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", LOG_TAG + "(): " + e.getMessage());
            // Unreadable text becomes an empty object, so the fix and the fields load as defaults
            // instead of failing.
            json = new JSONObject();
        }
        this.created = created;
        this.storedJson = json;
        this.fix = new LocationSnapshot();
        this.fix.update(json);
        // No Info is rebuilt; getJson returns the stored JSON, which carries whatever ad fields it
        // already had.
        this.advertisingInfo = null;
        this.informationFields = InformationFields.fromJson(json);
        // The activity comes from the user_activity key that InformationFields.update reads.
        this.userActivity = informationFields.getUserActivity();
    }

    public double getLatitude() {
        return fix == null ? 0 : fix.latitude;
    }

    public double getLongitude() {
        return fix == null ? 0 : fix.longitude;
    }

    public long getTimeStampSecs() {
        // Integer division truncates, so a timestamp of 12999 gives 12.
        return fix == null ? 0 : fix.timestamp / 1000L;
    }

    @Override
    public LocationInfo getLocationInfo() {
        return this;
    }

    @Override
    public InformationFields getInformationFields() {
        return informationFields;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public JSONObject getJson() {
        if (storedJson != null) {
            // Returns the parsed object itself, so a caller's changes show up in later calls.
            return storedJson;
        }
        JSONObject json = fix == null ? new JSONObject() : fix.toJson();
        try {
            if (advertisingInfo != null) {
                json.put("ad_id", advertisingInfo.getId());
                json.put("limit_ad_tracking", advertisingInfo.isLimitAdTrackingEnabled());
            }
            if (informationFields != null) {
                JSONObject fields = informationFields.toJson();
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Device keys are copied flat beside the fix keys and overwrite any fix key of
                    // the same name. InformationFields.update reads them back from this flat form.
                    json.put(key, fields.get(key));
                }
            }
            if (userActivity != null) {
                // Written last, under the key that InformationFields.update reads for the
                // activity.
                json.put("user_activity", userActivity.toJson());
            }
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", LOG_TAG + ".getJson(): " + e.getMessage());
        }
        return json;
    }

    @Override
    public String toString() {
        return "[ " + getLatitude() + " | " + getLongitude() + " ]";
    }
}
