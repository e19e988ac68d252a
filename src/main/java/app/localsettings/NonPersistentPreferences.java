/*
 * Handles the page's set, get, delete and deleteAll requests for key-value preferences kept in the
 * user_preferences store of PreferenceStorage, each chosen by exact path. Every request runs on
 * one background thread in arrival order, and results go to the page through the
 * LocalSettingsCallbacks status and data helpers.
 */
package app.localsettings;

import static app.localsettings.LocalSettingsCallbacks.runDataCallback;
import static app.localsettings.LocalSettingsCallbacks.runStatusCallback;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NonPersistentPreferences {

    /**
     * Single worker thread, so a set followed by a get for the same key runs in that order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private void getPreference(Activity activity, String key, String callback) {
        executor.execute(() -> {
            // The empty default makes a missing key and a key stored as an empty string look the
            // same: both answer preference-not-found.
            String value = PreferenceStorage.getValue(activity, "user_preferences", key, "");

            if (TextUtils.isEmpty(value)) {
                runStatusCallback(activity, callback, "preference-not-found");
            } else {
                runDataCallback(activity, callback, value);
            }
        });
    }

    private void setPreference(Activity activity, String key, String value, String callback) {
        executor.execute(() -> {
            PreferenceStorage.setValue(activity, "user_preferences", key, value);

            // A set with no callback name finishes silently.
            if (!TextUtils.isEmpty(callback)) {
                runStatusCallback(activity, callback, "success");
            }
        });
    }

    public void deletePreference(Activity activity, String key, String callback) {
        executor.execute(() -> {
            PreferenceStorage.deleteValue(activity, "user_preferences", key);
            // Reports success whether or not the key existed; runStatusCallback drops the reply
            // when the callback name is empty.
            runStatusCallback(activity, callback, "success");
        });
    }

    public void deleteAllPreferences(Activity activity, String callback) {
        executor.execute(() -> {
            PreferenceStorage.deleteAll(activity, "user_preferences");
            runStatusCallback(activity, callback, "success");
        });
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject options) {
        String callback;
        if (uri != null) {
            if (uri.getPath().contains("/nonpersistent/")) {

                // statuscallback wins over callback, and with neither the empty name means no
                // answer is sent; a missing key or value becomes an empty string through
                // optString.
                callback = options.optString("statuscallback", options.optString("callback", ""));
                if ("/nonpersistent/set".equals(uri.getPath())) {
                    setPreference(activity,
                            options.optString("key"),
                            options.optString("value"),
                            callback
                    );
                } else if ("/nonpersistent/get".equals(uri.getPath())) {
                    getPreference(activity,
                            options.optString("key"),
                            callback
                    );
                } else if ("/nonpersistent/delete".equals(uri.getPath())) {
                    deletePreference(activity,
                            options.optString("key"),
                            callback
                    );
                } else if ("/nonpersistent/deleteAll".equals(uri.getPath())) {
                    deleteAllPreferences(activity, callback);
                }
            }
        }
    }
}
