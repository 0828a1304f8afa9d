package com.soldadex.utils;

/**
 * Server address, intent extra names, shared unread counts and the share platforms' app settings.
 */
public class Constants {
	/**
	 * Backend address, ending in '/'; the system property murmur.host points it at another server.
	 */
	public static final String HOST = System.getProperty("murmur.host", "http://localhost:8080/");

	public static final String VIEWID = "viewid";
	public static final String POSTDATA = "postdata";
	public static final String IMAGEURL = "imageurl";
	/**
	 * Posting a notification again with this id replaces the one shown.
	 */
	public static final int NOTIF_ID = 1;

	/**
	 * Unread counts from the last mixed feed answer, shown as the main screen's badges.
	 */
	public static int unviewPost = 0;
	public static int unviewMsg = 0;

	/**
	 * Like HOST, these are read once when the class loads, so a property set later has no effect.
	 * An unset key is empty.
	 */
	public static final String WEIBO_KEY = System.getProperty("murmur.weibo.key", "");
	public static final String WEIBO_REDIRECT_URL = System.getProperty("murmur.weibo.redirect", "");
	public static final String WEIBO_SCOPE = "all";
	public static final String RENREN_APPID = System.getProperty("murmur.renren.appid", "");
	public static final String RENREN_APPKEY = System.getProperty("murmur.renren.appkey", "");
	public static final String RENREN_APPSECRET = System.getProperty("murmur.renren.appsecret", "");
	public static final String WX_APPID = System.getProperty("murmur.wx.appid", "");
}
