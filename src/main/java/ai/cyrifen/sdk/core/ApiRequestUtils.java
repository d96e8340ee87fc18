/*
 * Builds signed HTTP headers for API requests and provides helpers for connectivity checks,
 * hashing and encoding. The signature is an HMAC-SHA256, keyed by the configured password, over
 * the verb, content type, Base64 MD5 of the body, URL path and a UTC timestamp, joined without
 * separators. Its hex form is Base64 encoded into an Authorization header together with the
 * configured username, and the same timestamp is sent as X-Date. The endpoint overload supplies
 * those inputs for a JSON POST and lays the result over the endpoint's own headers. A shared
 * Volley retry policy is also exposed.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import consent.ConfigStore;

public abstract class ApiRequestUtils {
    private static final String LOG_TAG = "a";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Volley starts with a 30 s timeout and retries up to 3 times. Each retry adds the current
     * timeout times 2, so the timeouts run 30 s, 90 s, 270 s, then 810 s.
     */
    public static RetryPolicy retryPolicy = new DefaultRetryPolicy(30000, 3, 2f);

    /**
     * True only when a ConnectivityManager exists and it reports an active network that is
     * connected; a missing service and no active network both give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    /**
     * Returns an empty map, and so an unsigned request, when storage is null or no password is
     * configured; beyond that null check storage is not read. On either crypto exception the error
     * is logged and the map is returned empty too.
     */
    public static Map<String, String> getHeaders(MultiProcessStorage storage, String httpVerb, String contentType, String contentMD5, String path) {
        Map<String, String> headers = new HashMap<>();

        if (null == storage) {
            return headers;
        }

        String password = ConfigStore.getPassword();
        if (TextUtils.isEmpty(password)) {
            return headers;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(UTC);
        // UTC timestamp with millisecond precision and ASCII digits, whatever the device's locale.
        // The same string is signed and sent as X-Date, so both must come from this one value.
        String dateString = formatter.format(Calendar.getInstance(UTC).getTime());

        // The fields are concatenated with no separators, so changing their order or any single
        // field changes the signature.
        String toDigest = httpVerb + contentType + contentMD5 + path + dateString;
        try {
            String hmac = hmacSha256(password, toDigest);
            // The 32-byte MAC becomes 64 hex chars, and Base64 turns those into 88 chars placed
            // after the username and a colon.
            String authHeader = "APIAuth-HMAC-SHA256 " + ConfigStore.getUsername()
                    + ":" + base64Encode(hmac);
            if (!authHeader.isEmpty()) {
                headers.put("Authorization", authHeader);
                headers.put("X-Date", dateString);
                if (!TextUtils.isEmpty(contentType)) {
                    headers.put("Content-Type", contentType);
                }
            }
        } catch (NoSuchAlgorithmException e1) {
            CyrifenLogger.log("ERROR", "NoSuchAlgorithmException: " + e1.getMessage());
            CyrifenLogger.log("WARNING", "getHeaders(" + path + ") could not get HMAC SHA256 instance");
        }
        catch (InvalidKeyException e2) {
            CyrifenLogger.log("ERROR", "InvalidKeyException: " + e2.getMessage());
            CyrifenLogger.log("WARNING", "getHeaders(" + path + ") could not get key spec for authorization header");
        }

        return headers;
    }

    /**
     * Headers for posting body to a dispatch endpoint: the endpoint's own headers plus the
     * signature over the JSON content type that HttpRequestTask sends and the URL's path.
     */
    public static Map<String, String> getHeaders(MultiProcessStorage storage, ApiRequest endpoint, String body) {
        Map<String, String> headers = new HashMap<>();
        if (endpoint.getHeaders() != null) {
            headers.putAll(endpoint.getHeaders());
        }
        // The signing entries are added last, so they replace any Authorization, X-Date or
        // Content-Type the endpoint supplied. Only the URL's path is signed, not its host or
        // query. When signing yields an empty map, the endpoint's headers go out alone.
        headers.putAll(getHeaders(storage, "POST", "application/json; charset=UTF-8", base64Md5Hex(body), Uri.parse(endpoint.getUrl()).getPath()));
        return headers;
    }

    static String hmacSha256(String key, String value)
            throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Returns the lowercase hex of the MAC; getBytes() here uses the platform default charset
        // for both key and value.
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(
                key.getBytes(), "HmacSHA256");
        mac.init(secretKey);
        return toHex(mac.doFinal(value.getBytes()));
    }

    /**
     * Base64 of the lowercase hex digest: 32 hex chars become 44 Base64 chars.
     */
    public static String base64Md5Hex(String string) {
        return base64Encode(md5(string));
    }

    static String md5(String string) {
        MessageDigest digest = null;
        try {
            // If MD5 is unavailable the hash is an empty string, which base64Md5Hex then encodes
            // as an empty string too.
            digest = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            CyrifenLogger.log("ERROR", "NoSuchAlgorithmException: " + e.getMessage());
            CyrifenLogger.log("WARNING", LOG_TAG + ".getRequestBodyHash(): MD5 is not supported on this device");
            return "";
        }

        // A null body is hashed as the empty string rather than throwing.
        digest.update((null == string ? "" : string).getBytes());
        return toHex(digest.digest()).toLowerCase();
    }

    private static String toHex(byte[] bytes) {
        // Two chars per byte, high nibble first, and forDigit yields lowercase: byte 0xAB becomes
        // "ab" and 0x0F becomes "0f".
        final StringBuilder sb = new StringBuilder(bytes.length << 1);
        for (byte piece : bytes) {
            sb.append(Character.forDigit((piece & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(piece & 0x0f, 16));
        }
        return sb.toString();
    }

    static String base64Encode(String value) {
        // NO_WRAP keeps the output on one line with no trailing newline, as an HTTP header value
        // needs.
        return new String(Base64.encode(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
