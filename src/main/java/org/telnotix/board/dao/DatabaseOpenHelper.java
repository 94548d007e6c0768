/*
 * Creates and migrates the SQLite file named "db" that the DAOs open through this helper. A fresh
 * install runs onCreate, which builds the base tables and then applies each version step, all in
 * one transaction. An existing file runs onUpgrade, which applies only the steps newer than its
 * stored version, each in its own transaction. Both paths share the createTableForVersionN
 * methods, so a schema change belongs in a new step called from both.
 */
package org.telnotix.board.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "db";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs with their old
	 * number. A new step therefore needs both a bump here and a matching branch below.
	 */
	public static final int DB_VERSION = 5;
	
	public DatabaseOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			
			// テーブル作成
			db.execSQL(
					  "create table m_point ("
					+ "_id integer primary key autoincrement not null"
					+ ",x integer"
					+ ",y integer"
					+ ",number integer"
					+ ",text text"
					+ ",color integer"
					+ ",text_color integer"
					+ ")"
			);
			
			db.execSQL(
					  "create table line ("
					+ "_id integer primary key autoincrement not null"
					+ ",line_id integer"
					+ ",color integer"
					+ ")"
			);
			
			db.execSQL(
					  "create table line_point ("
					+ "_id integer primary key autoincrement not null"
					+ ",line_id integer"
					+ ",x integer"
					+ ",y integer"
					+ ",_order integer"
					+ ")"
			);
			
			db.execSQL(
					  "create table setting ("
					+ "_id integer primary key autoincrement not null"
					+ ",code text"
					+ ",value text"
					+ ")"
			);
			
			// version 2
			createTableForVersion2(db);
			
			// version 3
			createTableForVersion3(db);
			
			// version 4
			createTableForVersion4(db);
			
			// version 5
			createTableForVersion5(db);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks are independent ifs, not else-ifs, so a database at version 2 runs steps 3, 4
		// and 5 in that order.
		if (oldVersion < 2) {
			// version 2
			db.beginTransaction();
			try {
				createTableForVersion2(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion < 3) {
			// version 3
			db.beginTransaction();
			try {
				createTableForVersion3(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		if (oldVersion < 4) {
			// version 4
			db.beginTransaction();
			try {
				createTableForVersion4(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		if (oldVersion < 5) {
			// version 5
			db.beginTransaction();
			try {
				createTableForVersion5(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	private void createTableForVersion2(SQLiteDatabase db) {
		// テーブル作成
		db.execSQL(
				  "create table team ("
				+ "_id integer primary key autoincrement not null"
				+ ",team_id integer"
				+ ",name text"
				+ ",note text"
				+ ")"
		);
		
		db.execSQL(
				  "create table member ("
				+ "_id integer primary key autoincrement not null"
				+ ",team_id integer"
				+ ",number integer"
				+ ",position text"
				+ ",name text"
				+ ",note text"
				+ ")"
		);
	}

	private void createTableForVersion3(SQLiteDatabase db) {
		// テーブル作成
		db.execSQL(
				  "create table bitmap_data ("
				+ "_id integer primary key autoincrement not null"
				+ ",bitmap blob"
				+ ")"
		);
	}


	private void createTableForVersion4(SQLiteDatabase db) {
		// テーブル作成
		db.execSQL(
				  "create table movie_data ("
				+ "_id integer primary key autoincrement not null"
				+ ",line_order integer"
				+ ",line_data text"
				+ ")"
		);
	}
	
	/**
	 * Unlike the earlier steps, this alters a table created in step 2, so it has to run after it.
	 * Existing member rows then get seqnum copied from number, so a member numbered 10 starts with
	 * seqnum 10.
	 */
	private void createTableForVersion5(SQLiteDatabase db) {
		// テーブル変更
		db.execSQL(
				  "alter table member"
				+ " add column seqnum integer"
		);
		// データ補正
		db.execSQL(
				  "update member"
				+ " set seqnum=number"
		);
	}

}
