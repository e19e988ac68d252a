/*
 * Test helper that drives the host activity from the page's side under Robolectric. open hands a
 * URL to the WebView client, and the scripts the host sends back are read from the log under the
 * host's tag. call joins the two by counting the scripts seen before the navigation and waiting
 * for exactly one more, and result parses the callback argument out of a script. Waiting idles the
 * main looper in short steps, so work posted back from background threads gets to run.
 */
package app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** Plays the page's part: navigates the host's WebView and reads the scripts it gets back. */
public final class Page {

    private Page() {
    }

    /** Sends a page navigation through the WebView's client; true when the URL was taken. */
    public static boolean open(HostActivity activity, String url) {
        // Expects the WebView to be the first child of the content view; the cast fails otherwise.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Calls the client directly as a navigation would, so nothing is loaded and the return
        // value is the plugin's decision.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Answers the activity's pending permission request as the system does. */
    public static void permissionResult(HostActivity activity, int requestCode, String[] permissions, int grantResult) {
        // Every permission gets the same grant result, e.g. one denied value for each name asked
        // for.
        int[] grantResults = new int[permissions.length];
        Arrays.fill(grantResults, grantResult);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        // The who key is the one Activity uses to tell permission answers apart from ordinary
        // results, so its own dispatch passes the names and results to its permission handling
        // under this request code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    /** Sends a page navigation that the plugin must take and returns the callback argument it answers with. */
    public static JSONObject call(HostActivity activity, String url) throws InterruptedException, JSONException {
        // Counting first lets result pick the script this call caused even with earlier ones in
        // the log; e.g. with 3 already seen it waits for and reads the 4th.
        int received = scripts(0).size();
        if (!open(activity, url)) {
            throw new AssertionError("not taken: " + url);
        }
        return result(received + 1);
    }

    /** Waits up to five seconds until the page has received {@code count} scripts, and returns those seen. */
    public static List<String> scripts(int count) throws InterruptedException {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(HostActivity.logTag);
        // A count already reached returns at once without sleeping.
        for (int i = 0; i < 500 && logs.size() < count; i++) {
            Thread.sleep(10);
            // Idling the main looper runs callbacks posted to it, such as a reply queued from a
            // background thread, before the log is read again.
            shadowOf(Looper.getMainLooper()).idle();
            logs = ShadowLog.getLogsForTag(HostActivity.logTag);
        }
        // When time runs out this may hold fewer than count scripts, and callers check the size.
        return logs.stream().map(log -> log.msg).toList();
    }

    /** The argument of the callback in the {@code count}th script the page received. */
    public static JSONObject result(int count) throws InterruptedException, JSONException {
        List<String> scripts = scripts(count);
        if (scripts.size() < count) {
            throw new AssertionError("page received " + scripts.size() + " scripts, not " + count);
        }
        String script = scripts.get(count - 1);
        // Takes the text between the first opening parenthesis and the last character, so it
        // expects a script shaped like name({...}); e.g. done({"status":"success"}) yields
        // {"status":"success"}.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }
}
