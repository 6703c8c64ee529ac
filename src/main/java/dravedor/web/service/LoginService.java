/*
 * Logs a user in from an externally issued token. loginByToken validates the token against a token
 * service, found among the domains when no address is given, reads the UserId from the reply and
 * dispatches a command carrying that ID and the data area "dynamic". login keeps an existing
 * session only when it belongs to the same user and data area and logs it out otherwise. It then
 * makes sure an HTTP session exists and registers a new user session.
 */
package dravedor.web.service;

import com.alibaba.fastjson.JSONObject;
import com.gongqilink.util.DomainUtils;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.CommandHelper;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.os.domain.DomainInfo;

import java.util.Collection;

import javax.servlet.http.HttpSession;

public class LoginService {

    /**使用token 进行重登录验证 （能直接使用userSession)
     * @param token 待验证的token
     * @param validateTokenUrl 认证中心地址，为空时从域内查找
     */
    public void loginByToken(String token,String validateTokenUrl) {
        if(StringHelper.isBlank(token)){
            throw new ERPException("token丢失");
        }
        //从域内获取token地址
        if(StringHelper.isBlank(validateTokenUrl)){
            Collection<DomainInfo> allDomain = DomainUtils.getAllDomain();
            // The loop does not break, so when several domain names contain "dravedor-boot-token"
            // the last one iterated wins; the address is only scheme, IP and port.
            for(DomainInfo oneDomain : allDomain){
                String name = oneDomain.getName();
                if(name.contains("dravedor-boot-token")){
                    validateTokenUrl = "http://"+oneDomain.getIp()+":"+oneDomain.getPort();
                }
            }
            if(StringHelper.isBlank(validateTokenUrl)){
                throw new ERPException("获取认证中心url失败,无法校验");
            }
        }


        // Replies with a status other than 200 or 500, or 200 without a body, come back null and
        // are rejected below as blank.
        String response = HttpBootUtil.checkToken(validateTokenUrl,token);
        if(StringHelper.isBlank(response)){
            throw new ERPException("验证返回信息为空");
        }
        
        JSONObject resultJson = (JSONObject) JSONObject.parse(response);
        if(!resultJson.getBooleanValue("success")){
            throw new ERPException("Token验证失败："+resultJson.getString("message"));
        }
        // "result" may hold a JSON object or its text, since getString yields text either way;
        // only its UserId field is used.
        String userId = resultJson.getString("result");
        JSONObject userIdobj = JSONObject.parseObject(userId);
        userId = userIdobj.getString("UserId");

        // The command is created against this object's login method and then given
        // UserSessionService's class name, so the dispatcher receives that class name with the
        // userId and the literal data area "dynamic" as arguments.
        Command command = CommandHelper.createInstance( this,"login","void");
        command.className = UserSessionService.class.getName();
        command.appendArg(userId,String.class.getName());
        command.appendArg("dynamic",String.class.getName());

        ServiceDispatcher.callWithCommand(command);
    }

    public void login(String userId, String dataArea){

        // An existing session is kept only when both the user and the data area match; a different
        // user or data area is logged out first.
        UserSession userSession = UserSession.current();
        if(userSession!=null){
            if(userId.equals(userSession.getUserId())){
                //同一用户已经登录过了

                String da = DataAreaHelper.getCurrentDataArea();
                if(da.equals(dataArea)){
                    return;
                }else{
                    //不同域强制退出
                    UserSessionService service = ObjectContainer.getInstance(UserSessionService.class);
                    service.logout();
                }

            }else{
                UserSessionService service = ObjectContainer.getInstance(UserSessionService.class);
                service.logout();
            }
        }        

        HttpContext current = HttpContext.current();
        HttpSession session = current.getSession();
        // A session is created when none exists, before the user session is registered.
        if (session == null) {
            current.createSession();
        }


        UserSessionService userSessionService = ObjectContainer.getInstance(UserSessionService.class);
        // registerUserSession takes the data area first and the userId second, the reverse of this
        // method's parameter order.
        userSessionService.registerUserSession(dataArea, userId);

    }
}
