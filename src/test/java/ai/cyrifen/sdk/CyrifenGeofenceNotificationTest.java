/*
 * Checks that one geofence entry is reported once, both online and offline. After consent is given
 * through updateConsent and tracking is started, the test waits until the fences and the
 * notification catalogue are stored. It then feeds one location inside a fence while online and
 * one inside another fence with no network. settle gives any second reporting path time to act
 * before the counts are checked: trigger posts on the server, shown notifications in the shadow
 * NotificationManager, and interactions either stored locally or uploaded.
 */
package ai.cyrifen.sdk;

import static ai.cyrifen.sdk.TestHost.feed;
import static ai.cyrifen.sdk.TestHost.initWorkManager;
import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.constants.ConsentType;
import ai.cyrifen.sdk.core.CampaignInteraction;
import ai.cyrifen.sdk.core.CyrifenDatabaseHelper;
import ai.cyrifen.sdk.core.GeofenceNotificationManager;
import ai.cyrifen.sdk.core.SqliteLocationStore;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** Geofence notifications from the public start and fed locations: one fence entry is handled once, whichever path reports it. */
@RunWith(RobolectricTestRunner.class)
public class CyrifenGeofenceNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oneEntryGivesOneTriggerRequestOneNotificationAndOneOfflineInteraction() throws Exception {
        ApiServer server = ApiServer.startForTests();
        server.reset();
        initWorkManager(app);
        // Grants the location permissions up front, since no SDK dialog asks for them here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Makes a battery intent available to sticky-broadcast reads before tracking starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Cyrifen.initialize(activity, new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD));
        // the app holds the user's GDPR consent itself (no SDK dialogs)
        Cyrifen.updateConsent(activity, ConsentType.TRACKING, ConsentState.ACCEPTED, ok -> { });
        // Waits for the consent post so tracking starts with the consent already on the server.
        waitFor(() -> !server.requests("POST", "/api/2/consent").isEmpty());
        Boolean[] started = {null};
        Cyrifen.startTracking(activity, ok -> started[0] = ok);
        waitFor(() -> started[0] != null);
        assertTrue(started[0]);
        SqliteLocationStore fences = new SqliteLocationStore(CyrifenDatabaseHelper.getInstance(app));
        // Waits until five fences are stored and notifications 1 and 2 are in the catalogue, so
        // both fed locations find their fence and the offline one finds its notification.
        waitFor(() -> fences.countGeofences() == 5 && GeofenceNotificationManager.getNotificationsByIds(new Long[]{1L, 2L}).size() == 2);

        // online: into hackescher-markt (notification 1)
        long now = System.currentTimeMillis();
        feed(app, 52.5225, 13.4024, now);
        waitFor(() -> notifications() >= 1);
        settle();
        // The pattern matches any single path segment as the fence id; exactly one trigger post is
        // allowed after settling.
        assertEquals(1, server.requests("POST", "/api/2/geofences/[^/]+/trigger").size());
        assertEquals(1, notifications());

        // offline: into alexanderplatz, whose notification 2 is shown from the catalogue and logged as an interaction
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A minute after the first location, so this one is the newer.
        feed(app, 52.5219, 13.4132, now + 60_000);
        waitFor(() -> notifications() >= 2);
        settle();
        assertEquals(2, notifications());
        assertEquals(1, interactions("_notification_2_"));
    }

    /** Lets a second path, if any, report the same entry. */
    private static void settle() throws InterruptedException {
        // 50 rounds of idling the main looper and sleeping 20 ms give background work and its
        // callbacks at least one second.
        for (int i = 0; i < 50; i++) {
            TestHost.idle();
            Thread.sleep(20);
        }
    }

    private int notifications() {
        // Counts the notifications currently posted in the shadow NotificationManager.
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    private static long interactions(String group) {
        // Counts the group both in local storage and in uploaded bodies, so the result is the same
        // whether the interaction was already sent or still waits.
        Realm realm = RealmManager.getCyrifenInstance();
        long stored = realm.where(CampaignInteraction.class).equalTo("group", group).count();
        realm.close();
        // Only posts with status 200 count; split with limit -1 keeps trailing empty parts, so a
        // body holding the group twice splits into 3 and adds 2, even when it ends with the group.
        return stored + ApiServer.startForTests().requests("POST", "/api/2/consumers/[^/]+/interact").stream()
                .filter(r -> r.status == 200).mapToLong(r -> r.body.split(group, -1).length - 1).sum();
    }
}
