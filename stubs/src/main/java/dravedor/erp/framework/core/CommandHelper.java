package dravedor.erp.framework.core;

/** Stand-in of the Dravedor platform: makes the Command of a call. */
public class CommandHelper {

    public static Command createInstance(Object target, String methodName, String returnType) {
        Command command = new Command(target, methodName, returnType);
        command.className = target.getClass().getName();
        return command;
    }
}
