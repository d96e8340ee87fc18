package ai.cyrifen.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.managers.RealmManager;

import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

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
        server.setData("settings", "{\"tracking\": false}");
        try {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        } catch (IllegalStateException alreadyInitialisedByAnEarlierTest) {
        }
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
        List<ApiServer.Request> gets = server.requests("GET", "/api/2/settings(/.*)?");
        assertEquals(1, gets.size());
        assertEquals(200, gets.get(0).status); // 401 for a bad signature

        server.reset();
        enabled[0] = null;
        SettingsManager.start(e -> enabled[0] = e);
        assertFalse(enabled[0]);
        assertTrue(server.requests().isEmpty());

        server.setData("settings", "{\"tracking\": true}");
        OneTimeWorkRequest request = OneTimeWorkRequest.from(CyrifenSettingsWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        WorkInfo[] info = {null};
        waitFor(() -> {
            try {
                info[0] = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return info[0].getState().isFinished();
        });
        assertEquals(WorkInfo.State.SUCCEEDED, info[0].getState());
        assertEquals(1, server.requests("GET", "/api/2/settings(/.*)?").size());
        assertTrue(SettingsManager.getSettings().isSdkEnabled());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
