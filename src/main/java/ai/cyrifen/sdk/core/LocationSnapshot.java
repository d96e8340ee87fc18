/*
 * Holds a copy of an Android location fix in public fields and converts it to and from JSON with
 * snake_case keys. An instance is built either from a Location or from a JSON string through
 * fromJson, which fills a blank instance via update. toJson writes the same eleven keys that
 * update reads, so a snapshot survives a round trip.
 */
package ai.cyrifen.sdk.core;

import android.location.Location;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSnapshot extends JsonModel {
    private static final String LOG_TAG = "a0";

    public String provider;
    /**
     * Time of the fix from Location.getTime(), in milliseconds since the Unix epoch, UTC.
     */
    public long timestamp;
    public double latitude;
    public double longitude;
    public double altitude;
    public float speed;
    public float bearing;
    /**
     * Taken from Location.getAccuracy(), in meters.
     */
    public float horizontalAccuracy;
    public float verticalAccuracy;
    public float speedAccuracy;
    public float bearingAccuracy;

    public LocationSnapshot() {
        super();
    }

    public LocationSnapshot(Location location) {
        provider = location.getProvider();
        timestamp = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        speed = location.getSpeed();
        bearing = location.getBearing();
        horizontalAccuracy = location.getAccuracy();
        // These getters exist only from API 26; on older devices the three fields keep their
        // default of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            verticalAccuracy = location.getVerticalAccuracyMeters();
            speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
            bearingAccuracy = location.getBearingAccuracyDegrees();
        }
    }

    /**
     * Both a null string and malformed JSON give null (the latter after logging), so callers must
     * handle null.
     */
    public static LocationSnapshot fromJson(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            LocationSnapshot instance = new LocationSnapshot();
            instance.update(jsonObject);
            return instance;
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", LOG_TAG + ".fromJson(): " + e.getMessage());
            return null;
        }
    }

    @Override
    public void update(JSONObject jsonObject) {
        // Each key is read through the inherited load with the field's current value passed along;
        // on a fresh instance from fromJson that value is the field's Java default.
        provider = load(jsonObject, "provider", provider);
        timestamp = load(jsonObject, "timestamp", timestamp);
        latitude = load(jsonObject, "latitude", latitude);
        longitude = load(jsonObject, "longitude", longitude);
        altitude = load(jsonObject, "altitude", altitude);
        speed = load(jsonObject, "speed", speed);
        bearing = load(jsonObject, "bearing", bearing);
        horizontalAccuracy = load(jsonObject, "horizontal_accuracy", horizontalAccuracy);
        verticalAccuracy = load(jsonObject, "vertical_accuracy", verticalAccuracy);
        speedAccuracy = load(jsonObject, "speed_accuracy", speedAccuracy);
        bearingAccuracy = load(jsonObject, "bearing_accuracy", bearingAccuracy);
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // A null provider leaves the key out, because org.json drops any key put with a null
            // value.
            jsonObject.put("provider", provider);
            jsonObject.put("timestamp", timestamp);
            // org.json rejects NaN and infinite numbers with JSONException. The catch then returns
            // an object holding only the keys put before the failing one.
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("altitude", altitude);
            jsonObject.put("speed", speed);
            jsonObject.put("bearing", bearing);
            jsonObject.put("horizontal_accuracy", horizontalAccuracy);
            jsonObject.put("vertical_accuracy", verticalAccuracy);
            jsonObject.put("speed_accuracy", speedAccuracy);
            jsonObject.put("bearing_accuracy", bearingAccuracy);
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", LOG_TAG + ".toJson(): " + e.getMessage());
            e.printStackTrace();
        }

        return jsonObject;
    }
}
