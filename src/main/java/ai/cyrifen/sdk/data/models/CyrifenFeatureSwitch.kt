/*
 * Enum of feature switches, holding a single switch for tracking triggered geofences.
 */
package ai.cyrifen.sdk.data.models

public enum class CyrifenFeatureSwitch {
  TRACK_TRIGGERED_GEOFENCES
}
