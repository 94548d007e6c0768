/*
 * Keeps app settings as code/value string pairs in an in-memory map, loaded from a SettingDao in
 * init and written through to the DAO on every set. init must run before any get or set: it stores
 * the context, creates the DAO, runs onUpgrade (which itself calls set), and then loads all stored
 * rows. Typed getters parse the stored strings and fall back to resource colours, fixed defaults
 * or null when a value is missing or unparsable; setters store String.valueOf of the value. The
 * pinch-zoom and movie flags bypass the map and live in the default shared preferences.
 */
package org.telnotix.board;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.telnotix.board.dao.SettingDao;
import org.telnotix.board.entity.Setting;

public class SettingUtil implements Constants {

	/**
	 * onUpgrade copies the old preference values into the settings store when the recorded version
	 * code is below this.
	 */
	public static final int VERSION_KEEPSTATE = 7;

	/**
	 * Preference key holding the version code recorded at the end of the last onUpgrade.
	 */
	public static final String VERSION_CODE = "version_code";

	private static SettingUtil instance;

	/**
	 * Keyed by setting code, in insertion order. It holds the same Setting objects that are handed
	 * to dao.save, so set updates them in place.
	 */
	private Map<String, Setting> map = new LinkedHashMap<String, Setting>();

	private Context context;

	private SettingDao dao;

	private SettingUtil() {
	}

	public static SettingUtil getInstance() {
		if (instance == null) {
			instance = new SettingUtil();
		}
		return instance;
	}

	/**
	 * onUpgrade needs dao and context already assigned because it calls set. Rows loaded
	 * afterwards replace any map entries with the same code.
	 */
	public void init(Context context) {
		this.context = context;
		dao = new SettingDao(context);
		onUpgrade();
		List<Setting> list = dao.list();
		for (Setting setting : list) {
			map.put(setting.getCode(), setting);
		}
	}

	public Setting createSetting(String code, String value) {
		Setting setting = new Setting();
		setting.setCode(code);
		setting.setValue(value);
		return setting;
	}

	@SuppressWarnings("deprecation")
	protected void onUpgrade() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A fresh install has no stored code and reads 0. Since 0 < 7, it also runs the copy and
		// writes the default colours and court into the store.
		int beforeVersionCode = pref.getInt(VERSION_CODE, 0);
		if (beforeVersionCode < VERSION_KEEPSTATE) {
			// Colours are kept as decimal strings of the ARGB int so the getters can parse them
			// with Integer.parseInt. Opaque colours have the top bit set, so their strings are
			// negative numbers, which parseInt accepts.
			String player1_color = pref.getString(SETTING_PLAYER1_COLOR,
					String.valueOf(context.getResources().getColor(R.color.red)));
			String player1_text_color = pref.getString(
					SETTING_PLAYER1_TEXT_COLOR, String.valueOf(context
							.getResources().getColor(R.color.white)));
			String player2_color = pref.getString(SETTING_PLAYER2_COLOR,
					String.valueOf(context.getResources().getColor(R.color.blue)));
			String player2_text_color = pref.getString(
					SETTING_PLAYER2_TEXT_COLOR, String.valueOf(context
							.getResources().getColor(R.color.white)));
			String ball_color = pref.getString(SETTING_BALL_COLOR, String
					.valueOf(context.getResources().getColor(R.color.white)));
			String line_color = pref.getString(SETTING_LINE_COLOR,
					String.valueOf(context.getResources().getColor(R.color.white)));
			String background_color = pref.getString(SETTING_BACKGROUND_COLOR,
					String.valueOf(context.getResources().getColor(R.color.green)));
			String court = pref.getString(SETTING_COURT, COURT_SOCCER);
			set(context, SETTING_PLAYER1_COLOR, player1_color);
			set(context, SETTING_PLAYER1_TEXT_COLOR, player1_text_color);
			set(context, SETTING_PLAYER2_COLOR, player2_color);
			set(context, SETTING_PLAYER2_TEXT_COLOR, player2_text_color);
			set(context, SETTING_BALL_COLOR, ball_color);
			set(context, SETTING_LINE_COLOR, line_color);
			set(context, SETTING_BACKGROUND_COLOR, background_color);
			set(context, SETTING_COURT, court);
		}
		// The current versionCode is saved after every run, so the copy happens once per install
		// or upgrade. If the package lookup throws, nothing is saved and the copy repeats on the
		// next init.
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_META_DATA);
			Editor editor = pref.edit();
			editor.putInt(VERSION_CODE, packageInfo.versionCode);
			editor.commit();
		} catch (NameNotFoundException e) {
		}
	}

	

	/**
	 * A missing value falls back per type: red for PLAYER1, blue for PLAYER2, white for BALL. An
	 * unparsable value, or any other type, gives black.
	 */
	public int getMovablePointColor(Context context, int type) {
		String key = null;
		String value = null;
		switch (type) {
		case PLAYER1:
			key = SETTING_PLAYER1_COLOR;
			value = get(context, key);
			if(value == null) {
				return context.getResources().getColor(R.color.red);
			}
			break;
		case PLAYER2:
			key = SETTING_PLAYER2_COLOR;
			value = get(context, key);
			if(value == null) {
				return context.getResources().getColor(R.color.blue);
			}
			break;
		case BALL:
			key = SETTING_BALL_COLOR;
			value = get(context, key);
			if(value == null) {
				return context.getResources().getColor(R.color.white);
			}
			break;
		}
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return context.getResources().getColor(R.color.black);
	}
	
	/**
	 * Only the two players have text colours. BALL, any other type, or a missing or unparsable
	 * value yields white.
	 */
	public int getMovablePointTextColor(Context context, int type) {
		String key = null;
		String value = null;
		switch (type) {
		case PLAYER1:
			key = SETTING_PLAYER1_TEXT_COLOR;
			value = get(context, key);
			break;
		case PLAYER2:
			key = SETTING_PLAYER2_TEXT_COLOR;
			value = get(context, key);
			break;
		}
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return context.getResources().getColor(R.color.white);
	}

	/**
	 * A type with no matching key is ignored and nothing is stored.
	 */
	public void setMovablePointColor(Context context, int type, int color) {
		String key = null;
		switch (type) {
		case PLAYER1:
			key = SETTING_PLAYER1_COLOR;
			break;
		case PLAYER2:
			key = SETTING_PLAYER2_COLOR;
			break;
		case BALL:
			key = SETTING_BALL_COLOR;
			break;
		}
		if (key != null) {
			set(context, key, color);
		}
	}
	
	public void setMovablePointTextColor(Context context, int type, int color) {
		String key = null;
		switch (type) {
		case PLAYER1:
			key = SETTING_PLAYER1_TEXT_COLOR;
			break;
		case PLAYER2:
			key = SETTING_PLAYER2_TEXT_COLOR;
			break;
		}
		if (key != null) {
			set(context, key, color);
		}
	}

	/**
	 * -1 is stored to mean "no number" and comes back as null. A missing or unparsable value, or a
	 * type other than the two players, returns 1. For example, "7" gives 7, "-1" gives null, and
	 * no entry gives 1.
	 */
	public Integer getMovablePointNumber(Context context, int type) {
		Integer number = null;
		String key = null;
		String value = null;
		switch (type) {
		case PLAYER1:
			key = SETTING_PLAYER1_NUMBER;
			value = get(context, key);
			break;
		case PLAYER2:
			key = SETTING_PLAYER2_NUMBER;
			value = get(context, key);
			break;
		}
		if (value != null) {
			try {
				number = Integer.parseInt(value);
				if (number == -1) {
					number = null;
				}
				return number;
			} catch (NumberFormatException e) {
			}
		}

		// 番号
		return 1;
	}

	public void setMovablePointNumber(Context context, int type, Integer number) {
		String key = null;
		switch (type) {
		case PLAYER1:
			key = SETTING_PLAYER1_NUMBER;
			break;
		case PLAYER2:
			key = SETTING_PLAYER2_NUMBER;
			break;
		}
		// Null is written as -1 so that getMovablePointNumber can return null again for this
		// player.
		if (number == null) {
			number = -1;
		}
		if (key != null) {
			set(context, key, number);
		}
	}

	public int getLineColor(Context context) {
		String value = get(context, SETTING_LINE_COLOR);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return context.getResources().getColor(R.color.white);
	}

	public void setLineColor(Context context, int color) {
		set(context, SETTING_LINE_COLOR, color);
	}

	public int getBackgroundColor(Context context) {
		String value = get(context, SETTING_BACKGROUND_COLOR);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return context.getResources().getColor(R.color.green);
	}

	public void setBackgroundColor(Context context, int color) {
		set(context, SETTING_BACKGROUND_COLOR, color);
	}

	public String getCourt(Context context) {
		String value = get(context, SETTING_COURT);
		if (value != null) {
			return value;
		}
		return COURT_SOCCER;
	}

	public void setCourt(Context context, String court) {
		set(context, SETTING_COURT, court);
	}

	/**
	 * Returns null when unset or unparsable, so callers can tell a missing orientation from 0. The
	 * angle, centre and scale getters below follow the same rule.
	 */
	public Integer getOrientation(Context context) {
		String value = get(context, SETTING_ORIENTATION);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	public void setOrientation(Context context, int orientation) {
		set(context, SETTING_ORIENTATION, orientation);
	}

	public Integer getAngle(Context context) {
		String value = get(context, SETTING_BITMAP_ANGLE);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	public void setAngle(Context context, int angle) {
		set(context, SETTING_BITMAP_ANGLE, angle);
	}

	public Integer getBmpCenterX(Context context) {
		String value = get(context, SETTING_BMPCENTER_X);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	public void setBmpCenterX(Context context, int bmpCenterX) {
		set(context, SETTING_BMPCENTER_X, bmpCenterX);
	}

	public Integer getBmpCenterY(Context context) {
		String value = get(context, SETTING_BMPCENTER_Y);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	public void setBmpCenterY(Context context, int bmpCenterY) {
		set(context, SETTING_BMPCENTER_Y, bmpCenterY);
	}

	public Float getScale(Context context) {
		String value = get(context, SETTING_SCALE);
		if (value != null) {
			try {
				return Float.parseFloat(value);
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	public void setScale(Context context, float scale) {
		set(context, SETTING_SCALE, scale);
	}

	/**
	 * Read from the default shared preferences rather than the settings map, and true when never
	 * set.
	 */
	public boolean getPinchZoom(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean(SETTING_PINCH_ZOOM, true);
	}

	@SuppressWarnings("deprecation")
	public void setPinchZoom(Context context, boolean pinchZoom) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();
		editor.putBoolean(SETTING_PINCH_ZOOM, pinchZoom);
		editor.commit();
	}
	@SuppressWarnings("deprecation")
	public boolean getMovieFeature(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean(MOVIE_FEATURE, true);
	}

	public void setMovieFeature(Context context, boolean flag) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();
		editor.putBoolean(MOVIE_FEATURE, flag);
		editor.commit();
	}
	
	/**
	 * Only PLAYER1 and PLAYER2 have a cursor; other types are ignored.
	 */
	public void setMemberCursor(Context context, int type, int position) {

		String key = null;
		switch (type) {
		case PLAYER1:
			key = SETTING_MEMBER_CURSOR1;
			break;
		case PLAYER2:
			key = SETTING_MEMBER_CURSOR2;
			break;
		}

		if (key != null) {
			set(context, key, position);
		}

	}
	
	/**
	 * Returns -1 when the type has no key or the value is missing or unparsable.
	 */
	public Integer getMemberCursor(Context context, int type) {

		String key = null;
		String value = null;
		switch (type) {
		case PLAYER1:
			key = SETTING_MEMBER_CURSOR1;
			value = get(context, key);
			break;
		case PLAYER2:
			key = SETTING_MEMBER_CURSOR2;
			value = get(context, key);
			break;
		}
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}

		return -1;
	}

	

	/**
	 * Looks only at the in-memory map; the context is not used. It returns null for an unknown
	 * code, and it returns null for every code before init has filled the map.
	 */
	public String get(Context context, String key) {
		Setting setting = map.get(key);
		if(setting == null) {
			return null;
		} else {
			return setting.getValue();
		}
	}

	/**
	 * Creates and registers a new Setting on first use of a code; otherwise it updates the
	 * existing one. Either way the Setting is then saved through the DAO, which is null until init
	 * runs.
	 */
	public void set(Context context, String key, Object value) {
		Setting setting = map.get(key);
		if(setting == null) {
			setting = createSetting(key, String.valueOf(value));
			map.put(key, setting);
		} else {
			setting.setValue(String.valueOf(value));
		}
		dao.save(setting);
	}
	
	/**
	 * Same update of the map, but it hands the given SQLiteDatabase to the DAO's two-argument
	 * save.
	 */
	public void set(Context context, SQLiteDatabase db, String key, Object value) {
		Setting setting = map.get(key);
		if(setting == null) {
			setting = createSetting(key, String.valueOf(value));
			map.put(key, setting);
		} else {
			setting.setValue(String.valueOf(value));
		}
		dao.save(db, setting);
	}

}
