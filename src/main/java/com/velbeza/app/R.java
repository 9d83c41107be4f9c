package com.velbeza.app;

/** Application resource IDs. */
public final class R {
	private R() {}

	public static final class style {
		private style() {}
		public static int Theme_VelbeZa = 2131427338;
	}

	public static final class drawable {
		private drawable() {}
		public static int router_h288a = 2131034131;
	}

	public static final class color {
		private color() {}
		public static int ic_launcher_background = 2130903044;
		public static int rc_window_bg = 2130903047;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 2131296256;
		public static int ic_launcher_round = 2131296258;
		public static int ic_launcher_foreground = 2131296257;
	}

}
