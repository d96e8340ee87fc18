/*
 * Round-trips ConsentManagerState through Realm and checks its consent bookkeeping. setUp resets
 * the stored state, so each load() starts fresh. The first test fills every field, saves, changes
 * the in-memory copy, and reloads to show that only the saved values persist; the Companion
 * helpers read that same stored state. The second test checks when refusals use up the allowed
 * asks and how prepareForAsking and updateAppConsent change the stored state.
 */
package ai.cyrifen.sdk.data.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.managers.RealmManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.RealmHelpersKt;
import sdk.enums.ConsentType;
import sdk.enums.SdkFlowState;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerStateTest {

    @Before
    public void setUp() {
        RealmManager.init(RuntimeEnvironment.getApplication());
        // Clears the stored state left by earlier tests, so each test begins from a blank load().
        ConsentManagerState.Companion.resetState();
    }

    @Test
    public void savedStateIsLoadedBackWithItsConsentListsAndFlags() throws Exception {
        ConsentManagerState state = ConsentManagerState.Companion.load();
        state.setAdId("ad-1");
        state.setAdIdTrackingAllowed(true);
        state.setStartRequested(true);
        // The JSON type "gdpr" is read as ConsentType.GDPR, as the assert on the loaded model
        // shows.
        state.getConsentModels().add(ConsentModel.Companion.fromJson(new JSONObject("{\"id\":1,\"type\":\"gdpr\",\"title\":\"Privacy\"}")));
        state.setConfiguration(new CyrifenConfiguration().withCredentials("user", "pw").withFeatures(CyrifenFeature.GDPR_CONSENT));
        state.accept(ConsentType.GDPR, ConsentType.IN_APP_LOCATION);
        state.refuse(ConsentType.BACKGROUND_LOCATION);
        // Sets the flow state; it comes back as the enum's name string.
        state.isAt(SdkFlowState.CHECKING_CONSENTS);
        RealmHelpersKt.saveToRealm(state);
        // a detached copy: changing it changes nothing stored until it is saved
        state.setStartRequested(false);
        state.getUserConsents().clear();

        ConsentManagerState loaded = ConsentManagerState.Companion.load();
        assertEquals("ad-1", loaded.getAdId());
        assertTrue(loaded.getAdIdTrackingAllowed());
        assertTrue(loaded.getStartRequested());
        assertEquals(1, loaded.getConsentModels().size());
        assertEquals(ConsentType.GDPR, loaded.getConsentModels().get(0).getType());
        assertEquals("Privacy", loaded.getConsentModels().get(0).getTitle());
        // Three consents were stored: two accepted and one refused. The clear() after saving did
        // not reach storage.
        assertEquals(3, loaded.getUserConsents().size());
        assertTrue(loaded.isAccepted(ConsentType.GDPR));
        assertTrue(loaded.isAccepted(ConsentType.IN_APP_LOCATION));
        assertFalse(loaded.isAccepted(ConsentType.BACKGROUND_LOCATION));
        assertTrue(loaded.getConfiguration().usesGdprConsentFeature());
        assertEquals(SdkFlowState.CHECKING_CONSENTS.name(), loaded.getConsentFlowStateString());
        assertTrue(ConsentManagerState.Companion.isStartRequested());
        assertTrue(ConsentManagerState.Companion.canTrack());
        assertTrue(ConsentManagerState.Companion.hasConsent(ConsentType.GDPR));
        assertEquals(ConsentState.REFUSED, ConsentManagerState.Companion.getConsentState(ConsentType.BACKGROUND_LOCATION));
        // A type that was never accepted or refused reports UNKNOWN.
        assertEquals(ConsentState.UNKNOWN, ConsentManagerState.Companion.getConsentState(ConsentType.PRECISE_PERMISSION));
    }

    @Test
    public void onlyAnAnsweredRefusalUsesUpTheAsks() {
        ConsentManagerState state = ConsentManagerState.Companion.load();
        // An automatic refusal leaves mayAsk true. Only the answered refuse() that follows makes
        // mayAsk false.
        state.autoRefuse(ConsentType.GDPR);
        assertTrue(state.mayAsk(ConsentType.GDPR));
        state.refuse(ConsentType.GDPR);
        assertFalse(state.mayAsk(ConsentType.GDPR));
        assertFalse(state.check(ConsentType.GDPR));
        assertTrue(state.isValidAskConsentsTiming());
        // prepareForAsking writes to storage, so the change shows on a freshly loaded state rather
        // than on the local state object.
        ConsentManagerState.Companion.prepareForAsking();
        assertFalse(ConsentManagerState.Companion.load().isValidAskConsentsTiming());

        // The app consent is stored for the given type only, so GDPR stays without one.
        ConsentManagerState.Companion.updateAppConsent(ConsentType.IN_APP_LOCATION, true);
        assertTrue(ConsentManagerState.Companion.load().hasAppConsent(ConsentType.IN_APP_LOCATION));
        assertFalse(ConsentManagerState.Companion.load().hasAppConsent(ConsentType.GDPR));
    }
}
