package org.telnotix.board.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The board view. It draws its overlays in the order they were added and hands touches to them.
 */
public class TouchEventView extends View {

	private List<Overlay> overlays = new ArrayList<Overlay>();
	/** The overlay that owns the current touch stream, or null. */
	private Overlay eventOwner = null;
	private boolean init = false;

	public TouchEventView(Context context) {
		super(context);
	}

	public TouchEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
	}

	/**
	 * Nothing is drawn until init is true, so the overlays are not drawn before they are fitted.
	 */
	public void setInit(boolean init) {
		this.init = init;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!init) {
			return;
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas);
		}
	}

	/**
	 * The owner of the touch stream gets every event. Without one, the overlays are asked from the
	 * last added (topmost) down until one handles the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (eventOwner != null) {
			eventOwner.onTouchEvent(event);
			return true;
		}
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event)) {
				break;
			}
		}
		return true;
	}

	/**
	 * @return false while another overlay owns the touch stream
	 */
	public boolean setEventOwner(Overlay overlay) {
		if (eventOwner != null && eventOwner != overlay) {
			return false;
		}
		eventOwner = overlay;
		return true;
	}

	/**
	 * Ends the given overlay's ownership; another overlay's ownership is left alone.
	 */
	public void removeEventOwner(Overlay overlay) {
		if (eventOwner == overlay) {
			eventOwner = null;
		}
	}
}
