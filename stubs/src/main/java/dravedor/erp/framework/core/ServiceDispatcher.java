package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.lang.reflect.InvocationTargetException;

/** Stand-in of the Dravedor platform: runs a Command on the object it was created for. */
public class ServiceDispatcher {

    public static Object callWithCommand(Command command) {
        try {
            Class<?>[] types = new Class<?>[command.argTypes.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = Class.forName(command.argTypes.get(i));
            }
            return command.target.getClass().getMethod(command.methodName, types)
                    .invoke(command.target, command.args.toArray());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            ERPException wrapped = new ERPException(cause.getMessage());
            wrapped.initCause(cause);
            throw wrapped;
        } catch (ReflectiveOperationException e) {
            throw new ERPException(e.toString());
        }
    }
}
