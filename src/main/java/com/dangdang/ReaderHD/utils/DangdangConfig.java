package com.dangdang.ReaderHD.utils;

/**
 * 服务器地址、栏目编码等配置。
 * <p>
 * 所有服务器地址都来自系统属性 {@code reader.server}（默认是本机的桩服务器 http://localhost:18080）。
 * 接口请求的形式是 {@code <server>/api?action=xxx&...}：请求把 "action=xxx" 和参数直接接在
 * SERVER_API_URL 后面，所以它以 "?" 结尾。
 */
public class DangdangConfig {

	/** 服务器根地址，例如 http://localhost:18080 */
	private static final String SERVER = System.getProperty("reader.server", "http://localhost:18080");

	/** 接口地址，请求参数（action=...）直接接在后面 */
	public static String SERVER_API_URL = SERVER + "/api?";

	/** 腾讯微博开放平台的 secret（与 CommentActivity 中的 client id 对应） */
	public static String TENCENT_CONSUMER_SECRET = "YOUR_TENCENT_CLIENT_SECRET";

	/** 测试环境：支付走沙箱服务器，不发送友盟错误报告。连的是本机桩服务器，所以默认是测试环境 */
	public static boolean mIsTestEnv = true;

	/** 书籍详情打开的来源：应用内的列表，或外部（书架推荐、购物车、收藏等） */
	public enum FromStyle {
		INSIDE, EXTERNAL
	}

	/** 服务器根地址，调用方在后面接路径 */
	public static String getAppHost() {
		return SERVER;
	}

	/** 升级检查接口地址，调用方在后面接 "?action=update" */
	public static String getUpdateVesion() {
		return SERVER + "/api";
	}

	/** 首页广告文章的栏目 id */
	public static String getEBookHomeAd() {
		return "home_ad";
	}

	/** 首页免费书栏目编码 */
	public static String getFreeBookCode() {
		return "free_book";
	}

	/** 首页限时抢购栏目编码 */
	public static String getHomeTimelimit() {
		return "time_limit";
	}

	/** 书架推荐位栏目 id */
	public static String getEBookRecommend() {
		return "shelf_recommend";
	}

	/** 收费字体栏目 id（已登录时的字体组合请求） */
	public static String getChargeFontClumnId() {
		return "charge_font";
	}

	/** 收费字体栏目编码（未登录时的书单请求），与 getChargeFontClumnId 是同一栏目 */
	public static String getChargeFontCode() {
		return "charge_font";
	}

	/** 免费字体块编码 */
	public static String getFreeFontCode() {
		return "free_font";
	}

	/** 快钱支付的商户编号 */
	public static String getQmonetDangdangMebcode() {
		return "dd_merchant";
	}
}
