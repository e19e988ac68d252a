/*
 * Plugin entry point that claims web view URLs addressed to the localpreferences host and routes
 * them by path to the keychain, non-persistent, persistent or file system handler. initialize must
 * run before any request, because it creates the handlers that routing uses.
 */
package app.localsettings;

import static app.localsettings.LocalSettingsCallbacks.runStatusCallback;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import app.core.AppConfig;
import app.core.NativePlugin;

public class GoNativePreferencesPlugin extends NativePlugin {

    private static final String logTag = "GoNativePreferences";

    /**
     * Static, so the handlers are shared by every instance and replaced each time initialize runs.
     */
    private static NonPersistentPreferences nonPersistentPrefs;
    private static PersistentPreferences persistentPrefs;
    private static FileSystemManager fileSystemManager;
    private static KeychainHandler keychainHandler;

    public GoNativePreferencesPlugin() {
        super();
    }

    @Override
    public void initialize(Activity activity, boolean isAfterTransition) {
        nonPersistentPrefs = new NonPersistentPreferences();
        persistentPrefs = new PersistentPreferences(activity);
        fileSystemManager = new FileSystemManager();
        keychainHandler = new KeychainHandler();
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity activity, Uri url, JSONObject options) {
        AppConfig appConfig = AppConfig.getInstance(activity);

        // Either of the two accepted schemes works, but the host must be exactly localpreferences.
        if (("median".equals(url.getScheme()) || "gonative".equals(url.getScheme())) && ("localpreferences".equals(url.getHost()))) {
            if (appConfig.nativeDataStoreEnabled) {
                routeRequest(activity, url, options);
            } else {
                Log.e(logTag, "shouldOverrideUrlLoading: Native data store plugin disabled");
            }
            // Returns true for every matching URL, even when the data store is disabled in
            // AppConfig, so such a URL is claimed here but dropped with only an error log.
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LocalSettingsCallbacks.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Checks path markers in a fixed order and hands the request to the first handler that
     * matches; a path matching none is ignored. The /persistent/ test does not match
     * /nonpersistent/ paths, because the character before persistent there is n, not a slash.
     */
    public void routeRequest(Activity activity, Uri uri, JSONObject options) {

        if (uri.getPath().contains("/keychain/")) {

            if (keychainHandler != null) {
                keychainHandler.handleRequest(activity, uri, options);
            } else {
                // Without a keychain handler the page still gets an answer, not-supported, through
                // statuscallback or, failing that, callback.
                String callback = options.optString("statuscallback", options.optString("callback", ""));
                runStatusCallback(activity, callback, "not-supported");
            }
            return;
        }

        if (uri.getPath().contains("/nonpersistent/")) {
            nonPersistentPrefs.handleRequest(activity, uri, options);
            return;
        }

        if (uri.getPath().contains("/persistent/")) {
            persistentPrefs.handleRequest(activity, uri, options);
            return;
        }

        if (uri.getPath().contains("/filesystem/")) {
            fileSystemManager.handleRequest(activity, uri, options);
        }
    }
}
