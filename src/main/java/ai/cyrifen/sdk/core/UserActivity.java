/*
 * Represents a detected user activity as a type name and a confidence value, convertible to and
 * from JSON under the keys type and confidence. It can be built from JSON, from a Play services
 * DetectedActivity, from an activity code with confidence 1, or empty with the UNKNOWN type and
 * confidence 0. For malformed JSON, fromJson logs the error and returns the empty instance rather
 * than null.
 */
package ai.cyrifen.sdk.core;

import com.google.android.gms.location.DetectedActivity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends JsonModel implements Serializable {
    private static final String TAG = "UserActivity";

    private String type = DetectedActivityType.UNKNOWN.toString();
    private int confidence = 0;

    public UserActivity(JSONObject jsonObject) {
        update(jsonObject);
    }

    UserActivity(String type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    UserActivity(DetectedActivity detected) {
        // The Play services code is mapped through DetectedActivityType and stored as that value's
        // string form.
        this.type = DetectedActivityType.fromCode(detected.getType()).toString();
        this.confidence = detected.getConfidence();
    }

    UserActivity(int code) {
        this.type = DetectedActivityType.fromCode(code).toString();
        // A bare code is always given confidence 1.
        this.confidence = 1;
    }

    public UserActivity() {
    }

    public static UserActivity fromJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return new UserActivity(jsonObject);
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", TAG + ".fromJson(): " + e.getMessage());
            return new UserActivity();
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    @Override
    public void update(JSONObject jsonObject) {
        // Each key is read through the inherited load with the field's current value passed along.
        type = load(jsonObject, "type", type);
        confidence = load(jsonObject, "confidence", confidence);
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", type);
            jsonObject.put("confidence", confidence);
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", e.getMessage());
        }

        return jsonObject;
    }
}
