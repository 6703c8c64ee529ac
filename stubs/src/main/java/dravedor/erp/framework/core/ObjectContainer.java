package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the Dravedor platform: one shared instance per class. */
public class ObjectContainer {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    public static <T> T getInstance(Class<T> type) {
        return type.cast(INSTANCES.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ERPException(e.toString());
            }
        }));
    }
}
