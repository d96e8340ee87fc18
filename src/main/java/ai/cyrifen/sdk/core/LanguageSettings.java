/*
 * Holds the SDK's language choice and moves it to and from JSON. A new instance starts from the
 * device locale's language, and fromJson overrides it only when a "language" key is present.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.constants.CyrifenLanguage;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSettings {
    private static final String TAG = "k";


    /**
     * EN stays whenever the locale language has no matching CyrifenLanguage.
     */
    CyrifenLanguage language = CyrifenLanguage.EN;

    public LanguageSettings() {
        try {
            // If fromLanguage throws IllegalArgumentException, the EN default stays in place.
            this.language =CyrifenLanguage.fromLanguage(Locale.getDefault().getLanguage());
        } catch (IllegalArgumentException ignore) {}
    }

    public static LanguageSettings fromJsonString(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    public static LanguageSettings fromJson(JSONObject json) {
        LanguageSettings settings = new LanguageSettings();
        try {
            // valueOf matches the constant name. A name with no constant throws
            // IllegalArgumentException, which this catch does not handle.
            settings.language = json.has("language") ? CyrifenLanguage.valueOf(json.getString("language")) : settings.language;
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", TAG + ".getJson(): " + e.getMessage());
            e.printStackTrace();
        }
        return settings;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("language", language.toString());
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", TAG + ".toJson(): " + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    public CyrifenLanguage getLanguage() {
        return language;
    }
}
