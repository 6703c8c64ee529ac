package dravedor.erp.framework.services;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.security.UserSession;

import javax.servlet.http.HttpSession;

/** Stand-in of the Dravedor platform: keeps or drops the user session in the HTTP session. */
public class UserSessionService {

    public void registerUserSession(String dataArea, String userId) {
        HttpContext.current().getSession().setAttribute(UserSession.class.getName(), new UserSession(userId, dataArea));
    }

    public void logout() {
        HttpSession session = HttpContext.current().getSession();
        if (session != null) {
            session.removeAttribute(UserSession.class.getName());
        }
    }
}
