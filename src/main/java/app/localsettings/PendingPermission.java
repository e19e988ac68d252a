/*
 * Holds a permission request that is still waiting for its answer: the permissions asked for and
 * the callback to run.
 */
package app.localsettings;

public class PendingPermission {

    final String[] permissions;
    final PermissionCallback callback;

    public PendingPermission(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
    }
}
