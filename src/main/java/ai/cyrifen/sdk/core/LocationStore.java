/*
 * The two time bounds meet: getLocations excludes the given time and removeLocations includes it,
 * so fetching after T and removing up to T cover each location exactly once.
 */
package ai.cyrifen.sdk.core;

import java.util.List;

/**
 * Keeps locations until they have been dispatched.
 */
public interface LocationStore {

    void store(LocationInterface location);

    /** Locations created after the given time (epoch milliseconds), oldest first, or null. */
    List<LocationInterface> getLocations(long sinceTimestamp);

    /** Removes the locations created at or before the given time (epoch milliseconds). */
    void removeLocations(long beforeTimestamp);

    LocationInterface getLastLocation();
}
