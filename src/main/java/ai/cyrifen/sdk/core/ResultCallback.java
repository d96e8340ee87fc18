package ai.cyrifen.sdk.core;

/**
 * Receives a network request together with its resulting status.
 */
public interface ResultCallback {

    public void onResult(NetworkRequest request, StatusResult result);

}
