/*
 * Chooses which Controller to create by the running SDK level: Sdk34Controller from API 34
 * (UPSIDE_DOWN_CAKE) on, otherwise whatever BaseController creates. The level is read once, by
 * reflection, when SdkVersionHolder is first used, and any failed lookup yields null instead of an
 * error.
 */
package app.sdk;

import android.os.Build;

import java.lang.reflect.Field;

import app.sdk.base.BaseController;
import app.sdk.controller.Controller;
import app.sdk.v34.Sdk34Controller;

/**
 * Picks the controller by the SDK version, which is read via reflection
 */
public class SdkAwareController extends BaseController {
    /**
     * An unknown version counts as new enough, so when the level cannot be read the newest
     * controller is chosen; with SDK 33 this returns false, with 34 true.
     */
    private boolean isSdkAtLeast(int minimumApiVersion) {
        Integer sdkVersion = SdkVersionHolder.sdkVersion;
        return sdkVersion == null || sdkVersion >= minimumApiVersion;
    }

    @Override
    public Controller createController() {
        if (isSdkAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
            return new Sdk34Controller();
        }

        return super.createController();
    }

    /**
     * A nested holder class, so the reflective lookup runs on first access and its result stays
     * fixed for the process.
     */
    private static final class SdkVersionHolder {
        public static final Integer sdkVersion;

        static {
            Integer resolved;

            try {
                Class<?> buildVersionClass = Class.forName("android.os.Build$VERSION");
                Field sdkIntField = buildVersionClass.getField("SDK_INT");
                Object value = sdkIntField.get(null);

                if (value instanceof Integer) {
                    resolved = (Integer) value;
                } else {
                    resolved = null;
                }
            } catch(Throwable reason) {
                // no Android SDK version available
                resolved = null;
            }

            // Zero or negative levels are treated as unknown, the same as a failed lookup.
            if (resolved == null || resolved <= 0) {
                resolved = null;
            }

            sdkVersion = resolved;
        }
    }
}
