/*
 * Fixes the environment at build time: current is RELEASE, so isCurrent and isActive are true only
 * for RELEASE.
 */
package app.api;

/**
 * The server environment the SDK is built for. ApiConfig takes its default base URL and its sync
 * interval from the current one.
 */
public enum AppEnvironment {
    STAGING, RELEASE;

    private static final AppEnvironment current = RELEASE;

    public static boolean isCurrent(AppEnvironment environment) {
        return current == environment;
    }

    public boolean isActive() {
        return isCurrent(this);
    }
}
