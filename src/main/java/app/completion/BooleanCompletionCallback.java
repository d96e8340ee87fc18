/*
 * Completion callback whose onCompleted receives a boolean success flag.
 */
package app.completion;

import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;

public interface BooleanCompletionCallback extends CyrifenCompletionCallback {
    @Override
    void onCompleted(boolean success);
}
