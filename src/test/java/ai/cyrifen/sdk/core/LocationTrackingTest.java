package ai.cyrifen.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import consent.ConfigStore;
import consent.ConsentFlowManager;
import sdk.enums.ConsentType2;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private Application app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.startForTests();
        server.reset();
        try {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        } catch (IllegalStateException alreadyInitialisedInThisJvm) {
            // kept from an earlier test
        }
    }

    @Test
    public void fedFixesAreStoredAndPostedOnceAndStopEndsTracking() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Android keeps this broadcast sticky; InformationCollector reads the charging state from it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        RealmManager.init(app);
        ConfigStore.saveConfiguration(new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD));
        SettingsManager.init(app);
        boolean[] settingsDone = {false};
        SettingsManager.start(enabled -> settingsDone[0] = true);
        waitFor(() -> settingsDone[0]);
        ConsentFlowManager.INSTANCE.init(app);
        ConsentManagerState state = ConsentFlowManager.INSTANCE.getConsentState();
        state.setStartRequested(true);
        state.accept(ConsentType2.GDPR);

        LocationTracker tracker = LocationTracker.getInstance();
        tracker.init(app);
        Boolean[] started = {null};
        tracker.start(app, ok -> started[0] = ok);
        idle();
        assertTrue(started[0]);
        assertTrue(tracker.isRunning());

        feed(52.37, 4.89, 1_000_000L);
        feed(52.38, 4.90, 2_000_000L);
        assertEquals(52.38, tracker.getLastLocation().getLocationInfo().getLatitude(), 1e-9);

        runDispatchWorker();
        List<ApiServer.Request> posts = server.requests("POST", ".*/track");
        assertEquals(1, posts.size());
        assertEquals(200, posts.get(0).status); // the server answers 401 to a bad signature
        assertEquals(2, server.locations().size());

        // Only the fix stored after the first dispatch goes out next time.
        feed(52.39, 4.91, 3_000_000L);
        runDispatchWorker();
        JsonArray locations = server.locations();
        assertEquals(3, locations.size());
        assertEquals(52.39, locations.get(2).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);

        tracker.stop(app);
        assertFalse(tracker.isRunning());
        WorkManager workManager = WorkManager.getInstance(app);
        for (String tag : Arrays.asList(DispatchScheduler.TAG_DISPATCH, "cyrifen_restart_tracking")) {
            List<WorkInfo> work = workManager.getWorkInfosByTag(tag).get();
            assertFalse(work.isEmpty());
            for (WorkInfo info : work) {
                assertEquals(WorkInfo.State.CANCELLED, info.getState());
            }
        }
        feed(52.40, 4.92, 4_000_000L);
        assertEquals(52.39, tracker.getLastLocation().getLocationInfo().getLatitude(), 1e-9);
    }

    @Test
    public void generalInfoBuiltWithATimeKeepsItsDeviceFields() {
        LocationInterface info = new LocationInfoBuilder()
                .setTime(new Date())
                .setInformationFields(InformationCollector.fromValues("maker", "model", "", "Android 10",
                        "", "", "", "", "", "", null))
                .build();
        assertEquals("maker", info.getJson().optString("device_manufacturer"));
        assertEquals("Android 10", info.getJson().optString("os_version"));
    }

    @Test
    public void geofenceQueryReturnsTheFencesInsideTheBox() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        GeofenceDatabase.createTable(db);
        GeofenceDatabase.insertGeofences(db, Arrays.asList(
                new CyrifenGeofence("in", 52.0, 4.0, "enter", new Double[][]{}, 100),
                new CyrifenGeofence("out", 53.0, 4.0, "enter", new Double[][]{}, 100)));

        List<CyrifenGeofence> found = GeofenceDatabase.queryGeofences(db, new BoundingBox(51.5, 52.5, 3.5, 4.5));
        assertEquals(1, found.size());
        assertEquals("in", found.get(0).getId());
        assertEquals(2, GeofenceDatabase.countGeofences(db));
        assertNull(GeofenceDatabase.getGeofence(db, "none"));
    }

    private void feed(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    private void runDispatchWorker() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(DispatchWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        waitFor(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
