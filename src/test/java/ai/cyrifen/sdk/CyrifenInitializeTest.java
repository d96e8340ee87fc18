/*
 * Checks initialize twice in one scenario. A configuration with a blank password leaves the SDK
 * uninitialised, saves nothing and sends no request. A valid one is saved with defaults and
 * uploads an interaction that was written directly into the SDK's storage before either call,
 * together with an accepted consent.
 */
package ai.cyrifen.sdk;

import static ai.cyrifen.sdk.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.cyrifen.sdk.core.CampaignInteraction;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import android.app.Application;

import androidx.work.WorkManager;

import app.storage.RealmHelpersKt;

import consent.ConfigStore;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.enums.ConsentType;
import server.ApiServer;

/** Initialisation. Cyrifen.INSTANCE is never cleared: one JVM per test class, so one scenario here. */
@RunWith(RobolectricTestRunner.class)
public class CyrifenInitializeTest {
    private static final String AD_ID = "ad-id-init";

    @Test
    public void anInvalidConfigurationInitialisesNothingAndAValidOneIsSavedAndUploadsPendingInteractions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.startForTests();
        server.reset();
        // left by an earlier run of the app: consent given and an interaction not yet uploaded
        RealmManager.init(app);
        // The ad id set here is the consumer id the upload later posts under.
        ConsentManagerState state = new ConsentManagerState();
        state.setAdId(AD_ID);
        state.setAdIdTrackingAllowed(true);
        state.accept(ConsentType.GDPR);
        RealmHelpersKt.saveToRealm(state);
        Realm realm = RealmManager.getCyrifenInstance();
        realm.executeTransaction(r -> r.copyToRealm(new CampaignInteraction("c1", "tp", "g")));
        realm.close();

        // A password of a single space is rejected like a missing one.
        Cyrifen.initialize(app, new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, " "));
        // setLanguage is the call whose log shows whether initialize took effect.
        Cyrifen.setLanguage("de");
        assertTrue(Cyrifen.getLog().contains("Cyrifen has not yet been initialised."));
        assertNull(ConfigStore.loadConfiguration().getUsername());
        // 300 ms for any stray background request to reach the server.
        Thread.sleep(300);
        assertTrue(server.requests().isEmpty());

        // Clears the log so the check after the second initialize sees only new entries.
        Cyrifen.clearLog();
        Cyrifen.initialize(app, new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD));
        Cyrifen.setLanguage("de");
        assertFalse(Cyrifen.getLog().contains("not yet been initialised"));
        CyrifenConfiguration saved = ConfigStore.loadConfiguration();
        assertEquals(ApiServer.TEST_USER, saved.getUsername());
        // The notification target package defaults to the app's own package when none is
        // configured.
        assertEquals(app.getPackageName(), saved.getNotificationTargetPackage());
        WorkManager.getInstance(app);
        // Polls up to 250 times, idling the main looper and sleeping 20 ms each time (about 5
        // seconds), until the server has an interaction for AD_ID.
        for (int i = 0; i < 250 && server.consumer(AD_ID).getAsJsonArray("interactions").size() == 0; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("c1", server.consumer(AD_ID).getAsJsonArray("interactions").get(0).getAsJsonObject().get("campaign").getAsString());
        assertEquals(200, server.requests("POST", "/api/2/consumers/" + AD_ID + "/interact").get(0).status);
    }
}
