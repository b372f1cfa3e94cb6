package com.selravia.lib.map;

public final class R {
	/**
	 * Each field holds an Android drawable resource id for calls that take one.
	 */
	public static final class drawable {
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
	/**
	 * View ids, passed to findViewById. All values differ, so no two fields find the same view.
	 */
	public static final class id {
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
	/**
	 * Layout resource ids, for setContentView or a LayoutInflater.
	 */
	public static final class layout {
		public static final int infowindow=2130903051;
		public static final int mapabc=2130903053;
		public static final int marker=2130903054;
		public static final int search_item=2130903064;
	}
	/**
	 * String resource ids, read through Context.getString.
	 */
	public static final class string {
		public static final int _classes_inf=2131361868;
		/**
		 * The _dir_ fields cover eight compass points plus _dir_unknow.
		 */
		public static final int _dir_east=2131361855;
		public static final int _dir_ne=2131361854;
		public static final int _dir_north=2131361853;
		public static final int _dir_nw=2131361860;
		public static final int _dir_se=2131361856;
		public static final int _dir_south=2131361857;
		public static final int _dir_sw=2131361858;
		public static final int _dir_unknow=2131361852;
		public static final int _dir_west=2131361859;
		public static final int _direction=2131361862;
		public static final int _latitude=2131361864;
		public static final int _location=2131361865;
		public static final int _longitude=2131361863;
		public static final int _speed=2131361861;
		/**
		 * The _start and _stop fields pair up for lock and track.
		 */
		public static final int _startLock=2131361845;
		public static final int _startTrack=2131361843;
		public static final int _status=2131361867;
		public static final int _stopLock=2131361844;
		public static final int _stopTrack=2131361842;
		/**
		 * The _stt_ fields hold the status texts, including _stt_unknow.
		 */
		public static final int _stt_emergency=2131361850;
		public static final int _stt_normal=2131361847;
		public static final int _stt_overline=2131361849;
		public static final int _stt_overspeed=2131361848;
		public static final int _stt_unavailable_time=2131361851;
		public static final int _stt_unknow=2131361846;
		public static final int _time=2131361866;
	}
	/**
	 * Style resource ids, passed wherever a style id is expected.
	 */
	public static final class style {
		public static final int button_text=2131230735;
		public static final int tip_text=2131230736;
	}
}
