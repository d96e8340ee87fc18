package ai.cyrifen.sdk.core;

/**
 * Coordinates by latitude and longitude
 */
class GeoPoint {
    private Double latitude;
    private Double longitude;

    /**
     * Initialise the class with latitude and longitude
     * @param latitude Double
     * @param longitude Double
     */
    public GeoPoint(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Scale the latitude with the GeofenceMonitor factors, never going
     * below the default radius.
     *
     * @return the normalised latitude
     */
    public Double getNormalizedLatitude() {
        // Latitude must be non-null because it is unboxed here. The division happens before the
        // multiplication.
        double computedValue = latitude / GeofenceMonitor.mediumBoxDelta * GeofenceMonitor.maxRadius - GeofenceMonitor.minRadius;

        // Results below the default radius are raised to it.
        return (computedValue < GeofenceMonitor.defaultRadius) ? GeofenceMonitor.defaultRadius : (Double)computedValue;
    }
}
