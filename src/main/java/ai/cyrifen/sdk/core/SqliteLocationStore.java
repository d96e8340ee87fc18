/*
 * Implements LocationStore and adds geofence access. Each call asks the given SQLiteOpenHelper for
 * a database and passes it to static LocationTable or GeofenceDatabase helpers, which do the
 * actual queries. The only state kept is the helper itself. Writes and deletes request a writable
 * database, and most reads a readable one.
 */
package ai.cyrifen.sdk.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/** {@link LocationStore} based on SQLite database */
public final class SqliteLocationStore implements LocationStore {

  private SQLiteOpenHelper database;

  public SqliteLocationStore(SQLiteOpenHelper database) {
    this.database = database;
  }

  @Override
  public void store(LocationInterface location) {
    SQLiteDatabase db = database.getWritableDatabase();
    LocationTable.insertLocation(db, location);
  }

  @Override
  public List<LocationInterface> getLocations(long sinceTimestamp) {
    SQLiteDatabase db = database.getWritableDatabase();
    return LocationTable.getLocationsSince(db, sinceTimestamp);
  }

  @Override
  public void removeLocations(long beforeTimestamp) {
    SQLiteDatabase db = database.getWritableDatabase();
    LocationTable.deleteLocationsBefore(db, beforeTimestamp);
  }

  @Override
  public LocationInterface getLastLocation() {
    SQLiteDatabase db = database.getReadableDatabase();
    return LocationTable.getLastLocation(db);
  }

  /**
   * The geofence methods take the same route as the location methods, but call GeofenceDatabase;
   * the counts and deletes return whatever that helper reports.
   */
  public void insertGeofences(List<CyrifenGeofence> geofences) {
    SQLiteDatabase db = database.getWritableDatabase();
    GeofenceDatabase.insertGeofences(db, geofences);
  }

  public long countGeofences() {
    SQLiteDatabase db = database.getReadableDatabase();
    return GeofenceDatabase.countGeofences(db);
  }

  public List<CyrifenGeofence> getAllGeofences() {
    SQLiteDatabase db = database.getReadableDatabase();
    return GeofenceDatabase.getAllGeofences(db);
  }

  public List<CyrifenGeofence> getGeofencesByQuery(BoundingBox boundingBox) {
    SQLiteDatabase db = database.getReadableDatabase();
    return GeofenceDatabase.queryGeofences(db, boundingBox);
  }

  public CyrifenGeofence getGeofence(String id) {
    SQLiteDatabase db = database.getReadableDatabase();
    return GeofenceDatabase.getGeofence(db, id);
  }

  public long deleteAllGeofences() {
    SQLiteDatabase db = database.getWritableDatabase();
    return GeofenceDatabase.deleteAllGeofences(db);
  }
}
