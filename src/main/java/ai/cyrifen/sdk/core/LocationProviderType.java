/*
 * Maps Android location provider names to enum constants and picks the best enabled provider,
 * preferring GPS, then network, then passive, with DISABLED when none is enabled. The name lookup
 * map is filled once from every constant when the enum class loads.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

enum LocationProviderType {
    GPS(LocationManager.GPS_PROVIDER),
    NETWORK(LocationManager.NETWORK_PROVIDER),
    PASSIVE(LocationManager.PASSIVE_PROVIDER),
    DISABLED("disabled");

    /**
     * Keyed by provider name, so each constant's name must be unique for the lookup to reach it.
     */
    private static final Map<String, LocationProviderType> providersByName = new HashMap<>();

    static {
        for (LocationProviderType provider : values()) {
            providersByName.put(provider.getProviderName(), provider);
        }
    }

    private final String providerName;

    LocationProviderType(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Returns null for a name no constant carries. The name "disabled" maps to DISABLED.
     */
    public static LocationProviderType fromName(String providerName) {
        return providersByName.get(providerName);
    }

    /**
     * Checks are done in order of preference, so when several providers are enabled the first
     * match wins; for example, with GPS and network both on, GPS is returned.
     */
    static LocationProviderType getActiveProvider(Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return GPS;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return NETWORK;
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            return PASSIVE;
        }
        return DISABLED;
    }

    String getProviderName() {
        return providerName;
    }
}
