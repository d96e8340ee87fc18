package ai.cyrifen.sdk.core;

import java.util.Map;

/**
 * Bundles an HTTP method, URL, parameters and separate success and error callbacks.
 */
public interface ResultCallbackWithParams {

    void onResult(String method, String url, Map<String, String> params, ResultCallback successCallback, ResultCallback errorCallback);

}
