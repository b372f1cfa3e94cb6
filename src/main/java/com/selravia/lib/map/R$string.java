package com.selravia.lib.map;

/**
 * String resource ids, read through Context.getString.
 */
public final class R$string {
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
