/*
 * Returns the first consent model of the given type, or null.
 */
package sdk.consent

import ai.cyrifen.sdk.data.models.ConsentModel
import sdk.enums.ConsentType

fun List<ConsentModel>.findConsentModel(type: ConsentType): ConsentModel? =
        this.find { it.type == type }
