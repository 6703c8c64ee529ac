package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the Dravedor platform: a call for the ServiceDispatcher, its target, method and arguments. */
public class Command {

    public String className;
    public String requestUUID;
    final Object target;
    final String methodName;
    final String returnType;
    final List<Object> args = new ArrayList<>();
    final List<String> argTypes = new ArrayList<>();

    Command(Object target, String methodName, String returnType) {
        this.target = target;
        this.methodName = methodName;
        this.returnType = returnType;
    }

    public void appendArg(Object value, String typeName) {
        args.add(value);
        argTypes.add(typeName);
    }
}
