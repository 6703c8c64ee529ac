package dravedor.erp.framework.tools;

/** Stand-in of the Dravedor platform: string checks. */
public class StringHelper {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
