/*
 * Holds three int constants for small, medium and large margins, assigned once in a static
 * initializer.
 */
package app.res;

public abstract class DimenResourceIds {
    public static final int marginSmall;
    public static final int marginMedium;
    public static final int marginLarge;

    static {
        marginSmall = 2131165359;
        marginMedium = 2131165360;
        marginLarge = 2131165361;
    }
}
