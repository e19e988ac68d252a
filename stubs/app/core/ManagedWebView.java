// Stand-in for the host app's web view wrapper.
package app.core;

public interface ManagedWebView {

    void loadUrl(String url);

    void evaluateScript(String script);
}
