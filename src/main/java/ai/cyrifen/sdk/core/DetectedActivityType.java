/*
 * Maps integer activity codes to named constants by scanning every value in turn.
 */
package ai.cyrifen.sdk.core;

public enum DetectedActivityType {
    IN_VEHICLE(0),
    ON_BICYCLE(1),
    ON_FOOT(2),
    STILL(3),
    UNKNOWN(4),
    TILTING(5),
    WALKING(7),
    RUNNING(8);

    private int code;

    DetectedActivityType(int code) {
        this.code = code;
    }

    public static DetectedActivityType fromCode(int code) {
        for (DetectedActivityType type : values()) {
            if (type.code == code) return type;
        }
        // Codes with no constant, such as 6, yield UNKNOWN rather than null.
        return UNKNOWN;
    }
}
