/*
 * Sends one HTTP request off the main thread and reports only its status code. doInBackground
 * takes the first NetworkRequest, opens a connection with its method and timeouts, sets headers,
 * writes a JSON body when there is one, then wraps the response code, or the message of any
 * IOException, in a StatusResult.
 */
package ai.cyrifen.sdk.core;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Executes a network request in the background.
 */
class HttpRequestTask extends AsyncTask<NetworkRequest, Void, StatusResult> {

    /** The charset that is used in request and response */
    private static String charset = "UTF-8";

    /**
     * The JSON defaults are set first, so a caller header with the same key, such as Content-Type,
     * replaces them.
     */
    private void setHeaders(final HttpURLConnection connection,
                            final Map<String, String> headers) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Runs after setHeaders, so this Content-Type with the charset replaces any value set there,
     * including one from the request's headers.
     */
    private void setJsonBody(final HttpURLConnection connection) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type",
                "application/json; charset=" + charset);
    }

    private void writeBody(final OutputStream stream, final String body)
            throws IOException {
        stream.write(body.getBytes(charset));
        stream.flush();
    }

    private HttpURLConnection openConnection(final URL url,
                                             final HttpMethod method)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method.toString());
        // Read and connect timeouts are each 15000 ms, or 15 seconds; a timeout ends as an
        // IOException and so becomes an error result.
        connection.setReadTimeout(15000);
        connection.setConnectTimeout(15000);
        connection.setDoInput(true);
        return connection;
    }

    @Override
    protected StatusResult doInBackground(final NetworkRequest... params) {
        // Only the first request is handled; any further arguments are ignored.
        final NetworkRequest request = params[0];

        try {
            final URL url = new URL(request.getPath());
            final HttpURLConnection connection = openConnection(url, request.getMethod());
            setHeaders(connection, request.getHeaders());

            if (request.hasBody()) {
                setJsonBody(connection);
                // Getting the output stream opens the connection, so all headers must be set
                // before the body is written.
                writeBody(connection.getOutputStream(), request.getBody());
            }

            connection.connect();

            final int responseCode = connection.getResponseCode();

            final StatusResult result = new StatusResult.Builder()
                    .setStatusCode(responseCode)
                    .build();

            connection.disconnect();
            return result;
        }
        catch (IOException e) {
            // The error result carries only the exception message, with no status code set.
            return new StatusResult.Builder()
                    .setError(new Error(e.getMessage()))
                    .build();
        }
    }
}
