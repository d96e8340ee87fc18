/*
 * Drives the consent UI under Robolectric. startTracking shows the GDPR dialog on a real activity,
 * and the test clicks its negative button. It then waits until the result callback, the stored
 * ConsentManagerState and the server's consumer record all agree on the refusal. The server record
 * is looked up by the advertising id; the stub keeps that id in SharedPreferences, so the test and
 * the SDK read the same value.
 */
package consent;

import static ai.cyrifen.sdk.TestHost.forget;
import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ai.cyrifen.sdk.R;
import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.core.SettingsManager;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeature;
import ai.cyrifen.sdk.managers.RealmManager;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sdk.enums.ConsentType;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowManagerTest {
    private Application app;
    private Activity activity;
    private ApiServer server;
    /**
     * This is a final field so the callback lambda can write it. It stays null until the flow
     * reports.
     */
    private final Boolean[] result = {null};

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.startForTests();
        server.reset();
        RealmManager.init(app);
        ConfigStore.saveConfiguration(new CyrifenConfiguration()
                .withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD)
                .withFeatures(CyrifenFeature.GDPR_CONSENT, CyrifenFeature.LOCATION_PERMISSION));
        // Clears consents left by earlier tests, so the GDPR dialog is shown again.
        ConsentManagerState.Companion.resetState();
        // the SDK's managers keep their context for the life of the process; each test has a new app
        forget(ConsentFlowManager.class, "context", "requestQueue");
        forget(SettingsManager.class, "settingsStorage", "settings");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
        ConsentFlowManager.INSTANCE.init(activity);
    }

    @Test
    public void refusingGdprIsStoredAndSentAsRefused() throws Exception {
        Dialog gdpr = startAndWaitForGdprDialog();
        gdpr.findViewById(R.id.button_negative).performClick();

        // Waits for three things: the callback result, a GDPR entry on the server, and at least
        // two consent POSTs. Only the first POST's status is checked.
        waitFor(() -> result[0] != null && gdprOnServer() != null && server.requests("POST", "/api/2/consent").size() >= 2);
        assertFalse(result[0]);
        assertEquals(ConsentState.REFUSED, ConsentManagerState.Companion.getConsentState(ConsentType.GDPR));
        // On the server, the refused GDPR consent is stored with state 0.
        assertEquals(0, gdprOnServer().get("state").getAsInt());
        assertEquals(200, server.requests("POST", "/api/2/consent").get(0).status);
    }

    private Dialog startAndWaitForGdprDialog() throws Exception {
        ConsentFlowManager.INSTANCE.startTracking(activity, ok -> result[0] = ok);
        // Polls until a dialog exists and is showing, then returns the most recent one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private String adId() {
        return AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
    }

    private JsonArray serverConsents() {
        return server.consumer(adId()).getAsJsonArray("consents");
    }

    private JsonObject gdprOnServer() {
        // Returns null until the server holds a GDPR entry; the waitFor condition relies on this.
        for (JsonElement consent : serverConsents()) {
            if (consent.getAsJsonObject().get("type").getAsString().equals("gdpr")) return consent.getAsJsonObject();
        }
        return null;
    }
}
