/*
 * Entry point started through the test runner: it builds the host activity once, opens each URL
 * from the urls property through the page helper and prints whether the plugin took it, then
 * prints each new script. The count of scripts already printed carries over from one URL to the
 * next, so every script is printed once.
 */
package app.host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the host activity with the plugin loaded, sends each URL of the
 * system property "urls" (space separated) through its WebView as the page would, and prints
 * every script the page gets back. Run: mvn test -Dtest=Start -Durls="..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws InterruptedException {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        int received = 0;
        // Trimming first means an unset or blank property yields one empty entry, which the check
        // below skips.
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            if (url.isEmpty()) {
                continue;
            }
            System.out.println("page opens " + url + (Page.open(activity, url) ? " (taken by the plugin)" : " (not taken)"));
            // Waits for at least one script beyond those printed, so a URL that gets no answer
            // costs the full five-second wait and prints nothing.
            List<String> scripts = Page.scripts(received + 1);
            for (String script : scripts.subList(received, scripts.size())) {
                System.out.println("page receives " + script);
            }
            // A reply that comes too late for one URL is printed under the next, since only the
            // total count is kept.
            received = scripts.size();
        }
    }
}
