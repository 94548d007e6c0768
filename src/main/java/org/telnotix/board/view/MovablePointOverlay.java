package org.telnotix.board.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.Constants;
import org.telnotix.board.ImageManager;
import org.telnotix.board.dao.MovablePointDao;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.movie.Movie;

/**
 * The players and balls. Each point is drawn as a mark with its number on it and its name below,
 * and can be dragged; one dropped off the court image is removed.
 */
public class MovablePointOverlay implements Overlay, Constants {

	private Context context;
	private TouchEventView view;
	private BitmapOverlay bitmapOverlay;
	/** An ArrayList, so that it can be saved as Serializable. */
	private ArrayList<MovablePoint> list = new ArrayList<MovablePoint>();
	/** The point being dragged, or null. */
	private MovablePoint selected = null;
	private MovablePointDao dao;
	private float density = 1.0f;
	private Paint paint = new Paint();
	private Paint textPaint = new Paint();
	private Rect rect = new Rect();

	public MovablePointOverlay(Context context, TouchEventView view, BitmapOverlay bitmapOverlay) {
		this.context = context;
		this.view = view;
		this.bitmapOverlay = bitmapOverlay;
		density = context.getResources().getDisplayMetrics().density;
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		dao = new MovablePointDao(context);
	}

	/**
	 * Replaces the list's contents with the stored points.
	 */
	public void load() {
		list.clear();
		list.addAll(dao.list());
	}

	public void load(SQLiteDatabase db) {
		list.clear();
		list.addAll(dao.list(db));
	}

	public List<MovablePoint> getList() { return list; }

	/**
	 * Copies the given points into the list, which stays an ArrayList.
	 */
	public void setList(List<MovablePoint> points) {
		list.clear();
		if (points != null) {
			list.addAll(points);
		}
	}

	/**
	 * Stores the point, which gets its id, and adds it.
	 */
	public void add(MovablePoint point) {
		dao.save(point);
		list.add(point);
		if (Movie.getInstance().isRec()) {
			Movie.getInstance().addLog(point, "ADD");
		}
	}

	/**
	 * Adds a new point from an add button and drags it for the rest of the current touch, whose
	 * ACTION_DOWN reaches this overlay next as the owner of the touch stream.
	 */
	public void selectMovablePoint(MovablePoint point) {
		add(point);
		selected = view.setEventOwner(this) ? point : null;
		view.invalidate();
	}

	/**
	 * Removes every point, logging each while recording.
	 */
	public void clear() {
		if (Movie.getInstance().isRec()) {
			for (MovablePoint point : list) {
				Movie.getInstance().addLog(point, "DEL");
			}
		}
		list.clear();
		dao.delete();
	}

	@Override
	public void draw(Canvas canvas) {
		int size = (int) (MOVABLE_POINT_SIZE * density);
		for (MovablePoint point : list) {
			int x = bitmapOverlay.getDispX(point.getX(), point.getY());
			int y = bitmapOverlay.getDispY(point.getX(), point.getY());
			int color = point.getColor() != null ? point.getColor() : Color.WHITE;
			Bitmap mark = ImageManager.getInstance().getMarkImage(context, color);
			rect.set(x - size / 2, y - size / 2, x - size / 2 + size, y - size / 2 + size);
			canvas.drawBitmap(mark, null, rect, paint);

			textPaint.setColor(point.getTextColor() != null ? point.getTextColor() : Color.BLACK);
			if (point.getNumber() != null) {
				String number = String.valueOf(point.getNumber());
				textPaint.setTextSize(NUMBER_FONT * density);
				Paint.FontMetrics metrics = textPaint.getFontMetrics();
				// Half of ascent + descent moves the baseline so the digits sit on the centre.
				canvas.drawText(number, x - textPaint.measureText(number) / 2,
						y - (metrics.ascent + metrics.descent) / 2, textPaint);
			}
			if (point.getText() != null) {
				// The name is drawn on the court below the mark, in the mark's colour with a shadow.
				textPaint.setColor(color);
				textPaint.setTextSize(NAME_FONT * density);
				textPaint.setShadowLayer(2.0f, 1, 1, Color.BLACK);
				canvas.drawText(point.getText(), x - textPaint.measureText(point.getText()) / 2,
						y + size / 2 - textPaint.getFontMetrics().ascent, textPaint);
				textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
			}
		}
	}

	/**
	 * ACTION_DOWN on a point picks it and takes the touch stream; not while a movie plays. The
	 * point follows the finger and is stored when dropped, or removed if dropped off the court.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (selected != null) {
					// The touch that added the point in selectMovablePoint.
					return true;
				}
				if (Movie.getInstance().isPlay()) {
					return false;
				}
				MovablePoint point = getPoint(event.getX(), event.getY());
				if (point == null || !view.setEventOwner(this)) {
					return false;
				}
				selected = point;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (selected == null) {
					return false;
				}
				selected.setX(bitmapOverlay.getBmpX((int) event.getX(), (int) event.getY()));
				selected.setY(bitmapOverlay.getBmpY((int) event.getX(), (int) event.getY()));
				if (Movie.getInstance().isRec()) {
					Movie.getInstance().addLog(selected, "MOVE");
				}
				view.invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (selected == null) {
					return false;
				}
				drop(selected);
				selected = null;
				view.removeEventOwner(this);
				view.invalidate();
				return true;
		}
		return selected != null;
	}

	private void drop(MovablePoint point) {
		if (bitmapOverlay.isOnBitmap(point.getX(), point.getY())) {
			dao.save(point);
			if (Movie.getInstance().isRec()) {
				Movie.getInstance().addLog(point, "SET");
			}
		} else {
			list.remove(point);
			dao.delete(point);
			if (Movie.getInstance().isRec()) {
				Movie.getInstance().addLog(point, "DEL");
			}
		}
	}

	/**
	 * @return the topmost point whose mark is under the display position, or null
	 */
	private MovablePoint getPoint(float x, float y) {
		float radius = MOVABLE_POINT_SIZE * density / 2;
		for (int i = list.size() - 1; i >= 0; i--) {
			MovablePoint point = list.get(i);
			float dx = x - bitmapOverlay.getDispX(point.getX(), point.getY());
			float dy = y - bitmapOverlay.getDispY(point.getX(), point.getY());
			if (dx * dx + dy * dy <= radius * radius) {
				return point;
			}
		}
		return null;
	}
}
