/*
 * Receives a permission answer, with each grant result at the same index as its permission.
 */
package app.localsettings;

public interface PermissionCallback {

    void onPermissionResult(String[] permissions, int[] grantResults);
}
