/*
 * Saves and lists code/value pairs in the setting table, inserting when a setting has no id and
 * updating its row otherwise.
 */
package org.telnotix.board.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.entity.Setting;

public class SettingDao {
	private DatabaseOpenHelper helper = null;
	
	public SettingDao(Context context) {
		helper = new DatabaseOpenHelper(context);
	}
	
	public Setting save(Setting setting) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			return save(db, setting);
		} finally {
			db.close();
		}
	}
	
	/**
	 * No check is made on code, so saving a new Setting whose code already exists adds a second
	 * row, and list returns both in _id order.
	 */
	public Setting save(SQLiteDatabase db, Setting setting) {
		ContentValues values = new ContentValues();
		values.put("_id", setting.getId());
		values.put("code", setting.getCode());
		values.put("value", setting.getValue());
		if (setting.getId() == null) {
			// The id SQLite assigns is stored on the object, so the next save of it updates that
			// row.
			setting.setId(db.insert("setting", null, values));
		} else {
			db.update("setting", values, "_id=?", new String[] {String.valueOf(setting.getId())});
		}
		return setting;
	}
	
	public List<Setting> list() {
		List<Setting> list = new ArrayList<Setting>();
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cursor = db.query("setting", null, null, null, null, null, "_id");
		
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(getSetting(cursor));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
			db.close();
		}
		return list;
	}
	
	private Setting getSetting(Cursor cursor) {
		Setting setting = new Setting();
		
		// Columns are read by position in create-table order: _id, code, value.
		setting.setId(cursor.getLong(0));
		setting.setCode(cursor.getString(1));
		setting.setValue(cursor.getString(2));
		
		return setting;
	}
}
