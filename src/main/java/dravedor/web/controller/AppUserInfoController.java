/*
 * HTTP handlers under art/userinfo create, edit, remove, deactivate, reactivate, bulk-sync and
 * list SysUser records, and each one answers with a JSON string. Each write handler finds the user
 * by its UserId with an HQL query through DAOHelper. It then changes the record between
 * DravedorSession.ttsbegin and ttscommit. The single-user handlers reply with content, errmsg and
 * errcode 0. The bulk sync answers through ResultUtil, and the list endpoint returns a bare JSON
 * array.
 */
package dravedor.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import dravedor.osclass.ResultUtil;

import java.text.ParseException;
import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("art/userinfo")
@RestController
public class AppUserInfoController {

	/**
	 * Inserts a SysUser only when no record has this UserId. If one already exists, nothing is
	 * written, but the same success reply still comes back.
	 */
	@RequestMapping("/adduser")
	public String adduser(String userId, String userName, String sex, String birthDate, String email, String position,
			String idCard, String weixinCode, String dingCode, String departmentId, String phone, String passWord)
			throws ParseException {

		JSONObject result = new JSONObject();
		// Both checks throw ERPException before any lookup, so a blank id or name never opens a
		// transaction.
		if (userId == null || "".equals(userId)) {
			throw new ERPException("员工编号不能为空");
		}
		if (userName == null || "".equals(userName)) {
			throw new ERPException("员工姓名不能为空");
		}
		DravedorRecord user = DAOHelper.getUniqueRecord(LoadClass.SysUser(), "from SysUser s where s.UserId = ?",
				new Object[] { userId }, false);
		if (user == null) {
			// The transaction is opened only on the insert path, so an existing user leaves no
			// open transaction behind.
			DravedorSession.ttsbegin();
			DravedorRecord sysuser = LoadClass.NewInstance(LoadClass.SysUser());
			// init runs on the new record before any field is set on it.
			sysuser.init();
			sysuser.setFieldValue("UserId", userId);
			sysuser.setFieldValue("UserName", userName);
			sysuser.setFieldValue("Weixin", weixinCode);
			sysuser.setFieldValue("Email", email);
			sysuser.setFieldValue("Password", passWord);
			// Users created by this endpoint start active.
			sysuser.setFieldValue("SysActive", true);
			sysuser.setFieldValue("Phone", phone);
			sysuser.doInsert();
			DravedorSession.ttscommit();
		}

		result.put("content", "新增成功");
		result.put("errcode", 0);
		result.put("errmsg", "新增成功");

		return result.toJSONString();

	}

	/**
	 * 修改用户信息，用户不存在时新增
	 */
	@RequestMapping("/updateuser")
	public String updateuser(String userId, String userName, String sex, String birthDate, String email, String position,
			String idCard, String weixinCode, String dingCode, String departmentId, String phone, String passWord)
			throws ParseException {
		JSONObject result = new JSONObject();

		// The transaction begins before the lookup, so the lookup and the write below run inside
		// it.
		DravedorSession.ttsbegin();

		String hql = "from SysUser su where su.UserId = ?";
		DravedorRecord sysUser = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, false);

		if (sysUser != null) {
			// The row found by UserId is loaded again by its RecId with the flag true, and only
			// that copy is edited and saved.
			sysUser = DAOHelper.findByRecId(LoadClass.SysUser(), sysUser.getRecId(), true);
			sysUser.setFieldValue("UserName", userName);
			sysUser.setFieldValue("Weixin", weixinCode);
			sysUser.setFieldValue("Phone", phone);
			sysUser.setFieldValue("Email", email);
			sysUser.setFieldValue("Password", passWord);
			sysUser.update();
		} else {
			// An unknown UserId falls through to an insert with the same fields. SysActive is not
			// set here, unlike in adduser and Membersynchronize.
			sysUser = LoadClass.NewInstance(LoadClass.SysUser());
			sysUser.init();
			sysUser.setFieldValue("UserId", userId);
			sysUser.setFieldValue("UserName", userName);
			sysUser.setFieldValue("Weixin", weixinCode);
			sysUser.setFieldValue("Phone", phone);
			sysUser.setFieldValue("Email", email);
			sysUser.setFieldValue("Password", passWord);
			sysUser.insert();
		}
		DravedorSession.ttscommit();
		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();
	}

	@RequestMapping("/updPassword")
	public String updPassword(String userId, String passWord) {
		JSONObject result = new JSONObject();

		DravedorSession.ttsbegin();

		String hql = "from SysUser su where su.UserId = ?";
		DravedorRecord sysUser = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, false);

		// A missing UserId changes nothing, but the reply still reports success.
		if (sysUser != null) {
			sysUser = DAOHelper.findByRecId(LoadClass.SysUser(), sysUser.getRecId(), true);
			sysUser.setFieldValue("Password", passWord);
			sysUser.update();
		}

		DravedorSession.ttscommit();
		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();

	}

	/**
	 * Deletes every listed UserId inside one transaction, and the single commit after the loop
	 * covers all the rows.
	 */
	@RequestMapping("/deleteuser")
	public String deleteuser(String[] userId) {

		DravedorSession.ttsbegin();

		for (String id : userId) {
			String hql = "from SysUser su where su.UserId = ?";
			// Each id is looked up on its own, and ids with no record are skipped. For example,
			// with [admin, u1, u9] where u9 has no record, only u1 is deleted, because admin is
			// always kept.
			DravedorRecord user = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { id }, true);
			// 员工不为admin则可以删除
			if (!id.equals("admin") && user != null) {
				user.doDelete();
			}
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();
	}

	/**
	 * Deactivates rather than deletes: the row stays and SysActive becomes false, which activeuser
	 * sets back to true.
	 */
	@RequestMapping("/stopuser")
	public String stopuser(String userId) {
		JSONObject result = new JSONObject();
		DravedorSession.ttsbegin();

		String hql = "from SysUser su where su.UserId = ?";

		DravedorRecord user = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, true);
		if (user != null) {
			user.setFieldValue("SysActive", false);
			user.update();
		}
		DravedorSession.ttscommit();
		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();

	}

	/**
	 * An unknown UserId changes nothing here, yet the caller still gets the success reply.
	 */
	@RequestMapping("/activeuser")
	public String activeuser(String userId) {
		JSONObject result = new JSONObject();

		DravedorSession.ttsbegin();

		String hql = "from SysUser su where su.UserId = ?";
		DravedorRecord user = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, true);

		if (user != null) {
			user.setFieldValue("SysActive", true);
			user.update();
		}

		DravedorSession.ttscommit();

		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();
	}

	/**
	 * Upserts users from a JSON array inside one transaction. For example,
	 * [{"userId":"u1","userName":"n1"}] inserts u1 if it is absent; otherwise it overwrites u1's
	 * name, password, email and Weixin. Either way the user ends up active.
	 */
	@PostMapping("/Membersynchronize")
	public String Membersynchronize(String data) {

		DravedorSession.ttsbegin();
		JSONArray array = JSONArray.parseArray(data);

		for (Object object : array) {
			// Each element must be a JSON object; any other element type fails this cast.
			JSONObject jsonobject = (JSONObject) object;

			String userId = jsonobject.getString("userId"); // 员工编号
			String userName = jsonobject.getString("userName"); // 员工姓名
			String email = jsonobject.getString("email"); // 员工邮箱
			String passWord = jsonobject.getString("passWord"); // 系统登录密码
			String weixinCode = jsonobject.getString("weixinCode"); // Weixin
			String dingCode = jsonobject.getString("dingCode"); // 钉钉ID

			String hql = "from SysUser su where su.UserId=?";
			DravedorRecord usr = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, true);

			if (usr == null) {
				// 如果不存在则新增该员工，并且默认为激活状态
				DravedorRecord user = LoadClass.NewInstance(LoadClass.SysUser());

				user.init();
				user.setFieldValue("UserId", userId);
				user.setFieldValue("UserName", userName);
				user.setFieldValue("SysActive", true);
				user.setFieldValue("Email", email);
				user.setFieldValue("Weixin", weixinCode);
				user.setFieldValue("Password", passWord);
				user.insert();
			} else {
				// 存在就修改员工信息
				usr.setFieldValue("UserId", userId);
				usr.setFieldValue("UserName", userName);
				usr.setFieldValue("Password", passWord);
				// Syncing also reactivates a user that stopuser had turned off.
				usr.setFieldValue("SysActive", true);
				usr.setFieldValue("Email", email);
				usr.setFieldValue("Weixin", weixinCode);
				usr.update();
			}
		}
		// One commit covers the whole array, after every element has been written.
		DravedorSession.ttscommit();
		return ResultUtil.successResult("同步成功");
	}

	@PostMapping("/pullMember")
	public String pullMember() {
		// Reads all SysUser rows with a null filter and outside any transaction.
		List<DravedorRecord> findList = DAOHelper.findList(LoadClass.SysUser(), null);

		JSONArray array = new JSONArray();

		for (DravedorRecord one : findList) {
			String userId = (String) one.getFieldValue("UserId");
			boolean sysActive = (boolean) one.getFieldValue("SysActive");
			String weixin = (String) one.getFieldValue("Weixin");
			String phone = (String) one.getFieldValue("Phone");
			String userName = (String) one.getFieldValue("UserName");

			JSONObject obj = new JSONObject();
			obj.put("userId", userId);
			obj.put("sysActive", sysActive);
			obj.put("weixin", weixin);
			obj.put("phone", phone);
			obj.put("userName", userName);
			// Each entry carries only id, active flag, Weixin, phone and name, so password and
			// email are not returned. The Weixin value goes out under the key weixin, while the
			// sync input reads weixinCode.
			array.add(obj);
		}

		return array.toJSONString();
	}

}
