package com.selravia.model;

public class Item {
	public String id;
	public String title;
	public int sortOrder;
	public String source;
	public boolean enabled;
	public int level;

	final Group group;

	/**
	 * Defaults are source "system", enabled, and level -1. The group never changes after this.
	 */
	public Item(Group group2) {
		super();
		this.group = group2;
		this.source = "system";
		this.enabled = true;
		this.level = -1;
	}

	public String toString() {
		return title;
	}
}
