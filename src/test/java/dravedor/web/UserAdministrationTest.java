/*
 * Drives the user administration endpoints under /web/art/userinfo with form posts. It checks the
 * results through the member list that pullMember returns, and checks passwords through the
 * SysUser record that DAOHelper reads. All tests share one in-memory database that lives as long
 * as the JVM, so each test uses its own user ids, such as add1 or upd1, to stay independent of run
 * order. The checks cover adding, updating or inserting, changing a password, deleting several ids
 * at once while admin stays, stopping and reactivating, and synchronising a JSON list of members.
 */
package dravedor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.osclass.LoadClass;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UserAdministrationTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * The params alternate name and value, and a repeated name adds another value under it, which
     * deleteuser uses to pass several userId values; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private String call(String job, String... params) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        return rest.postForObject("/web/art/userinfo/" + job, form, String.class);
    }

    /**
     * Scans the whole member list for the id and gives null when it is absent, which the tests use
     * to show that a user was never stored or was deleted.
     */
    private JSONObject member(String userId) {
        for (Object one : JSON.parseArray(call("pullMember"))) {
            if (userId.equals(((JSONObject) one).getString("userId"))) {
                return (JSONObject) one;
            }
        }
        return null;
    }

    /**
     * The member list leaves out the password, so it is read from the Password field of the
     * SysUser record found by user id.
     */
    private static String storedPassword(String userId) {
        return (String) DAOHelper.getUniqueRecord(LoadClass.SysUser(), "from SysUser s where s.UserId = ?",
                new Object[] { userId }, false).getFieldValue("Password");
    }

    @Test
    void adduserStoresAnActiveUserOnceAndRefusesABlankIdOrName() {
        call("adduser", "userId", "add1", "userName", "张三", "weixinCode", "wx1", "phone", "139", "passWord", "p1");
        // A second adduser for the same id is ignored: the first name, 张三, stays.
        call("adduser", "userId", "add1", "userName", "李四");
        JSONObject added = member("add1");
        assertEquals("张三", added.getString("userName"));
        // The form field weixinCode comes back under the key weixin.
        assertEquals("wx1", added.getString("weixin"));
        assertEquals("139", added.getString("phone"));
        assertEquals("p1", storedPassword("add1"));
        assertFalse(added.containsKey("password"));
        assertTrue(added.getBooleanValue("sysActive"));

        // A blank id and a blank name each give an error text, and neither user is stored.
        assertTrue(call("adduser", "userId", "", "userName", "王五").contains("员工编号不能为空"));
        assertTrue(call("adduser", "userId", "add2", "userName", "").contains("员工姓名不能为空"));
        assertNull(member(""));
        assertNull(member("add2"));
    }

    @Test
    void updateuserChangesAnExistingUserAndInsertsAMissingOne() {
        call("adduser", "userId", "upd1", "userName", "张三", "passWord", "p1");
        call("updateuser", "userId", "upd1", "userName", "李四", "weixinCode", "wx2", "phone", "138", "email",
                "li@example.com", "passWord", "p2");
        JSONObject changed = member("upd1");
        assertEquals("李四", changed.getString("userName"));
        assertEquals("wx2", changed.getString("weixin"));
        assertEquals("138", changed.getString("phone"));
        assertEquals("p2", storedPassword("upd1"));

        // updateuser on an id that does not exist yet inserts it.
        call("updateuser", "userId", "upd2", "userName", "王五");
        assertEquals("王五", member("upd2").getString("userName"));
    }

    @Test
    void updPasswordChangesThePassword() {
        call("adduser", "userId", "pwd1", "userName", "张三", "passWord", "old");
        call("updPassword", "userId", "pwd1", "passWord", "new");
        assertEquals("new", storedPassword("pwd1"));
    }

    @Test
    void deleteuserDeletesSeveralUsersButNeverAdmin() {
        call("adduser", "userId", "admin", "userName", "管理员");
        call("adduser", "userId", "del1", "userName", "甲");
        call("adduser", "userId", "del2", "userName", "乙");
        // One request carries three userId values; admin is among them but is kept, while the
        // other two are deleted.
        call("deleteuser", "userId", "del1", "userId", "admin", "userId", "del2");
        assertNull(member("del1"));
        assertNull(member("del2"));
        assertNotNull(member("admin"));
    }

    @Test
    void stopuserAndActiveuserSwitchSysActive() {
        call("adduser", "userId", "act1", "userName", "张三");
        // stopuser clears sysActive and activeuser sets it again, and the user stays in the list
        // in both states.
        call("stopuser", "userId", "act1");
        assertFalse(member("act1").getBooleanValue("sysActive"));
        call("activeuser", "userId", "act1");
        assertTrue(member("act1").getBooleanValue("sysActive"));
    }

    @Test
    void membersynchronizeInsertsUnknownMembersAndUpdatesKnownOnesActive() {
        call("adduser", "userId", "syn1", "userName", "张三");
        // syn1 is stopped first so that the synchronisation can be seen to reactivate a known
        // member.
        call("stopuser", "userId", "syn1");
        // The data field is a JSON array text of members, and an answer with code 0 marks success.
        String answer = call("Membersynchronize", "data", "[{\"userId\":\"syn1\",\"userName\":\"李四\",\"passWord\":\"s1\"},"
                + "{\"userId\":\"syn2\",\"userName\":\"王五\",\"weixinCode\":\"wx5\"}]");
        assertEquals(0, JSON.parseObject(answer).getIntValue("code"));
        // The known member gets the new name and password, and the unknown one is inserted as
        // active with its weixinCode stored as weixin.
        JSONObject known = member("syn1");
        assertEquals("李四", known.getString("userName"));
        assertEquals("s1", storedPassword("syn1"));
        assertTrue(known.getBooleanValue("sysActive"));
        JSONObject unknown = member("syn2");
        assertEquals("王五", unknown.getString("userName"));
        assertEquals("wx5", unknown.getString("weixin"));
        assertTrue(unknown.getBooleanValue("sysActive"));
    }
}
