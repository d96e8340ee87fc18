/*
 * Singleton SQLiteOpenHelper for one shared database at schema version 5, holding the location and
 * geofence tables. Creating and upgrading the schema is handed to LocationTable and then
 * GeofenceDatabase, always in that order.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class CyrifenDatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "CyrifenDatabase";
    private static CyrifenDatabaseHelper instance;

    /**
     * Synchronized so concurrent first calls build only one helper. Only the application context
     * is stored, so the static field never holds an Activity.
     */
    public static synchronized CyrifenDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CyrifenDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private CyrifenDatabaseHelper(Context context) {
        super(context, NAME, null, 5);

        // Write-ahead logging lets reads and writes run concurrently
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LocationTable.createTables(db);
        GeofenceDatabase.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both table owners get the same version pair. LocationTable ignores the versions and
        // drops its table, so any upgrade loses every stored location.
        LocationTable.upgradeTables(db, oldVersion, newVersion);
        GeofenceDatabase.upgradeTable(db, oldVersion, newVersion);
    }
}
