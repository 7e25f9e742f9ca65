/*
 * Shows a short "not valid" toast on the network test screen when the login token reply has no
 * token.
 */
package app.flow;

import android.widget.Toast;

public final class InvalidTokenToast implements Runnable {

    public final LoginTokenCallback task;

    public InvalidTokenToast(final LoginTokenCallback task) {
        this.task = task;
    }

    @Override
    public final void run() {
        final Toast toast = Toast.makeText(task.test, "not valid", Toast.LENGTH_SHORT);
        toast.show();
    }
}
