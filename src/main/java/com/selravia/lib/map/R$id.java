package com.selravia.lib.map;

/**
 * View ids, passed to findViewById. All values differ, so no two fields find the same view.
 */
public final class R$id {
		public static final int atmapsView=2131558457;
		public static final int classes_inf=2131558454;
		public static final int classes_inf_tr=2131558453;
		public static final int device_name=2131558513;
		public static final int linearLayout=2131558460;
		public static final int locus_lock=2131558450;
		public static final int map_search_group=2131558458;
		public static final int row_1=2131558434;
		public static final int row_2=2131558439;
		public static final int searchDevice=2131558459;
		public static final int searchList=2131558461;
		/**
		 * Each tv_ field has a vehicle_ field with the same suffix, so add or remove them in
		 * pairs.
		 */
		public static final int tv_direction=2131558442;
		public static final int tv_lat=2131558446;
		public static final int tv_lon=2131558444;
		public static final int tv_position=2131558448;
		public static final int tv_speed=2131558440;
		public static final int tv_status=2131558437;
		public static final int tv_time=2131558435;
		public static final int vehicle_direction=2131558443;
		public static final int vehicle_lat=2131558447;
		public static final int vehicle_lock=2131558452;
		public static final int vehicle_lon=2131558445;
		public static final int vehicle_position=2131558449;
		public static final int vehicle_show_locus=2131558451;
		public static final int vehicle_speed=2131558441;
		public static final int vehicle_status=2131558438;
		public static final int vehicle_time=2131558436;
		public static final int video_buttons=2131558455;
	}
