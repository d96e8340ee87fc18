/*
 * Holds one campaign interaction as a Realm-stored record and turns it into the JSON sent to the
 * server. Fields come from the constructors or from chained setters that return the same object,
 * and the timestamp defaults to the creation time in epoch milliseconds. toJson and toServerJson
 * give the same object.
 */
package ai.cyrifen.sdk.core;

import io.realm.RealmObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a campaign interaction
 */
public class CampaignInteraction extends RealmObject implements JsonSerializable {
    private static final String TAG = CampaignInteraction.class.getSimpleName();
    /**
     * The pattern renders milliseconds and a literal Z, so epoch 0 becomes
     * 1970-01-01T00:00:00.000Z once the zone is UTC.
     */
    private static final SimpleDateFormat FORMAT_TIMESTAMP = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);

    protected String campaign;
    protected String touchPoint;
    protected String id;
    protected String start;
    protected String end;
    protected String group;

    protected long timestamp;

    /**
     * This no-argument constructor, which Realm uses, still stamps the current time so that a
     * record always has a timestamp.
     */
    public CampaignInteraction() {
        timestamp = Calendar.getInstance().getTimeInMillis();
    }

    public CampaignInteraction(String campaign, String touchPoint, String group) {
        this(campaign, touchPoint, group, Calendar.getInstance().getTimeInMillis());
    }

    public CampaignInteraction(String campaign, String touchPoint, String group, long timestamp) {
        this.campaign = campaign;
        this.touchPoint = touchPoint;
        this.group = group;
        this.timestamp = timestamp;
    }

    /**
     * The timestamp, under the accessor name Realm gives model fields; InteractionUploader matches
     * stored rows by it.
     */
    public long realmGet$timestamp() {
        return timestamp;
    }

    public CampaignInteraction withCampaign(String campaign) {
        this.campaign = campaign;
        return this;
    }

    public CampaignInteraction withGroup(String group) {
        this.group = group;
        return this;
    }

    public CampaignInteraction withTouchPoint(String touchPoint) {
        this.touchPoint = touchPoint;
        return this;
    }

    public CampaignInteraction withId(String id) {
        this.id = id;
        return this;
    }

    public CampaignInteraction startsAt(String start) {
        this.start = start;
        return this;
    }

    public CampaignInteraction endsAt(String end) {
        this.end = end;
        return this;
    }

    @Override
    public JSONObject toServerJson() {
        // The zone is set on every call because the formatter otherwise uses the device default
        // zone, and the literal Z would then label local time as UTC.
        FORMAT_TIMESTAMP.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject();
        try {
            // Unset fields such as id or start are left out, since JSONObject.put drops the key
            // when given a null value.
            json.put("campaign", campaign);
            json.put("touchpoint", touchPoint);
            json.put("group", group);
            json.put("campaign_id", id);
            json.put("campaign_start", start);
            json.put("campaign_end", end);

            json.put("utc_timestamp", FORMAT_TIMESTAMP.format(new Date(timestamp)));
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", TAG + ".getJson(): " + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }


    @Override
    public JSONObject toJson() {
        return toServerJson();
    }
}
