/*
 * Opens FileChooser through intent extras for the start folder, save mode and extension list, over
 * a fresh temporary tree of folders and files. The tests read the listed rows and the current
 * folder label, tap rows, press back and click OK. They then check the result, the finishing state
 * and toasts. rows() and tap() find rows by the text of each child's text1 view.
 */
package org.telnotix.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.telnotix.board.R;

/**
 * The file chooser: its listing, moving through folders, and choosing a name to save under.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

	/**
	 * JUnit makes a new temporary folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File dir;

	/** The labels of the listed rows, top down. */
	public static List<String> rows(FileChooser chooser) {
		// Assumes every child of the list is a row holding a text1 view, and reads them in child
		// order.
		ViewGroup list = (ViewGroup) chooser.findViewById(R.id.file_list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
		}
		return names;
	}

	/** A tap on the row with this label. */
	public static void tap(FileChooser chooser, String name) {
		ViewGroup list = (ViewGroup) chooser.findViewById(R.id.file_list);
		// The row is found by its label's index in rows(), so labels must be unique.
		list.getChildAt(rows(chooser).indexOf(name)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void files() throws Exception {
		dir = folder.newFolder("boards");
		// Names ending in a slash become folders. "b/" comes before "b/in.sbst", so the folder
		// exists when its file is made.
		for (String name : new String[] {"b/", "A/", "b/in.sbst", "c.sbst", "B.sbst", "a.png", "z.sbst"}) {
			File file = new File(dir, name);
			if (name.endsWith("/")) {
				file.mkdir();
			} else {
				file.createNewFile();
			}
		}
	}

	private FileChooser open(File start, boolean save, String... extensions) {
		Intent intent = new Intent().putExtra(FileChooser.START_DIR, start.getPath())
				.putExtra(FileChooser.FILE_SAVE, save)
				.putExtra(FileChooser.EXTENSION, (Serializable) Arrays.asList(extensions));
		// setup() runs the activity through to being shown, and the window is then given focus.
		return Robolectric.buildActivity(FileChooser.class, intent).setup().windowFocusChanged(true).get();
	}

	private static String shownDir(FileChooser chooser) {
		return ((TextView) chooser.findViewById(R.id.current_dir)).getText().toString();
	}

	private static void back(FileChooser chooser) {
		// Sends a whole back press, key down then key up.
		chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsFoldersThenFilesAndWalksBack() {
		FileChooser chooser = open(dir, false, ".sbst");
		// The first row leads to the parent folder. The folders come next, then only the files
		// with the given extension, so a.png is not listed.
		assertEquals(Arrays.asList("../" + folder.getRoot().getName(), "A", "b", "B.sbst", "c.sbst", "z.sbst"), rows(chooser));
		tap(chooser, "b");
		assertEquals(Arrays.asList("../boards", "in.sbst"), rows(chooser));
		tap(chooser, "../boards");
		assertEquals(dir.getPath(), shownDir(chooser));
		back(chooser);
		// Back retraces the folders visited: from boards to b, then to boards, and a third press
		// finishes the chooser.
		assertEquals(new File(dir, "b").getPath(), shownDir(chooser));
		back(chooser);
		assertEquals(dir.getPath(), shownDir(chooser));
		assertFalse(chooser.isFinishing());
		back(chooser);
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void savesUnderATypedNameWithTheChosenExtension() {
		FileChooser chooser = open(dir, true, ".png", ".sbst");
		EditText name = (EditText) chooser.findViewById(R.id.file_name);
		// subList skips the parent row. With .png chosen first, only a.png follows the folders.
		assertEquals(Arrays.asList("A", "b", "a.png"), rows(chooser).subList(1, 4));
		((Spinner) chooser.findViewById(R.id.file_extension)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("A", "b", "B.sbst", "c.sbst", "z.sbst"), rows(chooser).subList(1, 6));
		// OK with no name typed does not finish the chooser.
		chooser.findViewById(R.id.ok).performClick();
		assertFalse(chooser.isFinishing());
		name.setText("plan");
		chooser.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The chosen extension is added to the typed name in the result's path.
		assertEquals(new File(dir, "plan.sbst").getPath(), shadowOf(chooser).getResultIntent().getData().getPath());

		File gone = new File(dir, "A");
		chooser = open(gone, true, ".sbst");
		// The start folder is deleted after opening, so saving there fails with a toast.
		gone.delete();
		((EditText) chooser.findViewById(R.id.file_name)).setText("plan");
		chooser.findViewById(R.id.ok).performClick();
		assertFalse(chooser.isFinishing());
		assertEquals(chooser.getString(R.string.cant_write_dir), ShadowToast.getTextOfLatestToast());

		// With no start folder and no storage, there is no folder to save in or to choose.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		chooser = Robolectric.buildActivity(FileChooser.class, new Intent().putExtra(FileChooser.FILE_SAVE, true)).setup().get();
		((EditText) chooser.findViewById(R.id.file_name)).setText("plan");
		chooser.findViewById(R.id.ok).performClick();
		assertFalse(chooser.isFinishing());
		assertEquals(chooser.getString(R.string.cant_write_dir), ShadowToast.getTextOfLatestToast());
		chooser = Robolectric.buildActivity(FileChooser.class, new Intent().putExtra(FileChooser.DIR_SELECT, true)).setup().get();
		chooser.findViewById(R.id.ok).performClick();
		assertFalse(chooser.isFinishing());
	}
}
