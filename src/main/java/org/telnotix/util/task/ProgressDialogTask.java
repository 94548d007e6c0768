package org.telnotix.util.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * A background task that shows a progress dialog with a message while it runs.
 */
public abstract class ProgressDialogTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	private final Context context;
	private final String message;
	private final boolean cancelable;
	private ProgressDialog dialog;

	public ProgressDialogTask(Context context, String message, boolean cancelable) {
		this.context = context;
		this.message = message;
		this.cancelable = cancelable;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	/**
	 * Closes the dialog; subclasses call this first.
	 */
	@Override
	protected void onPostExecute(Result result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
