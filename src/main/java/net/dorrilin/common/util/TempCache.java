/*
 * Map-backed cache whose entries expire a given number of milliseconds after they are put. Two
 * maps keyed alike hold the value and its expiry time, and get removes an expired entry from both
 * the first time it is read after expiry.
 */
package net.dorrilin.common.util;

import java.util.HashMap;
import java.util.Map;

import androidx.annotation.NonNull;

public class TempCache<K, V> {

    // Member Variables
    private Map<K, V> data = new HashMap<>();
    private Map<K, Long> expirationTimestamps = new HashMap<>();

    // Public APIs
    public void put(K key, @NonNull V value, long expirationDurationMillis) {
        data.put(key, value);
        // The expiry is absolute wall-clock time; putting with a duration of 5000 at time T makes
        // the entry stale from T+5000 onward, and putting the same key again resets it.
        expirationTimestamps.put(key, System.currentTimeMillis() + expirationDurationMillis);
    }

    public V get(K key) {
        V result = data.get(key);
        if (result != null) {
            // verify that value still valid
            if (expirationTimestamps.get(key) <= System.currentTimeMillis()) {
                data.remove(key);
                expirationTimestamps.remove(key);
                result = null;
            }
        }
        return result;
    }
}
