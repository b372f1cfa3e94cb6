package com.selravia.lib.map;

/**
 * Layout resource ids, for setContentView or a LayoutInflater.
 */
public final class R$layout {
		public static final int infowindow=2130903051;
		public static final int mapabc=2130903053;
		public static final int marker=2130903054;
		public static final int search_item=2130903064;
	}
