package ai.cyrifen.sdk;

import static ai.cyrifen.sdk.CyrifenRestartTest.bootedApp;
import static ai.cyrifen.sdk.CyrifenRestartTest.runRestartWorker;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/** PROJECT.md job 5: without a requested start, or without consent, neither BOOT_COMPLETED nor TrackingRestartWorker starts tracking. */
@RunWith(RobolectricTestRunner.class)
public class CyrifenRestartWithoutConsentTest {
    @Test
    public void bootCompletedAndTheRestartWorkerDoNotStartTracking() throws Exception {
        Application app = bootedApp(false, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cyrifen.getLog().contains("No need to restart Cyrifen after reboot, no start requested"));

        bootedApp(true, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cyrifen.getLog().contains("Can't restart Cyrifen from background, user interaction required"));
        runRestartWorker(app);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Cyrifen.isTrackingEnabled());
        assertTrue(ApiServer.startForTests().requests("GET", ".*/settings.*").isEmpty());
        assertTrue(Cyrifen.isTrackingStarted(app));
    }
}
