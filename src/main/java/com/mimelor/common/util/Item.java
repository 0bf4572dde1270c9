/*
 * Immutable choice-list entry: a stored value and the title shown for it, both fixed by the
 * constructor.
 */
package com.mimelor.common.util;

/**
 * 选择项：值和显示标题
 */
public class Item {
	private String value;
	private String title;

	public Item(String value, String title) {
		this.value = value;
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public String getTitle() {
		return title;
	}
}
