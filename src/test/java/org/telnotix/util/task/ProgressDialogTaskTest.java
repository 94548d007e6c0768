package org.telnotix.util.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.telnotix.board.BoardTestBase;
import org.telnotix.board.R;

/**
 * Saving and opening a board file show the progress dialog while the work waits on the
 * background executor, and close it when the work is done.
 */
public class ProgressDialogTaskTest extends BoardTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Picks the file in the file chooser the board started. */
	private void choose(File file) {
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** The dialog shown now, with the processing message; it can't be cancelled. */
	private ProgressDialog progress() {
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.processing), shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		return dialog;
	}

	@Test
	public void savingAndOpeningAFileShowTheDialogUntilTheQueuedWorkIsDone() {
		start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(R.id.ball);
		click(R.id.ball_add);
		click(R.id.tools);
		click(R.id.save);
		File file = new File(tmp.getRoot(), "board.sbst");
		choose(file);
		ProgressDialog dialog = progress();
		assertFalse(file.exists());
		runTasks();
		assertFalse(dialog.isShowing());
		assertTrue(file.length() > 0);

		activity.clear();
		click(R.id.file);
		choose(file);
		dialog = progress();
		assertEquals(0, activity.getMovablePointOverlay().getList().size());
		runTasks();
		assertFalse(dialog.isShowing());
		assertEquals(1, activity.getMovablePointOverlay().getList().size());
	}
}
