/*
 * Lists the SDK setup stages in the order they are declared.
 */
package sdk.enums

enum class SdkFlowState {
    NONE,
    STARTED,
    CHECKING_AD_ID,
    FETCHING_CONSENT_MODELS,
    FETCHING_USER_CONSENTS,
    CHECKING_CONSENTS,
    ANDROID_BELOW_10_LOCATION_PERMISSION_REQUESTED,
    ANDROID_10_LOCATION_PERMISSION_REQUESTED,
    ANDROID_ABOVE_10_FOREGROUND_LOCATION_PERMISSION_REQUESTED,
    ANDROID_ABOVE_10_BACKGROUND_LOCATION_PERMISSION_REQUESTED,
    UPLOADING_USER_CONSENTS,
    FINISHED;

    companion object {
        /**
         * Needs an exact, case-sensitive name; first throws NoSuchElementException when no
         * constant matches.
         */
        fun fromName(name: String) = SdkFlowState.values().first { it.name == name }
    }
}
