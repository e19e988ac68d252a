/*
 * Creates builders for precomputed text layout parameters from a paint. The class cannot be
 * instantiated, and its one method is for API 28 and up, where PrecomputedText exists.
 */
package app.text;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextPaint;

import androidx.annotation.NonNull;

final class ParamsBuilderFactory {

    private ParamsBuilderFactory() {
    }

    /**
     * Callers must check the platform version themselves; TargetApi only quiets the lint check and
     * adds no runtime guard.
     */
    @TargetApi(Build.VERSION_CODES.P)
    static PrecomputedText.Params.Builder create(@NonNull TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }
}
