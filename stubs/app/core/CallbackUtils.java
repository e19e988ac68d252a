// Stand-in for the host app's callback helper.
package app.core;

import org.json.JSONObject;

public class CallbackUtils {

    /** The JavaScript that calls the page's function {@code callback} with {@code data}. */
    public static String buildCallbackUrl(String callback, JSONObject data) {
        return callback + "(" + data + ")";
    }
}
