/*
 * Downloads an image from a full address given by the caller and decodes the bytes into an Android
 * Drawable. getUrl returns picUrl unchanged, without the base URL or action, and the data type is
 * PIC. setParamater also stores cover size, stretch and fit type, falling back to defaults when
 * Utils.checkStr rejects a string.
 */
package com.dangdang.ReaderHD.network.request;

import android.graphics.drawable.Drawable;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

//获取网络图片请求
public class GetPicRequest extends BaseRequestImpl {

	private static final String defaultCoverSize = "100*100";
	private static final int defaultStreth = 0;
	private static final String defaultFitType = "fitHeight";
	private static final String action = RequestConstant.DangDang_Method.GetPic
			.getMethod();

	private String picUrl;
	private String coverSize = defaultCoverSize;
	private int streth = defaultStreth;
	private String fitType = defaultFitType;

	public String getUrl() {
		StringBuilder buff = new StringBuilder(picUrl);
		return buff.toString();
	}

	public String getPost() {
		return null;
	}

	public RequestConstant.HttpMode getHttpMode() {
		return RequestConstant.HttpMode.GET;
	}

	public RequestConstant.Priority getPriority() {
		return RequestConstant.Priority.LOW;
	}

	public RequestConstant.DataType getDataType() {
		return RequestConstant.DataType.PIC;
	}

	/**
	 * 填写参数
	 */
	public void setParamater(String picurl, String coverSize, int streth,
			String fitType) {
		this.picUrl = picurl;
		// An input rejected by Utils.checkStr keeps the default "100*100"; fitType below falls
		// back to "fitHeight" the same way.
		this.coverSize = !Utils.checkStr(coverSize) ? defaultCoverSize
				: coverSize;
		this.streth = streth;
		this.fitType = !Utils.checkStr(fitType) ? defaultFitType : fitType;
	}

	public static class GetPicResponse extends BaseResponseImpl {
		/**
		 * These fields are declared in this class and hide any inherited ones of the same name, so
		 * isSuccess and getExpCode report these.
		 */
		private boolean success = false;
		private Command.ResultExpCode expCode;

		@Override
		public Object parse(byte[] resultBytes) {
			ByteArrayInputStream bais = null;
			Object retObj = null;
			expCode = new Command.ResultExpCode();
			try {
				bais = new ByteArrayInputStream(resultBytes);
				retObj = Drawable.createFromStream(bais, null);

				success = true;
				// Set only after createFromStream returns without throwing.
				expCode.statusCode = "0";
			} catch (Throwable t) {
				// Any Throwable, such as running out of memory on a large image, is only logged;
				// success stays false, statusCode stays unset and null is returned.
				printLog("  parseForGitPic().Throwable="
						+ t.fillInStackTrace());
			} finally {
				// Runs in finally, so the stream is closed whether decoding succeeded or threw.
				if (bais != null) {
					try {
						bais.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return retObj;
		}

		@Override
		public boolean isSuccess() {
			return success;
		}

		@Override
		public Command.ResultExpCode getExpCode() {
			return expCode;
		}

	}

}
