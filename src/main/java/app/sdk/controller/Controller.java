/*
 * Empty marker type shared by the controllers, so callers can hold any of them.
 */
package app.sdk.controller;

public interface Controller {
}
