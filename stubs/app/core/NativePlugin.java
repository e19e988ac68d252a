// Stand-in for the host app's plugin base class: the host loads each plugin and hands it these calls.
package app.core;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

public class NativePlugin {

    public void initialize(Activity activity, boolean isAfterTransition) {
    }

    public boolean shouldOverrideUrlLoading(Activity activity, Uri url, JSONObject options) {
        return false;
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
