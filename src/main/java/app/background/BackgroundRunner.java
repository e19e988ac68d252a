/*
 * Exposes a scheduling value for the next background run and performs that run as a suspending
 * call that yields a Boolean.
 */
package app.background;

import kotlin.coroutines.Continuation;

public interface BackgroundRunner {

    Long getScheduleBackgroundRunIn();

    Object backgroundRun(Continuation<? super Boolean> continuation);
}
