/*
 * Checks small pieces of the API layer in isolation. It covers route templating and the full URL,
 * the reading back of a null stored in `MultiProcessStorage`, the format of the signed date header
 * under a locale with non-ASCII digits, the unit conversion of the server's maximum wait time, and
 * loading and writing a `Meta` list as JSON.
 */
package ai.cyrifen.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import app.api.ApiRoutes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import consent.ConfigStore;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest {

    @Test
    public void endpointPathFillsEveryParameter() {
        Map<String, String> params = new HashMap<>();
        params.put("ad_id", "abc");
        params.put("language_key", "de");
        // Both parameters are substituted into the route's path.
        assertEquals("/api/2/geofences/abc/notifications/de", ApiRoutes.geofenceNotifications.getPath(params));
        // `getUrl` is `ApiConfig.baseUrl` followed by the route's path.
        assertEquals(app.config.ApiConfig.baseUrl + "/api/2/settings", ApiRoutes.settings.getUrl());
    }

    @Test
    public void endpointPathTakesTheValueLiterally() {
        Map<String, String> params = new HashMap<>();
        // The inserted value contains `${build}`; it must appear verbatim, so inserted text is not
        // treated as a further placeholder.
        params.put("app_version", "1.0-${build}");
        assertEquals("/api/2/settings/1.0-${build}", ApiRoutes.settingsForAppVersion.getPath(params));
    }

    @Test
    public void storageReadsAStoredNullBackAsNullInAnotherInstance() {
        // GeofenceMonitor clears its meta fence this way; GeofenceStorage reads it through its own instance
        MultiProcessStorage.openNamed(RuntimeEnvironment.getApplication(), "cyrifen_multi_process_storage").putString("cyrifen_geofences_meta", null).commit();
        // The default `unset` tells a missing key from a stored null: getting null back shows the
        // null was written and read through a separate instance.
        assertNull(MultiProcessStorage.openNamed(RuntimeEnvironment.getApplication(), "cyrifen_multi_process_storage").getString("cyrifen_geofences_meta", "unset"));
    }

    @Test
    public void signedDateHasAsciiDigitsWhateverTheDeviceLocale() {
        RealmManager.init(RuntimeEnvironment.getApplication());
        ConfigStore.saveConfiguration(new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD));
        // Arabic (Egypt) makes locale-sensitive formatting use non-ASCII digits; the regex accepts
        // only 0-9, with milliseconds and a trailing Z.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        // Credentials are saved first, because the headers are signed with them; the body is
        // empty, and so is the string hashed for it.
        Map<String, String> headers = ApiRequestUtils.getHeaders(MultiProcessStorage.open(RuntimeEnvironment.getApplication()),
                "GET", "", ApiRequestUtils.base64Md5Hex(""), ApiRoutes.settings.getPath());
        assertTrue(headers.get("X-Date"), headers.get("X-Date").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z"));
    }

    @Test
    public void serverParametersKeepTheDefaultMaxWaitInMilliseconds() throws Exception {
        // An empty object gives 3,600,000 ms (one hour); `maximum_wait_time` 5 gives 300,000 ms,
        // so the server's value is read as minutes.
        assertEquals(60 * 60 * 1000L, SdkConfig.fromServerParameters(new JSONObject()).getMaxWaitTime());
        assertEquals(5 * 60 * 1000L, SdkConfig.fromServerParameters(new JSONObject("{\"maximum_wait_time\":5}")).getMaxWaitTime());
    }

    @Test
    public void objectListRoundTripsThroughJson() throws Exception {
        // The bare number 5 in the array is skipped: only the object becomes a `Meta`, and writing
        // the list back gives just that object.
        ArrayList<Meta> metas = JsonModel.loadObjectList(new JSONArray("[{\"key\":\"a\",\"value\":\"1\"}, 5]"), null, Meta.class);
        assertEquals(1, metas.size());
        assertEquals("a", metas.get(0).key);
        assertEquals("[{\"key\":\"a\",\"value\":\"1\"}]", JsonModel.toJsonObjectArray(metas).toString());
    }
}
