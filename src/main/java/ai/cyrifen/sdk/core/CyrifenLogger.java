package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.managers.RealmManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;

import app.api.HttpMethod;

import consent.ConfigStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides utilities to log to and fetch the debug log file. This logger is a singleton.
 */
public class CyrifenLogger {

    // Tags that categorize log messages; the console log level is chosen from them.
    public static final String METHOD_START = "SDK_FLOW - METHOD_START";
    public static final String METHOD_END = "SDK_FLOW - METHOD_END";
    public static final String SDK_FLOW = "SDK_FLOW";
    public static final String ADVERTISING = "ADVERTISING";
    public static final String TRACKER = "TRACKER";
    public static final String GEOFENCE = "GEOFENCE";
    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String DISPATCHER = "DISPATCHER";
    public static final String DISPATCH = "DISPATCH";
    public static final String DATABASE = "DATABASE";
    public static final String STORAGE = "STORAGE";
    public static final String STORAGE_DATA = "STORAGE - DATA";
    public static final String NETWORK = "NETWORK";
    public static final String NETWORK_REQUEST = "NETWORK - REQUEST";
    public static final String NETWORK_RESPONSE = "NETWORK - RESPONSE";
    public static final String NETWORK_ERROR = "NETWORK - ERROR";
    public static final String NETWORK_REQUEST_DATA = "NETWORK - REQUEST - DATA";
    public static final String NETWORK_RESPONSE_DATA = "NETWORK - RESPONSE - DATA";
    public static final String NETWORK_ERROR_DATA = "NETWORK - ERROR - DATA";
    public static final String SETTINGS = "SETTINGS";
    public static final String SETTINGS_DATA = "SETTINGS - DATA";
    public static final String WORKMANAGER = "WORKMANAGER";
    public static final String WARNING = "WARNING";
    public static final String ERROR = "ERROR";
    public static final String JSON_ERROR = "JSON_ERROR";
    /**
     * Never assigned, so it is null. Logging with it writes no tag in the file line and logs to
     * the console at info level.
     */
    public static String NONE;
    private static final String LOG_FILE_NAME = "cyrifen_debug_log";
    private static final String LOG_FILE_EXT = ".txt";
    /**
     * Applies to the message only; the timestamp and tag are added on top of it.
     */
    public static final int MAX_LOG_LENGTH = 1000;

    // Singleton object
    private static final CyrifenLogger INSTANCE = new CyrifenLogger();

    public static final String TAG = "CyrifenLogger";
    private static final String LAST_LOG_TIMESTAMP = "last_log_timestamp";

    // Variables
    private boolean initialized = false;
    private File logFile;
    private OutputStreamWriter logStream;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat logFileTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault());
    private SharedPreferenceUtils storage;
    private Context context;

    private CyrifenLogger() {
    }

    /**
     * Initialize the CyrifenLogger before use. If the logger is already initialized, calling init will have no effect.
     *
     * @param context the Android context.
     */
    public static void init(Context context) {
        // Repeated calls keep the first context and storage.
        if (INSTANCE.initialized) return;
        INSTANCE.context = context;
        INSTANCE.createFile(context);
        INSTANCE.storage = SharedPreferenceUtils.getInstance(context);
        INSTANCE.initialized = true;
        RealmManager.init(context);
    }

    /**
     * Points the log file at the app's files directory.
     *
     * @param context the Android context.
     */
    private void createFile(Context context) {
        // Only builds the path; the file itself is created on the first write.
        logFile = new File(context.getFilesDir() + File.separator + LOG_FILE_NAME + LOG_FILE_EXT);
    }

    private static void checkInitialized() {
        if (!INSTANCE.initialized) {
            throw new IllegalStateException("CyrifenLogger has not been initialized.");
        }
    }

    /**
     * Return the current debug log file.
     *
     * @return the debug file.
     */
    public static File getLogFile() {
        checkInitialized();
        return INSTANCE.logFile;
    }

    /**
     * Reads the debug log file and returns it as a string (it will be a big one).
     *
     * @return the debug log file as string, or an empty string when it can't be read.
     */
    public static String getDebugLog() {
        // Returns empty when not initialized, when the file does not exist yet, or on any read
        // error. Every returned line ends with '\n' whatever the original line ending was.
        if (!INSTANCE.initialized) return "";
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(INSTANCE.logFile));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            return "";
        }
        return text.toString();
    }

    /**
     * Log a method, data, network request with its finish, events, warnings, errors, etc.
     * This string will be appended in the debug log after a timestamp and tag, followed by a new line.
     * If the input string is too long, it is trimmed to 1000 characters.
     *
     * @param tag     the debugging TAG/category.
     * @param message the log message.
     */
    public static void log(String tag, String message) {
        // Nothing is written and no archive check runs when logging is off, the logger is not
        // initialized or the message is empty.
        if (!INSTANCE.isLoggingEnabled() || TextUtils.isEmpty(message)) return;
        // This call also archives the previous window's log and records this message's time. A
        // file line is date, tab, time, tab, tag, " - ", message.
        StringBuilder builder = new StringBuilder(prependCurrentTime(""));
        // A null or empty tag leaves out both the tag and its " - " separator.
        if (!TextUtils.isEmpty(tag)) {
            builder.append(tag).append(" - ");
        }
        int maxLength = Math.min(MAX_LOG_LENGTH, message.length());
        builder.append(message, 0, maxLength).append("\n");
        try {
            // Recreates the file if it was deleted. The stream appends rather than overwrites.
            INSTANCE.logFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(INSTANCE.logFile, true);
            OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
            PrintWriter writer = new PrintWriter(streamWriter);
            writer.append(builder);
            writer.flush();
            writer.close();
            // The console gets the full message, and only after the file write succeeded. Write
            // errors are printed, not thrown.
            logToConsole(tag, message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand for logging the request (for use in params where there is no body)
     *
     * @param method   the HttpMethod.
     * @param endpoint the endpoint (see {@link app.api.ApiRoutes}).
     */
    public static void logNetworkRequest(HttpMethod method, String endpoint) {
        // A null body with expectedNull true is tagged "[expected]".
        logNetworkRequest(method, endpoint, null, true);
    }

    /**
     * Shorthand for logging the request.
     *
     * @param method         the HttpMethod.
     * @param endpoint       the endpoint (see {@link app.api.ApiRoutes}).
     * @param expectedNull   pass in whether the body is expected to be null.
     * @param requestBody    the body.
     */
    public static void logNetworkRequest(HttpMethod method, String endpoint,
                                         JSONObject requestBody, boolean expectedNull) {
        String message = "Calling " + method.name() + " " + endpoint;
        log(NETWORK_REQUEST, message);

        // Tagged "[expected]" when the body's nullness equals expectedNull.
        boolean isNull = requestBody == null;
        log(NETWORK_REQUEST_DATA,
                (isNull == expectedNull ? "[expected] " : "[unexpected]")
                        + nullSafe(requestBody));
    }

    /**
     * Shorthand for logging the response.
     *
     * @param method         the HttpMethod.
     * @param endpoint       the endpoint (see {@link app.api.ApiRoutes}).
     * @param resultResponse the response.
     * @param logWholeResponse pass in whether to log the whole response instead of only its status code.
     */
    public static void logNetworkResponse(HttpMethod method, String endpoint,
                                          StatusResult resultResponse, boolean logWholeResponse) {
        String message = "Response from " + method.name() + " " + endpoint;
        log(NETWORK_RESPONSE, message);
        // True logs the whole result; false logs only its status code.
        log(NETWORK_RESPONSE_DATA, logWholeResponse ?
                nullSafe(resultResponse) :
                "Status code = " + (resultResponse == null ? "null" : resultResponse.getStatusCode()));
    }

    /**
     * Shorthand for logging the response.
     *
     * @param method         the HttpMethod.
     * @param endpoint       the endpoint (see {@link app.api.ApiRoutes}).
     * @param response       the body.
     * @param expectedNull   pass in whether the body is expected to be null.
     */
    public static void logNetworkResponse(HttpMethod method, String endpoint,
                                          JSONObject response, boolean expectedNull) {
        String message = "Response from " + method.name() + " " + endpoint;
        log(NETWORK_RESPONSE, message);
        log(NETWORK_RESPONSE_DATA, nullSafe(response, expectedNull));
    }

    /**
     * Shorthand for logging the response.
     *
     * @param method         the HttpMethod.
     * @param endpoint       the endpoint (see {@link app.api.ApiRoutes}).
     * @param response       the body.
     * @param expectedNull   pass in whether the body is expected to be null.
     */
    public static void logNetworkResponse(HttpMethod method, String endpoint,
                                          JSONArray response, boolean expectedNull) {
        String message = "Response from " + method.name() + " " + endpoint;
        log(NETWORK_RESPONSE, message);
        log(NETWORK_RESPONSE_DATA, nullSafe(response, expectedNull));
    }

    /**
     * Shorthand for logging the error.
     *
     * @param method   the HttpMethod.
     * @param endpoint the endpoint (see {@link app.api.ApiRoutes}).
     * @param error    the error.
     */
    public static void logNetworkError(HttpMethod method, String endpoint,
                                       StatusResult error) {
        String message = "Error from " + method.name() + " " + endpoint;
        log(NETWORK_ERROR, message);
        log(NETWORK_ERROR_DATA, "Status code = " + (error == null ? "null" : error.getStatusCode()));
        log(NETWORK_ERROR_DATA, error != null && error.getError() != null ?
                error.getError().getMessage() : "null");
    }

    /**
     * Shorthand for logging the error.
     *
     * @param method   the HttpMethod.
     * @param endpoint the endpoint (see {@link app.api.ApiRoutes}).
     * @param error    the error.
     */
    public static void logNetworkError(HttpMethod method, String endpoint,
                                       VolleyError error) {
        String message = "Error from " + method.name() + " " + endpoint;
        log(NETWORK_ERROR, message);
        log(NETWORK_ERROR_DATA, error == null ? "null" : error.getMessage());
    }

    private static String nullSafe(Object object) {
        return object == null ? "null" : object.toString();
    }

    /**
     * Same rule as logNetworkRequest: true for expectedNull means null is the expected value.
     */
    private static String nullSafe(Object object, boolean expectedNull) {
        StringBuilder builder = new StringBuilder();
        boolean isNull = object == null;
        builder.append(isNull == expectedNull ? "[expected] " : "[unexpected] ");
        return builder.append(object == null ? "null" : object.toString()).toString();
    }

    /**
     * Additionally log to AndroidStudio's console
     * @param tag the debugging TAG/category.
     * @param message the log message.
     */
    private static void logToConsole(String tag, String message) {
        // A null tag, including NONE, goes to info level.
        if (tag == null) {
            Log.i(CyrifenLogger.TAG, message);
            return;
        }
        // Flow and data tags go to verbose, ERROR and WARNING to their own levels, and everything
        // else to debug, including an empty tag.
        switch (tag) {
            case METHOD_START:
                Log.v(CyrifenLogger.TAG, message);
                break;
            case METHOD_END:
                Log.v(CyrifenLogger.TAG, message);
                break;
            case SDK_FLOW:
                Log.v(CyrifenLogger.TAG, message);
                break;
            case STORAGE_DATA:
                Log.v(CyrifenLogger.TAG, message);
                break;
            case NETWORK_REQUEST_DATA:
                Log.v(CyrifenLogger.TAG, message);
                break;
            case NETWORK_RESPONSE_DATA:
                Log.v(CyrifenLogger.TAG, message);
                break;
            case NETWORK_ERROR_DATA:
                Log.v(CyrifenLogger.TAG, message);
                break;
            case ERROR:
                Log.e(CyrifenLogger.TAG, message);
                break;
            case WARNING:
                Log.w(CyrifenLogger.TAG, message);
                break;
            default:
                Log.d(CyrifenLogger.TAG, message);
                break;
        }
    }

    /**
     * Clear the debug log.
     */
    public static void removeDebugLog() {
        // Throws IllegalStateException when not initialized.
        checkInitialized();

        try {
            INSTANCE.logFile.createNewFile();
            // Opening without append truncates the file to zero length; the empty write adds
            // nothing.
            FileOutputStream fileOutputStream = new FileOutputStream(INSTANCE.logFile);
            OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
            PrintWriter writer = new PrintWriter(streamWriter);
            writer.write("");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Something went wrong clearing the log file", e);
            e.printStackTrace();
        }
    }

    // PRIVATE

    /**
     * Returns the current timestamp (in dd-MM-yyyy HH:mm:ss format, spaces replaced by tabs) followed by the given string.
     * Will be displayed before every single line in the debug log.
     *
     * @param tag the tag to display after the timestamp.
     * @return timestamp + '\t' + tag.
     */
    private static String prependCurrentTime(String tag) {
        Date now = Calendar.getInstance().getTime();
        // Check logging timestamp (will archive and clear the log if necessary)
        INSTANCE.branchLogsIfNeeded(now);
        INSTANCE.storeLogTime(now);
        // Spaces in the pattern become tabs, giving date, tab, time, tab, then the tag.
        return INSTANCE.timeFormat.format(now)
                .replace(' ', '\t') + '\t' + tag;
    }

    /**
     * Returns whether logging is enabled. This will be true if the logger is initialized and either
     * the logging preference is enabled (default true) or debugging is enabled.
     *
     * @return true if logging is enabled, false otherwise.
     */
    private boolean isLoggingEnabled() {
        // The preference defaults to true, and debug mode overrides a false preference. storage is
        // set in init together with initialized, so it is non-null here.
        return initialized && (storage.getBooleanValue("cyrifen_logging_enabled", true) || ConfigStore.hasDebugLogsEnabled());
    }

    private void storeLogTime(Date date){
        if(date != null && storage != null){
            storage.setValue(LAST_LOG_TIMESTAMP, date.getTime());
        }
    }

    private long getLastLogTime(){
        if(storage == null) return 0;
        else return storage.getLongValue(LAST_LOG_TIMESTAMP, 0);
    }

    /**
     * Copy the current log to external storage and clear it when the given time falls
     * in a later four-hour window than the last message in the logs.
     * @param timestamp the time of the message being logged.
     */
    private void branchLogsIfNeeded(Date timestamp){
        if(!initialized || context == null || timestamp == null) return;

        long lastLogTime = getLastLogTime();
        // Zero means no message has been logged yet, so there is nothing to archive.
        if(lastLogTime == 0) return;

        long nowTime = timestamp.getTime();
        // 14,400,000 ms. Windows are counted from the epoch, so they start at every fourth hour
        // UTC, not at local midnight.
        int fourHours = 1000 * 60 * 60 * 4;

        // Check if the divided time has increased, aka a four-hour boundary was crossed since the last log.
        if((nowTime / fourHours) > (lastLogTime / fourHours)){
            File destination = null;
            File tmp = context.getExternalFilesDir(null);
            if(tmp != null){
                // The archive is named after the start of the last message's window, formatted in
                // the device's time zone, as cyrifen_debug_log_yyyyMMdd_HHmm.txt.
                String time = logFileTimeFormat.format(new Date((lastLogTime / fourHours) * fourHours));
                destination = new File(tmp + File.separator + LOG_FILE_NAME + "_" + time + LOG_FILE_EXT);
            } else {
                // Without external storage nothing is archived and the log keeps growing. The
                // stored time still advances, so the next check waits for the next boundary.
                return;
            }
            try {
                destination.createNewFile();
                // A failed copy throws before removeDebugLog, so the log is only cleared after it
                // was copied. An existing archive with the same name is overwritten.
                copyFile(logFile, destination);
                // Clear this log file.
                removeDebugLog();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    public static String[] getLogFiles(Context context){
        // Returns file names only, not paths. It lists every entry in the external files
        // directory, not just archives.
        if(!INSTANCE.initialized || context == null) return new String[0];
        File file = context.getExternalFilesDir(null);
        return file == null ? new String[0] : file.list();
    }

    /**
     * Copy a file from source to destination.
     * @param source the file to copy.
     * @param destination the file to write to.
     * @throws IOException when reading or writing fails.
     */
    private void copyFile(File source, File destination) throws IOException {
        // try-with-resources -> will close all streams when exiting the body/end of the method
        try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(destination)) {
            // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        }
    }
}
