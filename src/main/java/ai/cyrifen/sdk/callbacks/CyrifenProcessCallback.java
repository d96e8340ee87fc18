/*
 * A single-method callback taking a success flag, so callers can pass a lambda.
 */
package ai.cyrifen.sdk.callbacks;

/**
 * Receives whether an SDK process (such as starting tracking) went through.
 */
public interface CyrifenProcessCallback {
    void onProcessed(boolean success);
}
