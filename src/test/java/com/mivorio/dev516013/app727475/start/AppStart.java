/*
 * Passes the screen name and screenshot path to AppStartRun through system properties, runs it
 * with JUnit, prints each failure's trace to standard error and exits with 0 only when the run
 * succeeded.
 */
package com.mivorio.dev516013.app727475.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app the way its host does, under Robolectric: launches a launcher entry (the first one,
 * or the screen named by the first argument), prints the texts on the screen and writes a screenshot.
 * Usage: AppStart [ScreenName] [screenshot.png]
 */
public final class AppStart {
    public static void main(String[] args) {
        // An empty name makes AppStartRun open the package's launch intent instead of a named
        // screen.
        System.setProperty("app.start.screen", args.length > 0 ? args[0] : "");
        // A relative path here is resolved against the working directory when the PNG is written.
        System.setProperty("app.start.screenshot", args.length > 1 ? args[1] : "screenshot.png");
        Result result = new JUnitCore().run(AppStartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
