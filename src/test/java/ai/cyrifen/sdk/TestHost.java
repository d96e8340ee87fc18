/*
 * Static helpers shared by the Robolectric tests. `waitFor` polls a condition while running the
 * main looper's queued work, and `runWorker` builds on it to enqueue a worker and wait until
 * WorkManager reports a finished state. `forget` nulls static fields by reflection, so managers
 * that cache storage in statics open it again for the current test's files. `location` and `feed`
 * build a GPS fix, and `feed` also delivers it through the shadow `LocationManager`.
 */
package ai.cyrifen.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public final class TestHost {
    private TestHost() {
    }

    /**
     * Checks the condition before each round, so a condition that is already true returns without
     * idling. Otherwise it runs up to 500 rounds of looper idle plus a 20 ms sleep (about 10 s),
     * then fails through `assertTrue`.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Robolectric's main looper does not run posted work by itself; this runs everything queued on
     * it now.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix with an accuracy of 10 m. */
    public static Location location(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(time);
        return location;
    }

    /** Reports the fix through Android's LocationManager and lets the main looper deliver it. */
    public static Location feed(Context app, double latitude, double longitude, long time) {
        Location location = location(latitude, longitude, time);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
        return location;
    }

    public static void initWorkManager(Context app) {
        try {
            // Workers run one at a time on a single background thread; a second `initialize` in
            // the same JVM throws `IllegalStateException`, which is ignored.
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        } catch (IllegalStateException alreadyInitialisedInThisJvm) {
            // kept from an earlier test
        }
    }

    public static WorkInfo.State runWorker(Context app, Class<? extends ListenableWorker> worker) throws Exception {
        return runWorker(app, OneTimeWorkRequest.from(worker));
    }

    /**
     * Enqueues the request, then polls its `WorkInfo` until the state is finished and returns that
     * state (SUCCEEDED, FAILED or CANCELLED).
     */
    public static WorkInfo.State runWorker(Context app, OneTimeWorkRequest request) throws Exception {
        WorkManager.getInstance(app).enqueue(request);
        WorkInfo[] info = {null};
        waitFor(() -> {
            try {
                info[0] = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                // `BooleanSupplier` cannot throw checked exceptions, so a failing `get()` is
                // rethrown unchecked and ends the test.
                throw new RuntimeException(e);
            }
            return info[0].getState().isFinished();
        });
        return info[0].getState();
    }

    /**
     * Each named field must be a static field of a reference type declared on `owner`: the value
     * is set with a null target and a null value.
     */
    public static void forget(Class<?> owner, String... names) throws Exception {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
