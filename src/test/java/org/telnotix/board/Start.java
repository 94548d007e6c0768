package org.telnotix.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android does (create, start, resume, window focus) on a phone held upright
 * (portrait), on its own database, prints what the board shows and writes a PNG of the window:
 * mvn test -Dtest=Start (-Dstart.png=FILE names the picture, target/start.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class Start {

	@Test
	public void start() throws Exception {
		ActivityController<BoardActivity> controller = Robolectric.buildActivity(BoardActivity.class).setup();
		controller.windowFocusChanged(true);
		BoardActivity activity = controller.get();
		View window = activity.getWindow().getDecorView();

		System.out.println("Board started: court " + SettingUtil.getInstance().getCourt(activity)
				+ ", angle " + activity.getBitmapOverlay().getAngle()
				+ ", scale " + activity.getBitmapOverlay().getScale()
				+ ", points " + activity.getMovablePointOverlay().getList().size()
				+ ", lines " + activity.getLineOverlay().getList().size());
		System.out.println("Add buttons: team 1 number " + activity.menuView.getNumber(0)
				+ ", team 2 number " + activity.menuView.getNumber(1));
		int[] menu = {R.id.line, R.id.ball, R.id.tools, R.id.settings};
		StringBuilder names = new StringBuilder("Menu:");
		for (int id : menu) {
			names.append(" [").append(((TextView) activity.findViewById(id)).getText()).append("]");
		}
		System.out.println(names);

		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window picture (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + file);
	}
}
