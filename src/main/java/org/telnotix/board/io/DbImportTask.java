/*
 * Feeds stored lines to the import by order number, using the inherited movieDao and db.
 */
package org.telnotix.board.io;

import android.content.Context;

public class DbImportTask extends ImportTask{

	private int lineOrder = 0;
	
	public DbImportTask(Context context, String message, boolean cancelable) {
		super(context, message, cancelable);
	}
	@Override
	protected boolean isValid() throws Exception {
		return true;
	}

	@Override
	protected void init() throws Exception {
		// Resetting the counter makes each run start again at order 0.
		lineOrder = 0;
	}

	@Override
	protected void finallyProcess() {
		
	}

	@Override
	protected String readLine() throws Exception {
		String str = movieDao.getLineData(db, lineOrder);
		// Advances after the read, so the first call fetches order 0 and the next order 1.
		lineOrder++;
		return str;
	}
	@Override
	protected void endProcess() throws Exception {
		
	}

}
