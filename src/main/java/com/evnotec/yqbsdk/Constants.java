/*
 * Holds compile-time constants shared across the package. These are the service endpoint URLs,
 * handler message codes, error codes paired with their message strings, the preferences file name
 * and key, and time spans.
 */
package com.evnotec.yqbsdk;

/**
 * Each error code is -170000 minus an offset, so ERROR_NONETWORK is -171000, ERROR_SERVER -171001,
 * ERROR_NUMBERNEGATIVE -171002 and ERROR_JSONERROR -171003, and each pairs with the MSG_ string of
 * the same suffix. WEB_CACHE_SIZE works out to 16 * 1024 * 1024 = 16,777,216 bytes. The split URL
 * literals are joined at compile time into single constants.
 */
public class Constants {



	/**
	 * 缓存开关，是否从服务器拉取远程开关页面是否开启。为false不使用，为true时从服务器拉取是否开启，为true时用下面的开关，
	 * 默认开启。
	 */
	public static final boolean STANDARD = false;
	/** YqbActivity共享密钥 */
	static final String OPENSECRET = "com.evnotec.yqbsdk.YqbActivity";
	/** 连接服务器使用的URL */
	static final String URL_GETURL = "http://api.m.adservice.example/2/goYQB2";
	/** 连接服务器使用的URL,兑换 */
	static final String URL_EXCHG = "http://api.m.adservice.example/2/sdkExchgr2";
	/** 连接服务器使用的URL,获取余额 */
	static final String URL_GETYQB = "http://api.m.adservice.example/2/getYqbBalance";
	/** 连接服务器使用的URL,获取动态参数 */
	static final String URL_DYNAMICARG = "http://api.m.adservice.example/2/sdkOlArgs";
	/** 连接服务器使用的URL,获取banner开关 */
	public static final String URL_BANNERSWITCH = "http://api.m.adservice"
			+ ".example/2/banrRemvrSwitch";
	/** 连接服务器使用的URL,banner相关 */
	static final String URL_BANRREMVR = "http://api.m.adservice.example/2/sdkBanrRemvr";
	/** 连接服务器使用的URL,获取元宝图标 */
	public static final String URL_GETICON = "http://api.m.adservice"
			+ ".example/2/getIngot";
	/** 自动注册 */
	static final String URL_AUTOREG = "http://stnc.sh.adservice.example/2/rest";

	/** 开屏缓存页面加载状态检测 */
	static final int QUOTARATE = 2;
	/** web缓存大小 */
	static final int WEB_CACHE_SIZE = 16 * 1024 * 1024;
	/** 网络请求错误码 */
	static final String ERROR_MESSAGE = "err_msg";
	/** 开始拉取服务器数据,更新加载UI,其余消息处于GONE状态 */
	public static final int MSG_START = 0;
	/** 拉取服务器数据成功,加载开屏 */
	public static final int MSG_SUCCESS = 1;
	/** 拉取服务器数据失败,关闭UI */
	public static final int MSG_FAIL = 2;
	/** 拉取服务器数据成功,页面加载完成,确定UI,其余消息处于GONE状态 */
	public static final int MSG_FINISH = 3;
	/** 没有网络连接 */
	public static final int ERROR_NONETWORK = -170000 - 1000;
	/** 无法用服务器提供的URL */
	public static final int ERROR_SERVER = -170000 - 1001;
	/** 从服务器获取的JSON格式错误 */
	public static final int ERROR_JSONERROR = -170000 - 1003;
	/** 兑换金额为负数 */
	public static final int ERROR_NUMBERNEGATIVE = -170000 - 1002;
	/** 没有网络连接提示 */
	public static final String MSG_NONETWORK = "network is unavailable";
	/** 无法用服务器提供的URL提示 */
	public static final String MSG_SERVER = "unable to obtain service data";
	/** 从服务器获取的JSON格式错误提示 */
	public static final String MSG_JSONERROR = "can't parse response from server to json";
	/** 兑换金额为负数提示 */
	public static final String MSG_NUMBERNEGATIVE = "exchange number should not be negative";

	/**
	 * 共享配置文件名
	 */
	public static final String PREFS_FILE = "com_evnotec_yqbsdk";

	/**
	 * Key string "device_id", kept next to PREFS_FILE, the preferences file name it is meant to be
	 * used with.
	 */
	public static final String PREFS_DEVICE_ID = "device_id";

	public static final long ONEHOUR = 1000 * 60 * 60 * 24;
	/**
	 * The product is 86,400,000 milliseconds. It is computed in int arithmetic but stays well
	 * below Integer.MAX_VALUE, so it is exact before widening to long.
	 */
	public static final long ONEDAY = 1000 * 60 * 60 * 24;

	/**
	 * 在没有兑换方式时，用一个默认的item
	 */
	public static final String DEFAULT_ITEMID = "default";

}
