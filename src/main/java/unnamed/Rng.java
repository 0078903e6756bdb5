/*
 * Wraps one shared Random; nextInt throws IllegalArgumentException when n is not positive.
 */
package unnamed;

import java.util.Random;

public final class Rng {
    private static final Random random = new Random();

    private Rng() {
    }

    /** Returns 0 to n - 1. */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }
}
