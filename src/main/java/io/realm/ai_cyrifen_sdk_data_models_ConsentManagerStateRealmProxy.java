/*
 * Maps the persisted ConsentManagerState model onto a database table row: the proxy subclass reads
 * and writes each field straight through a Row, and the static helpers build, copy, insert,
 * upsert, detach and JSON-import objects of this type. Column keys are resolved once per schema
 * into ConsentManagerStateColumnInfo and shared by every accessor and helper. A proxy can only be
 * constructed after BaseRealm.objectContext has been filled with realm, row, column info and
 * default-value flags, because the construction path reads that thread-local state. Linked
 * ConsentModel, UserConsent and configuration objects are handled by calling the matching static
 * helpers of their own proxy classes, passing along one identity cache so shared or cyclic
 * references resolve to a single row.
 */
package io.realm;

import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.ConsentModel;
import ai.cyrifen.sdk.data.models.UserConsent;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managed view of one ConsentManagerState row; every getter and setter goes to the database row
 * instead of Java fields, so values are only readable while the owning Realm is open and used on
 * its own thread.
 */
public class ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy extends ConsentManagerState
    implements RealmObjectProxy, ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface {

    /**
     * Holds the twelve column keys of the ConsentManagerState table; the keys are looked up by
     * property name from the live schema, so accessors never hard-code column positions.
     */
    static final class ConsentManagerStateColumnInfo extends ColumnInfo {
        /**
         * Each key below is opaque: it is only valid for the schema it was read from and is passed
         * unchanged to Row, Table and OsObjectBuilder calls.
         */
        long idColumnKey;
        long forceAskConsentsColumnKey;
        long startRequestedColumnKey;
        long adIdColumnKey;
        long adIdTrackingAllowedColumnKey;
        long consentModelsColumnKey;
        long shouldUploadUserConsentsColumnKey;
        long userConsentsColumnKey;
        long lastConsentRequestTimestampColumnKey;
        long configurationColumnKey;
        long appConsentsStringColumnKey;
        long consentFlowStateStringColumnKey;

        /**
         * Resolves every column key from the schema; the capacity of 12 passed to the base class
         * matches the twelve addColumnDetails calls and the twelve persisted properties declared
         * in createExpectedObjectSchemaInfo.
         */
        ConsentManagerStateColumnInfo(OsSchemaInfo schemaInfo) {
            super(12);
            // The schema is looked up by the internal class name, which must equal the name used
            // by createExpectedObjectSchemaInfo or the column lookups below would not find the
            // table.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("ConsentManagerState");
            // Each addColumnDetails call maps the Java field name to the internal column name;
            // both are identical here, and the returned key is kept in the matching field.
            this.idColumnKey = this.addColumnDetails("id", "id", objectSchemaInfo);
            this.forceAskConsentsColumnKey = this.addColumnDetails("forceAskConsents", "forceAskConsents", objectSchemaInfo);
            this.startRequestedColumnKey = this.addColumnDetails("startRequested", "startRequested", objectSchemaInfo);
            this.adIdColumnKey = this.addColumnDetails("adId", "adId", objectSchemaInfo);
            this.adIdTrackingAllowedColumnKey = this.addColumnDetails("adIdTrackingAllowed", "adIdTrackingAllowed", objectSchemaInfo);
            this.consentModelsColumnKey = this.addColumnDetails("consentModels", "consentModels", objectSchemaInfo);
            this.shouldUploadUserConsentsColumnKey = this.addColumnDetails("shouldUploadUserConsents", "shouldUploadUserConsents", objectSchemaInfo);
            this.userConsentsColumnKey = this.addColumnDetails("userConsents", "userConsents", objectSchemaInfo);
            this.lastConsentRequestTimestampColumnKey = this.addColumnDetails("lastConsentRequestTimestamp", "lastConsentRequestTimestamp", objectSchemaInfo);
            this.configurationColumnKey = this.addColumnDetails("configuration", "configuration", objectSchemaInfo);
            this.appConsentsStringColumnKey = this.addColumnDetails("appConsentsString", "appConsentsString", objectSchemaInfo);
            this.consentFlowStateStringColumnKey = this.addColumnDetails("consentFlowStateString", "consentFlowStateString", objectSchemaInfo);
        }

        /**
         * Copy constructor used by copy(boolean); the base class records the mutability flag and
         * the field-by-field copy fills in the keys.
         */
        ConsentManagerStateColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            // Without this copy the new instance would keep zero keys, because the base
            // constructor knows nothing about these subclass fields.
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new ConsentManagerStateColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final ConsentManagerStateColumnInfo src = (ConsentManagerStateColumnInfo) rawSrc;
            final ConsentManagerStateColumnInfo dst = (ConsentManagerStateColumnInfo) rawDst;
            dst.idColumnKey = src.idColumnKey;
            dst.forceAskConsentsColumnKey = src.forceAskConsentsColumnKey;
            dst.startRequestedColumnKey = src.startRequestedColumnKey;
            dst.adIdColumnKey = src.adIdColumnKey;
            dst.adIdTrackingAllowedColumnKey = src.adIdTrackingAllowedColumnKey;
            dst.consentModelsColumnKey = src.consentModelsColumnKey;
            dst.shouldUploadUserConsentsColumnKey = src.shouldUploadUserConsentsColumnKey;
            dst.userConsentsColumnKey = src.userConsentsColumnKey;
            dst.lastConsentRequestTimestampColumnKey = src.lastConsentRequestTimestampColumnKey;
            dst.configurationColumnKey = src.configurationColumnKey;
            dst.appConsentsStringColumnKey = src.appConsentsStringColumnKey;
            dst.consentFlowStateStringColumnKey = src.consentFlowStateStringColumnKey;
        }
    }

    /**
     * Column keys for this proxy's table, taken from the object context when the proxy is set up;
     * every accessor indexes the row through these.
     */
    private ConsentManagerStateColumnInfo columnInfo;
    /**
     * Binds this proxy to its Realm, its row, the default-value flag and the list of excluded
     * fields; it stays null until realm$injectObjectContext runs.
     */
    private ProxyState<ConsentManagerState> proxyState;
    /**
     * Lazily created live list wrappers, cached so repeated getter calls return the same RealmList
     * instance for the same row.
     */
    private RealmList<ConsentModel> consentModelsList;
    private RealmList<UserConsent> userConsentsList;

    /**
     * The body assumes proxyState is already set; each place in this class that constructs a proxy
     * first fills BaseRealm.objectContext so realm$injectObjectContext can build it, and marking
     * construction finished ends the window in which setters only write default values.
     */
    ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Reads the thread-local object context once and copies realm, row, column info, default-value
     * flag and excluded field names into a fresh ProxyState.
     */
    @Override
    public void realm$injectObjectContext() {
        // Returning early makes the call idempotent, so a second invocation cannot replace the
        // state of an already bound proxy.
        if (this.proxyState != null) {
            return;
        }

        // The context is thread-local, so the caller must set it on the same thread that
        // constructs the proxy and clear it afterwards.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (ConsentManagerStateColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<ConsentManagerState>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // Whether setters called during construction may write field defaults into the row;
        // newProxyInstance and the update lookups pass false, object creation through
        // createObjectInternal passes true.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        // Field names listed here are skipped by the link and list setters during construction, so
        // values supplied later by the caller are not first overwritten by model defaults.
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * The column stores a 64-bit integer; the cast narrows it back to the int type of the model
     * field.
     */
    @Override
    public int realmGet$id() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.idColumnKey);
    }

    /**
     * The primary key is fixed once the row exists, so the only accepted call is the one made
     * while the object is still being constructed.
     */
    @Override
    public void realmSet$id(int value) {
        // During construction the row was already created with its key, so the value is ignored
        // rather than written again.
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            return;
        }
        // checkIfValid runs before the exception so a closed Realm or wrong-thread access reports
        // that error first.
        proxyState.getRealm$realm().checkIfValid();

        throw new RealmException("Primary key field 'id' cannot be changed after object was created.");
    }

    /**
     * Reads the boolean column directly from the row; the column is required, so there is no null
     * case.
     */
    @Override
    public boolean realmGet$forceAskConsents() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.forceAskConsentsColumnKey);
    }

    /**
     * Two modes: during construction the value is a model default and is written only when
     * defaults are accepted; afterwards it is a normal checked write to the row.
     */
    @Override
    public void realmSet$forceAskConsents(boolean value) {
        if (proxyState.isUnderConstruction()) {
            // With defaults refused, as for proxies wrapping existing rows, a field initializer
            // must not overwrite the stored value, so the call does nothing.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // The write goes through the table with the trailing default flag set, marking it as a
            // default value rather than an ordinary change.
            row.getTable().setBoolean(columnInfo.forceAskConsentsColumnKey, row.getObjectKey(), value, true);
            return;
        }
        // After construction every write first checks that the Realm is open and used on its own
        // thread.
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.forceAskConsentsColumnKey, value);
    }

    /**
     * Same pattern as forceAskConsents for the startRequested column.
     */
    @Override
    public boolean realmGet$startRequested() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.startRequestedColumnKey);
    }

    /**
     * Same two-mode write as realmSet$forceAskConsents, applied to the startRequested column.
     */
    @Override
    public void realmSet$startRequested(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.startRequestedColumnKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.startRequestedColumnKey, value);
    }

    /**
     * adId is the only nullable scalar column, so this getter may return null.
     */
    @Override
    public String realmGet$adId() {
        proxyState.getRealm$realm().checkIfValid();
        return (String) proxyState.getRow$realm().getString(columnInfo.adIdColumnKey);
    }

    /**
     * Nullable string setter: null clears the column with setNull, anything else is stored as a
     * string, in both the construction and the normal path.
     */
    @Override
    public void realmSet$adId(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // A null default is written with setNull because setString is not used for null values
            // here.
            if (value == null) {
                row.getTable().setNull(columnInfo.adIdColumnKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.adIdColumnKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        // Outside construction the same null check maps null to setNull on the row.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.adIdColumnKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.adIdColumnKey, value);
    }

    /**
     * Same read pattern as the other boolean columns.
     */
    @Override
    public boolean realmGet$adIdTrackingAllowed() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.adIdTrackingAllowedColumnKey);
    }

    /**
     * Same two-mode write as the other boolean setters, for the adIdTrackingAllowed column.
     */
    @Override
    public void realmSet$adIdTrackingAllowed(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.adIdTrackingAllowedColumnKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.adIdTrackingAllowedColumnKey, value);
    }

    /**
     * Returns a live list backed by the row's link list; changes to the returned list change the
     * stored links.
     */
    @Override
    public RealmList<ConsentModel> realmGet$consentModels() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (consentModelsList != null) {
            return consentModelsList;
        } else {
            // The wrapper is built over the native list for this row and column and then cached
            // for later calls.
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.consentModelsColumnKey);
            consentModelsList = new RealmList<ConsentModel>(ConsentModel.class, osList, proxyState.getRealm$realm());
            return consentModelsList;
        }
    }

    /**
     * Replaces the stored consentModels links with the objects in value; a null value empties the
     * stored list.
     */
    @Override
    public void realmSet$consentModels(RealmList<ConsentModel> value) {
        // Unlike the scalar setters, the construction branch has no final return, so after
        // preparing value it falls through to the write below.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // An excluded field is filled by the caller after construction, so the default list is
            // dropped here.
            if (proxyState.getExcludeFields$realm().contains("consentModels")) {
                return;
            }
            // An unmanaged list cannot be linked directly, so its elements are copied into the
            // Realm with copyToRealmOrUpdate; null elements and elements already managed are kept
            // as they are.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<ConsentModel> original = value;
                // A new list is built so the caller's original list is left unchanged.
                value = new RealmList<ConsentModel>();
                for (ConsentModel item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealmOrUpdate(item));
                    }
                }
            }
        }

        // Reached both after construction and for a construction-time default that was not skipped
        // above.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.consentModelsColumnKey);
        // When lengths match, each slot is overwritten in place; for example stored size 3 and
        // value size 3 gives three setRow calls and no removal.
        if (value != null && value.size() == osList.size()) {
            // For lists of equal lengths, set each element directly
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                ConsentModel linkedObject = value.get(i);
                // checkValidObject rejects an element that is not a usable managed object before
                // it is cast to RealmObjectProxy to read its row key.
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy)linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // When lengths differ, for example stored size 3 and value size 2, the list is cleared
            // and the two keys are appended in order.
            osList.removeAll();
            // A null value leaves the list cleared and adds nothing.
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                ConsentModel linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy)linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    /**
     * Same read pattern as the other boolean columns.
     */
    @Override
    public boolean realmGet$shouldUploadUserConsents() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.shouldUploadUserConsentsColumnKey);
    }

    /**
     * Same two-mode write as the other boolean setters, for shouldUploadUserConsents.
     */
    @Override
    public void realmSet$shouldUploadUserConsents(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.shouldUploadUserConsentsColumnKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.shouldUploadUserConsentsColumnKey, value);
    }

    /**
     * Same lazy, cached live-list behaviour as realmGet$consentModels, for the userConsents link
     * list.
     */
    @Override
    public RealmList<UserConsent> realmGet$userConsents() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (userConsentsList != null) {
            return userConsentsList;
        } else {
            // Builds the wrapper over the native link list of this row and caches it.
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.userConsentsColumnKey);
            userConsentsList = new RealmList<UserConsent>(UserConsent.class, osList, proxyState.getRealm$realm());
            return userConsentsList;
        }
    }

    /**
     * Same replacement logic as realmSet$consentModels: excluded during construction when named,
     * unmanaged elements copied in, equal lengths overwritten in place, otherwise cleared and
     * rebuilt.
     */
    @Override
    public void realmSet$userConsents(RealmList<UserConsent> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("userConsents")) {
                return;
            }
            // Unmanaged lists are rebuilt with managed copies so every element has a row key to
            // link to.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<UserConsent> original = value;
                value = new RealmList<UserConsent>();
                for (UserConsent item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealmOrUpdate(item));
                    }
                }
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.userConsentsColumnKey);
        // Equal lengths avoid removing and re-adding rows; each index keeps its position.
        if (value != null && value.size() == osList.size()) {
            // For lists of equal lengths, set each element directly
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                UserConsent linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy)linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // Different lengths or a null value clear the stored list first.
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                UserConsent linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy)linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    /**
     * Reads the 64-bit integer column; the cast to long matches the stored width, so no narrowing
     * happens.
     */
    @Override
    public long realmGet$lastConsentRequestTimestamp() {
        proxyState.getRealm$realm().checkIfValid();
        return (long) proxyState.getRow$realm().getLong(columnInfo.lastConsentRequestTimestampColumnKey);
    }

    /**
     * Same two-mode write pattern, using setLong for the timestamp column.
     */
    @Override
    public void realmSet$lastConsentRequestTimestamp(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.lastConsentRequestTimestampColumnKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.lastConsentRequestTimestampColumnKey, value);
    }

    /**
     * Follows the single object link; returns null when the link is empty and otherwise a managed
     * object for the linked row.
     */
    @Override
    public CyrifenConfiguration realmGet$configuration() {
        proxyState.getRealm$realm().checkIfValid();
        // An empty link is reported as null instead of asking the Realm for a missing row.
        if (proxyState.getRow$realm().isNullLink(columnInfo.configurationColumnKey)) {
            return null;
        }
        // The linked object is fetched by its row key with defaults refused and no excluded
        // fields, so its stored values are kept.
        return proxyState.getRealm$realm().get(CyrifenConfiguration.class, proxyState.getRow$realm().getLink(columnInfo.configurationColumnKey), false, Collections.<String>emptyList());
    }

    /**
     * Sets or clears the configuration link; the target must end up as a managed object of the
     * same Realm.
     */
    @Override
    public void realmSet$configuration(CyrifenConfiguration value) {
        // The Realm is cast before the mode check because the construction path may need
        // copyToRealmOrUpdate, which lives on Realm.
        Realm realm = (Realm) proxyState.getRealm$realm();

        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // When configuration is excluded, the construction-time default is dropped and the
            // caller sets the link later.
            if (!proxyState.getExcludeFields$realm().contains("configuration")) {
                // An unmanaged default is first copied into the Realm so it has a row key to link
                // to.
                if (value != null && !RealmObject.isManaged(value)) {
                    value = realm.copyToRealmOrUpdate(value);
                }
                final Row row = proxyState.getRow$realm();
                // A null default clears the link on the row.
                if (value == null) {
                    row.nullifyLink(columnInfo.configurationColumnKey);
                } else {
                    // The linked object is checked before its row key is read through the proxy
                    // cast.
                    proxyState.checkValidObject(value);
                    // The trailing flag marks this link write as a default value, matching the
                    // scalar construction writes.
                    row.getTable().setLink(columnInfo.configurationColumnKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
                }
            }
            return;
        }

        // Outside construction the Realm must be open and on its own thread; unmanaged values are
        // not copied in on this path.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.configurationColumnKey);
            return;
        }
        // Passing an unmanaged or foreign object is rejected here before the cast to
        // RealmObjectProxy.
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.configurationColumnKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    /**
     * Required string column; the value read from a valid row is a string, not null.
     */
    @Override
    public String realmGet$appConsentsString() {
        proxyState.getRealm$realm().checkIfValid();
        return (String) proxyState.getRow$realm().getString(columnInfo.appConsentsStringColumnKey);
    }

    /**
     * The column is required, so null is refused with IllegalArgumentException in both modes
     * instead of being stored.
     */
    @Override
    public void realmSet$appConsentsString(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value != null) {
                row.getTable().setString(columnInfo.appConsentsStringColumnKey, row.getObjectKey(), value, true);
                return;
            } else {
                // Even a null default during construction throws, so a model default of null for
                // this field makes construction fail.
                throw new IllegalArgumentException("Trying to set non-nullable field 'appConsentsString' to null.");
            }
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value != null) {
            proxyState.getRow$realm().setString(columnInfo.appConsentsStringColumnKey, value);
        } else {
            throw new IllegalArgumentException("Trying to set non-nullable field 'appConsentsString' to null.");
        }
    }

    /**
     * Required string column read directly from the row.
     */
    @Override
    public String realmGet$consentFlowStateString() {
        proxyState.getRealm$realm().checkIfValid();
        return (String) proxyState.getRow$realm().getString(columnInfo.consentFlowStateStringColumnKey);
    }

    /**
     * Same non-null rule as realmSet$appConsentsString, for the consentFlowStateString column.
     */
    @Override
    public void realmSet$consentFlowStateString(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value != null) {
                row.getTable().setString(columnInfo.consentFlowStateStringColumnKey, row.getObjectKey(), value, true);
                return;
            } else {
                // A null default during construction also throws here.
                throw new IllegalArgumentException("Trying to set non-nullable field 'consentFlowStateString' to null.");
            }
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value != null) {
            proxyState.getRow$realm().setString(columnInfo.consentFlowStateStringColumnKey, value);
        } else {
            throw new IllegalArgumentException("Trying to set non-nullable field 'consentFlowStateString' to null.");
        }
    }

    /**
     * Exposes the binding so other helpers can reach this object's Realm and row key.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Combines the Realm file path, table name and row key with the usual 17 and 31 factors, so
     * proxies for the same row in the same file hash alike.
     */
    @Override
    public int hashCode() {
        // Only identity values are hashed; field contents are not, so changing a field does not
        // change the hash.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The 64-bit key is folded to 32 bits by XOR of its halves; for key 5 the high half is 0
        // and the term is 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only when they point at the same row of the same table in the same
     * Realm file at the same version and frozen state; field values are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An unmanaged ConsentManagerState or any other class is never equal to a proxy, because
        // the runtime classes must match.
        if (o == null || getClass() != o.getClass()) return false;
        ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy aConsentManagerState = (ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy)o;

        BaseRealm realm = proxyState.getRealm$realm();
        BaseRealm otherRealm = aConsentManagerState.proxyState.getRealm$realm();
        String path = realm.getPath();
        String otherPath = otherRealm.getPath();
        // Paths are compared null-safely; two null paths count as the same.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        // A frozen proxy and a live proxy for the same row are kept unequal.
        if (realm.isFrozen() != otherRealm.isFrozen()) return false;
        // Proxies read at different Realm versions are also unequal, even for the same row.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aConsentManagerState.proxyState.getRow$realm().getTable().getName();
        // Table names are compared null-safely in the same way as the paths.
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Finally the row keys must match.
        if (proxyState.getRow$realm().getObjectKey() != aConsentManagerState.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }

    /**
     * Describes the table this proxy expects: twelve persisted properties and no computed ones,
     * with id as the primary key.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The arguments give the class name, a non-embedded table, 12 persisted properties and 0
        // computed properties.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("", "ConsentManagerState", false, 12, 0);
        // The flags after the type are primary key, indexed and required; id is a required integer
        // primary key.
        builder.addPersistedProperty("", "id", RealmFieldType.INTEGER, true, false, true);
        builder.addPersistedProperty("", "forceAskConsents", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("", "startRequested", RealmFieldType.BOOLEAN, false, false, true);
        // adId is the only scalar marked not required, which is why its setters and insert paths
        // handle null.
        builder.addPersistedProperty("", "adId", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("", "adIdTrackingAllowed", RealmFieldType.BOOLEAN, false, false, true);
        // List links name the target class; the element type must match the ConsentModel table.
        builder.addPersistedLinkProperty("", "consentModels", RealmFieldType.LIST, "ConsentModel");
        builder.addPersistedProperty("", "shouldUploadUserConsents", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedLinkProperty("", "userConsents", RealmFieldType.LIST, "UserConsent");
        builder.addPersistedProperty("", "lastConsentRequestTimestamp", RealmFieldType.INTEGER, false, false, true);
        // A single object link to the configuration table; links are nullable, matching the null
        // handling in its getter and setter.
        builder.addPersistedLinkProperty("", "configuration", RealmFieldType.OBJECT, "CyrifenConfiguration");
        // Both string columns below are required, matching the null checks that throw in their
        // setters.
        builder.addPersistedProperty("", "appConsentsString", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty("", "consentFlowStateString", RealmFieldType.STRING, false, false, true);
        return builder.build();
    }

    /**
     * Built once when the class loads and shared by every caller of getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Resolves column keys against the given live schema; each schema gets its own key set.
     */
    public static ConsentManagerStateColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ConsentManagerStateColumnInfo(schemaInfo);
    }

    /**
     * Creates or, when update is true, finds by primary key and updates a managed object from a
     * JSONObject, applying only the keys present in the JSON.
     */
    public static ConsentManagerState createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Names of link fields present in the JSON; they are excluded from construction-time
        // defaults so the values set further down are the only ones written.
        final List<String> excludeFields = new ArrayList<String>(3);
        ConsentManagerState obj = null;
        // With update true the existing row is looked up by id; a missing row falls through to
        // creation below.
        if (update) {
            Table table = realm.getTable(ConsentManagerState.class);
            long pkColumnKey = ((ConsentManagerStateColumnInfo) realm.getSchema().getColumnInfo(ConsentManagerState.class)).idColumnKey;
            long rowIndex = Table.NO_MATCH;
            // org.json's isNull is also true for a missing key, so JSON without id skips the
            // lookup and later fails the has check.
            if (!json.isNull("id")) {
                rowIndex = table.findFirstLong(pkColumnKey, json.getLong("id"));
            }
            if (rowIndex != Table.NO_MATCH) {
                // The proxy for an existing row is built with defaults refused, so stored values
                // survive construction.
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // The table row for the found key is bound with no excluded fields.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(ConsentManagerState.class), false, Collections.<String> emptyList());
                    obj = new ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy();
                } finally {
                    // Clearing in finally keeps the thread-local context from leaking into a later
                    // construction if the proxy constructor throws.
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no row matched; a new row is created with defaults
        // accepted.
        if (obj == null) {
            // Each link field present in the JSON is excluded from defaults here, because it is
            // assigned from the JSON later in this method.
            if (json.has("consentModels")) {
                excludeFields.add("consentModels");
            }
            if (json.has("userConsents")) {
                excludeFields.add("userConsents");
            }
            if (json.has("configuration")) {
                excludeFields.add("configuration");
            }
            // The primary key is mandatory for creation; a JSON object without an id key throws
            // instead of creating a row.
            if (!json.has("id")) {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
            }
            // A JSON null id creates the object with a null primary key value passed to
            // createObjectInternal.
            if (json.isNull("id")) {
                obj = (ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy) realm.createObjectInternal(ConsentManagerState.class, null, true, excludeFields);
            } else {
                // Otherwise the id is read as an int, matching the int type of the model field.
                obj = (ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy) realm.createObjectInternal(ConsentManagerState.class, json.getInt("id"), true, excludeFields);
            }
        }
        // Required booleans accept only non-null JSON values; an explicit null throws, while a
        // missing key leaves the current value untouched.
        if (json.has("forceAskConsents")) {
            if (json.isNull("forceAskConsents")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'forceAskConsents' to null.");
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$forceAskConsents((boolean) json.getBoolean("forceAskConsents"));
            }
        }
        if (json.has("startRequested")) {
            if (json.isNull("startRequested")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'startRequested' to null.");
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$startRequested((boolean) json.getBoolean("startRequested"));
            }
        }
        // adId is nullable, so an explicit JSON null clears it instead of throwing.
        if (json.has("adId")) {
            if (json.isNull("adId")) {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$adId(null);
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$adId((String) json.getString("adId"));
            }
        }
        if (json.has("adIdTrackingAllowed")) {
            if (json.isNull("adIdTrackingAllowed")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'adIdTrackingAllowed' to null.");
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$adIdTrackingAllowed((boolean) json.getBoolean("adIdTrackingAllowed"));
            }
        }
        // An explicit null clears the list through the setter; an array replaces the contents
        // after clearing.
        if (json.has("consentModels")) {
            if (json.isNull("consentModels")) {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$consentModels(null);
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmGet$consentModels().clear();
                // Each array element must be a JSON object; it is created or updated through the
                // ConsentModel proxy with the same update flag and appended in array order.
                JSONArray array = json.getJSONArray("consentModels");
                for (int i = 0; i < array.length(); i++) {
                    // Nested elements are resolved through their own primary key handling, so with
                    // update true an element whose key already exists updates that row.
                    ConsentModel item = ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmGet$consentModels().add(item);
                }
            }
        }
        if (json.has("shouldUploadUserConsents")) {
            if (json.isNull("shouldUploadUserConsents")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'shouldUploadUserConsents' to null.");
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$shouldUploadUserConsents((boolean) json.getBoolean("shouldUploadUserConsents"));
            }
        }
        // Same rules as consentModels, for the userConsents list and the UserConsent proxy.
        if (json.has("userConsents")) {
            if (json.isNull("userConsents")) {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$userConsents(null);
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmGet$userConsents().clear();
                // An empty array leaves the cleared list empty.
                JSONArray array = json.getJSONArray("userConsents");
                for (int i = 0; i < array.length(); i++) {
                    UserConsent item = ai_cyrifen_sdk_data_models_UserConsentRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmGet$userConsents().add(item);
                }
            }
        }
        // Required long column: explicit null throws, a number is written as a long.
        if (json.has("lastConsentRequestTimestamp")) {
            if (json.isNull("lastConsentRequestTimestamp")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'lastConsentRequestTimestamp' to null.");
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$lastConsentRequestTimestamp((long) json.getLong("lastConsentRequestTimestamp"));
            }
        }
        // A nested JSON object is imported through the configuration proxy with the same update
        // flag and then linked; JSON null clears the link.
        if (json.has("configuration")) {
            if (json.isNull("configuration")) {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$configuration(null);
            } else {
                CyrifenConfiguration configurationObj = ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("configuration"), update);
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$configuration(configurationObj);
            }
        }
        // An explicit JSON null reaches the setter, which throws because the column is required.
        if (json.has("appConsentsString")) {
            if (json.isNull("appConsentsString")) {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$appConsentsString(null);
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$appConsentsString((String) json.getString("appConsentsString"));
            }
        }
        // Same rule as appConsentsString: null is passed on and rejected by the setter.
        if (json.has("consentFlowStateString")) {
            if (json.isNull("consentFlowStateString")) {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$consentFlowStateString(null);
            } else {
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$consentFlowStateString((String) json.getString("consentFlowStateString"));
            }
        }
        // Returns a managed object; keys absent from the JSON keep their existing or default
        // values.
        return obj;
    }

    /**
     * Reads one JSON object from a stream into an unmanaged ConsentManagerState and then stores it
     * with copyToRealmOrUpdate, so an existing row with the same id is updated.
     */
    @SuppressWarnings("cast")
    public static ConsentManagerState createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Values are collected on a plain model object first because the primary key may appear
        // anywhere in the stream, after other fields.
        ConsentManagerState obj = new ConsentManagerState();
        boolean jsonHasPrimaryKey = false;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // A null id is consumed with skipValue before throwing, so the reader is
                // positioned after the value when the exception leaves.
                if (reader.peek() != JsonToken.NULL) {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$id((int) reader.nextInt());
                    jsonHasPrimaryKey = true;
                } else {
                    // Skipping before throwing keeps the reader consistent for a caller that
                    // catches the exception.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'id' to null.");
                }
            } else if (name.equals("forceAskConsents")) {
                // Required booleans in the stream follow the same rule: a value is set, null
                // throws after being skipped.
                if (reader.peek() != JsonToken.NULL) {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$forceAskConsents((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'forceAskConsents' to null.");
                }
            } else if (name.equals("startRequested")) {
                if (reader.peek() != JsonToken.NULL) {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$startRequested((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'startRequested' to null.");
                }
            } else if (name.equals("adId")) {
                // Nullable adId: a null token is consumed and stored as null.
                if (reader.peek() != JsonToken.NULL) {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$adId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$adId(null);
                }
            } else if (name.equals("adIdTrackingAllowed")) {
                if (reader.peek() != JsonToken.NULL) {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$adIdTrackingAllowed((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'adIdTrackingAllowed' to null.");
                }
            } else if (name.equals("consentModels")) {
                // A null array token clears the list; otherwise a new empty list is set and filled
                // in stream order.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$consentModels(null);
                } else {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$consentModels(new RealmList<ConsentModel>());
                    // beginArray and endArray bracket the element loop; each element is read by
                    // the ConsentModel proxy from the same reader.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // The nested helper consumes exactly one element object, which keeps the
                        // reader aligned for the next hasNext check.
                        ConsentModel item = ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.createUsingJsonStream(realm, reader);
                        ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmGet$consentModels().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("shouldUploadUserConsents")) {
                if (reader.peek() != JsonToken.NULL) {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$shouldUploadUserConsents((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'shouldUploadUserConsents' to null.");
                }
            } else if (name.equals("userConsents")) {
                // Same stream handling as consentModels, for the userConsents array.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$userConsents(null);
                } else {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$userConsents(new RealmList<UserConsent>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each element is read from the same reader by the UserConsent proxy.
                        UserConsent item = ai_cyrifen_sdk_data_models_UserConsentRealmProxy.createUsingJsonStream(realm, reader);
                        ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmGet$userConsents().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("lastConsentRequestTimestamp")) {
                // The timestamp is read with nextLong, matching the 64-bit column.
                if (reader.peek() != JsonToken.NULL) {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$lastConsentRequestTimestamp((long) reader.nextLong());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'lastConsentRequestTimestamp' to null.");
                }
            } else if (name.equals("configuration")) {
                // A null token clears the link; an object token is read by the configuration proxy
                // and linked.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$configuration(null);
                } else {
                    CyrifenConfiguration configurationObj = ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.createUsingJsonStream(realm, reader);
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$configuration(configurationObj);
                }
            } else if (name.equals("appConsentsString")) {
                // A non-null string is set; a null token is passed to the setter of the plain
                // model object.
                if (reader.peek() != JsonToken.NULL) {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$appConsentsString((String) reader.nextString());
                } else {
                    reader.skipValue();
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$appConsentsString(null);
                }
            } else if (name.equals("consentFlowStateString")) {
                if (reader.peek() != JsonToken.NULL) {
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$consentFlowStateString((String) reader.nextString());
                } else {
                    reader.skipValue();
                    ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) obj).realmSet$consentFlowStateString(null);
                }
            } else {
                // Unknown names are skipped with their whole value, so extra JSON keys do not fail
                // the import.
                reader.skipValue();
            }
        }
        reader.endObject();
        // The key check happens after the whole object is consumed, so a stream without id is
        // fully read before the exception.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
        }
        // The unmanaged object, with its gathered lists and link, is copied in as a whole,
        // inserting or updating by id.
        return realm.copyToRealmOrUpdate(obj);
    }

    /**
     * Wraps an existing row in a new proxy; the context is filled only for the duration of the
     * constructor call.
     */
    static ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Default values are not accepted for the new proxy
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // Defaults are refused so the model's field initializers cannot overwrite values already
        // in the row.
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(ConsentManagerState.class), false, Collections.<String>emptyList());
        ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy obj = new ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy();
        // The context is cleared right after construction so a later proxy on this thread does not
        // pick up this row.
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed object for the given one: the same object when it already belongs to this
     * Realm file, a cached result, an updated existing row, or a fresh copy.
     */
    public static ConsentManagerState copyOrUpdate(Realm realm, ConsentManagerStateColumnInfo columnInfo, ConsentManagerState object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Frozen objects and objects without a Realm fall past this block and are always copied.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null) {
            final BaseRealm otherRealm = ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
            // A live object from a Realm on another thread is refused instead of being copied.
            if (otherRealm.threadId != realm.threadId) {
                throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
            }
            // An object already managed by a Realm with the same path is returned unchanged.
            if (otherRealm.getPath().equals(realm.getPath())) {
                return object;
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps source objects to their managed results within one copy operation, so an
        // object reached twice, or through a cycle, maps to one row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (ConsentManagerState) cachedRealmObject;
        }
        ConsentManagerState realmObject = null;
        boolean canUpdate = update;
        // With update true the row is looked up by the source's id; no match switches to plain
        // copying.
        if (canUpdate) {
            Table table = realm.getTable(ConsentManagerState.class);
            long rowIndex = table.findFirstLong(columnInfo.idColumnKey, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id());
            if (rowIndex == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    // The proxy for the found row is built with defaults refused so its stored
                    // values stay intact until update rewrites them.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy();
                    // The result is cached before update runs, so links that lead back to this
                    // object resolve to this proxy instead of recursing.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Existing rows are rewritten by update; otherwise copy creates a new row with the
        // source's id.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row from the source object: scalar columns go through OsObjectBuilder in one
     * step, then lists and the configuration link are filled on the new proxy.
     */
    public static ConsentManagerState copy(Realm realm, ConsentManagerStateColumnInfo columnInfo, ConsentManagerState newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A source already copied in this operation returns its earlier copy, so shared references
        // keep a single row.
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (ConsentManagerState) cachedRealmObject;
        }

        // Values are read through the proxy interface so the same code works for plain and managed
        // source objects.
        ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface realmObjectSource = (ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) newObject;

        Table table = realm.getTable(ConsentManagerState.class);
        // The import flags are passed to the builder, which applies them when writing the
        // collected values.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Plain fields first, object references are set once the row exists
        builder.addInteger(columnInfo.idColumnKey, realmObjectSource.realmGet$id());
        // Scalars, including the nullable adId, are collected first; createNewObject writes them
        // and the primary key as one new row.
        builder.addBoolean(columnInfo.forceAskConsentsColumnKey, realmObjectSource.realmGet$forceAskConsents());
        builder.addBoolean(columnInfo.startRequestedColumnKey, realmObjectSource.realmGet$startRequested());
        builder.addString(columnInfo.adIdColumnKey, realmObjectSource.realmGet$adId());
        builder.addBoolean(columnInfo.adIdTrackingAllowedColumnKey, realmObjectSource.realmGet$adIdTrackingAllowed());
        builder.addBoolean(columnInfo.shouldUploadUserConsentsColumnKey, realmObjectSource.realmGet$shouldUploadUserConsents());
        builder.addInteger(columnInfo.lastConsentRequestTimestampColumnKey, realmObjectSource.realmGet$lastConsentRequestTimestamp());
        builder.addString(columnInfo.appConsentsStringColumnKey, realmObjectSource.realmGet$appConsentsString());
        builder.addString(columnInfo.consentFlowStateStringColumnKey, realmObjectSource.realmGet$consentFlowStateString());

        // newProxyInstance wraps the new row with defaults refused, so no field initializer runs
        // against it.
        ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxy realmObjectCopy = newProxyInstance(realm, builder.createNewObject());
        // Caching the copy before the links are copied lets a nested object that refers back to
        // this one link to this row.
        cache.put(newObject, realmObjectCopy);

        // A null source list leaves the new row's list as created; a non-null one is copied
        // element by element in order.
        RealmList<ConsentModel> consentModelsList = realmObjectSource.realmGet$consentModels();
        if (consentModelsList != null) {
            RealmList<ConsentModel> consentModelsRealmList = realmObjectCopy.realmGet$consentModels();
            // The new row's list is cleared before filling, so the result holds exactly the source
            // elements.
            consentModelsRealmList.clear();
            for (int i = 0; i < consentModelsList.size(); i++) {
                ConsentModel consentModelsItem = consentModelsList.get(i);
                // Elements already copied in this operation are reused from the cache.
                ConsentModel cacheconsentModels = (ConsentModel) cache.get(consentModelsItem);
                if (cacheconsentModels != null) {
                    consentModelsRealmList.add(cacheconsentModels);
                } else {
                    // Other elements go through the ConsentModel proxy's copyOrUpdate with the
                    // same update flag and cache.
                    consentModelsRealmList.add(ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.copyOrUpdate(realm, (io.realm.ConsentModelColumnInfo) realm.getSchema().getColumnInfo(ConsentModel.class), consentModelsItem, update, cache, flags));
                }
            }
        }

        // Same element-by-element copy for userConsents, reusing cached copies where present.
        RealmList<UserConsent> userConsentsList = realmObjectSource.realmGet$userConsents();
        if (userConsentsList != null) {
            RealmList<UserConsent> userConsentsRealmList = realmObjectCopy.realmGet$userConsents();
            userConsentsRealmList.clear();
            for (int i = 0; i < userConsentsList.size(); i++) {
                UserConsent userConsentsItem = userConsentsList.get(i);
                UserConsent cacheuserConsents = (UserConsent) cache.get(userConsentsItem);
                if (cacheuserConsents != null) {
                    userConsentsRealmList.add(cacheuserConsents);
                } else {
                    // Uncached UserConsent elements are copied or updated by their own proxy with
                    // the shared cache.
                    userConsentsRealmList.add(ai_cyrifen_sdk_data_models_UserConsentRealmProxy.copyOrUpdate(realm, (io.realm.UserConsentColumnInfo) realm.getSchema().getColumnInfo(UserConsent.class), userConsentsItem, update, cache, flags));
                }
            }
        }

        // A null source link clears the link on the new row; otherwise the cached or newly copied
        // configuration object is linked.
        CyrifenConfiguration configurationObj = realmObjectSource.realmGet$configuration();
        if (configurationObj == null) {
            realmObjectCopy.realmSet$configuration(null);
        } else {
            CyrifenConfiguration cacheconfiguration = (CyrifenConfiguration) cache.get(configurationObj);
            if (cacheconfiguration != null) {
                realmObjectCopy.realmSet$configuration(cacheconfiguration);
            } else {
                // The nested copyOrUpdate returns a managed object of this Realm, which the link
                // setter requires.
                realmObjectCopy.realmSet$configuration(ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.copyOrUpdate(realm, (io.realm.CyrifenConfigurationColumnInfo) realm.getSchema().getColumnInfo(CyrifenConfiguration.class), configurationObj, update, cache, flags));
            }
        }

        // Returns the managed copy whose lists and link now match the source.
        return realmObjectCopy;
    }

    /**
     * Writes one object straight into the table without building proxies and returns its row key;
     * a source already managed by this Realm file just returns its existing key.
     */
    public static long insert(Realm realm, ConsentManagerState object, Map<RealmModel,Long> cache) {
        // For a live object of the same file nothing is written and its current row key is
        // returned.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(ConsentManagerState.class);
        long tableNativePtr = table.getNativePtr();
        ConsentManagerStateColumnInfo columnInfo = (ConsentManagerStateColumnInfo) realm.getSchema().getColumnInfo(ConsentManagerState.class);
        long pkColumnKey = columnInfo.idColumnKey;
        // The boxed key is kept only for the duplicate-key error message.
        Integer primaryKeyValue = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id();
        // A row with the same id means this is not a fresh insert.
        long rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id());
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id());
        } else {
            // An id that is already present raises a duplicate-primary-key error instead of
            // overwriting the row.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // The key is cached before links are written so a cycle back to this object reuses the row
        // just created.
        cache.put(object, rowIndex);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.forceAskConsentsColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$forceAskConsents(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.startRequestedColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$startRequested(), false);
        String realmGet$adId = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$adId();
        // A null adId is not written, so the new row keeps the column's initial value.
        if (realmGet$adId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.adIdColumnKey, rowIndex, realmGet$adId, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.adIdTrackingAllowedColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$adIdTrackingAllowed(), false);

        RealmList<ConsentModel> consentModelsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$consentModels();
        if (consentModelsList != null) {
            // The list of a newly created row starts empty, so elements are only appended.
            OsList consentModelsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.consentModelsColumnKey);
            for (ConsentModel consentModelsItem : consentModelsList) {
                // Elements already inserted in this operation reuse their cached row key; others
                // are inserted by the ConsentModel proxy, which also caches them.
                Long cacheItemIndexconsentModels = cache.get(consentModelsItem);
                if (cacheItemIndexconsentModels == null) {
                    cacheItemIndexconsentModels = ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insert(realm, consentModelsItem, cache);
                }
                consentModelsOsList.addRow(cacheItemIndexconsentModels);
            }
        }

        Table.nativeSetBoolean(tableNativePtr, columnInfo.shouldUploadUserConsentsColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$shouldUploadUserConsents(), false);

        RealmList<UserConsent> userConsentsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$userConsents();
        if (userConsentsList != null) {
            OsList userConsentsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.userConsentsColumnKey);
            for (UserConsent userConsentsItem : userConsentsList) {
                // Same cache-or-insert step for each UserConsent element.
                Long cacheItemIndexuserConsents = cache.get(userConsentsItem);
                if (cacheItemIndexuserConsents == null) {
                    cacheItemIndexuserConsents = ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insert(realm, userConsentsItem, cache);
                }
                userConsentsOsList.addRow(cacheItemIndexuserConsents);
            }
        }

        Table.nativeSetLong(tableNativePtr, columnInfo.lastConsentRequestTimestampColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$lastConsentRequestTimestamp(), false);

        CyrifenConfiguration configurationObj = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$configuration();
        // A null configuration leaves the new row's link unset; otherwise the cached or newly
        // inserted row key is linked.
        if (configurationObj != null) {
            Long cacheconfiguration = cache.get(configurationObj);
            if (cacheconfiguration == null) {
                cacheconfiguration = ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insert(realm, configurationObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.configurationColumnKey, rowIndex, cacheconfiguration, false);
        }

        String realmGet$appConsentsString = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$appConsentsString();
        // The required string columns are written only when non-null; a null value leaves the new
        // row's initial value.
        if (realmGet$appConsentsString != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.appConsentsStringColumnKey, rowIndex, realmGet$appConsentsString, false);
        }
        String realmGet$consentFlowStateString = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$consentFlowStateString();
        if (realmGet$consentFlowStateString != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.consentFlowStateStringColumnKey, rowIndex, realmGet$consentFlowStateString, false);
        }
        // Returns the row key of the inserted row.
        return rowIndex;
    }

    /**
     * Bulk form of insert: walks the iterator, skipping objects already in the cache, and applies
     * the single-object steps to each remaining one.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        // Table, native pointer and column keys are resolved once and reused for every object in
        // the loop.
        Table table = realm.getTable(ConsentManagerState.class);
        long tableNativePtr = table.getNativePtr();
        ConsentManagerStateColumnInfo columnInfo = (ConsentManagerStateColumnInfo) realm.getSchema().getColumnInfo(ConsentManagerState.class);
        long pkColumnKey = columnInfo.idColumnKey;
        ConsentManagerState object = null;
        while (objects.hasNext()) {
            object = (ConsentManagerState) objects.next();
            // An object present in the cache was handled earlier in this operation, for example as
            // a link target, and is skipped.
            if(!cache.containsKey(object)) {
                // Live objects of the same file are recorded under their existing row key without
                // writing anything.
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
                Integer primaryKeyValue = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id();
                long rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id());
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id());
                } else {
                    // As in the single insert, an id already in the table raises a
                    // duplicate-primary-key error, which ends the whole loop.
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                // Caching before the link steps lets later objects in the iterator, or cycles,
                // reuse this row key.
                cache.put(object, rowIndex);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.forceAskConsentsColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$forceAskConsents(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.startRequestedColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$startRequested(), false);
                String realmGet$adId = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$adId();
                if (realmGet$adId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.adIdColumnKey, rowIndex, realmGet$adId, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.adIdTrackingAllowedColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$adIdTrackingAllowed(), false);

                RealmList<ConsentModel> consentModelsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$consentModels();
                if (consentModelsList != null) {
                    OsList consentModelsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.consentModelsColumnKey);
                    for (ConsentModel consentModelsItem : consentModelsList) {
                        Long cacheItemIndexconsentModels = cache.get(consentModelsItem);
                        if (cacheItemIndexconsentModels == null) {
                            cacheItemIndexconsentModels = ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insert(realm, consentModelsItem, cache);
                        }
                        consentModelsOsList.addRow(cacheItemIndexconsentModels);
                    }
                }

                Table.nativeSetBoolean(tableNativePtr, columnInfo.shouldUploadUserConsentsColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$shouldUploadUserConsents(), false);

                RealmList<UserConsent> userConsentsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$userConsents();
                if (userConsentsList != null) {
                    OsList userConsentsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.userConsentsColumnKey);
                    for (UserConsent userConsentsItem : userConsentsList) {
                        Long cacheItemIndexuserConsents = cache.get(userConsentsItem);
                        if (cacheItemIndexuserConsents == null) {
                            cacheItemIndexuserConsents = ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insert(realm, userConsentsItem, cache);
                        }
                        userConsentsOsList.addRow(cacheItemIndexuserConsents);
                    }
                }

                Table.nativeSetLong(tableNativePtr, columnInfo.lastConsentRequestTimestampColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$lastConsentRequestTimestamp(), false);

                CyrifenConfiguration configurationObj = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$configuration();
                if (configurationObj != null) {
                    Long cacheconfiguration = cache.get(configurationObj);
                    if (cacheconfiguration == null) {
                        cacheconfiguration = ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insert(realm, configurationObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.configurationColumnKey, rowIndex, cacheconfiguration, false);
                }

                String realmGet$appConsentsString = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$appConsentsString();
                if (realmGet$appConsentsString != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.appConsentsStringColumnKey, rowIndex, realmGet$appConsentsString, false);
                }
                String realmGet$consentFlowStateString = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$consentFlowStateString();
                if (realmGet$consentFlowStateString != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.consentFlowStateStringColumnKey, rowIndex, realmGet$consentFlowStateString, false);
                }
            }
        }
    }

    /**
     * Upsert without proxies: finds or creates the row for the object's id and then overwrites
     * every column, including writing nulls and clearing links, and returns the row key.
     */
    public static long insertOrUpdate(Realm realm, ConsentManagerState object, Map<RealmModel,Long> cache) {
        // A live object of the same file is left as it is and its row key returned.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(ConsentManagerState.class);
        long tableNativePtr = table.getNativePtr();
        ConsentManagerStateColumnInfo columnInfo = (ConsentManagerStateColumnInfo) realm.getSchema().getColumnInfo(ConsentManagerState.class);
        long pkColumnKey = columnInfo.idColumnKey;
        ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id();
        long rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id());
        // Unlike insert, an existing id is not an error; that row is reused and overwritten.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id());
        }
        cache.put(object, rowIndex);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.forceAskConsentsColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$forceAskConsents(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.startRequestedColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$startRequested(), false);
        String realmGet$adId = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$adId();
        // Nulls are written explicitly here, so an existing value is cleared rather than kept.
        if (realmGet$adId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.adIdColumnKey, rowIndex, realmGet$adId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.adIdColumnKey, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.adIdTrackingAllowedColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$adIdTrackingAllowed(), false);

        // The list is opened on the found row, which may already hold elements from an earlier
        // write.
        OsList consentModelsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.consentModelsColumnKey);
        RealmList<ConsentModel> consentModelsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$consentModels();
        // Equal lengths overwrite each index in place; for example stored size 2 and source size 2
        // gives two setRow calls.
        if (consentModelsList != null && consentModelsList.size() == consentModelsOsList.size()) {
            // For lists of equal lengths, set each element directly
            int size = consentModelsList.size();
            for (int i = 0; i < size; i++) {
                ConsentModel consentModelsItem = consentModelsList.get(i);
                // Elements already written in this operation reuse their cached row key; others
                // are upserted by the ConsentModel proxy.
                Long cacheItemIndexconsentModels = cache.get(consentModelsItem);
                if (cacheItemIndexconsentModels == null) {
                    cacheItemIndexconsentModels = ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insertOrUpdate(realm, consentModelsItem, cache);
                }
                consentModelsOsList.setRow(i, cacheItemIndexconsentModels);
            }
        } else {
            // Different lengths or a null source list clear the stored list first; a null source
            // leaves it empty.
            consentModelsOsList.removeAll();
            if (consentModelsList != null) {
                for (ConsentModel consentModelsItem : consentModelsList) {
                    Long cacheItemIndexconsentModels = cache.get(consentModelsItem);
                    if (cacheItemIndexconsentModels == null) {
                        cacheItemIndexconsentModels = ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insertOrUpdate(realm, consentModelsItem, cache);
                    }
                    consentModelsOsList.addRow(cacheItemIndexconsentModels);
                }
            }
        }

        Table.nativeSetBoolean(tableNativePtr, columnInfo.shouldUploadUserConsentsColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$shouldUploadUserConsents(), false);

        // Same in-place or clear-and-append rule for userConsents.
        OsList userConsentsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.userConsentsColumnKey);
        RealmList<UserConsent> userConsentsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$userConsents();
        if (userConsentsList != null && userConsentsList.size() == userConsentsOsList.size()) {
            // For lists of equal lengths, set each element directly
            int size = userConsentsList.size();
            for (int i = 0; i < size; i++) {
                UserConsent userConsentsItem = userConsentsList.get(i);
                Long cacheItemIndexuserConsents = cache.get(userConsentsItem);
                if (cacheItemIndexuserConsents == null) {
                    // Uncached UserConsent elements are upserted by their own proxy, which also
                    // records them in the cache.
                    cacheItemIndexuserConsents = ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insertOrUpdate(realm, userConsentsItem, cache);
                }
                userConsentsOsList.setRow(i, cacheItemIndexuserConsents);
            }
        } else {
            userConsentsOsList.removeAll();
            if (userConsentsList != null) {
                for (UserConsent userConsentsItem : userConsentsList) {
                    Long cacheItemIndexuserConsents = cache.get(userConsentsItem);
                    if (cacheItemIndexuserConsents == null) {
                        cacheItemIndexuserConsents = ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insertOrUpdate(realm, userConsentsItem, cache);
                    }
                    userConsentsOsList.addRow(cacheItemIndexuserConsents);
                }
            }
        }

        Table.nativeSetLong(tableNativePtr, columnInfo.lastConsentRequestTimestampColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$lastConsentRequestTimestamp(), false);

        CyrifenConfiguration configurationObj = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$configuration();
        // A configuration object is upserted or reused from the cache and linked; a null one
        // clears any existing link.
        if (configurationObj != null) {
            Long cacheconfiguration = cache.get(configurationObj);
            if (cacheconfiguration == null) {
                cacheconfiguration = ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insertOrUpdate(realm, configurationObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.configurationColumnKey, rowIndex, cacheconfiguration, false);
        } else {
            // Clearing the link keeps a previously stored configuration from surviving the update.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.configurationColumnKey, rowIndex);
        }

        String realmGet$appConsentsString = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$appConsentsString();
        // A null value for this required column is passed to setNull rather than skipped.
        if (realmGet$appConsentsString != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.appConsentsStringColumnKey, rowIndex, realmGet$appConsentsString, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.appConsentsStringColumnKey, rowIndex, false);
        }
        String realmGet$consentFlowStateString = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$consentFlowStateString();
        // Same explicit null write for the other required string column.
        if (realmGet$consentFlowStateString != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.consentFlowStateStringColumnKey, rowIndex, realmGet$consentFlowStateString, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.consentFlowStateStringColumnKey, rowIndex, false);
        }
        // Returns the row key of the inserted or updated row.
        return rowIndex;
    }

    /**
     * Bulk form of insertOrUpdate: resolves table and keys once, then applies the single-object
     * upsert to every object not already in the cache.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(ConsentManagerState.class);
        long tableNativePtr = table.getNativePtr();
        ConsentManagerStateColumnInfo columnInfo = (ConsentManagerStateColumnInfo) realm.getSchema().getColumnInfo(ConsentManagerState.class);
        long pkColumnKey = columnInfo.idColumnKey;
        ConsentManagerState object = null;
        while (objects.hasNext()) {
            object = (ConsentManagerState) objects.next();
            // Objects handled earlier in this operation, directly or as link targets, are skipped.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
                ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id();
                long rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id());
                // Missing ids get a new row; existing ids reuse their row without error.
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$id());
                }
                cache.put(object, rowIndex);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.forceAskConsentsColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$forceAskConsents(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.startRequestedColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$startRequested(), false);
                String realmGet$adId = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$adId();
                if (realmGet$adId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.adIdColumnKey, rowIndex, realmGet$adId, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.adIdColumnKey, rowIndex, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.adIdTrackingAllowedColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$adIdTrackingAllowed(), false);

                OsList consentModelsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.consentModelsColumnKey);
                RealmList<ConsentModel> consentModelsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$consentModels();
                // Lists use the same rule as the single upsert: equal lengths overwrite in place,
                // others are cleared and rebuilt.
                if (consentModelsList != null && consentModelsList.size() == consentModelsOsList.size()) {
                    // For lists of equal lengths, set each element directly
                    int size = consentModelsList.size();
                    for (int i = 0; i < size; i++) {
                        ConsentModel consentModelsItem = consentModelsList.get(i);
                        Long cacheItemIndexconsentModels = cache.get(consentModelsItem);
                        if (cacheItemIndexconsentModels == null) {
                            cacheItemIndexconsentModels = ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insertOrUpdate(realm, consentModelsItem, cache);
                        }
                        consentModelsOsList.setRow(i, cacheItemIndexconsentModels);
                    }
                } else {
                    consentModelsOsList.removeAll();
                    if (consentModelsList != null) {
                        for (ConsentModel consentModelsItem : consentModelsList) {
                            Long cacheItemIndexconsentModels = cache.get(consentModelsItem);
                            if (cacheItemIndexconsentModels == null) {
                                cacheItemIndexconsentModels = ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.insertOrUpdate(realm, consentModelsItem, cache);
                            }
                            consentModelsOsList.addRow(cacheItemIndexconsentModels);
                        }
                    }
                }

                Table.nativeSetBoolean(tableNativePtr, columnInfo.shouldUploadUserConsentsColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$shouldUploadUserConsents(), false);

                OsList userConsentsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.userConsentsColumnKey);
                RealmList<UserConsent> userConsentsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$userConsents();
                if (userConsentsList != null && userConsentsList.size() == userConsentsOsList.size()) {
                    // For lists of equal lengths, set each element directly
                    int size = userConsentsList.size();
                    for (int i = 0; i < size; i++) {
                        UserConsent userConsentsItem = userConsentsList.get(i);
                        Long cacheItemIndexuserConsents = cache.get(userConsentsItem);
                        if (cacheItemIndexuserConsents == null) {
                            cacheItemIndexuserConsents = ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insertOrUpdate(realm, userConsentsItem, cache);
                        }
                        userConsentsOsList.setRow(i, cacheItemIndexuserConsents);
                    }
                } else {
                    userConsentsOsList.removeAll();
                    if (userConsentsList != null) {
                        for (UserConsent userConsentsItem : userConsentsList) {
                            Long cacheItemIndexuserConsents = cache.get(userConsentsItem);
                            if (cacheItemIndexuserConsents == null) {
                                cacheItemIndexuserConsents = ai_cyrifen_sdk_data_models_UserConsentRealmProxy.insertOrUpdate(realm, userConsentsItem, cache);
                            }
                            userConsentsOsList.addRow(cacheItemIndexuserConsents);
                        }
                    }
                }

                Table.nativeSetLong(tableNativePtr, columnInfo.lastConsentRequestTimestampColumnKey, rowIndex, ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface)object).realmGet$lastConsentRequestTimestamp(), false);

                CyrifenConfiguration configurationObj = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$configuration();
                // The link is set from the cache or a nested upsert, or cleared when the source
                // has none.
                if (configurationObj != null) {
                    Long cacheconfiguration = cache.get(configurationObj);
                    if (cacheconfiguration == null) {
                        cacheconfiguration = ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.insertOrUpdate(realm, configurationObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.configurationColumnKey, rowIndex, cacheconfiguration, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.configurationColumnKey, rowIndex);
                }

                String realmGet$appConsentsString = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$appConsentsString();
                if (realmGet$appConsentsString != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.appConsentsStringColumnKey, rowIndex, realmGet$appConsentsString, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.appConsentsStringColumnKey, rowIndex, false);
                }
                String realmGet$consentFlowStateString = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) object).realmGet$consentFlowStateString();
                if (realmGet$consentFlowStateString != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.consentFlowStateStringColumnKey, rowIndex, realmGet$consentFlowStateString, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.consentFlowStateStringColumnKey, rowIndex, false);
                }
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed object, following lists and the configuration link up
     * to maxDepth levels; the root is depth currentDepth and each link adds one, so with maxDepth
     * 0 the lists are null and the configuration is null.
     */
    public static ConsentManagerState createDetachedCopy(ConsentManagerState realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Past the depth limit, or for a null object, there is nothing to copy and null is
        // returned; this is also how a null configuration link yields null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cache maps managed objects to their detached copies and the smallest depth at which
        // each was copied.
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        ConsentManagerState standaloneObject;
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // An object already copied at this depth or a shallower one is reused, since that
                // copy reached at least as deep.
                return (ConsentManagerState)cachedObject.object;
            }
            standaloneObject = (ConsentManagerState)cachedObject.object;
            // Reached at a shallower depth than before, the existing copy is refilled so its links
            // go deeper; for example first copied at depth 2 with maxDepth 2, seen again at depth
            // 1 it is rebuilt with one more level.
            cachedObject.minDepth = currentDepth;
        } else {
            standaloneObject = new ConsentManagerState();
            // The new copy is cached before links are followed, so a cycle back to this object
            // returns this copy.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, standaloneObject));
        }
        // The owning Realm is read from the source proxy; the source must be a managed proxy for
        // this cast to succeed.
        Realm objectRealm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface standaloneObjectProxy = (ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) standaloneObject;
        ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface realmObjectSource = (ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) realmObject;
        // Scalars are copied through the proxy interface setters of the plain model object.
        standaloneObjectProxy.realmSet$id(realmObjectSource.realmGet$id());
        standaloneObjectProxy.realmSet$forceAskConsents(realmObjectSource.realmGet$forceAskConsents());
        standaloneObjectProxy.realmSet$startRequested(realmObjectSource.realmGet$startRequested());
        standaloneObjectProxy.realmSet$adId(realmObjectSource.realmGet$adId());
        standaloneObjectProxy.realmSet$adIdTrackingAllowed(realmObjectSource.realmGet$adIdTrackingAllowed());

        // Deep copy of consentModels
        if (currentDepth == maxDepth) {
            // At the last allowed depth the list is set to null rather than empty, marking that it
            // was not followed.
            standaloneObjectProxy.realmSet$consentModels(null);
        } else {
            RealmList<ConsentModel> managedconsentModelsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) realmObject).realmGet$consentModels();
            RealmList<ConsentModel> standaloneconsentModelsList = new RealmList<ConsentModel>();
            standaloneObjectProxy.realmSet$consentModels(standaloneconsentModelsList);
            // Elements are copied one level deeper and appended in the same order as the managed
            // list.
            int nextDepth = currentDepth + 1;
            int size = managedconsentModelsList.size();
            for (int i = 0; i < size; i++) {
                // Each element goes through the ConsentModel proxy with the shared cache, which
                // may return null if its own depth limit is exceeded.
                ConsentModel item = ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.createDetachedCopy(managedconsentModelsList.get(i), nextDepth, maxDepth, cache);
                standaloneconsentModelsList.add(item);
            }
        }

        standaloneObjectProxy.realmSet$shouldUploadUserConsents(realmObjectSource.realmGet$shouldUploadUserConsents());

        // Deep copy of userConsents
        if (currentDepth == maxDepth) {
            // Same depth cut-off for userConsents: null at the last level, a new list otherwise.
            standaloneObjectProxy.realmSet$userConsents(null);
        } else {
            RealmList<UserConsent> manageduserConsentsList = ((ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) realmObject).realmGet$userConsents();
            RealmList<UserConsent> standaloneuserConsentsList = new RealmList<UserConsent>();
            standaloneObjectProxy.realmSet$userConsents(standaloneuserConsentsList);
            int nextDepth = currentDepth + 1;
            int size = manageduserConsentsList.size();
            for (int i = 0; i < size; i++) {
                // Elements are detached by the UserConsent proxy one level deeper with the shared
                // cache.
                UserConsent item = ai_cyrifen_sdk_data_models_UserConsentRealmProxy.createDetachedCopy(manageduserConsentsList.get(i), nextDepth, maxDepth, cache);
                standaloneuserConsentsList.add(item);
            }
        }

        // The configuration link, set right after this, is detached at currentDepth plus one, so
        // it is null once that exceeds maxDepth.
        standaloneObjectProxy.realmSet$lastConsentRequestTimestamp(realmObjectSource.realmGet$lastConsentRequestTimestamp());

        // Deep copy of configuration
        standaloneObjectProxy.realmSet$configuration(ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.createDetachedCopy(realmObjectSource.realmGet$configuration(), currentDepth + 1, maxDepth, cache));

        standaloneObjectProxy.realmSet$appConsentsString(realmObjectSource.realmGet$appConsentsString());
        standaloneObjectProxy.realmSet$consentFlowStateString(realmObjectSource.realmGet$consentFlowStateString());

        // Returns the filled copy, which may also be referenced from the cache by other parts of
        // the same detach operation.
        return standaloneObject;
    }

    /**
     * Overwrites an existing row with every value of newObject, collecting all columns, lists and
     * the link in one builder and writing them in one step; realmObject is the proxy for that row.
     */
    static ConsentManagerState update(Realm realm, ConsentManagerStateColumnInfo columnInfo, ConsentManagerState realmObject, ConsentManagerState newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface realmObjectSource = (ai_cyrifen_sdk_data_models_ConsentManagerStateRealmProxyInterface) newObject;
        Table table = realm.getTable(ConsentManagerState.class);
        // The builder is tied to this table and the caller's import flags.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // The id is written again with the same value found during lookup, so the row keeps its
        // key.
        builder.addInteger(columnInfo.idColumnKey, realmObjectSource.realmGet$id());
        builder.addBoolean(columnInfo.forceAskConsentsColumnKey, realmObjectSource.realmGet$forceAskConsents());
        builder.addBoolean(columnInfo.startRequestedColumnKey, realmObjectSource.realmGet$startRequested());
        builder.addString(columnInfo.adIdColumnKey, realmObjectSource.realmGet$adId());
        builder.addBoolean(columnInfo.adIdTrackingAllowedColumnKey, realmObjectSource.realmGet$adIdTrackingAllowed());

        // Each list element is resolved to a managed object, cached or copied with update true,
        // before the list is handed to the builder.
        RealmList<ConsentModel> consentModelsList = realmObjectSource.realmGet$consentModels();
        if (consentModelsList != null) {
            RealmList<ConsentModel> consentModelsManagedCopy = new RealmList<ConsentModel>();
            for (int i = 0; i < consentModelsList.size(); i++) {
                ConsentModel consentModelsItem = consentModelsList.get(i);
                ConsentModel cacheconsentModels = (ConsentModel) cache.get(consentModelsItem);
                if (cacheconsentModels != null) {
                    consentModelsManagedCopy.add(cacheconsentModels);
                } else {
                    // Nested elements are always upserted here, regardless of the flag used for
                    // the parent call.
                    consentModelsManagedCopy.add(ai_cyrifen_sdk_data_models_ConsentModelRealmProxy.copyOrUpdate(realm, (io.realm.ConsentModelColumnInfo) realm.getSchema().getColumnInfo(ConsentModel.class), consentModelsItem, true, cache, flags));
                }
            }
            builder.addObjectList(columnInfo.consentModelsColumnKey, consentModelsManagedCopy);
        } else {
            // A null source list is written as an empty list, clearing the stored links.
            builder.addObjectList(columnInfo.consentModelsColumnKey, new RealmList<ConsentModel>());
        }

        builder.addBoolean(columnInfo.shouldUploadUserConsentsColumnKey, realmObjectSource.realmGet$shouldUploadUserConsents());

        RealmList<UserConsent> userConsentsList = realmObjectSource.realmGet$userConsents();
        if (userConsentsList != null) {
            RealmList<UserConsent> userConsentsManagedCopy = new RealmList<UserConsent>();
            for (int i = 0; i < userConsentsList.size(); i++) {
                UserConsent userConsentsItem = userConsentsList.get(i);
                UserConsent cacheuserConsents = (UserConsent) cache.get(userConsentsItem);
                if (cacheuserConsents != null) {
                    userConsentsManagedCopy.add(cacheuserConsents);
                } else {
                    userConsentsManagedCopy.add(ai_cyrifen_sdk_data_models_UserConsentRealmProxy.copyOrUpdate(realm, (io.realm.UserConsentColumnInfo) realm.getSchema().getColumnInfo(UserConsent.class), userConsentsItem, true, cache, flags));
                }
            }
            builder.addObjectList(columnInfo.userConsentsColumnKey, userConsentsManagedCopy);
        } else {
            // Same rule for userConsents: null becomes an empty list.
            builder.addObjectList(columnInfo.userConsentsColumnKey, new RealmList<UserConsent>());
        }

        builder.addInteger(columnInfo.lastConsentRequestTimestampColumnKey, realmObjectSource.realmGet$lastConsentRequestTimestamp());

        CyrifenConfiguration configurationObj = realmObjectSource.realmGet$configuration();
        if (configurationObj == null) {
            // A null configuration clears the link; otherwise the cached or upserted object is
            // linked.
            builder.addNull(columnInfo.configurationColumnKey);
        } else {
            CyrifenConfiguration cacheconfiguration = (CyrifenConfiguration) cache.get(configurationObj);
            if (cacheconfiguration != null) {
                builder.addObject(columnInfo.configurationColumnKey, cacheconfiguration);
            } else {
                // The nested object is resolved with update true through its own proxy and the
                // shared cache.
                builder.addObject(columnInfo.configurationColumnKey, ai_cyrifen_sdk_data_models_CyrifenConfigurationRealmProxy.copyOrUpdate(realm, (io.realm.CyrifenConfigurationColumnInfo) realm.getSchema().getColumnInfo(CyrifenConfiguration.class), configurationObj, true, cache, flags));
            }
        }

        builder.addString(columnInfo.appConsentsStringColumnKey, realmObjectSource.realmGet$appConsentsString());
        builder.addString(columnInfo.consentFlowStateStringColumnKey, realmObjectSource.realmGet$consentFlowStateString());

        // All collected values are written to the existing row matched by primary key in one
        // operation.
        builder.updateExistingTopLevelObject();
        // The proxy passed in already points at the updated row, so it is returned as the result.
        return realmObject;
    }
}
