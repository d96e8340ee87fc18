/*
 * Stores geofences in SQLite for lookup by area. createTable and upgradeTable manage the schema,
 * insertGeofences writes a batch, and the read methods turn each row's json column back into a
 * CyrifenGeofence through fromJson. The data methods are synchronized on the class, so callers on
 * different threads take turns on the table.
 */
package ai.cyrifen.sdk.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL helpers for the geofence table. Each row holds a geofence's id, centre and JSON; the centre
 * columns back the bounding-box query.
 */
abstract class GeofenceDatabase {

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS geofence (id TEXT PRIMARY KEY, " +
                "latitude REAL NOT NULL, " +
                "longitude REAL NOT NULL, " +
                "json TEXT NOT NULL);");
        // The index on latitude, then longitude, lets the bounding-box query narrow by latitude.
        db.execSQL("CREATE INDEX IF NOT EXISTS `geofence_position_index` ON `geofence` (`latitude`, `longitude`);");
    }

    /**
     * Like the location table, any upgrade drops the stored geofences; the next sync fills them
     * again.
     */
    static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored; any version change rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS geofence");
        createTable(db);
    }

    /**
     * A geofence with an id already stored replaces it.
     */
    static synchronized void insertGeofences(SQLiteDatabase db, List<CyrifenGeofence> geofences) {
        // One transaction: either every geofence is written or, if one fails, none are.
        db.beginTransaction();
        try {
            for (CyrifenGeofence geofence : geofences) {
                ContentValues values = new ContentValues();
                values.put("id", geofence.getId());
                values.put("latitude", geofence.getLatitude());
                values.put("longitude", geofence.getLongitude());
                values.put("json", geofence.getJson().toString());
                // CONFLICT_REPLACE on the id primary key overwrites a stored fence with the same
                // id, so a resync never duplicates rows.
                db.insertWithOnConflict("geofence", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        CyrifenLogger.log("DATABASE", "Stored " + geofences.size() + " geofences");
    }

    static synchronized long countGeofences(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, "geofence");
    }

    static synchronized List<CyrifenGeofence> getAllGeofences(SQLiteDatabase db) {
        return readGeofences(db.query("geofence", new String[]{"json"}, null, null, null, null, null));
    }

    /**
     * Geofences whose centre lies inside the box, edges included.
     */
    static synchronized List<CyrifenGeofence> queryGeofences(SQLiteDatabase db, BoundingBox boundingBox) {
        // BETWEEN includes both ends, and the text arguments are compared as numbers against the
        // REAL columns. A box whose minimum exceeds its maximum matches no row.
        String selection = "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?";
        String[] selectionArgs = {
                String.valueOf(boundingBox.getLatMin()), String.valueOf(boundingBox.getLatMax()),
                String.valueOf(boundingBox.getLngMin()), String.valueOf(boundingBox.getLngMax())};
        return readGeofences(db.query("geofence", new String[]{"json"}, selection, selectionArgs, null, null, null));
    }

    /**
     * Returns null when no geofence has that id.
     */
    static synchronized CyrifenGeofence getGeofence(SQLiteDatabase db, String id) {
        List<CyrifenGeofence> geofences = readGeofences(
                db.query("geofence", new String[]{"json"}, "id = ?", new String[]{id}, null, null, null));
        // id is the primary key, so at most one row can match.
        return geofences.isEmpty() ? null : geofences.get(0);
    }

    /**
     * Returns the number of rows deleted.
     */
    static synchronized long deleteAllGeofences(SQLiteDatabase db) {
        // Passing "1" as the where clause deletes every row while still reporting how many were
        // removed.
        return db.delete("geofence", "1", null);
    }

    private static List<CyrifenGeofence> readGeofences(Cursor cursor) {
        List<CyrifenGeofence> geofences = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // fromJson gives null for JSON it cannot parse, and that null is added as is, so
                // the list may hold null entries.
                geofences.add(CyrifenGeofence.fromJson(cursor.getString(0)));
            }
        } finally {
            // The finally block closes the cursor even when parsing throws.
            cursor.close();
        }
        return geofences;
    }
}
