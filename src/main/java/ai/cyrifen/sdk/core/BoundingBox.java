package ai.cyrifen.sdk.core;

import android.util.Range;

// Expressed as 2 intervals, one for lat and one for lon
class BoundingBox {
    private Range latRange;
    private Range lngRange;

    /**
     * Bounding box coordinates
     * @param bottomLat
     * @param topLat
     * @param leftLng
     * @param rightLng
     */
    BoundingBox(Double bottomLat, Double topLat, Double leftLng, Double rightLng) {
        // android.util.Range throws if lower exceeds upper, so bottomLat <= topLat and leftLng <=
        // rightLng are required.
        this(new Range(bottomLat, topLat), new Range(leftLng, rightLng));
    }

    /**
     * Constructor used internally to avoid duplicated declarations
     * @param latRange
     * @param lngRange
     */
    BoundingBox(Range latRange, Range lngRange) {
        // Both ranges must hold Double bounds, because the getters and shrink() cast to Double.
        this.latRange = latRange;
        this.lngRange = lngRange;
    }

    /**
     * Moves each edge of the bounding box inwards by a quarter of its span
     */
    public void shrink() {
        // Keeps the centre and halves the span. For example, lat 50.0–51.0 gives a delta of 0.25
        // and becomes 50.25–50.75.
        double latDelta = ((Double)latRange.getUpper() - (Double)latRange.getLower()) / 4;
        latRange = new Range((Double)latRange.getLower() + latDelta, (Double)latRange.getUpper() - latDelta);

        double lonDelta = ((Double)lngRange.getUpper() - (Double)lngRange.getLower()) / 4;
        lngRange = new Range((Double)lngRange.getLower() + lonDelta, (Double)lngRange.getUpper() - lonDelta);
    }

    /**
     * Check whether the distances is covered or not by the horizontal or vertical
     * defined limits (in meters)
     * @param horizontal
     * @param vertical
     * @return
     */
    public boolean isWithin(double horizontal, double vertical) {
        // True if either the bottom edge width fits horizontal or the left edge height fits
        // vertical; both are not required.
        if(GeoDistance.haversineDistance(getLngMin(), getLatMin(), getLngMax(), getLatMin()) <= horizontal) {
            return true;
        }

        if(GeoDistance.haversineDistance(getLngMin(), getLatMin(), getLngMin(), getLatMax()) <= vertical) {
            return true;
        }

        return false;
    }

    public double getLatMin() {
        return (Double) latRange.getLower();
    }

    public double getLatMax() {
        return (Double) latRange.getUpper();
    }

    public double getLngMin() {
        return (Double) lngRange.getLower();
    }

    public double getLngMax() {
        return (Double) lngRange.getUpper();
    }

    /**
     * Bounding box intervals
     * @return String - [ minLat, minLon ] -> [ maxLat, maxLon ]
     */
    @Override
    public String toString() {
        return  "[ " + latRange.getLower() + ", " + lngRange.getLower() + " ]" +
                " -> " +
                "[ " + latRange.getUpper() + ", " + lngRange.getUpper() + " ]";
    }
}
