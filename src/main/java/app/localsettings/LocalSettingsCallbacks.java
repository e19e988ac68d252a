/*
 * Shared helpers that send JSON results back to the page as scripts evaluated on the UI thread,
 * and that run runtime permission prompts. checkPermissions queues a callback and starts a prompt
 * with one fixed request code. The plugin forwards the activity's permission result to
 * onRequestPermissionsResult, which answers every queued callback and clears the queue. The data
 * and status helpers build the callback script with CallbackUtils and do nothing when no callback
 * name is given.
 */
package app.localsettings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActivityWithWebView;
import app.core.CallbackUtils;
import app.core.ManagedWebView;

public abstract class LocalSettingsCallbacks {

    /**
     * Callbacks waiting for a prompt's answer; static, so queued entries are shared across
     * activities until the next result with the matching request code arrives.
     */
    private static ArrayList<PendingPermission> pendingPermissionCallbacks = new ArrayList<>();

    public static void checkPermissions(Activity activity, String[] permissions, @Nullable PermissionCallback callback) {
        boolean allPermissionGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionGranted = false;
                break;
            }
        }

        // When everything is already granted no prompt is shown, and the callback runs at once on
        // the calling thread with a result array holding one PERMISSION_GRANTED entry per
        // permission.
        if (allPermissionGranted) {
            if (callback != null) {
                int[] grants = new int[permissions.length];
                Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);

                callback.onPermissionResult(permissions, grants);
            }
            return;
        }

        // A null callback still triggers the prompt but is not queued, so nothing is told the
        // answer.
        if (callback != null) {
            LocalSettingsCallbacks.pendingPermissionCallbacks.add(new PendingPermission(permissions, callback));
        }

        // 199 is the request code of the permission prompt
        ActivityCompat.requestPermissions(activity, permissions, 199);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 199) {
            return;
        }
        // Every queued callback receives the same result, the one for the latest prompt, whatever
        // permissions it asked for; the queue is then emptied so each callback runs at most once.
        for (PendingPermission pending : pendingPermissionCallbacks) {
            pending.callback.onPermissionResult(permissions, grantResults);
        }
        pendingPermissionCallbacks.clear();
    }

    public static void loadUrlIfPresent(ManagedWebView webView, String url) {
        if (url != null && webView != null) {
            webView.loadUrl(url);
        }
    }

    public static void evaluateScript(ManagedWebView webView, String script) {
        if (webView != null && script != null) {
            webView.evaluateScript(script);
        }
    }

    /**
     * Posts to the UI thread because the web view must be used there; an activity that is not an
     * ActivityWithWebView is skipped, and evaluateScript ignores a null web view or script.
     */
    public static void evaluateOnUiThread(Activity activity, String script) {
        activity.runOnUiThread(() -> {
            if (activity instanceof ActivityWithWebView) {
                ActivityWithWebView activityWithWebview = (ActivityWithWebView) activity;
                ManagedWebView webView = activityWithWebview.getWebView();

                evaluateScript(webView, script);
            }
        });
    }

    public static void runDataCallback(Activity activity, String callbackFunction, String dataToSend) {
        String callbackUrl;

        // An empty or null callback name means the page wants no answer, so nothing is sent;
        // otherwise the payload carries the data and status success.
        if (TextUtils.isEmpty(callbackFunction)) {
            return;
        }

        try {
            callbackUrl = CallbackUtils.buildCallbackUrl(
                    callbackFunction,
                    new JSONObject()
                            .put("data", dataToSend)
                            .put("status", "success")

            );
            evaluateOnUiThread(activity, callbackUrl);
        } catch (JSONException e) {
            Log.e("LocalSettings", "runStatusCallback: JSON error ", e);
        }
    }

    public static void runStatusCallback(Activity activity, String callbackFunction, String statusToSend) {
        String callbackUrl;

        // Same empty-name rule as runDataCallback; the payload carries only the status.
        if (TextUtils.isEmpty(callbackFunction)) {
            return;
        }

        try {
            callbackUrl = CallbackUtils.buildCallbackUrl(callbackFunction, new JSONObject().put("status", statusToSend));
            evaluateOnUiThread(activity, callbackUrl);
        } catch (JSONException e) {
            Log.e("LocalSettings", "runStatusCallback: JSON error ", e);
        }
    }
}
