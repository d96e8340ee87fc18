/*
 * Exercises the geofence notification path end to end: the catalogue download, the WorkManager
 * jobs that fetch it again, and ENTER events handed directly to `CyrifenReceiver`. Results are
 * read from Robolectric's notification manager, the interactions stored in Realm and the requests
 * the test server recorded. Setup rebuilds shared state for each test: it clears statics that
 * cache storage, empties the notification log and stored interactions, and loads settings with a
 * daily cap of one. It also saves consent and writes two monitored fences plus an enclosing meta
 * fence before `GeofenceNotificationManager.init`. Removing the active network selects the offline
 * path, which picks the notification from the downloaded catalogue.
 */
package ai.cyrifen.sdk.core;

import static ai.cyrifen.sdk.TestHost.forget;
import static ai.cyrifen.sdk.TestHost.idle;
import static ai.cyrifen.sdk.TestHost.initWorkManager;
import static ai.cyrifen.sdk.TestHost.location;
import static ai.cyrifen.sdk.TestHost.runWorker;
import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.Cyrifen;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeatureSwitch;
import ai.cyrifen.sdk.data.models.TriggeredGeofence;
import ai.cyrifen.sdk.managers.RealmManager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import io.realm.Realm;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.storage.RealmHelpersKt;
import app.storage.SettingsStore;
import consent.ConfigStore;
import sdk.enums.ConsentType;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceNotificationsTest {
    private static final String AD_ID = "ad-notifications";
    /**
     * Registered with the shadow package manager, so a notification's tap intent can target this
     * activity class.
     */
    private static final String TAP_TARGET = "ai.cyrifen.sdk.TapTarget";
    // the server's geofences: hackescher-markt has notification 1, alexanderplatz 1 and 2
    private static final String HACKESCHER = "{\"id\":\"berlin-hackescher-markt\",\"latitude\":52.5225,\"longitude\":13.4024,\"radius\":120,\"type\":\"enter\",\"nids\":\"1\",\"data\":\"hackescher-markt\"}";
    private static final String ALEXANDER = "{\"id\":\"berlin-alexanderplatz\",\"latitude\":52.5219,\"longitude\":13.4132,\"radius\":150,\"type\":\"enter\",\"nids\":\"1,2\",\"data\":\"alexanderplatz\"}";
    private Application app;
    private ApiServer server;
    /**
     * An instance field, and JUnit makes a new instance per test, so it starts at 0 in every test.
     */
    private int fixes;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.startForTests();
        server.reset();
        initWorkManager(app);
        // The managers keep their storage (the first test's files) in statics; each test has new app files.
        forget(SettingsManager.class, "settingsStorage", "settings");
        forget(GeofenceNotificationManager.class, "storage", "notificationLog", "notifications");
        forget(GeofenceMonitor.class, "sharedStorage");
        forget(GeofenceManager.class, "multiProcessStorage");
        forget(GeofenceStorage.class, "locationStore");
        RealmManager.init(app);
        // An empty log makes the daily notification count start at zero.
        SettingsStore.saveStringSetting("state.geofenceNotificationLog", "");
        Realm realm = RealmManager.getCyrifenInstance();
        // Removes interactions left by earlier tests, so `interactionLogged` sees only this
        // test's.
        realm.executeTransaction(r -> r.where(CampaignInteraction.class).findAll().deleteAllFromRealm());
        realm.close();
        // Reads the stored triggered geofences once, with its `true` argument, before the test
        // makes any triggers.
        TriggeredGeofence.Companion.getAll(true);
        ConfigStore.saveConfiguration(configuration());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, TAP_TARGET));

        // `max_notifications_per_consumer` 1 is the daily cap that the offline test runs into.
        server.setData("settings", "{\"geofence\": true, \"max_notifications_per_consumer\": 1}");
        SettingsManager.init(app);
        boolean[] done = {false};
        // Waits for the settings download to finish, so later managers see geofencing switched on.
        SettingsManager.start(enabled -> done[0] = true);
        waitFor(() -> done[0]);
        ConsentManagerState state = ConsentManagerState.Companion.load();
        state.setAdId(AD_ID);
        state.setAdIdTrackingAllowed(true);
        state.accept(ConsentType.GDPR);
        RealmHelpersKt.saveToRealm(state);

        JSONArray monitored = new JSONArray();
        for (String geofence : new String[]{HACKESCHER, ALEXANDER}) {
            // Each fence is parsed and written back, so the stored form is what `CyrifenGeofence`
            // itself produces.
            monitored.put(CyrifenGeofence.fromJson(geofence).getJson());
        }
        // a meta fence around both, so a fix inside it is checked against these without a new selection
        MultiProcessStorage.openNamed(app, "cyrifen_multi_process_storage").putString("cyrifen_geofences_current", monitored.toString())
                .putString("cyrifen_geofences_meta", new CyrifenGeofence("meta_fence_cyrifen", 52.522, 13.408, "", new Double[][]{}, 5000).getJson().toString()).commit();
        // Initialized last, after the fences and settings it reads have been stored.
        GeofenceNotificationManager.init(app);
    }

    @Test
    public void startDownloadsTheCatalogueAndScheduleQueuesTheWorkersThatFetchItAgain() throws Exception {
        downloadCatalogue();
        assertEquals(1, catalogueFetches());

        // One work item is queued under the scheduling tag; WorkManager also tags each request
        // with its worker's class name, which is checked next.
        GeofenceNotificationManager.schedule();
        List<WorkInfo> queued = WorkManager.getInstance(app).getWorkInfosByTag("cyrifen_geofences_notifications_schedule_work").get();
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).getTags().contains(CyrifenScheduleGeofenceNotificationsWorker.class.getName()));

        // once due, the scheduling worker queues the daily fetch, and that worker fetches
        runWorker(app, CyrifenScheduleGeofenceNotificationsWorker.class);
        queued = WorkManager.getInstance(app).getWorkInfosByTag(CyrifenGeofenceNotificationsWorker.class.getName()).get();
        assertEquals(1, queued.size());
        // scheduling again (the next tracking start) leaves the daily fetch queued
        GeofenceNotificationManager.schedule();
        // The second `schedule` neither finishes nor replaces the daily fetch that is already
        // queued.
        assertFalse(WorkManager.getInstance(app).getWorkInfoById(queued.get(0).getId()).get().getState().isFinished());
        int before = catalogueFetches();
        // Running the fetch worker succeeds and adds exactly one successful catalogue GET.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(app, CyrifenGeofenceNotificationsWorker.class));
        assertEquals(before + 1, catalogueFetches());
    }

    @Test
    public void offlineTriggerThroughCyrifenIsStoredWithTheSwitchElsePostedWithTheAppIconUntilTheDailyCap() throws Exception {
        downloadCatalogue();
        // With no active network, the trigger is handled offline from the downloaded catalogue,
        // without asking the server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // `initialize` is given the TRACK_TRIGGERED_GEOFENCES switch; the notification icon is set
        // for the notifications posted later.
        Cyrifen.initialize(app, configuration(CyrifenFeatureSwitch.TRACK_TRIGGERED_GEOFENCES));
        Cyrifen.setNotificationIcon(android.R.drawable.ic_dialog_map);

        // with TRACK_TRIGGERED_GEOFENCES the trigger is stored instead; with the switch off it is not returned
        trigger(HACKESCHER);
        assertEquals(0, notifications().size());
        // Saving the configuration without switches turns the switch off; one trigger is stored
        // but none is returned.
        ConfigStore.saveConfiguration(configuration());
        assertTrue(Cyrifen.getTriggeredGeofences().isEmpty());

        trigger(HACKESCHER);
        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Welcome to the centre", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coffee is 10% off around the corner.", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the one passed to `setNotificationIcon`.
        assertEquals(android.R.drawable.ic_dialog_map, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TAP_TARGET, tap.getComponent().getClassName());
        // The tap intent carries notification 1's id and its data under the keys that `Cyrifen`
        // exposes.
        assertEquals("1", tap.getStringExtra(Cyrifen.GEOFENCE_NOTIFICATION_ID));
        assertEquals("offer-coffee", tap.getStringExtra(Cyrifen.GEOFENCE_NOTIFICATION_DATA));
        // Showing notification 1 also logs an interaction for it, either still waiting in Realm or
        // already uploaded.
        assertTrue(interactionLogged(1));

        // the cap (1 a day) holds back alexanderplatz's notification 2
        trigger(ALEXANDER);
        assertEquals(1, notifications().size());
        // No interaction is logged for the held-back notification.
        assertFalse(interactionLogged(2));

        // switch on again: only the first trigger was stored, and it is read once
        ConfigStore.saveConfiguration(configuration(CyrifenFeatureSwitch.TRACK_TRIGGERED_GEOFENCES));
        List<TriggeredGeofence> triggered = Cyrifen.getTriggeredGeofences();
        assertEquals(1, triggered.size());
        assertEquals("berlin-hackescher-markt", triggered.get(0).getId());
        assertEquals("ENTER", triggered.get(0).getTriggerType());
        assertTrue(Cyrifen.getTriggeredGeofences().isEmpty());
    }

    @Test
    public void onlineTriggerShowsWhatTheServerPicks() throws Exception {
        downloadCatalogue();
        // Online by default: the server's answer decides which notification is shown.
        server.setData("notifications", "[{\"nid\": 1, \"title\": \"Picked\", \"message\": \"By the server\", \"data\": \"d\", \"brand_color\": \"#000000\"}]");

        trigger(ALEXANDER);
        waitFor(() -> notifications().size() == 1);
        List<ApiServer.Request> asked = server.requests("POST", "/api/2/geofences/" + AD_ID + "/trigger");
        assertEquals(1, asked.size());
        assertEquals(200, asked.get(0).status);
        // The trigger request carries the fence's notification ids, `1,2`, as one string.
        assertTrue(asked.get(0).body.contains("\"nids\":\"1,2\""));
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Picked", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("By the server", notification.extras.getString(Notification.EXTRA_TEXT));

        // the next day (the daily count starts again), a second notification: each one's tap carries its own id
        SettingsStore.saveStringSetting("state.geofenceNotificationLog", "");
        forget(GeofenceNotificationManager.class, "notificationLog");
        server.setData("notifications", "[{\"nid\": 2, \"title\": \"Second\", \"message\": \"m\", \"data\": \"d2\", \"brand_color\": \"#000000\"}]");
        trigger(ALEXANDER);
        waitFor(() -> notifications().size() == 2);
        // Each tap intent carries the id of its own notification: `1` for `Picked` and `2` for
        // `Second`.
        for (Notification shown : notifications().getAllNotifications()) {
            assertEquals("Picked".equals(shown.extras.getString(Notification.EXTRA_TITLE)) ? "1" : "2",
                    shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(Cyrifen.GEOFENCE_NOTIFICATION_ID));
        }
    }

    @Test
    public void timeWindowsHoldTheNotificationBack() throws Exception {
        // The hour twelve hours away from now, e.g. 14 gives 2, is never the current hour, so the
        // only allowed timing is outside the present.
        int otherHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        server.setData("notifications", "[{\"nid\": 1, \"title\": \"Later\", \"message\": \"m\", \"frequency\": 1,"
                + " \"timings\": [{\"day\": 1, \"hours\": [" + otherHour + "]}]}]");
        downloadCatalogue();

        // Online, a notification held back by its timing does not lead to a trigger request.
        trigger(HACKESCHER); // online: not asked
        idle();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        trigger(HACKESCHER); // offline: not shown
        assertTrue(server.requests("POST", ".*/trigger").isEmpty());
        assertEquals(0, notifications().size());
    }

    /**
     * With no switches passed, the configuration has every feature switch off.
     */
    private CyrifenConfiguration configuration(CyrifenFeatureSwitch... switches) {
        return new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD)
                .withNotificationTargetPackage(app.getPackageName()).withNotificationTargetClass(TAP_TARGET)
                .withFeatureSwitches(switches);
    }

    /**
     * Starts the download and waits until notification 1 can be looked up locally.
     */
    private void downloadCatalogue() throws InterruptedException {
        GeofenceNotificationManager.start();
        waitFor(() -> GeofenceNotificationManager.getNotificationsByIds(new Long[]{1L}).size() == 1);
    }

    private int catalogueFetches() {
        // Counts only successful catalogue GETs; `[^/]+` accepts any language key.
        return (int) server.requests("GET", "/api/2/geofences/" + AD_ID + "/notifications/[^/]+").stream().filter(r -> r.status == 200).count();
    }

    /** The client's ENTER for the fence, from a new fix inside it some 33 m further north each time. */
    private void trigger(String geofenceJson) {
        CyrifenGeofence geofence = CyrifenGeofence.fromJson(geofenceJson);
        // Each fix moves 0.0003° of latitude north and one minute later per trigger, e.g. the
        // second is +0.0006° and +120,000 ms, so each fix is new and later than the last.
        Location fix = location(geofence.getLatitude() + ++fixes * 0.0003, geofence.getLongitude(), System.currentTimeMillis() + fixes * 60_000L);
        // Holds the transition, fence ids and location extras that `GeofencingEvent` reads; the
        // receiver is called directly, and the looper is then run.
        Intent event = new Intent(app, CyrifenReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(List.of(geofence.getId())))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, fix);
        new CyrifenReceiver().onReceive(app, event);
        idle();
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * The group is `_notification_<nid>_`, e.g. `_notification_1_`; the interaction counts whether
     * it is still stored in Realm or already in an uploaded body.
     */
    private boolean interactionLogged(long nid) {
        String group = "_notification_" + nid + "_";
        Realm realm = RealmManager.getCyrifenInstance();
        long stored = realm.where(CampaignInteraction.class).equalTo("group", group).count();
        realm.close();
        return stored > 0 || server.requests("POST", "/api/2/consumers/[^/]+/interact").stream().anyMatch(r -> r.body.contains(group));
    }
}
