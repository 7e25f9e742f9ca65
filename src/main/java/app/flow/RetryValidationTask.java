package app.flow;

/**
 * Retries the validation unless it was stopped, then clears the stop flag.
 */
public final class RetryValidationTask implements Runnable {

    public final ValidationResponseTask task;

    public RetryValidationTask(final ValidationResponseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The retry is skipped once if a stop was requested; the flag is then reset, so the next
        // retry proceeds.
        if (!task.validation.controller.isStopValidation) {
            task.validation.controller.checkValidation(task.validation.activity, true,
                    task.validation.targetClass);
        }
        task.validation.controller.isStopValidation = false;
    }

}
