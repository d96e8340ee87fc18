/*
 * Gives the SDK's JSON models one shape: subclasses read themselves in update() and write
 * themselves in toJson(). The static helpers do the per-key and per-list work, mapping JSON arrays
 * to models through reflection and lists of models back to arrays.
 */
package ai.cyrifen.sdk.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the SDK's JSON-backed models: update() reads an object from JSON, toJson() writes it,
 * and toString() gives the JSON text. The load helpers return the default when a key is missing
 * or its value has another type.
 */
public abstract class JsonModel {

    public abstract void update(JSONObject json);

    public abstract JSONObject toJson();

    @Override
    public String toString() {
        // Builds fresh JSON on every call, so the text always follows the current field values.
        return toJson().toString();
    }

    public static JSONObject toJson(JsonModel model) {
        return model.toJson();
    }

    protected static String load(JSONObject json, String key) {
        // The (String) cast picks the String overload; a bare null would be ambiguous among the
        // overloads that take reference types.
        return load(json, key, (String) null);
    }

    protected static String load(JSONObject json, String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    protected static int load(JSONObject json, String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    protected static long load(JSONObject json, String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    protected static double load(JSONObject json, String key, double defaultValue) {
        return json.optDouble(key, defaultValue);
    }

    protected static float load(JSONObject json, String key, float defaultValue) {
        // Read as a double and then narrowed, so precision is lost: 0.1 becomes the nearest float.
        return (float) json.optDouble(key, defaultValue);
    }

    protected static JSONArray load(JSONObject json, String key, JSONArray defaultValue) {
        JSONArray value = json.optJSONArray(key);
        // optJSONArray gives null both for a missing key and for a value that is not an array, and
        // both cases fall back to the default.
        return value == null ? defaultValue : value;
    }

    protected static <E extends Enum<E>> E load(JSONObject json, String key, E defaultValue, Class<E> enumClass) {
        // The name must match a constant exactly, case included: for WeekDay, "MONDAY" loads but
        // "monday" gives the default.
        String name = json.optString(key, null);
        if (name == null) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    protected static ArrayList<Integer> loadIntegerList(JSONObject json, String key, ArrayList<Integer> defaultValue) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return defaultValue;
        }
        ArrayList<Integer> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            // Elements that are not numbers become 0 through optInt, so [3, "x"] loads as [3, 0].
            list.add(array.optInt(i));
        }
        return list;
    }

    protected static <T extends JsonModel> ArrayList<T> loadObjectList(JSONObject json, String key, ArrayList<T> defaultValue, Class<T> type) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return defaultValue;
        }
        return loadObjectList(array, defaultValue, type);
    }

    /**
     * Each element is read into a new instance made with the type's no-argument constructor. Returns
     * the default when such an instance can't be made; elements that aren't objects are skipped.
     */
    public static <T extends JsonModel> ArrayList<T> loadObjectList(JSONArray array, ArrayList<T> defaultValue, Class<T> type) {
        ArrayList<T> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            try {
                // The constructor is looked up for each element; T needs an accessible no-argument
                // constructor, as InformationFields has.
                T instance = type.getDeclaredConstructor().newInstance();
                instance.update(item);
                list.add(instance);
            } catch (ReflectiveOperationException e) {
                CyrifenLogger.log("JSON_ERROR", "Can't create " + type.getSimpleName() + ": " + e.getMessage());
                // One failure throws away the elements already read: the whole call returns the
                // default, not a partial list.
                return defaultValue;
            }
        }
        return list;
    }

    public static JSONArray toJsonObjectArray(List<? extends JsonModel> models) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array instead of failing.
        if (models == null) {
            return array;
        }
        for (JsonModel model : models) {
            array.put(model.toJson());
        }
        return array;
    }

    /**
     * Uses each model's toServerJson, the form sent to the server, rather than toJson.
     */
    public static JSONArray toServerJsonObjectArray(List<? extends JsonSerializable> models) {
        JSONArray array = new JSONArray();
        for (JsonSerializable model : models) {
            array.put(model.toServerJson());
        }
        return array;
    }
}
