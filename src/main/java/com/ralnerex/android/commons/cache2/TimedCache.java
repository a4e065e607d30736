/*
 * Keeps values and their store times in two parallel maps guarded by the instance lock; expiry is
 * checked only when get is called, so stale entries stay in memory until then.
 */
package com.ralnerex.android.commons.cache2;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache whose entries expire a fixed time after they were stored.
 */
public final class TimedCache<K, V> {

   public TimedCache(long pTtl) {
      ttlMillis = pTtl;
      values = new HashMap<K, V>();
      timestamps = new HashMap<K, Long>();
   }

   public final void put(K pKey, V pData) {
      synchronized (this) {
         values.put(pKey, pData);
         // Putting the key again restarts its age.
         timestamps.put(pKey, System.currentTimeMillis());
      }
   }

   public final V get(K pKey) {
      synchronized (this) {
         Long stamp = timestamps.get(pKey);
         // An entry expires once its age reaches ttlMillis: with a ttl of 1000 and a store at
         // 5000, a get at 6000 removes it.
         if (stamp != null && System.currentTimeMillis() - stamp.longValue() >= ttlMillis) {
            return remove(pKey);
         }
         return values.get(pKey);
      }
   }

   public final V remove(K pKey) {
       synchronized (this) {
           timestamps.remove(pKey);
           return values.remove(pKey);
       }
   }

   private final Map<K, V> values;

   private final Map<K, Long> timestamps;

   private final long ttlMillis;
}
