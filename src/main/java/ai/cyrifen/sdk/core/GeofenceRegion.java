package ai.cyrifen.sdk.core;

import java.util.List;

/**
 * Base class of an area represented by a geofence.
 */
abstract class GeofenceRegion {
    /**
     * Subclasses supply type, location, notifications, radius and centre for one area.
     */
    public abstract int getType();
    public abstract LocationInterface getLocation();
    public abstract List getNotifications();
    public abstract long getRadius();
    public abstract GeoPoint getCenter();
}
