package dravedor.web;

import dravedor.os.PlatformServer;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Starts the platform server stand-in once for the tests, on the ports of application.properties. */
final class PlatformStandIn {

    static {
        try {
            PlatformServer.main(new String[] { "18080", "stubs/bus-data.json" });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Empty. The first call loads the class, and its static block starts the server once per JVM
     * for all test classes.
     */
    static void start() {
    }
}
