/*
 * Stores campaign interactions in Realm and uploads them in batches as a JSON POST through Volley.
 * init must run first; requestQueue being non-null is what marks the class as initialised. add
 * stores an interaction when GDPR consent is held, then tries an upload. uploadOrSchedule either
 * sends a batch now or reports success and queues a WorkManager job five minutes out. A successful
 * batch deletes the sent interactions by timestamp and records the upload time. The
 * uploadInProgress flag blocks a second batch until a response or failure clears it.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;
import app.api.ApiRoutes;
import app.api.HttpMethod;
import sdk.enums.ConsentType;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.managers.RealmManager;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InteractionUploader {

    private static final String TAG = "n";

    private static RealmStorage interactionStore;
    /**
     * Passed to ApiRequestUtils.getHeaders when each upload request builds its headers.
     */
    private static MultiProcessStorage storage;

    private static RequestQueue requestQueue;

    /**
     * Set inside the synchronized upload path but cleared from Volley listeners outside it;
     * volatile makes the cleared value visible to the next shouldUpload check.
     */
    private static volatile boolean uploadInProgress;

    /**
     * Calling it again is a no-op. requestQueue is assigned last, so isInitialised turns true only
     * after the logger, consent, Realm and storage setup have all run.
     */
    public static void init(Context context) {
        if (isInitialised()) {
            return;
        }

        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW", "Initialising " + TAG);

        ConsentManager.init(context);
        RealmManager.init(context);

        storage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");
        interactionStore = new RealmStorage(context);

        requestQueue = Volley.newRequestQueue(context);
    }

    private static boolean isInitialised() {
        return requestQueue != null;
    }

    private static void checkInitialised() {
        if (!isInitialised()) {
            throw new IllegalStateException(TAG + " has not yet been initialised.");
        }
    }

    /**
     * Throws IllegalStateException before init. Returns false without storing when GDPR consent is
     * missing. A true result means the interaction was stored, not uploaded; the upload outcome
     * goes to completion.
     */
    public static boolean add(CampaignInteraction interaction, CyrifenCompletionCallback completion) {
        checkInitialised();

        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".add()");

        CyrifenLogger.log(CyrifenLogger.NONE, "Interaction = " + interaction.toString());

        if (!ConsentManagerState.Companion.hasConsent(ConsentType.GDPR)) {
            CyrifenLogger.log("SDK_FLOW", "Tracking not allowed, won't store interaction");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".add()");
            return false;
        }

        CyrifenLogger.log("SDK_FLOW", "Adding interaction");

        interactionStore.store(interaction);

        // The completion may be told true here even when the upload is only deferred.
        upload(completion);

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".add()");

        return true;
    }

    /**
     * For example, id 42 stores an interaction with "_default_" twice and "_notification_42_",
     * with no completion callback.
     */
    public static boolean addNotification(long notificationId) {
        return add(new CampaignInteraction(
                "_default_",
                "_default_",
                "_notification_" + notificationId + "_"
        ), null);
    }

    public static void upload(CyrifenCompletionCallback completion) {
        uploadOrSchedule(false, completion);
    }

    /**
     * When an upload is not allowed now, the callback still receives success (true), so a deferred
     * upload counts as success. Synchronized, so that the check and the start of a batch can't
     * interleave between threads.
     */
    public static synchronized void uploadOrSchedule(boolean noSchedule, CyrifenCompletionCallback completion) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".upload()");

        if (!shouldUpload()) {
            CyrifenLogger.log("SDK_FLOW", TAG + " No upload allowed at this time");
            // Only the end of a batch in flight clears uploadInProgress, not this refusal.
            if (completion != null) {
                completion.onCompleted(true);
            }

            // If we're not scheduling, don't schedule - pretty simple
            if (!noSchedule) {
                scheduleCampaignUploadWorker();
            }

            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".upload()");
            return;
        }

        uploadBatch(completion);

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".upload()");
    }

    private static void scheduleCampaignUploadWorker() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".scheduleCampaignUploadWorker()");

        final WorkManager workManager = WorkManager.getInstance();

        if (workManager == null) {
            CyrifenLogger.log("ERROR", "WorkManager.getInstance() is NULL");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".scheduleCampaignUploadWorker()");
            return;
        }

        // Cancel any existing work for the upload campaign task
        workManager.cancelAllWorkByTag("cyrifen_upload_campaign_work");

        // Now create the new worker...
        final OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(CampaignUploadWorker.class)
                .setInitialDelay(300000L, TimeUnit.MILLISECONDS)
                .addTag("cyrifen_upload_campaign_work")
                .build();

        // Finally, schedule the job to run in the future
        workManager.enqueue(uploadWorkRequest);

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".scheduleCampaignUploadWorker()");
    }

    /**
     * When no Settings row exists, reads the time from a default Settings object without storing
     * it; the Realm is closed even if the query throws.
     */
    private static long getLastUploadTime() {
        checkInitialised();

        final Realm realm = RealmManager.getCyrifenInstance();
        long lastUpload = 0;

        try {
            Settings settings = realm.where(Settings.class).findFirst();

            if (settings == null) {
                settings = Settings.createDefault();
            }

            lastUpload = settings.getLastUploadTime();
        } finally {
            realm.close();
        }

        return lastUpload;
    }

    /**
     * Reads or creates the Settings object and writes the new time in one transaction, closing the
     * Realm afterwards.
     */
    private static void saveLastUploadTime(long timestamp) {
        checkInitialised();

        try {
            final Realm realm = RealmManager.getCyrifenInstance();

            try {
                realm.executeTransaction(txRealm -> {
                    Settings settings = txRealm.where(Settings.class).findFirst();

                    if (settings == null) {
                        settings = Settings.createDefault();
                    }

                    settings.setLastUploadTime(timestamp);

                    txRealm.copyToRealm(settings);
                });
            } finally {
                realm.close();
            }
        } finally {
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".store()");
        }
    }

    private static List getInteractions() {
        // Returns a raw list whose elements deleteInteractions casts to CampaignInteraction.
        return interactionStore.getAll(CampaignInteraction.class);
    }

    /**
     * Matches by timestamp value, so any stored interaction sharing a timestamp with a sent one is
     * removed as well.
     */
    private static void deleteInteractions(final List interactions) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".deleteInteractions()");
        CyrifenLogger.log(CyrifenLogger.NONE, "Deleting " + interactions.size() + " interactions");

        final List<Long> interactionTimestamps = new ArrayList<>();

        for (CampaignInteraction interaction : (List<CampaignInteraction>) interactions) {
            interactionTimestamps.add(interaction.realmGet$timestamp());
        }

        try {
            final Realm realm = RealmManager.getCyrifenInstance();

            try {
                realm.executeTransaction(txRealm -> {
                    txRealm.where(CampaignInteraction.class)
                            .in("timestamp", interactionTimestamps.toArray(new Long[0]))
                            .findAll()
                            .deleteAllFromRealm();
                });
            } finally {
                realm.close();
            }
        } finally {
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".deleteInteractions()");
        }
    }

    /**
     * Checks run in order: a batch already in flight, initialisation, GDPR consent, a non-empty
     * store, then at least five minutes since the last upload. The first failing check returns
     * false.
     */
    private static boolean shouldUpload() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".shouldUpload()");

        if (uploadInProgress) {
            CyrifenLogger.log("SDK_FLOW", TAG + " -- No, upload is already in progress!");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".shouldUpload()");
            return false;
        }

        checkInitialised();

        if (!ConsentManagerState.Companion.hasConsent(ConsentType.GDPR)) {
            CyrifenLogger.log("SDK_FLOW", TAG + " -- No, no consent given");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".shouldUpload()");
            return false;
        }

        final Realm realm = RealmManager.getCyrifenInstance();

        final long interactionsCount = realm.where(CampaignInteraction.class).count();

        realm.close();

        if (interactionsCount <= 0) {
            CyrifenLogger.log("SDK_FLOW", TAG + " -- No, no interactions in storage");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".shouldUpload()");
            return false;
        }

        final long lastUploadTime = getLastUploadTime();

        // For example, a last upload at 1,000,000 ms and a current time of 1,200,000 ms gives a
        // 200,000 ms gap, so the upload is refused; at 1,300,000 ms the gap reaches 300,000 and
        // the upload is allowed. A stored time of 0 always passes.
        final long timeDifference = System.currentTimeMillis() - lastUploadTime;

        CyrifenLogger.log(
                "SDK_FLOW",
                TAG + " Last uploaded " + (timeDifference / DateUtils.MINUTE_IN_MILLIS) + " minutes ago [" + timeDifference + "ms]"
        );

        if (timeDifference < 300000L) {
            CyrifenLogger.log("SDK_FLOW", TAG + " -- No, not long ago enough");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".shouldUpload()");
            return false;
        }

        CyrifenLogger.log("SDK_FLOW", TAG + " -- Yes");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".shouldUpload()");

        return true;
    }

    /**
     * The callback runs before the flag is cleared, so an upload started from inside the callback
     * is still refused as in progress.
     */
    private static void notifySuccess(CyrifenCompletionCallback completion) {
        if (completion == null) {
            uploadInProgress = false;
            return;
        }

        completion.onCompleted(true);

        uploadInProgress = false;
    }

    private static void notifyFailure(CyrifenCompletionCallback completion) {
        if (completion == null) {
            uploadInProgress = false;
            return;
        }

        completion.onCompleted(false);

        uploadInProgress = false;
    }

    private static void uploadBatch(CyrifenCompletionCallback completion) {
        // Set before any work starts. Both early returns and both listener outcomes lead to
        // notifySuccess or notifyFailure, which clear it.
        uploadInProgress = true;


        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".uploadBatch()");

        // This snapshot is both what gets sent and what gets deleted on success; interactions
        // stored later are kept unless their timestamp matches one in the snapshot.
        final List interactionsList = getInteractions();

        final JSONObject payload = buildPayload(interactionsList);

        if (payload == null) {
            notifyFailure(completion);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".uploadBatch()");
            return;
        }

        // Null when no ad id is stored; the value is passed unchanged to both route builders.
        final HashMap adInfo = getAdIdParams();

        final Response.Listener<JSONObject> successListener = response -> {
            CyrifenLogger.logNetworkResponse(HttpMethod.POST, "consumers/:ad_id/interact", response, false);

            if (response == null) {
                CyrifenLogger.log("WARNING", "uploadBatch: response is null");
                notifyFailure(completion);
                return;
            }

            // A missing or JSON-null data field is treated as a failed batch.
            if (!response.has("data") || response.isNull("data")) {
                CyrifenLogger.log(
                        "ERROR",
                        "Could not process batch interact, response is NULL or missing 'data' element"
                );

                notifyFailure(completion);

                return;
            }

            // Only a data value of exactly 1 counts as success; optInt gives 0 for a non-numeric
            // value, so for example 0, 2 or text all fail.
            final int data = response.optInt("data", 0);

            if (data != 1) {
                CyrifenLogger.log("WARNING", "Batch interact failed, data is " + data);
                notifyFailure(completion);
                return;
            }

            CyrifenLogger.log("SDK_FLOW", "Batch interact succeeded");

            // Interactions are deleted before the upload time is saved, and the completion is told
            // only after both.
            deleteInteractions(interactionsList);

            saveLastUploadTime(System.currentTimeMillis());

            notifySuccess(completion);
        };

        // Network errors and error HTTP responses land here once the retry policy is exhausted,
        // and the stored interactions are kept.
        final Response.ErrorListener errorListener = error -> {
            CyrifenLogger.logNetworkError(HttpMethod.POST, "consumers/:ad_id/interact", error);

            notifyFailure(completion);
        };

        final JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                ApiRoutes.consumerInteractionUpload.getUrl(adInfo),
                payload,
                successListener,
                errorListener
        ) {
            // Headers are derived from the same payload string that is sent (via its MD5) and from
            // the route path built from the same ad id params as the URL.
            @Override
            public Map<String, String> getHeaders() {
                return ApiRequestUtils.getHeaders(
                        storage,
                        "POST",
                        getBodyContentType(),
                        ApiRequestUtils.base64Md5Hex(payload.toString()),
                        ApiRoutes.consumerInteractionUpload.getPath(adInfo)
                );
            }
        };

        request.setTag(TAG);
        request.setRetryPolicy(ApiRequestUtils.retryPolicy);
        // Caching is off, so every upload is sent to the server.
        request.setShouldCache(false);

        // A null queue ends the batch as a failure, which clears uploadInProgress.
        if (requestQueue == null) {
            CyrifenLogger.log("ERROR", "Failed to make API call, requestQueue is NULL");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".uploadBatch()");

            notifyFailure(completion);

            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".uploadBatch()");
            return;
        }

        CyrifenLogger.logNetworkRequest(HttpMethod.POST, "consumers/:ad_id/interact", payload, false);

        requestQueue.add(request);

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".uploadBatch()");
    }

    private static HashMap getAdIdParams() {
        final String adId = AdvertisingManager.getStoredAdId();

        if (adId == null) {
            return null;
        }

        final HashMap params = new HashMap();
        params.put("ad_id", adId);

        return params;
    }

    /**
     * Wraps the interactions as {"interactions": [...]}; a JSONException returns null, which
     * uploadBatch reports as a failure.
     */
    private static JSONObject buildPayload(List interactions) {
        final JSONObject jsonObject = new JSONObject();

        try {
            final JSONArray interactionsArray = JsonModel.toServerJsonObjectArray(interactions);

            jsonObject.put("interactions", interactionsArray);

            CyrifenLogger.log(
                    "SDK_FLOW",
                    "Campaign data: " + interactionsArray.toString()
            );
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", e.getMessage());
            return null;
        }

        return jsonObject;
    }
}
