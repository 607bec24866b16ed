/*
 * Builds the query-string fragment of public parameters (token, device, version and screen
 * details) and keeps it in a static field, copying it to BaseRequestImpl each time it is rebuilt.
 * An initPublicParams overload must run first: before that, getPublicParams returns null while
 * isAddParam is true. setUrl separately joins fragments onto the server API address.
 */
package com.dangdang.ReaderHD.network;

import android.content.Context;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;

import java.net.URLEncoder;

public class DangDangParams {

	private static String publicParam;
	public static final String DEFAULT_RETURNTYPE = "json";
	/**
	 * Read on every getPublicParams call, so setting it to false hides the public parameters
	 * without discarding the built string.
	 */
	public static boolean isAddParam = true;


	/**
	 * 初始化公参
	 * 
	 * @return 公参字符串
	 */
	public static String initPublicParams(Context context, String token) {
		ConfigManager cfm = new ConfigManager(context);
		String returnType = DEFAULT_RETURNTYPE;
		String deviceType = "androidpad";
		// The one-argument URLEncoder.encode uses the platform default charset, unlike the
		// explicit UTF-8 encode in BaseRequestImpl.
		String channelId = URLEncoder.encode(cfm.getChannelId());
		String clientVersionNo = URLEncoder.encode(cfm.getVersionName());
		String serverVersionNo = URLEncoder.encode(cfm.getServerVesion());
		String activityId = URLEncoder.encode(cfm.getActivityId());
		String permanentId = URLEncoder.encode(DROSUtility.getPermanentId());
		String deviceSn = URLEncoder.encode(cfm.getDeviceId());
		String macAddr = cfm.getDeviceMacAddress();

		// A null MAC address falls back to empty before encoding; the device serial number below
		// can fall back to this value.
		if (macAddr == null) {
			macAddr = "";
		}
		macAddr = URLEncoder.encode(macAddr);
		String resolution = URLEncoder.encode(DRUiUtility.getScreenWith() + "*"
				+ DRUiUtility.getScreenHeight());
		String clientOs = URLEncoder.encode(cfm.getOSVersion());

		StringBuilder sbs = new StringBuilder();
		// Every pair starts with '&', the first one included, so the string only fits after an
		// existing parameter; the token goes in as given, without encoding.
		sbs.append("&token=");
		sbs.append(token);
		sbs.append("&returnType=");
		sbs.append(returnType);
		sbs.append("&deviceType=");
		sbs.append(deviceType);
		sbs.append("&channelId=");
		sbs.append(channelId);
		sbs.append("&clientVersionNo=");
		sbs.append(clientVersionNo);
		sbs.append("&serverVersionNo=");
		sbs.append(serverVersionNo);
		sbs.append("&activityId=");
		sbs.append(activityId);
		sbs.append("&permanentId=");
		sbs.append(permanentId);
		sbs.append("&deviceSerialNo=");
		// An empty device serial number is replaced by the encoded MAC address, so deviceSerialNo
		// and macAddr then carry the same value.
		if (deviceSn == null || deviceSn.equals("")) {
			deviceSn = macAddr;
		}
		sbs.append(deviceSn);
		sbs.append("&macAddr=");
		sbs.append(macAddr);
		sbs.append("&resolution=");
		sbs.append(resolution);
		sbs.append("&clientOs=");
		sbs.append(clientOs);
		
		publicParam = sbs.toString();
		// Publishes the same string to BaseRequestImpl so both classes hold the current value.
		setPublicParams();
		return publicParam;
	}
	/**
	 * 使用当前有效的 token 初始化公参
	 * 
	 * @param context
	 * @return 公参字符串
	 */
	public static String initPublicParams(Context context) {
		String token = "";

		AccountManager actManager = new AccountManager(context);
		if (actManager.checkTokenValid()) {
			token = actManager.getToken();
		}

		return initPublicParams(context, token);
	}

	/**
	 * 在服务器接口地址后依次拼接参数；参数为空时返回 null
	 * 
	 * @param param
	 */
	public static String setUrl(String... param) {
		// For example setUrl("a", "b") gives SERVER_API_URL followed by "ab": pieces are joined
		// with no separator, so callers must include any '&' or '?' themselves.
		String urlsb = null;
		StringBuffer sb = new StringBuffer(DangdangConfig.SERVER_API_URL);
		if (param == null) {
			System.out.println("param == null");
		} else if (param.length == 0) {
			System.out.println("param.length == 0");
		} else {
			for (int i = 0; i < param.length; i++) {
				LogM.d("TAG:" + i + "param=" + param[i]);
				sb.append(param[i]);
			}
			urlsb = sb.toString();
		}
		return urlsb;
	}


	private static void setPublicParams() {
			BaseRequestImpl.setPublicParams(publicParam);
	}

	/**
	 * isAddParam 为 false 时不附加公参
	 * 
	 * @return 公参字符串
	 */
	public static String getPublicParams() {
		return isAddParam ? publicParam : "";
	}

}
