/*
 * Checks the geofence selection behind getCurrentGeofences and getSearchBox. The server serves a
 * 12 by 12 grid of small fences around one point, more than can be monitored. The stored consent
 * state lets initialize run with tracking allowed, and then the settings and geofence sync run as
 * a tracking start would. A location delivered before onResume starts the background selection.
 * The test checks that the selection kept only the grid fences inside a shrunken search box, plus
 * a meta fence and a fence around the current location.
 */
package ai.cyrifen.sdk;

import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.core.CyrifenGeofence;
import ai.cyrifen.sdk.core.GeofenceSyncManager;
import ai.cyrifen.sdk.core.SettingsManager;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.storage.RealmHelpersKt;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.enums.ConsentType;
import server.ApiServer;

/** The geofence getters from Cyrifen's public calls, after onResume's location starts a geofence selection. */
@RunWith(RobolectricTestRunner.class)
public class CyrifenGeofenceTest {
    private static final double LAT = 52.52, LNG = 13.405;

    @Test
    public void aLocationAtOnResumeSelectsTheFencesTheGettersReturn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.startForTests();
        server.reset();
        // 144 small fences around the location, more than the 97 that can be monitored
        StringBuilder grid = new StringBuilder("[");
        // Row i / 12 and column i % 12 run from 0 to 11; subtracting 5.5 centres them, so
        // latitudes span LAT ± 0.022 in 0.004 steps and longitudes span LNG ± 0.033 in 0.006
        // steps, with no fence on the centre itself.
        for (int i = 0; i < 144; i++) {
            // Locale.ROOT keeps a dot as the decimal separator, so %f gives valid JSON numbers in
            // any default locale.
            grid.append(String.format(Locale.ROOT, "%s{\"id\":\"grid-%d\",\"latitude\":%f,\"longitude\":%f,\"radius\":30,\"type\":\"exit\",\"nids\":\"1\"}",
                    i == 0 ? "" : ",", i, LAT + (i / 12 - 5.5) * 0.004, LNG + (i % 12 - 5.5) * 0.006));
        }
        server.setData("geofences", grid.append("]").toString());
        // A single-thread executor runs the SDK's work one job at a time, off the test thread.
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        RealmManager.init(app);
        // The state is loaded, changed and saved back before initialize, so the SDK starts from an
        // accepted GDPR consent and a requested start.
        ConsentManagerState state = ConsentManagerState.Companion.load();
        state.setAdId("ad-id-geofences");
        state.setAdIdTrackingAllowed(true);
        state.setStartRequested(true);
        state.accept(ConsentType.GDPR);
        RealmHelpersKt.saveToRealm(state);
        Cyrifen.initialize(app, new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD));
        assertTrue(Cyrifen.getCurrentGeofences().isEmpty());
        assertNull(Cyrifen.getSearchBox());

        // what a tracking start does first: the settings, then the server's geofences
        Boolean[] done = {null, null};
        SettingsManager.start(ok -> done[0] = ok);
        waitFor(() -> done[0] != null);
        GeofenceSyncManager.init(app);
        GeofenceSyncManager.sync(app, ok -> done[1] = ok);
        waitFor(() -> done[1] != null);
        assertTrue(done[1]);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The location is simulated before onResume, so the location onResume takes is this one.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        Cyrifen.onResume(app);
        // the selection runs in the background and ends with the fence around the location
        waitFor(() -> Cyrifen.getCurrentGeofences().stream().anyMatch(Cyrifen::isCurrentLocationFence));

        // the box shrank to 0.0125 x 0.02 degrees around the location: 36 grid fences, the meta and current fences
        List<CyrifenGeofence> fences = Cyrifen.getCurrentGeofences();
        // Inside ± 0.0125 latitude only rows 3 to 8 fit (offsets up to ± 0.010; the next is ±
        // 0.014). Inside ± 0.02 longitude only columns 3 to 8 fit (up to ± 0.015; next ± 0.021).
        // That gives 6 × 6 = 36, plus the two special fences.
        assertEquals(38, fences.size());
        assertEquals(List.of("meta_fence_cyrifen", "current_location_fence_cyrifen_1"), fences.stream()
                .filter(f -> Cyrifen.isMetaFence(f) || Cyrifen.isCurrentLocationFence(f)).map(CyrifenGeofence::getId).collect(Collectors.toList()));
        // The current location fence is the last of the 38, at index 37, and is centred on the fed
        // location.
        CyrifenGeofence current = fences.get(37);
        assertTrue(Cyrifen.isCurrentLocationFence(current) && !Cyrifen.isMetaFence(current));
        assertEquals(LAT, current.getLatitude(), 1e-9);
        assertEquals(LNG, current.getLongitude(), 1e-9);
        LatLng[] box = Cyrifen.getSearchBox();
        // Corner 0 holds the southern latitude, corner 1 the northern latitude and the eastern
        // longitude, and corner 2 the western longitude.
        assertEquals(LAT - 0.0125, box[0].latitude, 1e-9);
        assertEquals(LAT + 0.0125, box[1].latitude, 1e-9);
        assertEquals(LNG + 0.02, box[1].longitude, 1e-9);
        assertEquals(LNG - 0.02, box[2].longitude, 1e-9);
    }
}
