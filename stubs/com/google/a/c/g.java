/*
 * Stand-in for the renamed Guava Hashing: a() gives a SHA-256 hash function whose
 * a(CharSequence, Charset) hands on to Guava's hashString; the HashCode prints as lower-case hex.
 */
package com.google.a.c;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;

public final class g {
    private final HashFunction function;

    private g(HashFunction function) {
        this.function = function;
    }

    public static g a() {
        return new g(Hashing.sha256());
    }

    public HashCode a(CharSequence input, Charset charset) {
        return function.hashString(input, charset);
    }
}
