/*
 * Holds two final references with equals and hashCode based on both values; either may be null and
 * is compared with null-aware checks. Serialization works only when both values are serializable.
 */
package com.jalvilix.androidsdk.util;

import java.io.Serializable;

public class Tuple<T, U> implements Serializable {
    public final T first;
    public final U second;

    // No sanity checking
    public Tuple(T t, U u) {
        this.first = t;
        this.second = u;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact Tuple class, so an instance of a subclass never equals a Tuple, even
        // with equal fields.
        if (obj == null || obj.getClass() != Tuple.class) {
            return false;
        }

        @SuppressWarnings("unchecked")
        Tuple sd = (Tuple) obj;
        return (first == null ? sd.first == null : first.equals(sd.first))
                && (second == null ? sd.second == null : second.equals(sd.second));
    }

    @Override
    public int hashCode() {
        int hash = 0;

        if (first == null) {
            hash = 0;
        } else {
            hash = first.hashCode();
        }

        // Combines the values as first.hashCode() * 29 + second.hashCode(), with null counting as
        // 0; Integer 2 and Integer 3 give 2*29+3 = 61. Overflow wraps around.
        hash *= 29;

        if (second != null) {
            hash += second.hashCode();
        }

        return hash;
    }

    @Override
    public String toString() {
        // Prints both values separated by a comma and space, with null shown as null; (1, x) gives
        // "1, x".
        return first + ", " + second;
    }
}
