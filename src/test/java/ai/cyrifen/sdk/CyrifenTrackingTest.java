/*
 * Runs one full tracking lifecycle on an activity with both consent features. startTracking shows
 * the GDPR dialog and two permission rationale dialogs, answered in order, and succeeds once the
 * server holds four accepted consents. Fed locations are uploaded by running the dispatch worker,
 * onResume takes the last known location, forceStartTracking succeeds again, and stopTracking
 * cancels the tagged work and stops taking locations. Dialogs are found through ShadowDialog, and
 * permission results are forwarded to ConsentManager by hand, since Robolectric does not answer
 * the runtime request.
 */
package ai.cyrifen.sdk;

import static ai.cyrifen.sdk.TestHost.idle;
import static ai.cyrifen.sdk.TestHost.runWorker;
import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.core.ConsentManager;
import ai.cyrifen.sdk.core.DispatchWorker;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeature;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ApiServer;

/** Tracking start behind the consent flow, location upload, stop and status, as an app uses them. Cyrifen.INSTANCE is never cleared: one JVM per test class, so one scenario here. */
@RunWith(RobolectricTestRunner.class)
public class CyrifenTrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Test
    public void startTrackingThroughTheDialogsUploadsTheFixesAndStopTrackingEndsIt() throws Exception {
        ApiServer server = ApiServer.startForTests();
        server.reset();
        // Android keeps this broadcast sticky; InformationCollector reads the charging state from it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK's dialogs are shown on this activity and take its AppCompat dialog theme.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
        Cyrifen.initialize(activity, new CyrifenConfiguration()
                .withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD)
                .withFeatures(CyrifenFeature.GDPR_CONSENT, CyrifenFeature.LOCATION_PERMISSION));

        Boolean[] started = {null};
        Cyrifen.startTracking(activity, ok -> started[0] = ok);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog gdpr = ShadowDialog.getLatestDialog();
        // The first dialog of the flow is the GDPR one, recognised by its title.
        assertEquals("Your privacy", ((TextView) gdpr.findViewById(R.id.title)).getText().toString());
        gdpr.findViewById(R.id.button_positive).performClick();
        // like a user, answer the next dialog once the GDPR decision is sent (its push replaces the user consents)
        waitFor(() -> !server.requests("POST", "/api/2/consent").isEmpty());
        // Request code 35003 asks for fine and coarse location together for the in-app consent.
        Dialog inApp = acceptRationaleAndGrant(gdpr, 35003, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Background location is asked for alone under 35004, as ConsentType.permissions does from
        // API 30.
        acceptRationaleAndGrant(inApp, 35004, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // Four consents on the server, as many as the ConsentType values other than UNKNOWN; each
        // must have state 1.
        waitFor(() -> started[0] != null && server.consumer(adId).getAsJsonArray("consents").size() == 4);
        assertTrue(started[0]);
        for (JsonElement consent : server.consumer(adId).getAsJsonArray("consents")) {
            assertEquals(consent.toString(), 1, consent.getAsJsonObject().get("state").getAsInt());
        }
        for (ApiServer.Request post : server.requests("POST", "/api/2/consent")) assertEquals(200, post.status);
        assertTrue(Cyrifen.isTrackingEnabled());
        assertTrue(Cyrifen.isTrackingStarted(app));
        // A normal start leaves the force flag off; forceStartTracking below sets it before its
        // callback runs.
        assertFalse(Cyrifen.isForceConsents());

        // Times are in milliseconds, so the two locations are 1000 seconds apart.
        feed(52.37, 4.89, 1_000_000L);
        // Running the worker directly sends the stored locations without waiting for its schedule.
        runWorker(app, DispatchWorker.class);
        assertEquals(Arrays.asList(52.37), latitudesOnServer(server));
        // only the fix stored since the last dispatch goes out next time
        feed(52.38, 4.90, 2_000_000L);
        runWorker(app, DispatchWorker.class);
        assertEquals(Arrays.asList(52.37, 52.38), latitudesOnServer(server));
        for (ApiServer.Request post : server.requests("POST", "/api/2/track")) assertEquals(200, post.status);
        assertEquals(52.38, Cyrifen.getLastLocation().getLocationInfo().getLatitude(), 1e-9);

        // onResume takes the current location (here one known to the device but never delivered)
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(52.39, 4.91, 3_000_000L));
        Cyrifen.onResume(activity);
        idle();
        assertEquals(52.39, Cyrifen.getLastLocation().getLocationInfo().getLatitude(), 1e-9);

        Boolean[] forced = {null};
        Cyrifen.forceStartTracking(activity, ok -> forced[0] = ok);
        assertTrue(Cyrifen.isForceConsents());
        waitFor(() -> forced[0] != null);
        assertTrue(forced[0]);

        Cyrifen.stopTracking(app);
        assertFalse(Cyrifen.isTrackingEnabled());
        assertFalse(Cyrifen.isTrackingEnabled(app));
        assertFalse(Cyrifen.isTrackingStarted(app));
        // Both tags must have work enqueued, or the cancelled check would pass on an empty list.
        for (String tag : Arrays.asList("cyrifen_dispatch_work", "cyrifen_restart_tracking")) {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
            assertFalse(work.isEmpty());
            for (WorkInfo info : work) assertEquals(WorkInfo.State.CANCELLED, info.getState());
        }
        // A location after stopTracking is not taken: the last location stays at 52.39.
        feed(52.40, 4.92, 4_000_000L);
        assertEquals(52.39, Cyrifen.getLastLocation().getLocationInfo().getLatitude(), 1e-9);
    }

    /** Waits for the rationale dialog after the previous one, accepts it, grants the requested permissions and forwards the result. */
    private Dialog acceptRationaleAndGrant(Dialog previous, int requestCode, String... permissions) throws Exception {
        // Compares against the previous dialog, which getLatestDialog returns until the next one
        // is shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        Dialog rationale = ShadowDialog.getLatestDialog();
        rationale.findViewById(R.id.button_positive).performClick();
        // The rationale's positive button starts the runtime request under the given code.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(permissions);
        // new int[n] is all zeros, which is PERMISSION_GRANTED for each permission; true means
        // ConsentManager took the request code as its own.
        assertTrue(ConsentManager.onRequestPermissionResult(requestCode, permissions, new int[permissions.length], activity));
        // Lets the SDK's main-looper work after the result run, such as showing the next dialog.
        idle();
        return rationale;
    }

    /** The fixes posted to track (the consent flow's general info, without a position, is posted there too). */
    private static List<Double> latitudesOnServer(ApiServer server) {
        List<Double> latitudes = new ArrayList<>();
        for (JsonElement entry : server.locations()) {
            // Entries without a latitude are skipped; the order follows the server's list, so the
            // comparisons above check upload order too.
            if (entry.getAsJsonObject().has("latitude")) latitudes.add(entry.getAsJsonObject().get("latitude").getAsDouble());
        }
        return latitudes;
    }

    private static Location location(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private void feed(double latitude, double longitude, long time) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(latitude, longitude, time));
        // Idling runs the location callbacks the simulated location queued on the main looper.
        idle();
    }
}
