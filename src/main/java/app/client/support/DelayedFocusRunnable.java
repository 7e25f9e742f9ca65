/*
 * Asks the held ContentView, cast to an Android View, to take focus; the cast fails unless that
 * object is a View.
 */
package app.client.support;

import android.view.View;

import panel.ContentView;

public final class DelayedFocusRunnable implements Runnable {
    public final ContentView view;

    public DelayedFocusRunnable(ContentView contentview) {
        view = contentview;
    }

    @Override
    public final void run() {
        ((View) view).requestFocus();
    }
}
