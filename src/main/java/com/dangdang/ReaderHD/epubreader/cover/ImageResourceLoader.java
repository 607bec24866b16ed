package com.dangdang.ReaderHD.epubreader.cover;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;
import android.view.View;

import com.dangdang.ReaderHD.epubreader.bookinfo.ResourceLoader;
import com.dangdang.ReaderHD.epubreader.webrender.EpubEbookRender;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.DROSUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class ImageResourceLoader extends ResourceLoader {

	private EpubEbookRender mEpubEbookRender;
	/**
	 * Numbers the temp files this loader writes, giving "0tmp", "1tmp" and so on.
	 */
	private int mTempIndex = 0;
    private final String FILETAG = "file://";
	
	public ImageResourceLoader(EpubEbookRender epubEbookRender) {
		mEpubEbookRender = epubEbookRender;
	}

	public void reset() {

	}
	
	/**
	 * The method is looked up by reflection, so on a platform without setLayerType the exception
	 * is caught and printed.
	 */
	public void resetAcceleration() {
		try{
	        Method setLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
	        setLayerType.invoke(mEpubEbookRender, View.LAYER_TYPE_SOFTWARE, null);
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
	}
	/**
	 * get current page index
	 */
	public int getPageCurIndex() {
		return mEpubEbookRender.getCurPageIndex();
	}
	
	/**
	 * Loads an image file and returns it as a file URL or a quoted base64 data URI
	 */
	public String loadImageResource(String fileurl) {
		String base64 = "";
		String baseurl = fileurl;
		if(fileurl.contains(FILETAG)) {
			baseurl = fileurl.substring(FILETAG.length());
		}
		
		if(new File(baseurl).exists()) {
			// A dot is required so that a suffix can be taken below.
			if(baseurl.contains(".")) {
				
				if(checkIfImageTooLarge(baseurl)) {
					return base64;
				}
				
				// The suffix keeps its dot; "/a/cover.jpg" gives ".jpg" and so "image/jpeg".
				String suffix = baseurl.substring(baseurl.lastIndexOf("."), baseurl.length());
				String mediaType = getMediaTypeBySuffix(suffix);
				
				byte[] resourceBytes = null;
				
				// Reuses the bytes decrypted by the preceding getImageSize call when the paths
				// match, avoiding a second decryption.
				if(mCachedUrl != null) {
					if(mCachedUrl.equals(baseurl)) {
						resourceBytes = mCachedData;
					} else {
						resourceBytes = super.load(baseurl, mEpubEbookRender.getDecryptKeyBytes());
					}
				} else {
					resourceBytes = super.load(baseurl, mEpubEbookRender.getDecryptKeyBytes());
				}
				if(resourceBytes == null) {
					return base64;
				}
				
				String rand = checkSDKVersion(resourceBytes);
				if(rand != null) {
					return rand;
				}

				try {
					// Wrapped in single quotes, such as 'data:image/png;base64,...';
					// Base64.DEFAULT also inserts line breaks.
					base64 = "\'" + "data:" + mediaType + ";base64," + Base64.encodeToString(resourceBytes, Base64.DEFAULT) + "\'";
				} catch (Exception e) {
					LogM.d(
							"ERROR!!! loadImageResource()..." + e.toString());
				}
			}
		}
		return base64;
	}
	
	public String checkSDKVersion(byte[] resourceBytes) {
		// Returning null here makes the caller fall back to base64.
		String fileUrl = DROSUtility.getEpubCachePath();
		if(fileUrl == null) {
	       	return null;
	    }
		
		File bookFile = new File(fileUrl);
		if(!bookFile.exists()) {
			bookFile.mkdirs();
		}
		
		fileUrl = fileUrl + Integer.toString(mTempIndex) + "tmp";
		mTempIndex++;
		// The SDK string is parsed and compared with HONEYCOMB (API 11); older platforms always
		// get null.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(fileUrl);  
				fOut.write(resourceBytes);
				fOut.close();
				return FILETAG + fileUrl;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fOut != null) {
					try {
						fOut.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}
	
	private byte[] mCachedData;
	private String mCachedUrl; 
	/*
	 * 获取图片的大小。
	 * 这里只缓存解密后的图片数据。 */
	public String getImageSize(String fileurl) {
		// This zero size is returned for a missing, dotless, oversized or unreadable file.
		String size = "{\"width\":" + 0 + ",\"height\":" + 0 + "}";
		String baseurl = fileurl;
		if(fileurl.contains(FILETAG)) {
			baseurl = fileurl.substring(FILETAG.length());
		}
		if (new File(baseurl).exists() && baseurl.contains(".")
				&& !checkIfImageTooLarge(baseurl)) {
			byte[] data = super.load(baseurl, mEpubEbookRender.getDecryptKeyBytes());
			// The cache is set even when load returns null, so a following loadImageResource of
			// this path returns an empty string.
			mCachedUrl = baseurl;
			mCachedData = data;
			if (data != null) {
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				// Reads only the image header, so no bitmap memory is allocated.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, opts);
				size = "{\"width\":" + opts.outWidth + ",\"height\":"
						+ opts.outHeight + "}";
				if (!checkHeapSize(opts.outWidth, opts.outHeight)) {
					size = "{\"width\":0,\"height\":0}";
				}
			}
		}
		return size;
	}
	
	
	/**
	 * Assumes 4 bytes per pixel: 1000×800 needs 3,200,000 bytes and fails if the native heap size
	 * is no larger.
	 */
	protected boolean checkHeapSize(int width, int height) {
		boolean result = true;
		long nativeheapsize = Debug.getNativeHeapSize();
		if(nativeheapsize <= width * height *4) {
			LogM.e("wyz Heap size too small");
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * The limit is 700 × 1024 = 716,800 bytes.
	 */
	private final int COVER_IMAGE_FILESIZE_MAXDEFAULT = 700;//图片文件大小限制，单位K

	private boolean checkIfImageTooLarge(String dir) {
		boolean isTooLarge = false;
		File imgFile = new File(dir);
		if (imgFile.exists()) {
			long fileSize = imgFile.length();
			isTooLarge = fileSize > COVER_IMAGE_FILESIZE_MAXDEFAULT * 1024;
			LogM.d("checkIfImageTooLarge()\nfile:" + dir + "\nsize:"
					+ fileSize + "\nisTooLarge:" + isTooLarge);
		}
		return isTooLarge;
	}
	
	/**
	 * Matching is exact and case-sensitive, so ".JPG" or any other suffix gives null.
	 */
	private String getMediaTypeBySuffix(String str) {
		if (".jpg".equals(str)) {
			return "image/jpeg";
		} else if (".jpeg".equals(str)) {
			return "image/jpeg";
		} else if (".png".equals(str)) {
			return "image/png";
		} else if (".gif".equals(str)) {
			return "image/gif";
		}
		return null;
	}
}
