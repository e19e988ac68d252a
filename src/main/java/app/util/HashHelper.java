/*
 * Combines any number of values into one hash code by the rules of Objects.hash: order matters, a
 * null entry counts as zero, and no arguments give 1.
 */
package app.util;

import java.util.Objects;

public final class HashHelper {

    private HashHelper() {
    }

    public static int hash(Object... values) {
        return Objects.hash(values);
    }
}
