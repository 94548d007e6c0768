/*
 * Robolectric tests that drive the board's tools menu to save, open, capture and share files
 * through a real FileChooser activity, then check the files written and the board restored from
 * them. open clicks tools and an item, keeps the intent the board started for a result, and builds
 * the chooser from it. press, tap or the chooser's own OK fill in the chooser's result. answer
 * hands that result back to the board and runs the work it starts. chosen reads the name field of
 * the chooser open at the time, so open must come first.
 */
package org.telnotix.board.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.telnotix.board.BoardTestBase;
import org.telnotix.board.R;
import org.telnotix.board.SettingUtil;
import org.telnotix.board.entity.Line;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.view.BitmapOverlay;
import org.telnotix.filechooser.FileChooser;
import org.telnotix.filechooser.FileChooserTest;

/**
 * Board files, captures and sharing, each through the FileChooser the tools menu opens.
 */
public class BoardFilesTest extends BoardTestBase {

	/**
	 * Both are set by open and read by answer and chosen, so those helpers only work after open in
	 * the same test.
	 */
	private Intent chooserIntent;
	private FileChooser chooser;

	@Before
	public void grantStorage() {
		// Granted before each test, so the file items are exercised with storage writing allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Tools, then the item: the FileChooser the board starts. */
	private void open(int item) {
		click(R.id.tools);
		click(item);
		// The intent is kept so that answer can deliver the chooser's result against this same
		// request.
		chooserIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Built from the board's own intent, so the chooser's extras, such as the extension its
		// spinner shows, come from the board; focus is given as a shown window would get it.
		chooser = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup().windowFocusChanged(true).get();
	}

	private static void press(View button) {
		button.performClick();
		// Idling the main looper runs what the click posted, so dialogs and started activities are
		// visible to the next line.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chooser's answer handed back to the board, and the work it starts. */
	private void answer() {
		// A finishing chooser has set its result; the code and data read on the next line come
		// from it.
		assertTrue(chooser.isFinishing());
		shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// runTasks, from the base class, lets the saving, reading or sharing the result starts
		// finish before the test checks it.
		runTasks();
	}

	private File chosen() {
		// Before OK the field holds 14 digits; after OK the name also carries the chosen
		// extension, such as .sbst, as the save test checks.
		return new File(FileUtil.getSportsBoardPath(), ((EditText) chooser.findViewById(R.id.file_name)).getText().toString());
	}

	private File save() {
		// The whole save flow with the chooser's default name, giving back the file written.
		open(R.id.save);
		press(chooser.findViewById(R.id.ok));
		answer();
		return chosen();
	}

	/** Settings, then the item of its popup. */
	private void settings(int item) {
		click(R.id.settings);
		View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Child 0 of the popup's content is the item list; in these tests item 1 opens the court
		// dialog and item 2 the field colour picker.
		press(((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(item));
	}

	private void court(int index) {
		settings(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// The positive button confirms the court picked just before; court(2) makes the saved
		// state start with basket.
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private void fieldColor(int color) {
		settings(2);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Answers the colour picker as if the colour had been chosen, in the extra the board
		// reads.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("SELECTED_COLOR", color));
	}

	private void addBallAndLine() {
		click(R.id.ball);
		click(R.id.ball_add);
		click(R.id.line);
		drag(activity.findViewById(R.id.main), 60, 150, 200, 250);
	}

	private static List<String> section(List<String> lines, String tag) {
		// A tag is followed by its lines up to the first blank one; for #SETTING, court=soccer,
		// blank, this gives just court=soccer.
		List<String> rest = lines.subList(lines.indexOf(tag) + 1, lines.size());
		return rest.subList(0, rest.indexOf(""));
	}

	/** What the board shows: court, field colour, angle, scale, centre, points and lines. */
	private String state() {
		BitmapOverlay court = activity.getBitmapOverlay();
		// The field colour is an int; 0xff112233 prints as -15654349, so with court basket and a
		// quarter turn the string starts basket -15654349 90.
		StringBuilder sb = new StringBuilder(SettingUtil.getInstance().getCourt(activity) + " "
				+ SettingUtil.getInstance().getBackgroundColor(activity) + " " + court.getAngle() + " "
				+ court.getScale() + " " + court.getCenterX() + "," + court.getCenterY());
		for (MovablePoint point : activity.getMovablePointOverlay().getList()) {
			sb.append(" point ").append(point.getX() + "," + point.getY() + " " + point.getColor());
		}
		for (Line line : activity.getLineOverlay().getList()) {
			sb.append(" line of ").append(line.getPoints().size());
		}
		return sb.toString();
	}

	@Test
	public void savesTheBoardToATimeStampedFile() throws Exception {
		start();
		addBallAndLine();
		open(R.id.save);
		assertEquals(FileUtil.getSportsBoardPath(), ((TextView) chooser.findViewById(R.id.current_dir)).getText().toString());
		// Before OK the default name is 14 digits with no extension.
		assertTrue(chosen().getName().matches("\\d{14}"));
		assertEquals(".sbst", ((Spinner) chooser.findViewById(R.id.file_extension)).getSelectedItem());
		press(chooser.findViewById(R.id.ok));
		answer();
		assertTrue(chosen().getName().matches("\\d{14}\\.sbst"));
		List<String> lines = Files.readAllLines(chosen().toPath());
		assertTrue(section(lines, "#SPORTS BOARD").contains("storeType=state"));
		assertTrue(section(lines, "#SETTING").contains("court=soccer"));
		MovablePoint ball = activity.getMovablePointOverlay().getList().get(0);
		// The section holds the class name, the column header and one row for the ball, whose
		// number, text and text colour are empty.
		assertEquals(Arrays.asList(MovablePoint.class.getName(), "id,x,y,number,text,color,textColor",
				ball.getId() + "," + ball.getX() + "," + ball.getY() + ",,," + ball.getColor() + ","),
				section(lines, "#MOVABLE POINT"));
		// #LINE holds three lines, as #MOVABLE POINT does for one ball; #LINE POINT adds a row for
		// each point of the one line drawn.
		assertEquals(3, section(lines, "#LINE").size());
		assertEquals(2 + activity.getLineOverlay().getList().get(0).getPoints().size(), section(lines, "#LINE POINT").size());
	}

	@Test
	public void opensASavedBoard() throws Exception {
		start();
		court(2);
		fieldColor(0xff112233);
		click(R.id.tools);
		click(R.id.field_rotate);
		addBallAndLine();
		String saved = state();
		// Checked here so that the later equality shows each of these settings really came back
		// from the file.
		assertTrue(saved, saved.startsWith("basket " + 0xff112233 + " 90 "));
		File file = save();

		// Every setting and the board's content are changed after saving, so opening must restore
		// each of them.
		court(3);
		fieldColor(0xff445566);
		click(R.id.field_rotate);
		click(R.id.line_delete);
		click(R.id.ball_add);
		// A png in the same folder must not be listed; the open chooser shows only the parent
		// entry and the .sbst file.
		Files.write(new File(file.getParent(), "shot.png").toPath(), new byte[] {1});
		open(R.id.file);
		assertEquals(Arrays.asList("../" + file.getParentFile().getParentFile().getName(), file.getName()),
				FileChooserTest.rows(chooser));
		FileChooserTest.tap(chooser, file.getName());
		answer();
		assertEquals(saved, state());
		// After a restart the opened state is still the one the board shows.
		restart();
		assertEquals(saved, state());
	}

	@Test
	public void refusesFilesItCannotRead() throws Exception {
		start();
		click(R.id.ball_add);
		// Each file fails in another way: no header, a header whose store type is movie, and a
		// number column holding text. The last message is followed by details, so only its start
		// is compared.
		String[][] files = {
				{"notes.sbst", "hello", activity.getString(R.string.this_is_not_output_by)},
				{"movie.sbst", "#SPORTS BOARD\nstoreType=movie\n\n", activity.getString(R.string.invalid_file_format)},
				{"broken.sbst", "#SPORTS BOARD\nstoreType=state\n\n#MOVABLE POINT\n" + MovablePoint.class.getName()
						+ "\nid,x,y\n1,left,2\n", activity.getString(R.string.error_occured) + "\n"}};
		for (String[] f : files) {
			Files.write(new File(FileUtil.getSportsBoardPath(), f[0]).toPath(), f[1].getBytes(StandardCharsets.UTF_8));
			open(R.id.file);
			FileChooserTest.tap(chooser, f[0]);
			answer();
			String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertTrue(message, message.startsWith(f[2]));
			// A file that is refused leaves the board's one ball in place.
			assertEquals(1, activity.getMovablePointOverlay().getList().size());
		}
		restart();
		assertEquals(1, activity.getMovablePointOverlay().getList().size());
	}

	@Test
	public void capturesTheBoardAsAPng() throws Exception {
		start();
		View board = activity.findViewById(R.id.main);
		open(R.id.capture);
		assertEquals(".png", ((Spinner) chooser.findViewById(R.id.file_extension)).getSelectedItem());
		press(chooser.findViewById(R.id.ok));
		answer();
		assertEquals(activity.getString(R.string.output_capture), ShadowToast.getTextOfLatestToast());
		File file = chosen();
		Bitmap png = BitmapFactory.decodeFile(file.getPath());
		assertEquals(board.getWidth(), png.getWidth());
		assertEquals(board.getHeight(), png.getHeight());
		// The board has no points yet, so pixel (1, 1) shows the field colour.
		assertEquals(SettingUtil.getInstance().getBackgroundColor(activity), png.getPixel(1, 1));

		click(R.id.ball_add);
		open(R.id.capture);
		FileChooserTest.tap(chooser, file.getName());
		// Tapping the existing file and pressing OK asks before overwriting; the chooser only
		// finishes after the positive button.
		press(chooser.findViewById(R.id.ok));
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.want_to_overwrite, file.getName()), shadowOf(overwrite).getMessage());
		press(overwrite.getButton(AlertDialog.BUTTON_POSITIVE));
		answer();
		// One picture, the new one: its end chunk (IEND and a check sum) ends the file.
		String bytes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		// A png ends with the IEND chunk type and its 4-byte check sum, 8 bytes in all; if data
		// were appended after the first picture, the first IEND would sit earlier.
		assertEquals(bytes.length() - 8, bytes.indexOf("IEND"));
		// The ball added since the first capture makes the new picture differ.
		assertFalse(BitmapFactory.decodeFile(file.getPath()).sameAs(png));
	}

	@Test
	public void sharesAFileThroughTheFileProvider() throws Exception {
		start();
		// A mail app that takes pictures only.
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/png");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
		// With activity checks on, starting an intent that no activity takes fails, which is what
		// makes the board file's share report a missing mail app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		Files.write(new File(FileUtil.getSportsBoardPath(), "shot.png").toPath(), new byte[] {1, 2, 3});
		File board = save();
		open(R.id.share);
		// Row 0 is the parent entry; the saved board file and the png both follow it.
		assertEquals(Arrays.asList(board.getName(), "shot.png"), FileChooserTest.rows(chooser).subList(1, 3));
		FileChooserTest.tap(chooser, "shot.png");
		answer();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a content URI under the app's provider authority, not the file's own path.
		assertEquals("content://org.telnotix.board.provider", uri.getScheme() + "://" + uri.getAuthority());
		// The provider gives back the 3 bytes written to the png.
		assertEquals(3, activity.getContentResolver().openInputStream(uri).available());

		open(R.id.share);
		FileChooserTest.tap(chooser, board.getName());
		answer();
		// The .sbst file is not a png, so the only send activity does not take it and the board
		// shows the toast.
		assertEquals(activity.getString(R.string.error_not_find_mail_client), ShadowToast.getTextOfLatestToast());
	}
}
