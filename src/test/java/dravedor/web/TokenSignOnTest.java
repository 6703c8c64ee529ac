/*
 * Checks sign-on through a token header on the /web/art/userinfo endpoints, with
 * HttpBootUtil.loginByToken fetching tokens from the token centre at port 18081. A valid token
 * opens a session that holds a UserSession. The test reads that object straight from the embedded
 * Tomcat's session manager by the JSESSIONID cookie, so it can compare object identity across
 * requests. It also checks that an unknown token, or having no way to find the token centre, stops
 * the request with status 500 before the controller acts. Finally, it checks that busUrl, fileUrl
 * and tokenUrl request headers leave the static addresses in HttpBootFilter unchanged.
 */
package dravedor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.security.UserSession;
import dravedor.web.service.HttpBootFilter;
import dravedor.web.service.HttpBootUtil;

import org.apache.catalina.Context;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TokenSignOnTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ServletWebServerApplicationContext context;

    @BeforeAll
    static void startThePlatform() {
        PlatformStandIn.start();
    }

    /**
     * Sends a POST with an empty body and at most one header; a null name sends no header, which
     * is how pullMember is called with neither a token nor a cookie.
     */
    private ResponseEntity<String> post(String path, String headerName, String headerValue) {
        HttpHeaders headers = new HttpHeaders();
        if (headerName != null) {
            headers.set(headerName, headerValue);
        }
        return rest.exchange("/web/art/userinfo/" + path, HttpMethod.POST, new HttpEntity<>(headers), String.class);
    }

    private String token(String userId) {
        // The token centre address is static and one test clears it, so it is set again before
        // every fetch.
        HttpBootFilter.tokenUrl = "http://localhost:18081";
        return new HttpBootUtil().loginByToken(userId);
    }

    private UserSession userSession(String cookie) throws Exception {
        // Takes the first child of the Tomcat host as the web application's context and finds the
        // session by the id after JSESSIONID=. It then reads the attribute keyed by UserSession's
        // class name. Manager.findSession can throw IOException, hence the throws clause.
        Context web = (Context) ((TomcatWebServer) context.getWebServer()).getTomcat().getHost().findChildren()[0];
        return (UserSession) web.getManager().findSession(cookie.substring("JSESSIONID=".length())).getSession()
                .getAttribute(UserSession.class.getName());
    }

    @Test
    void loginByTokenAsksTheTokenCentreOrDerivesItFromTheBus() {
        assertNotNull(token("tok1"));
        // A blank user id gets no token, only null.
        assertNull(token(""));
        // With no token centre address but a bus address set, a token is still produced, derived
        // from the bus as the test name says.
        HttpBootFilter.tokenUrl = "";
        HttpBootFilter.busUrl = "http://localhost:18089";
        assertNotNull(new HttpBootUtil().loginByToken("tok1"));
    }

    @Test
    void aTokenSignsOnInANewSessionThatLaterRequestsUse() throws Exception {
        // The reply to the token sign-on is a JSON array and sets a session cookie. Only its
        // name=value part, before the first semicolon, is kept to send back on later requests.
        ResponseEntity<String> signedOn = post("pullMember", "token", token("sso1"));
        assertEquals(200, signedOn.getStatusCodeValue());
        assertTrue(signedOn.getBody().startsWith("["));
        String cookie = signedOn.getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
        UserSession first = userSession(cookie);
        assertEquals("sso1", first.getUserId());
        assertEquals("dynamic", first.getDataArea());

        // This request carries only the cookie and no token, and it is still accepted, so the
        // session opened by the sign-on authorises it.
        assertEquals(200, post("adduser?userId=sso2&userName=x", HttpHeaders.COOKIE, cookie).getStatusCodeValue());
        // A request with neither token nor cookie still gets the member list, so listing members
        // needs no sign-on.
        assertTrue(post("pullMember", null, null).getBody().contains("\"sso2\""));

        HttpHeaders again = new HttpHeaders();
        again.set(HttpHeaders.COOKIE, cookie);
        again.set("token", token("sso1"));
        rest.exchange("/web/art/userinfo/pullMember", HttpMethod.POST, new HttpEntity<>(again), String.class);
        // A new token for the user already signed on keeps the very same UserSession object in the
        // session.
        assertSame(first, userSession(cookie));
        again.set("token", token("sso3"));
        rest.exchange("/web/art/userinfo/pullMember", HttpMethod.POST, new HttpEntity<>(again), String.class);
        // A token for another user replaces the session's user under the same cookie.
        assertEquals("sso3", userSession(cookie).getUserId());
    }

    @Test
    void anUnknownTokenOrNoTokenCentreIsRefusedBeforeTheController() {
        // An unknown token gets status 500 with the expected failure text, and the member list
        // afterwards shows that sso4 was never added.
        ResponseEntity<String> refused = post("adduser?userId=sso4&userName=x", "token", "unknown");
        assertEquals(500, refused.getStatusCodeValue());
        assertTrue(refused.getBody().contains("Token验证失败"), refused.getBody());
        assertFalse(post("pullMember", null, null).getBody().contains("\"sso4\""));

        // The only listed domain is the bus, so no token centre address can be found; the system
        // property overrides the setting of the same name, and clearing it in finally keeps it
        // from leaking into other tests of the JVM.
        System.setProperty("dravedor.domains", "dravedor-boot-bus-1=localhost:18080");
        try {
            assertTrue(post("pullMember", "token", "any").getBody().contains("获取认证中心url失败"));
        } finally {
            System.clearProperty("dravedor.domains");
        }
    }

    @Test
    void busFileAndTokenUrlHeadersLeaveTheSharedAddressesAsTheyAre() {
        // Known values go into the static fields first, so the assertions can show that the
        // differing header values were not copied into them.
        HttpBootFilter.busUrl = "http://localhost:18080";
        HttpBootFilter.fileUrl = "";
        HttpBootFilter.tokenUrl = "";
        HttpHeaders headers = new HttpHeaders();
        headers.set("busUrl", "http://localhost:18090");
        headers.set("fileUrl", "http://localhost:18092");
        headers.set("tokenUrl", "http://localhost:18091");
        rest.exchange("/web/art/userinfo/pullMember", HttpMethod.POST, new HttpEntity<>(headers), String.class);
        assertEquals("http://localhost:18080", HttpBootFilter.busUrl);
        assertEquals("", HttpBootFilter.fileUrl);
        assertEquals("", HttpBootFilter.tokenUrl);
    }
}
