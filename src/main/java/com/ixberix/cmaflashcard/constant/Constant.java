/*
 * Collects fixed values used across the app: string keys for stored user details and settings,
 * remote XML configuration addresses for resource import, version checks and app downloads, a
 * default hotline number and a boolean flag. All are static final compile-time constants, so their
 * values are inlined into callers, and changing one requires recompiling those callers.
 */
package com.ixberix.cmaflashcard.constant;

public class Constant {

	public static final String DEFAULT_HOTLINE = "4000000000";
	public static final boolean FLAG = true;
	// 下载的目录，格式如/mnt/sdcard/Android/data/sdcard路径
	public static final String DOWNLOAD_PATH = "/Android/data/com.ixberix.cmaflashcard/";
	public static final String MY_SP = "cmaflahcard";
	/**
	 * Each key from here to MOBILE carries a user_ prefix in its value, which separates them from
	 * global entries such as language and textsize.
	 */
	public static final String UID = "user_uid";
	public static final String NICKNAME = "user_nickname";
	public static final String USERID = "user_userid";
	public static final String SESSIONID = "user_sessionid";
	public static final String SESSTR = "user_sesstr";
	public static final String LASTACCOUNT = "user_lastaccount";
	public static final String LASTLOGIN = "user_lastlogin";
	// 个人信息-邮箱
	public static final String MAIL = "user_mail";
	// 个人信息_手机号
	public static final String MOBILE = "user_mobile";
	// 密码强度
	public static final String PWDSTRENGTH = "user_pwd_strength";
	// 全局-语言设置
	public static final String LANGUAGE = "language";
	// 全局-字号设置
	public static final String TEXTSIZE = "textsize";
	// 收藏记录
	public static final String COLLECTION = "user_collection";
	// 判断是否第一次载入程序
	public static final String GUIDE_EXIST = "guide_exist";
	// 记录客服电话
	public static final String HOTLINE = "hotline";
	// 资源导入配置文件地址
	public static final String RESOURCE_URL = "http://api.vendor.example/AppConfig/cmaflashcard_resource.xml";
	// 资源导入版本号
	public static final String RESOURCE_CODE = "resource_code";
	// 记录资源是否导入
	public static final String RESOURCE_EXIST = "resource_exist";
	/**
	 * This address sits on the same AppConfig path as RESOURCE_URL and the two download addresses
	 * below, so a host change must be made in all four.
	 */
	public static final String UPDATE_URL = "http://api.vendor.example/AppConfig/cmaflashcard_version.xml";
	// 记录手机屏幕作为的宽度，单位：px 像素
	public static final String WIDTH = "width";
	// 屏幕作为的高度 像素
	public static final String HEIGHT = "height";
	// 题库app下载
	public static final String DOWN_CMA = "http://api.vendor.example/AppConfig/tiku_version.xml";
	// 财经app下载
	public static final String DOWN_GDWX = "http://api.vendor.example/AppConfig/Version.xml";
}
