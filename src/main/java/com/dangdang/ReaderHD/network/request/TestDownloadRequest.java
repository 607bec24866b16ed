/*
 * Runs a download by picking a URL from a static table by index and asking for the reply as raw
 * bytes. setParamater chooses the index, and getUrl reads urls at that index and logs it.
 * setDownloadParamater records where the download resumes, the expected total size and the
 * destination file, in the fields inherited from IDownloadRequest. A null destination is refused
 * before any field changes. There is no request body, and the request uses GET with low priority.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.IDownloadRequest;
import com.dangdang.ReaderHD.network.RequestConstant;

import java.io.File;

/**
 * 下载测试
 * @ClassName: TestDownloadRequest
 * 
 */
public class TestDownloadRequest extends IDownloadRequest {
	
	
	/**
	 * Holds 45 values, the same count as urls, in groups of ten with a last group of five; public,
	 * static and mutable, so all instances share it.
	 */
	public static int[] totals={
		2991371,
		5552229,	
		2236357,	
		6457350,
		4479810,	
		1211528,
		7801132,
		5117636,
		6053942,
		1966731,
		
		1622938,1639789,
		1743549,
		1656459,
		1517376,
		1475252,
		1607915,
		1327510,
		1753715,
		1616429,
		
		2991371,
		5552229,	
		2236357,	
		6457350,
		4479810,	
		1211528,
		7801132,
		5117636,
		18142928,
		5029660,
		
		6053942,	
		1966731,
		1622938,1639789,
		1743549,
		1656459,
		1517376,
		1475252,
		1607915,
		1327510,
		
		1753715 ,
		1616429,
		1327510,
		1753715,
		1616429
	}; 

	/**
	 * Indexed by flagId in getUrl; it has 45 entries, so valid indexes are 0 through 44. Public
	 * and static, so any change to an entry affects every instance.
	 */
	public static String[] urls = {
		"http://files-a.example/download/blog2commit.rar",
		"http://hzcnc3.skycn.com/down/btiffresizer.zip",	
		"http://www.etongsoft.net/download/etrsm.rar",	
		"http://203.0.113.1:82/down/jbatchit.zip",
		"http://files-b.example/Download/PicCut_Setup.rar",	
		"http://files-c.example/files/setup2.exe",
		"http://hzcnc3.skycn.com/down/Artweaver.zip",
		"http://hzcnc3.skycn.com/down/alicall.zip",
		"http://203.0.113.2:82/down/qsy.zip",
		"http://203.0.113.3:82/down/ftsetup1.zip",
		
		"http://www.winrar.com.cn/download/winrar-x64-393sc.exe",
		"http://www.winrar.com.cn/download/winrar-x64-411.exe",
		"http://www.winrar.com.cn/download/winrar-x64-411sc.exe",
		"http://www.winrar.com.cn/download/winrar-x64-420.exe",
		"http://www.winrar.com.cn/download/wrar420.exe",
		"http://www.winrar.com.cn/download/wrar393sc.exe",
		"http://www.winrar.com.cn/download/wrar411sc.exe",
		"http://www.winrar.com.cn/download/wrar380sc.exe",
		"http://www.winrar.com.cn/download/winrar-x64-420sc.exe",
		"http://www.winrar.com.cn/download/wrar420sc.exe",
		
		"http://www.370b.com/mydesktop/down/zhuokong_Full.rar",	
		"http://203.0.113.4:82/down/PDFContentSplit.zip",	
		"http://www.osbsoft.com/SChinese/Resource/Download/OSB_Setup.zip",	
		"http://www.aiconote.com/download/ttnote_pc.exe",
		"http://www.07soft.com/cpjs/07SoftAntiTheft.rar",	
		"http://203.0.113.1:82/down/winiso.zip",
		"http://203.0.113.5:82/down/freeclip.zip",
		"http://download.onekeyrom.com/ver/TianJiaoSetupv2.1.3.exe",
		"http://203.0.113.1:82/down/pdfcsb.zip",
		"http://203.0.113.6:82/down/afr.zip",
		
		"http://203.0.113.7:82/mobile/majiang_thran.apk",	
		"http://203.0.113.7:82/mobile/kwplayer_ar_4.0.0.6_xz.apk",	
		"http://203.0.113.7:82/mobile/antutushengdian165.apk",	
		"http://203.0.113.7:82/mobile/AndroidWallpaper195.apk",
		"http://203.0.113.7:82/mobile/ViaFly_v1.0.1072.apk", 
		
		"http://203.0.113.7:82/mobile/bt_69_v209_android.apk",
		"http://203.0.113.7:82/mobile/llt121.apk",
		"http://203.0.113.7:82/mobile/fun-k100000039009.apk",
		"http://203.0.113.7:82/mobile/LaBi_Android_1.5.0_build2362_for_skycn_release.apk",
		"http://203.0.113.7:82/mobile/lemao131.apk",
		"http://203.0.113.7:82/mobile/tianji.apk",
		"http://203.0.113.7:82/mobile/wosou.apk",
		"http://203.0.113.7:82/mobile/360buy117.apk",
		"http://203.0.113.7:82/mobile/kanbox_2.0.1.apk",
		"http://203.0.113.7:82/mobile/naersheng321.apk"
	};
		
	/**flagId 参数;urls[flagId]=url**/
	private int flagId;
	
	@Override
	public String getUrl() {
		// flagId is 0 unless setParamater ran. An index outside 0..44 throws
		// ArrayIndexOutOfBoundsException here, not when it is set. Example: setParamater(10) makes
		// getUrl return the first entry of the second group.
		String url = urls[flagId];
		printLog("[getUrl():flagId="+flagId+", url="+url+"]");
		return url;
	}

	@Override
	public String getPost() {
		return null;
	}

	@Override
	public RequestConstant.HttpMode getHttpMode() {
		return RequestConstant.HttpMode.GET;
	}

	@Override
	public RequestConstant.Priority getPriority() {
		return RequestConstant.Priority.LOW;
	}

	@Override
	public RequestConstant.DataType getDataType() {
		// BYTE rather than the TXET used by the JSON requests, since the reply is downloaded
		// content, not a JSON document.
		return RequestConstant.DataType.BYTE;
	}
	
	/**
	 * Stored without a range check; an invalid index fails later, in getUrl.
	 */
	public void setParamater(int flagId) {
		this.flagId = flagId;
	}

	@Override
	public void setDownloadParamater(long startPosition, long totalSize, File dest) {
		// The null check comes before any assignment, so a rejected call leaves the earlier
		// position, size and destination in place.
		if(dest==null){
			throw new NullPointerException("[File dest not null]");
		}
		// startPosition and totalSize are taken as given, with no check that the start lies within
		// the total.
		this.startPosition = startPosition;
		this.totalSize = totalSize;
		this.dest = dest;
	}
}
