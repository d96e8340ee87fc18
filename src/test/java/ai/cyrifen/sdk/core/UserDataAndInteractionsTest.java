package ai.cyrifen.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.Cyrifen;
import ai.cyrifen.sdk.callbacks.CyrifenResultCallback;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.storage.RealmHelpersKt;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;

import consent.ConfigStore;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.enums.ConsentType2;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserDataAndInteractionsTest {
    private static final String AD_ID = "ad-id-h6";
    private Application app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.startForTests();
        server.reset();
        RealmManager.init(app);
        ConfigStore.saveConfiguration(new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD));
        ConsentManagerState state = new ConsentManagerState();
        state.setAdId(AD_ID);
        state.setAdIdTrackingAllowed(true);
        state.accept(ConsentType2.GDPR);
        RealmHelpersKt.saveToRealm(state);
        try {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        } catch (IllegalStateException alreadyInitialisedByAnEarlierTest) {
        }
        CyrifenUserManager.init(app);
        InteractionUploader.init(app);
        RightsApi.init(app);
        Realm realm = RealmManager.getCyrifenInstance();
        realm.executeTransaction(r -> r.where(CampaignInteraction.class).findAll().deleteAllFromRealm());
        realm.close();
        setLastUploadTime(0);
    }

    @Test
    public void interactionsReachTheServerSignedAtMostEveryFiveMinutes() throws Exception {
        // no callback, as initialize uploads: the next upload must not be refused as "in progress"
        InteractionUploader.add(new CampaignInteraction("c1", "tp", "g"), null);
        waitFor(() -> server.consumer(AD_ID).getAsJsonArray("interactions").size() == 1 && storedInteractions() == 0);
        ApiServer.Request first = server.requests("POST", "/api/2/consumers/" + AD_ID + "/interact").get(0);
        assertEquals(200, first.status);
        assertTrue(first.headers.get("Authorization").startsWith("APIAuth-HMAC-SHA256 " + ApiServer.TEST_USER + ":"));

        setLastUploadTime(System.currentTimeMillis() - 300000L);
        Boolean[] sent = {null};
        InteractionUploader.add(new CampaignInteraction("c2", "tp", "g"), ok -> sent[0] = ok);
        waitFor(() -> sent[0] != null);
        assertTrue(sent[0]);
        JsonArray onServer = server.consumer(AD_ID).getAsJsonArray("interactions");
        assertEquals(2, onServer.size());
        assertEquals("c2", onServer.get(1).getAsJsonObject().get("campaign").getAsString());

        Boolean[] deferred = {null};
        assertTrue(InteractionUploader.add(new CampaignInteraction("c3", "tp", "g"), ok -> deferred[0] = ok));
        waitFor(() -> deferred[0] != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.requests("POST", "/api/2/consumers/" + AD_ID + "/interact").size());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("cyrifen_upload_campaign_work").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void segmentsAndMetasComeBackAndSetMetaReachesTheServer() throws Exception {
        server.setData("segments", "{\"" + AD_ID + "\":[\"sport\",\"music\"]}");
        String[][] segments = {null};
        CyrifenUserManager.getSegments(new CyrifenResultCallback<String[]>() {
            public void onCompleted(String[] result) { segments[0] = result; }
            public void onError(VolleyError error) { segments[0] = new String[]{"error"}; }
        });
        waitFor(() -> segments[0] != null);
        assertArrayEquals(new String[]{"sport", "music"}, segments[0]);

        CyrifenUserManager.setMeta(new Meta("age", "42"), new Meta("city", "Ghent"));
        waitFor(() -> server.consumer(AD_ID).getAsJsonArray("meta").size() == 2);
        List<ArrayList<Meta>> metas = new ArrayList<>();
        CyrifenUserManager.getMeta(metas::add);
        waitFor(() -> !metas.isEmpty());
        assertEquals(2, metas.get(0).size());
        assertEquals("city", metas.get(0).get(1).key);
        assertEquals("Ghent", metas.get(0).get(1).value);
    }

    @Test
    public void aRightsRequestReachesRightsOfTheAdId() throws Exception {
        Cyrifen.invokeRight("erasure", "me@example.com");
        waitFor(() -> server.consumer(AD_ID).getAsJsonArray("rights").size() == 1);
        assertEquals("erasure", server.consumer(AD_ID).getAsJsonArray("rights").get(0).getAsJsonObject().get("right").getAsString());
        assertEquals(200, server.requests("POST", "/api/2/rights/" + AD_ID).get(0).status);
    }

    @Test
    public void theLogHoldsWhatWasLoggedAndIsEmptyAfterRemoval() {
        CyrifenLogger.init(app);
        CyrifenLogger.log("SDK_FLOW", "hello from the test");
        assertTrue(Cyrifen.getLog().contains("SDK_FLOW - hello from the test"));
        Cyrifen.clearLog();
        assertEquals("", CyrifenLogger.getDebugLog());
        assertFalse(Cyrifen.getLog().contains("hello"));
    }

    private static long storedInteractions() {
        Realm realm = RealmManager.getCyrifenInstance();
        long count = realm.where(CampaignInteraction.class).count();
        realm.close();
        return count;
    }

    private static void setLastUploadTime(long time) {
        Realm realm = RealmManager.getCyrifenInstance();
        realm.executeTransaction(r -> {
            Settings settings = r.where(Settings.class).findFirst();
            if (settings == null) settings = Settings.createDefault();
            settings.setLastUploadTime(time);
            r.copyToRealm(settings);
        });
        realm.close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
