/*
 * Checks that tracking comes back by itself when the SDK's stored state says a start was requested
 * and GDPR was accepted. bootedApp writes that state and the saved configuration without calling
 * initialize. BOOT_COMPLETED then restarts tracking, and after the tracker is stopped the restart
 * worker starts it again, which a fed location confirms. bootedApp is shared with
 * CyrifenRestartWithoutConsentTest.
 */
package ai.cyrifen.sdk;

import static ai.cyrifen.sdk.TestHost.initWorkManager;
import static ai.cyrifen.sdk.TestHost.runWorker;
import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.core.LocationTracker;
import ai.cyrifen.sdk.core.TrackingRestartWorker;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.RealmHelpersKt;
import consent.ConfigStore;
import sdk.enums.ConsentType;
import server.ApiServer;

/** Restart with a requested start and granted consent: BOOT_COMPLETED and TrackingRestartWorker restart tracking. */
@RunWith(RobolectricTestRunner.class)
public class CyrifenRestartTest {
    @Test
    public void bootCompletedRestartsTrackingAndTheRestartWorkerRestartsItAfterAKill() throws Exception {
        Application app = bootedApp(true, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(Cyrifen::isTrackingEnabled);
        // isTrackingStarted stays true with tracking off in CyrifenRestartWithoutConsentTest, so
        // unlike isTrackingEnabled it follows the start request.
        assertTrue(Cyrifen.isTrackingStarted(app));

        // Stops only the tracker, not through stopTracking, so the worker has something to
        // restart.
        LocationTracker.getInstance().stop(app); // killed
        assertFalse(Cyrifen.isTrackingEnabled());
        runWorker(app, TrackingRestartWorker.class);
        waitFor(Cyrifen::isTrackingEnabled);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The location reaching getLastLocation shows the restarted tracker receives locations.
        waitFor(() -> Cyrifen.getLastLocation() != null);
        assertEquals(52.52, Cyrifen.getLastLocation().getLocationInfo().getLatitude(), 1e-9);
    }

    /** The state the SDK stored before the reboot, set through its own classes; Cyrifen itself is not initialised. */
    static Application bootedApp(boolean startRequested, boolean gdprAccepted) {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the shared test server so each use starts from empty data.
        ApiServer.startForTests().reset();
        initWorkManager(app);
        // All three location permissions are granted, so only the stored state decides whether
        // tracking restarts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        RealmManager.init(app);
        // Saves the credentials directly, since initialize is never called.
        ConfigStore.saveConfiguration(new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD));
        // Loads whatever was stored before, so a second call overwrites the first call's state.
        ConsentManagerState state = ConsentManagerState.Companion.load();
        state.setStartRequested(startRequested);
        state.setAdId(AdvertisingIdClient.getAdvertisingIdInfo(app).getId());
        state.setAdIdTrackingAllowed(true);
        if (gdprAccepted) state.accept(ConsentType.GDPR);
        else state.refuse(ConsentType.GDPR);
        RealmHelpersKt.saveToRealm(state);
        return app;
    }
}
