/*
 * Keeps a numbered sequence of line-data strings in movie_data, each stored with the next
 * line_order, and reads one back by its order. It holds no helper, so every method works on a
 * database the caller opens and closes.
 */
package org.telnotix.board.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.telnotix.board.entity.MovieData;

public class MovieDataDao
{
	public void save(SQLiteDatabase db, String lineData)
	{
		// lineOrder
		int lineOrder = 0;
		{
			// Only the row with the highest line_order is read. An empty table leaves 0, and a
			// highest order of 4 gives the new row 5.
			Cursor cursor = db.query("movie_data", null, null, null, null, null, "line_order desc", "1" /* limit */);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				lineOrder = getMovieData(cursor).getLineOrder() + 1;
			}
			cursor.close();
		}

		// insert
		ContentValues values = new ContentValues();
		values.put("line_order", lineOrder);
		values.put("line_data", lineData);
		db.insert("movie_data", null, values);
	}

	public void delete(SQLiteDatabase db)
	{
		db.delete("movie_data", null, null);
	}

	public String getLineData(SQLiteDatabase db, int lineOrder)
	{
		Cursor cursor = db.query("movie_data", null, "line_order=?", new String[]
		{String.valueOf(lineOrder)}, null, null, null);
		cursor.moveToFirst();
		MovieData movieData = null;
		if (!cursor.isAfterLast())
		{
			movieData = getMovieData(cursor);
		}
		cursor.close();
		if (movieData != null)
		{
			return movieData.getLineData();
		}
		else
		{
			return null;
		}
	}

	public MovieData getMovieData(Cursor cursor)
	{
		MovieData movieData = new MovieData();
		movieData.setId(cursor.getLong(0));
		movieData.setLineOrder(cursor.getInt(1));
		movieData.setLineData(cursor.getString(2));
		return movieData;
	}
}
