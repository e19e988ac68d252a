// Stand-in for the host app's interface of an activity that shows the page.
package app.core;

public interface ActivityWithWebView {

    ManagedWebView getWebView();
}
