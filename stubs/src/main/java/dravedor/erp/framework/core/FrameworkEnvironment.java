package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in of the Dravedor platform: its settings, read from application.properties on the
 * classpath, a system property of the same name overriding; the resource dir as an absolute path.
 */
public class FrameworkEnvironment {

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = FrameworkEnvironment.class.getResourceAsStream("/application.properties")) {
            if (in != null) {
                SETTINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new ERPException(e.getMessage());
        }
    }

    public static String getSetting(String name, String defaultValue) {
        return System.getProperty(name, SETTINGS.getProperty(name, defaultValue));
    }

    public static String getResourceDir() {
        return new File(getSetting("dravedor.resource-dir", "resource")).getAbsolutePath();
    }
}
