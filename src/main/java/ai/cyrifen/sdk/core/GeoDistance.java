/*
 * Computes the haversine great-circle distance on a sphere of radius 6,371 km;
 * CyrifenGeofence.contains uses it to test fence radii in metres.
 */
package ai.cyrifen.sdk.core;

/**
 * Great-circle distances between coordinates.
 */
public final class GeoDistance {
    private static final double EARTH_RADIUS_METERS = 6371000d;

    private GeoDistance() {
    }

    /**
     * Haversine distance between two points, each given longitude first.
     *
     * @return the distance in metres
     */
    public static double haversineDistance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Equal points give 0; from 52.5200, 13.4050 to 52.5210, 13.4070 the result is about 175
        // m.
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
