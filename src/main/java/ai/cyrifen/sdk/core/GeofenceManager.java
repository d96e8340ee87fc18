/*
 * Filters incoming location fixes and turns the usable ones into geofence exit and entry events. A
 * fix is rejected if it is null, has an accuracy worse than 75, arrives no more than 5 s after the
 * last stored fix, or lies 20 or less from an accurate previous fix. When the fix is outside the
 * meta geofence, or there is none, the geofence selection is refreshed first and processing
 * resumes in its callback. Each exit or entry either saves a triggered record or posts a
 * notification, depending on the loaded configuration. The static multiProcessStorage is set by
 * init, serves as the initialised flag and holds the last usable fix.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.data.models.DatabaseGeofence;
import ai.cyrifen.sdk.data.models.TriggeredGeofence;

import android.content.Context;
import android.location.Location;

import consent.ConfigStore;
import sdk.enums.TriggerType;
import app.storage.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static; being abstract keeps the class from being instantiated directly.
 */
public abstract class GeofenceManager {

    private static final String logTag = GeofenceManager.class.getSimpleName();

    /**
     * Non-null only after init has completed; isInitialised tests it, and isLocationUsable and
     * storeLastLocation read and write the last usable fix through it.
     */
    private static MultiProcessStorage multiProcessStorage;

    /**
     * A second call returns at once. The logger is initialised before the first log call below,
     * and each subsystem is initialised before the storage is opened.
     */
    public static void init(Context context) {
        if (isInitialised())
            return;

        CyrifenLogger.init(context);

        CyrifenLogger.log(
                "SDK_FLOW",
                "Initialising " + logTag
        );
        GeofenceStorage.init(context);
        GeofenceSyncManager.init(context);
        GeofenceSelector.init(context);
        GeofenceNotificationManager.init(context);
        InteractionUploader.init(context);

        // Assigned last, so the manager counts as initialised only after every subsystem init
        // above has returned; if one of them throws, the next init call runs the whole sequence
        // again.
        multiProcessStorage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");
    }

    private static boolean isInitialised() {
        return multiProcessStorage != null;
    }

    private static void ensureInitialised() {
        if (!isInitialised()) {
            throw new IllegalStateException(logTag + " has not yet been initialised.");
        }
    }

    static void onLocationChanged(Context context, Location location) {
        // Throws IllegalStateException when init has not been called.
        ensureInitialised();

        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".onLocationChanged()");

        // === USABILITY CHECK === //

        CyrifenLogger.log("SDK_FLOW", "Step 1 - Checking location usability");
        // A usable fix has already been saved as the new last location by isLocationUsable, so a
        // later fix is measured against this one even if processing stops below.
        if (!isLocationUsable(location))
            return;

        // === STEP 2 === //

        CyrifenLogger.log("SDK_FLOW", "Step 2 - Update the geofence selection, if necessary");

        CyrifenGeofence metaGeofence;
        // The assignment happens inside the condition; a null meta geofence short-circuits, so
        // contains is never called on null.
        if ((metaGeofence = GeofenceStorage.getMetaGeofence()) != null && metaGeofence.contains(location)) {
            // We don't need to update the geofences
            CyrifenLogger.log(CyrifenLogger.NONE, "The current location is inside the meta geofence, no need to update the selection");
        } else {
            // location is outside the meta geofence, or there is no meta geofence

            if (metaGeofence == null) {
                CyrifenLogger.log(CyrifenLogger.NONE, "The meta geofence is null");
            } else {
                CyrifenLogger.log(CyrifenLogger.NONE, "The current location is outside the meta geofence");
            }

            CyrifenLogger.log(CyrifenLogger.NONE, "Going to update the geofence selection");
            // The callback ignores its argument and always runs processLocation with the same
            // context and fix, once the selector invokes it.
            GeofenceSelector.updateSelection(location, (geofencesReceived) -> processLocation(context, location));

            CyrifenLogger.log("SDK_FLOW", "Updating the geofence selection is asynchronous, so onLocationChanged() stops here.");
            // Returning here keeps the fix from being processed a second time, since the callback
            // above already does that.
            return;
        }

        // Reached only when the fix is inside the meta geofence, so the current selection is
        // reused and processing runs synchronously.
        processLocation(context, location);
    }

    public static void stop() {
        GeofenceSyncManager.stop();
    }

    private static void processLocation(Context context, Location location) {
        SqliteLocationStore locationStore = new SqliteLocationStore(CyrifenDatabaseHelper.getInstance(context));

        // Read once per call; the exit loop and the entry lambda below both use this captured
        // value.
        boolean trackTriggeredGeofences = ConfigStore.loadConfiguration().isTrackingTriggeredGeofences();
        if(trackTriggeredGeofences)
            CyrifenLogger.log("SDK_FLOW", "TRACK_TRIGGERED_GEOFENCES is enabled, SDK won't post notifications");
        else
            CyrifenLogger.log("SDK_FLOW", "TRACK_TRIGGERED_GEOFENCES is disabled, SDK will post notifications");

        // === STEP 2.5 === //

        CyrifenLogger.log("SDK_FLOW", "Step 2.5 - Find geofences which were exited");

        // Longitude is passed before latitude. Each returned record is treated as an exit.
        List<DatabaseGeofence> exitedGeofences = DatabaseGeofence.GeofenceStore.findDwellingGeofences(location.getLongitude(), location.getLatitude());
        CyrifenLogger.log("GEOFENCE", "Exiting " + exitedGeofences.size() + " geofences");
        for (DatabaseGeofence exitedGeofence : exitedGeofences) {
            CyrifenLogger.log("GEOFENCE",
                    "Exited geofence " + exitedGeofence.getId()
                            + "([" + exitedGeofence.getLatitude() + " | " + exitedGeofence.getLongitude()
                            + "] and radius " + exitedGeofence.getRadius()
                            + ")");

            // Remove the exited database geofence
            SettingsStore.deleteWhere(DatabaseGeofence.class, "id", exitedGeofence.getId());

            CyrifenGeofence cyrifenGeofence;
            // The record has already been deleted, so the full geofence is looked up by the same
            // id; when the lookup returns null, no exit event is produced.
            if ((cyrifenGeofence = locationStore.getGeofence(exitedGeofence.getId())) != null) {
                // Only geofence types for which EXIT is a valid trigger produce an event.
                if (TriggerType.EXIT.isValidForType(cyrifenGeofence.getType())) {
                    if(trackTriggeredGeofences){
                        CyrifenLogger.log("SDK_FLOW", "[EXIT] Storing triggered geofence " + exitedGeofence.getId());
                        // The fix's own timestamp is recorded, not the time of processing.
                        TriggeredGeofence.Companion.saveTriggered(cyrifenGeofence, TriggerType.EXIT, location.getTime());
                    } else {
                        CyrifenLogger.log("SDK_FLOW", "[EXIT] Posting a notification for " + exitedGeofence.getId());
                        postNotification(context, cyrifenGeofence);
                    }
                }
            }
        }

        // === STEP 3 === //

        CyrifenLogger.log("SDK_FLOW", "Step 3 - Find triggering geofences around the current location");
        // Never null, so the empty check below is enough.
        List<CyrifenGeofence> triggeringGeofences = findTriggeringGeofences(location);

        if (!triggeringGeofences.isEmpty()) {

            for (CyrifenGeofence triggeringGeofence : triggeringGeofences) {
                CyrifenLogger.log("GEOFENCE", "Triggering geofence " + triggeringGeofence.getLogString());
                CyrifenLogger.log("GEOFENCE", "-- with data " + triggeringGeofence.getData());
            }

            // Store or post a notification for every entering geofence
            CollectionUtilsKt.forEach(
                    CollectionUtilsKt.filter(triggeringGeofences, (it) -> TriggerType.ENTER.isValidForType(it.getType())),
                    (it) -> {

                        if(trackTriggeredGeofences) {
                            CyrifenLogger.log("SDK_FLOW", "[ENTER] Storing triggered geofence " + it.getId());
                            TriggeredGeofence.Companion.saveTriggered(it, TriggerType.ENTER, location.getTime());
                        } else {
                            CyrifenLogger.log("SDK_FLOW", "[ENTER] Posting a notification for " + it.getId());
                            GeofenceManager.postNotification(context, it);
                        }
                        // The lambda must return a value, so it returns null.
                        return null;
                    }
            );

            // Only geofences whose type does not match ENTER are passed to storeCyrifenGeofences.
            List<CyrifenGeofence> exitingGeofences = CollectionUtilsKt.filter(triggeringGeofences, (it) -> !TriggerType.ENTER.isValidForType(it.getType()));

            // Geofences that are valid for ENTER were handled above and are not passed here; only
            // the remaining triggering geofences are stored together with the fix.
            DatabaseGeofence.GeofenceStore.storeCyrifenGeofences(exitingGeofences, location, context);

            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".onLocationChanged()");

        } else {
            CyrifenLogger.log(CyrifenLogger.NONE, "No geofences triggered");

            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".onLocationChanged()");
        }
    }

    /**
     * The result arrives in a callback and is only logged; a failed post is not retried here.
     */
    private static void postNotification(Context context, CyrifenGeofence geofence) {
        GeofenceMonitor.showNotificationForGeofence(context, geofence, (success) -> {
            if(success) {
                CyrifenLogger.log("NOTIFICATION", "Successfully posted notification for geofence with ID " + geofence.getId());
            } else {
                CyrifenLogger.log("WARNING", "Failed to post notification for geofence with ID " + geofence.getId());
            }
        });
    }

    /* ---------- Private methods ---------- */

    private static boolean isLocationUsable(Location location) {
        // Checks run in order: null, accuracy, elapsed time, displacement. The first check that
        // fails returns false before storeLastLocation, so a rejected fix never replaces the
        // stored one.
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".isUsable()");

        if (location == null) {
            CyrifenLogger.log(CyrifenLogger.NONE, "Location is null");

            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".isUsable() = false");
            return false;
        }

        // === ACCURACY CHECK === //
        CyrifenLogger.log("SDK_FLOW", "Step 1 - Checking location accuracy");

        // If the location has an accuracy...
        if (location.hasAccuracy()
                // and the accuracy is too big to be usable.
                && location.getAccuracy() > 75.0F) {
            // The limit is inclusive: an accuracy of 75.0 passes and 75.1 fails. A fix without any
            // accuracy skips this check.
            CyrifenLogger.log(CyrifenLogger.NONE, "Accuracy is too low (" + location.getAccuracy() + " > " + 75.0F + ")");

            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".isUsable() = false");
            return false;
        } else {
            if (!location.hasAccuracy()){
                CyrifenLogger.log(CyrifenLogger.NONE, "Location has no accuracy, skipping step");
            } else {
                CyrifenLogger.log(CyrifenLogger.NONE, "Accuracy is suitable, continuing (" + location.getAccuracy() + " <= " + 75.0F + ")");
            }
        }

        // When this is null, both the time check and the displacement check are skipped and the
        // fix is accepted.
        LocationSnapshot previousLocation = LocationSnapshot.fromJson(
                multiProcessStorage.getString("cyrifen_custom_geofences_last_location", null));

        // === ELAPSED TIME CHECK === //
        CyrifenLogger.log("SDK_FLOW", "Step 2 - Checking elapsed time since previous location");

        // With a previous timestamp of 10,000 ms, a fix at 15,000 is rejected (15,000 >= 15,000)
        // and one at 15,001 passes; fixes older than the stored one are rejected too.
        if (previousLocation != null
                && previousLocation.timestamp + 5000L >= location.getTime()) {
            CyrifenLogger.log(CyrifenLogger.NONE, "We've already processed a more recent location, or one less than 5 seconds ago");

            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".isUsable() = false");
            return false;
        } else {
            CyrifenLogger.log(CyrifenLogger.NONE, "The elapsed time is acceptable");

        }

        // === PROCESSED LOCATION STORAGE AND DISPLACEMENT CHECK === //
        CyrifenLogger.log("SDK_FLOW", "Step 3 - Check the displacement from the previous geofence location");

        // If we have a previous location available to compute the distance...
        if (previousLocation != null) {
            // Computed from both points' coordinates only, without their accuracies.
            double displacement = distanceFromPrevious(location, previousLocation);

            // If the previous location's accuracy is poor
            if (previousLocation.horizontalAccuracy > 75.0F
                    // or the displacement is big enough to process
                    || displacement > 20.0) {

                // Also reached when the previous fix had an accuracy over 75, whatever the
                // displacement: with a previous accuracy of 100 and a displacement of 3, the fix
                // is still usable.
                CyrifenLogger.log(CyrifenLogger.NONE, "Displacement is large enough (" + displacement + " > " + 20.0 + ")");

            } else {
                // accurate enough, but not far enough to be usable.
                CyrifenLogger.log(CyrifenLogger.NONE, "Displacement is too small (" + displacement + " <= " + 20.0 + ")");

                // For example, a previous accuracy of 10 and a displacement of 12 reject the fix
                // and leave the stored location unchanged.
                CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".isUsable() = false");
                return false;
            }
        } else {
            CyrifenLogger.log(CyrifenLogger.NONE, "Previous location is null, can't execute displacement check");
        }

        CyrifenLogger.log(CyrifenLogger.NONE, "Location is usable");

        CyrifenLogger.log(CyrifenLogger.NONE, "The current location is usable as a previous location in a future geofence check, storing it");
        // Stored only once the fix passed every check, so the next fix is measured against the
        // last usable one: steps of 15 m add up until they pass the displacement check.
        storeLastLocation(location);
        CyrifenLogger.log(CyrifenLogger.NONE, "Stored location as new last location");

        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".isUsable() = true");
        return true;
    }

    /**
     * Each monitored geofence is tested with contains; the result keeps the order of the stored
     * list.
     */
    private static List<CyrifenGeofence> findTriggeringGeofences(Location location) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".findTriggeringGeofences()");

        List<CyrifenGeofence> monitoredGeofences;
        // Never returns null: a null or empty store gives an empty list. The meta and
        // current-location fences only steer the selection, so they never trigger here.
        if ((monitoredGeofences = GeofenceStorage.getMonitoredGeofences()) != null && !monitoredGeofences.isEmpty()) {

            List<CyrifenGeofence> triggeringGeofences = new ArrayList<>();

            for (CyrifenGeofence geofence : monitoredGeofences) {
                if (geofence.contains(location) && !GeofenceMonitor.isMetaGeofence(geofence)
                        && !GeofenceMonitor.isCurrentLocationGeofence(geofence)) {
                    triggeringGeofences.add(geofence);
                }
            }

            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".findTriggeringGeofences()");
            return triggeringGeofences;
        } else {
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".findTriggeringGeofences()");
            return new ArrayList<>();
        }
    }

    private static double distanceFromPrevious(Location location, LocationSnapshot previousLocation) {
        // Longitude comes before latitude for both points, the same order the call above uses.
        return GeoDistance.haversineDistance(
                location.getLongitude(), location.getLatitude(),
                previousLocation.longitude, previousLocation.latitude);
    }

    private static void storeLastLocation(Location location) {
        // Uses the same key that isLocationUsable reads, so the text written by toString must be
        // what LocationSnapshot.fromJson reads back.
        multiProcessStorage
                .putString("cyrifen_custom_geofences_last_location", new LocationSnapshot(location).toString())
                .commit();
    }
}
