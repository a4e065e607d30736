package com.ralnerex.util;

/**
 * Simple math helpers.
 * 
 */
public final class MathUtil {
    private MathUtil() {}

    /**
     * Returns ten raised to <code>pow</code>, but at least 10; <code>base</code> is not used.
     */
    public static double powerOfTen(double base, int pow) {
        double res = 10;

        // Example: pow 3 gives 1000, while pow 1, 0 or negative gives 10.
        for (int i = 1; i < pow; i++) {
            res *= 10;
        }
        return res;
    }
}
