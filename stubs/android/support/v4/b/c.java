package android.support.v4.b;

import android.support.v4.util.LruCache;

/**
 * Adapter: support-v4's LruCache under the obfuscated name the code uses (a(key) = get,
 * a(key, value) = put, b(key) = remove, a() = evictAll).
 */
public class c<K, V> extends LruCache<K, V> {

    public c(int maxSize) {
        super(maxSize);
    }

    public final V a(K key) {
        return get(key);
    }

    public final V a(K key, V value) {
        return put(key, value);
    }

    public final V b(K key) {
        return remove(key);
    }

    public final void a() {
        evictAll();
    }
}
