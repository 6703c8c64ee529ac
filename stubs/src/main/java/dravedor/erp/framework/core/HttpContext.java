package dravedor.erp.framework.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Stand-in of the Dravedor platform: the HTTP request being served. */
public class HttpContext {

    private final HttpServletRequest request;

    private HttpContext(HttpServletRequest request) {
        this.request = request;
    }

    public static HttpContext current() {
        return new HttpContext(((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest());
    }

    public HttpSession getSession() {
        return request.getSession(false);
    }

    public HttpSession createSession() {
        return request.getSession(true);
    }
}
