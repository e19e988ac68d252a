/*
 * Serves the page's file save, read and delete requests, each chosen by an exact URL path. The
 * work runs on one private background thread, and a JSON status goes back to a named page callback
 * on the UI thread. Every operation takes the same steps: check the requested name against an
 * allowed pattern, rewrite it into a stored name, pick a base directory, then act on the file. The
 * directory is a shared Documents folder per package on Android 9 and older with mounted external
 * storage, and the app's private files directory otherwise. Storage permission is asked through
 * LocalSettingsCallbacks, whose prompt answers only after the operation has returned.
 */
package app.localsettings;

import static app.localsettings.LocalSettingsCallbacks.evaluateOnUiThread;
import static app.localsettings.LocalSettingsCallbacks.loadUrlIfPresent;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActivityWithWebView;
import app.core.CallbackUtils;

public class FileSystemManager {

    /**
     * Tag for this class's debug logs, also reached through getLogTag from the permission
     * callback.
     */
    private static final String logTag = "co.median.android.plugins.localsettings.FileSystemManager";

    public static String getLogTag() {
        return logTag;
    }

    /**
     * One worker thread per instance, so save, read and delete requests run strictly one after
     * another in the order handleRequest received them, and never on the caller's thread; results
     * reach the page only through evaluateOnUiThread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Deletes the stored file and reports status success, delete-error or file-not-found; the
     * callback name comes from statuscallback, falling back to callback, then to an empty string.
     */
    private void deleteFile(Activity activity, Uri uri, JSONObject params) {
        executor.execute(() -> {

            try {
                String filename = params.optString("filename");
                String statusCallback = params.optString("statuscallback",
                        params.optString("callback", ""));

                // The check runs on the raw name, before sanitizing, so a rejected name is
                // reported as filename-error and nothing on disk is touched.
                if (!validateFilename(activity, filename, statusCallback)) {
                    return;
                }
                filename = sanitizeFilename(filename);

                String filePath;
                // Android 9 (API 28) and older with mounted external storage use a shared
                // Documents folder and need storage permission; every other case uses the app's
                // private files directory, which needs none.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    // Returns true only when permission is already held; if a prompt is shown this
                    // returns false at once and the delete stops, and after a grant the prompt's
                    // callback reloads the original request URL so the whole request runs again.
                    if (!requestStoragePermission(activity, uri.toString(), null)) {
                        return;
                    }
                    String baseDirectory = activity.getExternalFilesDir(null).getAbsolutePath();
                    // Keeps everything before Android/data and appends Documents/<package>: for an
                    // external files dir of /sdcard/Android/data/pkg/files the result is
                    // /sdcard/Documents/pkg.
                    filePath = baseDirectory.substring(0, baseDirectory.indexOf("Android/data"));
                    filePath += "Documents" + File.separator + activity.getPackageName();
                } else {
                    filePath = activity.getFilesDir().getAbsolutePath();
                }

                File dir = new File(filePath);
                File file = null;
                JSONObject data;

                // file is assigned only when the directory exists, because && stops early; a
                // missing directory and a missing file both give file-not-found.
                if (dir.exists() && (file = new File(filePath, filename)).exists()) {
                    if (file.delete()) {
                        data = new JSONObject().put("status", "success");
                    } else {
                        data = new JSONObject().put("status", "delete-error");
                    }
                } else {
                    data = new JSONObject().put("status", "file-not-found");
                }

                String statusUrl = CallbackUtils.buildCallbackUrl(statusCallback, data);
                evaluateOnUiThread(activity, statusUrl);
            } catch (JSONException jsonException) {
                Log.d(logTag, "GoNative Delete file error: Caused by :- " + jsonException.getMessage());
            }
        });
    }

    /**
     * Returns the permission state known right now, not the user's answer: when the permission is
     * missing it queues a callback, starts the prompt and returns false, because the callback runs
     * only later, when the activity receives the result. On grant the callback reloads url in the
     * web view to retry the request, and on denial it sends permission-denied to callback when one
     * is given. The grant path casts activity to ActivityWithWebView, so callers must pass such an
     * activity.
     */
    private boolean requestStoragePermission(Activity activity, String url, String callback) {
        // A one-element array lets the anonymous callback write the flag, since captured locals
        // must be effectively final.
        boolean[] permissionGranted = {false};

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            LocalSettingsCallbacks.checkPermissions(activity,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    new PermissionCallback() {
                        @Override
                        public void onPermissionResult(String[] permissions, int[] grantResults) {
                            // An empty result array counts as a denial.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                permissionGranted[0] = true;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadUrlIfPresent(((ActivityWithWebView) activity).getWebView(), url);
                                    }
                                });
                            } else {
                                permissionGranted[0] = false;
                                // Delete and read pass null here, so only a save reports
                                // permission-denied to the page.
                                if (callback != null) {
                                    try {
                                        String statusUrl = CallbackUtils.buildCallbackUrl(callback,
                                                new JSONObject().put("status", "permission-denied"));
                                        evaluateOnUiThread(activity, statusUrl);
                                    } catch (JSONException exception) {
                                        Log.d(getLogTag(), "Error sending permission status to callback :- "+exception.getMessage());
                                    }
                                }
                            }
                        }
                    });

        } else {
            permissionGranted[0] = true;
        }

        return permissionGranted[0];
    }

    /**
     * Maps an already validated name to the stored name: it is cut to at most 255 characters, then
     * every dot and every space becomes an underscore, so "my notes.txt" is stored as
     * my_notes_txt. Read and delete apply the same mapping, so they find what save wrote. Names
     * such as a.b and a_b map to the same file.
     */
    private String sanitizeFilename(String filename) {
        if (filename.length() > 255) {
            filename = filename.substring(0, 255);
        }
        if (filename.contains(".")) {
            // The regex dot is escaped so that only literal dots are replaced, not every
            // character.
            filename = filename.replaceAll("\\.", "_");
        }
        if (filename.contains(" ")) {
            filename = filename.replaceAll(" ", "_");
        }

        return filename;
    }

    /**
     * Reads the whole file as UTF-8 text and sends it as data with status success, or sends
     * file-not-found or read-error; unlike save and delete it takes the callback name only from
     * callback, ignoring statuscallback.
     */
    private void readFile(Activity activity, Uri uri, JSONObject params) {
        executor.execute(() -> {
            String callbackUrl = null;
            String statusCallback = params.optString("callback");
            try {
                String filename = params.optString("filename");
                if (!validateFilename(activity, filename, statusCallback)) {
                    return;
                }

                filename = sanitizeFilename(filename);

                String filePath;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

                    // Same permission gate as delete: a missing permission stops the read now, and
                    // the request URL is reloaded after a grant.
                    if (!requestStoragePermission(activity, uri.toString(), null)) {
                        return;
                    }

                    String baseDirectory = activity.getExternalFilesDir(null).getAbsolutePath();
                    filePath = baseDirectory.substring(0, baseDirectory.indexOf("Android/data"));
                    filePath += "Documents" + File.separator + activity.getPackageName();
                } else {
                    filePath = activity.getFilesDir().getAbsolutePath();
                }

                File dir = new File(filePath);
                File file = null;
                JSONObject data;

                if (dir.exists() && (file = new File(filePath, filename)).exists()) {
                    StringBuilder builder = new StringBuilder();
                    // Reads one character at a time into memory, so the full file content ends up
                    // in the callback payload; try-with-resources closes the stream even when a
                    // read fails.
                    try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                        int c;
                        while ((c = reader.read()) != -1) {
                            builder.append((char) c);
                        }
                    }
                    data = new JSONObject()
                            .put("data", builder.toString())
                            .put("status", "success");
                } else {
                    data = new JSONObject().put("status", "file-not-found");
                }

                callbackUrl = CallbackUtils.buildCallbackUrl(statusCallback, data);
                evaluateOnUiThread(activity, callbackUrl);
            } catch (IOException ioException) {
                // An I/O failure is still reported to the page as read-error, then logged.
                try {
                    callbackUrl = CallbackUtils.buildCallbackUrl(statusCallback, new JSONObject().put("status", "read-error"));
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                evaluateOnUiThread(activity, callbackUrl);
                Log.d(logTag, "GoNative read preferences error:- Caused by: " +ioException.getMessage());
            } catch (JSONException jsonException) {
                Log.d(logTag, "GoNative read preferences error: JSON Exception - Caused by: " +jsonException.getMessage());
            }
        });
    }

    /**
     * Writes data as UTF-8 into the named file and sends success only when a callback name was
     * given; any exception along the way is logged and reported as write-error through
     * runStatusCallback, which does nothing for an empty callback name.
     */
    private void writeFile(Activity activity, Uri uri, JSONObject params) {
        executor.execute(() -> {
            String statusCallback = params.optString("statuscallback",
                    params.optString("callback", ""));
            try {
                String filename = params.optString("filename");

                // On Android 9 and older the permission check comes first, before the name is
                // validated and whatever the storage state, and it passes statusCallback so a
                // denial reaches the page as permission-denied.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                        && !requestStoragePermission(activity, uri.toString(), statusCallback)
                ) {
                    /*
                     For Android 9 below
                     and storage permission is denied
                    */
                    return;
                }

                if (!validateFilename(activity, filename, statusCallback)) {
                    return;
                }

                filename = sanitizeFilename(filename);
                // optString returns an empty string when data is missing, so such a request writes
                // an empty file rather than failing.
                String content = params.optString("data");

                String filePath;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    String baseDirectory = activity.getExternalFilesDir(null).getAbsolutePath();
                    filePath = baseDirectory.substring(0, baseDirectory.indexOf("Android/data"));
                    filePath += "Documents" + File.separator + activity.getPackageName();
                } else {
                    filePath = activity.getFilesDir().getAbsolutePath();
                }

                File dir = new File(filePath);

                // mkdir creates only the last path segment, the package folder under Documents;
                // newer versions skip this because they use the private files directory, which
                // already exists.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !dir.exists()) {
                    dir.mkdir();
                }

                File file = new File(filePath, filename);

                if (!file.exists()) {
                    file.createNewFile();
                }

                // FileOutputStream opened without append truncates the file, so a save fully
                // replaces earlier content.
                try (OutputStream os = new FileOutputStream(file)) {
                    os.write(content.getBytes(StandardCharsets.UTF_8));
                }
                // Without a callback name a successful save is silent.
                if (!statusCallback.isEmpty()) {
                    JSONObject data = new JSONObject().put("status", "success");

                    String statusUrl = CallbackUtils.buildCallbackUrl(statusCallback, data);
                    evaluateOnUiThread(activity, statusUrl);
                }

            } catch (Exception exception) {
                // Any failure, including a JSON error while building the success reply, ends here
                // as write-error.
                Log.d(logTag, "GoNative Preferences error :- " + exception.getMessage());
                LocalSettingsCallbacks.runStatusCallback(activity, statusCallback, "write-error");
            }

        });
    }

    /**
     * Accepts only names of one or more letters, digits, hyphens, underscores, dots and spaces, so
     * an empty name fails, as does one with a slash such as a/b.txt. On failure it sends
     * filename-error and returns false, which callers take as a signal to stop.
     */
    private boolean validateFilename(Activity activity, String filename, String statusCallback){
        if (!filename.matches("[-_. A-Za-z0-9]+")) {
            try {
                String url = CallbackUtils.buildCallbackUrl(statusCallback,
                        new JSONObject().put("status", "filename-error")
                );
                evaluateOnUiThread(activity, url);
            } catch (JSONException jsonException) {
                Log.d(logTag, "GoNative Callback Error :- " + jsonException.getMessage());
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * Dispatches on the exact path /filesystem/save, /filesystem/read or /filesystem/delete; a
     * null URI, null params or any other path is ignored without a callback.
     */
    public void handleRequest(Activity activity, Uri requestUri, JSONObject params) {
        if (requestUri != null) {
            if (requestUri.getPath().contains("/filesystem/")) {
                if ("/filesystem/save".equals(requestUri.getPath()) && params != null) {
                    writeFile(activity, requestUri, params);
                } else if ("/filesystem/read".equals(requestUri.getPath()) && params != null) {
                    readFile(activity, requestUri, params);
                } else if ("/filesystem/delete".equals(requestUri.getPath()) && params != null) {
                    deleteFile(activity, requestUri, params);
                }
            }
        }
    }
}
