package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description: 保存收货地址
 * @File: SaveShipAddress.java
 * @Package com.dangdang.ReaderHD.network.request
 */
public class SaveShipAddress extends BaseRequestImpl {
	
	/**
	 * Method name looked up once per class load; setUrl receives it as its first argument.
	 */
	private static final String action=RequestConstant.DangDang_Method.SaveShipAddress.getMethod();
	/**
	 * All fourteen values are strings, and only setParamater assigns them; until it runs, each one
	 * is null.
	 */
	private String cartId,shipName,shipAddress,shipZip,countryId,provinceId,cityId,townId,addrId,shipTel,shipMb,isValidAddress,orderSource,from_url;
	@Override
	public String getUrl() {
		// Each piece already carries its leading "&" and key. Concatenating a null field gives
		// text such as "&shipZip=null". This method applies no encoding; whatever setUrl does with
		// the pieces is up to that method.
		final String cartIdStr="&cartId="+cartId;
		final String shipNameStr="&shipName="+shipName;
		final String shipAddressStr="&shipAddress="+shipAddress;
		final String shipZipStr="&shipZip="+shipZip;
		final String countryIdStr="&countryId="+countryId;
		final String provinceIdStr="&provinceId="+provinceId;
		final String cityIdStr="&cityId="+cityId;
		final String townIdStr="&townId="+townId;
		final String addrIdStr="&addrId="+addrId;
		final String shipTelStr="&shipTel="+shipTel;
		final String shipMbStr="&shipMb="+shipMb;		
		final String isValidAddressStr="&isValidAddress="+isValidAddress;
		final String orderSourceStr="&orderSource="+orderSource;
		final String from_urlStr="&from_url="+from_url;

		// The arguments go in the same order that setParamater takes its parameters, starting with
		// the action name.
		return DangDangParams.setUrl(action,cartIdStr,shipNameStr,shipAddressStr,
				shipZipStr,countryIdStr,provinceIdStr,cityIdStr,townIdStr,
				addrIdStr,shipTelStr,shipMbStr,isValidAddressStr,orderSourceStr,from_urlStr);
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
	 
		return RequestConstant.DataType.TXET;
	}
	
	/**
	 * 
	 * @Description: 设置输入参数
	 * @return void
	 *--------------------------------------------------------------------
	 */
	public void setParamater(String cartId,
			String shipName,
			String shipAddress,
			String shipZip,
			String countryId,
			String provinceId,
			String cityId,
			String townId,
			String addrId,
			String shipTel,
			String shipMb,
			String isValidAddress,
			String orderSource,
			String from_url) {
		// Values are stored exactly as passed, with no checks, so getUrl sends whatever arrives
		// here, including nulls.
		this.cartId = cartId;
		this.shipName = shipName;
		this.shipAddress = shipAddress;
		this.shipZip = shipZip;
		this.countryId = countryId;
		this.provinceId = provinceId;
		this.cityId = cityId;
		this.townId = townId;
		this.addrId = addrId;
		this.shipTel = shipTel;
		this.shipMb = shipMb;
		this.isValidAddress = isValidAddress;
		this.orderSource = orderSource;
		this.from_url = from_url;
	}
	
	public static class SaveShipAddressResponse extends BaseResponseImpl{

		@Override
		public Object parse(byte[] bytes) {
			// Replaced on each parse, so getExpCode always reflects the most recent reply.
			expCode=new Command.ResultExpCode();
			try {
				String str=new String(bytes,"UTF-8");
				printLog("  SaveShipAddress="+str);
				JSONObject json=new JSONObject(str);
				
				String statusCode=json.getString("statusCode");
				expCode.statusCode=statusCode;
				// Only a status of exactly "0" counts as success; a numeric 0 in the JSON is still
				// read as the string "0" by getString.
				if("0".equals(statusCode)){//请求成功
					
					success=true;
					return json;
				}else{
					//请求失败
					expCode.errorCode=json.getString("errorCode");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// The encoding and JSON failure paths both set errorCode to "9999" and leave
				// success as it was.
				expCode.errorCode="9999";
			} catch (JSONException e) {
				e.printStackTrace();
				expCode.errorCode="9999";
			}
			// A nonzero status also ends here after errorCode is stored. Example:
			// {"statusCode":"1","errorCode":"7"} gives null, and getExpCode then holds status "1"
			// and error "7".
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
}
