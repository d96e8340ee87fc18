/*
 * Maps geofence transition words onto ENTER, DWELL or EXIT.
 */
package sdk.enums

import java.util.Locale

enum class TriggerType(private val value: List<String> ) {
    ENTER(listOf("enter", "entry", "entered", "entering")),
    DWELL(listOf("dwell", "dwelled", "dwelling")),
    EXIT(listOf("exit", "exited", "exiting"));

    /**
     * Lowercases input before matching, so "Dwelling" is valid for DWELL; null never matches.
     */
    fun isValidForType(input: String?) = value.contains(input?.lowercase(Locale.ROOT))
}
