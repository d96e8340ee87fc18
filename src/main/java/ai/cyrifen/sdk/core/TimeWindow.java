package ai.cyrifen.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weekly window with a start and end day, each with an hour.
 */
public class TimeWindow extends JsonModel {

    private WeekDay startDay;
    private int     startHour;
    private WeekDay endDay;
    private int     endHour;

    /**
     * For JsonModel.loadObjectList, which fills the new window through update().
     */
    public TimeWindow() {
    }

    /**
     * endDay is not set here; it stays null until update() loads it.
     */
    public TimeWindow(WeekDay startDay, int startHour, int endHour) {
        this.startDay = startDay;
        this.startHour = startHour;
        this.endHour = endHour;
    }

    @Override
    public void update(JSONObject json) {
        startDay = load(json, "startDay", startDay, WeekDay.class);
        startHour = load(json, "startHour", startHour);
        endDay = load(json, "endDay", endDay, WeekDay.class);
        endHour = load(json, "endHour", endHour);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("startDay", startDay);
            json.put("startHour", startHour);
            json.put("endDay", endDay);
            json.put("endHour", endHour);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Compares hours only; days are not consulted. Both ends are inclusive, so with 9 to 17 the
     * hours 9 and 17 match and 18 does not.
     */
    public boolean isInRange(int hour) {
        return (startHour == endHour && startHour == hour) ||
                (startHour <= hour && hour <= endHour);
    }
}
