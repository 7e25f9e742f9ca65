/*
 * Requests focus for the held ContentView as an Android View; run is synchronized on this
 * instance, so concurrent calls on one runnable take turns.
 */
package app.client.support;

import android.view.View;

import panel.ContentView;

public final class FocusRequestRunnable implements Runnable {
    public final ContentView view;

    public FocusRequestRunnable(ContentView contentview) {
        view = contentview;
    }

    @Override
    public final synchronized void run() {
        ((View) view).requestFocus();
    }
}
