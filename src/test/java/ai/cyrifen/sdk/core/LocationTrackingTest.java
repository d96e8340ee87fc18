/*
 * Two independent checks. The first confirms that LocationInfoBuilder keeps the device fields from
 * InformationCollector.fromValues in its JSON. The second runs GeofenceDatabase's bounding-box
 * query against an in-memory SQLite table.
 */
package ai.cyrifen.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    @Test
    public void generalInfoBuiltWithATimeKeepsItsDeviceFields() {
        // fromValues takes its values by position. The asserts map the first to
        // device_manufacturer and the fourth to os_version.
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
        // create(null) opens an in-memory database, which is discarded with the test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        GeofenceDatabase.createTable(db);
        GeofenceDatabase.insertGeofences(db, Arrays.asList(
                new CyrifenGeofence("in", 52.0, 4.0, "enter", new Double[][]{}, 100),
                new CyrifenGeofence("out", 53.0, 4.0, "enter", new Double[][]{}, 100)));

        // Only "in" (52.0, 4.0) lies within 51.5–52.5 and 3.5–4.5. "out" at 53.0 is past 52.5, but
        // it still counts toward countGeofences.
        List<CyrifenGeofence> found = GeofenceDatabase.queryGeofences(db, new BoundingBox(51.5, 52.5, 3.5, 4.5));
        assertEquals(1, found.size());
        assertEquals("in", found.get(0).getId());
        assertEquals(2, GeofenceDatabase.countGeofences(db));
        // An unknown id yields null rather than an exception.
        assertNull(GeofenceDatabase.getGeofence(db, "none"));
    }
}
