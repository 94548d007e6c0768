/*
 * Stores one bitmap as a PNG blob in the bitmap_data table and reads it back. save empties the
 * table before inserting, so getBitmap, which takes the first row, sees the most recently saved
 * image.
 */
package org.telnotix.board.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapDataDao {
	private DatabaseOpenHelper helper = null;
	
	public BitmapDataDao(Context context) {
		helper = new DatabaseOpenHelper(context);
	}
	
	public boolean save(Bitmap bitmap) {
		boolean result = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// The table is cleared even when the bitmap is null or fails to encode, so such a call
			// erases the stored image and returns false.
			db.delete("bitmap_data", null, null);
			ContentValues values = new ContentValues();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, data)) {
				values.put("bitmap", data.toByteArray());
				db.insert("bitmap_data", null, values);
				result = true;
			}
		} finally {
			db.close();
		}
		return result;
	}
	
	public Bitmap getBitmap() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Bitmap result = null;
		byte[] bytes = null;
		try {
			Cursor cursor = db.query("bitmap_data", null, null, null, null, null, null);
			
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				// Column 1 is bitmap, after _id.
				bytes = cursor.getBlob(1);
			}
			cursor.close();
		} catch (Exception e) {
			// nop
		} finally {
			db.close();
		}
		if (bytes != null) {
			result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		return result;
	}
}
