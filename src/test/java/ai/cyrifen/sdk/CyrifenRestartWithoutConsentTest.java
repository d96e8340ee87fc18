/*
 * Runs bootedApp twice on one app: first with no start requested, then with a start requested but
 * GDPR refused. Both times the boot broadcast only logs its reason. The restart worker then sends
 * no settings request and leaves tracking off.
 */
package ai.cyrifen.sdk;

import static ai.cyrifen.sdk.CyrifenRestartTest.bootedApp;
import static ai.cyrifen.sdk.TestHost.idle;
import static ai.cyrifen.sdk.TestHost.runWorker;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.cyrifen.sdk.core.TrackingRestartWorker;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/** Restart: without a requested start, or without consent, neither BOOT_COMPLETED nor TrackingRestartWorker starts tracking. */
@RunWith(RobolectricTestRunner.class)
public class CyrifenRestartWithoutConsentTest {
    @Test
    public void bootCompletedAndTheRestartWorkerDoNotStartTracking() throws Exception {
        Application app = bootedApp(false, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(Cyrifen.getLog().contains("No need to restart Cyrifen after reboot, no start requested"));

        bootedApp(true, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(Cyrifen.getLog().contains("Can't restart Cyrifen from background, user interaction required"));
        runWorker(app, TrackingRestartWorker.class);
        // 500 ms plus idling gives the worker's background work time to run before the checks.
        Thread.sleep(500);
        idle();
        assertFalse(Cyrifen.isTrackingEnabled());
        assertTrue(ApiServer.startForTests().requests("GET", ".*/settings.*").isEmpty());
        // The stored start request stays set even though tracking did not start.
        assertTrue(Cyrifen.isTrackingStarted(app));
    }
}
