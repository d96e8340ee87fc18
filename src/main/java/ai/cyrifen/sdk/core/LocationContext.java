/*
 * Lists the sources a location can come from, each with a string value. It chooses between the
 * foreground and background fused-location values from this process's importance.
 */
package ai.cyrifen.sdk.core;

import android.app.ActivityManager;

import java.util.HashMap;
import java.util.Map;

public enum LocationContext {
    UNKOWN("unknown"),
    FGROUND("fground"),
    BGROUND("bground"),
    GEOFENCE_ENTER("geofence_entry"),
    GEOFENCE_DWELL("geofence_dwell"),
    GEOFENCE_EXIT("geofence_exit"),
    GOOGLE_FUSED("fused_location"),
    GOOGLE_FUSED_BACKGROUND("fused_location_background"),
    OTHER("other");

    /**
     * Reverse map from string value to constant, filled once in the static block below.
     */
    private static final Map<String, LocationContext> lookup = new HashMap<>();

    static {
        for (LocationContext locationContext : LocationContext.values()) {
            lookup.put(locationContext.getValue(), locationContext);
        }
    }

    private final String value;

    LocationContext(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match; an unknown string or null returns null.
     */
    public static LocationContext get(String value){
        return lookup.get(value);
    }

    String getValue() {
        return this.value;
    }

    /**
     * Fills a fresh RunningAppProcessInfo for the calling process; both foreground and visible
     * importance count as foreground.
     */
    static boolean isForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * The choice reflects process state when this is called, not when the fix was taken.
     */
    public static LocationContext getLocationContext() {
        if(isForeground()) return GOOGLE_FUSED;
        else return GOOGLE_FUSED_BACKGROUND;
    }
}
