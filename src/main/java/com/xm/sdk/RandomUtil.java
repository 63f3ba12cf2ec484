/*
 * Makes strings of random decimal digits from one shared Random instance.
 */
package com.xm.sdk;

import java.util.Random;

public class RandomUtil {
    private static final Random random = new Random();

    /** A string of length random digits. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        // A length of zero or below skips the loop.
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
