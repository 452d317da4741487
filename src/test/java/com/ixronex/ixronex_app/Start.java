package com.ixronex.ixronex_app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs {@link AppConsole} under Robolectric, which creates MainActivity through its lifecycle and then plays
 * the Dart side from standard input (one command a line, see AppConsole).
 */
public final class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
