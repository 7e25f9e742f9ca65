/*
 * Handles uncaught exceptions by logging the throwable and its stack trace under a fixed tag;
 * nothing else is done here.
 */
package com.taldalio.api;

import com.taldalio.util.Log;

public final class UncaughtExceptionHandlerImpl implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("nubo.ClientApp", "handleUncaughtException", throwable);
    }

    public UncaughtExceptionHandlerImpl(ClientApp app) {
        this.app = app;
    }

    public final ClientApp app;
}
