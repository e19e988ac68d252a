/*
 * Checks that SdkAwareController, run on the platform level the test runner provides, creates an
 * Sdk34Controller.
 */
package app.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sdk.v34.Sdk34Controller;

@RunWith(RobolectricTestRunner.class)
public class SdkAwareControllerTest {

    @Test
    public void sdk35GetsTheSdk34Controller() {
        assertTrue(new SdkAwareController().createController() instanceof Sdk34Controller);
    }
}
