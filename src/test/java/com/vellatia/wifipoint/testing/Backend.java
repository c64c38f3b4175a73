package com.vellatia.wifipoint.testing;

import java.nio.file.Paths;

import stubbackend.StubBackend;

/**
 * Starts the stand-in backend (stubs/backend) once per test JVM, on ports 9999 and 80; the
 * surefire hosts file points the app's *.example hosts at it. A JVM-wide property marks it
 * started, since each Robolectric sandbox loads this class anew.
 */
public final class Backend {
    private static final String STARTED = "stubs.backend.started";

    public static synchronized void start() throws Exception {
        if (System.getProperty(STARTED) == null) {
            new StubBackend(Paths.get(System.getProperty("stubs.www"))).start(9999, 80);
            System.setProperty(STARTED, "true");
        }
    }
}
