/*
 * Builds one request body from every location stored after a timestamp and posts it through the
 * given dispatch context. It returns the list that went out, so the caller can act on exactly
 * those locations.
 */
package ai.cyrifen.sdk.core;

import app.api.HttpMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Posts stored locations to one dispatch endpoint.
 */
class LocationDispatcher {
    /**
     * Posts {"locations":[...]} of the locations stored after since, signed, and blocks until the
     * answer. Returns the posted locations, or null when there were none or the post failed.
     */
    List<LocationInterface> postLocations(DispatchContext dispatchContext,
                                           ApiRequest endpoint,
                                           long since,
                                           LocationStore locationStore,
                                           MultiProcessStorage storage) throws JSONException {
        List<LocationInterface> locations = locationStore.getLocations(since);
        if (locations == null || locations.isEmpty()) {
            return null;
        }

        JSONArray locationsJson = new JSONArray();
        for (LocationInterface location : locations) {
            locationsJson.put(location.getJson());
        }
        // The headers are computed from this exact string, so it must not change between signing
        // and sending.
        String body = new JSONObject().put("locations", locationsJson).toString();

        // A one-element array lets the lambda set the flag, because captured locals must be
        // effectively final. The flag is read as soon as onResult returns, so only a success
        // reported during that call counts.
        final boolean[] posted = {false};
        CyrifenLogger.log("NETWORK - REQUEST", "Posting " + locations.size() + " locations to " + endpoint.getUrl());
        dispatchContext.onResult(
                endpoint.getUrl(),
                body,
                ApiRequestUtils.getHeaders(storage, endpoint, body),
                (request, result) -> {
                    CyrifenLogger.logNetworkResponse(HttpMethod.POST, endpoint.getUrl(), result, false);
                    posted[0] = true;
                },
                (request, result) -> CyrifenLogger.logNetworkError(HttpMethod.POST, endpoint.getUrl(), result));

        // On success the whole fetched list is returned, whatever the response body says.
        return posted[0] ? locations : null;
    }
}
