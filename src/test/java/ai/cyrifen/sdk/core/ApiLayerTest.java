package ai.cyrifen.sdk.core;

import static org.junit.Assert.assertEquals;

import app.api.ApiRoutes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest {

    @Test
    public void endpointPathFillsEveryParameter() {
        Map<String, String> params = new HashMap<>();
        params.put("ad_id", "abc");
        params.put("language_key", "de");
        assertEquals("/api/2/geofences/abc/notifications/de", ApiRoutes.geofenceNotifications.getPath(params));
        assertEquals(app.config.ApiConfig.baseUrl + "/api/2/settings", ApiRoutes.settings.getUrl());
    }

    @Test
    public void serverParametersKeepTheDefaultMaxWaitInMilliseconds() throws Exception {
        assertEquals(60 * 60 * 1000L, SdkConfig.fromServerParameters(new JSONObject()).getMaxWaitTime());
        assertEquals(5 * 60 * 1000L, SdkConfig.fromServerParameters(new JSONObject("{\"maximum_wait_time\":5}")).getMaxWaitTime());
    }

    @Test
    public void objectListRoundTripsThroughJson() throws Exception {
        ArrayList<Meta> metas = JsonModel.loadObjectList(new JSONArray("[{\"key\":\"a\",\"value\":\"1\"}, 5]"), null, Meta.class);
        assertEquals(1, metas.size());
        assertEquals("a", metas.get(0).key);
        assertEquals("[{\"key\":\"a\",\"value\":\"1\"}]", JsonModel.toJsonObjectArray(metas).toString());
    }
}
