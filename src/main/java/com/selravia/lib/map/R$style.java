package com.selravia.lib.map;

/**
 * Style resource ids, passed wherever a style id is expected.
 */
public final class R$style {
		public static final int button_text=2131230735;
		public static final int tip_text=2131230736;
	}
