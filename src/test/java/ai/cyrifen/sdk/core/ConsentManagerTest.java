/*
 * Tests `ConsentManager`'s consent flow and the fetch of the advertising id it depends on. Setup
 * saves credentials with the GDPR consent and location permission features, plus a consent state
 * whose ad id allows tracking, and only then initializes `ConsentManager` and
 * `AdvertisingManager`. The first test stores an accepted TRACKING consent, confirms the dialog
 * and grants the requested permissions through the result call. It expects exactly one true
 * answer, given only once three consent uploads have reached the server. The second test makes
 * shared preferences throw and expects the fetch to answer false on the main thread.
 */
package ai.cyrifen.sdk.core;

import static ai.cyrifen.sdk.TestHost.idle;
import static ai.cyrifen.sdk.TestHost.initWorkManager;
import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.R;
import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.constants.ConsentType;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeature;
import ai.cyrifen.sdk.managers.RealmManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.storage.RealmHelpersKt;
import consent.ConfigStore;
import server.ApiServer;

/** ConsentManager's own consent flow and the ad id it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    private Application app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.startForTests();
        server.reset();
        initWorkManager(app);
        RealmManager.init(app);
        // The configuration and the consent state are stored before both `init` calls, which read
        // them.
        ConfigStore.saveConfiguration(new CyrifenConfiguration()
                .withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD)
                .withFeatures(CyrifenFeature.GDPR_CONSENT, CyrifenFeature.LOCATION_PERMISSION));
        ConsentManagerState state = ConsentManagerState.Companion.load();
        state.setAdId("ad-consent-manager");
        state.setAdIdTrackingAllowed(true);
        RealmHelpersKt.saveToRealm(state);
        ConsentManager.init(app);
        AdvertisingManager.init(app);
    }

    @Test
    public void startAsksThePermissionResumesOnItsResultAndAnswersOnceAllThreeUploadsAreDone() throws Exception {
        // an accepted tracking consent without server permission types; the permissions are not granted yet
        Consent tracking = new Consent();
        tracking.setType(ConsentType.TRACKING);
        tracking.approve();
        // The stored consent list is a JSON array whose single element is the consent's JSON as a
        // string, not as a nested object.
        ConfigStore.setConsentJson(new JSONArray().put(tracking.getJson().toString()).toString());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);

        List<Boolean> results = new ArrayList<>();
        List<Integer> uploadsWhenAnswered = new ArrayList<>();
        // Records each answer and how many consent POSTs the server had seen when that answer
        // came.
        ConsentManager.start(activity, ok -> {
            results.add(ok);
            uploadsWhenAnswered.add(server.requests("POST", "/api/2/consent").size());
        });
        // The dialog is shown asynchronously, so the test waits for it before clicking.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        String[] permissions = ConsentType.TRACKING.getPermissions();
        // Confirming the dialog must request the TRACKING permissions with TRACKING's own request
        // code.
        assertEquals(ConsentType.TRACKING.getRequestCode(), shadowOf(activity).getLastRequestedPermission().requestCode);
        // Permissions are granted in the shadow application before the result call, so a later
        // permission check sees them.
        shadowOf(app).grantPermissions(permissions);
        // `new int[permissions.length]` is all zeros, which is `PackageManager.PERMISSION_GRANTED`
        // for every permission; the assertion expects the call to return true for this request
        // code.
        assertTrue(ConsentManager.onRequestPermissionResult(ConsentType.TRACKING.getRequestCode(), permissions, new int[permissions.length], activity));

        waitFor(() -> !results.isEmpty() && server.requests("POST", "/api/2/consent").size() == 3);
        // An extra pause and looper run after the wait lets a second, late answer arrive, which
        // would then fail the single-element check.
        Thread.sleep(200);
        idle();
        assertEquals(List.of(true), results);
        // The single answer saw 3 uploads, so it came only after all three were done.
        assertEquals(List.of(3), uploadsWhenAnswered);
        assertEquals(ConsentState.ACCEPTED, ConsentManager.getConsentState(ConsentType.TRACKING));
    }

    @Test
    public void aFailedAdIdFetchReportsFalseOnTheMainThread() throws Exception {
        // Play services' storage is not readable while the device is locked
        Context locked = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("SharedPreferences are not available until after the user is unlocked");
            }
        };
        Boolean[] result = {null};
        // Records which thread ran the callback.
        Thread[] thread = {null};
        AdvertisingManager.fetchAdvertisingConsent(locked, ok -> {
            thread[0] = Thread.currentThread();
            result[0] = ok;
        });
        waitFor(() -> result[0] != null);
        assertFalse(result[0]);
        // Even on failure, the answer is posted to the main looper, and `waitFor`'s idling is what
        // runs it.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
    }
}
