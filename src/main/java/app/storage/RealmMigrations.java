/*
 * Upgrades the local Realm database schema step by step. migrate picks the first step from the
 * stored oldVersion and falls through every later step, so a database at any version from 0 to 11
 * ends in the same shape; newVersion is only logged. Most steps check for an existing table or
 * column before creating it, and the column steps return early when their table is absent. The
 * last step tightens nullability through setNullability, which skips missing tables, missing
 * fields and settings that already match, and logs rather than throws on failure. All instances
 * compare equal.
 */
package app.storage;

import ai.cyrifen.sdk.core.CyrifenLogger;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.ConsentModel;
import ai.cyrifen.sdk.data.models.DatabaseGeofence;
import ai.cyrifen.sdk.data.models.Setting;
import ai.cyrifen.sdk.data.models.UserConsent;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class RealmMigrations implements RealmMigration {

    /**
     * Used as the prefix of flow log lines and as the Android log tag for nullability failures.
     */
    private static final String tag                             = "a";

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        CyrifenLogger.log("SDK_FLOW - METHOD_START", tag + ".migrate(oldVersion = " + oldVersion + ", newVersion = " + newVersion + ")");

        RealmSchema schema = realm.getSchema();

        // Each case falls through so that all later migrations are applied as well
        switch ((int)oldVersion) {
            // Only oldVersion selects the starting point; newVersion does not bound the steps, so
            // every run ends with migrate11To12. For example, oldVersion 9 runs
            // addFeatureSwitchesColumn, createTriggeredGeofenceTable and migrate11To12. A value of
            // 12 or more, or below 0, matches no case and changes nothing. A new step belongs as
            // the next case at the bottom, in order.
            case 0: this.migrate0To1(schema);
            case 1: this.migrate1To2(schema);
            case 2: this.addAppVersionColumn(schema);
            case 3: this.addCampaignInteractionColumns(schema);
            case 4: this.addDebugLogsEnabledColumn(schema);
            case 5: this.migrate5To6(schema);
            case 6: this.addEnteredAtColumn(schema);
            case 7: this.addAppVersionCodeColumn(schema);
            case 8: this.addMaxRefuseCountColumn(schema);
            case 9: this.addFeatureSwitchesColumn(schema);
            case 10: this.createTriggeredGeofenceTable(schema);
            case 11: this.migrate11To12(schema);
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", tag + ".migrate()");
    }

    /**
     * Creates the Setting table, keyed by the string column key, with one value column per type;
     * SettingsStore queries on key and reads these four columns. An existing table is left
     * untouched.
     */
    private void migrate0To1(RealmSchema schema) {

        CyrifenLogger.log("SDK_FLOW", "-- migrate0To1()");

        // Create Setting table
        if (!schema.contains(Setting.SettingConstants.TAG)) {

            RealmObjectSchema settingSchema =
                    schema.createWithPrimaryKeyField(Setting.SettingConstants.TAG, "key", String.class);

            settingSchema
                    .addField("stringValue", String.class)
                    .addField("booleanValue", boolean.class)
                    .addField("integerValue", int.class)
                    .addField("longValue", long.class);
        }
    }

    /**
     * Creates the four consent tables. Order matters: ConsentManagerState links to
     * CyrifenConfiguration, ConsentModel and UserConsent, so those three schemas must exist and be
     * fetched before it is built.
     */
    private void migrate1To2(RealmSchema schema) {

        CyrifenLogger.log("SDK_FLOW", "-- migrate1To2()");

        // Create CyrifenConfiguration table

        if (!schema.contains("CyrifenConfiguration")) {

            CyrifenLogger.log(CyrifenLogger.NONE, "Creating CyrifenConfiguration table (CyrifenConfiguration)");

            RealmObjectSchema cyrifenConfigurationSchema =
                    schema.createWithPrimaryKeyField("CyrifenConfiguration", "username", String.class);

            cyrifenConfigurationSchema
                    .addField("password", String.class)
                    .addField("notificationTargetPackage", String.class)
                    .addField("notificationTargetClass", String.class)
                    .addField("gdprConsent", boolean.class)
                    .addField("locationPermission", boolean.class);
        }
        else {

            // An existing table is not inspected, so any column it lacks stays missing here; later
            // steps add columns one at a time.
            CyrifenLogger.log(CyrifenLogger.NONE, "CyrifenConfiguration table already exists (CyrifenConfiguration)");

        }

        RealmObjectSchema cyrifenConfigurationSchema = schema.get("CyrifenConfiguration");

        CyrifenLogger.log(CyrifenLogger.NONE, "cyrifenConfigurationSchema = " + cyrifenConfigurationSchema);

        // Create ConsentModel table

        if (!schema.contains(ConsentModel.ConsentLogTag.TAG)) {

            CyrifenLogger.log(CyrifenLogger.NONE, "Creating ConsentModel table (" + ConsentModel.ConsentLogTag.TAG + ")");

            RealmObjectSchema consentModelSchema =
                    schema.createWithPrimaryKeyField(ConsentModel.ConsentLogTag.TAG, "id", long.class);

            // setNullable returns the schema, so each String column is added and at once made
            // required. The six text columns from title to brandColour reject null, while
            // typeString stays nullable until migrate11To12.
            consentModelSchema
                    .addField("typeString", String.class)
                    .addField("isSystemPermission", boolean.class)
                    .addField("title", String.class).setNullable("title", false)
                    .addField("message", String.class).setNullable("message", false)
                    .addField("accept", String.class).setNullable("accept", false)
                    .addField("refute", String.class).setNullable("refute", false)
                    .addField("next", String.class).setNullable("next", false)
                    .addField("brandColour", String.class).setNullable("brandColour", false);
        }
        else {

            CyrifenLogger.log(CyrifenLogger.NONE, "ConsentModel table already exists (" + ConsentModel.ConsentLogTag.TAG + ")");

        }

        RealmObjectSchema consentModelSchema = schema.get(ConsentModel.ConsentLogTag.TAG);

        CyrifenLogger.log(CyrifenLogger.NONE, "consentModelSchema = " + consentModelSchema);

        // Create UserConsent table

        if (!schema.contains(UserConsent.Constants.TAG)) {

            CyrifenLogger.log(CyrifenLogger.NONE, "Creating UserConsent table (" + UserConsent.Constants.TAG + ")");

            // Keyed by typeString, so there is one row per distinct consent type string.
            schema
                    .createWithPrimaryKeyField(UserConsent.Constants.TAG, "typeString", String.class)
                    .addField("accepted", boolean.class)
                    .addField("refuseCount", int.class)
                    .addField("version", long.class);
        }
        else {

            CyrifenLogger.log(CyrifenLogger.NONE, "UserConsent table already exists (" + UserConsent.Constants.TAG + ")");

        }

        RealmObjectSchema userConsentSchema = schema.get(UserConsent.Constants.TAG);

        CyrifenLogger.log(CyrifenLogger.NONE, "userConsentSchema = " + userConsentSchema);

        // Create ConsentManagerState table

        if (!schema.contains(ConsentManagerState.LogTag.TAG)) {

            CyrifenLogger.log(CyrifenLogger.NONE, "Creating ConsentManagerState table (" + ConsentManagerState.LogTag.TAG + ")");

            RealmObjectSchema consentManagerStateSchema =
                    schema.createWithPrimaryKeyField(ConsentManagerState.LogTag.TAG, "id", int.class);

            // consentModels and userConsents are lists of rows from the tables fetched above, and
            // configuration links to a single CyrifenConfiguration row.
            consentManagerStateSchema .addField("forceAskConsents", boolean.class)
                    .addField("startRequested", boolean.class)
                    .addField("adId", String.class)
                    .addField("adIdTrackingAllowed", boolean.class)
                    .addRealmListField("consentModels", consentModelSchema)
                    .addRealmListField("userConsents", userConsentSchema)
                    .addField("lastConsentRequestTimestamp", long.class)
                    .addRealmObjectField("configuration", cyrifenConfigurationSchema)
                    .addField("appConsentsString", String.class)
                    .addField("consentFlowStateString", String.class)
                    .addField("shouldUploadUserConsents", boolean.class);
        }
        else {

            CyrifenLogger.log(CyrifenLogger.NONE, "ConsentManagerState table already exists (" + ConsentManagerState.LogTag.TAG + ")");

        }

        // Fetched only for the log line below.
        RealmObjectSchema consentManagerStateSchema = schema.get(ConsentManagerState.LogTag.TAG);

        CyrifenLogger.log(CyrifenLogger.NONE, "consentManagerStateSchema = " + consentManagerStateSchema);

    }

    private void addAppVersionColumn(RealmSchema schema) {

        // Returns without change when the configuration table is absent; otherwise it adds a
        // String appVersion column, which Realm makes nullable by default for String.
        RealmObjectSchema cyrifenConfigurationSchema = schema.get("CyrifenConfiguration");
        if(cyrifenConfigurationSchema == null) {
            return;
        }

        CyrifenLogger.log(CyrifenLogger.NONE, "Adding appVersion-column to CyrifenConfiguration table");

        cyrifenConfigurationSchema
                .addField("appVersion", String.class);

    }

    private void addCampaignInteractionColumns(RealmSchema schema) {
        // No step here creates CampaignInteraction, so on a database without that table this step
        // does nothing. Each column is added only if missing, which lets the step run on a table
        // that already has some of them.
        RealmObjectSchema campaignInteractionSchema = schema.get("CampaignInteraction");
        if (campaignInteractionSchema == null) {
            return;
        }

        CyrifenLogger.log(CyrifenLogger.NONE, "Adding id, start & end column to the CampaignInteraction table");

        if (!campaignInteractionSchema.hasField("id")) {
            campaignInteractionSchema.addField("id", String.class);
        }

        if (!campaignInteractionSchema.hasField("start")) {
            campaignInteractionSchema.addField("start", String.class);
        }

        if (!campaignInteractionSchema.hasField("end")) {
            campaignInteractionSchema.addField("end", String.class);
        }
    }

    private void addDebugLogsEnabledColumn(RealmSchema schema) {

        RealmObjectSchema cyrifenConfigurationSchema = schema.get("CyrifenConfiguration");
        if(cyrifenConfigurationSchema == null) {
            return;
        }

        CyrifenLogger.log(CyrifenLogger.NONE, "Adding hasDebugLogsEnabled-column to CyrifenConfiguration table");

        // The hasField check makes a repeated run a no-op.
        if (!cyrifenConfigurationSchema.hasField("hasDebugLogsEnabled")) {
            cyrifenConfigurationSchema.addField("hasDebugLogsEnabled", boolean.class);
        }
    }

    private void migrate5To6(RealmSchema schema) {

        CyrifenLogger.log("SDK_FLOW", "-- migrate5To6()");

        // Boxed Double and Integer columns are nullable when added, so each one is switched to
        // required right after it is added; the id key is made non-null too.
        if (!schema.contains(DatabaseGeofence.GeofenceLogTag.TAG)) {
            schema.createWithPrimaryKeyField(DatabaseGeofence.GeofenceLogTag.TAG, "id", String.class)
                    .setNullable("id", false)
                    .addField("longitude", Double.class)
                    .setNullable("longitude", false)
                    .addField("latitude", Double.class)
                    .setNullable("latitude", false)
                    .addField("radius", Integer.class)
                    .setNullable("radius", false);
        }

    }

    private void addEnteredAtColumn(RealmSchema schema) {

        // Works on the table from migrate5To6 and returns without change if it is absent;
        // enteredAt is a boxed Long made required, so it cannot hold null.
        RealmObjectSchema geofenceSchema = schema.get(DatabaseGeofence.GeofenceLogTag.TAG);
        if(geofenceSchema == null) {
            return;
        }

        geofenceSchema.addField("enteredAt", Long.class).setNullable("enteredAt", false);
    }

    private void addAppVersionCodeColumn(RealmSchema schema) {

        RealmObjectSchema cyrifenConfigurationSchema = schema.get("CyrifenConfiguration");
        if(cyrifenConfigurationSchema == null) {
            return;
        }

        CyrifenLogger.log(CyrifenLogger.NONE, "Adding appVersionCode-column to CyrifenConfiguration table");

        // A primitive int column, which cannot hold null.
        cyrifenConfigurationSchema
                .addField("appVersionCode", int.class);
    }

    private void addMaxRefuseCountColumn(RealmSchema schema) {

        RealmObjectSchema consentModelSchema = schema.get(ConsentModel.ConsentLogTag.TAG);
        if(consentModelSchema == null) {
            return;
        }

        CyrifenLogger.log(CyrifenLogger.NONE, "Adding maxRefuseCount-column to ConsentModel table");

        if (!consentModelSchema.hasField("maxRefuseCount")) {
            consentModelSchema.addField("maxRefuseCount", int.class);
        }
    }

    private void addFeatureSwitchesColumn(RealmSchema schema) {

        RealmObjectSchema cyrifenConfigurationSchema = schema.get("CyrifenConfiguration");
        if (cyrifenConfigurationSchema == null) {
            return;
        }

        CyrifenLogger.log(CyrifenLogger.NONE, "Adding featureSwitches-column to CyrifenConfiguration table");
        // Adds a map from String keys to boolean values; migrate11To12 later marks this field
        // nullable.
        cyrifenConfigurationSchema.addRealmDictionaryField("featureSwitches", boolean.class);
    }

    private void createTriggeredGeofenceTable(RealmSchema schema) {

        // Created with a String id key and three String columns; an existing table is left as it
        // is. migrate11To12 then makes all four columns required.
        if (!schema.contains("TriggeredGeofence")) {

            CyrifenLogger.log(CyrifenLogger.NONE, "Creating TriggeredGeofence table (TriggeredGeofence)");

            RealmObjectSchema triggeredGeofenceSchema =
                    schema.createWithPrimaryKeyField("TriggeredGeofence", "id", String.class);

            triggeredGeofenceSchema
                    .addField("triggerType", String.class)
                    .addField("timestamp", String.class)
                    .addField("data", String.class);
        }
        else {

            CyrifenLogger.log(CyrifenLogger.NONE, "TriggeredGeofence table already exists (TriggeredGeofence)");

        }


    }

    private void migrate11To12(RealmSchema schema) {
        // Every call goes through setNullability, so a missing table or column is skipped instead
        // of failing. Each change is attempted on its own, and one failure does not stop the rest.
        CyrifenLogger.log("SDK_FLOW", "-- migrate11to12()");

        setNullability(schema.get("CyrifenConfiguration"), "featureSwitches", true);

        RealmObjectSchema consentManagerStateSchema = schema.get(ConsentManagerState.LogTag.TAG);
        setNullability(consentManagerStateSchema, "appConsentsString", false);
        setNullability(consentManagerStateSchema, "consentFlowStateString", false);

        setNullability(schema.get(ConsentModel.ConsentLogTag.TAG), "typeString", false);

        RealmObjectSchema triggeredGeofenceSchema = schema.get("TriggeredGeofence");

        setNullability(triggeredGeofenceSchema, "id", false);
        setNullability(triggeredGeofenceSchema, "triggerType", false);
        setNullability(triggeredGeofenceSchema, "timestamp", false);
        setNullability(triggeredGeofenceSchema, "data", false);

        setNullability(schema.get(UserConsent.Constants.TAG), "typeString", false);
    }

    /***********
     * Helpers *
     ***********/

    private void setNullability(RealmObjectSchema objectSchema, String fieldName, boolean isNullable) {
        // In order, a missing table, a missing field, or nullability that already matches all
        // return without touching the schema, so a repeated run makes no changes.
        if(objectSchema == null) return;
        if(!objectSchema.hasField(fieldName)) return;
        if(objectSchema.isNullable(fieldName) == isNullable) return;

        try {
            // A thrown exception is logged and swallowed, which leaves the column's nullability as
            // it was and lets the migration continue.
            objectSchema.setNullable(fieldName, isNullable);
        }
        catch (Exception e) {
            // A null exception message is logged as an empty string.
            Log.e(tag, "Failed to change " + fieldName + " nullability to " + isNullable + ":" + ((e.getMessage() != null) ? e.getMessage() : ""));
        }
    }

    /********************
     * Boilerplate code *
     ********************/

    @Override
    public int hashCode() {
        // Kept constant so that it agrees with equals, under which all instances are equal.
        return 37;
    }

    @Override
    public boolean equals(final Object o) {
        // Any RealmMigrations instance, including a subclass, equals any other, so two separately
        // created migration objects count as the same migration.
        return o instanceof RealmMigrations;
    }

}
