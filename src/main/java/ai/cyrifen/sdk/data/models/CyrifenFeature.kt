/*
 * Values for withFeatures; the dialog-driven tests pass both together.
 */
package ai.cyrifen.sdk.data.models

/**
 * The consent steps an app turns on with CyrifenConfiguration.withFeatures.
 */
public enum class CyrifenFeature {
  GDPR_CONSENT,
  LOCATION_PERMISSION
}
