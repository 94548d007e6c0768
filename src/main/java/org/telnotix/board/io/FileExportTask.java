/*
 * Writes export lines to a text file named by setFileName, through a PrintWriter over a
 * BufferedWriter over a FileWriter.
 */
package org.telnotix.board.io;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileExportTask extends ExportTask{

	private String fileName = null;
	private FileWriter fw = null;
	private BufferedWriter bw = null;
	private PrintWriter pw = null;
	private File file = null;
	
	public FileExportTask(Context context, String message, boolean cancelable) {
		super(context, message, cancelable);
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	@Override
	protected boolean isValid() {
		// Without a file name, the base task returns false before init opens anything.
		return fileName != null;
	}
	
	@Override
	protected void init() throws Exception {
		file = new File(fileName);
		// FileWriter creates the file, or truncates it if it already exists.
		fw = new FileWriter(file);
		bw = new BufferedWriter(fw);
		pw = new PrintWriter(bw);
	}


	@Override
	protected void endProcess() throws Exception {
		// Flushes through both buffering layers before the writers are closed; PrintWriter keeps
		// a write error to itself, so it is asked for one here.
		pw.flush();
		if (pw.checkError()) throw new IOException(fileName);
	}

	@Override
	protected void finallyProcess() {
		try {
			// Close failures are ignored so that the finally step never throws.
			if(fw != null) fw.close();
			if(bw != null) bw.close();
			if(pw != null) pw.close();
		} catch (IOException e) {}
	}

	
	@Override
	protected void println(String str) {
		// An empty string produces a blank line, the section separator.
		if(str.length() == 0){
			pw.println();
		}else{
			pw.println(str);
		}
	}

}
