/*
 * Builds one shared Realm configuration for the SDK and opens Realm instances from it. init must
 * run first; otherwise getCyrifenInstance and executeTransaction throw IllegalStateException. Once
 * the configuration exists, later init calls do nothing.
 */
package ai.cyrifen.sdk.managers;

import ai.cyrifen.sdk.core.CyrifenLogger;
import ai.cyrifen.sdk.data.CyrifenSchemaModule;

import android.content.Context;

import app.storage.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmManager {

    private static final String TAG = "RealmManager";

    private static final String SCHEMA_NAME = "cyrifen.realm";
    /**
     * When this number goes up, Realm runs RealmMigrations on files that were written with an
     * older version.
     */
    private static final long SCHEMA_VERSION = 12;

    private static RealmConfiguration realmConfiguration;

    public static void init(Context context) {
        if (realmConfiguration == null) {
            CyrifenLogger.init(context);
            Realm.init(context);
            // The file is named cyrifen.realm and restricted to the SDK's schema module, and
            // writes are allowed on the UI thread.
            realmConfiguration = new RealmConfiguration.Builder()
                    .name(SCHEMA_NAME)
                    .schemaVersion(SCHEMA_VERSION)
                    .allowWritesOnUiThread(true)
                    .migration(new RealmMigrations())
                    .modules(new CyrifenSchemaModule())
                    .build();
            CyrifenLogger.log("SDK_FLOW", "Initialised " + TAG);
        }
    }

    /**
     * Each call returns a new Realm reference, and the caller must close it.
     */
    public static Realm getCyrifenInstance() {
        if (realmConfiguration != null) {
            return Realm.getInstance(realmConfiguration);
        }
        throw new IllegalStateException("Can't get Cyrifen's Realm instance before calling RealmManager.init(Context)");
    }

    /**
     * Each call opens its own instance, runs the transaction synchronously on the calling thread,
     * then closes the instance, also when the transaction throws.
     */
    public static void executeTransaction(Realm.Transaction transaction) {
        final Realm realmInstance = getCyrifenInstance();
        try {
            realmInstance.executeTransaction(transaction);
        } finally {
            realmInstance.close();
        }
    }
}
