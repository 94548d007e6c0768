/*
 * Drives the board from start() through the settings, player, tools and movie menus, and checks
 * what they change on screen and in stored settings. Popups are found through the latest
 * PopupWindow and dialogs through ShadowAlertDialog. Work that Android would hand to another
 * activity, such as the ColorPicker, the image chooser or the permission prompt, is done by taking
 * the intent the board started and feeding a result back with receiveResult. Tests that call
 * restart() check that a choice survives new singletons and a new activity on the same database.
 */
package org.telnotix.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.telnotix.board.menu.MenuButton;
import org.telnotix.board.view.MenuView;
import org.telnotix.colorpicker.ColorPicker;

/**
 * The settings and player popups, the court, colour, number and movie key dialogs, the menu and
 * back keys and the storage permission, driven from the app's start.
 */
public class MenusTest extends BoardTestBase {

	/**
	 * Full-alpha ARGB values, the same format that getPixel and the stored settings return, so
	 * they compare directly.
	 */
	private static final int RED = 0xFFFF0000;
	private static final int BLUE = 0xFF0000FF;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int OK = AlertDialog.BUTTON_POSITIVE;
	private static final int CANCEL = AlertDialog.BUTTON_NEGATIVE;

	/**
	 * A new folder for each test, removed afterwards; it holds the picture the court test hands
	 * back.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs posted main-looper work, so the effects of a click or a result have happened before the
	 * next assert.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * This is the most recently created popup even after it closes, so callers check isShowing
	 * themselves.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The open popup's item with this title. */
	private TextView item(int title) {
		assertTrue(popup().isShowing());
		ArrayList<View> found = new ArrayList<View>();
		// The first view whose text matches the title is used; get(0) throws when the popup has no
		// such item.
		popup().getContentView().findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_TEXT);
		return (TextView) found.get(0);
	}

	/** Clicks an item of the open popup, which closes. */
	private void clickItem(int title) {
		item(title).performClick();
		idle();
		// Every item used here must close its popup when clicked.
		assertFalse(popup().isShowing());
	}

	private static AlertDialog dialog() {
		// The latest dialog may be one already dismissed, so it must still be showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Presses a button of the open dialog. */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Taps a team's gear on the add-button bar. */
	private void gear(int team) {
		MenuView menu = (MenuView) activity.findViewById(R.id.newbutton_menu);
		// The gear buttons follow two other buttons in the bar, so team 0's gear is at index 2 and
		// team 1's is at index 3.
		MenuButton gear = menu.getButtons().get(2 + team);
		// Only ACTION_DOWN is sent, at the gear's centre in the menu view's coordinates, and the
		// popup is expected to open on it.
		touch(menu, MotionEvent.ACTION_DOWN, gear.getX() + gear.getWidth() / 2, gear.getY() + gear.getHeight() / 2);
	}

	/** Runs the ColorPicker the board started, showing from, and hands its result back. */
	private void pickColor(int from, Consumer<Activity> pick) {
		// Takes the started intent off the queue, so each call sees the next one; it is null when
		// nothing was started.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ColorPicker.class.getName(), request.getComponent().getClassName());
		assertEquals(from, request.getIntExtra(ColorPicker.SELECTED_COLOR, 0));
		// The picker is built from the board's own request, so it reads the same extras.
		Activity picker = Robolectric.buildActivity(ColorPicker.class, request).setup().get();
		pick.accept(picker);
		// Both OK and Cancel must finish the picker; otherwise there is no result to hand back.
		assertTrue(picker.isFinishing());
		// Delivers the picker's result code and intent to the board's onActivityResult, as if the
		// picker had returned.
		shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	private static void pickPreset(Activity picker, int preset, int button) {
		picker.findViewById(preset).performClick();
		picker.findViewById(button).performClick();
	}

	private static void type(Activity picker, int id, String text) {
		EditText field = picker.findViewById(id);
		// Focus is taken before and cleared after setText, so both a text watcher and a
		// focus-change listener on the field see the new text.
		field.requestFocus();
		field.setText(text);
		field.clearFocus();
	}

	/** The board's pixel at (x, y) as drawn now; -1, -1 for its centre. */
	private int pixel(int x, int y) {
		View board = activity.findViewById(R.id.main);
		// createBitmap throws on a zero size, so the board must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(bitmap));
		return x < 0 ? bitmap.getPixel(board.getWidth() / 2, board.getHeight() / 2) : bitmap.getPixel(x, y);
	}

	private int basket() {
		// A sample of the basket court image, compared with the board's centre to tell which court
		// is drawn.
		return BitmapFactory.decodeResource(activity.getResources(), R.drawable.basket).getPixel(130, 200);
	}

	/** The middle of a menu entry's icon is tinted red, its shade kept. */
	private void assertRedIcon(int id) {
		// Index 1 of getCompoundDrawables is the top drawable, so the icon sits above the entry's
		// text and must be a BitmapDrawable.
		Bitmap icon = ((BitmapDrawable) ((TextView) activity.findViewById(id)).getCompoundDrawables()[1]).getBitmap();
		int colour = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
		// Red above 200 and zero green and blue bytes; the hex value is the failure message.
		assertTrue(Integer.toHexString(colour), Color.red(colour) > 200 && (colour & 0xFFFF) == 0);
	}

	private AlertDialog openCourtDialog() {
		click(R.id.settings);
		clickItem(R.string.field_change);
		return dialog();
	}

	@Test
	public void settingsPopupHelpAndClearField() {
		start();
		click(R.id.ball);
		click(R.id.ball_add);
		click(R.id.settings);
		clickItem(R.string.help);
		assertEquals(activity.getString(R.string.help_message), shadowOf(dialog()).getMessage().toString());
		click(R.id.settings);
		clickItem(R.string.field_delete);
		press(OK);
		// Clearing the field after OK removes the ball that was just added.
		assertEquals(0, activity.getMovablePointOverlay().getList().size());
	}

	private int pinchTick() {
		// The left drawable's resource id shows the state: ic_action_accept for on, alpha for off.
		return shadowOf(item(R.string.pinch_zoom).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** Sends a touch event with a finger at each x, all at y = 200. */
	private void send(int action, float... xs) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xs[i];
			at[i].y = 200;
		}
		// A two-finger event needs a pointer id and coordinates per finger; the event is neither
		// recycled nor followed by idle.
		activity.findViewById(R.id.main).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Two fingers spread apart on the board. */
	private void pinch() {
		send(MotionEvent.ACTION_DOWN, 150);
		// The pointer index, 1, is packed into the action above ACTION_POINTER_INDEX_SHIFT.
		send(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 170);
		send(MotionEvent.ACTION_MOVE, 150, 170);
		// The fingers go from 20 pixels apart (150 and 170) to 120 (100 and 220), six times wider.
		send(MotionEvent.ACTION_MOVE, 100, 220);
		send(MotionEvent.ACTION_UP, 100);
	}

	@Test
	public void pinchZoomItemTicksAndSwitchesTwoFingerZoom() throws Exception {
		start();
		click(R.id.settings);
		assertEquals(R.drawable.ic_action_accept, pinchTick());
		clickItem(R.string.pinch_zoom);
		// Taken once two-finger zoom is off, so neither pinch, before or after the restart, may
		// change it.
		float scale = activity.getBitmapOverlay().getScale();
		pinch();
		// The restart also shows that the setting is stored and that the start scale is the same
		// after it.
		restart();
		pinch();
		assertEquals(scale, activity.getBitmapOverlay().getScale(), 0);
		click(R.id.settings);
		assertEquals(R.drawable.alpha, pinchTick());
		clickItem(R.string.pinch_zoom);
		pinch();
		// With zoom on, the sixfold spread must more than double the scale.
		assertTrue(activity.getBitmapOverlay().getScale() > scale * 2);
	}

	@Test
	public void changeCourtSwitchesAndStoresTheChosenCourt() throws Exception {
		start();
		AlertDialog dialog = openCourtDialog();
		// Item 0 is ticked on a first start; item 2 is the basket court.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		press(OK);
		assertEquals(basket(), pixel(-1, -1));
		restart();
		assertEquals(basket(), pixel(-1, -1));
		dialog = openCourtDialog();
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(3);
		// Cancel drops the new choice, so both the stored court and the drawing stay basket.
		press(CANCEL);
		assertEquals("basket", SettingUtil.getInstance().getCourt(activity));
		assertEquals(basket(), pixel(-1, -1));
	}

	@Test
	public void courtFromAPictureIsStoredAndShownAfterARestart() throws Exception {
		start();
		AlertDialog dialog = openCourtDialog();
		// Item 4 takes the court from a picture, which OK asks for with ACTION_GET_CONTENT.
		shadowOf(dialog).clickOnItem(4);
		press(OK);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		File file = new File(tmp.getRoot(), "picture.png");
		// The file does not exist yet, so opening it fails with a toast and the court stays
		// soccer.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(activity.getString(R.string.cant_open_image), ShadowToast.getTextOfLatestToast());
		assertEquals("soccer", SettingUtil.getInstance().getCourt(activity));

		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The same request is answered again, now with a 40x30 all-blue PNG, so the board's centre
		// is blue.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(BLUE, pixel(-1, -1));
		restart();
		assertEquals(BLUE, pixel(-1, -1));
	}

	@Test
	public void lineColourFromAPresetIsStoredAndRepaints() {
		start();
		click(R.id.line);
		click(R.id.line_color);
		// The picker opens on WHITE, the line colour before the change; the test expects preset
		// color5 to be RED.
		pickColor(WHITE, picker -> pickPreset(picker, R.id.color5, R.id.ok));
		assertEquals(RED, SettingUtil.getInstance().getLineColor(activity));
		assertRedIcon(R.id.line);
		assertRedIcon(R.id.line_color);
		// The drag is in the board's view coordinates; the new line must take the new colour.
		drag(activity.findViewById(R.id.main), 60, 150, 200, 250);
		assertEquals(RED, (int) activity.getLineOverlay().getList().get(0).getColor());
	}

	@Test
	public void pickerSlidersAndTextFieldsMakeTheColourAndCancelKeepsIt() {
		start();
		click(R.id.ball);
		click(R.id.ball_color);
		pickColor(WHITE, picker -> {
			picker.findViewById(R.id.mode_rgb).performClick();
			((SeekBar) picker.findViewById(R.id.g_value)).setProgress(0);
			// From WHITE, green set to 0 and an empty blue field must give RED, so the empty field
			// counts as 0.
			type(picker, R.id.b_text, "");
			picker.findViewById(R.id.ok).performClick();
		});
		assertEquals(RED, SettingUtil.getInstance().getMovablePointColor(activity, Constants.BALL));
		assertRedIcon(R.id.ball_color);
		assertRedIcon(R.id.ball);

		click(R.id.settings);
		clickItem(R.string.field_color);
		// The field colour picker opens on the stored background colour; in HSV, saturation and
		// value at 100 with hue 240 give BLUE.
		pickColor(0xFF2E7D32, picker -> {
			picker.findViewById(R.id.mode_hsv).performClick();
			((SeekBar) picker.findViewById(R.id.s_value)).setProgress(100);
			((SeekBar) picker.findViewById(R.id.v_value)).setProgress(100);
			type(picker, R.id.h_text, "240");
			picker.findViewById(R.id.ok).performClick();
		});
		assertEquals(BLUE, SettingUtil.getInstance().getBackgroundColor(activity));
		// The board's corner shows the background.
		assertEquals(BLUE, pixel(0, 0));

		click(R.id.ball_color);
		// The ball submenu is still open; Cancel keeps RED even though a preset was clicked.
		pickColor(RED, picker -> pickPreset(picker, R.id.color1, R.id.cancel));
		assertEquals(RED, SettingUtil.getInstance().getMovablePointColor(activity, Constants.BALL));
	}

	@Test
	public void playerSettingsSetTheNumberAndTheColours() {
		start();
		MenuView menu = (MenuView) activity.findViewById(R.id.newbutton_menu);
		gear(0);
		clickItem(R.string.set_number);
		EditText field = dialog().findViewById(R.id.input_number);
		// The number field starts at 1; plus, plus, minus leaves 2.
		assertEquals("1", field.getText().toString());
		for (int button : new int[] {R.id.number_plus, R.id.number_plus, R.id.number_minus}) {
			dialog().findViewById(button).performClick();
		}
		press(OK);
		assertEquals(Integer.valueOf(2), menu.getAddButton(0).getNumber());

		gear(0);
		clickItem(R.string.set_number);
		field = dialog().findViewById(R.id.input_number);
		field.setText("0");
		dialog().findViewById(R.id.number_minus).performClick();
		// Minus does not go below 0.
		assertEquals("0", field.getText().toString());
		field.setText("");
		press(OK);
		// An empty field removes the number, which becomes null.
		assertNull(menu.getAddButton(0).getNumber());

		gear(0);
		clickItem(R.string.select_color);
		// The picker opens on the team's current point colour; preset color12 is expected to be
		// BLUE.
		pickColor(0xFFE53935, picker -> pickPreset(picker, R.id.color12, R.id.ok));
		assertEquals(BLUE, menu.getAddButton(0).getPointColor());
		gear(1);
		clickItem(R.string.select_text_color);
		pickColor(WHITE, picker -> pickPreset(picker, R.id.color5, R.id.ok));
		assertEquals(RED, menu.getAddButton(1).getTextColor());
		// The text colour is stored per team, here for team 1.
		assertEquals(RED, SettingUtil.getInstance().getMovablePointTextColor(activity, 1));
	}

	private void assertBarsShown(boolean shown) {
		assertEquals(shown, activity.findViewById(R.id.newbutton_menu).isShown());
		// The add-button bar and the main menu's line entry stand for both bars.
		assertEquals(shown, activity.findViewById(R.id.line).isShown());
	}

	@Test
	public void menuKeyTogglesTheBarsAndBackClosesTheSubmenu() {
		start();
		activity.openOptionsMenu();
		assertBarsShown(false);
		activity.openOptionsMenu();
		assertBarsShown(true);
		// The third menu key hides the bars again, and Back brings them back.
		activity.openOptionsMenu();
		back();
		assertBarsShown(true);

		click(R.id.line);
		assertTrue(activity.findViewById(R.id.line_color).isShown());
		back();
		// Back leaves the line submenu for the main menu, whose label shows the menu string.
		assertTrue(activity.findViewById(R.id.line).isShown());
		assertEquals(activity.getString(R.string.menu), ((TextView) activity.findViewById(R.id.sub_text)).getText().toString());
		drag(activity.findViewById(R.id.main), 60, 150, 200, 250);
		// Line drawing has ended, so a drag draws nothing.
		assertEquals(0, activity.getLineOverlay().getList().size());
	}

	@Test
	public void movieSwitchWithoutTheKeySignedLikeTheAppOpensTheStorePage() {
		start();
		// The key's signature differs from the app's, so the movie switch asks for the key first.
		installKey("0a0b", "0c0d");
		click(R.id.tools);
		click(R.id.movie);
		assertEquals(activity.getString(R.string.movie_install), shadowOf(dialog()).getMessage().toString());
		press(OK);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// OK opens the key's store page and leaves the movie menu closed.
		assertEquals(Uri.parse("market://details?id=org.telnotix.board.moviekey"), store.getData());
		assertFalse(activity.findViewById(R.id.movie_menu).isShown());

		installKey("0a0b", "0a0b");
		click(R.id.movie);
		// The latest dialog is still the dismissed one, so no new dialog opened.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(activity.findViewById(R.id.movie_menu).isShown());
		click(R.id.action_movie_menu);
		clickItem(R.string.save_movie);
		// Saving a movie asks for storage first and goes on to a file chooser once granted.
		answer(PackageManager.PERMISSION_GRANTED);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("[.sbmv]", String.valueOf(chooser.getSerializableExtra("extension")));
		click(R.id.movie);
		assertFalse(activity.findViewById(R.id.movie_menu).isShown());
	}

	/** Answers the app's storage permission request as Android does. */
	private void answer(int result) {
		// The permission request arrives as an activity start; the reply carries names and results
		// in the extras the activity reads.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
		String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
		idle();
	}

	@Test
	public void storageActionsAskForThePermissionAndGoOnOnceGranted() {
		start();
		click(R.id.tools);
		// The two arrays are parallel: each action and the request code it starts with once
		// storage is granted.
		int[] views = {R.id.save, R.id.file, R.id.capture, R.id.share};
		int[] requests = {BoardActivity.REQ_EXPORT, BoardActivity.REQ_IMPORT, BoardActivity.REQ_CAPTURE, BoardActivity.REQ_SHARE};
		for (int i = 0; i < views.length; i++) {
			click(views[i]);
			answer(PackageManager.PERMISSION_DENIED);
			// After a denial nothing is started for any of the four actions.
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			click(views[i]);
			answer(PackageManager.PERMISSION_GRANTED);
			assertEquals(requests[i], shadowOf(activity).getNextStartedActivityForResult().requestCode);
		}
		// With storage already granted, save starts the export at once without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(R.id.save);
		assertEquals(BoardActivity.REQ_EXPORT, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}
}
