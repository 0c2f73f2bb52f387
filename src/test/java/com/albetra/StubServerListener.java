package com.albetra;

import com.albetra.stubserver.StubServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the replacement server once before any test runs and points the app at it (albetra.server), so that
 * every test class sees the setting before the first application reads it: URLUtil keeps the first base URL
 * for the JVM, and Robolectric keeps that across test classes. Named in pom.xml as surefire's listener.
 */
public class StubServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        if (System.getProperty("albetra.server") == null) {
            System.setProperty("albetra.server", StubServer.start(0));
        }
    }
}
