/*
 * Abstract Spannable base whose nested TextLayoutParams bundles the paint, text direction, break
 * strategy and hyphenation frequency that decide how text is laid out, so two settings can be
 * compared or hashed. On Android 10 and newer it also carries a platform PrecomputedText.Params
 * built from the same values. Its builder supplies defaults for everything except the paint.
 */
package app.text;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.util.HashHelper;

public abstract class SpannableText implements Spannable {

    public static final class TextLayoutParams {

        private final TextPaint paint;
        private final TextDirectionHeuristic direction;
        private final int breakStrategy;
        private final int hyphenationFrequency;

        /**
         * Non-null only on Android 10 (Q) and newer; on older versions, including Android 9
         * through the Params constructor, it is null and callers must check.
         */
        @TargetApi(Build.VERSION_CODES.P)
        final PrecomputedText.Params params;

        TextLayoutParams(TextPaint paint, TextDirectionHeuristic direction,
                int breakStrategy, int hyphenationFrequency) {
            // The builder from ParamsBuilderFactory.create(paint) gets the same three settings, so
            // params and the fields describe one layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                params = ParamsBuilderFactory.create(paint)
                        .setBreakStrategy(breakStrategy)
                        .setHyphenationFrequency(hyphenationFrequency)
                        .setTextDirection(direction)
                        .build();
            } else {
                params = null;
            }

            this.paint = paint;
            this.direction = direction;
            this.breakStrategy = breakStrategy;
            this.hyphenationFrequency = hyphenationFrequency;
        }

        /**
         * True when every setting except text direction matches: break strategy, hyphenation, text
         * size, scale, skew, letter spacing, font features, paint flags, locales and typeface.
         * Floats are compared exactly, so 14.0f and 14.000001f differ, and for font features and
         * typeface two nulls count as equal.
         */
        public boolean isSameLayout(TextLayoutParams param) {
            if (this.breakStrategy != param.getBreakStrategy()) {
                return false;
            }
            if (this.hyphenationFrequency != param.getHyphenationFrequency()) {
                return false;
            }
            if (this.paint.getTextSize() != param.getTextPaint().getTextSize()) {
                return false;
            }
            if (this.paint.getTextScaleX() != param.getTextPaint().getTextScaleX()) {
                return false;
            }
            if (this.paint.getTextSkewX() != param.getTextPaint().getTextSkewX()) {
                return false;
            }
            if (this.paint.getLetterSpacing() != param.getTextPaint().getLetterSpacing()) {
                return false;
            }
            if (!TextUtils.equals(this.paint.getFontFeatureSettings(),
                    param.getTextPaint().getFontFeatureSettings())) {
                return false;
            }
            if (this.paint.getFlags() != param.getTextPaint().getFlags()) {
                return false;
            }
            // Android 7 (N) added locale lists; older versions compare the single locale instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!this.paint.getTextLocales().equals(param.getTextPaint().getTextLocales())) {
                    return false;
                }
            } else if (!this.paint.getTextLocale().equals(param.getTextPaint().getTextLocale())) {
                return false;
            }
            if (this.paint.getTypeface() == null) {
                if (param.getTextPaint().getTypeface() != null) {
                    return false;
                }
            } else if (!this.paint.getTypeface().equals(param.getTextPaint().getTypeface())) {
                return false;
            }
            return true;
        }

        public int getBreakStrategy() {
            return this.breakStrategy;
        }

        public int getHyphenationFrequency() {
            return this.hyphenationFrequency;
        }

        @NonNull
        public TextDirectionHeuristic getTextDirection() {
            return this.direction;
        }

        @NonNull
        public TextPaint getTextPaint() {
            return this.paint;
        }

        /**
         * Equal means the same layout plus the same direction object; direction is compared by
         * reference, which suits the shared TextDirectionHeuristics constants.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof TextLayoutParams)) {
                return false;
            }

            TextLayoutParams param = (TextLayoutParams) obj;

            if (!isSameLayout(param)) {
                return false;
            }

            return this.direction == param.getTextDirection();
        }

        /**
         * Passes the paint attributes, direction, break strategy and hyphenation to HashHelper,
         * choosing the locale list or the single locale by the same version split as isSameLayout.
         */
        @Override
        public int hashCode() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return HashHelper.hash(paint.getTextSize(),
                        paint.getTextScaleX(),
                        paint.getTextSkewX(),
                        paint.getLetterSpacing(),
                        paint.getFlags(),
                        paint.getTextLocales(),
                        paint.getTypeface(),
                        paint.isElegantTextHeight(),
                        direction,
                        breakStrategy,
                        hyphenationFrequency
                );
            } else {
                return HashHelper.hash(paint.getTextSize(),
                        paint.getTextScaleX(),
                        paint.getTextSkewX(),
                        paint.getLetterSpacing(),
                        paint.getFlags(),
                        paint.getTextLocale(),
                        paint.getTypeface(),
                        paint.isElegantTextHeight(),
                        direction,
                        breakStrategy,
                        hyphenationFrequency
                );
            }
        }

        /**
         * Debug description; font variation settings appear only on Android 8 (O) and newer, where
         * the paint exposes them.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("{");
            builder.append("textSize=").append(this.paint.getTextSize());
            builder.append(", textScaleX=").append(this.paint.getTextScaleX());
            builder.append(", textSkewX=").append(this.paint.getTextSkewX());
            builder.append(", letterSpacing=").append(this.paint.getLetterSpacing());
            builder.append(", elegantTextHeight=").append(this.paint.isElegantTextHeight());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.append(", textLocale=").append(this.paint.getTextLocales());
            } else {
                builder.append(", textLocale=").append(this.paint.getTextLocale());
            }
            builder.append(", typeface=").append(this.paint.getTypeface());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.append(", variationSettings=").append(this.paint.getFontVariationSettings());
            }
            builder.append(", textDir=").append(this.direction);
            builder.append(", breakStrategy=").append(this.breakStrategy);
            builder.append(", hyphenationFrequency=").append(this.hyphenationFrequency);
            builder.append("}");
            return builder.toString();
        }

        /**
         * Copies the four settings out of an existing platform Params; the Params object itself is
         * kept only on Android 10 and newer, so on Android 9 params stays null.
         */
        @TargetApi(Build.VERSION_CODES.P)
        public TextLayoutParams(@NonNull PrecomputedText.Params params) {
            this.paint = params.getTextPaint();
            this.direction = params.getTextDirection();
            this.breakStrategy = params.getBreakStrategy();
            this.hyphenationFrequency = params.getHyphenationFrequency();
            this.params = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? null : params;
        }

        /**
         * Fluent builder: only the paint is required, and each setter returns the builder so calls
         * can be chained before build.
         */
        public static class TextLayoutParamsBuilder {

            private final TextPaint paint;
            private TextDirectionHeuristic direction;
            private int breakStrategy;
            private int hyphenationFrequency;

            /**
             * Defaults are high-quality line breaking, normal hyphenation, and first-strong
             * direction falling back to left-to-right.
             */
            public TextLayoutParamsBuilder(@NonNull TextPaint paint) {
                this.paint = paint;
                this.breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
                this.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
                this.direction = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            @NonNull
            public TextLayoutParams build() {
                return new TextLayoutParams(this.paint, this.direction, this.breakStrategy, this.hyphenationFrequency);
            }

            @NonNull
            public TextLayoutParams.TextLayoutParamsBuilder setBreakStrategy(int breakStrategy) {
                this.breakStrategy = breakStrategy;
                return this;
            }

            @NonNull
            public TextLayoutParams.TextLayoutParamsBuilder setHyphenationFrequency(int hyphenationFrequency) {
                this.hyphenationFrequency = hyphenationFrequency;
                return this;
            }

            @NonNull
            public TextLayoutParams.TextLayoutParamsBuilder setTextDirection(@NonNull TextDirectionHeuristic direction) {
                this.direction = direction;
                return this;
            }
        }
    }
}
