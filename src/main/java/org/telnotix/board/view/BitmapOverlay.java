package org.telnotix.board.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.telnotix.board.BoardActivity;
import org.telnotix.board.Constants;
import org.telnotix.board.event.MotionEventUtil;

/**
 * The court: a bitmap drawn on the field colour, which one finger drags and two fingers zoom.
 * A bitmap point is shown at leftTop + R(angle) * (point * scale), where the rotated court is
 * shifted so that it lies right of and below leftTop. For example, at 90 degrees the bitmap's
 * bottom-left corner is shown at leftTop.
 */
public class BitmapOverlay implements Overlay, Constants {

	private Context context;
	private TouchEventView view;
	private Bitmap bitmap;
	private int fieldColor = 0;
	private int angle = 0;
	/** 0 until the court is first fitted to the view. */
	private float scale = 0;
	private int leftTopX = 0;
	private int leftTopY = 0;
	private boolean pinchZoom = true;
	private boolean lock = false;
	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();

	// The touch stream: where it started, and the pinch's start when two fingers are down.
	private boolean touch = false;
	private boolean moving = false;
	private boolean restart = false;
	private float startX;
	private float startY;
	private int startLeftTopX;
	private int startLeftTopY;
	private float pinchDistance = 0;
	private float pinchScale;
	private int pinchBmpX;
	private int pinchBmpY;

	public BitmapOverlay(Context context, TouchEventView view, int courtResId) {
		this.context = context;
		this.view = view;
		paint.setFilterBitmap(true);
		bitmap = BitmapFactory.decodeResource(context.getResources(), courtResId);
	}

	public void setBitmap(int resId) {
		setBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
	}

	/**
	 * Once the view has its size, a new court is fitted to it whole.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (view.getWidth() > 0) {
			scale = getMinScale();
			adjustLeftTop();
		}
	}

	public void setFieldColor(int color) { fieldColor = color; }

	@Override
	public void draw(Canvas canvas) {
		canvas.drawColor(fieldColor);
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postRotate(angle);
		// The rotation turns the court about its top-left corner; this shift brings it back to
		// the right of and below leftTop.
		float shiftX = angle == ROTATE_90 ? bitmap.getHeight() : angle == ROTATE_180 ? bitmap.getWidth() : 0;
		float shiftY = angle == ROTATE_180 ? bitmap.getHeight() : angle == ROTATE_270 ? bitmap.getWidth() : 0;
		matrix.postTranslate(leftTopX + shiftX * scale, leftTopY + shiftY * scale);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	/**
	 * Turns the court by delta degrees, keeping the angle within 0..359, and fits it whole at the
	 * new angle. The caller then centres it (adjustCenter, adjustLeftTop).
	 */
	public void rotate(int delta) {
		angle = ((angle + delta) % ROTATE_360 + ROTATE_360) % ROTATE_360;
		scale = getMinScale();
	}

	public int getAngle() { return angle; }

	public float getScale() { return scale; }
	public void setScale(float scale) { this.scale = scale; }

	/**
	 * @return the scale at which the whole court fits the view at the current angle
	 */
	public float getMinScale() {
		int width = isSideways() ? bitmap.getHeight() : bitmap.getWidth();
		int height = isSideways() ? bitmap.getWidth() : bitmap.getHeight();
		return Math.min((float) view.getWidth() / width, (float) view.getHeight() / height);
	}

	/**
	 * With fit, the whole court is fitted to the view; without, the scale is only lifted to the
	 * minimum.
	 */
	public void changeScale(boolean fit) {
		float minScale = getMinScale();
		if (fit || scale < minScale) {
			scale = minScale;
		}
	}

	public void setLeftTopX(int leftTopX) { this.leftTopX = leftTopX; }
	public void setLeftTopY(int leftTopY) { this.leftTopY = leftTopY; }

	public int getDispX(int bmpX, int bmpY) {
		double x;
		switch (angle) {
			case ROTATE_90: x = bitmap.getHeight() - bmpY; break;
			case ROTATE_180: x = bitmap.getWidth() - bmpX; break;
			case ROTATE_270: x = bmpY; break;
			default: x = bmpX;
		}
		return leftTopX + (int) Math.round(x * scale);
	}

	public int getDispY(int bmpX, int bmpY) {
		double y;
		switch (angle) {
			case ROTATE_90: y = bmpX; break;
			case ROTATE_180: y = bitmap.getHeight() - bmpY; break;
			case ROTATE_270: y = bitmap.getWidth() - bmpX; break;
			default: y = bmpY;
		}
		return leftTopY + (int) Math.round(y * scale);
	}

	/**
	 * The inverse of getDispX and getDispY.
	 */
	public int getBmpX(int dispX, int dispY) {
		double x = (double) (dispX - leftTopX) / scale;
		double y = (double) (dispY - leftTopY) / scale;
		switch (angle) {
			case ROTATE_90: return (int) Math.round(y);
			case ROTATE_180: return (int) Math.round(bitmap.getWidth() - x);
			case ROTATE_270: return (int) Math.round(bitmap.getWidth() - y);
			default: return (int) Math.round(x);
		}
	}

	public int getBmpY(int dispX, int dispY) {
		double x = (double) (dispX - leftTopX) / scale;
		double y = (double) (dispY - leftTopY) / scale;
		switch (angle) {
			case ROTATE_90: return (int) Math.round(bitmap.getHeight() - x);
			case ROTATE_180: return (int) Math.round(bitmap.getHeight() - y);
			case ROTATE_270: return (int) Math.round(x);
			default: return (int) Math.round(y);
		}
	}

	/**
	 * @return true when the bitmap point lies on the court image
	 */
	public boolean isOnBitmap(int bmpX, int bmpY) {
		return 0 <= bmpX && bmpX <= bitmap.getWidth() && 0 <= bmpY && bmpY <= bitmap.getHeight();
	}

	/** @return the court's X under the view's centre */
	public int getCenterX() { return getBmpX(view.getWidth() / 2, view.getHeight() / 2); }
	/** @return the court's Y under the view's centre */
	public int getCenterY() { return getBmpY(view.getWidth() / 2, view.getHeight() / 2); }

	/**
	 * Keeps the court on screen: on an axis where it is smaller than the view it is centred,
	 * otherwise neither of its edges may come inside the view.
	 */
	public void adjustLeftTop() {
		float width = (isSideways() ? bitmap.getHeight() : bitmap.getWidth()) * scale;
		float height = (isSideways() ? bitmap.getWidth() : bitmap.getHeight()) * scale;
		leftTopX = adjust(leftTopX, width, view.getWidth());
		leftTopY = adjust(leftTopY, height, view.getHeight());
	}

	private int adjust(int leftTop, float size, int viewSize) {
		if (size <= viewSize) {
			return Math.round((viewSize - size) / 2);
		} else if (leftTop > 0) {
			return 0;
		} else if (leftTop + size < viewSize) {
			return (int) Math.ceil(viewSize - size);
		}
		return leftTop;
	}

	private boolean isSideways() {
		return angle == ROTATE_90 || angle == ROTATE_270;
	}

	public void setPinchZoom(boolean pinchZoom) { this.pinchZoom = pinchZoom; }

	public void setLock(boolean lock) { this.lock = lock; }
	public boolean isLock() { return lock; }

	/**
	 * Takes the touch stream on ACTION_DOWN unless locked. A drag starts once the finger has gone
	 * BG_MOVE_LIMIT pixels; two fingers zoom (with pinch zoom on) about the point between them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (lock || !view.setEventOwner(this)) {
					return false;
				}
				touch = true;
				moving = false;
				start(event);
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// The fingers changed, so the next move starts a new drag or pinch from there.
				restart = true;
				return touch;
			case MotionEvent.ACTION_MOVE:
				if (!touch) {
					return false;
				}
				if (restart) {
					restart = false;
					start(event);
				} else if (pinchDistance > 0) {
					zoom(event);
				} else {
					drag(event);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!touch) {
					return false;
				}
				touch = false;
				restart = false;
				view.removeEventOwner(this);
				adjustLeftTop();
				view.invalidate();
				((BoardActivity) context).saveFieldState();
				return true;
		}
		return false;
	}

	private void start(MotionEvent event) {
		startX = event.getX();
		startY = event.getY();
		startLeftTopX = leftTopX;
		startLeftTopY = leftTopY;
		pinchDistance = 0;
		if (pinchZoom && MotionEventUtil.getPointerCount(event) >= 2) {
			float x0 = MotionEventUtil.getX(event, 0);
			float y0 = MotionEventUtil.getY(event, 0);
			float x1 = MotionEventUtil.getX(event, 1);
			float y1 = MotionEventUtil.getY(event, 1);
			pinchDistance = (float) Math.hypot(x1 - x0, y1 - y0);
			pinchScale = scale;
			pinchBmpX = getBmpX(Math.round((x0 + x1) / 2), Math.round((y0 + y1) / 2));
			pinchBmpY = getBmpY(Math.round((x0 + x1) / 2), Math.round((y0 + y1) / 2));
			moving = true;
		}
	}

	private void drag(MotionEvent event) {
		float dx = event.getX() - startX;
		float dy = event.getY() - startY;
		if (!moving && Math.abs(dx) < BG_MOVE_LIMIT && Math.abs(dy) < BG_MOVE_LIMIT) {
			return;
		}
		moving = true;
		leftTopX = startLeftTopX + Math.round(dx);
		leftTopY = startLeftTopY + Math.round(dy);
		view.invalidate();
	}

	/**
	 * Scales by the change of the fingers' distance, never below getMinScale, and keeps the court
	 * point that was between the fingers between them.
	 */
	private void zoom(MotionEvent event) {
		if (MotionEventUtil.getPointerCount(event) < 2) {
			return;
		}
		float x0 = MotionEventUtil.getX(event, 0);
		float y0 = MotionEventUtil.getY(event, 0);
		float x1 = MotionEventUtil.getX(event, 1);
		float y1 = MotionEventUtil.getY(event, 1);
		float distance = (float) Math.hypot(x1 - x0, y1 - y0);
		scale = Math.max(getMinScale(), pinchScale * distance / pinchDistance);
		leftTopX = 0;
		leftTopY = 0;
		int dispX = getDispX(pinchBmpX, pinchBmpY);
		int dispY = getDispY(pinchBmpX, pinchBmpY);
		leftTopX = Math.round((x0 + x1) / 2) - dispX;
		leftTopY = Math.round((y0 + y1) / 2) - dispY;
		view.invalidate();
	}
}
