/*
 * Stand-in for the renamed Guava multimap factory: m() makes an empty insertion-ordered multimap.
 */
package com.google.a.b;

public class g {
    public static <K, V> k<K, V> m() {
        return new k<>();
    }
}
