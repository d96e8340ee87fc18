/*
 * Has two methods, so it cannot be a lambda: onCompleted gets the typed result, and onError gets
 * the Volley error instead.
 */
package ai.cyrifen.sdk.callbacks;

import com.android.volley.VolleyError;

/**
 * Receives the result of an SDK request, or the error that prevented it.
 */
public interface CyrifenResultCallback<T> {
    void onCompleted(T result);

    void onError(VolleyError error);
}
