package ai.cyrifen.sdk.core;

import org.json.JSONObject;

/**
 * Each implementation gives two forms: the payload sent to the server and a fuller description.
 */
interface JsonSerializable {

    /**
     * @return a JSONObject in a format that it may be sent to the server.
     */
    JSONObject toServerJson();

    /**
     * @return JSONObject containing information about the object
     */
    JSONObject toJson();
}
