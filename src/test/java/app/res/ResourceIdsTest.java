/*
 * Checks that the ids held in DimenResourceIds and IntResourceIds resolve to the expected values
 * in the app's resources. Dimensions are compared in pixels, so each expected dp value is scaled
 * by the display density and rounded.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void pinnedIdsResolve() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        float density = resources.getDisplayMetrics().density;
        // At density 2.0 the three margins must come out as 8, 16 and 32 pixels.
        assertEquals(Math.round(4 * density), resources.getDimensionPixelSize(DimenResourceIds.marginSmall));
        assertEquals(Math.round(8 * density), resources.getDimensionPixelSize(DimenResourceIds.marginMedium));
        assertEquals(Math.round(16 * density), resources.getDimensionPixelSize(DimenResourceIds.marginLarge));
        assertEquals(1, resources.getInteger(IntResourceIds.resourceId));
    }
}
