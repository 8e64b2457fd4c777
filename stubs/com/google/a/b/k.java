/*
 * Stand-in for the renamed Guava multimap: hands on to Guava's LinkedListMultimap, which keeps
 * entries in insertion order.
 */
package com.google.a.b;

import com.google.common.collect.LinkedListMultimap;

import java.util.Collection;
import java.util.Map;

public class k<K, V> {
    private final LinkedListMultimap<K, V> map = LinkedListMultimap.create();

    public boolean a(K key, V value) {
        return map.put(key, value);
    }

    public int b() {
        return map.size();
    }

    public boolean b(Object key) {
        return map.containsKey(key);
    }

    public Collection<Map.Entry<K, V>> e() {
        return map.entries();
    }
}
