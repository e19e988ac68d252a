/*
 * Supplies a default Controller: an anonymous instance that adds no behavior of its own.
 */
package app.sdk.base;

import app.sdk.controller.Controller;

public class BaseController {

    public Controller createController() {
        return new Controller() {
        };
    }
}
