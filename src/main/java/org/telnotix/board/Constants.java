/*
 * Shared string keys, file suffixes, court names and numeric values for the board code;
 * SettingUtil implements this interface so it can use them unqualified. The SETTING_* strings are
 * the codes under which SettingUtil stores and reads values.
 */
package org.telnotix.board;

public interface Constants {

	/**
	 * SettingUtil uses these codes as map keys and setting codes written through its DAO.
	 * SETTING_PINCH_ZOOM and MOVIE_FEATURE are the exception: they are booleans kept in the
	 * default shared preferences. The colour and court codes are also read back from those
	 * preferences during onUpgrade.
	 */
	public static final String SETTING_BMPCENTER_X = "center_x";
	public static final String SETTING_BMPCENTER_Y = "center_y";
	public static final String SETTING_ORIENTATION = "orientation";
	public static final String SETTING_BITMAP_ANGLE = "bitmap_angle";
	public static final String SETTING_SCALE = "bitmap_scale";
	public static final String SETTING_MEMBER_CURSOR1 = "member_cursor1";
	public static final String SETTING_MEMBER_CURSOR2 = "member_cursor2";
	public static final String SETTING_BACKGROUND_COLOR = "background_color";
	public static final String SETTING_LINE_COLOR = "line_color";
	public static final String SETTING_PLAYER1_COLOR = "player1_color";
	public static final String SETTING_PLAYER1_TEXT_COLOR = "player1_text_color";
	public static final String SETTING_PLAYER2_COLOR = "player2_color";
	public static final String SETTING_PLAYER2_TEXT_COLOR = "player2_text_color";
	public static final String SETTING_BALL_COLOR = "ball_color";
	public static final String SETTING_COURT = "court";
	public static final String SETTING_PLAYER1_NUMBER = "player1_number";
	public static final String SETTING_PLAYER2_NUMBER = "player2_number";
	public static final String SETTING_PINCH_ZOOM = "pinch_zoom";
	public static final String MOVIE_FEATURE = "movie_feature";

	public static final String STATE_LINE = "line";
	public static final String STATE_LOCK = "lock";
	public static final String STATE_SHOW_MENU = "show_menu";
	public static final String STATE_MENU_MODE = "menu_mode";
	public static final String STATE_MOVABLE_POINT = "movable_point";
	public static final String STATE_SUBMENU = "submenu";
	
	public static final String CAPTURE_EXTENSION = ".png";
	public static final String STATUS_EXTENSION = ".sbst";
	public static final String MOVIE_EXTENSION = ".sbmv";
	public static final String TEAM_EXTENSION = ".sbtm";
	
	/**
	 * SettingUtil.getCourt returns COURT_SOCCER when no court is stored, and onUpgrade uses it as
	 * the preference default.
	 */
	public static final String COURT_BASKET = "basket";
	public static final String COURT_FUTSAL = "futsal";
	public static final String COURT_SOCCER = "soccer";
	public static final String COURT_TENNIS = "tennis";

	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int ROTATE_360 = 360;
	
	/**
	 * These values select the branch in SettingUtil's per-type getters and setters. BALL has a
	 * stored colour there, but no text colour, number or member cursor.
	 */
	public static final int PLAYER1 = 0;
	public static final int PLAYER2 = 1;
	public static final int BALL = 2;

	public static final int MOVABLE_POINT_SIZE = 32;
	/**
	 * Math.PI / 16 radians is 11.25 degrees.
	 */
	public static final double LINE_POINT_ANGLE = Math.PI / 16;
	public static final int LINE_POINT_SPACE = 16;

	public static final int LINE_BOLD = 2;
	public static final int NUMBER_FONT = 16;
	public static final int NAME_FONT = 16;

	public static final int BG_MOVE_LIMIT = 20;

}
