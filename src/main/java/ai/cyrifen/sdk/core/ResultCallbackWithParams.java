package ai.cyrifen.sdk.core;

import java.util.Map;

/**
 * Bundles a URL, body, headers and separate success and error callbacks.
 */
public interface ResultCallbackWithParams {

    void onResult(String url, String body, Map<String, String> headers, ResultCallback successCallback, ResultCallback errorCallback);

}
