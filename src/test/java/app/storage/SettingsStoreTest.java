/*
 * Checks that SettingsStore saves by key. Saving a key twice leaves one Setting row holding the
 * latest value, a missing key returns the caller's default, and deleteWhere removes the row so the
 * default comes back.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import ai.cyrifen.sdk.data.models.Setting;
import ai.cyrifen.sdk.managers.RealmManager;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void savingAKeyTwiceReplacesItsValue() {
        RealmManager.init(RuntimeEnvironment.getApplication());
        SettingsStore.saveStringSetting("test.key", "first");
        SettingsStore.saveStringSetting("test.key", "second");
        SettingsStore.saveLongSetting("test.long", 5L);
        SettingsStore.saveLongSetting("test.long", 7L);

        assertEquals("second", SettingsStore.getStringSetting("test.key", "default"));
        assertEquals(7L, SettingsStore.getLongSetting("test.long", 0L));
        assertEquals("default", SettingsStore.getStringSetting("test.missing", "default"));
        // Counts rows straight from Realm to prove there is one record, not two. The instance it
        // opens is closed, because Realm instances must be released by whoever opens them.
        Realm realm = RealmManager.getCyrifenInstance();
        assertEquals(1, realm.where(Setting.class).equalTo("key", "test.key").count());
        realm.close();

        SettingsStore.deleteWhere(Setting.class, "key", "test.key");
        assertEquals("default", SettingsStore.getStringSetting("test.key", "default"));
    }
}
