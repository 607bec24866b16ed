/*
 * Keeps the epub reader's stylesheet current. execute stores the context, and checkCssIsExit
 * either installs the bundled raw CSS as epubCss_00 or hands the recorded path to the application;
 * only in the second case is a request sent to the server. onCommandResult forwards the reply's
 * "data" object through handler to parseData, which compares the server version with the one
 * parsed from the stored path and starts AsynDownloadCss when the server's is newer. mEpubCssPath
 * and mEpubOldCssPath carry state between these steps, and mContext must be an Activity because
 * the application object is reached through it.
 */
package com.dangdang.ReaderHD.epubreader.bookinfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.ACommandHandle;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.NetworkHttpRequest;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UpdateCss extends ACommandHandle{
	private ConfigManager mConfigManager;
	private Context mContext;
	private String mEpubCssPath;
	private String mEpubOldCssPath;
	private String mEpubCssVersion;
	/**
	 * The same action is used to send the request and to match its result in onCommandResult.
	 */
	private final RequestConstant.DangDang_Method  BlockActionOfPublic = RequestConstant.DangDang_Method.BlockofPublic;
	public UpdateCss(ConfigManager configManager) {
		mConfigManager = configManager;
	}

	public void execute(Context context) {
		mContext = context;
		// On a first install no request is sent in this call; the bundled file is used until a
		// later execute.
		if(checkCssIsExit()) {
			// The last parameter is the tag that onCommandResult checks to recognise this reply.
			sendCommand(BlockActionOfPublic, "&returnType=json&code=Android_HD_css", "tag_css_update");  	
		}
	}
	
	/**
	 * Returns true if a CSS file is already recorded; otherwise installs the bundled default CSS.
	 */
	public boolean checkCssIsExit() {
		boolean ret = true;
		// Despite its name, this key holds the full path of the CSS file in use; null means none
		// has been recorded yet.
		String version = mConfigManager.getPreferences().getString("reader_epub_css_version", null);
		if(version == null) {
			ret = false;

			String sdcardPath = "";
			sdcardPath = DROSUtility.getEpubCssPath();
			// The "_00" suffix lets getEpubCssVersion read the bundled file as version 0.0, so any
			// positive server version counts as newer.
			mEpubCssPath = sdcardPath + "epubCss_00";
			File epubCssPath = new File(mEpubCssPath);
			DangdangFileManager.writeStringToFile(mContext.getResources().openRawResource(R.raw.epubcss_00), epubCssPath);
			// Recording the path makes the next execute take the else branch and send the request.
			updateEpubCss(mEpubCssPath);
			((DDAplication)((Activity) mContext).getApplication()).setEpubCss(mEpubCssPath);
		} else{
			// Remembered so that a successful download can delete the superseded file.
			mEpubOldCssPath = version;
			((DDAplication)((Activity) mContext).getApplication()).setEpubCss(version);
		}
		return ret;
	}
	
	@Override
	public void onCommandResult(Command.CommandResult result) {
		super.onCommandResult(result);
		RequestConstant.DangDang_Method tmethod =  result.getCommand().getAction();
		Object[] param = result.getCommand().getParameters();
		
		if (((String) param[param.length - 1]).equals("tag_css_update")
				&& result.getResultType() == Command.CommandResult.ResultType.Success && tmethod == BlockActionOfPublic 
				&& result != null && result.getResult() != null) {
			JSONObject examplesJson = (JSONObject) result.getResult();
			// The "data" field holds a JSON string, so it is parsed a second time below.
			String data = examplesJson.optString("data");
			try {
				JSONObject datajson = new JSONObject(data);
				// Posting to handler runs parseData on the thread whose looper the handler was
				// created with.
				Message msg = handler.obtainMessage(MSG_WHAT_MULTI_GET_SUCCESS);
				msg.obj = datajson;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private final int MSG_WHAT_MULTI_GET_SUCCESS = 0;
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_MULTI_GET_SUCCESS:
				JSONObject datajson = (JSONObject) msg.obj;
				parseData(datajson);
				break;
			}
		}
	};
	
	protected void parseData(JSONObject datajson) {
		if(datajson != null) {
			// optString yields an empty string for a missing key, which makes parseFloat throw and
			// parseData return without downloading.
			mEpubCssVersion = datajson.optString("version");
			float temp = 0.0f;
			if(mEpubCssVersion != null) {
				try {
					temp = Float.parseFloat(mEpubCssVersion);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			// Set before the comparison; the download task writes to this path, for example
			// ".../epubCss_1.2" for version "1.2".
			mEpubCssPath = DROSUtility.getEpubCssPath() + "epubCss_" + mEpubCssVersion;
			// A stored ".../epubCss_00" gives 0.0, so a server version of "1.2" starts a download;
			// an equal or lower version does nothing.
			if(temp > getEpubCssVersion()) {
				String downloadUrl = datajson.optString("css");
				downloadCssFile(downloadUrl);
			}
		}
	}
	
	protected void downloadCssFile(String url) {
		AsynDownloadCss mAsyncDownloadCss = new AsynDownloadCss(url);
		mAsyncDownloadCss.execute();
	}
	
	/**
	 * Returns 0.0 when no path is stored or its suffix is not a number.
	 */
	public float getEpubCssVersion() {
		float temp = 0.0f;
		String version = mConfigManager.getPreferences().getString("reader_epub_css_version", null);
		if(version == null) {
			temp = 0.0f;
		} else {
			// Takes the text after the last underscore of the stored path. ".../epubCss_1.2"
			// gives "1.2", also when the folders above hold an underscore.
			String versiontp = version.substring(version.lastIndexOf('_') + 1);
			try {
				temp = Float.parseFloat(versiontp);
			} catch (Exception e) {
				temp = 0.0f;
				e.printStackTrace();
			}
		}
		return temp;
	}
	
	/**
	 * Callers pass a file path, not a version number; commit writes the preference synchronously.
	 */
	public void updateEpubCss(String cssVersion) {
		SharedPreferences sp = mConfigManager.getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("reader_epub_css_version", cssVersion);
        editor.commit();
	}
	
	/**
	 * Fetches the new CSS off the main thread; the Integer parameters are not used.
	 */
	class AsynDownloadCss extends AsyncTask<Integer, Integer, Boolean> {
		private String mUrl = null;
        AsynDownloadCss(String url) {
            mUrl = url;
        }
		@Override
		protected Boolean doInBackground(Integer... params) {
			NetworkHttpRequest httpRequest = new NetworkHttpRequest();
			DefaultHttpClient httpclient = httpRequest.getHttpClient();
			try {
				HttpGet httpget = new HttpGet(mUrl);
				HttpResponse response = httpclient.execute(httpget);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity resEntity = response.getEntity();                                      
					InputStream in = resEntity.getContent();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					byte[] data = new byte[(int) resEntity.getContentLength()];  
					int len = 0;  
					// Copies the response stream into baos in chunks of the buffer's size until
					// the end of the stream.
					while((len=in.read(data, 0, data.length))!=-1) {  
						baos.write(data, 0, len);
					}  
					return writeCss(baos.toByteArray());
				}
			} catch (Exception e) {
            	e.printStackTrace();
            	return false;
			}
			// Any status other than 200 leaves the current CSS and its preference unchanged.
			return false;
		}
		
        protected boolean writeCss(byte[] data) {
        	File epubCssPath = new File(mEpubCssPath);
        	DangdangFileManager.writeStringToFile(data, epubCssPath);
            return true;
        }
        @Override
        protected void onPostExecute(Boolean re) {
        	// Only after a successful write does the app switch to the new file, record its path
        	// and delete the old file.
        	if(re) {
        		((DDAplication)((Activity) mContext).getApplication()).setEpubCss(mEpubCssPath);
        		updateEpubCss(mEpubCssPath);
        		File epubCssPath = new File(mEpubOldCssPath);
        		epubCssPath.delete();
        	}
        }
	}
}
