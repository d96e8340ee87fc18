/*
 * Lets stores and the dispatcher handle live and reread locations alike; getJson is the form
 * posted in the locations array.
 */
package ai.cyrifen.sdk.core;

import org.json.JSONObject;

import java.util.Date;

/**
 * A location as the SDK stores and sends it: the fix, the device fields and the creation time.
 */
public interface LocationInterface {

    LocationInfo getLocationInfo();

    InformationFields getInformationFields();

    Date getCreated();

    JSONObject getJson();
}
