/*
 * Exercises geofence sync, selection, monitoring and trigger detection end to end under
 * Robolectric, against the local ApiServer. setUp stores credentials with
 * TRACK_TRIGGERED_GEOFENCES switched on, then starts SettingsManager and blocks until its callback
 * fires, so settings are loaded before any geofence code runs. The single test runs the sync
 * checks and then the monitoring checks, reusing storage left by earlier steps. The helpers turn
 * the SDK's asynchronous callbacks into plain values: a lambda writes into a one-element array,
 * and waitFor polls that array until it is set.
 */
package ai.cyrifen.sdk.core;

import static ai.cyrifen.sdk.TestHost.feed;
import static ai.cyrifen.sdk.TestHost.initWorkManager;
import static ai.cyrifen.sdk.TestHost.runWorker;
import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeatureSwitch;
import ai.cyrifen.sdk.data.models.TriggeredGeofence;
import ai.cyrifen.sdk.managers.RealmManager;
import ai.cyrifen.sdk.workers.GeofenceDwellWorker;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import consent.ConfigStore;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * This is the reference location. Every test fence and every fed fix is placed at a fixed
     * offset from it.
     */
    private static final double LAT = 52.52, LNG = 13.405;
    private Application app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.startForTests();
        server.reset();
        initWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RealmManager.init(app);
        // The feature switch is on because the test later reads triggered geofences back through
        // triggers().
        ConfigStore.saveConfiguration(new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD)
                .withFeatureSwitches(CyrifenFeatureSwitch.TRACK_TRIGGERED_GEOFENCES));
        SettingsManager.init(app);
        // The lambda cannot assign a local variable, so it sets a one-element array that waitFor
        // can poll until start has reported.
        boolean[] settingsDone = {false};
        SettingsManager.start(enabled -> settingsDone[0] = true);
        waitFor(() -> settingsDone[0]);
    }

    @Test
    public void syncDownloadsChangedGeofencesAndALocationSelectsMonitorsAndDetectsThem() throws Exception {
        GeofenceSyncManager.init(app);
        // Three syncs give two GETs (first and second) and two status POSTs (second and third).
        // The first sync downloads without asking for status, because nothing is stored yet.
        assertTrue(sync()); // nothing stored: download
        assertEquals(5, GeofenceStorage.getStoredGeofenceCount());
        assertTrue(sync()); // no checksum yet: "changed", download, checksum kept
        String checksum = storedChecksum();
        assertTrue(sync()); // same checksum: nothing downloaded
        assertEquals(2, server.requests("GET", "/api/2/geofences").size());
        assertEquals(2, server.requests("POST", "/api/2/geofences/status").size());

        // "{}" is an object, not a list, so the download fails. The asserts below show that a
        // failed download leaves the stored checksum and the 5 stored fences unchanged.
        server.setData("geofences", "{}"); // checksum changes, the download fails
        assertFalse(sync());
        assertEquals(checksum, storedChecksum());
        assertEquals(5, GeofenceStorage.getStoredGeofenceCount());

        server.reset();
        GeofenceSyncManager.stop(); // a later sync still sends
        assertTrue(sync());
        // After the reset, exactly one status POST is recorded, so stop() does not block later
        // syncs.
        assertEquals(1, server.requests("POST", "/api/2/geofences/status").size());
        server.setData("geofences", "[]"); // every geofence removed on the server: none stay stored
        assertTrue(sync());
        assertEquals(0, GeofenceStorage.getStoredGeofenceCount());

        // Monitoring (in the same test: the managers keep the first test's context in statics)
        // 144 small fences around the location, more than the 97 that can be monitored, plus an
        // enter fence, a dwell fence and a far fence
        List<CyrifenGeofence> fences = new ArrayList<>();
        // Builds a 12 x 12 grid of 144 exit fences, each 30 m across, centred on LAT/LNG. For
        // example, i = 0 gives LAT - 0.022 and i = 11 gives LAT + 0.022, while j runs from LNG -
        // 0.033 to LNG + 0.033.
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 12; j++) {
                fences.add(fence("grid-" + i + "-" + j, LAT + (i - 5.5) * 0.004, LNG + (j - 5.5) * 0.006, "exit", 30, 0));
            }
        }
        fences.add(fence("enter", LAT + 0.001, LNG + 0.001, "enter", 100, 0));
        fences.add(fence("dwell", LAT - 0.001, LNG - 0.001, "dwell", 100, 1));
        // The far fence is 0.1 degrees of latitude north, about 11 km, so selection around the fix
        // must leave it out.
        fences.add(fence("far", LAT + 0.1, LNG, "enter", 100, 0));
        GeofenceManager.init(app);
        // The fences are stored directly, bypassing the server, so the selector works on exactly
        // this set.
        GeofenceStorage.storeServerGeofences(fences);

        Boolean[] withoutLocation = {null}; // a failed selection does not end the selection pipeline
        GeofenceSelector.updateSelection(null, ok -> withoutLocation[0] = ok);
        waitFor(() -> withoutLocation[0] != null);
        assertFalse(withoutLocation[0]);
        // Each fix passed to feed below is 60_000 later than the one before it.
        Location here = feed(app, LAT, LNG, 1_000_000L);
        Boolean[] updated = {null};
        GeofenceSelector.updateSelection(here, ok -> updated[0] = ok);
        waitFor(() -> updated[0] != null);
        assertTrue(updated[0]);
        // the near fences are selected, the far one is not (the shrunk box and its getters: ai.cyrifen.sdk.CyrifenGeofenceTest)
        List<String> ids = GeofenceMonitor.getMonitoredGeofences().stream().map(CyrifenGeofence::getId).collect(Collectors.toList());
        assertTrue(ids.containsAll(List.of("enter", "dwell")));
        assertFalse(ids.contains("far"));
        // The monitor's list and the stored monitored list must match in content and in order.
        assertEquals(ids, GeofenceStorage.getMonitoredGeofences().stream().map(CyrifenGeofence::getId).collect(Collectors.toList()));
        GeofenceManager.onLocationChanged(app, here);

        // The geofencing client sends the ENTER to CyrifenReceiver, which hands the fix to GeofenceManager;
        // the same fix from the location updates is not processed again
        Location inEnter = feed(app, LAT + 0.001, LNG + 0.001, 1_060_000L);
        assertEquals(List.of("enter ENTER"), triggers());
        GeofenceManager.onLocationChanged(app, inEnter);
        assertTrue(triggers().isEmpty());

        // In the dwell fence, GeofenceManager queues its dwell work (and none for meta or current fences)
        GeofenceManager.onLocationChanged(app, feed(app, LAT - 0.001, LNG - 0.001, 1_120_000L));
        // The dwell worker is looked up by its class-name tag. Exactly one job is queued, and it
        // has not run yet.
        List<WorkInfo> dwellWork = WorkManager.getInstance(app).getWorkInfosByTag(GeofenceDwellWorker.class.getName()).get();
        assertEquals(1, dwellWork.size());
        assertEquals(WorkInfo.State.ENQUEUED, dwellWork.get(0).getState());
        assertTrue(triggers().isEmpty());
        // once the dwell time has passed, the worker stores the DWELL
        OneTimeWorkRequest dwellRun = new OneTimeWorkRequest.Builder(GeofenceDwellWorker.class)
                .setInputData(new Data.Builder().putString("DATA_GEOFENCE_ID", "dwell").build()).build();
        runWorker(app, dwellRun);
        assertEquals(List.of("dwell DWELL"), triggers());

        // Walking slowly (15 m a fix) into the enter fence: the steps add up from the last usable fix
        for (int step = 0; step <= 4; step++) {
            GeofenceManager.onLocationChanged(app, feed(app, LAT - 0.0002 + step * 0.000135, LNG + 0.001, 1_180_000L + step * 60_000L));
        }
        assertEquals(List.of("enter ENTER"), triggers());
    }

    /**
     * Builds a fence through the same JSON parser the SDK uses. Locale.ROOT keeps a decimal point
     * in %f whatever the default locale is, and %f writes six decimals.
     */
    private static CyrifenGeofence fence(String id, double lat, double lng, String type, int radius, int dwellTime) {
        return CyrifenGeofence.fromJson(String.format(Locale.ROOT,
                "{\"id\":\"%s\",\"latitude\":%f,\"longitude\":%f,\"type\":\"%s\",\"radius\":%d,\"nids\":\"1\",\"dwell_time\":%d}",
                id, lat, lng, type, radius, dwellTime));
    }

    private boolean sync() throws InterruptedException {
        Boolean[] result = {null};
        GeofenceSyncManager.sync(app, ok -> result[0] = ok);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Reads the checksum that sync keeps in the named multi-process store. It returns null if none
     * has been saved.
     */
    private String storedChecksum() {
        return MultiProcessStorage.openNamed(app, "cyrifen_multi_process_storage").getString("cyrifen_last_geofence_version", null);
    }

    /**
     * Reading with getAll(true) consumes the records: after "enter ENTER" is read, the next call
     * returns an empty list. Each call therefore sees only the triggers recorded since the
     * previous call.
     */
    private static List<String> triggers() {
        return TriggeredGeofence.Companion.getAll(true).stream().map(t -> t.getId() + " " + t.getTriggerType()).collect(Collectors.toList());
    }
}
