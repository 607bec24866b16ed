/*
 * Pairs a button label with a numeric id, both set by the constructor and left public for direct
 * access.
 */
package com.dangdang.ReaderHD.domain;

/**
 * 带名称和编号的按钮数据，MoreAction 的父类。
 */
public class W2Button {

	// 按钮文字
	public String name;

	// 按钮编号
	public int id;

	public W2Button(String name, int id) {
		this.name = name;
		this.id = id;
	}
}
