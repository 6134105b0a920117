package com.sydadex.fastfield;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Gives the test JVM a default uncaught-exception handler before any app starts. The crash reporter
 * that the app installs hands crashes on to it; without one it ends the whole JVM, and with it every
 * later test.
 */
public class UncaughtExceptionListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught exception in " + thread.getName());
            e.printStackTrace();
        });
    }
}
