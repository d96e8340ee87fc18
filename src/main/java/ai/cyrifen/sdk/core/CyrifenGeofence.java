/*
 * Carries one server geofence through its stored forms. Gson fills it from the sync, getJson turns
 * it back into the JSON that the database and the monitored-geofence storage keep, and fromJson
 * reads that JSON again. contains measures a location against the centre and radius with
 * GeoDistance, and getExtractedNotificationIds turns the nids string into numeric ids.
 */
package ai.cyrifen.sdk.core;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence as the server sends it. The field names are the server's JSON keys: the sync fills
 * it with Gson, and the SQLite table and the monitored-geofence storage keep the same JSON.
 */
public class CyrifenGeofence {
    /**
     * One shared Gson instance, used by both getJson and fromJson so that both apply the same
     * field mapping.
     */
    private static final Gson GSON = new Gson();

    private String id;
    private double latitude;
    private double longitude;
    private int radius;
    /** enter, dwell or exit (see TriggerType) */
    private String type;
    /** Comma-separated notification ids, e.g. "1,2" */
    private String nids;
    private String data;
    /** Minutes to stay inside before a dwell counts */
    @SerializedName("dwell_time")
    private int dwellTime;
    /**
     * Polygon points as nested arrays; contains ignores them and uses only the centre and radius.
     */
    private Double[][] coordinates;

    public CyrifenGeofence(String id, double latitude, double longitude, String type, Double[][] coordinates, int radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
        this.coordinates = coordinates;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public String getType() {
        return type;
    }

    public String getNids() {
        return nids;
    }

    public String getData() {
        return data;
    }

    public int getDwellTime() {
        return dwellTime;
    }

    /**
     * @return the notification ids in nids; entries that are not numbers are left out
     */
    public Long[] getExtractedNotificationIds() {
        // Splits on commas and trims each part. "1, x,3" gives [1, 3] and logs a warning for " x",
        // and an empty entry such as the middle of "1,,2" is skipped the same way.
        List<Long> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(nids)) {
            for (String nid : nids.split(",")) {
                try {
                    ids.add(Long.parseLong(nid.trim()));
                } catch (NumberFormatException e) {
                    CyrifenLogger.log("WARNING", "Invalid notification id '" + nid + "' in geofence " + id);
                }
            }
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * Whether the location lies within the radius of the centre.
     */
    public boolean contains(Location location) {
        // The radius is in metres and the test is inclusive, so a point exactly on the edge counts
        // as inside. A fix at 52.5210, 13.4070 lies about 175 m from a centre at 52.5200, 13.4050,
        // so it is inside a 200 m fence.
        return GeoDistance.haversineDistance(longitude, latitude, location.getLongitude(), location.getLatitude()) <= radius;
    }

    public JSONObject getJson() {
        try {
            // Goes through Gson's string form so the keys, including dwell_time, match what
            // fromJson expects; Gson leaves out null fields such as an absent nids.
            return new JSONObject(GSON.toJson(this));
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", "Failed to serialise geofence " + id + ": " + e.getMessage());
            // On failure an empty object comes back, so callers never receive null.
            return new JSONObject();
        }
    }

    /**
     * The reverse of {@link #getJson()}.
     *
     * @return the geofence, or null when the JSON is empty or invalid
     */
    public static CyrifenGeofence fromJson(String json) {
        try {
            return GSON.fromJson(json, CyrifenGeofence.class);
        } catch (JsonSyntaxException e) {
            CyrifenLogger.log("JSON_ERROR", "Failed to parse geofence: " + e.getMessage());
            return null;
        }
    }

    public String getLogString() {
        return id + " ([" + latitude + " | " + longitude + "] and radius " + radius + ", type " + type + ")";
    }

    @Override
    public String toString() {
        return getJson().toString();
    }
}
