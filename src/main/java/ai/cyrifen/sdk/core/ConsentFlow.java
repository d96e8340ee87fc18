/*
 * Keeps a cursor into the consent types. ConsentManager reads getConsentType while hasMore is
 * true, records the answer with setConsentState, advances with getNext, and calls respond once the
 * types run out. getNext changes this same object, so every reference to the flow sees the
 * advance. With no types, hasMore is false from the start and respond reports an empty array.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.constants.ConsentType;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A running consent flow of {@link ConsentManager}: the consent types to ask, one after another,
 * on the activity, the state recorded for each, and the response to give at the end.
 */
class ConsentFlow {

    final Activity activity;

    private final ConsentType[] consentTypes;
    private final ConsentResponse consentResponse;
    /**
     * Kept in insertion order, so respond lists answers in the order they were first recorded;
     * recording a type again replaces its state but keeps its place.
     */
    private final Map<ConsentType, ConsentState> consentStates = new LinkedHashMap<>();
    private int index;

    ConsentFlow(Activity activity, ConsentType[] consentTypes, ConsentResponse consentResponse) {
        this.activity = activity;
        this.consentTypes = consentTypes;
        this.consentResponse = consentResponse;
    }

    boolean hasMore() {
        return index < consentTypes.length;
    }

    ConsentType getConsentType() {
        // Valid only while hasMore is true; past the end the array index fails.
        return consentTypes[index];
    }

    void setConsentState(ConsentType consentType, ConsentState consentState) {
        consentStates.put(consentType, consentState);
    }

    /**
     * Moves on to the next consent type.
     */
    ConsentFlow getNext() {
        index++;
        return this;
    }

    /**
     * Hands the answered consent types (accepted or refused) to the response, if there is one.
     */
    void respond() {
        if (consentResponse == null) return;

        List<ConsentType> answered = new ArrayList<>();
        for (Map.Entry<ConsentType, ConsentState> entry : consentStates.entrySet()) {
            if (entry.getValue() != ConsentState.UNKNOWN) answered.add(entry.getKey());
        }
        consentResponse.onConsentsAnswered(answered.toArray(new ConsentType[0]));
    }
}
