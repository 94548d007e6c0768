/*
 * Sends every exported line to the database through MovieDataDao, all inside one transaction
 * opened in init.
 */
package org.telnotix.board.io;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.telnotix.board.dao.DatabaseOpenHelper;
import org.telnotix.board.dao.MovieDataDao;

public class DbExportTask extends ExportTask{

	private DatabaseOpenHelper helper = null;
	private SQLiteDatabase db = null;
	private MovieDataDao dao = new MovieDataDao();
	
	public DbExportTask(Context context, String message, boolean cancelable) {
		super(context, message, cancelable);
	}

	@Override
	protected void println(String str) {
		dao.save(db, str);
	}

	@Override
	protected boolean isValid() throws Exception {
		return true;
	}

	@Override
	protected void init() throws Exception {
		helper = new DatabaseOpenHelper(context);
		db = helper.getWritableDatabase();
		db.beginTransaction();
		// Old rows are cleared inside the transaction, so if the export fails before endProcess,
		// the rollback in finallyProcess keeps them.
		dao.delete(db);
	}

	@Override
	protected void endProcess() throws Exception {
		db.setTransactionSuccessful();
	}

	@Override
	protected void finallyProcess() {
		// db is null when the base task stopped before init.
		if(db != null){
			db.endTransaction();
			db.close();
		}
	}
}
