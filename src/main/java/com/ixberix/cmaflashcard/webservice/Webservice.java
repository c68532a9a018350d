/*
 * Wraps each account, collection and hotline call to the remote fc service in one static method.
 * Every method puts its arguments into a LinkedHashMap, so the form fields keep the order they are
 * added in. It posts them through WebUtil.doPost to BASEURL plus the method's path, logs the reply
 * under the tag Webservice, and returns the raw reply string unparsed. No method checks its
 * arguments or the reply, so callers must interpret the result and handle whatever doPost returns
 * on failure.
 */
package com.ixberix.cmaflashcard.webservice;

import android.util.Log;

import com.ixberix.cmaflashcard.util.WebUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class Webservice {

	/**
	 * Each endpoint is BASEURL followed by one of the names below; for example, Login posts to
	 * BASEURL + "login". The Java names do not always match the path: CheckAuth uses checkSession,
	 * and CheckPhone uses reg_one.
	 */
	private static final String BASEURL = "http://api.vendor.example/fc/";
	private static final String METHOD_LOGIN = "login";
	private static final String METHOD_OTHERLOGIN = "otherlogin";
	private static final String METHOD_COLLECT = "collect";
	private static final String METHOD_REGISTER = "reg";
	private static final String METHOD_CHECKAUTH = "checkSession";
	private static final String METHOD_BINDACCOUNT = "accountbound";
	private static final String METHOD_UPDATEINFO = "updateInfo";
	private static final String METHOD_SENDMSG = "sendmsg";
	private static final String METHOD_FORGETPWD = "forgetPwd";
	private static final String METHOD_CHECKPHONE = "reg_one";
	private static final String METHOD_CHECKPWD = "checkPwd";
	private static final String METHOD_GETPHONE = "getPhone";

	/**
	 * 登录
	 * 
	 * @param username
	 *            邮箱或手机号
	 * @param password
	 *            密码
	 */
	public static String Login(String username, String password) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// The username goes under the email key whether it is a mailbox or a phone number.
		map.put("email", username);
		map.put("pwd", password);
		// Only Login, OtherLogin and Collect send this fixed projectId of 2.
		map.put("projectId", "2");
		String result = WebUtil.doPost(BASEURL + METHOD_LOGIN, map);
		Log.d("Webservice", "Login:" + result);
		return result;
	}

	/**
	 * 第三方登录
	 * 
	 * @param openId
	 *            登录uid
	 * @param platform
	 *            登录平台
	 */
	public static String OtherLogin(String openId, String platform) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("uid", openId);
		// The field name is sent exactly as spelled, here and in BindAccount, so correcting it
		// changes what the service receives.
		map.put("platfrom", platform);
		map.put("projectId", "2");
		String result = WebUtil.doPost(BASEURL + METHOD_OTHERLOGIN, map);
		Log.d("Webservice", "OtherLogin:" + result);
		return result;
	}

	/**
	 * 收藏
	 * 
	 * @param userId
	 *            用户userId
	 * @param sessionId
	 *            会话key
	 * @param levelId
	 *            级别
	 * @param chapterId
	 *            章节
	 * @param cardId
	 *            卡片id
	 * @param status
	 *            收藏状态
	 */
	public static String Collect(String userId, String sessionId, String levelId,
			String chapterId, String cardId, String status) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("userId", userId);
		map.put("sessionId", sessionId);
		map.put("levelId", levelId);
		map.put("chapterId", chapterId);
		map.put("cardId", cardId);
		// status is passed through unchanged; this method itself does not tell adding apart from
		// removing a collection.
		map.put("status", status);
		map.put("projectId", "2");
		String result = WebUtil.doPost(BASEURL + METHOD_COLLECT, map);
		Log.d("Webservice", "Collect:" + result);
		return result;
	}

	/**
	 * 注册
	 * 
	 * @param tel
	 *            手机号
	 * @param nickname
	 *            用户名
	 * @param password
	 *            密码
	 * @param authkey
	 *            验证码会话key
	 * @param authcode
	 *            验证码值
	 */
	public static String Register(String tel, String nickname, String password,
			String authkey, String authcode) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("phone", tel);
		map.put("username", nickname);
		map.put("pwd", password);
		map.put("key", authkey);
		map.put("code", authcode);
		// Register sends no projectId. Its auth key and code go under key and code, the same names
		// CheckAuth uses.
		String result = WebUtil.doPost(BASEURL + METHOD_REGISTER, map);
		Log.d("Webservice", "Register:" + result);
		return result;
	}

	/**
	 * 检测验证码
	 * 
	 * @param tel
	 *            手机号
	 * @param authkey
	 *            key
	 * @param authcode
	 *            code
	 */
	public static String CheckAuth(String tel, String authkey, String authcode) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("phone", tel);
		map.put("key", authkey);
		map.put("code", authcode);
		String result = WebUtil.doPost(BASEURL + METHOD_CHECKAUTH, map);
		Log.d("Webservice", "CheckAuth:" + result);
		return result;
	}

	/**
	 * 绑定账号
	 * 
	 * @param username
	 *            邮箱
	 * @param password
	 *            密码
	 * @param openId
	 *            登录唯一标识
	 * @param platform
	 *            登录类型
	 */
	public static String BindAccount(String username, String password, String openId,
			String platform) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("email", username);
		map.put("pwd", password);
		map.put("openid", openId);
		map.put("platfrom", platform);
		// Always sends registered=1, marking the email account as one that already exists.
		map.put("registered", "1"); //已经注册
		String result = WebUtil.doPost(BASEURL + METHOD_BINDACCOUNT, map);
		Log.d("Webservice", "BindAccount:" + result);
		return result;
	}

	/**
	 * 修改用户信息
	 */
	public static String UpdateInfo(String userId, String sessionId, String uid,
			String password, String session, String type, String newpwd, String tel) {
		// All eight fields are sent on every call whatever type is, so fields a given type does
		// not use still go out, possibly as null values.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("userId", userId);
		map.put("sessionId", sessionId);
		map.put("uid", uid);
		map.put("oldPwd", password);
		map.put("sessionMd5", session);
		map.put("type", type);
		map.put("newPwd", newpwd);
		map.put("phone", tel);
		String result = WebUtil.doPost(BASEURL + METHOD_UPDATEINFO, map);
		Log.d("Webservice", "UpdateInfo:" + result);
		return result;
	}

	/**
	 * 给手机发送验证码
	 * 
	 * @param tel
	 *            手机号
	 */
	public static String SendMsg(String tel) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("phone", tel);
		String result = WebUtil.doPost(BASEURL + METHOD_SENDMSG, map);
		Log.d("Webservice", "SendMsg:" + result);
		return result;
	}

	/**
	 * 忘记密码
	 * 
	 * @param tel
	 *            手机号
	 * @param password
	 *            新密码
	 * @param sessionId
	 *            session_id
	 * @param sessionString
	 *            session_string
	 */
	public static String ForgetPwd(String tel, String password, String sessionId,
			String sessionString) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// These are its own field names (pwdnew, sessid, sesstr), not the newPwd and sessionId
		// names used by UpdateInfo and CheckPwd.
		map.put("phone", tel);
		map.put("pwdnew", password);
		map.put("sessid", sessionId);
		map.put("sesstr", sessionString);
		String result = WebUtil.doPost(BASEURL + METHOD_FORGETPWD, map);
		Log.d("Webservice", "ForgetPwd:" + result);
		return result;
	}

	/**
	 * 校验手机号
	 * 
	 * @param tel
	 *            手机号
	 */
	public static String CheckPhone(String tel) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("phone", tel);
		String result = WebUtil.doPost(BASEURL + METHOD_CHECKPHONE, map);
		Log.d("Webservice", "CheckPhone:" + result);
		return result;
	}

	/**
	 * 密码与旧密码校验
	 * 
	 * @param userId
	 *            userId
	 * @param uid
	 *            uid
	 * @param password
	 *            旧密码
	 * @param sessionId
	 *            sessionId
	 */
	public static String CheckPwd(String userId, String uid, String password,
			String sessionId) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("userId", userId);
		map.put("uid", uid);
		// Sends oldPwd together with userId, uid and sessionId, but no sessionMd5, unlike
		// UpdateInfo.
		map.put("oldPwd", password);
		map.put("sessionId", sessionId);
		String result = WebUtil.doPost(BASEURL + METHOD_CHECKPWD, map);
		Log.d("Webservice", "CheckPwd:" + result);
		return result;
	}

	/**
	 * 检索客服电话
	 */
	public static String GetPhone() {
		// There are no parameters, but an empty map is still passed, so doPost is called the same
		// way as in the other methods.
		Map<String, String> map = new LinkedHashMap<String, String>();
		String result = WebUtil.doPost(BASEURL + METHOD_GETPHONE, map);
		Log.d("Webservice", "GetPhone:" + result);
		return result;
	}

}
