/*
 * Holds one int constant, resourceId, assigned once in a static initializer.
 */
package app.res;

public abstract class IntResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2130969676;
    }
}
