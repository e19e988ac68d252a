/*
 * Handles the same set, get, delete and deleteAll requests as the non-persistent store, but
 * against the user_preferences_backup store. After each change it calls BackupManager.dataChanged
 * so Android's backup system can schedule a backup of that data. Requests run on one background
 * thread in arrival order and answer the page through the LocalSettingsCallbacks helpers.
 */
package app.localsettings;

import static app.localsettings.LocalSettingsCallbacks.runDataCallback;
import static app.localsettings.LocalSettingsCallbacks.runStatusCallback;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PersistentPreferences {

    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Created once from the activity in the constructor and used only to signal dataChanged.
     */
    private final BackupManager backupManager;

    public PersistentPreferences(Activity activity) {
        backupManager = new BackupManager(activity);
    }

    private void getPreference(Activity activity, String key, String callback) {
        executor.execute(() -> {
            // A missing key and a key stored as an empty string both answer preference-not-found,
            // because of the empty default.
            String value = PreferenceStorage.getValue(activity, "user_preferences_backup", key, "");
            if (TextUtils.isEmpty(value)) {
                runStatusCallback(activity, callback, "preference-not-found");
            } else {
                runDataCallback(activity, callback, value);
            }
        });
    }

    private void setPreference(Activity activity, String key, String value, String callback) {
        executor.execute(() -> {
            PreferenceStorage.setValue(activity, "user_preferences_backup", key, value);
            // Called after the write, so the backup system is told only once the new value is
            // stored; it runs even when no callback is given.
            backupManager.dataChanged();
            if (!TextUtils.isEmpty(callback)) {
                runStatusCallback(activity, callback, "success");
            }
        });
    }

    public void deletePreference(Activity activity, String key, String callback) {
        executor.execute(() -> {
            PreferenceStorage.deleteValue(activity, "user_preferences_backup", key);
            // Here the page is answered before dataChanged is called, unlike set; both steps still
            // run on the same worker thread.
            runStatusCallback(activity, callback, "success");
            backupManager.dataChanged();
        });
    }

    public void deleteAllPreferences(Activity activity, String callback) {
        executor.execute(() -> {
            PreferenceStorage.deleteAll(activity, "user_preferences_backup");
            runStatusCallback(activity, callback, "success");
            backupManager.dataChanged();
        });
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject options) {
        String callback;
        if (uri != null) {
            if (uri.getPath().contains("/persistent/")) {
                // statuscallback takes priority over callback; an empty result means success
                // replies are skipped, and a missing key or value arrives as an empty string.
                callback = options.optString("statuscallback", options.optString("callback", ""));

                if ("/persistent/set".equals(uri.getPath())) {
                    setPreference(activity,
                            options.optString("key"),
                            options.optString("value"),
                            callback
                    );
                } else if ("/persistent/get".equals(uri.getPath())) {
                    getPreference(activity,
                            options.optString("key"),
                            callback
                    );
                } else if ("/persistent/delete".equals(uri.getPath())) {
                    deletePreference(activity,
                            options.optString("key"),
                            callback
                    );
                } else if ("/persistent/deleteAll".equals(uri.getPath())) {
                    deleteAllPreferences(activity, callback);
                }
            }
        }
    }
}
