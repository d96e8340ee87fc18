/*
 * Routes each per-class operation that Realm asks of a schema module to the proxy class belonging
 * to one of nine model classes. Covered operations are schema description, column info, table-name
 * lookup, proxy creation, copying, inserting, JSON import and detached copies. Each method first
 * settles the model class, either from its argument or from the object, stepping up to the
 * superclass when the object is a managed proxy. It then walks the same if/else chain over the
 * nine classes, and most chains end by throwing the missing-proxy exception for anything else. The
 * only shared state is the read-only set of model classes, built once when the class loads. In the
 * batch inserts, the first element alone picks the proxy, which then receives the rest of the
 * iterator and the same cache.
 */
package io.realm;

import ai.cyrifen.sdk.core.CampaignInteraction;
import ai.cyrifen.sdk.core.Settings;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.ConsentModel;
import ai.cyrifen.sdk.data.models.DatabaseGeofence;
import ai.cyrifen.sdk.data.models.Setting;
import ai.cyrifen.sdk.data.models.TriggeredGeofence;
import ai.cyrifen.sdk.data.models.UserConsent;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mediator answers only for the nine classes listed in modelClasses and in each if/else chain
 * below. A new model class therefore needs an entry in the set, in the schema map and in every
 * chain, or calls for it will end in a missing-proxy exception.
 */
@RealmModule
 class CyrifenSchemaModuleMediator extends RealmProxyMediator {

    /**
     * Holds the nine model classes this module covers. It is built once when the class loads and
     * handed out as the same read-only view by getModelClasses, so every caller shares one
     * instance and none can add or remove entries.
     */
    private static final Set<Class<? extends RealmModel>> modelClasses;
    static {
        // An initial capacity of 9 makes HashSet round its table up to 16 buckets with a resize
        // threshold of 12, so the nine additions below never cause a rehash.
        Set<Class<? extends RealmModel>> modelClasses2 = new HashSet<Class<? extends RealmModel>>(9);
        // Setting and Settings are both registered and are different classes, one imported from
        // the data models package and one from the core package; every chain below tests them in
        // separate branches.
        modelClasses2.add(UserConsent.class);
        modelClasses2.add(TriggeredGeofence.class);
        modelClasses2.add(Setting.class);
        modelClasses2.add(DatabaseGeofence.class);
        modelClasses2.add(ConsentModel.class);
        modelClasses2.add(ConsentManagerState.class);
        modelClasses2.add(CyrifenConfiguration.class);
        modelClasses2.add(Settings.class);
        modelClasses2.add(CampaignInteraction.class);
        // Wrapping in an unmodifiable view makes any later add or remove throw
        // UnsupportedOperationException; modelClasses2 is not stored anywhere else, so the set
        // cannot change after this block.
        modelClasses = Collections.unmodifiableSet(modelClasses2);
    }

    /**
     * Builds a new map on every call, keyed by model class, whose values are the object schema
     * each proxy declares. Its nine keys must match the classes in modelClasses, because the other
     * methods route only those classes.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(9);
        infoMap.put(UserConsent.class, ai_cyrifen_sdk_data_models_UserConsentRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(TriggeredGeofence.class, ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Setting.class, ai_cyrifen_sdk_data_models_SettingRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(DatabaseGeofence.class, ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ConsentModel.class, ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ConsentManagerState.class, ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CyrifenConfiguration.class, ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Settings.class, ai_cyrifen_sdk_core_SettingsRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CampaignInteraction.class, ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Finds the proxy that owns clazz and asks it to build that class's column info from the
     * supplied schema info. The test uses equals, so only the exact model class matches: a proxy
     * subclass or a class outside the module reaches the final else and throws.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // Argument validation from the base class runs before the first clazz.equals call below.
        checkClass(clazz);

        if (clazz.equals(UserConsent.class)) {
            return ai_cyrifen_sdk_data_models_UserConsentRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(TriggeredGeofence.class)) {
            return ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Setting.class)) {
            return ai_cyrifen_sdk_data_models_SettingRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(DatabaseGeofence.class)) {
            return ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ConsentModel.class)) {
            return ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ConsentManagerState.class)) {
            return ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            return ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Settings.class)) {
            return ai_cyrifen_sdk_core_SettingsRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CampaignInteraction.class)) {
            return ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Classes outside the module, including proxy subclasses passed directly, end here.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Maps each model class to its table name, which here is the class's simple name; for example
     * CampaignInteraction.class gives "CampaignInteraction". getClazzImpl performs the exact
     * reverse mapping, so a name changed here must be changed there too, or lookups by name will
     * throw.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(UserConsent.class)) {
            return "UserConsent";
        } else if (clazz.equals(TriggeredGeofence.class)) {
            return "TriggeredGeofence";
        } else if (clazz.equals(Setting.class)) {
            return "Setting";
        } else if (clazz.equals(DatabaseGeofence.class)) {
            return "DatabaseGeofence";
        } else if (clazz.equals(ConsentModel.class)) {
            return "ConsentModel";
        } else if (clazz.equals(ConsentManagerState.class)) {
            return "ConsentManagerState";
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            return "CyrifenConfiguration";
        } else if (clazz.equals(Settings.class)) {
            return "Settings";
        } else if (clazz.equals(CampaignInteraction.class)) {
            return "CampaignInteraction";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reverse of getSimpleClassNameImpl. String.equals is exact and case-sensitive, so "Setting"
     * returns Setting.class and "Settings" returns Settings.class. Any other name, such as
     * "settings", reaches the else branch and throws.
     */
    @Override
    public Class<? extends RealmModel> getClazzImpl(String className) {
        // Name validation runs before className.equals dereferences the argument.
        checkClassName(className);

        if (className.equals("UserConsent")) {
            return UserConsent.class;
        } else if (className.equals("TriggeredGeofence")) {
            return TriggeredGeofence.class;
        } else if (className.equals("Setting")) {
            return Setting.class;
        } else if (className.equals("DatabaseGeofence")) {
            return DatabaseGeofence.class;
        } else if (className.equals("ConsentModel")) {
            return ConsentModel.class;
        } else if (className.equals("ConsentManagerState")) {
            return ConsentManagerState.class;
        } else if (className.equals("CyrifenConfiguration")) {
            return CyrifenConfiguration.class;
        } else if (className.equals("Settings")) {
            return Settings.class;
        } else if (className.equals("CampaignInteraction")) {
            return CampaignInteraction.class;
        } else {
            throw getMissingProxyClassException(className);
        }
    }

    /**
     * Reports whether a class's table has a primary key. Unlike the other chains, this one uses
     * isAssignableFrom, so a proxy subclass matches its model class as well. Seven classes are
     * tested and answer true. No branch names Settings or CampaignInteraction, so they, like any
     * class outside the module, get false instead of an exception unless they are subtypes of one
     * of the seven.
     */
    @Override
    public boolean hasPrimaryKeyImpl(Class<? extends RealmModel> clazz) {
        if (UserConsent.class.isAssignableFrom(clazz)) {
            return true;
        } else if (TriggeredGeofence.class.isAssignableFrom(clazz)) {
            return true;
        } else if (Setting.class.isAssignableFrom(clazz)) {
            return true;
        } else if (DatabaseGeofence.class.isAssignableFrom(clazz)) {
            return true;
        } else if (ConsentModel.class.isAssignableFrom(clazz)) {
            return true;
        } else if (ConsentManagerState.class.isAssignableFrom(clazz)) {
            return true;
        } else if (CyrifenConfiguration.class.isAssignableFrom(clazz)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the proxy object for clazz bound to an existing row. The object context from
     * BaseRealm is filled with the realm, row, column info, default-value flag and excluded fields
     * before any proxy is constructed, so the new proxy is created while that context describes
     * this row.
     */
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // baseRealm arrives as Object and is cast here; a value that is not a BaseRealm throws
            // ClassCastException before any proxy exists, and the finally block still runs.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // The class check comes after the context is filled, so if it throws, the finally
            // block below is what resets the context.
            checkClass(clazz);

            if (clazz.equals(UserConsent.class)) {
                // clazz.cast succeeds because each proxy is a subtype of its model class; the cast
                // gives the caller the static type E.
                return clazz.cast(new ai_cyrifen_sdk_data_models_UserConsentRealmProxy());
            } else if (clazz.equals(TriggeredGeofence.class)) {
                return clazz.cast(new ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy());
            } else if (clazz.equals(Setting.class)) {
                return clazz.cast(new ai_cyrifen_sdk_data_models_SettingRealmProxy());
            } else if (clazz.equals(DatabaseGeofence.class)) {
                return clazz.cast(new ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy());
            } else if (clazz.equals(ConsentModel.class)) {
                return clazz.cast(new ai_cyrifen_sdk_data_models_ConsentModelRealmProxy());
            } else if (clazz.equals(ConsentManagerState.class)) {
                return clazz.cast(new ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy());
            } else if (clazz.equals(CyrifenConfiguration.class)) {
                return clazz.cast(new ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy());
            } else if (clazz.equals(Settings.class)) {
                return clazz.cast(new ai_cyrifen_sdk_core_SettingsRealmProxy());
            } else if (clazz.equals(CampaignInteraction.class)) {
                return clazz.cast(new ai_cyrifen_sdk_core_CampaignInteractionRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        }
        finally {
            // Clearing in finally resets the context whether a proxy was returned or an exception
            // was thrown, so this call's realm, row and column info do not linger for the next
            // construction.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared read-only set from the static block, not a copy.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    /**
     * Copies obj into realm, or updates the matching row when update is set, by delegating to the
     * class's proxy along with that class's column info from the realm's schema. The cache, which
     * maps source objects to proxies, and the import flags are passed through unchanged, so the
     * proxy works with the caller's map for the whole copy.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A managed object is an instance of a proxy subclass, so its superclass is the model
        // class; an unmanaged object is a plain model instance and its own class is used. For
        // example, a managed UserConsent is a UserConsent proxy, and getSuperclass gives
        // UserConsent.class, which matches the first branch.
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ?
                obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(UserConsent.class)) {
            // The column info from realm.getSchema() is cast to this class's own column info type,
            // which the proxy's copyOrUpdate takes as its parameter.
            return clazz.cast(ai_cyrifen_sdk_data_models_UserConsentRealmProxy.copyOrUpdate(realm, (io.realm.UserConsentColumnInfo) realm.getSchema().getColumnInfo(UserConsent.class), (UserConsent) obj, update, cache, flags));
        } else if (clazz.equals(TriggeredGeofence.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.copyOrUpdate(realm, (io.realm.TriggeredGeofenceColumnInfo) realm.getSchema().getColumnInfo(TriggeredGeofence.class), (TriggeredGeofence) obj, update, cache, flags));
        } else if (clazz.equals(Setting.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_SettingRealmProxy.copyOrUpdate(realm, (io.realm.SettingColumnInfo) realm.getSchema().getColumnInfo(Setting.class), (Setting) obj, update, cache, flags));
        } else if (clazz.equals(DatabaseGeofence.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.copyOrUpdate(realm, (io.realm.DatabaseGeofenceColumnInfo) realm.getSchema().getColumnInfo(DatabaseGeofence.class), (DatabaseGeofence) obj, update, cache, flags));
        } else if (clazz.equals(ConsentModel.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.copyOrUpdate(realm, (io.realm.ConsentModelColumnInfo) realm.getSchema().getColumnInfo(ConsentModel.class), (ConsentModel) obj, update, cache, flags));
        } else if (clazz.equals(ConsentManagerState.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.copyOrUpdate(realm, (io.realm.ConsentManagerStateColumnInfo) realm.getSchema().getColumnInfo(ConsentManagerState.class), (ConsentManagerState) obj, update, cache, flags));
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.copyOrUpdate(realm, (io.realm.CyrifenConfigurationColumnInfo) realm.getSchema().getColumnInfo(CyrifenConfiguration.class), (CyrifenConfiguration) obj, update, cache, flags));
        } else if (clazz.equals(Settings.class)) {
            return clazz.cast(ai_cyrifen_sdk_core_SettingsRealmProxy.copyOrUpdate(realm, (io.realm.SettingsColumnInfo) realm.getSchema().getColumnInfo(Settings.class), (Settings) obj, update, cache, flags));
        } else if (clazz.equals(CampaignInteraction.class)) {
            return clazz.cast(ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.copyOrUpdate(realm, (io.realm.CampaignInteractionColumnInfo) realm.getSchema().getColumnInfo(CampaignInteraction.class), (CampaignInteraction) obj, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a single object and returns the long produced by the proxy's insert. The class is
     * found by the same proxy-or-plain rule as in copyOrUpdate, and the caller's cache, keyed by
     * source object, reaches the proxy unchanged.
     */
    @Override
    public long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        @SuppressWarnings("unchecked")
        Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ?
                object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(UserConsent.class)) {
            return ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insert(realm, (UserConsent) object, cache);
        } else if (clazz.equals(TriggeredGeofence.class)) {
            return ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.insert(realm, (TriggeredGeofence) object, cache);
        } else if (clazz.equals(Setting.class)) {
            return ai_cyrifen_sdk_data_models_SettingRealmProxy.insert(realm, (Setting) object, cache);
        } else if (clazz.equals(DatabaseGeofence.class)) {
            return ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.insert(realm, (DatabaseGeofence) object, cache);
        } else if (clazz.equals(ConsentModel.class)) {
            return ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insert(realm, (ConsentModel) object, cache);
        } else if (clazz.equals(ConsentManagerState.class)) {
            return ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.insert(realm, (ConsentManagerState) object, cache);
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            return ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insert(realm, (CyrifenConfiguration) object, cache);
        } else if (clazz.equals(Settings.class)) {
            return ai_cyrifen_sdk_core_SettingsRealmProxy.insert(realm, (Settings) object, cache);
        } else if (clazz.equals(CampaignInteraction.class)) {
            return ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.insert(realm, (CampaignInteraction) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection through one proxy. An empty collection does nothing: the iterator
     * has no first element, so no class is resolved and nothing throws.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object;
        // One cache, sized to the collection, is shared by the insert of the first element and the
        // insert of the rest, so both calls work on the same map within this batch.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // Only the first element decides the class. Later elements are not checked here; they
            // go as they come to the same proxy's iterator overload.
            @SuppressWarnings("unchecked")
            Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ?
                    object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(UserConsent.class)) {
                ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insert(realm, (UserConsent) object, cache);
            } else if (clazz.equals(TriggeredGeofence.class)) {
                ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.insert(realm, (TriggeredGeofence) object, cache);
            } else if (clazz.equals(Setting.class)) {
                ai_cyrifen_sdk_data_models_SettingRealmProxy.insert(realm, (Setting) object, cache);
            } else if (clazz.equals(DatabaseGeofence.class)) {
                ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.insert(realm, (DatabaseGeofence) object, cache);
            } else if (clazz.equals(ConsentModel.class)) {
                ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insert(realm, (ConsentModel) object, cache);
            } else if (clazz.equals(ConsentManagerState.class)) {
                ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.insert(realm, (ConsentManagerState) object, cache);
            } else if (clazz.equals(CyrifenConfiguration.class)) {
                ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insert(realm, (CyrifenConfiguration) object, cache);
            } else if (clazz.equals(Settings.class)) {
                ai_cyrifen_sdk_core_SettingsRealmProxy.insert(realm, (Settings) object, cache);
            } else if (clazz.equals(CampaignInteraction.class)) {
                ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.insert(realm, (CampaignInteraction) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // The iterator has already moved past the first element, so the iterator overload
            // receives only the remaining ones; a one-element collection skips this block. The
            // class chain is repeated because the single-object and iterator inserts are separate
            // methods on each proxy.
            if (iterator.hasNext()) {
                if (clazz.equals(UserConsent.class)) {
                    ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(TriggeredGeofence.class)) {
                    ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Setting.class)) {
                    ai_cyrifen_sdk_data_models_SettingRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(DatabaseGeofence.class)) {
                    ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ConsentModel.class)) {
                    ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ConsentManagerState.class)) {
                    ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CyrifenConfiguration.class)) {
                    ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Settings.class)) {
                    ai_cyrifen_sdk_core_SettingsRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CampaignInteraction.class)) {
                    ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Single-object insert-or-update with the same routing as insert. It returns the long from the
     * proxy's insertOrUpdate, and whether a row is updated or added is decided there.
     */
    @Override
    public long insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        @SuppressWarnings("unchecked")
        Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ?
                obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(UserConsent.class)) {
            return ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insertOrUpdate(realm, (UserConsent) obj, cache);
        } else if (clazz.equals(TriggeredGeofence.class)) {
            return ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.insertOrUpdate(realm, (TriggeredGeofence) obj, cache);
        } else if (clazz.equals(Setting.class)) {
            return ai_cyrifen_sdk_data_models_SettingRealmProxy.insertOrUpdate(realm, (Setting) obj, cache);
        } else if (clazz.equals(DatabaseGeofence.class)) {
            return ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.insertOrUpdate(realm, (DatabaseGeofence) obj, cache);
        } else if (clazz.equals(ConsentModel.class)) {
            return ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insertOrUpdate(realm, (ConsentModel) obj, cache);
        } else if (clazz.equals(ConsentManagerState.class)) {
            return ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.insertOrUpdate(realm, (ConsentManagerState) obj, cache);
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            return ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insertOrUpdate(realm, (CyrifenConfiguration) obj, cache);
        } else if (clazz.equals(Settings.class)) {
            return ai_cyrifen_sdk_core_SettingsRealmProxy.insertOrUpdate(realm, (Settings) obj, cache);
        } else if (clazz.equals(CampaignInteraction.class)) {
            return ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.insertOrUpdate(realm, (CampaignInteraction) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Batch form of insertOrUpdate, laid out like the batch insert: an empty collection is a
     * no-op, the first element picks the proxy, and a cache sized to the collection is shared
     * between the first call and the iterator call for the rest.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            @SuppressWarnings("unchecked")
            Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ?
                    object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(UserConsent.class)) {
                ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insertOrUpdate(realm, (UserConsent) object, cache);
            } else if (clazz.equals(TriggeredGeofence.class)) {
                ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.insertOrUpdate(realm, (TriggeredGeofence) object, cache);
            } else if (clazz.equals(Setting.class)) {
                ai_cyrifen_sdk_data_models_SettingRealmProxy.insertOrUpdate(realm, (Setting) object, cache);
            } else if (clazz.equals(DatabaseGeofence.class)) {
                ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.insertOrUpdate(realm, (DatabaseGeofence) object, cache);
            } else if (clazz.equals(ConsentModel.class)) {
                ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insertOrUpdate(realm, (ConsentModel) object, cache);
            } else if (clazz.equals(ConsentManagerState.class)) {
                ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.insertOrUpdate(realm, (ConsentManagerState) object, cache);
            } else if (clazz.equals(CyrifenConfiguration.class)) {
                ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insertOrUpdate(realm, (CyrifenConfiguration) object, cache);
            } else if (clazz.equals(Settings.class)) {
                ai_cyrifen_sdk_core_SettingsRealmProxy.insertOrUpdate(realm, (Settings) object, cache);
            } else if (clazz.equals(CampaignInteraction.class)) {
                ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.insertOrUpdate(realm, (CampaignInteraction) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Reached only when the collection has at least two elements; the iterator is already
            // past the first one.
            if (iterator.hasNext()) {
                if (clazz.equals(UserConsent.class)) {
                    ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(TriggeredGeofence.class)) {
                    ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Setting.class)) {
                    ai_cyrifen_sdk_data_models_SettingRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(DatabaseGeofence.class)) {
                    ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ConsentModel.class)) {
                    ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ConsentManagerState.class)) {
                    ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CyrifenConfiguration.class)) {
                    ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Settings.class)) {
                    ai_cyrifen_sdk_core_SettingsRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CampaignInteraction.class)) {
                    ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates or updates an object of clazz from a JSONObject through the matching proxy. The
     * update flag is forwarded as given, and a JSONException is not caught here, so it reaches the
     * caller.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        if (clazz.equals(UserConsent.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_UserConsentRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(TriggeredGeofence.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Setting.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_SettingRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(DatabaseGeofence.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ConsentModel.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ConsentManagerState.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Settings.class)) {
            return clazz.cast(ai_cyrifen_sdk_core_SettingsRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CampaignInteraction.class)) {
            return clazz.cast(ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reads an object of clazz from the JsonReader through its proxy. The reader is handed over at
     * its current position, and any IOException propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(UserConsent.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_UserConsentRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(TriggeredGeofence.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Setting.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_SettingRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(DatabaseGeofence.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ConsentModel.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ConsentManagerState.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            return clazz.cast(ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Settings.class)) {
            return clazz.cast(ai_cyrifen_sdk_core_SettingsRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CampaignInteraction.class)) {
            return clazz.cast(ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Produces an unmanaged copy of a managed object. Unlike copyOrUpdate, this method takes the
     * superclass without an instanceof test, so realmObject is expected to be a proxy instance.
     * The proxy's copy starts at depth 0, is bounded by maxDepth and shares the caller's cache.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(UserConsent.class)) {
            return (E) clazz.cast(ai_cyrifen_sdk_data_models_UserConsentRealmProxy.createDetachedCopy((UserConsent) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(TriggeredGeofence.class)) {
            return (E) clazz.cast(ai_cyrifen_sdk_data_models_TriggeredGeofenceRealmProxy.createDetachedCopy((TriggeredGeofence) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Setting.class)) {
            return (E) clazz.cast(ai_cyrifen_sdk_data_models_SettingRealmProxy.createDetachedCopy((Setting) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(DatabaseGeofence.class)) {
            return (E) clazz.cast(ai_cyrifen_sdk_data_models_DatabaseGeofenceRealmProxy.createDetachedCopy((DatabaseGeofence) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ConsentModel.class)) {
            return (E) clazz.cast(ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.createDetachedCopy((ConsentModel) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ConsentManagerState.class)) {
            return (E) clazz.cast(ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy.createDetachedCopy((ConsentManagerState) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            return (E) clazz.cast(ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.createDetachedCopy((CyrifenConfiguration) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Settings.class)) {
            return (E) clazz.cast(ai_cyrifen_sdk_core_SettingsRealmProxy.createDetachedCopy((Settings) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CampaignInteraction.class)) {
            return (E) clazz.cast(ai_cyrifen_sdk_core_CampaignInteractionRealmProxy.createDetachedCopy((CampaignInteraction) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Each class in the module answers false, so none of them is embedded. A class outside the
     * module throws here, whereas hasPrimaryKeyImpl answers false for it.
     */
    @Override
    public boolean isEmbedded(Class<? extends RealmModel> clazz) {
        if (clazz.equals(UserConsent.class)) {
            return false;
        } else if (clazz.equals(TriggeredGeofence.class)) {
            return false;
        } else if (clazz.equals(Setting.class)) {
            return false;
        } else if (clazz.equals(DatabaseGeofence.class)) {
            return false;
        } else if (clazz.equals(ConsentModel.class)) {
            return false;
        } else if (clazz.equals(ConsentManagerState.class)) {
            return false;
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            return false;
        } else if (clazz.equals(Settings.class)) {
            return false;
        } else if (clazz.equals(CampaignInteraction.class)) {
            return false;
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Never returns normally. Because no class in the module is embedded, each known class throws
     * the not-embedded exception carrying its fully qualified name, and any other class throws the
     * missing-proxy exception.
     */
    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedSource, E managedTarget, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) managedTarget.getClass().getSuperclass();

        if (clazz.equals(UserConsent.class)) {
            throw getNotEmbeddedClassException("ai.cyrifen.sdk.data.models.UserConsent");
        } else if (clazz.equals(TriggeredGeofence.class)) {
            throw getNotEmbeddedClassException("ai.cyrifen.sdk.data.models.TriggeredGeofence");
        } else if (clazz.equals(Setting.class)) {
            throw getNotEmbeddedClassException("ai.cyrifen.sdk.data.models.Setting");
        } else if (clazz.equals(DatabaseGeofence.class)) {
            throw getNotEmbeddedClassException("ai.cyrifen.sdk.data.models.DatabaseGeofence");
        } else if (clazz.equals(ConsentModel.class)) {
            throw getNotEmbeddedClassException("ai.cyrifen.sdk.data.models.ConsentModel");
        } else if (clazz.equals(ConsentManagerState.class)) {
            throw getNotEmbeddedClassException("ai.cyrifen.sdk.data.models.ConsentManagerState");
        } else if (clazz.equals(CyrifenConfiguration.class)) {
            throw getNotEmbeddedClassException("ai.cyrifen.sdk.data.models.CyrifenConfiguration");
        } else if (clazz.equals(Settings.class)) {
            throw getNotEmbeddedClassException("ai.cyrifen.sdk.core.Settings");
        } else if (clazz.equals(CampaignInteraction.class)) {
            throw getNotEmbeddedClassException("ai.cyrifen.sdk.core.CampaignInteraction");
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The answer is a constant; it does not depend on any model class, realm or state held by this
     * mediator.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
