/*
 * Persists drawn lines and their ordered points in the line and line_point tables, which are
 * linked by line_id rather than by the line's _id. Methods that take no database open and close
 * their own connection. Overloads that take an SQLiteDatabase leave opening, closing and
 * transactions to the caller, so several writes can share one transaction. list reads every line
 * and fills it with its points sorted by _order.
 */
package org.telnotix.board.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.entity.Line;
import org.telnotix.board.entity.LinePoint;

public class LineDao {
	private DatabaseOpenHelper helper = null;
	
	public LineDao(Context context) {
		helper = new DatabaseOpenHelper(context);
	}
	
	/**
	 * Every line is inserted, even one that already has an id. That id is written as the row's
	 * _id, so a saved set of lines is stored again with the same ids.
	 */
	public void insertLines(List<Line> lines, SQLiteDatabase db) {
		for (Line line : lines) {
			save(line, db, true);
		}
	}
	
	public void insertLinePoints(List<LinePoint> linePoints, SQLiteDatabase db) {
		for (LinePoint linePoint : linePoints) {
			save(linePoint, db, true);
		}
	}
	
	public Line save(Line line) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			return save(line, db, false);
		} finally {
			db.close();
		}
	}

	private Line save(Line line, SQLiteDatabase db, boolean forceInsert) {
		ContentValues values = new ContentValues();
		values.put("_id", line.getId());
		values.put("line_id", line.getLineId());
		values.put("color", line.getColor());
		// A null id lets SQLite assign the next autoincrement value, which insert returns and the
		// entity keeps. A known id updates that row unless forceInsert asks for an insert.
		if (line.getId() == null || forceInsert) {
			line.setId(db.insert("line", null, values));
		} else {
			db.update("line", values, "_id=?", new String[] {String.valueOf(line.getId())});
		}
		
		return line;
	}

	public LinePoint save(LinePoint linePoint) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			return save(linePoint, db, false);
		} finally {
			db.close();
		}
	}

	public LinePoint save(LinePoint linePoint, SQLiteDatabase db, boolean forceInsert) {
		ContentValues values = new ContentValues();
		values.put("_id", linePoint.getId());
		values.put("line_id", linePoint.getLineId());
		values.put("x", linePoint.getX());
		values.put("y", linePoint.getY());
		values.put("_order", linePoint.getOrder());
		if (linePoint.getId() == null || forceInsert) {
			linePoint.setId(db.insert("line_point", null, values));
		} else {
			db.update("line_point", values, "_id=?", new String[] {String.valueOf(linePoint.getId())});
		}
		
		return linePoint;
	}

	public void delete() {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.beginTransaction();
		try {
			delete(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * Points are removed before lines. No transaction is begun here, so the caller decides whether
	 * this joins a wider one.
	 */
	public void delete(SQLiteDatabase db) {
		db.delete("line_point", null, null);
		db.delete("line", null, null);
	}
	
	public void delete(Line entity) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.beginTransaction();
		try {
			// Points match on the line's line_id while the line row matches on its _id, so both
			// values must be set on the entity.
			db.delete("line_point",
					"line_id=?",
					new String[] {String.valueOf(entity.getLineId())});
			
			db.delete("line",
					"_id=?",
					new String[] {String.valueOf(entity.getId())});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public void delete(LinePoint entity) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.beginTransaction();
		try {
			db.delete("line_point",
					"_id=?",
					new String[] {String.valueOf(entity.getId())});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public List<Line> list() {
		SQLiteDatabase db = helper.getReadableDatabase();
		
		try {
			return list(db);
		} finally {
			db.close();
		}
	}
	
	public List<Line> list(SQLiteDatabase db) {
		List<Line> list = new ArrayList<Line>();
		
		Cursor cursor = db.query("line", null, null, null, null, null, "_id");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Line line = getLine(cursor);
			// This makes one extra query per line: three lines cost four queries in total.
			line.setPoints(getLinePoint(db, line.getLineId()));
			list.add(line);
			cursor.moveToNext();
		}
		cursor.close();
		
		return list;
	}
	
	public List<LinePoint> getLinePoint(SQLiteDatabase db, int lineId) {
		List<LinePoint> list = new ArrayList<LinePoint>();
		
		Cursor cursor = db.query("line_point", null,
				"line_id=?",
				new String[] {String.valueOf(lineId)},
				null, null,
				"_order");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			list.add(getLinePoint(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * Columns are read by position in create-table order: _id, line_id, color.
	 */
	private Line getLine(Cursor cursor) {
		Line line = new Line();
		
		line.setId(cursor.getLong(0));
		line.setLineId(cursor.getInt(1));
		line.setColor(cursor.getInt(2));
		
		return line;
	}

	private LinePoint getLinePoint(Cursor cursor) {
		LinePoint linePoint = new LinePoint();
		
		linePoint.setId(cursor.getLong(0));
		linePoint.setLineId(cursor.getInt(1));
		linePoint.setX(cursor.getInt(2));
		linePoint.setY(cursor.getInt(3));
		linePoint.setOrder(cursor.getInt(4));
		
		return linePoint;
	}
}
