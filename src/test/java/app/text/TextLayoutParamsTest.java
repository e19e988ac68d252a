/*
 * Checks TextLayoutParams and its builder: the built object must report the break strategy,
 * hyphenation frequency and text direction it was given, both itself and through the wrapped
 * platform params. Equality, hashing and toString must cover those settings and the paint's text
 * size. build makes a fresh paint on every call, so equal results must come from equal settings
 * and not from one shared paint object.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.text.LineBreaker;
import android.text.Layout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.text.SpannableText.TextLayoutParams;

@RunWith(RobolectricTestRunner.class)
public class TextLayoutParamsTest {

    private static TextLayoutParams build(float textSize, int breakStrategy, TextDirectionHeuristic direction) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        // Hyphenation is fixed to none in every build, so only the size, strategy and direction
        // vary between calls.
        return new TextLayoutParams.TextLayoutParamsBuilder(paint)
                .setBreakStrategy(breakStrategy)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .setTextDirection(direction)
                .build();
    }

    @Test
    public void builtParamsHoldTheSettings() {
        TextLayoutParams params = build(12f, LineBreaker.BREAK_STRATEGY_SIMPLE, TextDirectionHeuristics.RTL);
        assertEquals(LineBreaker.BREAK_STRATEGY_SIMPLE, params.getBreakStrategy());
        assertEquals(Layout.HYPHENATION_FREQUENCY_NONE, params.getHyphenationFrequency());
        assertEquals(TextDirectionHeuristics.RTL, params.getTextDirection());
        // params is the wrapped platform object, and it must carry the same settings.
        assertEquals(LineBreaker.BREAK_STRATEGY_SIMPLE, params.params.getBreakStrategy());
        assertEquals(TextDirectionHeuristics.RTL, params.params.getTextDirection());
        assertTrue(params.toString().contains("textSize=12.0"));
        // toString shows the constants as numbers, and simple breaking and no hyphenation are both
        // 0.
        assertTrue(params.toString().contains("breakStrategy=0"));
        assertTrue(params.toString().contains("hyphenationFrequency=0"));

        TextLayoutParams same = build(12f, LineBreaker.BREAK_STRATEGY_SIMPLE, TextDirectionHeuristics.RTL);
        assertEquals(params, same);
        assertEquals(params.hashCode(), same.hashCode());
        // Wrapping the same platform params again gives an equal object, so equality does not rest
        // on object identity.
        assertEquals(params, new TextLayoutParams(params.params));
    }

    @Test
    public void paramsDifferingInOneSettingAreNotEqual() {
        TextLayoutParams params = build(12f, LineBreaker.BREAK_STRATEGY_SIMPLE, TextDirectionHeuristics.RTL);
        // Changing any one of strategy, text size or direction breaks equality.
        assertNotEquals(params, build(12f, LineBreaker.BREAK_STRATEGY_BALANCED, TextDirectionHeuristics.RTL));
        assertNotEquals(params, build(14f, LineBreaker.BREAK_STRATEGY_SIMPLE, TextDirectionHeuristics.RTL));
        assertNotEquals(params, build(12f, LineBreaker.BREAK_STRATEGY_SIMPLE, TextDirectionHeuristics.LTR));
    }
}
