/*
 * Sets up a Volley ImageLoader backed by an in-memory cache of bitmaps keyed by URL. init builds a
 * new instance on every call, replacing the previous one together with its request queue.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class ImageCacheManager {
    private static ImageCacheManager instance;

    private ImageLoader imageLoader;

    private ImageCacheManager(Context context) {
        RequestQueue queue = Volley.newRequestQueue(context);

        // Setup image loader
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so LruCache counts entries: at most 10 bitmaps are kept,
            // and the least recently used one is evicted first.
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(10);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }

        });
    }

    public static void init(Context context) {
        instance = new ImageCacheManager(context);
    }
}
