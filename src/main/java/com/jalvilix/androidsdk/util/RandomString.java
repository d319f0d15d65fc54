/*
 * Generates random strings of one fixed length from digits and lowercase letters using
 * SecureRandom.
 */
package com.jalvilix.androidsdk.util;

import java.security.SecureRandom;
import java.util.Random;

public class RandomString {
    private final char[] buffer;
    /**
     * Holds the 36 characters 0 to 9 then a to z, filled once in the static block.
     */
    private static char[] ALPHANUMERIC;
    private final Random random = new SecureRandom();

    static {
        StringBuilder sb;

        sb = new StringBuilder();
        for (char aChar = '0'; aChar <= '9'; aChar++) {
            sb.append(aChar);
        }
        for (char aChar = 'a'; aChar <= 'z'; aChar++) {
            sb.append(aChar);
        }

        ALPHANUMERIC = sb.toString().toCharArray();
    }

    public RandomString(int length) {
        if (length < 1) throw new IllegalArgumentException("length < 1: " + length);
        // The buffer is reused by every nextString call; new String copies it, so returned strings
        // do not change on later calls.
        buffer = new char[length];
    }

    public String nextString() {
        for (int idx = 0; idx < buffer.length; ++idx)
            buffer[idx] = ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)];
        return new String(buffer);
    }
}
