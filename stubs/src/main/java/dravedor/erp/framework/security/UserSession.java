package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/** Stand-in of the Dravedor platform: the signed-on user, kept in the HTTP session. */
public class UserSession implements Serializable {

    private final String userId;
    private final String dataArea;

    public UserSession(String userId, String dataArea) {
        this.userId = userId;
        this.dataArea = dataArea;
    }

    public static UserSession current() {
        HttpSession session = HttpContext.current().getSession();
        return session == null ? null : (UserSession) session.getAttribute(UserSession.class.getName());
    }

    public String getUserId() {
        return userId;
    }

    public String getDataArea() {
        return dataArea;
    }
}
