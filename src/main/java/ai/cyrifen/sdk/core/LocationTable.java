/*
 * Stores location snapshots in one SQLite table as JSON text, keyed by creation time in epoch
 * milliseconds and indexed on that column, and rebuilds them through LocationInfoBuilder. Callers
 * pass in the open database. The insert, query, count and delete methods are static synchronized,
 * so within one process they run one at a time on the class lock. Locations are added one at a
 * time, read either as a window of at most 1500 rows oldest first or as the single newest row, and
 * pruned by a cut-off time.
 */
package ai.cyrifen.sdk.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

abstract class LocationTable {

    /**
     * Formats creation times for the log lines below, using the device's default locale.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS location (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "created_at INTEGER NOT NULL, " +
                "location TEXT NOT NULL);");
        // The ascending index on created_at serves the range filter, the ordering and the deletes
        // below.
        db.execSQL("CREATE INDEX IF NOT EXISTS `created_at_index`ON `location` (`created_at` ASC);");
    }

    /**
     * The version numbers are only logged. Every upgrade drops the table with all stored locations
     * and recreates it empty.
     */
    static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        CyrifenLogger.log("DATABASE", "Upgrading database from version " + oldVersion + " to " + newVersion);

        db.execSQL("DROP TABLE IF EXISTS location");
        createTables(db);
    }

    /**
     * A null location or a null database returns without writing anything.
     */
    static synchronized void insertLocation(SQLiteDatabase db, LocationInterface location) {
        if (location == null) {
            // Don't add null locations to the database
            CyrifenLogger.log("DATABASE", "Adding null location to database");
            return;
        }

        CyrifenLogger.log("DATABASE", "Adding a single location to database");

        if (db == null) {
            CyrifenLogger.log("WARNING", "Can't add location to database, database is null");
            return;
        }

        ContentValues values = new ContentValues();
        // Stored as epoch milliseconds so the range and cut-off comparisons below work on plain
        // integers.
        values.put("created_at", location.getCreated().getTime());
        values.put("location", location.getJson().toString());

        long rowId = db.insert("location", null, values);
        // SQLiteDatabase.insert returns -1 on failure, so any positive row id means the row was
        // added.
        if (rowId > 0) {
            CyrifenLogger.log("DATABASE", "Added location to database: " + location.getLocationInfo()
                    + "[Creation at " + DATE_FORMAT.format(location.getCreated()) + " (" + location.getCreated().getTime() + ")]");
        } else {
            CyrifenLogger.log("ERROR", "Failed to add location to database: " + location.getLocationInfo()
                    + "[Creation at " + DATE_FORMAT.format(location.getCreated()) + " (" + location.getCreated().getTime() + ")]");
        }
    }

    /**
     * Returns null rather than an empty list when the database is null, the cursor is unusable, or
     * no rows match.
     */
    static synchronized List<LocationInterface> getLocationsSince(SQLiteDatabase db, long sinceTimestamp) {
        CyrifenLogger.log("DATABASE", "Getting locations since " + DATE_FORMAT.format(new Date(sinceTimestamp)) + " (" + sinceTimestamp + ")");

        if (db == null) {
            CyrifenLogger.log("WARNING", "Can't get locations, database is NULL");
            return null;
        }

        final String[] columns = null;
        String selection;

        // The comparison is strict, so a row created exactly at sinceTimestamp is left out. For
        // example, with sinceTimestamp 1000, rows at 1001 and later are returned.
        selection = "created_at > " + sinceTimestamp;

        // At most 1500 rows, oldest first
        Cursor cursor = db.query("location", columns, selection, null, null, null, "created_at", "1500");
        if (cursor == null || cursor.isClosed()) {
            CyrifenLogger.log("ERROR", "Could not get locations, invalid cursor");
            return null;
        }

        // An extra full-table count made only for the log line.
        CyrifenLogger.log("DATABASE", countLocations(db));

        CyrifenLogger.log("DATABASE", cursor.getCount() + " locations since " + DATE_FORMAT.format(new Date(sinceTimestamp)) + " (" + sinceTimestamp + ")");
        return readLocations(cursor);
    }

    static synchronized String countLocations(SQLiteDatabase db) {
        if (db == null) return "Could not count rows, database = null";

        long count = DatabaseUtils.queryNumEntries(db, "location");
        return "Database contains " + count + " locations";
    }

    static synchronized void deleteLocationsBefore(SQLiteDatabase db, long expiredAt) {
        CyrifenLogger.log("DATABASE", "Deleting locations before " + DATE_FORMAT.format(new Date(expiredAt)) + " (" + expiredAt + ")");

        // The comparison is inclusive, so a row at exactly expiredAt is deleted. Together with the
        // strict filter in getLocationsSince, no timestamp is both kept for a read and eligible
        // for deletion.
        String whereClause = "created_at <= " + expiredAt;
        int rows = db.delete("location", whereClause, null);

        CyrifenLogger.log("DATABASE", "Deleted " + rows + " locations");
        CyrifenLogger.log("DATABASE", countLocations(db));
    }

    /**
     * Always closes the cursor. Returns null, not an empty list, when the cursor has no rows.
     */
    private static List<LocationInterface> readLocations(Cursor cursor) {
        List<LocationInterface> locations = null;

        if (cursor.moveToFirst()) {
            locations = new ArrayList<>();
            do {
                if (cursor.isClosed()) {
                    break;
                }

                LocationInterface location = readLocation(cursor);
                locations.add(location);
            } while (cursor.moveToNext());
        }

        cursor.close();

        if (locations == null) {
            CyrifenLogger.log("DATABASE", "LocationTable.getLocations() received an empty database cursor");
        } else {
            CyrifenLogger.log("DATABASE", "LocationTable.getLocations() retrieved " + locations.size() + " locations");
        }
        return locations;
    }

    /**
     * Both columns must be in the cursor. getLocationsSince selects all columns and
     * getLastLocation lists both explicitly.
     */
    private static LocationInterface readLocation(Cursor cursor) {
        Date created = new Date(cursor.getLong(cursor.getColumnIndex("created_at")));
        String locationInfo = cursor.getString(cursor.getColumnIndex("location"));
        return new LocationInfoBuilder()
                .setTime(created)
                .setSource(locationInfo)
                .build();
    }

    /**
     * Ordering by created_at DESC with limit 1 returns the newest location by creation time, not
     * by insertion order. It returns null when the table is empty, and try-with-resources closes
     * the cursor on every path.
     */
    static synchronized LocationInterface getLastLocation(SQLiteDatabase db) {
        CyrifenLogger.log("DATABASE", "Getting last known location from database");

        final String[] columns = new String[]{"_id", "location", "created_at"};
        LocationInterface location = null;
        try (Cursor cursor = db.query("location", columns, null, null, null, null, "created_at DESC", "1")) {
            if (cursor.moveToFirst()) {
                location = readLocation(cursor);
            }
        }
        return location;
    }
}
