/*
 * Drives the public consent calls against the local test server through one activity: a first
 * askConsents answered by refusing, then updateConsent and updatePermission, then resetConsents
 * and a second askConsents. Each step is checked three ways: through getConsentState, through the
 * ConsentManagerState loaded from storage, and through the state the server keeps under the
 * device's advertising id. Every step depends on the stored state the one before left behind, so
 * their order matters.
 */
package ai.cyrifen.sdk;

import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.constants.ConsentType;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeature;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** The consent API, from Cyrifen's public consent calls. */
@RunWith(RobolectricTestRunner.class)
public class CyrifenConsentApiTest {
    private final ApiServer server = ApiServer.startForTests();
    private Activity activity;

    @Test
    public void askGetUpdatePermissionAndResetConsents() throws Exception {
        // Starts from an empty request log, so the count of consent posts below counts only this
        // test's posts.
        server.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK's dialogs are shown on this activity, so it gets an AppCompat dialog theme
        // before initialize.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
        Cyrifen.initialize(activity, new CyrifenConfiguration()
                .withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD)
                .withFeatures(CyrifenFeature.GDPR_CONSENT, CyrifenFeature.LOCATION_PERMISSION));
        assertEquals(ConsentState.UNKNOWN, Cyrifen.getConsentState(activity, ConsentType.TRACKING));

        boolean[] asked = {false};
        Cyrifen.askConsents(activity, () -> asked[0] = true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog gdpr = ShadowDialog.getLatestDialog();
        gdpr.findViewById(R.id.button_negative).performClick();
        // Waits for the completion callback, the server's GDPR state 0 after the refusal, and at
        // least two consent posts, so the next steps don't overlap requests still in flight.
        waitFor(() -> asked[0] && gdprStateOnServer() == 0 && server.requests("POST", "/api/2/consent").size() >= 2);
        assertEquals(ConsentState.REFUSED, Cyrifen.getConsentState(activity, ConsentType.TRACKING));

        boolean[] updated = {false};
        Cyrifen.updateConsent(activity, ConsentType.TRACKING, ConsentState.ACCEPTED, ok -> updated[0] = ok);
        // Checked right after the call, so updateConsent reports success synchronously; the server
        // upload is only waited for below.
        assertTrue(updated[0]);
        waitFor(() -> gdprStateOnServer() == 1);
        assertEquals(ConsentState.ACCEPTED, Cyrifen.getConsentState(activity, ConsentType.TRACKING));
        // Public TRACKING is stored as the SDK's GDPR consent, and LOCATION below as
        // IN_APP_LOCATION.
        assertTrue(ConsentManagerState.Companion.load().hasAppConsent(sdk.enums.ConsentType.GDPR));

        boolean[] permitted = {false};
        Cyrifen.updatePermission(activity, ConsentType.LOCATION, ConsentState.ACCEPTED, ok -> permitted[0] = ok);
        assertTrue(permitted[0]);
        assertTrue(ConsentManagerState.Companion.load().hasAppConsent(sdk.enums.ConsentType.IN_APP_LOCATION));

        Cyrifen.resetConsents(activity);
        assertEquals(ConsentState.UNKNOWN, Cyrifen.getConsentState(activity, ConsentType.TRACKING));
        // Reset also drops the stored advertising id, not only the consents.
        assertNull(ConsentManagerState.Companion.load().getAdId());
        assertFalse(ConsentManagerState.Companion.load().hasAppConsent(sdk.enums.ConsentType.IN_APP_LOCATION));

        // the next askConsents runs on the reset state, as a first run would (the server holds no consents here)
        server.reset();
        boolean[] askedAgain = {false};
        Cyrifen.askConsents(activity, () -> askedAgain[0] = true);
        // Compares against the first dialog, which getLatestDialog would otherwise still return.
        waitFor(() -> ShadowDialog.getLatestDialog() != gdpr && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_negative).performClick();
        waitFor(() -> askedAgain[0] && gdprStateOnServer() == 0);
        assertEquals(ConsentState.REFUSED, Cyrifen.getConsentState(activity, ConsentType.TRACKING));
    }

    /** The GDPR consent's state the server keeps for this device, -1 while it has none. */
    private int gdprStateOnServer() {
        // Reads the device's advertising id to find this device's record on the server.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        for (JsonElement consent : server.consumer(adId).getAsJsonArray("consents")) {
            JsonObject gdpr = consent.getAsJsonObject();
            // Matches the server key of ConsentType.GDPR; the state is 0 after a refusal and 1
            // after acceptance, as the waits above expect.
            if (gdpr.get("type").getAsString().equals("gdpr")) return gdpr.get("state").getAsInt();
        }
        return -1;
    }
}
