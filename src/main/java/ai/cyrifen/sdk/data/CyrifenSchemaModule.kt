/*
 * Lists every class the SDK's Realm schema holds, from both the core package and the data models
 * package. A Realm configured with this module can store only these classes, so any new persisted
 * model must be added here.
 */
package ai.cyrifen.sdk.data

import ai.cyrifen.sdk.core.CampaignInteraction
import ai.cyrifen.sdk.core.Settings
import ai.cyrifen.sdk.data.models.ConsentManagerState
import ai.cyrifen.sdk.data.models.ConsentModel
import ai.cyrifen.sdk.data.models.CyrifenConfiguration
import ai.cyrifen.sdk.data.models.DatabaseGeofence
import ai.cyrifen.sdk.data.models.Setting
import ai.cyrifen.sdk.data.models.TriggeredGeofence
import ai.cyrifen.sdk.data.models.UserConsent
import io.realm.annotations.RealmModule

/**
 * The model classes kept in the SDK's Realm.
 */
@RealmModule(
    classes = [UserConsent::class, TriggeredGeofence::class, Setting::class, DatabaseGeofence::class, ConsentModel::class,
        ConsentManagerState::class, CyrifenConfiguration::class, Settings::class, CampaignInteraction::class]
)
class CyrifenSchemaModule
