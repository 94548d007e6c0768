/*
 * Starts the board and checks that it is laid out, both from a first start and after a restart
 * that reloads a ball and a line from the database. assertLaidOut holds the checks shared by both
 * tests and needs start() first.
 */
package org.telnotix.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.view.MenuView;

/**
 * The app starts: the court, both menu bars and both teams' add buttons are laid out.
 */
public class StartupTest extends BoardTestBase {

	private void assertLaidOut() {
		View board = activity.findViewById(R.id.main);
		// A zero size would mean the board was never measured.
		assertTrue(board.getWidth() > 0 && board.getHeight() > 0);
		assertTrue(activity.getBitmapOverlay().getScale() > 0);
		assertTrue(activity.findViewById(R.id.newbutton_menu).isShown());
		assertTrue(activity.findViewById(R.id.line).isShown());
		MenuView menu = (MenuView) activity.findViewById(R.id.newbutton_menu);
		// Team 1's add button sits at the left edge, team 2's at the right edge.
		assertTrue(menu.getAddButton(0).getX() < board.getWidth() / 2);
		assertTrue(menu.getAddButton(1).getX() > board.getWidth() / 2);
		// Team 1's add button starts at number 1.
		assertEquals(Integer.valueOf(1), menu.getAddButton(0).getNumber());
	}

	@Test
	public void startsFromAnEmptyDatabase() {
		start();
		assertLaidOut();
		assertEquals(0, activity.getMovablePointOverlay().getList().size());
		assertEquals(0, activity.getLineOverlay().getList().size());
	}

	@Test
	public void startsFromADatabaseWithPointsAndLines() throws Exception {
		start();
		click(R.id.ball);
		click(R.id.ball_add);
		click(R.id.line);
		// With line mode on, the drag on the board draws one line.
		drag(activity.findViewById(R.id.main), 60, 150, 200, 250);
		// The restart rebuilds the activity and singletons, so the ball and line must come from
		// the database.
		restart();
		assertLaidOut();
		MovablePoint ball = activity.getMovablePointOverlay().getList().get(0);
		assertEquals(SettingUtil.getInstance().getMovablePointColor(activity, Constants.BALL), (int) ball.getColor());
		assertEquals(1, activity.getLineOverlay().getList().size());
		// The drag's twelve touch events must leave a line with at least two points.
		assertTrue(activity.getLineOverlay().getList().get(0).getPoints().size() >= 2);
	}
}
