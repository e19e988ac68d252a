// Stand-in for the host app's activity: a real WebView as content, the preferences plugin loaded
// and a ContactsHelper ready for callers. Every script sent back to the page is also logged.
package app.host;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActivityWithWebView;
import app.core.ManagedWebView;
import app.core.NativePlugin;
import app.localsettings.GoNativePreferencesPlugin;
import contacts.ContactsHelper;

public class HostActivity extends AppCompatActivity implements ActivityWithWebView {

    public static final String logTag = "HostActivity";

    private final NativePlugin plugin = new GoNativePreferencesPlugin();
    private ManagedWebView managedWebView;
    private ContactsHelper contactsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                JSONObject options = new JSONObject();
                try {
                    for (String name : uri.getQueryParameterNames()) {
                        options.put(name, uri.getQueryParameter(name));
                    }
                } catch (JSONException e) {
                    Log.e(logTag, "query parameters", e);
                }
                return plugin.shouldOverrideUrlLoading(HostActivity.this, uri, options);
            }
        });
        setContentView(webView);
        managedWebView = new ManagedWebView() {
            @Override
            public void loadUrl(String url) {
                webView.loadUrl(url);
            }

            @Override
            public void evaluateScript(String script) {
                Log.i(logTag, script);
                webView.evaluateJavascript(script, null);
            }
        };
        plugin.initialize(this, false);
        contactsHelper = new ContactsHelper(this);
    }

    @Override
    public ManagedWebView getWebView() {
        return managedWebView;
    }

    public ContactsHelper getContactsHelper() {
        return contactsHelper;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        plugin.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
