package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.managers.RealmManager;

import android.content.Context;

import consent.ConfigStore;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Advertising manager is responsible for getting, storing and retrieving advertising info (ad ID
 * and info if ad tracking is limited) for the current user. The info is kept in {@link #advertisingInfo}
 * and persisted in {@link #storage} using {@link #store(AdvertisingIdClient.Info)} and {@link #clear()};
 * {@link #load()} reads it back from the storage.
 */

public abstract class AdvertisingManager {

    /**
     * The value is printed in the flow logs as the prefix of each method name, for example
     * "m.load()".
     */
    private static final String logTag = "m";

    /** Multi-process storage holding the advertising info. */
    private static MultiProcessStorage storage;

    /** Contains the {@link AdvertisingIdClient.Info}. */
    private static AdvertisingIdClient.Info advertisingInfo;

    private static final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Initializes the {@link #storage}.
     * @param context the context
     */
    public static void init(final Context context) {
        // Repeated calls keep the first storage and do not initialise the logger again.
        if (isInitialised()) return;

        CyrifenLogger.init(context);

        CyrifenLogger.log("SDK_FLOW", "Initialising " + logTag);

        // Use multi-process storage
        storage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");
    }

    /**
     * Checks whether the advertising manager is initialised or not.
     * @return {@code True} if initialised, {@code False} otherwise.
     */
    private static boolean isInitialised() {
        // The storage reference is the only marker of initialisation.
        return storage != null;
    }

    /**
     * Checks whether the advertising manager is initialised or not and throws an
     * {@link IllegalStateException} if it's not.
     */
    private static void checkInitialised() {
        if (isInitialised()) return;

        throw new IllegalStateException("AdvertisingManager has not yet been initialised.");
    }

    /**
     * Loads advertising info from the storage. See {@link #storage} and {@link #advertisingInfo}.
     */
    private static void load() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".load()");

        checkInitialised();

        // A missing key yields the default "", so it is handled the same as no stored info.
        String jsonString = AdvertisingManager.storage.getString("cyrifen_advertising_info", "");
        if (jsonString == null || jsonString.isEmpty()) {
            advertisingInfo = null;
            return;
        }

        // A malformed string, or a missing "id" or "limit_ad_tracking" key, throws JSONException.
        try {
            JSONObject jsonObject  = new JSONObject(jsonString);
            String savedId = jsonObject.getString("id");
            boolean savedLimitTracking = jsonObject.getBoolean("limit_ad_tracking");

            CyrifenLogger.log("ADVERTISING",
                    "Ad ID = " + savedId + ", " + "ad tracking is " + (savedLimitTracking ? "" : "not ") + "limited");

            advertisingInfo = new AdvertisingIdClient.Info(savedId, savedLimitTracking);
        }
        catch (JSONException e) {
            // Corrupt data leaves the in-memory info empty, but the stored string stays in the
            // storage.
            advertisingInfo = null;
            CyrifenLogger.log("JSON_ERROR", "Failed to load advertising info: " + e.getMessage());
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".load()");
    }

    /**
     * Removes advertising info from the storage. See {@link #storage} and {@link #advertisingInfo}.
     */
    private static void clear() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".clear()");

        checkInitialised();
        advertisingInfo = null;
        storage.remove("cyrifen_advertising_info").commit();

        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".clear()");
    }

    /**
     * Writes advertising info to the storage, or clears it when the info is {@code null}.
     */
    private static void store(final AdvertisingIdClient.Info adInfo) {

        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".store()");

        checkInitialised();

        // A null info removes both the stored and the in-memory value.
        if (adInfo == null) {
            clear();
            CyrifenLogger.log("SDK_FLOW", "Removing advertising info from storage because it is NULL");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".store()");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        String jsonString;
        try {
            jsonObject.put("id", adInfo.getId());
            jsonObject.put("limit_ad_tracking", adInfo.isLimitAdTrackingEnabled());
            jsonString = jsonObject.toString();
            // Storage is written only after both fields were put. On JSONException the previous
            // stored value stays. The in-memory info is not updated here.
            AdvertisingManager.storage.putString("cyrifen_advertising_info", jsonString).commit();
        }
        catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", "Failed to store advertising info: " + e.getMessage());
            e.printStackTrace();
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".store()");
    }

    /**
     * Loads the stored advertising info, then fetches the current one with
     * {@link AdvertisingIdClient#getAdvertisingIdInfo(Context)} on a background thread and stores it.
     * If the fetched ad ID is invalid, the stored info and consents are cleared. If the ad ID or the
     * limit tracking setting changed, the consents are cleared. Afterwards the user data is uploaded
     * and the callback is notified with {@code true} only if ad tracking is not limited.
     *
     * @param context The context
     * @param callback The callback that is called when initialisation is done.
     */
    public static void fetchAdvertisingConsent(final Context context, final CyrifenCompletionCallback callback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".start()");
        // This must run first. It throws IllegalStateException before any work if init was not
        // called, and it leaves the previously stored info in memory so it can be compared with
        // the fetched info below.
        load();
        // The fetch and store run on the io thread, and the subscriber runs on the main thread.
        disposables.add(Single.just(context)
                .observeOn(Schedulers.io())
                .map(newContext ->  {
                    CyrifenLogger.log("SDK_FLOW", "Getting adversing info");
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(newContext);
                    if (adInfo == null) {
                        CyrifenLogger.log("ERROR", "Advertising info is null");
                        // A null result becomes an error so it follows the same path as a failed
                        // fetch.
                        throw new NullPointerException("Advertising info object received by the AdvertisingIdClient is null.");
                    }
                    else if (adInfo.isLimitAdTrackingEnabled()) {
                        CyrifenLogger.log("WARNING", "Ad tracking is limited");
                    }
                    return adInfo;
                })
                .doOnError(throwable -> {
                    // Every error reports false below. Only these types get the extra log line
                    // here.
                    if (throwable instanceof NullPointerException ||
                            throwable instanceof IOException ||
                            throwable instanceof GooglePlayServicesNotAvailableException ||
                            throwable instanceof GooglePlayServicesRepairableException) {
                        CyrifenLogger.log("ERROR", "Failed to get ad ID: " + throwable.getMessage());
                    }
                })
                .doOnSuccess(AdvertisingManager::store)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((info, throwable) -> {

                    if (throwable != null) {
                        CyrifenLogger.log("ERROR", "Failed to get ad ID: " + throwable.getMessage());
                        // Every error reports false here, on the main thread like the other paths.
                        notifyCallback(callback, false);
                        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".start()");
                        return;
                    }

                    if (info != null) {
                        CyrifenLogger.log("SDK_FLOW", "Fetched advertising info with ad ID = " +
                                info.getId() + " and " + (info.isLimitAdTrackingEnabled() ? "" : "un") + "limited ad tracking");
                    }
                    else {
                        CyrifenLogger.log("SDK_FLOW", "Fetched advertising info, but it is null");
                    }

                    // Both managers are initialised before any consent is cleared.
                    ConsentManager.init(context);
                    RealmManager.init(context);

                    // This also fails when ad tracking is limited. In that case the info that
                    // doOnSuccess just stored is removed again and false is reported.
                    if (!isValid(info)) {

                        CyrifenLogger.log("WARNING", "Ad ID is invalid");

                        clear();
                        // Each consent is cleared only when its config flag is set.
                        if (ConfigStore.isGdprConsent()) ConsentManager.clearGdprConsent();
                        if (ConfigStore.isLocationPermission()) ConsentManager.clearLocationPermission();

                        notifyCallback(callback, false);
                        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".start()");
                        return;
                    }

                    String newId = info.getId();
                    boolean newLimitTracking = info.isLimitAdTrackingEnabled();

                    // After the isValid check, newLimitTracking is false. The ID and flag are
                    // compared with the consent state, not the loaded info. A null stored ID never
                    // equals newId, so it counts as changed.
                    if (advertisingInfo == null ||
                            isAdTrackingLimited() != newLimitTracking ||
                            !newId.equals(getStoredAdId())) {
                        CyrifenLogger.log("SDK_FLOW", "Ad ID is new or limit tracking has changed");
                        CyrifenLogger.log(CyrifenLogger.NONE, "advertisingInfo = " + advertisingInfo);
                        CyrifenLogger.log(CyrifenLogger.NONE, isAdTrackingLimited() + (isAdTrackingLimited() == newLimitTracking ? " == " : " != ") + newLimitTracking);
                        CyrifenLogger.log(CyrifenLogger.NONE, newId + (newId.equals(getStoredAdId()) ? " == " : "!= ") + getStoredAdId());

                        // This is the only place the fetched info replaces the in-memory info.
                        // When nothing changed, the loaded copy is kept.
                        advertisingInfo = info;

                        if (ConfigStore.isGdprConsent()) ConsentManager.clearGdprConsent();
                        if (ConfigStore.isLocationPermission()) ConsentManager.clearLocationPermission();
                    }

                    // The upload happens whether or not the consents were reset.
                    CyrifenUserManager.init(context);
                    CyrifenUserManager.upload();

                    if (advertisingInfo == null) {
                        CyrifenLogger.log("ERROR", "Advertising info is NULL");
                        notifyCallback(callback, false);
                        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".start()");
                        return;
                    }

                    // Only notify that everything is OK if ad tracking is not limited
                    notifyCallback(callback, !advertisingInfo.isLimitAdTrackingEnabled());
                    CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".start()");
                }));
    }

    /**
     * Loads the stored advertising info and checks it for a valid ad ID.
     *
     * @param context The context
     * @param callback The callback that is called when starting from background is done.
     *                 {@code True} is passed to callback only if the user has valid ad ID and ad tracking is not limited.
     */
    public static void startFromBackground(final Context context, final CyrifenCompletionCallback callback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".startFromBackground()");
        load();
        // Nothing is fetched here; the result depends only on what fetchAdvertisingConsent last stored. A null info
        // or limited tracking fails this check.
        if (!isValid(advertisingInfo)) {
            CyrifenLogger.log("WARNING", "User has invalid ad ID");
            notifyCallback(callback, false);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".startFromBackground()");
            return;
        }

        if (advertisingInfo != null) {
            CyrifenLogger.log("SDK_FLOW", "Ad tracking is " + (advertisingInfo.isLimitAdTrackingEnabled() ? "" : "not ") + "limited");
            // Only notify that everything is OK if ad tracking is not limited
            notifyCallback(callback, !advertisingInfo.isLimitAdTrackingEnabled());
        }
        else {
            CyrifenLogger.log("SDK_FLOW", "Ad tracking is unknown (AdvertisingManager.advertisingInfo is null)");
            notifyCallback(callback, false);
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".startFromBackground()");
    }

    /**
     * Validation of advertising info object. It is valid when it is not {@code null}, has a
     * non-empty ad ID and ad tracking is not limited.
     *
     * @param adInfo The object that needs to be validated.
     * @return {@code True} if valid, {@code False} otherwise.
     */
    private static boolean isValid(AdvertisingIdClient.Info adInfo) {
        // The null check on the ID must come before isEmpty().
        return adInfo != null && adInfo.getId() != null && !adInfo.getId().isEmpty() && !adInfo.isLimitAdTrackingEnabled();
    }

    /**
     * Passes the status to the callback, if there is one.
     *
     * @param callback The callback to be called.
     * @param status Boolean status that needs to be passed to the callback.
     */
    private static void notifyCallback(CyrifenCompletionCallback callback, boolean status) {
        // A null callback is ignored, so callers may pass none.
        if (callback != null) callback.onCompleted(status);
    }

    /**
     * Returns the ad ID stored in the consent manager state.
     * @return The ad ID string.
     */
    public static String getStoredAdId() {
        return ConsentManagerState.Companion.getStoredAdId();
    }

    /**
     * Returns {@code true} if ad ID tracking is not allowed in the consent manager state.
     * @return {@code true} if ad tracking is limited, or {@code false} otherwise.
     */
    public static boolean isAdTrackingLimited() {
        return !ConsentManagerState.Companion.load().getAdIdTrackingAllowed();
    }

    /**
     * Returns {@code true} if consent exists, or {@code false} if it doesn't.
     * @return {@code true} if consent exists, or {@code false} otherwise.
     */
    public static boolean hasConsent() {
        return ConsentManagerState.Companion.hasConsent();
    }
}
