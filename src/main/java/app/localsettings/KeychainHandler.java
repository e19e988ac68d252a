/*
 * Serves the keychain part of the local settings requests. handleRequest picks save, get or delete
 * by the URI path and hands the work to one background thread, which uses PreferenceStorage on the
 * "keychain" file and then answers the page through the shared callback helpers. Because that
 * executor has a single thread, requests run one at a time in arrival order, so a get sent after a
 * save sees the saved value. A null URI or an unknown path gets no answer at all.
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

public class KeychainHandler {

    /**
     * Preferences file holding keychain entries, kept apart from the files of the other stores;
     * entries written under another name are not read here.
     */
    private static final String keychainFile = "keychain";

    /**
     * Each handler owns its own queue, so requests are ordered only against others sent through
     * the same handler.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private void getValue(Activity activity, String key, String callback) {
        executor.execute(() -> {
            String value = PreferenceStorage.getValue(activity, keychainFile, key, "");
            // Empty is also the default for a missing key, so a key saved with an empty value
            // reads back as key-not-found, the same as one never saved.
            if (TextUtils.isEmpty(value)) {
                runStatusCallback(activity, callback, "key-not-found");
            } else {
                runDataCallback(activity, callback, value);
            }
        });
    }

    private void saveValue(Activity activity, String key, String value, String callback) {
        executor.execute(() -> {
            PreferenceStorage.setValue(activity, keychainFile, key, value);
            // The status goes out once apply has updated the in-memory values, so a get queued
            // after this one already finds the value.
            runStatusCallback(activity, callback, "success");
        });
    }

    private void deleteValue(Activity activity, String key, String callback) {
        executor.execute(() -> {
            PreferenceStorage.deleteValue(activity, keychainFile, key);
            runStatusCallback(activity, callback, "success");
        });
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject options) {
        if (uri != null) {
            // The status callback name wins over the plain one, and with neither the empty string
            // is passed on; e.g. statuscallback=saved&callback=got answers to saved.
            String callback = options.optString("statuscallback", options.optString("callback", ""));

            // Paths must match exactly, and a key or value missing from options is read as the
            // empty string.
            if ("/keychain/save".equals(uri.getPath())) {
                saveValue(activity, options.optString("key"), options.optString("value"), callback);
            } else if ("/keychain/get".equals(uri.getPath())) {
                getValue(activity, options.optString("key"), callback);
            } else if ("/keychain/delete".equals(uri.getPath())) {
                deleteValue(activity, options.optString("key"), callback);
            }
        }
    }
}
