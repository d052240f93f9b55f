/*
 * Generates random ten-digit integer ids from a SecureRandom.
 */
package com.elvotia.app.util;

import java.security.SecureRandom;
import java.util.Random;

public class SystemUtil {

    private static final int MIN_RANDOM_ID = 1000000000;
    private static final int MAX_RANDOM_ID = 2000000000;

    private static final Random random = new SecureRandom();

    /**
     * Static use only.
     */
    private SystemUtil() {
    }

    /**
     * A random row id in [1 000 000 000, 2 000 000 000). Ids below 1e9 count as "old" ids (storage
     * upgrade), and the sync validator and file-name patterns need ten digits starting with 1.
     */
    public static int getRandomIntId() {
        // nextInt(1 000 000 000) gives 0 to 999 999 999, so the sum stays within int range and
        // never reaches 2 000 000 000.
        return MIN_RANDOM_ID + random.nextInt(MAX_RANDOM_ID - MIN_RANDOM_ID);
    }
}
