/*
 * Plain holder for one area record; PersonalAreaListAdapter shows its name as the row text in the
 * pick dialogs.
 */
package com.dangdang.ReaderHD.domain;

/**
 * 地区：一条省、市或区县记录（id、名称、邮编格式），由地址列表请求解析得到，
 * 供收货地址编辑页的地区选择框使用。
 */
public class Area {

	private int id;

	private String name;

	// 邮编格式
	private String zipFormat;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getZipFormat() {
		return zipFormat;
	}

	public void setZipFormat(String zipFormat) {
		this.zipFormat = zipFormat;
	}
}
