package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.managers.RealmManager;

import android.content.Context;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmQuery;

import java.util.List;

/**
 * Class that wraps storage related operations for Realm.
 */
final class RealmStorage {
    private static final String logTag = "f1";

    public RealmStorage(Context context) {
        // Dependencies
        RealmManager.init(context);
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW", "Initialising " + logTag);
    }

    /**
     * Get all objects matching a given class.
     * @param destinationClass The class of the objects to get
     * @return All of the matching objects
     */
    public List getAll(Class destinationClass)
    {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".getAll()");
        // Every call opens and closes its own Realm instance.
        Realm realm = RealmManager.getCyrifenInstance();

        try {
            RealmQuery query = realm.where(destinationClass);

            // The results are copied out because managed Realm objects cannot be read after
            // close() in the finally block.
            return realm.copyFromRealm(query.findAll());
        }
        finally
        {
            realm.close();
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".getAll()");
        }
    }

    /**
     * Store the provided object in the database.
     * @param object The object to store
     * @param flags The import flags to use
     */
    public void store(RealmModel object, ImportFlag ... flags)
    {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".store()");
        Realm realm = RealmManager.getCyrifenInstance();
        try {
            // executeTransaction commits when the lambda returns and cancels if it throws. The
            // outer realm is the same instance as transactionRealm.
            realm.executeTransaction((Realm transactionRealm) -> {
                // Flags such as ImportFlag.CHECK_SAME_VALUES_BEFORE_SET pass straight through to
                // copyToRealm.
                realm.copyToRealm(object, flags);
            });
        } finally {
            realm.close();
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".store()");
        }
    }
}
