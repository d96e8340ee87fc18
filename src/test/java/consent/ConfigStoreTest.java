/*
 * Saves a CyrifenConfiguration with every option set and loads it back field by field. It then
 * saves a minimal one and checks that the features, debug-log flag and feature switch from the
 * first save are gone. This shows that a save replaces the stored configuration as a whole instead
 * of merging into it.
 */
package consent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeature;
import ai.cyrifen.sdk.data.models.CyrifenFeatureSwitch;
import ai.cyrifen.sdk.managers.RealmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Test
    public void savedConfigurationIsLoadedBackWholeAndASecondSaveReplacesIt() {
        RealmManager.init(RuntimeEnvironment.getApplication());
        // Every builder option is set, so each getter below has a value to compare.
        ConfigStore.saveConfiguration(new CyrifenConfiguration()
                .withCredentials("user", "secret")
                .withNotificationTargetPackage("com.example")
                .withNotificationTargetClass("com.example.Main")
                .withFeatures(CyrifenFeature.GDPR_CONSENT, CyrifenFeature.LOCATION_PERMISSION)
                .withAppVersion("1.2")
                .withAppVersionCode(12)
                .enableDebugLogs()
                .withFeatureSwitches(CyrifenFeatureSwitch.TRACK_TRIGGERED_GEOFENCES));

        CyrifenConfiguration loaded = ConfigStore.loadConfiguration();
        assertEquals("user", loaded.getUsername());
        assertEquals("secret", loaded.getPassword());
        assertEquals("com.example", loaded.getNotificationTargetPackage());
        assertEquals("com.example.Main", loaded.getNotificationTargetClass());
        // Features come back as an array in the order they were given.
        assertArrayEquals(new CyrifenFeature[]{CyrifenFeature.GDPR_CONSENT, CyrifenFeature.LOCATION_PERMISSION}, loaded.getFeatures());
        assertEquals("1.2", loaded.getAppVersion());
        assertEquals(12, loaded.getAppVersionCode());
        assertTrue(loaded.hasDebugLogsEnabled());
        assertTrue(loaded.isTrackingTriggeredGeofences());
        assertTrue(ConfigStore.isValid(loaded));

        // This second configuration sets neither debug logs nor any feature switch.
        ConfigStore.saveConfiguration(new CyrifenConfiguration().withCredentials("other", "pw").withFeatures(CyrifenFeature.LOCATION_PERMISSION));

        loaded = ConfigStore.loadConfiguration();
        assertEquals("other", loaded.getUsername());
        assertArrayEquals(new CyrifenFeature[]{CyrifenFeature.LOCATION_PERMISSION}, loaded.getFeatures());
        // Both flags are false, so the first save's values were overwritten rather than kept.
        assertFalse(loaded.hasDebugLogsEnabled());
        assertFalse(loaded.isTrackingTriggeredGeofences());
    }
}
