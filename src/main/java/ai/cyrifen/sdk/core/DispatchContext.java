/*
 * Turns a callback-style request (path, JSON payload, headers, success and error callbacks) into a
 * POST NetworkRequest and runs it synchronously. onResult builds the request and hands it to
 * execute, which waits on an HttpRequestTask for a StatusResult and routes the outcome to the
 * success or error callback.
 */
package ai.cyrifen.sdk.core;

import android.os.AsyncTask;

import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class DispatchContext implements ResultCallbackWithParams {
    private void execute(NetworkRequest request) {
        HttpRequestTask requestTask = new HttpRequestTask();
        try {
            // get() blocks the calling thread until the background task finishes, so the callbacks
            // run on the caller's thread.
            StatusResult statusResult = requestTask.execute(request).get();
            if (statusResult.isSuccess())
                request.getOnSuccess().onResult(request, statusResult);
            else
                request.getOnError().onResult(request, statusResult);
        } catch (ExecutionException e) {
            // A failure inside the task reaches onError as status 500, carrying the exception
            // message.
            StatusResult statusResult = new StatusResult.Builder()
                                            .setError(new Error(e.getMessage()))
                                            .setStatusCode(500)
                                            .build();
            request.getOnError().onResult(request, statusResult);
        } catch (InterruptedException e) {
            // An interrupted wait is reported as status 501, which keeps it distinct from a task
            // failure.
            StatusResult statusResult = new StatusResult.Builder()
                    .setError(new Error(e.getMessage()))
                    .setStatusCode(501)
                    .build();
            request.getOnError().onResult(request, statusResult);
        }
    }


    @Override
    public void onResult(String path, String payload, Map<String, String> headers, ResultCallback onSuccess, ResultCallback onError) {
        NetworkRequest request = new NetworkRequest.Builder()
                    .setPath(path)
                    .setMethod(HttpMethod.POST)
                    .setBody(payload)
                    .setHeaders(headers)
                    .setOnSuccess(onSuccess)
                    .setOnError(onError)
                    .build();
        execute(request);

    }
}
