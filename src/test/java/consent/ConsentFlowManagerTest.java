package consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.Cyrifen;
import ai.cyrifen.sdk.R;
import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.constants.ConsentType;
import ai.cyrifen.sdk.core.ConsentManager;
import ai.cyrifen.sdk.core.SettingsManager;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeature;
import ai.cyrifen.sdk.managers.RealmManager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import sdk.enums.ConsentType2;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowManagerTest {
    private Application app;
    private Activity activity;
    private ApiServer server;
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
        ConsentManagerState.Companion.resetState();
        // the SDK's managers keep their context for the life of the process; each test has a new app
        forget(ConsentFlowManager.INSTANCE, "context", "requestQueue");
        forget(null, SettingsManager.class, "settingsStorage", "settings");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
        ConsentFlowManager.INSTANCE.init(activity);
    }

    @Test
    public void acceptingGdprAndThePermissionsUploadsSignedConsentsAndSucceeds() throws Exception {
        Dialog gdpr = startAndWaitForGdprDialog();
        assertEquals(1, server.requests("GET", "/api/2/consents/[^/]+/android").size());
        assertEquals(1, server.requests("GET", "/api/2/consent/" + adId()).size());
        assertEquals("Your privacy", text(gdpr, R.id.title));
        assertTrue(text(gdpr, R.id.message_1).startsWith("We use your location"));

        gdpr.findViewById(R.id.button_positive).performClick();
        Dialog inApp = answerRationaleAndPermission(gdpr, 35003, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        answerRationaleAndPermission(inApp, 35004, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        waitFor(() -> result[0] != null && serverConsents().size() == 4);
        assertTrue(result[0]);
        for (JsonElement consent : serverConsents()) {
            assertEquals(consent.toString(), 1, consent.getAsJsonObject().get("state").getAsInt());
        }
        assertFalse(server.requests("POST", "/api/2/consent").isEmpty());
        for (ApiServer.Request post : server.requests("POST", "/api/2/consent")) assertEquals(200, post.status);
    }

    @Test
    public void refusingGdprIsStoredAndSentAsRefusedAndResetConsentsClearsIt() throws Exception {
        Dialog gdpr = startAndWaitForGdprDialog();
        gdpr.findViewById(R.id.button_negative).performClick();

        waitFor(() -> result[0] != null && gdprOnServer() != null && server.requests("POST", "/api/2/consent").size() >= 2);
        assertFalse(result[0]);
        assertEquals(ConsentState.REFUSED, ConsentManagerState.Companion.getConsentState(ConsentType2.GDPR));
        assertEquals(0, gdprOnServer().get("state").getAsInt());
        assertEquals(200, server.requests("POST", "/api/2/consent").get(0).status);

        Cyrifen.resetConsents(activity);
        assertNull(ConsentManagerState.Companion.load().getAdId());
        assertEquals(ConsentState.UNKNOWN, ConsentManagerState.Companion.getConsentState(ConsentType2.GDPR));
    }

    @Test
    public void updateConsentRecordsTheDecisionAndSendsItToTheServer() throws Exception {
        boolean[] completed = {false};
        Cyrifen.updateConsent(activity, ConsentType.TRACKING, ConsentState.ACCEPTED, ok -> completed[0] = ok);
        assertTrue(completed[0]);
        waitFor(() -> gdprOnServer() != null);
        assertEquals(1, gdprOnServer().get("state").getAsInt());
        assertTrue(ConsentManagerState.Companion.load().hasAppConsent(ConsentType2.GDPR));
    }

    private Dialog startAndWaitForGdprDialog() throws Exception {
        ConsentFlowManager.INSTANCE.startTracking(activity, ok -> result[0] = ok);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the rationale dialog after the previous one, accepts it, grants the requested permissions and forwards the result. */
    private Dialog answerRationaleAndPermission(Dialog previous, int requestCode, String... permissions) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        Dialog rationale = ShadowDialog.getLatestDialog();
        rationale.findViewById(R.id.button_positive).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(requestCode, request.requestCode);
        assertEquals(permissions[0], request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(permissions);
        int[] grants = new int[permissions.length];
        assertTrue(ConsentManager.onRequestPermissionResult(requestCode, permissions, grants, activity));
        shadowOf(Looper.getMainLooper()).idle();
        return rationale;
    }

    private String adId() {
        return AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
    }

    private JsonArray serverConsents() {
        return server.consumer(adId()).getAsJsonArray("consents");
    }

    private JsonObject gdprOnServer() {
        for (JsonElement consent : serverConsents()) {
            if (consent.getAsJsonObject().get("type").getAsString().equals("gdpr")) return consent.getAsJsonObject();
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void forget(Object target, String... names) throws Exception {
        forget(target, target.getClass(), names);
    }

    private static void forget(Object target, Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, null);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
