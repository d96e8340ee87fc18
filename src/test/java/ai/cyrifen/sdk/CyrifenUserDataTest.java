/*
 * Drives the SDK's public static calls against the in-process test `ApiServer` and the Realm
 * store. Before each test, a consent state for `AD_ID` (tracking allowed, GDPR accepted) is saved
 * and the SDK is initialized with the server's test credentials. The interaction tests watch two
 * places: the server's record of the consumer's interactions and the Realm count of
 * `CampaignInteraction` rows still waiting. They move the stored last upload time back five
 * minutes so that an enqueued `CampaignUploadWorker` may upload. Tests run in ascending name
 * order, and `waitFor` drains the main looper while it polls.
 */
package ai.cyrifen.sdk;

import static ai.cyrifen.sdk.TestHost.initWorkManager;
import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ai.cyrifen.sdk.callbacks.CyrifenResultCallback;
import ai.cyrifen.sdk.core.CampaignInteraction;
import ai.cyrifen.sdk.core.CampaignUploadWorker;
import ai.cyrifen.sdk.core.Meta;
import ai.cyrifen.sdk.core.Settings;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import android.app.Activity;
import android.app.Application;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.storage.RealmHelpersKt;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.enums.ConsentType;
import server.ApiServer;

/** Campaign interactions, user data, rights and the debug log from Cyrifen's public calls. The consent flow of the last test ends the class. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CyrifenUserDataTest {
    /**
     * The ad id that every server path and consumer lookup in this class is keyed by.
     */
    private static final String AD_ID = "ad-id-user-data";
    private Application app;
    private ApiServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.startForTests();
        server.reset();
        // WorkManager must be initialized before `Cyrifen.initialize`, because `a_` expects
        // initialize to have queued exactly one upload work.
        initWorkManager(app);
        RealmManager.init(app);
        ConsentManagerState state = ConsentManagerState.Companion.load();
        state.setAdId(AD_ID);
        state.setAdIdTrackingAllowed(true);
        state.accept(ConsentType.GDPR);
        // The consent state is saved before `initialize`, so the SDK starts with an ad id it may
        // track.
        RealmHelpersKt.saveToRealm(state);
        Cyrifen.initialize(app, new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD));
    }

    @Test
    public void a_interactIsUploadedSignedAndOneWithinFiveMinutesWaitsForTheWorker() throws Exception {
        // Keeps the id of the upload work queued at initialize, so that the deferred interaction
        // below can be shown to queue a different one.
        UUID queuedAtInitialize = queuedUploadWork();
        // no callback: the finished upload must still clear "upload in progress", or the worker below is refused
        Cyrifen.interact(new CampaignInteraction("c1", "tp", "g"), null);
        // The first interaction goes straight to the server: the server ends up with one and Realm
        // has none left waiting.
        waitFor(() -> interactions().size() == 1 && storedInteractions() == 0);
        List<ApiServer.Request> posts = server.requests("POST", "/api/2/consumers/" + AD_ID + "/interact");
        assertEquals(200, posts.get(0).status);
        // The header must carry the HMAC-SHA256 scheme followed by the test user and a colon; the
        // signature after it is not checked.
        assertTrue(posts.get(0).headers.get("Authorization").startsWith("APIAuth-HMAC-SHA256 " + ApiServer.TEST_USER + ":"));

        // A one-element array lets the lambda write the callback's answer; it stays null until the
        // callback runs.
        Boolean[] deferred = {null};
        Cyrifen.interact(new CampaignInteraction("c2", "tp", "g"), ok -> deferred[0] = ok);
        // No wait is needed here, because the callback has already answered true when `interact`
        // returns, even though this second interaction within five minutes is only stored in
        // Realm.
        assertTrue(deferred[0]);
        assertEquals(1, storedInteractions());
        // The deferral queues a new upload work whose id differs from the one queued at
        // initialize.
        assertNotEquals(queuedAtInitialize, queuedUploadWork());

        // 300000 ms is five minutes, so the worker enqueued next finds the last upload far enough
        // back to send the stored interaction.
        setLastUploadTime(System.currentTimeMillis() - 300000L);
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(CampaignUploadWorker.class));
        // The worker empties Realm, and the server then holds both interactions, with `c2` second.
        waitFor(() -> interactions().size() == 2 && storedInteractions() == 0);
        assertEquals("c2", interactions().get(1).getAsJsonObject().get("campaign").getAsString());
        assertEquals(2, server.requests("POST", "/api/2/consumers/" + AD_ID + "/interact").size());

        // The log keeps the SDK_FLOW line for the added interaction, and `clearLog` removes it.
        assertTrue(Cyrifen.getLog().contains("SDK_FLOW - Adding interaction"));
        Cyrifen.clearLog();
        assertFalse(Cyrifen.getLog().contains("Adding interaction"));
    }

    @Test
    public void ab_interactionsMadeWhileABatchIsInFlightWaitForItsEndAndEachReachesTheServerOnce() throws Exception {
        // Back-dated so that the first call below uploads at once instead of being stored.
        setLastUploadTime(System.currentTimeMillis() - 300000L);
        // The server's current count is the baseline, so interactions already recorded for `AD_ID`
        // do not affect the checks.
        int before = interactions().size();
        // The three interactions get times one millisecond apart, so their order is fixed.
        long now = System.currentTimeMillis();
        // the batch's answer reaches the SDK on the main looper, which these calls keep busy: it stays in flight
        Cyrifen.interact(new CampaignInteraction("spring", "tp", "g", now), null);
        Boolean[] refused = {null};
        Cyrifen.interact(new CampaignInteraction("summer", "tp", "g", now + 1), ok -> refused[0] = ok);
        // The callback answers true at once even though `summer` is held back while `spring`'s
        // batch is still in flight.
        assertTrue(refused[0]);
        Cyrifen.interact(new CampaignInteraction("autumn", "tp", "g", now + 2), null);
        // Only `spring` reached the server; `summer` and `autumn` wait in Realm.
        waitFor(() -> interactions().size() == before + 1 && storedInteractions() == 2);

        // Back-dated again so the worker may flush the two stored interactions in one run.
        setLastUploadTime(System.currentTimeMillis() - 300000L);
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(CampaignUploadWorker.class));
        waitFor(() -> storedInteractions() == 0);
        List<String> campaigns = new ArrayList<>();
        // Reads only the entries added by this test, starting at the baseline index.
        for (int i = before; i < interactions().size(); i++) {
            campaigns.add(interactions().get(i).getAsJsonObject().get("campaign").getAsString());
        }
        // Each interaction reached the server exactly once, in the order it was made.
        assertEquals(List.of("spring", "summer", "autumn"), campaigns);
    }

    @Test
    public void b_segmentsMetaRightsAndTheLanguageReachTheServer() throws Exception {
        server.setData("segments", "{\"" + AD_ID + "\":[\"sport\",\"music\"]}");
        // `onError` stores a one-element `error` array, so a failure ends the wait and shows up in
        // the array comparison rather than as a timeout.
        String[][] segments = {null};
        Cyrifen.getSegments(new CyrifenResultCallback<String[]>() {
            public void onCompleted(String[] result) { segments[0] = result; }
            public void onError(VolleyError error) { segments[0] = new String[]{"error"}; }
        });
        waitFor(() -> segments[0] != null);
        assertArrayEquals(new String[]{"sport", "music"}, segments[0]);

        // Both `setMeta` overloads are used; each wait checks that the server's meta array has
        // grown by one.
        Cyrifen.setMeta("age", "42");
        waitFor(() -> server.consumer(AD_ID).getAsJsonArray("meta").size() == 1);
        Cyrifen.setMeta(new Meta("city", "Ghent"));
        waitFor(() -> server.consumer(AD_ID).getAsJsonArray("meta").size() == 2);
        List<ArrayList<Meta>> metas = new ArrayList<>();
        // `getMeta` hands its list to `metas::add`, and the wait ends on the first delivery.
        Cyrifen.getMeta(metas::add);
        waitFor(() -> !metas.isEmpty());
        // Joining key and value of both entries compares their order and content in one assertion.
        assertEquals("age=42 city=Ghent", metas.get(0).get(0).key + "=" + metas.get(0).get(0).value + " "
                + metas.get(0).get(1).key + "=" + metas.get(0).get(1).value);

        Cyrifen.invokeRight("erasure", "me@example.com");
        // The right is recorded on the consumer with the e-mail passed in, and its POST answered
        // 200.
        waitFor(() -> server.consumer(AD_ID).getAsJsonArray("rights").size() == 1);
        assertEquals("me@example.com", server.consumer(AD_ID).getAsJsonArray("rights").get(0).getAsJsonObject().get("email").getAsString());
        assertEquals(200, server.requests("POST", "/api/2/rights/" + AD_ID).get(0).status);

        // the language is uploaded with the user at the consent flow's ad id step
        Cyrifen.setLanguage("nl");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An AppCompat theme is set because the consent flow's dialog is built on this activity.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
        Cyrifen.askConsents(activity, () -> { });
        // `[^/]+` matches a single path segment, so the `/interact` POSTs of earlier steps are not
        // counted.
        waitFor(() -> !server.requests("POST", "/api/2/consumers/[^/]+").isEmpty());
        ApiServer.Request user = server.requests("POST", "/api/2/consumers/[^/]+").get(0);
        assertEquals(200, user.status);
        // The body carries `nl_BE`, although `setLanguage` was given `nl`.
        assertEquals("{\"lang\":\"nl_BE\"}", user.body);
    }

    /**
     * The server's record of the consumer's interactions, read fresh on every call.
     */
    private JsonArray interactions() {
        return server.consumer(AD_ID).getAsJsonArray("interactions");
    }

    /**
     * Blocks on the WorkManager future and asserts that exactly one upload work tagged
     * `cyrifen_upload_campaign_work` is still ENQUEUED.
     */
    private UUID queuedUploadWork() throws Exception {
        List<UUID> queued = new ArrayList<>();
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag("cyrifen_upload_campaign_work").get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) queued.add(work.getId());
        }
        assertEquals(1, queued.size());
        return queued.get(0);
    }

    /**
     * Opens and closes its own Realm on each call, so it can be polled from `waitFor` lambdas; the
     * count is the interactions not yet uploaded.
     */
    private static long storedInteractions() {
        Realm realm = RealmManager.getCyrifenInstance();
        long count = realm.where(CampaignInteraction.class).count();
        realm.close();
        return count;
    }

    /**
     * Expects a `Settings` row to exist already; it writes the time inside a transaction on its
     * own Realm instance.
     */
    private static void setLastUploadTime(long time) {
        Realm realm = RealmManager.getCyrifenInstance();
        realm.executeTransaction(r -> {
            Settings settings = r.where(Settings.class).findFirst();
            settings.setLastUploadTime(time);
            r.copyToRealm(settings);
        });
        realm.close();
    }
}
