/*
 * Keeps per-day counts of how often each notification id was recorded, as a sparse map from a
 * packed date number (year*10000 + month*100 + day) to a sparse map from id to count. update
 * rebuilds all state from JSON of the form {"yyyy-MM-dd": [{"nid": …, "count": …}]}, dropping bad
 * dates, zero ids and non-positive counts, and toJson writes that same form back.
 * recordNotification finds the latest day on or before the given date where the id has a positive
 * count, then adds one to the id's count on the given day. If the given day is later, the id's
 * entry on that earlier day is deleted, so an id tends to sit only under its newest day. Date
 * objects become keys through the shared DATE_FORMAT.
 */
package ai.cyrifen.sdk.core;

import android.text.TextUtils;
import android.util.LongSparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCountStore extends JsonModel {

  private static final String TAG = "c0";

  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd",
                                                                          Locale.getDefault());

  /**
   * LongSparseArray keeps its keys sorted ascending, and packed dates sort in calendar order, so
   * the last index is the newest day; findMostRecentDateKey relies on this.
   */
  private LongSparseArray<LongSparseArray<Integer>> notificationCounts;

  public NotificationCountStore() {
    notificationCounts = new LongSparseArray<>();
  }

  public NotificationCountStore(JSONObject json) {
    update(json);
  }

  /**
   * Deletes one id from one day. The day's map stays in the outer array even if it becomes empty,
   * and toJson and getCountForDateKey treat an empty day as absent.
   */
  private void removeNotification(long notificationId, long dateKey) {
    LongSparseArray<Integer> notifications = notificationCounts.get(dateKey);
    if (notifications == null || notifications.size() == 0) {
      return;
    }
    notifications.delete(notificationId);
  }

  /**
   * Packs a valid key into one sortable number, e.g. "1234-05-06" → 1234*10000 + 5*100 + 6 =
   * 12340506. Invalid keys, including null, give -1, which every caller checks as the failure
   * signal.
   */
  private static long dateKeyToLong(String dateKey) {
    if (!isValidDateKey(dateKey)) {
      return -1;
    }
    String[] split = dateKey.split("-");
    return (Long.parseLong(split[0]) * 10000
            + Integer.parseInt(split[1]) * 100
            + Integer.parseInt(split[2]));
  }

  /**
   * Inverse of dateKeyToLong, padding month and day below 10 with a zero, e.g. 12340506 → "1234" +
   * "-05" + "-06". A negative input gives null.
   */
  private static String longToDateKey(long date) {
    if (date < 0) {
      return null;
    }
    return (date / 10000) + "-"
        + ((date / 100) % 100 < 10 ? "0" : "") + ((date / 100) % 100) + "-"
        + ((date % 100) < 10 ? "0" : "") + (date % 100);
  }

  /**
   * Checks form only: three dash-separated parts, a year of at least four characters, a two-digit
   * month 1–12 and a two-digit day 1–31. The day is not checked against the month, so "1234-02-31"
   * passes.
   */
  public static boolean isValidDateKey(String dateKey) {
    if (TextUtils.isEmpty(dateKey)) {
      return false;
    }
    String[] split = dateKey.split("-");
    if (split.length != 3) {
      return false;
    }
    /* This is a pseudo validation. If the number is too high, then it might not actually exist */
    if (split[0].length() < 4) {
      return false;
    }
    if (split[1].length() != 2) {
      return false;
    }
    if (split[2].length() != 2) {
      return false;
    }
    try {
      long year = Long.parseLong(split[0]);
      if (year < 0) {
        return false;
      }
    } catch (NumberFormatException e) {
      return false;
    }
    try {
      int month = Integer.parseInt(split[1]);
      if (month < 1 || month > 12) {
        return false;
      }
    } catch (NumberFormatException e) {
      return false;
    }
    try {
      int day = Integer.parseInt(split[2]);
      if (day < 1 || day > 31) {
        return false;
      }
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }


  @Override
  public void update(JSONObject json) {
    CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".update()");
    // A fresh map replaces the old one before parsing, so previous counts are discarded even when
    // the JSON has no usable entries.
    this.notificationCounts = new LongSparseArray<>();

    for (Iterator<String> dateKeys = json.keys(); dateKeys.hasNext(); ) {
      CyrifenLogger.log("SDK_FLOW", "-- Starting an iteration");
      String dateKey = dateKeys.next();
      CyrifenLogger.log(CyrifenLogger.NONE, "dateKey = " + dateKey);

      long date = dateKeyToLong(dateKey);
      CyrifenLogger.log(CyrifenLogger.NONE, "date = " + date);
      if (date < 0) {
        CyrifenLogger.log(CyrifenLogger.NONE, "=> Unparsable date key, skipping to next date");
        continue;
      }

      // optJSONArray gives null when the value is missing or is not an array, so such dates are
      // skipped instead of throwing.
      JSONArray mappings = json.optJSONArray(dateKey);
      if (mappings == null || mappings.length() == 0) {
        CyrifenLogger.log(CyrifenLogger.NONE, "=> No mappings available, skipping to next date");
        continue;
      }

      LongSparseArray<Integer> counts = new LongSparseArray<>();
      CyrifenLogger.log(CyrifenLogger.NONE, "Going to iterate all notificationId => count mappings");
      for (int i = 0; i < mappings.length(); ++i) {
        CyrifenLogger.log(CyrifenLogger.NONE, "... i = 0");

        JSONObject mapping = mappings.optJSONObject(i);
        if (mapping == null) {
          CyrifenLogger.log(CyrifenLogger.NONE, "... mapping is invalid, skipping to next one");
          continue;
        }

        // optLong returns 0 for a missing or unparsable "nid", which is why 0 is treated as no
        // usable id.
        long notificationId = mapping.optLong("nid");
        if (notificationId == 0) {
          CyrifenLogger.log(CyrifenLogger.NONE, "... notificationId is unusable, skipping to next one");
          continue;
        }

        int count = mapping.optInt("count");
        if (count <= 0) {
          CyrifenLogger.log(CyrifenLogger.NONE, "... count is <= 0, skipping to next one");
          continue;
        }

        CyrifenLogger.log(CyrifenLogger.NONE,
                    "Found a mapping (" + notificationId + ", " + count + "), using it");
        // If the same nid appears twice in one day, the later mapping overwrites the earlier one.
        counts.put(notificationId, count);
        CyrifenLogger.log(CyrifenLogger.NONE, "=> Used, continuing with next one");
      }

      CyrifenLogger.log(CyrifenLogger.NONE, "Done looping, found " + counts.size() + " notifications");
      // Days with no valid mappings are never stored, so right after update every stored day is
      // non-empty.
      if (counts.size() == 0) {
        CyrifenLogger.log(CyrifenLogger.NONE, "=> No valid mappings, skipping to next date");
        continue;
      }
      CyrifenLogger.log(CyrifenLogger.NONE, "Adding all mappings to the date");
      this.notificationCounts.put(date, counts);
      CyrifenLogger.log(CyrifenLogger.NONE, "=> Done with this date, continuing with next date");
    }
    CyrifenLogger.log(CyrifenLogger.NONE, "Done with dates");

    CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".update()");
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    for (int i = 0; i < notificationCounts.size(); ++i) {
      long dateKey = notificationCounts.keyAt(i);
      LongSparseArray<Integer> notifications = notificationCounts.get(dateKey);

      if (notifications == null || notifications.size() == 0) {
        /* Just leave it out */
        continue;
      }

      // Non-positive counts and empty days are left out, so the output can be fed back to update
      // unchanged.
      JSONArray mappings = new JSONArray();
      for (int j = 0; j < notifications.size(); ++j) {
        long notificationId = notifications.keyAt(j);
        int count = notifications.get(notificationId);
        if (count <= 0) {
          continue;
        }
        JSONObject mapping = new JSONObject();
        try {
          mapping.put("nid", notificationId);
          mapping.put("count", count);
        } catch (JSONException e) {
          CyrifenLogger.log("JSON_ERROR", TAG + ".toJson(): " + e.getMessage());
          e.printStackTrace();
        }
        // Both fields are present only if neither put threw, so half-built mappings are dropped.
        if (mapping.length() == 2) {
          mappings.put(mapping);
        }
      }
      if (mappings.length() == 0) {
        continue;
      }

      try {
        json.put(longToDateKey(dateKey), mappings);
      } catch (JSONException e) {
        CyrifenLogger.log("JSON_ERROR", TAG + ".toJson(): " + e.getMessage());
        e.printStackTrace();
      }
    }
    return json;
  }

  public int getCountForDate(Date date) {
    return getCountForDateKey(DATE_FORMAT.format(date));
  }

  /**
   * Sums the counts of all ids on that day, e.g. {7: 2, 9: 3} → 5. An invalid key or a day with
   * nothing stored gives 0.
   */
  public int getCountForDateKey(String dateKey) {
    long date = dateKeyToLong(dateKey);
    if (date < 0) {
      return 0;
    }
    LongSparseArray<Integer> notificationCounts = this.notificationCounts.get(date);
    if (notificationCounts == null || notificationCounts.size() == 0) {
      return 0;
    }
    int counter = 0;
    for (int i = 0; i < notificationCounts.size(); ++i) {
      counter += notificationCounts.get(notificationCounts.keyAt(i));
    }
    return counter;
  }

  public String findMostRecentDate(long notificationId, Date sinceDate) {
    return findMostRecentDateKey(notificationId, DATE_FORMAT.format(sinceDate));
  }

  /**
   * Walks days from newest to oldest, skipping days after sinceDate, and returns the first day at
   * or before it where the id has a positive count, as a "yyyy-MM-dd" key. For example, if the id
   * is on 12340501 and 12340510 and sinceDate is "1234-05-08", the result is "1234-05-01". An
   * invalid sinceDate, or no such day, gives null.
   */
  public String findMostRecentDateKey(long notificationId, String sinceDate) {
    CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".getMostRecentDateForNotificationId()");
    long date = dateKeyToLong(sinceDate);
    CyrifenLogger.log(CyrifenLogger.NONE, "sinceDate = " + sinceDate);
    if (date < 0) {
      CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".getMostRecentDateForNotificationId()");
      return null;
    }
    CyrifenLogger.log("SDK_FLOW", "Iterating over dates");
    /* Assumes dates are properly sorted with newer dates at the end / large indices */
    for (int i = notificationCounts.size() - 1; i >= 0; --i) {
      long loopDate = notificationCounts.keyAt(i);
      CyrifenLogger.log("SDK_FLOW", "loopDate = " + loopDate);
      if (loopDate > date) {
        /* The loop date is more recent than the date we're looking for, just skip it and
         * look at the next date */
        CyrifenLogger.log("SDK_FLOW", "loopDate > date => Continuing");
      } else {
        LongSparseArray<Integer> notificationCounts = this.notificationCounts.get(loopDate);
        if (notificationCounts == null) {
          /* This should never happen... */
          CyrifenLogger.log(CyrifenLogger.NONE, "notificationCounts is null");
          return null;
        }
        CyrifenLogger.log(CyrifenLogger.NONE, "notificationCounts = " + notificationCounts.toString());
        if (notificationCounts.indexOfKey(notificationId) >= 0
            && notificationCounts.get(notificationId) > 0) {
          CyrifenLogger.log(CyrifenLogger.NONE, "Returning " + longToDateKey(loopDate));
          CyrifenLogger.log("SDK_FLOW - METHOD_END",
                      TAG + ".getMostRecentDateForNotificationId()");
          return longToDateKey(loopDate);
        }
        /* Implicit continue here */
      }
    }
    /* No such dates exist, which means this is the first time that we can increment this */
    CyrifenLogger.log(CyrifenLogger.NONE, "Returning null");
    CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".getMostRecentDateForNotificationId()");
    return null;
  }

  /**
   * The same Date is used both for the lookup and as the day to record on.
   */
  public boolean recordNotification(long notificationId, Date sinceDate) {
    String mostRecent = findMostRecentDate(notificationId, sinceDate);
    String dateKey = DATE_FORMAT.format(sinceDate);
    return recordNotificationForDate(notificationId, dateKey, mostRecent);
  }

  /**
   * Returns false and changes nothing when dateKey is invalid or earlier than mostRecentDate. A
   * null mostRecentDate packs to -1, so no day is deleted. For example, if the id has count 3 on
   * 12340501 and is recorded on "1234-05-08" with that day as most recent, 12340508 gets 1 and the
   * 12340501 entry is deleted.
   */
  public boolean recordNotificationForDate(long notificationId, String dateKey, String mostRecentDate) {
    long date = dateKeyToLong(dateKey);
    if (date < 0) {
      return false;
    }
    long mostRecent = dateKeyToLong(mostRecentDate);
    if (date < mostRecent) {
      /* Such a date simply cannot exist */
      return false;
    }
    /* It is not possible for date to be invalid beyond this point */

    LongSparseArray<Integer> notifications = notificationCounts.get(date);
    if (notifications == null) {
      notifications = new LongSparseArray<>();
      notifications.put(notificationId, 1);
    } else {
      if (notifications.indexOfKey(notificationId) < 0) {
        notifications.put(notificationId, 1);
      } else {
        notifications.put(notificationId, notifications.get(notificationId) + 1);
      }
    }
    // The put stores a newly created day map; for an existing day it stores the same object again.
    notificationCounts.put(date, notifications);
    if (date > mostRecent) {
      removeNotification(notificationId, mostRecent);
    }
    return true;
  }


  public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss",
                                                                          Locale.getDefault());


}
