/*
 * Shows the minimal host wiring for the SDK. onCreate configures and initialises the SDK, then
 * starts tracking, whose consent dialogs and permission request run on this activity.
 * onRequestPermissionsResult passes the user's answer back to ConsentManager, and onResume tells
 * the SDK the app is in the foreground again. The tracking result lands in a public field that
 * RunExample polls.
 */
package ai.cyrifen.example;

import ai.cyrifen.sdk.Cyrifen;
import ai.cyrifen.sdk.core.ConsentManager;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeature;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * A host app's screen, as an app uses the SDK: initialise, start tracking behind the consent flow,
 * forward the permission result, and let the SDK take the current location on resume.
 * The API credentials come in as Intent extras (else as system properties of the same names).
 */
public class ExampleActivity extends Activity {
    /**
     * Intent extra keys, which setting also reads as system property names; RunExample fills them
     * with ApiServer's credentials.
     */
    public static final String EXTRA_USER = "cyrifen.example.user";
    public static final String EXTRA_PASSWORD = "cyrifen.example.password";

    /** What the tracking callback reported; null until it came. */
    public Boolean trackingStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the SDK's consent dialogs use AppCompat widgets, so the host needs an AppCompat theme
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);

        Cyrifen.initialize(this, new CyrifenConfiguration()
                .withCredentials(setting(EXTRA_USER), setting(EXTRA_PASSWORD))
                .withFeatures(CyrifenFeature.GDPR_CONSENT, CyrifenFeature.LOCATION_PERMISSION)
                .withAppVersion("1.0")
                .enableDebugLogs());
        // The callback may come only after the consent flow has finished, so trackingStarted stays
        // null until then.
        Cyrifen.startTracking(this, started -> {
            trackingStarted = started;
            Log.i("ExampleActivity", "Cyrifen tracking started: " + started);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This is the only place ConsentManager receives the permission answer; Activity's own
        // onRequestPermissionsResult does nothing with it.
        ConsentManager.onRequestPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cyrifen.onResume(this);
    }

    private String setting(String name) {
        // An extra wins over the property; when both are missing the result is null.
        String value = getIntent().getStringExtra(name);
        return value != null ? value : System.getProperty(name);
    }
}
