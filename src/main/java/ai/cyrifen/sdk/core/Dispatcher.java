/*
 * Lets the SDK start and stop periodic sending without depending on how it is scheduled;
 * DispatchScheduler provides this through WorkManager.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenProcessCallback;

import android.content.Context;

/**
 * Sends the stored locations to the dispatch endpoints from time to time.
 */
interface Dispatcher {

    void init(Context context);

    void startDispatcher(CyrifenProcessCallback callback);

    void stopDispatcher(Context context);
}
