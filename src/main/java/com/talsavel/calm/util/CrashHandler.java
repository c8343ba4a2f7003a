/*
 * Chains onto the default uncaught-exception handler: install saves whichever handler was set
 * before and puts a CrashHandler in its place. Calling install twice chains both, so each listener
 * hears every crash.
 */
package com.talsavel.calm.util;

/**
 * Reports uncaught exceptions to a listener, then hands them on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public interface ErrorListener {
        void onError(Thread thread, Throwable ex);
    }

    private final ErrorListener listener;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(ErrorListener listener, Thread.UncaughtExceptionHandler previousHandler) {
        this.listener = listener;
        this.previousHandler = previousHandler;
    }

    public static void install(ErrorListener listener) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(listener, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The finally block passes the exception on even if the listener throws. With no previous
        // handler saved, nothing more happens here.
        try {
            listener.onError(thread, ex);
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }
}
