/*
 * Drives the board activity as a user would, with clicks, drags, pinches and popup or dialog taps,
 * from BoardTestBase's start(), then checks the overlays' lists, the court's scale and offset, and
 * pixels drawn by the board. restart() and recreate() show what is kept across a new activity. The
 * helpers look views up through the activity field on every call, so they keep working after that
 * field is replaced.
 */
package org.telnotix.board.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import org.telnotix.board.BoardTestBase;
import org.telnotix.board.R;
import org.telnotix.board.SettingUtil;
import org.telnotix.board.entity.Line;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.menu.MenuButton;

/** The board's jobs, driven from the app's start as a user drives them. */
public class BoardJobsTest extends BoardTestBase {

	View board() { return activity.findViewById(R.id.main); }
	BitmapOverlay court() { return activity.getBitmapOverlay(); }
	MenuView menu() { return (MenuView) activity.findViewById(R.id.newbutton_menu); }
	List<MovablePoint> points() { return activity.getMovablePointOverlay().getList(); }
	List<Line> lines() { return activity.getLineOverlay().getList(); }
	/**
	 * Expects at least one point in the list.
	 */
	MovablePoint last() { return points().get(points().size() - 1); }

	/**
	 * Renders the board at its current size, so the view must already be laid out, since
	 * createBitmap rejects a zero width or height.
	 */
	Bitmap shot() {
		Bitmap bitmap = Bitmap.createBitmap(board().getWidth(), board().getHeight(), Bitmap.Config.ARGB_8888);
		board().draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Clicks an item of the popup opened last. */
	void popupItem(int title) {
		// Collects every view in the latest popup whose text matches the title and clicks the
		// first one. Idling the main looper then runs work the click posted, before anything is
		// asserted.
		ArrayList<View> found = new ArrayList<View>();
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
				.findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch given to the window on a button of the menu view, dragged on to (x, y) on the board. */
	void dragFrom(MenuButton button, float x, float y) {
		// Both positions are in window coordinates, so the touch can begin on the menu and end on
		// the board.
		int[] at = new int[2];
		int[] menuAt = new int[2];
		board().getLocationInWindow(at);
		menu().getLocationInWindow(menuAt);
		// The button's centre is the menu's window position plus the button's offset within the
		// menu. For example, a menu at x 0 and a button at x 20 with width 40 give x1 = 40.
		float x1 = menuAt[0] + button.getX() + button.getWidth() / 2f;
		float y1 = menuAt[1] + button.getY() + button.getHeight() / 2f;
		// Events go to the decor view rather than the board, so the window routes the stream,
		// which starts on a menu button.
		View window = activity.getWindow().getDecorView();
		touch(window, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 5; i++) {
			// Five equal steps, the fifth landing exactly on the target, so the up event adds no
			// further movement.
			touch(window, MotionEvent.ACTION_MOVE, x1 + (at[0] + x - x1) * i / 5, y1 + (at[1] + y - y1) * i / 5);
		}
		touch(window, MotionEvent.ACTION_UP, at[0] + x, at[1] + y);
	}

	void addPlayer(int team, float x, float y) { dragFrom(menu().getAddButton(team), x, y); }

	/** Two fingers down around (cx, cy), spread from distance d1 to d2, and lifted. */
	void pinch(float cx, float cy, float d1, float d2) {
		// Puts pointer index 1 into the action's index bits, so the pointer-down and pointer-up
		// events refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The first finger lands alone, the second joins, 11 moves spread them from d1 to d2
		// inclusive, and then they lift in reverse order.
		fingers(MotionEvent.ACTION_DOWN, 1, cx, cy, d1);
		fingers(MotionEvent.ACTION_POINTER_DOWN | second, 2, cx, cy, d1);
		for (int i = 0; i <= 10; i++) {
			fingers(MotionEvent.ACTION_MOVE, 2, cx, cy, d1 + (d2 - d1) * i / 10);
		}
		fingers(MotionEvent.ACTION_POINTER_UP | second, 2, cx, cy, d2);
		fingers(MotionEvent.ACTION_UP, 1, cx, cy, d2);
	}

	private void fingers(int action, int count, float cx, float cy, float d) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits at cx - d/2 and pointer 1 at cx + d/2, so they are d apart. With cx
			// 100 and d 50 they are at 75 and 125. With count 1, only the left finger is present.
			coords[i].x = cx + (i == 0 ? -d : d) / 2;
			coords[i].y = cy;
		}
		long now = SystemClock.uptimeMillis();
		// Only the first count entries of the ids and coords are read. Down time and event time
		// are both now.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0);
		board().dispatchTouchEvent(event);
		// The event is dispatched synchronously, so it can go back to the pool straight away.
		event.recycle();
	}

	@Test
	public void courtShowsFittedOnTheFieldColour() {
		start();
		// At start the court is fitted: its scale equals the minimum scale.
		assertEquals(court().getMinScale(), court().getScale(), 0.0001);
		Bitmap shot = shot();
		int field = SettingUtil.getInstance().getBackgroundColor(activity);
		// The upright court fills the window's height; the field shows left and right of it.
		assertEquals(0, court().getDispY(0, 0));
		// The test takes (260, 400) as the court's far corner, so its display y must be the
		// board's height, within one pixel.
		assertEquals(board().getHeight(), court().getDispY(260, 400), 1);
		int w = board().getWidth();
		int left = court().getDispX(0, 0);
		// Samples the field halfway across the left margin and at the mirrored spot on the right.
		assertEquals(field, shot.getPixel(left / 2, 200));
		assertEquals(field, shot.getPixel(w - left / 2, 200));
		int image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.soccer).getPixel(130, 200);
		// The resource's pixel must appear where getDispX and getDispY map it, so the drawing and
		// the mapping agree.
		assertEquals(image, shot.getPixel(court().getDispX(130, 200), court().getDispY(130, 200)));
	}

	@Test
	public void panAndPinchZoomAreKeptAfterARestart() throws Exception {
		start();
		float fit = court().getScale();
		int cx = board().getWidth() / 2;
		int cy = board().getHeight() / 2;
		// Pinch zoom turned off in the settings: two fingers do not zoom.
		click(R.id.settings);
		// Each tap on this item flips the setting: the first turns pinch zoom off, and the later
		// one turns it back on.
		popupItem(R.string.pinch_zoom);
		pinch(cx, cy, 50, 200);
		assertEquals(fit, court().getScale(), 0.0001);
		click(R.id.settings);
		popupItem(R.string.pinch_zoom);
		int bmpX = court().getBmpX(cx - 20, cy);
		pinch(cx - 20, cy, 50, 200);
		// The fingers end four times as far apart as they began (50 to 200), so the scale becomes
		// four times the fit.
		assertEquals(fit * 4, court().getScale(), 0.05);
		// The court point between the fingers stays between them.
		assertEquals(bmpX, court().getBmpX(cx - 20, cy), 1);
		// One finger moves the court; dragged too far, it is put back to cover the view.
		drag(board(), 10, 10, 310, 460);
		drag(board(), 10, 10, 310, 460);
		assertEquals(0, court().getDispX(0, 0));
		assertEquals(0, court().getDispY(0, 0));
		drag(board(), 200, 200, 160, 170);
		// A drag by (-40, -30) at the same scale moves the origin by exactly that amount.
		assertEquals(-40, court().getDispX(0, 0));
		assertEquals(-30, court().getDispY(0, 0));
		float scale = court().getScale();
		restart();
		assertEquals(scale, court().getScale(), 0.0001);
		// The centre is stored in whole court pixels.
		assertEquals(-40, court().getDispX(0, 0), scale);
		assertEquals(-30, court().getDispY(0, 0), scale);
		// Two fingers never shrink the court below the whole court.
		pinch(cx, cy, 250, 20);
		assertEquals(fit, court().getScale(), 0.0001);
		// A locked court does not move.
		court().setScale(fit * 3);
		// After setScale, the offset is re-clamped before locking, so x0 is a valid resting
		// position.
		court().adjustLeftTop();
		court().setLock(true);
		int x0 = court().getDispX(0, 0);
		drag(board(), 200, 200, 160, 170);
		pinch(cx, cy, 50, 200);
		assertEquals(x0, court().getDispX(0, 0));
		assertEquals(fit * 3, court().getScale(), 0.0001);
	}

	@Test
	public void rotateTurnsTheCourtAQuarterATapAndRefitsIt() {
		start();
		click(R.id.tools);
		click(R.id.field_rotate);
		assertEquals(90, court().getAngle());
		// At 90 degrees the court's sides swap, so the fit is the smaller of width/400 and
		// height/260.
		assertEquals(Math.min(board().getWidth() / 400f, board().getHeight() / 260f), court().getScale(), 0.0001);
		click(R.id.field_rotate);
		click(R.id.field_rotate);
		click(R.id.field_rotate);
		// Three more quarter turns wrap the angle back to 0, and the upright fit returns.
		assertEquals(0, court().getAngle());
		assertEquals(court().getMinScale(), court().getScale(), 0.0001);
	}

	@Test
	public void aTouchOnAnAddButtonDragsANewPlayerOntoTheCourt() {
		start();
		addPlayer(0, 100, 200);
		addPlayer(0, 150, 220);
		// Even while lines are drawn, the touch drags the new player.
		click(R.id.line);
		// Line drawing is on, yet the touch from the add button still places a player and draws no
		// line.
		addPlayer(1, 200, 250);
		assertTrue(lines().isEmpty());
		assertEquals(3, points().size());
		MovablePoint second = points().get(1);
		// Numbers count per team: team 0's second player gets 2, and team 1's first gets 1.
		assertEquals(Integer.valueOf(2), second.getNumber());
		assertEquals(SettingUtil.getInstance().getMovablePointColor(activity, 0), (int) second.getColor());
		// The stored x is the court coordinate of the drop point.
		assertEquals(court().getBmpX(150, 220), (int) second.getX());
		MovablePoint other = last();
		assertEquals(Integer.valueOf(1), other.getNumber());
		assertEquals(SettingUtil.getInstance().getMovablePointColor(activity, 1), (int) other.getColor());
		assertEquals(court().getBmpX(200, 250), (int) other.getX());
		// The menu shows each team's next number: 3 for team 0 after two players, and 2 for team 1
		// after one.
		assertEquals(Integer.valueOf(3), menu().getNumber(0));
		assertEquals(Integer.valueOf(2), menu().getNumber(1));
		// Drawn in its team's colour where it was dropped.
		int drawn = shot().getPixel(200 - 10, 250);
		// Shifts 0, 8 and 16 compare the blue, green and red bytes within 40 each. Alpha is not
		// compared.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(other.getColor() >> shift & 0xff, drawn >> shift & 0xff, 40);
		}
	}

	@Test
	public void aPlayerAddedWithNoNumberHasNoneAfterARestart() throws Exception {
		start();
		dragFrom(menu().getButtons().get(2), 100, 200); // team 1's settings
		popupItem(R.string.set_number);
		// An empty number field, confirmed with OK, leaves later players unnumbered.
		ShadowAlertDialog.getLatestAlertDialog().<TextView>findViewById(R.id.input_number).setText("");
		ok();
		addPlayer(0, 100, 200);
		assertNull(last().getNumber());
		restart();
		// The missing number survives a restart, and the menu offers no next number for team 0.
		assertNull(last().getNumber());
		assertNull(menu().getNumber(0));
	}

	@Test
	public void ballAddPutsABallAtTheCentre() {
		start();
		click(R.id.ball);
		click(R.id.ball_add);
		MovablePoint ball = last();
		assertNotNull(ball.getId());
		assertEquals(SettingUtil.getInstance().getMovablePointColor(activity, 2), (int) ball.getColor());
		// The ball lands at the board's centre in display coordinates, within one pixel.
		assertEquals(board().getWidth() / 2, court().getDispX(ball.getX(), ball.getY()), 1);
		assertEquals(board().getHeight() / 2, court().getDispY(ball.getX(), ball.getY()), 1);
	}

	@Test
	public void aPointMovedStaysAndOneDroppedOffTheCourtIsRemoved() throws Exception {
		start();
		click(R.id.ball);
		click(R.id.ball_add);
		// The drag starts on the ball at the centre, so it moves the ball rather than the court.
		drag(board(), board().getWidth() / 2, board().getHeight() / 2, 60, 200);
		restart();
		assertEquals(court().getBmpX(60, 200), (int) last().getX());
		assertEquals(court().getBmpY(60, 200), (int) last().getY());
		// Dropped left of the court, on the field.
		drag(board(), 60, 200, 2, 200);
		assertTrue(points().isEmpty());
		restart();
		assertTrue(points().isEmpty());
	}

	@Test
	public void linesAreDrawnUndoneDeletedAndKept() throws Exception {
		start();
		click(R.id.line);
		drag(board(), 40, 180, 200, 300);
		drag(board(), 60, 200, 280, 200);
		assertEquals(2, lines().size());
		Line line = lines().get(1);
		assertEquals(SettingUtil.getInstance().getLineColor(activity), line.getColor());
		assertTrue(line.getPoints().size() >= 2);
		// (170, 200) lies on the second, horizontal line from (60, 200) to (280, 200), and its
		// pixel must be exactly the line colour.
		assertEquals(line.getColor(), shot().getPixel(170, 200));
		// Undo removes only the last line drawn, and the removal is kept after a restart.
		click(R.id.line_undo);
		assertEquals(1, lines().size());
		restart();
		assertEquals(1, lines().size());
		click(R.id.line);
		// Delete removes every line, which the next restart confirms.
		click(R.id.line_delete);
		restart();
		assertTrue(lines().isEmpty());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-hdpi")
	public void clearFieldResetsPointsLinesNumbersAndTheCourt() throws Exception {
		start();
		addPlayer(0, 100, 200);
		click(R.id.tools);
		click(R.id.field_rotate);
		pinch(board().getWidth() / 2, board().getHeight() / 2, 50, 200);
		click(R.id.line);
		drag(board(), 40, 180, 200, 300);
		click(R.id.settings);
		// Clearing the field asks for confirmation, and ok() accepts it.
		popupItem(R.string.field_delete);
		ok();
		// Team 0's numbering starts again at 1.
		assertEquals(Integer.valueOf(1), menu().getNumber(0));
		// In landscape the upright court is turned to lie along the window, filling it.
		assertEquals(270, court().getAngle());
		Bitmap soccer = BitmapFactory.decodeResource(activity.getResources(), R.drawable.soccer);
		// Measures the court's extent on the display from its origin to its far corner. Down must
		// match the height, and across must be wider but within the window.
		int across = Math.abs(court().getDispX(soccer.getWidth(), soccer.getHeight()) - court().getDispX(0, 0));
		int down = Math.abs(court().getDispY(soccer.getWidth(), soccer.getHeight()) - court().getDispY(0, 0));
		assertEquals(board().getHeight(), down, 1);
		assertTrue(across > down && across <= board().getWidth());
		restart();
		assertTrue(points().isEmpty());
		assertTrue(lines().isEmpty());
		assertEquals(court().getMinScale(), court().getScale(), 0.0001);
	}

	@Test
	public void aTurnOfTheDeviceBringsTheBoardBackFromTheBundle() {
		start();
		addPlayer(1, 100, 200);
		click(R.id.line);
		drag(board(), 40, 180, 200, 300);
		court().setLock(true);
		activity.changeShowMenu();
		// Recreating builds a new activity from the saved bundle. The field is reassigned so that
		// the helpers read the new instance.
		controller.recreate();
		controller.windowFocusChanged(true);
		runTasks();
		activity = controller.get();
		assertEquals(Integer.valueOf(1), points().get(0).getNumber());
		assertEquals(court().getBmpX(100, 200), (int) points().get(0).getX());
		assertEquals(1, lines().size());
		assertTrue(court().isLock());
		// Index 1 of each flipper is the child shown after changeShowMenu and line mode before the
		// recreate, and it must be restored.
		assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.newbutton_flipper)).getDisplayedChild());
		assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.main_menu)).getDisplayedChild());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.line_sub_menu).getVisibility());
		assertTrue(activity.getLineOverlay().isDrawMode());
	}
}
