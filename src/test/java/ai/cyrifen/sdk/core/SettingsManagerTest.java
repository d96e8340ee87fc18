/*
 * Checks SettingsManager's fetch cycle against ApiServer. The first start fetches settings that
 * disable tracking, so the callback gets false. A second start answers from the stored copy
 * without any request. Running CyrifenSettingsWorker then fetches again, and the new value becomes
 * visible through getSettings().
 */
package ai.cyrifen.sdk.core;

import static ai.cyrifen.sdk.TestHost.initWorkManager;
import static ai.cyrifen.sdk.TestHost.runWorker;
import static ai.cyrifen.sdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import android.app.Application;

import androidx.work.WorkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import consent.ConfigStore;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private Application app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.startForTests();
        server.reset();
        // The server is primed before init, so the first fetch sees tracking disabled.
        server.setData("settings", "{\"tracking\": false}");
        initWorkManager(app);
        RealmManager.init(app);
        ConfigStore.saveConfiguration(new CyrifenConfiguration().withCredentials(ApiServer.TEST_USER, ApiServer.TEST_PASSWORD));
        SettingsManager.init(app);
    }

    @Test
    public void startFetchesSignedSettingsThenUsesTheStoredCopyAndTheWorkerFetchesAgain() throws Exception {
        Boolean[] enabled = {null};
        SettingsManager.start(e -> enabled[0] = e);
        waitFor(() -> enabled[0] != null);
        assertFalse(enabled[0]); // the kill switch
        // The pattern matches the settings path with or without a trailing segment.
        List<ApiServer.Request> gets = server.requests("GET", "/api/2/settings(/.*)?");
        assertEquals(1, gets.size());
        assertEquals(200, gets.get(0).status); // 401 for a bad signature

        server.reset();
        enabled[0] = null;
        SettingsManager.start(e -> enabled[0] = e);
        // There is no waitFor here: the assert runs right after start returns. This shows that the
        // stored copy calls back synchronously.
        assertFalse(enabled[0]);
        assertTrue(server.requests().isEmpty());

        server.setData("settings", "{\"tracking\": true}");
        // runWorker returns the worker's final state. The server data was switched to tracking
        // true just before, so success means the new value was fetched and stored.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(app, CyrifenSettingsWorker.class));
        assertEquals(1, server.requests("GET", "/api/2/settings(/.*)?").size());
        assertTrue(SettingsManager.getSettings().isSdkEnabled());
    }
}
