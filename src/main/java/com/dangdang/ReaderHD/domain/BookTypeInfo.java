/*
 * Plain holder for one shelf category. typeId is the autoincrement key, which SQLite starts at 1,
 * so a stored category never takes the 0 that books use for uncategorized.
 */
package com.dangdang.ReaderHD.domain;

/**
 * 书架分类：booktype 表（type_id, type_name, create_date）中的一行，由 BookTypeInfoService 读写。
 */
public class BookTypeInfo {

	private int typeId;

	private String typeName;

	// 创建日期，Utils.dateFormat 生成的文本
	private String createDate;

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
}
