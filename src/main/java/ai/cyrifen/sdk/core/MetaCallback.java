/*
 * A single-method interface, so a lambda can implement it.
 */
package ai.cyrifen.sdk.core;

import java.util.ArrayList;

/**
 * Receives the user's metas from {@link CyrifenUserManager#getMeta(MetaCallback)}: an empty list
 * when there are none or the request failed.
 */
public interface MetaCallback {
    void onResponse(ArrayList<Meta> metas);
}
