// Stand-in for the host app's configuration, read from the app's assets/appConfig.json.
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    private static AppConfig instance;

    public boolean nativeDataStoreEnabled;

    private AppConfig(Context context) {
        try (InputStream is = context.getAssets().open("appConfig.json")) {
            JSONObject json = new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            nativeDataStoreEnabled = json.optBoolean("nativeDataStoreEnabled");
        } catch (IOException | JSONException e) {
            Log.e("AppConfig", "appConfig.json could not be read", e);
        }
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }
}
