package com.selravia.model;

public class Item {
	public String address;
	public String name;
	public int port;
	public String epid;
	public boolean fixAddress;
	public int serverIndex;

	final Group group;

	/**
	 * Defaults are epid "system", fixAddress on, and serverIndex -1. The group never changes after this.
	 */
	public Item(Group group) {
		super();
		this.group = group;
		this.epid = "system";
		this.fixAddress = true;
		this.serverIndex = -1;
	}

	public String toString() {
		return name;
	}
}
