package ai.cyrifen.sdk.core;

import android.location.Location;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;

/**
 * Collects the inputs for a LocationInfo; build() picks one of two constructors.
 */
public class LocationInfoBuilder {
    private Location locationData;
    private AdvertisingIdClient.Info advertisingInfo;
    private InformationFields informationFields;
    private UserActivity userActivity;
    private Date time;
    private String source;

    public LocationInfoBuilder setTime(Date time) {
        this.time = time;
        return this;
    }

    public LocationInfoBuilder setLocation(Location data) {
        this.locationData = data;
        return this;
    }

    public LocationInfoBuilder setAdvertisingInfo(AdvertisingIdClient.Info advertisingInfo) {
        this.advertisingInfo = advertisingInfo;
        return this;
    }

    /**
     * The user activity is copied from the fields. A null argument leaves any earlier activity in
     * place.
     */
    public LocationInfoBuilder setInformationFields(InformationFields informationFields) {
        this.informationFields = informationFields;
        if (informationFields != null) {
            this.userActivity = informationFields.getUserActivity();
        }
        return this;
    }
    
    public LocationInfoBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    /**
     * A set source (a stored row) selects the time/source form, and location, ad info, fields and
     * activity are dropped. Without a source, time and source are dropped instead.
     */
    public LocationInfo build() {
        if (source == null) {
            return new LocationInfo(locationData, advertisingInfo, informationFields, userActivity);
        } else {
            return new LocationInfo(time, source);
        }
    }
}
