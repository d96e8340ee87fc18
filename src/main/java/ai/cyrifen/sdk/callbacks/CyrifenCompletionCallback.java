/*
 * A single-method callback taking a success flag, so callers can pass a lambda.
 */
package ai.cyrifen.sdk.callbacks;

/**
 * Receives whether an SDK operation completed successfully.
 */
public interface CyrifenCompletionCallback {
    void onCompleted(boolean success);
}
