/*
 * Holds the whole consent flow in one Realm object. The instance methods read and change consents
 * on a copy, while the companion functions load the stored state, apply a change and save it back.
 * Consent checks combine the user's answers with the ad id and whether tracking with it is
 * allowed. Refusal counts and the last request time decide whether the user may be asked again.
 */
package ai.cyrifen.sdk.data.models

import ai.cyrifen.sdk.constants.ConsentState
import ai.cyrifen.sdk.managers.RealmManager
import app.config.ApiConfig
import app.storage.parseConsentMap
import app.storage.saveToRealm
import app.storage.serializeConsentMap
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import sdk.consent.findConsentModel
import sdk.consent.findUserConsent
import sdk.enums.ConsentType
import sdk.enums.SdkFlowState
import java.util.Date

/**
 * The consent flow's state: the ad id, the consent models and the user's consents, the consents
 * the app holds itself and where the flow is. One state is stored; load() gives a detached copy
 * and saveToRealm() stores it back.
 */
open class ConsentManagerState : RealmObject() {

    /**
     * The primary key; nothing here sets it, so every new state keeps the default 0.
     */
    @PrimaryKey
    var id: Int = 0
    var forceAskConsents: Boolean = false
    var startRequested: Boolean = false
    var adId: String? = null
    var adIdTrackingAllowed: Boolean = false
    var consentModels: RealmList<ConsentModel> = RealmList()
    var shouldUploadUserConsents: Boolean = false
    var userConsents: RealmList<UserConsent> = RealmList()
    /**
     * Epoch milliseconds, and 0 until prepareForAsking first runs, so the first timing check
     * passes. With a 1000 ms sync interval, a request stored at now minus 1000 still blocks
     * asking, while one stored at now minus 1001 allows it.
     */
    var lastConsentRequestTimestamp: Long = 0
    var configuration: CyrifenConfiguration? = null
    // "TYPE:bool" entries, see parseConsentMap
    var appConsentsString: String = ""
    /**
     * Kept as the enum's name in a String field, which Realm can store.
     */
    var consentFlowStateString: String = SdkFlowState.NONE.name

    /**
     * Records the flow step the state is at.
     */
    fun isAt(state: SdkFlowState) {
        consentFlowStateString = state.name
    }

    /**
     * A type with no entry counts as not accepted.
     */
    fun isAccepted(type: ConsentType): Boolean = userConsents.findUserConsent(type)?.accepted == true

    /**
     * True when the user's consent of that type is given.
     */
    fun check(type: ConsentType): Boolean = isAccepted(type)

    fun accept(vararg types: ConsentType) {
        // Creates the entry when it is missing. The change stays on this instance until it is
        // saved.
        types.forEach { userConsent(it).accepted = true }
    }

    /**
     * The user was asked and declined: this counts towards the model's maxRefuseCount.
     */
    fun refuse(vararg types: ConsentType) {
        // With maxRefuseCount 2, two calls take refuseCount from 0 to 2, and mayAsk then turns
        // false because 2 < 2 fails. With no model, a single refusal is enough to stop asking.
        types.forEach { userConsent(it).apply { accepted = false; refuseCount++ } }
    }

    /**
     * Refused without asking the user: the refuse count stays.
     */
    fun autoRefuse(vararg types: ConsentType) {
        // Both refuse and autoRefuse lead to the REFUSED state, but only refuse limits further
        // asking.
        types.forEach { userConsent(it).accepted = false }
    }

    /**
     * The user may be asked while they have refused fewer times than the consent model allows (1
     * without a model).
     */
    fun mayAsk(type: ConsentType): Boolean =
        (userConsents.findUserConsent(type)?.refuseCount ?: 0) < (consentModels.findConsentModel(type)?.maxRefuseCount ?: 1)

    /**
     * Whether the app itself holds this consent (Cyrifen.updatePermission and the consent pushes).
     */
    fun hasAppConsent(type: ConsentType): Boolean = appConsentsString.parseConsentMap()[type] == true

    /**
     * Asking again is allowed only strictly after a full sync interval since the last request.
     */
    fun isValidAskConsentsTiming(): Boolean =
        lastConsentRequestTimestamp < currentTimestamp().time - ApiConfig.syncIntervalMs

    /**
     * Finds the entry, or creates and appends one, so each type gets a single entry however often
     * it changes.
     */
    private fun userConsent(type: ConsentType): UserConsent =
        userConsents.findUserConsent(type) ?: UserConsent.create(type).also { userConsents.add(it) }

    override fun toString(): String {
        return "{id: $id, forceAskConsents: $forceAskConsents, startRequested: $startRequested, adId: $adId, " +
                "adIdTrackingAllowed: $adIdTrackingAllowed, consentModels: ${consentModels.toList()}, " +
                "shouldUploadUserConsents: $shouldUploadUserConsents, userConsents: ${userConsents.toList()}, " +
                "lastConsentRequestTimestamp: $lastConsentRequestTimestamp, configuration: $configuration, " +
                "appConsents: $appConsentsString, consentFlowState: $consentFlowStateString}"
    }

    object LogTag {
        const val TAG = "ConsentManagerState"
    }

    companion object {

        /**
         * A detached copy of the stored state, or a new state when none is stored.
         */
        fun load(): ConsentManagerState {
            val realm = RealmManager.getCyrifenInstance()
            try {
                // copyFromRealm detaches the result so it stays usable after close. When nothing
                // is stored, a new default state is returned that has not been saved.
                return realm.copyFromRealm(realm.where(ConsentManagerState::class.java).findAll()).firstOrNull()
                    ?: ConsentManagerState()
            } finally {
                // Closed in finally, so the instance is released even when the query throws.
                realm.close()
            }
        }

        private fun update(change: ConsentManagerState.() -> Unit) {
            // Each change runs on a freshly loaded copy, and the whole state is then written back.
            load().apply(change).saveToRealm()
        }

        /**
         * Stores the time of this consent request, which isValidAskConsentsTiming reads.
         */
        fun prepareForAsking() = update { lastConsentRequestTimestamp = currentTimestamp().time }

        /**
         * The single source of the current time for the timing field and its check.
         */
        fun currentTimestamp(): Date = Date()

        /**
         * A start was requested, the ad id may be used and the GDPR consent is given.
         */
        fun canTrack(): Boolean = load().run { startRequested && hasAdIdConsent() && check(ConsentType.GDPR) }

        /**
         * False when no state is stored, because a new state starts with false.
         */
        fun isStartRequested(): Boolean = load().startRequested

        /**
         * UNKNOWN while the user has no consent of that type.
         */
        fun getConsentState(type: ConsentType): ConsentState =
            load().userConsents.findUserConsent(type)?.let { if (it.accepted) ConsentState.ACCEPTED else ConsentState.REFUSED }
                ?: ConsentState.UNKNOWN

        fun updateAppConsent(type: ConsentType, accepted: Boolean) = update {
            // plus replaces any existing entry of the same type and keeps the others, so the last
            // call for each type wins.
            appConsentsString = appConsentsString.parseConsentMap().plus(type to accepted).serializeConsentMap()
        }

        /**
         * Replaces the stored state with a new one.
         */
        fun resetState() = ConsentManagerState().saveToRealm()

        /**
         * The ad id is known and may be used for tracking, and every given consent type is accepted.
         */
        fun hasConsent(vararg types: ConsentType): Boolean = load().run { hasAdIdConsent() && types.all { isAccepted(it) } }

        /**
         * Null until an ad id has been stored.
         */
        fun getStoredAdId(): String? = load().adId

        /**
         * The stored ad id and its limit-ad-tracking flag, or null before an ad id was stored.
         */
        fun getAdvertisingInfo(): AdvertisingIdClient.Info? =
            load().run { adId?.let { AdvertisingIdClient.Info(it, !adIdTrackingAllowed) } }

        /**
         * Both conditions must hold. hasConsent with no types therefore reduces to this check,
         * because all over an empty array is true.
         */
        private fun ConsentManagerState.hasAdIdConsent() = adId != null && adIdTrackingAllowed
    }
}
