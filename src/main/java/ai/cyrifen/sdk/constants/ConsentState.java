/*
 * The declaration order fixes the ordinals, so ACCEPTED must stay second; renaming a constant
 * breaks persisted values.
 */
package ai.cyrifen.sdk.constants;

/**
 * State of a consent or of its system permission. The names are persisted and read back with
 * valueOf, and ConsentManager compares the server's numeric state with ACCEPTED's ordinal (1).
 */
public enum ConsentState {

    UNKNOWN,
    ACCEPTED,
    REFUSED
}
