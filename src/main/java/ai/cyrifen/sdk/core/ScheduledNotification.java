/*
 * Holds one scheduled notification: an id, a data payload, a title, a message, a brand colour, a
 * frequency and a list of TimeWindow hour ranges per weekday. Two factories read a server form
 * with the keys "nid", "brand_color" and "timings". fromJson reads all fields, including timings.
 * fromJsonSafe leaves frequency at 0 and the windows at null, and falls back to "#000000" for the
 * colour. update and toJson use different keys ("notification_id", "brand_colour",
 * "time_intervals"), so toJson output round-trips through update, not through the factories. The
 * activity checks treat a missing or empty window list as active at every hour.
 */
package ai.cyrifen.sdk.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledNotification extends JsonModel {

  private static final String TAG = "b0";

  private long notificationId;
  private String data;
  private String title;
  private String message;
  private String brandColour;
  private long frequency;
  private ArrayList<TimeWindow> timeIntervals;

  public static ScheduledNotification fromJson(JSONObject json) {
    ScheduledNotification notification = new ScheduledNotification();
    notification.notificationId = load(json, "nid", 0);
    notification.data = load(json, "data");
    notification.title = load(json, "title");
    notification.message = load(json, "message");
    notification.brandColour = load(json, "brand_color");
    notification.frequency = load(json, "frequency", 1);
    notification.timeIntervals = parseTimings(json);
    return notification;
  }

  /**
   * If the "nid" text does not parse as a long, the id stays 0. Because timeIntervals stays null,
   * notifications built here count as active at every hour.
   */
  public static ScheduledNotification fromJsonSafe(JSONObject json) {
    ScheduledNotification notification = new ScheduledNotification();
    try {
      notification.notificationId = Long.parseLong(load(json, "nid"));
    } catch (NumberFormatException e) {
      /* Leave it as the default value */
      CyrifenLogger.log("ERROR", "Error parsing " + TAG + ".notificationID from server JSON: " + e.getMessage());
    }
    notification.data = load(json, "data");
    notification.title = load(json, "title");
    notification.message = load(json, "message");
    notification.brandColour = load(json, "brand_color", "#000000");

    // An empty colour, or the text "null", also falls back to black.
    if (TextUtils.isEmpty(notification.brandColour)
        || "null".equals(notification.brandColour)) {
      notification.brandColour = "#000000";
    }
    return notification;
  }

  /**
   * Turns each {"day": 1–7, "hours": [...]} entry into windows by sorting the hours and merging
   * runs of consecutive hours. For example, [9, 3, 4, 5, 9, 11] sorts to [3, 4, 5, 9, 9, 11] and
   * gives windows 3–5, 9–9 and 11–11; the duplicate 9 is ignored. Day 1 maps to
   * WeekDay.values()[0]. Entries with a day outside 1–7 or with no hours are skipped.
   */
  private static ArrayList<TimeWindow> parseTimings(JSONObject parent) {
    JSONArray timings = load(parent, "timings", new JSONArray());
    ArrayList<TimeWindow> timeWindows = new ArrayList<>();

    for (int i = 0; i < timings.length(); ++i) {
      try {
        JSONObject dayObject = timings.getJSONObject(i);
        int day = load(dayObject, "day", -1); // Day indexes start at 1
        if (day < 1 || day > 7) {
          continue; // Invalid index or missing day
        }
        WeekDay weekDay = WeekDay.values()[day - 1];

        ArrayList<Integer> hours = loadIntegerList(dayObject,
                                                   "hours",
                                                   new ArrayList<Integer>());
        if (hours.isEmpty()) {
          continue; // No hours -> just skip the item
        }
        Collections.sort(hours);

        {
          /* Merge consecutive hours into windows */
          int startHour = hours.get(0);
          int endHour = hours.get(0);

          for (int j = 1; j < hours.size(); ++j) {
            int hour = hours.get(j);
            int gap = hour - endHour;

            if (gap == 0) {
              continue; // Duplicate hour
            }
            if (gap != 1) {
              timeWindows.add(new TimeWindow(weekDay, startHour, endHour));
              startHour = hour;
            }
            endHour = hour;
          }
          timeWindows.add(new TimeWindow(weekDay, startHour, endHour));
        }
      } catch (JSONException e) {
        CyrifenLogger.log("JSON_ERROR", TAG + ".parseServerTimings(): " + e.getMessage());
        e.printStackTrace();
        continue;
      }
    }
    return timeWindows;
  }

  @Override
  public void update(JSONObject json) {
    notificationId = load(json, "notification_id", notificationId);
    data = load(json, "data", data);
    title = load(json, "title", title);
    message = load(json, "message", message);
    brandColour = load(json, "brand_colour", brandColour);
    frequency = load(json, "frequency", frequency);
    timeIntervals = loadObjectList(json,
                                   "time_intervals",
                                   timeIntervals,
                                   TimeWindow.class);
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("notification_id", notificationId);
      json.put("data", data);
      json.put("title", title);
      json.put("message", message);
      json.put("brand_colour", brandColour);
      json.put("frequency", frequency);
      json.put("time_intervals", toJsonObjectArray(timeIntervals));
    } catch (JSONException e) {
      CyrifenLogger.log("JSON_ERROR", TAG + ".toJson(): " + e.getMessage());
      e.printStackTrace();
    }
    return json;
  }

  public long getNotificationId() {
    return notificationId;
  }

  public String getData() {
    return data;
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }

  public String getBrandColour() {
    return brandColour;
  }

  public long getFrequency() {
    return frequency;
  }

  /**
   * Reduces the date to its hour of day in the default time zone and passes that hour to
   * isActiveAtHour.
   */
  public boolean isActiveOn(Date date) {
    if (timeIntervals == null || timeIntervals.size() == 0) {
      return true;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    return isActiveAtHour(hour);
  }

  /**
   * Returns true at the first window whose isInRange accepts the hour, and false when none does.
   */
  public boolean isActiveAtHour(int hour) {
    if (this.timeIntervals == null
        || this.timeIntervals.size() == 0) {
      return true;
    }

    for (TimeWindow interval : this.timeIntervals) {
      if (interval.isInRange(hour)) {
        return true;
      }
    }
    return false;
  }
}
