/*
 * Drives ExampleActivity through its whole SDK path in one Robolectric run. It launches the
 * activity with the server's credentials and plays the user, clicking each new consent dialog and
 * granting each new permission request until the tracking callback reports. It then feeds three
 * GPS fixes, pauses and resumes the activity, runs DispatchWorker once, and prints the requests,
 * locations and filtered SDK log lines. The main looper is idled by hand throughout, since
 * Robolectric runs posted work only when told to.
 */
package ai.cyrifen.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.Cyrifen;
import ai.cyrifen.sdk.R;
import ai.cyrifen.sdk.core.DispatchWorker;
import ai.cyrifen.sdk.core.LocationInterface;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/**
 * Runs ExampleActivity under Robolectric against the API server stand-in, as a user would:
 * accepts the consent dialogs, grants the location permissions, moves around a little, and
 * prints what the SDK did and what the server received. Not a test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.startForTests();
        Application app = RuntimeEnvironment.getApplication();
        // Android keeps this broadcast sticky; the SDK reads the charging state from it
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));

        Intent launch = new Intent(app, ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_USER, ApiServer.TEST_USER)
                .putExtra(ExampleActivity.EXTRA_PASSWORD, ApiServer.TEST_PASSWORD);
        // setup() takes the activity through create, start and resume, so onCreate has already
        // begun the consent flow before the loop runs.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, launch).setup();
        ExampleActivity activity = controller.get();

        // The user: accepts every consent dialog and grants every permission the SDK asks for.
        Dialog answered = null;
        PermissionsRequest granted = null;
        // Polls for up to 1500 rounds of idling plus 20 ms, roughly 30 seconds, and stops as soon
        // as the tracking callback has set the field.
        for (int i = 0; i < 1500 && activity.trackingStarted == null; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Remembering the answered dialog, together with the isShowing check, makes sure each
            // dialog is clicked only once, because getLatestDialog keeps returning it.
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                TextView title = dialog.findViewById(R.id.title);
                System.out.println("[user] dialog \"" + (title != null ? title.getText() : "?") + "\": accept");
                dialog.findViewById(R.id.button_positive).performClick();
                answered = dialog;
            }
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Comparing against the last granted request answers each request once, because
            // getLastRequestedPermission keeps returning the same one.
            if (request != null && request != granted) {
                System.out.println("[user] permission request " + request.requestCode + " "
                        + String.join(", ", request.requestedPermissions) + ": grant");
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // the system's permission screen answers; Android hands its result to the activity
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
                // getNextStartedActivityForResult takes the permission request the activity
                // started, so receiveResult can match this answer to it.
                shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
                granted = request;
            }
            Thread.sleep(20);
        }
        System.out.println("[sdk] tracking callback: " + activity.trackingStarted);
        System.out.println("[sdk] isTrackingEnabled: " + Cyrifen.isTrackingEnabled()
                + ", isTrackingStarted: " + Cyrifen.isTrackingStarted(app));

        // The device moves through Berlin; then the app comes back to the foreground.
        feed(app, 52.5200, 13.4050);
        feed(app, 52.5210, 13.4070);
        feed(app, 52.5225, 13.4100);
        // Pausing and resuming calls ExampleActivity.onResume again, so Cyrifen.onResume runs
        // after the fixes have been fed.
        controller.pause().resume();
        idle();
        LocationInterface last = Cyrifen.getLastLocation();
        System.out.println("[sdk] last location: " + (last == null ? null
                : last.getLocationInfo().getLatitude() + ", " + last.getLocationInfo().getLongitude()));
        System.out.println("[sdk] geofences monitored around it: " + Cyrifen.getCurrentGeofences().size());

        // Android would run the SDK's periodic dispatch; run it once now.
        OneTimeWorkRequest dispatch = OneTimeWorkRequest.from(DispatchWorker.class);
        WorkManager.getInstance(app).enqueue(dispatch);
        // Waits at most 500 rounds of 20 ms, about 10 seconds, until the work has finished by
        // succeeding, failing or being cancelled; get() blocks on the WorkInfo future.
        for (int i = 0; i < 500 && !WorkManager.getInstance(app).getWorkInfoById(dispatch.getId()).get().getState().isFinished(); i++) {
            idle();
            Thread.sleep(20);
        }

        System.out.println("[server] requests received:");
        for (ApiServer.Request request : server.requests()) {
            System.out.println("  " + request.status + " " + request.method + " " + request.path);
        }
        System.out.println("[server] locations received:");
        for (JsonElement location : server.locations()) {
            JsonObject fix = location.getAsJsonObject();
            // An entry without latitude carries only device data, so it is labelled as such rather
            // than read for missing keys.
            System.out.println("  " + (fix.has("latitude") ? fix.get("latitude") + ", " + fix.get("longitude")
                    + " (" + fix.get("location_context").getAsString() + ")" : "device info only, no fix"));
        }
        System.out.println("[sdk] log excerpt (consent flow steps up to the tracking start, warnings, errors):");
        // Until the dispatcher line, consent-flow steps are printed along with errors; after it,
        // only ERROR and WARNING lines are. The flag is set after the check, so the dispatcher
        // line itself still prints.
        boolean started = false;
        for (String line : Cyrifen.getLog().split("\n")) {
            if (line.matches(".*(ERROR|WARNING) - .*") || !started
                    && line.matches(".*SDK_FLOW - (Step \\d|\\w+Dialog\\.on|Starting LocationTracker|Dispatcher started).*")) {
                System.out.println("  " + line);
            }
            started |= line.contains("Dispatcher started");
        }

        // The asserts come last, so the full printout appears even when the run fails.
        assertTrue("tracking did not start", Boolean.TRUE.equals(activity.trackingStarted));
        assertTrue("no location reached the server", server.locations().size() > 0);
    }

    /**
     * Builds a GPS fix stamped with the current time, pushes it through the shadow LocationManager
     * to its registered listeners, then idles so their callbacks run.
     */
    private static void feed(Application app, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper; SDK callbacks posted there do not run
        // otherwise.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
