/*
 * Servlet filter that resolves the caller's token, records per-request service addresses and then
 * either dispatches or passes on the request. The token comes from the "token" header or, failing
 * that, the query parameter, and the busUrl, fileUrl and tokenUrl headers are stored as
 * thread-local properties that requestUrl later prefers over the shared static addresses. A
 * non-blank token triggers LoginService.loginByToken against the static url before the request
 * continues. Paths under /art/ with a current user session are wrapped in a Command for
 * ServiceDispatcher, and every other request runs the chain directly with the token held in the
 * "OSToken" thread-local property that HttpBootUtil reads.
 */
package dravedor.web.service;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.CommandHelper;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.tools.StringHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class HttpBootFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Validation address handed to LoginService.loginByToken; while it is null or blank,
     * LoginService looks the address up among the domains instead.
     */
    public static String url ;
    public static String busUrl ="";
    public static String fileUrl ="";
    public static String tokenUrl ="";
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String token = request.getHeader("token");
        String busUrl = request.getHeader("busUrl");
        String fileUrl = request.getHeader("fileUrl");
        String tokenUrl = request.getHeader("tokenUrl");
        if (StringHelper.isBlank(token)) {
            token = request.getParameter("token");
        }
        // A token equal to the literal text "null" is treated as absent, so no token login is
        // attempted for it.
        if ("null".equals(token)) {
            token = null;
        }
        //请求头带的地址只用于本次请求，共享的地址不变
        ThreadLocalManager.setProperty("busUrl", busUrl);
        ThreadLocalManager.setProperty("fileUrl", fileUrl);
        ThreadLocalManager.setProperty("tokenUrl", tokenUrl);
        UserSession current = null;
        // Any exception from UserSession.current() is swallowed, leaving current null, so without
        // a token the request takes the plain chain path.
        try{
            current = UserSession.current();
        }catch (Exception e) {
        }
        //带token的请求先按token登录
        if(StringHelper.isNotBlank(token)){
            // A failed validation throws ERPException out of the filter before the chain runs; the
            // session is read again afterwards because the login may have registered a new one.
            new LoginService().loginByToken(token,url);
            current = UserSession.current();
        }   
        if(StringHelper.isNotBlank(request.getPathInfo()) && request.getPathInfo().startsWith("/art/") && current!=null ){
            //模拟为svc在执行filterChain.doFilter(servletRequest, servletResponse);
            Command command = CommandHelper.createInstance(filterChain,"doFilter","void");
            command.appendArg(servletRequest,ServletRequest.class.getName());
            command.appendArg(servletResponse,ServletResponse.class.getName());
            // A RequestUUID header overrides the command's own request ID only when present.
            String requestUUID = request.getHeader("RequestUUID");
            if(requestUUID!=null){
                command.requestUUID = requestUUID;
            }

            ServiceDispatcher.callWithCommand(command);
        }else{
            try{
                // Removed in finally, even when the chain throws, so the token is not seen by the
                // next request handled on this thread.
                ThreadLocalManager.setProperty("OSToken", token);
                filterChain.doFilter(servletRequest, servletResponse);
            } finally {
                ThreadLocalManager.removeProperty("OSToken");
            }

        }

    }

    /** 本次请求头带的地址，没有时用共享的地址 */
    public static String requestUrl(String name, String sharedUrl) {
        String requestUrl = (String) ThreadLocalManager.getProperty(name);
        return StringHelper.isNotBlank(requestUrl) ? requestUrl : sharedUrl;
    }

    public void destroy() {
    }
}
