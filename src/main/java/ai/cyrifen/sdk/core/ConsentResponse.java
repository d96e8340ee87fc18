package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.constants.ConsentType;

/**
 * Receives the end of a consent flow started by {@link ConsentManager#askConsents}.
 */
public interface ConsentResponse {

    /**
     * @param consentTypes the consent types the user answered (accepted or refused) in the flow;
     *                     empty when nothing was asked.
     */
    void onConsentsAnswered(ConsentType[] consentTypes);
}
