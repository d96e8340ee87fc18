package ai.cyrifen.sdk.core;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class PeriodicSync {

  private static final String TAG = "c1";

  private static final PeriodicSync INSTANCE = new PeriodicSync();

  private static MultiProcessStorage storage;
  /**
   * Once storage is open, later calls do nothing. calculateSyncTime throws until this has run.
   */
  public static void init(Context context) {
    if (isInitialised()) {
      return;
    }

    CyrifenLogger.init(context);

    PeriodicSync.storage = MultiProcessStorage.openNamed(context,
                                                         "cyrifen_multi_process_storage");
  }

  private static boolean isInitialised() {
    return PeriodicSync.storage != null;
  }

  private static void checkInitialised() {
    if (isInitialised()) {
      return;
    }
    throw new IllegalStateException("PeriodicSync has not yet been initialised.");
  }

  /**
   * key is only used in log lines.
   */
  static long nextSyncTime(String key) {
    /* A random time between midnight and 7am (25200 seconds from midnight).
    * Each day we take the start of the day, then add the random time.
    * If that time has elapsed, then we add a day to it. */
    int startTime = 0;
    int endTime = 7 * 60 * 60; // 7am
    return calculateSyncTime(key, startTime, endTime);
  }

  private static long calculateSyncTime(String key, int startTime, int endTime) {
    CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".getSyncTime(" + key + ")");

    checkInitialised();

    long MS_A_DAY = DateUtils.DAY_IN_MILLIS;

    /** A random offset of ms between startTime and endTime. */
    long offset = randomOffsetMillis(startTime, endTime);
    long now = System.currentTimeMillis();
    /** The sync time is the start of the current local day plus the random offset. */
    long zoneOffset = TimeZone.getDefault().getOffset(now);
    long syncTime = offset + MS_A_DAY * ((now + zoneOffset) / MS_A_DAY) - zoneOffset;

    // Give it a future to avoid edge cases. This is a five minute future.
    long FIVE_MINUTE_BUFFER = 1000 * 60 * 5;
    // A time not more than five minutes ahead is moved one day later.
    if (syncTime <= now + FIVE_MINUTE_BUFFER) {
      syncTime += MS_A_DAY;
    }

    CyrifenLogger.log("SDK_FLOW", "syncTime = "
              + app.config.ApiConfig.timestampFormat.format(new Date(syncTime))
              + " (" + syncTime + ")");

    CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".getSyncTime(" + key + ")");

    return syncTime;
  }

  /**
   * Returns milliseconds into the day. For the 0–25200 range, rangeSize is 25200, so the value is
   * 0–25199 s and the result is 0–25,199,000 ms. Equal start and end give a one-hour range.
   */
  private static long randomOffsetMillis(int startTime, int endTime) {
    /* A random number between the start and end times */
    // rangeSize will be the width of the range.
    /* Note that the range can only wrap around at the end times (time of day) */
    int rangeSize = endTime - startTime < 0
            ? endTime - startTime + 86400 : endTime - startTime == 0 ? 3600 : endTime - startTime;
    int randomInRange = new Random(System.currentTimeMillis()).nextInt(rangeSize);
    int randomValue = startTime <= endTime ? startTime + randomInRange : endTime + randomInRange;
    return 1000L * (randomValue % 86400);
  }
}
