/*
 * Declares the relative paths of the backend's REST endpoints as shared ApiEndpoint constants,
 * grouped into settings and consents, consumer and tracking calls, and geofences. Segments that
 * begin with a colon, such as :ad_id and :language_key, are placeholders rather than literal text.
 * The paths carry no host and no API version.
 */
package app.api;

import ai.cyrifen.sdk.core.ApiEndpoint;

public abstract class ApiRoutes {

    public static ApiEndpoint settings                          = new ApiEndpoint("settings");
    public static ApiEndpoint settingsForAppVersion             = new ApiEndpoint("settings/:app_version");
    public static ApiEndpoint consentsForLanguage               = new ApiEndpoint("consents/:language_key/android");

    public static ApiEndpoint consent                           = new ApiEndpoint("consent");
    public static ApiEndpoint consentForAdId                    = new ApiEndpoint("consent/:ad_id");
    public static ApiEndpoint track                             = new ApiEndpoint("track");
    public static ApiEndpoint consumerForAdId                   = new ApiEndpoint("consumers/:ad_id");
    /**
     * Same path as consumerForAdId, but a separate object, so editing one path leaves the other
     * unchanged.
     */
    public static ApiEndpoint consumerDetailsForAdId            = new ApiEndpoint("consumers/:ad_id");
    
    public static ApiEndpoint geofences                         = new ApiEndpoint("geofences");
    public static ApiEndpoint geofenceStatus                    = new ApiEndpoint("geofences/status");
    
    public static ApiEndpoint geofenceNotifications             = new ApiEndpoint("geofences/:ad_id/notifications/:language_key");
    public static ApiEndpoint geofenceTrigger                   = new ApiEndpoint("geofences/:ad_id/trigger");
    public static ApiEndpoint consumerInteraction               = new ApiEndpoint("consumers/:ad_id/interact");
    
    /**
     * Same path as consumerInteraction, kept as its own constant in the same way as the consumer
     * pair above.
     */
    public static ApiEndpoint consumerInteractionUpload         = new ApiEndpoint("consumers/:ad_id/interact");
    public static ApiEndpoint consumerSegments                  = new ApiEndpoint("consumers/:ad_id/segments");
    public static ApiEndpoint rights                            = new ApiEndpoint("rights/:ad_id");
    public static ApiEndpoint consumerMeta                      = new ApiEndpoint("consumers/:ad_id/meta");

}
