// Stands in for Google Play services' activity recognition result (DetectedActivity) here: an
// activity type code and the confidence in it (UserActivity reads both).
package com.google.android.gms.location;

public class DetectedActivity {
    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
