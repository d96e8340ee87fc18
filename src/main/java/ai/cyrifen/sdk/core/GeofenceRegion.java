package ai.cyrifen.sdk.core;

import java.util.List;

/**
 * Base class of an area represented by a geofence.
 */
abstract class GeofenceRegion {
    /**
     * Subclasses supply shrink count, location, geofences, duration and box deltas for one area.
     */
    public abstract int getShrinkCount();
    public abstract LocationInterface getLocation();
    public abstract List getGeofences();
    public abstract long getDurationMillis();
    public abstract GeoPoint getBoxDeltas();
}
