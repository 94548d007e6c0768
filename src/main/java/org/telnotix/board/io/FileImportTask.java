/*
 * Reads import lines from a content Uri through the ContentResolver, one line per readLine call.
 */
package org.telnotix.board.io;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileImportTask extends ImportTask{

	private Uri uri = null;
	private InputStream in = null;
	private BufferedReader br = null;
	
	public FileImportTask(Context context, String message, boolean cancelable) {
		super(context, message, cancelable);
	}
	
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	@Override
	protected boolean isValid() throws Exception {
		return uri != null;
	}

	@Override
	protected void init() throws Exception {
		in = context.getContentResolver().openInputStream(uri);
		// InputStreamReader without a charset decodes with the platform default.
		br = new BufferedReader(new InputStreamReader(in));
	}

	@Override
	protected void finallyProcess() {
		try {
			// Closing the reader also closes the stream from the resolver; br is null when init
			// never ran or failed to open the stream.
			if(br != null) br.close();
		} catch (Exception e) {}
	}

	@Override
	protected String readLine() throws Exception {
		// Returns null at the end of the stream.
		return br.readLine();
	}

	@Override
	protected void endProcess() throws Exception {

	}

}
