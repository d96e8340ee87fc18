/*
 * Holds request settings that are all resolved once, at class load: the base URL, the tracking URL
 * built from it, a shared timestamp format and the sync interval.
 */
package app.config;

import android.annotation.SuppressLint;

import app.api.AppEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class ApiConfig {
    private final static long   apiVersion  = 2;

    /**
     * A cyrifen.api.baseUrl system property takes precedence; otherwise the current environment
     * picks the staging or the production host.
     */
    public final static String baseUrl      = System.getProperty("cyrifen.api.baseUrl", AppEnvironment.isCurrent(AppEnvironment.STAGING)
            ? "https://staging-app.vendor.example"
            : "https://app.vendor.example");

    /**
     * Yields baseUrl + "/api/2/track", since apiVersion is 2.
     */
    public final static String trackUrl     = baseUrl + "/" + "api" + "/" + apiVersion + "/" + "track";

    @SuppressLint("ConstantLocale")
    public final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Outside release this is 1000 * 60 = 60,000 ms, one minute.
     */
    public final static int syncIntervalMs  = 1000 * (AppEnvironment.RELEASE.isActive() ? 180000 : 60);
}
