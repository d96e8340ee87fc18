/*
 * Gives the SDK read access to geofences kept in two places: JSON strings in the multi-process
 * storage, read fresh on every call, and a SQLite table whose whole content the server set
 * replaces. init must run before any other call, because every method uses the context or the
 * store that init sets. Later init calls are ignored.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the geofences GeofenceMonitor keeps in the shared storage (the meta fence and the
 * monitored list) and keeps the server's geofences in SqliteLocationStore's geofence table.
 */
abstract class GeofenceStorage {
    private static final String LOG_TAG = "GeofenceStorage";

    private static Context appContext;
    private static SqliteLocationStore locationStore;

    static void init(Context context) {
        // Already initialised: the first context wins, and repeated calls cost nothing.
        if (locationStore != null) return;
        // The application context is kept rather than the caller's, so the static field does not
        // hold on to an activity.
        appContext = context.getApplicationContext();
        locationStore = new SqliteLocationStore(CyrifenDatabaseHelper.getInstance(appContext));
    }

    /**
     * A fresh storage per read, since GeofenceMonitor writes through its own instance and a cached
     * value would be stale.
     */
    private static String readString(String key) {
        return MultiProcessStorage.openNamed(appContext, "cyrifen_multi_process_storage").getString(key, null);
    }

    /**
     * @return the stored meta geofence, or null when there is none
     */
    static CyrifenGeofence getMetaGeofence() {
        String json = readString("cyrifen_geofences_meta");
        return json == null ? null : CyrifenGeofence.fromJson(json);
    }

    /**
     * @return the stored monitored geofences (selection, meta and current-location fences), or
     * null when none are stored
     */
    static List<CyrifenGeofence> getMonitoredGeofences() {
        String json = readString("cyrifen_geofences_current");
        if (json == null) return null;
        List<CyrifenGeofence> geofences = new ArrayList<>();
        // A malformed array stops parsing at the first bad element, and the fences read before it
        // are still returned, so the result can be partial. Entries that fromJson rejects as null
        // are dropped. An empty stored array gives an empty list, not null.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                CyrifenGeofence geofence = CyrifenGeofence.fromJson(array.getJSONObject(i).toString());
                if (geofence != null) {
                    geofences.add(geofence);
                }
            }
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", LOG_TAG + ".getMonitoredGeofences(): " + e.getMessage());
        }
        return geofences;
    }

    /**
     * Replaces the stored geofences with the server's set.
     */
    static void storeServerGeofences(List<CyrifenGeofence> geofences) {
        // Delete runs before insert, so the table ends up holding exactly the given list; an empty
        // list leaves it empty.
        locationStore.deleteAllGeofences();
        locationStore.insertGeofences(geofences);
        CyrifenLogger.log("DATABASE", "Stored " + geofences.size() + " geofences");
    }

    static long getStoredGeofenceCount() {
        return locationStore.countGeofences();
    }
}
