/*
 * Stores movable points, each with a position, an optional number, text and two colors, in the
 * m_point table. As in LineDao, overloads without a database manage their own connection, while
 * those taking one leave the connection and transaction to the caller. save updates a point that
 * has an id and inserts one that lacks it, while insertMovablePoints always inserts.
 */
package org.telnotix.board.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.entity.MovablePoint;

public class MovablePointDao {
	private DatabaseOpenHelper helper = null;
	
	public MovablePointDao(Context context) {
		helper = new DatabaseOpenHelper(context);
	}
	
	/**
	 * Each point is inserted with its current _id kept, so stored points get back the ids they
	 * had.
	 */
	public void insertMovablePoints(List<MovablePoint> mPoints, SQLiteDatabase db) {
		for (MovablePoint mPoint : mPoints) {
			save(mPoint, db, true);
		}
	}
	
	public MovablePoint save(MovablePoint mPoint) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			return save(mPoint, db, false);
		} finally {
			db.close();
		}
	}

	private MovablePoint save(MovablePoint mPoint, SQLiteDatabase db, boolean forceInsert) {
		ContentValues values = new ContentValues();
		values.put("_id", mPoint.getId());
		values.put("x", mPoint.getX());
		values.put("y", mPoint.getY());
		values.put("number", mPoint.getNumber());
		values.put("text", mPoint.getText());
		values.put("color", mPoint.getColor());
		values.put("text_color", mPoint.getTextColor());
		// A newly inserted point takes the id SQLite assigned, so a second save of the same object
		// updates the row instead of adding another.
		if (mPoint.getId() == null || forceInsert) {
			mPoint.setId(db.insert("m_point", null, values));
		} else {
			db.update("m_point", values, "_id=?", new String[] {String.valueOf(mPoint.getId())});
		}
		return mPoint;
	}
	
	public void delete(MovablePoint mPoint) {
		// A point that was never saved has no id, so nothing is deleted and neither the database
		// nor a transaction is opened.
		if (mPoint.getId() != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("m_point",
						"_id=?",
						new String[] {String.valueOf(mPoint.getId())});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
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
	 * Empties the whole table without starting a transaction of its own.
	 */
	public void delete(SQLiteDatabase db) {
		db.delete("m_point", null, null);
	}
	
	public List<MovablePoint> list() {
		SQLiteDatabase db = helper.getReadableDatabase();
		
		try {
			return list(db);
		} finally {
			db.close();
		}
	}
	
	/**
	 * Sorted by _id, so points come back in the order of their ids.
	 */
	public List<MovablePoint> list(SQLiteDatabase db) {
		List<MovablePoint> pointList = new ArrayList<MovablePoint>();
		
		Cursor cursor = db.query("m_point", null, null, null, null, null, "_id");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			pointList.add(getMovablePoint(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return pointList;
	}
	
	private MovablePoint getMovablePoint(Cursor cursor) {
		MovablePoint movablePoint = new MovablePoint();
		
		movablePoint.setId(cursor.getLong(0));
		movablePoint.setX(cursor.getInt(1));
		movablePoint.setY(cursor.getInt(2));
		// number is the one column read as nullable, so a point saved without a number comes back
		// with null rather than whatever getInt makes of a null column.
		movablePoint.setNumber(cursor.isNull(3) ? null : cursor.getInt(3));
		movablePoint.setText(cursor.getString(4));
		movablePoint.setColor(cursor.getInt(5));
		movablePoint.setTextColor(cursor.getInt(6));
		
		return movablePoint;
	}
}
