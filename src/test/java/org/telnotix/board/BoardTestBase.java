package org.telnotix.board;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.telnotix.board.movie.Movie;

/**
 * Starts the board as Android does and drives it as a user would. The app's singletons live as
 * long as its process, so each test, and each restart, begins without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardTestBase {

	/** Background work (AsyncTask) waits here until runTasks. */
	protected PausedExecutorService tasks;
	protected ActivityController<BoardActivity> controller;
	protected BoardActivity activity;

	@Before
	public void newProcess() throws Exception {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		clearSingletons();
	}

	protected static void clearSingletons() throws Exception {
		for (Class<?> type : new Class<?>[] {SettingUtil.class, Movie.class, ImageManager.class}) {
			java.lang.reflect.Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Create, start, resume, window focus, and the work that focus starts. */
	protected BoardActivity start() {
		controller = Robolectric.buildActivity(BoardActivity.class).setup();
		controller.windowFocusChanged(true);
		runTasks();
		activity = controller.get();
		return activity;
	}

	/** The app closed and opened again on the same database. */
	protected BoardActivity restart() throws Exception {
		controller.pause().stop().destroy();
		clearSingletons();
		return start();
	}

	protected void runTasks() {
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends one touch event to the view, at view coordinates. */
	protected static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A one-finger drag from (x1, y1) to (x2, y2) in steps. */
	protected static void drag(View view, float x1, float y1, float x2, float y2) {
		touch(view, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touch(view, MotionEvent.ACTION_UP, x2, y2);
	}

	/** Gives the app a signature and installs the movie key package with another (or the same). */
	protected static void installKey(String appSignature, String keySignature) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.signatures = new Signature[] {new Signature(appSignature)};
		PackageInfo key = new PackageInfo();
		key.packageName = BoardActivity.MOVIE_KEY;
		key.applicationInfo = new ApplicationInfo();
		key.applicationInfo.packageName = key.packageName;
		key.signatures = new Signature[] {new Signature(keySignature)};
		shadowOf(pm).installPackage(key);
	}

	/** The Back key, and the work it starts. */
	protected void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
