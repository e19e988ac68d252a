/*
 * Contract for running background services as a Kotlin suspending call that yields a Boolean, for
 * cancelling that run, and for a flag the caller sets and reads back to decide whether the job is
 * scheduled again.
 */
package app.background;

import kotlin.coroutines.Continuation;

public interface BackgroundJobHandler {

    /**
     * Sets whether the job should be re-scheduled.
     * @param needsJobReschedule - re-schedule job
     */
    void setNeedsJobReschedule(boolean needsJobReschedule);

    /**
     * Runs the background services.
     */
    Object runBackgroundServices(Continuation<? super Boolean> continuation);

    /**
     * Cancels running the background services.
     */
    boolean cancelRunBackgroundServices();

    /*
     * Whether the job should be re-scheduled
     */
    boolean getNeedsJobReschedule();
}
