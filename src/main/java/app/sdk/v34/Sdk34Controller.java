/*
 * Empty Controller implementation, which SdkAwareController returns in the test environment.
 */
package app.sdk.v34;

import app.sdk.controller.Controller;

public class Sdk34Controller implements Controller {
}
