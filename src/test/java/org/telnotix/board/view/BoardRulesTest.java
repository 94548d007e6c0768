package org.telnotix.board.view;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;

import org.telnotix.board.BoardTestBase;
import org.telnotix.board.R;
import org.telnotix.board.entity.MovablePoint;

/** The rules the board's jobs rest on: coordinates, the fitting scale, the touch stream's owner. */
public class BoardRulesTest extends BoardTestBase {

	private View board() { return activity.findViewById(R.id.main); }
	private BitmapOverlay court() { return activity.getBitmapOverlay(); }

	@Test
	public void displayAndCourtCoordinatesAreInversesAndMatchTheDrawing() {
		start();
		BitmapOverlay court = court();
		int[] colours = {Color.RED, Color.BLUE, Color.YELLOW, Color.MAGENTA};
		Bitmap quarters = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 800; i++) {
			quarters.setPixel(i % 40, i / 40, colours[i % 40 / 20 + i / 400 * 2]);
		}
		court.setBitmap(quarters);
		for (int turn = 0; turn < 4; turn++) {
			for (float scale : new float[] {0.37f, 1f, 2.7f, court.getMinScale()}) {
				court.setScale(scale);
				court.setLeftTopX(13);
				court.setLeftTopY(17);
				String at = court.getAngle() + " degrees, scale " + scale;
				for (int a = -5; a <= 60; a++) {
					for (int b = -5; b <= 60; b++) {
						if (scale >= 1) { // court to display and back
							assertEquals(at, a, court.getBmpX(court.getDispX(a, b), court.getDispY(a, b)));
							assertEquals(at, b, court.getBmpY(court.getDispX(a, b), court.getDispY(a, b)));
						}
						if (scale <= 1) { // display to court and back
							assertEquals(at, a, court.getDispX(court.getBmpX(a, b), court.getBmpY(a, b)));
							assertEquals(at, b, court.getDispY(court.getBmpX(a, b), court.getBmpY(a, b)));
						}
					}
				}
				Bitmap shot = Bitmap.createBitmap(board().getWidth(), board().getHeight(), Bitmap.Config.ARGB_8888);
				board().draw(new Canvas(shot));
				for (int q = 0; q < 4; q++) {
					int x = court.getDispX(10 + 20 * (q % 2), 5 + 10 * (q / 2));
					int y = court.getDispY(10 + 20 * (q % 2), 5 + 10 * (q / 2));
					if (x < shot.getWidth() && y < shot.getHeight()) {
						assertEquals(at + ", quarter " + q, colours[q], shot.getPixel(x, y));
					}
				}
			}
			court.rotate(90);
		}
		assertEquals(0, court.getAngle());
		court.rotate(-90);
		assertEquals(270, court.getAngle());
		court.rotate(450);
		assertEquals(0, court.getAngle());
	}

	@Test
	public void theFittingScaleShowsTheWholeCourtAtEachAngle() {
		start();
		BitmapOverlay court = court();
		int w = board().getWidth();
		int h = board().getHeight();
		for (int turn = 0; turn < 4; turn++) {
			court.setScale(7);
			court.changeScale(true);
			court.adjustLeftTop();
			// The whole court is in the view, centred, and fills it on one axis.
			int left = Math.min(court.getDispX(0, 0), court.getDispX(260, 400));
			int right = Math.max(court.getDispX(0, 0), court.getDispX(260, 400));
			int top = Math.min(court.getDispY(0, 0), court.getDispY(260, 400));
			int bottom = Math.max(court.getDispY(0, 0), court.getDispY(260, 400));
			assertTrue(left >= 0 && top >= 0);
			assertEquals(w - right, left, 1);
			assertEquals(h - bottom, top, 1);
			assertTrue(left <= 1 || top <= 1);
			// A larger court pushed past its edges comes back to them.
			court.setScale(court.getScale() * 4);
			court.setLeftTopX(50);
			court.setLeftTopY(-100000);
			court.adjustLeftTop();
			assertEquals(0, Math.min(court.getDispX(0, 0), court.getDispX(260, 400)));
			assertEquals(h, Math.max(court.getDispY(0, 0), court.getDispY(260, 400)), 1);
			court.rotate(90);
		}
	}

	@Test
	public void theOverlayThatTakesTheDownOwnsTheStream() {
		start();
		TouchEventView view = (TouchEventView) board();
		BitmapOverlay court = court();
		court.setScale(court.getMinScale() * 3);
		court.adjustLeftTop();
		int cx = view.getWidth() / 2;
		int cy = view.getHeight() / 2;
		click(R.id.ball);
		click(R.id.ball_add);
		MovablePoint ball = activity.getMovablePointOverlay().getList().get(0);
		int courtX = court.getDispX(0, 0);
		// A drag from the ball moves the ball, not the court.
		drag(view, cx, cy, cx + 60, cy);
		assertEquals(courtX, court.getDispX(0, 0));
		assertEquals(court.getBmpX(cx + 60, cy), (int) ball.getX());
		// A drag from elsewhere moves the court, and a ball it passes is left alone.
		int ballX = ball.getX();
		drag(view, cx + 120, cy, cx - 20, cy);
		assertEquals(courtX - 140, court.getDispX(0, 0));
		assertEquals(ballX, (int) ball.getX());
		// Drawing lines, a drag from the ball draws a line; neither ball nor court moves.
		click(R.id.line);
		drag(view, cx - 80, cy, cx - 80, cy + 80);
		assertEquals(1, activity.getLineOverlay().getList().size());
		assertEquals(ballX, (int) ball.getX());
		assertEquals(courtX - 140, court.getDispX(0, 0));
		// While one overlay owns the stream no other takes it, and only the owner ends it.
		assertTrue(view.setEventOwner(court));
		assertFalse(view.setEventOwner(activity.getLineOverlay()));
		view.removeEventOwner(activity.getLineOverlay());
		assertFalse(view.setEventOwner(activity.getMovablePointOverlay()));
		view.removeEventOwner(court);
		assertTrue(view.setEventOwner(activity.getMovablePointOverlay()));
	}
}
