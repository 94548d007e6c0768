/*
 * Robolectric tests of movie mode behind its key check: recording changes, playing them back, the
 * movie stored in the database, movie files, and the key check itself. Movie is a single shared
 * instance, so its logs and timers outlive a test unless stopped in the @After step. recordMovie
 * and quickMovie build known boards and return snapshots from board(), so later checks compare
 * whole frames as strings. Playback runs on real timers, so waitFor polls the main looper with
 * real sleeps. Files reach the board through choose, which answers the chooser the app started.
 */
package org.telnotix.board.movie;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import org.telnotix.board.BoardTestBase;
import org.telnotix.board.R;
import org.telnotix.board.dao.DatabaseOpenHelper;
import org.telnotix.board.dao.MovieDataDao;
import org.telnotix.board.entity.Line;
import org.telnotix.board.entity.LinePoint;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.io.FileUtil;

/**
 * Movie mode, tried from behind the key check: record, play, the stored movie, movie files, and
 * the check itself. Movie's clocks are real timer threads, so playback is awaited in real time.
 */
public class MovieTest extends BoardTestBase {

	/**
	 * Passed as both arguments of installKey for a working key; the test that passes a different
	 * second value shows the movie switch refusing it.
	 */
	private static final String APP = "0a1b2c3d";
	/**
	 * Set by startWithKey; drag, touch and send all act on this view.
	 */
	private View board;

	private void startWithKey() {
		installKey(APP, APP);
		start();
		board = activity.findViewById(R.id.main);
	}

	@After
	public void stopTimers() {
		// Stops a timer a test left running, since the shared Movie would otherwise keep playing
		// or recording into the next test.
		if (Movie.getInstance().isPlay() || Movie.getInstance().isRec()) {
			Movie.getInstance().stop();
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean movieMenuShown() {
		// isShown is true only when the view and all its ancestors are visible, so the menu's
		// visibility as a whole is tested.
		return activity.findViewById(R.id.action_rec).isShown();
	}

	/** The points' ids and places, then each line's points. */
	private String board() {
		// Each point gives id@x,y and each line gives lineN: followed by its points, so equal
		// strings mean equal ids, places and line shapes.
		StringBuilder sb = new StringBuilder();
		for (MovablePoint p : activity.getMovablePointOverlay().getList()) {
			sb.append(p.getId()).append('@').append(p.getX()).append(',').append(p.getY()).append(' ');
		}
		for (Line line : activity.getLineOverlay().getList()) {
			sb.append("line").append(line.getLineId()).append(':');
			for (LinePoint p : line.getPoints()) {
				sb.append(p.getX()).append(',').append(p.getY()).append(' ');
			}
		}
		return sb.toString();
	}

	/** Runs the main looper with short real pauses until done holds, for up to 10 s. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The deadline is 10_000_000_000 ns, 10 s; each round sleeps 10 ms, then idles the looper
		// so UI updates posted by the timer threads are applied before done is asked.
		for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
		}
		// One last check after the deadline, failing the test if done still does not hold.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Ball A dragged off the centre and line L0 drawn; then recorded: ball B added at the centre
	 * and A picked up and moved; after the clock's first second A dropped, B dragged off the court,
	 * L0 undone and line L1 drawn. Gives the board before, at 0:00 and at the end.
	 */
	private String[] recordMovie() throws Exception {
		startWithKey();
		click(R.id.ball);
		click(R.id.ball_add);
		drag(board, 160, 235, 100, 150);
		click(R.id.line);
		drag(board, 60, 300, 250, 400);
		back();
		String before = board();
		// From here on every change is logged, so the movie starts from the before snapshot.
		click(R.id.action_rec);
		click(R.id.ball);
		click(R.id.ball_add);
		touch(board, ACTION_DOWN, 100, 150);
		touch(board, ACTION_MOVE, 130, 180);
		// Taken before the clock reaches 0:01, so this is the frame playback shows at 0:00.
		String first = board();
		// Waiting for the clock to show 0:01 puts the later changes at a later play time than the
		// first ones.
		waitFor(() -> text(R.id.play_time).equals("0:01"));
		touch(board, ACTION_MOVE, 250, 300);
		touch(board, ACTION_UP, 250, 300);
		// Ball B is dragged from (160, 235) to x = 2, off the court, which the logs show as a move
		// and then a delete.
		drag(board, 160, 235, 2, 235);
		click(R.id.line);
		// Undoing L0 logs its delete and the delete of its points before L1 is drawn.
		click(R.id.line_undo);
		drag(board, 40, 330, 280, 180);
		String last = board();
		click(R.id.action_stop);
		return new String[] {before, first, last};
	}

	/** A short movie: ball A dragged from the centre, a line drawn. Gives the board before and after. */
	private String[] quickMovie() {
		startWithKey();
		click(R.id.ball);
		click(R.id.ball_add);
		String before = board();
		click(R.id.action_rec);
		drag(board, 160, 235, 100, 150);
		click(R.id.line);
		drag(board, 60, 300, 250, 400);
		click(R.id.action_stop);
		// runTasks lets the storing that stop starts finish before the caller restarts or saves.
		runTasks();
		return new String[] {before, board()};
	}

	private void playToTheEnd() throws InterruptedException {
		click(R.id.action_play);
		waitFor(() -> !Movie.getInstance().isPlay());
	}

	/** Picks an item of the movie menu's popup: 0 open, 1 save. */
	private void movieMenu(int item) {
		click(R.id.action_movie_menu);
		ViewGroup popup = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) popup.getChildAt(0)).getChildAt(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the FileChooser the app started with the file. */
	private Intent choose(File file) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The result carries the file as a file URI in its data, the way the FileChooser answers.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		runTasks();
		return request;
	}

	@Test
	public void recordLogsEachChangeAndStopStoresTheMovie() throws Exception {
		recordMovie();
		List<MovieLog> logs = Movie.getInstance().getMovieLogs();
		List<String> kinds = new ArrayList<>();
		for (MovieLog log : logs) {
			String kind = log.getType() + " " + log.getOperation();
			// Only runs of equal kinds are kept, so three MP MOVE logs in a row count once.
			if (kinds.isEmpty() || !kinds.get(kinds.size() - 1).equals(kind)) kinds.add(kind);
		}
		// The runs follow recordMovie: B added, A moved and dropped, B moved then deleted off the
		// court, L0 and its points deleted, L1 and its points added and set.
		assertEquals("[MP ADD, MP MOVE, MP SET, MP MOVE, MP DEL, LINE DEL, LP DEL, LINE ADD, LP ADD, LP SET]",
				kinds.toString());
		assertEquals("", text(R.id.sub_text2));
		SeekBar seek = (SeekBar) activity.findViewById(R.id.play_seek);
		assertTrue(seek.getMax() >= 1);
		// The seek bar counts whole seconds up to the last log's play time; at least 1 since the
		// recording passed 0:01.
		assertEquals(logs.get(logs.size() - 1).getPlayTime() / 1000, seek.getMax());

		runTasks();
		SQLiteDatabase db = new DatabaseOpenHelper(activity).getReadableDatabase();
		List<String> rows = new ArrayList<>();
		// getLineData gives the stored row at an index, or null past the last; rows.size() is
		// always the next index to read.
		for (String row; (row = new MovieDataDao().getLineData(db, rows.size())) != null;) rows.add(row);
		db.close();
		assertEquals("#SPORTS BOARD", rows.get(0));
		// Skips the tag and the two lines after it to reach the first log row.
		int at = rows.indexOf("#MOVIE LOG") + 3;
		for (MovieLog log : logs) {
			// Each row starts with type, id, play time and operation, in log order; a blank row
			// ends the section.
			assertTrue(rows.get(at++).startsWith(log.getType() + "," + log.getId() + "," + log.getPlayTime() + "," + log.getOperation()));
		}
		assertEquals("", rows.get(at));
	}

	@Test
	public void playReplaysFromTheStartPausesGoesOnAndStopKeepsTheFrame() throws Exception {
		String[] rec = recordMovie();
		runTasks();
		// Playing starts from the before snapshot, then reaches the 0:00 frame.
		click(R.id.action_play);
		assertEquals(activity.getString(R.string.playing), text(R.id.sub_text2));
		assertEquals(rec[0], board());
		waitFor(() -> board().equals(rec[1]));
		// A press while playing pauses.
		click(R.id.action_play);
		assertEquals(activity.getString(R.string.pause), text(R.id.sub_text2));
		Thread.sleep(1200); // the timer runs in real time; the next frame was due within it
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rec[1], board());
		// While paused the clock stays at 0:00.
		assertEquals("0:00", text(R.id.play_time));

		click(R.id.action_play);
		waitFor(() -> !Movie.getInstance().isPlay());
		// Played to the end, the board shows the last frame and the seek bar sits at its maximum.
		assertEquals(rec[2], board());
		SeekBar seek = (SeekBar) activity.findViewById(R.id.play_seek);
		assertEquals(seek.getMax(), seek.getProgress());
		assertNotEquals("0:00", text(R.id.play_time));

		// Playing again from the end starts over and reaches the 0:00 frame.
		click(R.id.action_play);
		waitFor(() -> board().equals(rec[1]));
		click(R.id.action_stop);
		assertFalse(Movie.getInstance().isPlay());
		// Stop keeps the frame shown, and a restart keeps it too.
		assertEquals(rec[1], board());
		restart();
		assertEquals(rec[1], board());
	}

	@Test
	public void storedMovieIsReadBackWhenTheBoardGetsFocus() throws Exception {
		String[] rec = quickMovie();
		// After a restart the stored movie is read back, so the board shows its end frame and play
		// still starts from the before frame.
		restart();
		assertEquals(rec[1], board());
		click(R.id.action_play);
		assertEquals(rec[0], board());
		waitFor(() -> !Movie.getInstance().isPlay());
		assertEquals(rec[1], board());
	}

	@Test
	public void movieIsSavedToAFileAndOpenedFromIt() throws Exception {
		String[] rec = quickMovie();
		// Granted here so the movie menu goes straight to the chooser; the last test covers the
		// case without it.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File file = new File(FileUtil.getSportsBoardPath(), "pass.sbmv");
		movieMenu(1);
		Intent request = choose(file);
		// The chooser is asked for .sbmv files only.
		assertEquals("[.sbmv]", String.valueOf(request.getSerializableExtra("extension")));
		assertEquals("#SPORTS BOARD", Files.readAllLines(file.toPath()).get(0));

		// A new recording replaces the stored movie, so the later open must bring back the one
		// saved to the file.
		click(R.id.action_rec);
		click(R.id.ball_add);
		click(R.id.action_stop);
		runTasks();
		movieMenu(0);
		choose(file);
		assertEquals(rec[0], board());
		playToTheEnd();
		assertEquals(rec[1], board());
	}

	@Test
	public void withoutTheKeyTheMovieSwitchOffersTheInstall() {
		start();
		assertFalse(movieMenuShown());
		click(R.id.tools);
		click(R.id.movie);
		assertEquals(activity.getString(R.string.movie_install),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(movieMenuShown());
	}

	@Test
	public void keyMustBeSignedLikeTheAppAndTheSwitchTurnsTheMenuOffAndOn() throws Exception {
		// The second value differs from the app's, so the key is refused and the switch shows the
		// install dialog.
		installKey(APP, "0f0f");
		start();
		assertFalse(movieMenuShown());
		click(R.id.tools);
		click(R.id.movie);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// With the key the switch works; it was stored off while the key was missing.
		installKey(APP, APP);
		restart();
		// The key now works, but the switch was stored off, so the menu stays hidden until it is
		// turned on.
		assertFalse(movieMenuShown());
		click(R.id.tools);
		click(R.id.movie);
		assertTrue(movieMenuShown());
		click(R.id.action_play);
		assertFalse(Movie.getInstance().isPlay()); // nothing recorded yet
		restart();
		assertTrue(movieMenuShown());
		click(R.id.tools);
		click(R.id.movie);
		assertFalse(movieMenuShown());
	}

	/** One touch on the board, without running the looper, so that touches follow quickly. */
	private void send(int action, float x, float y) {
		// Down time and event time are the same instant; the event is recycled back to the pool
		// once dispatched.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		board.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void movesAreThinnedToOneEachTickAndDropsAreNot() throws Exception {
		startWithKey();
		click(R.id.ball);
		click(R.id.ball_add);
		click(R.id.action_rec);
		send(ACTION_DOWN, 160, 235);
		send(ACTION_MOVE, 150, 230);
		send(ACTION_MOVE, 140, 225);
		send(ACTION_MOVE, 130, 220);
		Thread.sleep(150); // log times come from the wall clock
		send(ACTION_MOVE, 120, 215);
		send(ACTION_UP, 120, 215);
		send(ACTION_DOWN, 120, 215);
		send(ACTION_UP, 120, 215);
		// The quick moves after the first only bring it to their newest place; the one 150 ms later
		// and both drops are kept.
		List<MovieLog> logs = Movie.getInstance().getMovieLogs();
		List<String> kept = new ArrayList<>();
		for (int i = 0; i < logs.size(); i++) {
			MovieLog log = logs.get(i);
			kept.add(log.getOperation() + " " + log.getValue1() + "," + log.getValue2());
			if (i > 0 && log.getOperation().equals("MOVE")) {
				// A move kept after another log comes at least 100 ms after it; quick moves in
				// between are not kept as logs of their own.
				assertTrue(log.getPlayTime() - logs.get(i - 1).getPlayTime() >= 100);
			}
		}
		MovablePoint a = activity.getMovablePointOverlay().getList().get(0);
		// Screen points are turned into court coordinates; the first logged move ends at (130,
		// 220), the newest of the quick moves.
		String first = activity.getBitmapOverlay().getBmpX(130, 220) + "," + activity.getBitmapOverlay().getBmpY(130, 220);
		String at = a.getX() + "," + a.getY();
		assertEquals("MOVE " + first, kept.get(0));
		// The move 150 ms later and both drops end where the ball now is.
		assertEquals("[MOVE " + at + ", SET " + at + ", SET " + at + "]", kept.subList(kept.size() - 3, kept.size()).toString());
	}

	@Test
	public void openAsksForStorageAndAForeignFileLeavesBoardAndMovie() throws Exception {
		String[] rec = quickMovie();
		movieMenu(0);
		// Without storage permission the movie open starts only a permission request, no chooser.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered as the system would; the chooser started then is the one choose
		// answers.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		File file = new File(FileUtil.getSportsBoardPath(), "foreign.sbmv");
		// A file without the header is refused as not from this app; one with a state header is
		// refused as the wrong format.
		Files.write(file.toPath(), "hello\n".getBytes());
		choose(file);
		assertEquals(activity.getString(R.string.this_is_not_output_by),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Files.write(file.toPath(), "#SPORTS BOARD\nstoreType=state\n\n".getBytes());
		movieMenu(0);
		choose(file);
		assertEquals(activity.getString(R.string.invalid_file_format),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Both refused files leave the board as it was.
		assertEquals(rec[1], board());

		// The stored movie is still the quick one: after a restart it plays from the before frame
		// to the end frame.
		restart();
		click(R.id.action_play);
		assertEquals(rec[0], board());
		waitFor(() -> !Movie.getInstance().isPlay());
		assertEquals(rec[1], board());
	}
}
