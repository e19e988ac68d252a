/*
 * Runs the local settings plugin end to end through the page helper: each test sends URLs as the
 * page would and checks the status and data of the callback it answers with. It covers the
 * non-persistent, persistent, file and keychain stores and shows that they stay separate. It also
 * covers which URLs are taken and when they are routed, and how a pending permission request is
 * matched to the activity's answer. Each test gets a fresh activity, and the calls within a test
 * depend on the earlier ones in order.
 */
package app.localsettings;

import static app.host.Page.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AppConfig;
import app.host.HostActivity;
import app.host.Page;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {

    private static final String base = "median://localpreferences";

    /**
     * Built anew for every test method, since JUnit creates a new test instance each time.
     */
    private final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

    private static void assertStatus(String status, JSONObject result) {
        // A missing status reads as the empty string, so the assertion fails on the comparison
        // rather than throwing.
        assertEquals(status, result.optString("status"));
    }

    @Test
    public void nonPersistentSetGetDeleteAndDeleteAll() throws Exception {
        String prefs = base + "/nonpersistent/";
        // Uses statuscallback where the other calls use callback, so both names must reach the
        // page.
        assertStatus("success", call(activity, prefs + "set?key=color&value=blue&statuscallback=done"));
        JSONObject got = call(activity, prefs + "get?key=color&callback=got");
        assertStatus("success", got);
        assertEquals("blue", got.getString("data"));
        // A key that was never set answers preference-not-found rather than empty data.
        assertStatus("preference-not-found", call(activity, prefs + "get?key=size&callback=got"));

        assertStatus("success", call(activity, prefs + "delete?key=color&callback=done"));
        assertStatus("preference-not-found", call(activity, prefs + "get?key=color&callback=got"));

        call(activity, prefs + "set?key=a&value=1&callback=done");
        call(activity, prefs + "set?key=b&value=2&callback=done");
        // deleteAll removes both keys set just before it, not only the last one.
        assertStatus("success", call(activity, prefs + "deleteAll?callback=done"));
        assertStatus("preference-not-found", call(activity, prefs + "get?key=a&callback=got"));
        assertStatus("preference-not-found", call(activity, prefs + "get?key=b&callback=got"));
    }

    @Test
    public void persistentChangesAreKeptAndToldToTheBackupManager() throws Exception {
        String prefs = base + "/persistent/";
        assertStatus("success", call(activity, prefs + "set?key=token&value=t1&callback=done"));
        assertEquals("t1", call(activity, prefs + "get?key=token&callback=got").getString("data"));
        // The same key is unknown to the non-persistent store, so the two stores do not share
        // entries.
        assertStatus("preference-not-found", call(activity, base + "/nonpersistent/get?key=token&callback=got"));

        assertStatus("success", call(activity, prefs + "delete?key=token&callback=done"));
        assertStatus("preference-not-found", call(activity, prefs + "get?key=token&callback=got"));
        call(activity, prefs + "set?key=other&value=o&callback=done");
        assertStatus("success", call(activity, prefs + "deleteAll?callback=done"));
        assertStatus("preference-not-found", call(activity, prefs + "get?key=other&callback=got"));

        // Four changes reach the backup service: the two sets, the delete and deleteAll; the gets,
        // including the one on the other store, add none.
        assertEquals(4, shadowOf(new BackupManager(activity)).getDataChangedCount());
    }

    @Test
    public void fileSaveReadDelete() throws Exception {
        String files = base + "/filesystem/";
        // The data is percent-encoded UTF-8 with non-ASCII characters, so the check below shows it
        // is decoded once and comes back unchanged on read.
        assertStatus("success", call(activity, files + "save?filename=notes.txt&data=hello%20w%C3%B6rld%20%E2%9C%93&callback=saved"));
        JSONObject read = call(activity, files + "read?filename=notes.txt&callback=read");
        assertStatus("success", read);
        assertEquals("hello w\u00f6rld \u2713", read.getString("data"));

        assertStatus("success", call(activity, files + "delete?filename=notes.txt&callback=deleted"));
        assertStatus("file-not-found", call(activity, files + "read?filename=notes.txt&callback=read"));
        // Deleting a file that is already gone reports file-not-found, not success.
        assertStatus("file-not-found", call(activity, files + "delete?filename=notes.txt&callback=deleted"));
    }

    @Test
    public void badFilenamesAreRefused() throws Exception {
        String files = base + "/filesystem/";
        // A path separator, an empty name and a parent-directory step are each refused, for save,
        // read and delete alike.
        assertStatus("filename-error", call(activity, files + "save?filename=a/b&data=x&callback=saved"));
        assertStatus("filename-error", call(activity, files + "save?filename=&data=x&callback=saved"));
        assertStatus("filename-error", call(activity, files + "read?filename=../a&callback=read"));
        assertStatus("filename-error", call(activity, files + "delete?filename=a/b&callback=deleted"));
    }

    @Test
    public void keychainSaveGetDelete() throws Exception {
        // Keychain calls use another scheme with the same host and a keychain path, and the plugin
        // takes that scheme too.
        String keychain = "gonative://localpreferences/keychain/";
        assertStatus("success", call(activity, keychain + "save?key=pin&value=1234&statuscallback=saved"));
        JSONObject got = call(activity, keychain + "get?key=pin&callback=got");
        assertStatus("success", got);
        assertEquals("1234", got.getString("data"));
        // A keychain entry is visible in neither preferences store.
        assertStatus("preference-not-found", call(activity, base + "/nonpersistent/get?key=pin&callback=got"));
        assertStatus("preference-not-found", call(activity, base + "/persistent/get?key=pin&callback=got"));

        assertStatus("success", call(activity, keychain + "delete?key=pin&callback=deleted"));
        // After delete the keychain answers with its own key-not-found status, not the stores'
        // preference-not-found.
        assertStatus("key-not-found", call(activity, keychain + "get?key=pin&callback=got"));
    }

    @Test
    public void urlsTakenOnlyForLocalPreferencesAndRoutedOnlyWhenEnabled() throws Exception {
        // Another host under the same scheme is not taken.
        assertFalse(Page.open(activity, "median://othercommand/nonpersistent/set?key=k&value=v&callback=done"));
        // The right host under a web scheme is not taken either, so the WebView goes on with it as
        // usual.
        assertFalse(Page.open(activity, "https://localpreferences/nonpersistent/set?key=k&value=v&callback=done"));

        AppConfig config = AppConfig.getInstance(activity);
        // With the data store switched off the URL is still taken, so the WebView does not load
        // it, but it is not routed.
        config.nativeDataStoreEnabled = false;
        try {
            assertTrue(Page.open(activity, base + "/nonpersistent/set?key=k&value=v&callback=done"));
        } finally {
            // The config is a shared instance, so the flag is restored even if the assertion
            // fails, which keeps the later calls routed.
            config.nativeDataStoreEnabled = true;
        }
        // No reply came in the whole wait, and the get below shows the set was never stored.
        assertEquals(0, Page.scripts(1).size());
        assertStatus("preference-not-found", call(activity, base + "/nonpersistent/get?key=k&callback=got"));
    }

    @Test
    public void pendingPermissionGetsTheActivitysResult() {
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        List<int[]> results = new ArrayList<>();
        PermissionCallback callback = (permissions, grantResults) -> results.add(grantResults);
        // The request must use code 199, and nothing is answered before the result arrives.
        LocalSettingsCallbacks.checkPermissions(activity, storage, callback);
        assertEquals(199, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, results.size());

        // An answer under another request code is ignored.
        Page.permissionResult(activity, 198, storage, PackageManager.PERMISSION_GRANTED);
        assertEquals(0, results.size());
        Page.permissionResult(activity, 199, storage, PackageManager.PERMISSION_DENIED);
        assertEquals(1, results.size());
        assertEquals(PackageManager.PERMISSION_DENIED, results.get(0)[0]);

        LocalSettingsCallbacks.checkPermissions(activity, storage, callback);
        // A second request and answer add exactly one result, so the first request's callback does
        // not fire again.
        Page.permissionResult(activity, 199, storage, PackageManager.PERMISSION_GRANTED);
        assertEquals(2, results.size());
        assertEquals(PackageManager.PERMISSION_GRANTED, results.get(1)[0]);
    }
}
