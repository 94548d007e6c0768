package org.telnotix.board.view;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer of the board, drawn and touched through {@link TouchEventView}.
 */
public interface Overlay {

	/**
	 * Draws this layer.
	 */
	void draw(Canvas canvas);

	/**
	 * @return true when this layer handled the event
	 */
	boolean onTouchEvent(MotionEvent event);
}
