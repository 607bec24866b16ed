/*
 * Builds a POST request that adds a customer delivery address: the URL carries only the action,
 * and the address fields go in a form-style body. The JSON reply is parsed into a success flag and
 * status and error codes.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class AddCustAddressRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.AddCustAddress
			.getMethod();

	private String addressDetail; // -- 详细地址
	private int cityId; // -- ID
	private int countryId;
	private String mobile;// -- 手机
	private String postcode;// -- 邮政编码
	private int provinceId;
	private String receiverName;// -- 收件人名称
	private int regionId; // -- 地区ID（区ID）
	private String tel;// -- 电话
	private int isDefault;// 是否是默认地址
	private String permanentId;// -- permanentId
	private String orderSource; // -- 订单来源
	private String fromUrl; // -- 表示渠道

	@Override
	public String getUrl() {
		// There are no query values here; getPost supplies all of them.
		final StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		printLog(buff.toString());
		return buff.toString();
	}

	@Override
	public String getPost() {

		// The body starts with "&"; the address and receiver name are URL-encoded as UTF-8. The
		// int fields are written as decimals.
		final StringBuilder postbuff = new StringBuilder();
		postbuff.append("&addressDetail=");
		// Only addressDetail and receiverName pass through encode; mobile, postcode, tel and the
		// other strings are appended raw.
		postbuff.append(encode(addressDetail));
		postbuff.append("&cityId=");
		postbuff.append(cityId);
		postbuff.append("&countryId=");
		postbuff.append(countryId);
		postbuff.append("&mobile=");
		postbuff.append(mobile);
		postbuff.append("&postcode=");
		postbuff.append(postcode);
		postbuff.append("&provinceId=");
		postbuff.append(provinceId);
		postbuff.append("&receiverName=");
		postbuff.append(encode(receiverName));
		postbuff.append("&regionId=");
		postbuff.append(regionId);
		postbuff.append("&tel=");
		postbuff.append(tel);
		postbuff.append("&isDefault=");
		postbuff.append(isDefault);
		postbuff.append("&permanentId=");
		postbuff.append(permanentId);
		postbuff.append("&orderSource=");
		postbuff.append(orderSource);
		// The channel goes under the key from_url, while the field and setter call it fromUrl.
		postbuff.append("&from_url=");
		postbuff.append(fromUrl);

		// The logged body includes the mobile and phone numbers as given.
		printLog(postbuff.toString());

		return postbuff.toString();
	}

	@Override
	public RequestConstant.HttpMode getHttpMode() {
		return RequestConstant.HttpMode.POST;
	}

	@Override
	public RequestConstant.Priority getPriority() {
		return RequestConstant.Priority.LOW;
	}

	@Override
	public RequestConstant.DataType getDataType() {
		return RequestConstant.DataType.TXET;
	}

	public static class AddCustAddressResponse extends BaseResponseImpl {

		@Override
		public Object parse(byte[] data) {
			// Returns a Boolean true when statusCode is "0" and null otherwise. A non-zero status
			// stores errorCode, which is empty when absent. Unparsable data or a missing
			// statusCode stores 9999 and sets success to false.
			expCode = new Command.ResultExpCode();

			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForAddCustAddress()=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					return true;
				} else {
					String errCode = jsonO.optString("errorCode");
					expCode.errorCode = errCode;
				}
			} catch (Exception e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
				success = false;
			}
			return null;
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

	/**
	 * Must run before getPost. The four ID fields and isDefault are ints and stay 0 if never set,
	 * while unset strings are written as null.
	 */
	public void setParamater(String addressDetail, int cityId, int countryId,
			String mobile, String postcode, int provinceId,
			String receiverName, int regionId, String tel, int isDefault,
			String permanentId, String orderSource, String fromUrl) {

		this.addressDetail = addressDetail;
		this.cityId = cityId;
		this.countryId = countryId;
		this.mobile = mobile;
		this.postcode = postcode;
		this.provinceId = provinceId;
		this.receiverName = receiverName;
		this.regionId = regionId;
		this.tel = tel;
		this.isDefault = isDefault;
		this.permanentId = permanentId;
		this.orderSource = orderSource;
		this.fromUrl = fromUrl;

	}
}
