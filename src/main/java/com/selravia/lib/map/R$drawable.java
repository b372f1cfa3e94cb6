package com.selravia.lib.map;

/**
 * Each field holds an Android drawable resource id for calls that take one.
 */
public final class R$drawable {
		public static final int fix_point=2130837532;
		public static final int fixed_offline=2130837533;
		public static final int fixed_online=2130837534;
		public static final int input_over=2130837538;
		public static final int invisible=2130837539;
		public static final int iv_online=2130837541;
		public static final int login_input=2130837548;
		public static final int pop=2130837570;
		public static final int qq_edit_login=2130837596;
		public static final int vehicle=2130837756;
		public static final int vehicle_=2130837757;
	}
