/*
 * A HashMap that keeps a paired map from values back to keys, so each value maps to one key. The
 * public constructor builds the inverse, and the inverse points back at this map. Each put updates
 * both maps: put rejects a value already held by another key, while forcePut moves that value to
 * the new key. values() is the inverse's key set.
 */
package net.dorrilin.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BiMap<K, V> extends HashMap<K, V> {
    /**
     * Both maps reference each other, so writes through inverse() keep this map in step as well.
     */
    private BiMap<V, K> inverseMap;

    public BiMap() {
        inverseMap = new BiMap<>(this);
    }


    /**
     * Only the public constructor calls this, which stops the inverse from building its own
     * inverse without end.
     */
    private BiMap(BiMap<V,K> inverse) {
        inverseMap = inverse;
    }

    /**
     * With {1:"a"}, forcePut(2,"a") removes key 1 and leaves {2:"a"}, with the inverse mapping "a"
     * to 2.
     */
    public V forcePut(K key, V value) {
        K oldKey = inverseMap.get(value);
        if (oldKey != null && !oldKey.equals(key)) {
            remove(oldKey);
        }
        // The value this key had before is dropped from the inverse map.
        if (containsKey(key)) {
            inverseMap.remove(get(key));
        }

        inverseMap.inversePut(value ,key);
        return super.put(key, value);
    }

    public BiMap<V, K> inverse() {
        return inverseMap;
    }

    public K inverseGet(V key) {
        return inverseMap.get(key);
    }

    /**
     * Calls HashMap.put directly, skipping the overridden put, so updating one side does not start
     * an update of the other.
     */
    private V inversePut(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public V put(K key, V value) {
        // With {1:"a"}, put(2,"a") throws. put(1,"b") removes "a" from the inverse and then maps
        // "b" to 1.
        K oldKey = inverseMap.get(value);
        if (oldKey != null && !oldKey.equals(key)) {
            throw new IllegalArgumentException("Value already present in map");
        }
        // The value this key had before is dropped from the inverse map.
        if (containsKey(key)) {
            inverseMap.remove(get(key));
        }

        inverseMap.inversePut(value ,key);
        return super.put(key, value);
    }


    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Each entry goes through the checked put, so a duplicate value can throw after earlier
        // entries are already stored.
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Set<V> values() {
        // Returns the inverse's live key set, which holds exactly the values of this map.
        return inverseMap.keySet();
    }
}
