package app.flow;

/**
 * Shows the version update dialog; run on the UI thread.
 */
public final class ShowVersionUpdateTask implements Runnable {

    public final ValidationResponseTask task;

    public ShowVersionUpdateTask(final ValidationResponseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Runs through runOnUiThread because the dialog needs the UI thread.
        task.validation.controller.showVersionUpdateDialog(task.validation.activity);
    }

}
