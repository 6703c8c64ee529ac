package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the Dravedor platform: properties of the current thread. */
public class ThreadLocalManager {

    private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

    public static void setProperty(String name, Object value) {
        PROPERTIES.get().put(name, value);
    }

    public static Object getProperty(String name) {
        return PROPERTIES.get().get(name);
    }

    public static void removeProperty(String name) {
        PROPERTIES.get().remove(name);
    }
}
