package ai.cyrifen.sdk.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fields have no setters and are assigned only in the constructor, from the builder.
 */
public class SdkConfig implements SettingsFlags{
    Context context;

    @Override
    public boolean isLocationEnabled() {
        return cacheEnabled;
    }

    @Override
    public boolean isAdIdEnabled() {
        return retryEnabled;
    }

    @Override
    public boolean isSensorEnabled() {
        return geofencingEnabled;
    }

    @Override
    public boolean isWifiEnabled() {
        return loggingEnabled;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return analyticsEnabled;
    }

    @Override
    public boolean isMotionEnabled() {
        return debugEnabled;
    }

    @Override
    public boolean isBatteryEnabled() {
        return trackingEnabled;
    }

    @Override
    public boolean isNetworkEnabled() {
        return backgroundEnabled;
    }

    @Override
    public boolean isAppUsageEnabled() {
        return verboseEnabled;
    }


    /**
     * Copies the flags and the interceptors reference. The endpoint and headers are not kept; they
     * only matter inside build().
     */
    public SdkConfig(Builder builder) {
        this.context = builder.context;
        this.interceptors = builder.interceptors;
        this.debugEnabled = builder.debugEnabled;
        this.analyticsEnabled = builder.analyticsEnabled;
        this.trackingEnabled = builder.trackingEnabled;
        this.geofencingEnabled = builder.geofencingEnabled;
        this.retryEnabled = builder.retryEnabled;
        this.verboseEnabled = builder.verboseEnabled;
        this.backgroundEnabled = builder.backgroundEnabled;
        this.loggingEnabled = builder.loggingEnabled;
        this.cacheEnabled = builder.cacheEnabled;
    }

    static final class Builder {
        private Context context;
        private ArrayList interceptors;
        private String endpoint;
        private HashMap headers;
        private boolean debugEnabled;
        private boolean analyticsEnabled;
        private boolean trackingEnabled;
        private boolean geofencingEnabled;
        private boolean retryEnabled;
        private boolean verboseEnabled;
        private boolean backgroundEnabled;
        private boolean loggingEnabled;
        private boolean cacheEnabled;

        /**
         * Keeps only the application context, so the config never holds a shorter-lived Context.
         * All flags start as false.
         */
        public Builder(Context appContext, ArrayList meta) {
            this.context = appContext.getApplicationContext();
            this.interceptors = meta;
        }

        /**
         * When an endpoint is set, an ApiRequest built from it and the headers is appended to the
         * interceptors. The list passed to the constructor is modified in place, or a new list is
         * created if it was null.
         */
        public SettingsFlags build() {
            if (this.endpoint != null) {
                ApiRequest sdkPassthroughRouteInterceptor = new ApiRequest(this.endpoint, this.headers);
                if (this.interceptors == null) {
                    this.interceptors = new ArrayList();
                }
                this.interceptors.add(sdkPassthroughRouteInterceptor);
            }

            return new SdkConfig(this);
        }
    }

    private ArrayList interceptors;
    private boolean debugEnabled;
    private boolean analyticsEnabled;
    private boolean trackingEnabled;
    private boolean geofencingEnabled;
    private boolean retryEnabled;
    private boolean verboseEnabled;
    private boolean backgroundEnabled;
    private boolean loggingEnabled;
    private boolean cacheEnabled;
}
