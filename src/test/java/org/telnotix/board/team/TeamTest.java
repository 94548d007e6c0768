package org.telnotix.board.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import org.telnotix.board.BoardTestBase;
import org.telnotix.board.R;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.io.FileUtil;
import org.telnotix.board.menu.MenuButton;
import org.telnotix.board.menu.SelectMemberButton;
import org.telnotix.board.view.MenuView;
import org.telnotix.filechooser.FileChooser;

/**
 * Teams: editing a team from the board, team files, and choosing the member the add button uses.
 */
public class TeamTest extends BoardTestBase {

	private ActivityController<EditTeamActivity> edit;
	private Intent editIntent;

	private MenuView menu() {
		return (MenuView) activity.findViewById(R.id.newbutton_menu);
	}

	/** The middle of a MenuView button, in window coordinates. */
	private float[] at(MenuButton button) {
		int[] at = new int[2];
		menu().getLocationInWindow(at);
		return new float[] {at[0] + button.getX() + button.getWidth() / 2f, at[1] + button.getY() + button.getHeight() / 2f};
	}

	/** Taps the team's select-member button and gives the popup's items. */
	private List<TextView> openSelectMember(int team) {
		List<MenuButton> buttons = new ArrayList<>(menu().getButtons());
		buttons.removeIf(button -> !(button instanceof SelectMemberButton));
		float[] at = at(buttons.get(team));
		View decor = activity.getWindow().getDecorView();
		touch(decor, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(decor, MotionEvent.ACTION_UP, at[0], at[1]);
		ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(activity.getApplication())
				.getLatestPopupWindow().getContentView()).getChildAt(0);
		List<TextView> items = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			items.add((TextView) list.getChildAt(i));
		}
		return items;
	}

	private void pick(List<TextView> items, String title) {
		for (TextView item : items) {
			if (item.getText().toString().equals(title)) {
				item.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the team editor from the board's select-member popup. */
	private void openEditor(int team) {
		pick(openSelectMember(team), activity.getString(R.string.edit_team));
		editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		edit = Robolectric.buildActivity(EditTeamActivity.class, editIntent).setup();
		edit.windowFocusChanged(true);
	}

	private TextView field(int row, int id) {
		return (TextView) ((ViewGroup) edit.get().findViewById(R.id.list)).getChildAt(row).findViewById(id);
	}

	private void type(int row, String number, String name) {
		field(row, R.id.text1).setText(number);
		field(row, R.id.text2).setText(name);
	}

	private void tick(int row) {
		field(row, R.id.check1).performClick();
	}

	private boolean checked(int row) {
		return ((CheckBox) field(row, R.id.check1)).isChecked();
	}

	private void press(int id) {
		edit.get().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "number:name" of each row. */
	private String shown() {
		StringBuilder sb = new StringBuilder();
		ViewGroup rows = (ViewGroup) edit.get().findViewById(R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			sb.append(' ').append(field(i, R.id.text1).getText()).append(':').append(field(i, R.id.text2).getText());
		}
		return sb.substring(1);
	}

	/** 0 for the normal menu, 1 for the select menu. */
	private int menuShown() {
		return ((ViewAnimator) edit.get().findViewById(R.id.menu_flipper)).getDisplayedChild();
	}

	/** Presses OK or Cancel and hands the result back to the board. */
	private void finish(int id) {
		press(id);
		assertTrue(edit.get().isFinishing());
		shadowOf(activity).receiveResult(editIntent, shadowOf(edit.get()).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a new point from the team's add button onto the middle of the court. */
	private String addPoint(int team) {
		float[] at = at(menu().getAddButton(team));
		View board = activity.findViewById(R.id.main);
		drag(activity.getWindow().getDecorView(), at[0], at[1], board.getWidth() / 2f, board.getHeight() / 2f);
		List<MovablePoint> points = activity.getMovablePointOverlay().getList();
		MovablePoint point = points.get(points.size() - 1);
		return point.getNumber() + ":" + point.getText();
	}

	/** Presses open or save in the editor and answers the FileChooser with the file. */
	private void chooseFile(int button, File file) {
		press(button);
		// The chooser's window takes the focus until it closes.
		edit.windowFocusChanged(false);
		Intent chooser = shadowOf(edit.get()).getNextStartedActivityForResult().intent;
		assertEquals(FileChooser.class.getName(), chooser.getComponent().getClassName());
		assertEquals(List.of(".sbtm"), chooser.getSerializableExtra(FileChooser.EXTENSION));
		assertEquals(button == R.id.save, chooser.getBooleanExtra(FileChooser.FILE_SAVE, false));
		shadowOf(edit.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		edit.windowFocusChanged(true);
	}

	@Test
	public void editsATeamAndTheAddButtonTakesItsMembers() {
		start();
		openEditor(0);
		assertEquals(":", shown());
		type(0, "7", "Ann");
		type(1, "9", "Bob");
		assertEquals("7:Ann 9:Bob :", shown());
		finish(R.id.ok);
		assertEquals("7:Ann", addPoint(0));
		assertEquals("9:Bob", addPoint(0));
		assertEquals("10:null", addPoint(0));
	}

	@Test
	public void opensAndSavesATeamFile() throws Exception {
		start();
		openEditor(1);
		File in = new File(FileUtil.getSportsBoardPath(), "in.sbtm");
		// A member with a number and no name is kept; the last line is the editor's blank row.
		String team = "7\tAnn\n9\tBob\n23\t\n\t\n";
		Files.writeString(in.toPath(), team);
		chooseFile(R.id.file, in);
		assertEquals("7:Ann 9:Bob 23: :", shown());
		File out = new File(FileUtil.getSportsBoardPath(), "out.sbtm");
		chooseFile(R.id.save, out);
		assertEquals(team, Files.readString(out.toPath()));
		// A file that cannot be made is told, not taken as saved.
		chooseFile(R.id.save, new File(out, "x.sbtm"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		finish(R.id.ok);
		assertEquals("7:Ann", addPoint(1));
		assertEquals("9:Bob", addPoint(1));
		assertEquals("23:null", addPoint(1));
	}

	@Test
	public void choosesTheMemberTheAddButtonUsesNext() throws Exception {
		start();
		openEditor(0);
		type(0, "7", "Ann");
		type(1, "9", "Bob");
		type(2, "11", "Cid");
		finish(R.id.ok);
		List<TextView> items = openSelectMember(0);
		List<String> titles = new ArrayList<>();
		for (TextView item : items) {
			titles.add(item.getText().toString());
		}
		assertEquals(List.of("Edit team", "7 : Ann", "9 : Bob", "11 : Cid"), titles);
		pick(items, "9 : Bob");
		restart();
		assertEquals("9:Bob", addPoint(0));
		assertEquals("11:Cid", addPoint(0));
		assertEquals("12:null", addPoint(0));
		// The other team's button keeps its plain numbers.
		assertEquals("1:null", addPoint(1));
	}

	@Test
	public void checkedRowsAreDeletedAndMovedAndOkKeepsTheRowOrder() {
		start();
		openEditor(0);
		type(0, "1", "A");
		type(1, "2", "B");
		type(2, "3", "C");
		assertEquals(0, menuShown());
		tick(0);
		tick(3);
		assertEquals(1, menuShown());
		press(R.id.clear);
		// The trailing blank row stays, even when checked.
		assertEquals("2:B 3:C :", shown());
		assertEquals(0, menuShown());
		tick(1);
		press(R.id.up);
		press(R.id.up);
		assertEquals("3:C 2:B :", shown());
		assertTrue(checked(0) && !checked(1));
		press(R.id.down);
		assertEquals("2:B 3:C :", shown());
		press(R.id.up);
		// A checked block already at the top stays where it is.
		tick(1);
		press(R.id.up);
		assertEquals("3:C 2:B :", shown());
		tick(1);
		tick(0);
		assertEquals(0, menuShown());
		finish(R.id.ok);
		openEditor(0);
		assertEquals("3:C 2:B :", shown());
	}

	@Test
	public void allCheckChecksEveryRowAndASecondPressClearsThem() {
		start();
		openEditor(0);
		type(0, "1", "A");
		type(1, "1", "A");
		press(R.id.all_check);
		assertTrue(checked(0) && checked(1) && checked(2));
		assertEquals(1, menuShown());
		// With every row checked, up and down have nothing to move past.
		press(R.id.up);
		press(R.id.down);
		assertEquals("1:A 1:A :", shown());
		press(R.id.all_check2);
		assertTrue(!checked(0) && !checked(1) && !checked(2));
		assertEquals(0, menuShown());
		tick(1);
		press(R.id.all_check2);
		assertTrue(checked(0) && checked(1) && checked(2));
		// Of two equal rows, only the checked one goes.
		tick(0);
		press(R.id.clear);
		assertEquals("1:A :", shown());
	}

	@Test
	public void cancelKeepsTheOldTeam() {
		start();
		openEditor(0);
		type(0, "7", "Ann");
		finish(R.id.ok);
		openEditor(0);
		assertEquals("7:Ann :", shown());
		type(0, "8", "Zed");
		type(1, "9", "Bob");
		finish(R.id.cancel);
		assertEquals("7:Ann", addPoint(0));
		openEditor(0);
		assertEquals("7:Ann :", shown());
	}

	@Test
	public void aFocusChangeOrATurnOfTheDeviceKeepsWhatWasTypedAndChecked() {
		start();
		openEditor(0);
		type(0, "7", "Ann");
		type(1, "9", "Bob");
		tick(1);
		edit.windowFocusChanged(false);
		edit.windowFocusChanged(true);
		assertEquals("7:Ann 9:Bob :", shown());
		assertTrue(!checked(0) && checked(1) && !checked(2));
		edit.recreate();
		assertEquals("7:Ann 9:Bob :", shown());
		assertTrue(!checked(0) && checked(1) && !checked(2));
		assertEquals(1, menuShown());
		type(2, "11", "Cid");
		finish(R.id.ok);
		openEditor(0);
		assertEquals("7:Ann 9:Bob 11:Cid :", shown());
	}

	@Test
	public void anOpenedFileSkipsBadLinesAndItsMembersCanBeDeleted() throws Exception {
		start();
		openEditor(0);
		File in = new File(FileUtil.getSportsBoardPath(), "in.sbtm");
		Files.writeString(in.toPath(), "x\tAnn\nbad\n1\t2\t3\n23\t\n\t\n");
		chooseFile(R.id.file, in);
		assertEquals(":Ann 23: :", shown());
		// The last member read, with a number and no name, can be deleted.
		tick(1);
		press(R.id.clear);
		assertEquals(":Ann :", shown());
		// A chooser closed without a file changes nothing.
		press(R.id.file);
		shadowOf(edit.get()).receiveResult(shadowOf(edit.get()).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertEquals(":Ann :", shown());
	}
}
