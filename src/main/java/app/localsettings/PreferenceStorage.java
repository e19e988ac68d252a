/*
 * Reads and writes single string entries in a named, app-private preferences file, looking the
 * file up anew on each call so one file name always reaches one store. Writes use apply, which
 * changes the in-memory values at once and saves to disk in the background, so a read straight
 * after a write sees it while the writer does not wait for the disk.
 */
package app.localsettings;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStorage {

    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String file, String key, String defaultValue) {
        return preferences(context, file).getString(key, defaultValue);
    }

    public static void setValue(Context context, String file, String key, String value) {
        preferences(context, file).edit().putString(key, value).apply();
    }

    public static void deleteValue(Context context, String file, String key) {
        preferences(context, file).edit().remove(key).apply();
    }

    public static void deleteAll(Context context, String file) {
        preferences(context, file).edit().clear().apply();
    }
}
