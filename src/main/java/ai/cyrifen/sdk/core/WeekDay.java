/*
 * Seven constants with no fields, so each day is identified only by its name and its position.
 */
package ai.cyrifen.sdk.core;

/**
 * The days of the week in the order of the server's day numbers: day 1 is MONDAY, day 7 is SUNDAY
 * (ISO 8601). TimeWindow stores a day by its name.
 */
public enum WeekDay {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}
