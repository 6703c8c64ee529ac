package dravedor.erp.framework.data;

import dravedor.erp.framework.security.UserSession;

/** Stand-in of the Dravedor platform: the data area of the current user session. */
public class DataAreaHelper {

    public static String getCurrentDataArea() {
        return UserSession.current().getDataArea();
    }
}
