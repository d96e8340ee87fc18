/*
 * Holds a string key/value pair that JsonModel reads from and writes to JSON through update and
 * toJson.
 */
package ai.cyrifen.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Meta extends JsonModel {

    private static final String TAG = "Meta";

    public String key;
    public String value;

    public Meta() {}

    public Meta(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void update(JSONObject json) {
        key = load(json, "key", key);
        value = load(json, "value", value);
    }

    @Override
    public JSONObject toJson() {
        // JSONObject.put with a null value removes the name, so a null key or value is left out of
        // the JSON. A JSONException is logged, and the object built so far is still returned.
        final JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("value", value);

        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", TAG + ".toJson(): " + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

}
