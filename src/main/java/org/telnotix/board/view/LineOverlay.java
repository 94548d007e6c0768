/*
 * Records finger strokes as arrowed polylines over the board image, saves each line and point
 * through LineDao as it is drawn, and logs every change to the Movie recorder while recording. A
 * stroke starts in onDown only when draw mode is on, no movie is playing and the view grants event
 * ownership. While drawingLine is set, every touch comes here: onMove adds or moves points, and
 * onUp ends the stroke and releases ownership. Points are stored in bitmap coordinates and turned
 * back into display coordinates on every draw, so lines follow the bitmap overlay's mapping.
 */
package org.telnotix.board.view;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.Constants;
import org.telnotix.board.R;
import org.telnotix.board.dao.LineDao;
import org.telnotix.board.entity.Line;
import org.telnotix.board.entity.LinePoint;
import org.telnotix.board.movie.Movie;

public class LineOverlay implements Overlay, Constants {

	private TouchEventView view;
	private BitmapOverlay bitmapOverlay;
	/**
	 * Only gates the start of a new stroke; a stroke already in progress continues even if this is
	 * turned off.
	 */
	private boolean drawMode = false;
	private List<Line> list = new ArrayList<Line>();
	/**
	 * Equals the number of points in drawingLine during a stroke, so it is both the order given to
	 * the next point and one past the index of the latest point.
	 */
	private int lineOrder = 0;
	protected Paint paint = new Paint();
	private int drawColor = 0;
	/**
	 * Non-null exactly while a stroke is in progress; onTouchEvent routes all events here while it
	 * is set.
	 */
	private Line drawingLine = null;
	private float density = 1.0f;
	private int shadowColor;
	private Context context;
	private ViewFlipper buttonFlipper;
	private ViewFlipper menuFlipper;
	LineDao dao = null;
	public LineOverlay(Context context, TouchEventView view, BitmapOverlay bitmapOverlay) {
		this.paint.setAntiAlias(true);
		this.context = context;
		this.view = view;
		this.bitmapOverlay = bitmapOverlay;
		density = context.getResources().getDisplayMetrics().density;
		shadowColor = context.getResources().getColor(R.color.shadow);
		// The context must be an Activity, because both flippers are looked up in its layout and
		// hidden for the length of a stroke.
		Activity activity = (Activity)this.context;
		menuFlipper = (ViewFlipper) activity.findViewById(R.id.menu_flipper);
		buttonFlipper = (ViewFlipper) activity.findViewById(R.id.newbutton_flipper);
		dao = new LineDao(context);
	}

	public void setDrawMode(boolean tf){ drawMode = tf; }
	public boolean isDrawMode(){ return drawMode; }

	public void setDrawColor(int color){ drawColor = color; }
	public int getDrawColor(){ return drawColor; }

	@Override
	public void draw(Canvas canvas) {
		for(Line line : list){
			paint.setColor(line.getColor());
			paint.setStrokeWidth(LINE_BOLD*density);
			// Each line is drawn twice with the shared paint: first with a shadow layer, then
			// again with the shadow radius set to zero, so the plain line lies over its shadow.
			paint.setShadowLayer(2.3561945f, 2, 2,  shadowColor);
			drawLine(canvas, line);
			paint.setShadowLayer(0, 0, 0,  R.color.shadow);
			drawLine(canvas, line);
		}
	}

	private void drawLine(Canvas canvas, Line line) {
		for(int i = 0; i < line.getPoints().size(); i++ ){
			LinePoint point = line.getPoints().get(i);
			int startx = getDispX(point.getX(), point.getY());
			int starty = getDispY(point.getX(), point.getY());
			// A circle of half the stroke width at every point rounds the joints between segments;
			// a one-point line shows as a single dot.
			canvas.drawCircle(startx, starty, LINE_BOLD*density/2, paint);

			if( i != 0 ){
				point = line.getPoints().get(i-1);
				int endx = getDispX(point.getX(), point.getY());
				int endy = getDispY(point.getX(), point.getY());
				canvas.drawLine(endx, endy, startx, starty, paint);
				// The arrowhead is drawn only at the last point of a line with at least two
				// points, along its final segment.
				if( i == line.getPoints().size()-1 && i > 0 ){
					int headLength = (int)(10 * density);

					// Folds the segment's slope into 0..pi/2 ignoring signs; a vertical segment
					// gets pi/2 because the ratio is undefined. The four branches below restore
					// the direction from the signs.
					double angle = startx - endx != 0
							?  Math.atan( Math. abs( (double)(starty - endy)/(double)(startx - endx) ) )
							: Math.PI / 2;
					int x1 = 0;
					int y1 = 0;
					int x2 = 0;
					int y2 = 0;
					// 矢印の先端：線の向きから±30度の2本を描画
					if( startx - endx >= 0 && starty - endy >= 0 ){
						// Example: a segment pointing right (dx > 0, dy = 0) lands here with angle
						// 0, giving wings at about (-0.87h, +0.5h) and (-0.87h, -0.5h) for h =
						// headLength, which is 30 degrees either side of the backward direction.
						x1 = - (int)( headLength * Math.cos( angle - Math.PI/6 ) );
						y1 = - (int)( headLength * Math.sin( angle - Math.PI/6 ) );
						x2 = - (int)( headLength * Math.sin( Math.PI/2 - angle - Math.PI/6 ) );
						y2 = - (int)( headLength * Math.cos( Math.PI/2 - angle - Math.PI/6 ) );
					}else if( startx - endx <= 0 && starty - endy >= 0 ){
						x1 = (int)( headLength * Math.sin( Math.PI/2 - angle - Math.PI/6 ) );
						y1 = - (int)( headLength * Math.cos( Math.PI/2 - angle - Math.PI/6 ) );
						x2 = (int)( headLength * Math.cos( angle - Math.PI/6 ) );
						y2 = - (int)( headLength * Math.sin( angle - Math.PI/6 ) );
					}else if( startx - endx >= 0 && starty - endy <= 0 ){
						x1 = - (int)( headLength * Math.sin( Math.PI/2 - angle - Math.PI/6 ) );
						y1 = (int)( headLength * Math.cos( Math.PI/2 - angle - Math.PI/6 ) );
						x2 = - (int)( headLength * Math.cos( angle - Math.PI/6 ) );
						y2 = (int)( headLength * Math.sin( angle - Math.PI/6 ) );
					}else{
						x1 = (int)( headLength * Math.cos( angle - Math.PI/6 ) );
						y1 = (int)( headLength * Math.sin( angle - Math.PI/6 ) );
						x2 = (int)( headLength * Math.sin( Math.PI/2 - angle - Math.PI/6 ) );
						y2 = (int)( headLength * Math.cos( Math.PI/2 - angle - Math.PI/6 ) );
					}

					canvas.drawLine( startx, starty, startx + x1, starty + y1, this.paint );
					canvas.drawLine( startx, starty, startx + x2, starty + y2, this.paint );
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 描画中の場合は優先して処理
		if( drawingLine != null ){
			// While a stroke is active every event is consumed; a further ACTION_DOWN is ignored
			// rather than starting a new line.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: break;
			case MotionEvent.ACTION_UP:
				onUp(event);
				break;
			case MotionEvent.ACTION_MOVE:
				onMove(event);
				break;
			}

			return true;
		}

		// Reports the event consumed even when onDown declines to start a stroke because a movie
		// is playing or ownership was refused.
		if( drawMode && event.getAction() == MotionEvent.ACTION_DOWN ){
			onDown(event);
			return true;
		}
		return false;
	}

	private void onMove(MotionEvent event) {
		LinePoint point = createNewPoint(event);
		// Moves shorter than the spacing threshold are dropped with no save and no redraw.
		if( isSavePoint(point) ){
			boolean isSave = true;
			// With at least two points, the new segment is compared with the previous one, but
			// only when both point into the same quadrant, with zero counting as either sign.
			if( this.lineOrder > 1 ){
				LinePoint point1 = drawingLine.getPoints().get(lineOrder-1);
				LinePoint point2 = drawingLine.getPoints().get(lineOrder-2);
				double x1 = (double)point1.getX() - (double)point2.getX();
				double y1 = (double)point1.getY() - (double)point2.getY();
				double x2 = (double)point.getX() - (double)point1.getX();
				double y2 = (double)point.getY() - (double)point1.getY();
				if(    (   x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0 )
					|| (   x1 <= 0 && y1 >= 0 && x2 <= 0 && y2 >= 0 )
					|| (   x1 >= 0 && y1 <= 0 && x2 >= 0 && y2 <= 0 )
					|| (   x1 <= 0 && y1 <= 0 && x2 <= 0 && y2 <= 0 )
					){
					// A vertical segment has no slope, so it is mapped to plus or minus pi/2
					// before comparing; atan alone would divide by zero. Vertical is both, so
					// directions are compared modulo pi.
					double deg1 = ( x1 == 0 && y1 > 0 ) ? Math.PI / 2
								: ( x1 == 0 && y1 < 0 ) ? -Math.PI / 2
								: Math.atan( y1 / x1 );
					double deg2 = ( x2 == 0 && y2 > 0 ) ? Math.PI / 2
								: ( x2 == 0 && y2 < 0 ) ? -Math.PI / 2
								: Math.atan( y2 / x2 );
					// Example: previous segment (10, 0), new segment (10, 1): deg1 = 0, deg2 =
					// atan(0.1) ≈ 0.0997, so the last point is moved instead of a new one added
					// whenever LINE_POINT_ANGLE is at least 0.0997.
					double diff = Math.abs( deg1 - deg2 );
					isSave = !( Math.min( diff, Math.PI - diff ) <= LINE_POINT_ANGLE );
				}
			}
			if( isSave ){
				// The point already carries the old lineOrder as its order from createNewPoint;
				// the counter is bumped for the next one.
				lineOrder++;
				LinePoint p = dao.save(point);
				drawingLine.getPoints().add(p);

				if(Movie.getInstance().isRec()) {
					Movie.getInstance().addLog(p, "ADD");
				}
			} else {
				// The last stored point slides to the new position and keeps its own order, so a
				// straight drag grows one segment instead of piling up points; it is logged as SET
				// rather than ADD.
				LinePoint savePoint = drawingLine.getPoints().get(lineOrder-1);

				savePoint.setX(point.getX());
				savePoint.setY(point.getY());
				dao.save(savePoint);

				if(Movie.getInstance().isRec()) {
					Movie.getInstance().addLog(savePoint, "SET");
				}
			}
			view.invalidate();
		}
	}

	private void onUp(MotionEvent event) {
		// 終点の処理
		drawingLine = null;
		view.invalidate();
		view.removeEventOwner(this);
		this.menuFlipper.setVisibility(View.VISIBLE);
		this.buttonFlipper.setVisibility(View.VISIBLE);
	}

	private void onDown(MotionEvent event) {
		// 始点の処理
		if( Movie.getInstance().isPlay() ) {
			Toast.makeText(this.context, R.string.cant_add_line, Toast.LENGTH_SHORT).show();
			return;
		}

		// If ownership is not granted, no line is created.
		if( !view.setEventOwner(this) ) return;

		lineOrder = 0;
		// createNewPoint reads drawingLine's id, so the line must be created and saved before its
		// first point.
		drawingLine = new Line(getNewLineIdSeq(),  drawColor);
		drawingLine = dao.save(drawingLine);
		LinePoint point = createNewPoint(event);
		point = dao.save(point);
		drawingLine.getPoints().add(point);
		lineOrder++;
		list.add(drawingLine);

		if(Movie.getInstance().isRec()) {
			Movie.getInstance().addLog(drawingLine, "ADD");
			Movie.getInstance().addLog(point, "ADD");
		}

		view.invalidate();
		menuFlipper.setVisibility(View.INVISIBLE);
		buttonFlipper.setVisibility(View.INVISIBLE);
	}

	/**
	 * The next id is one more than the highest id in the in-memory list: ids 0, 3, 1 give 4, and
	 * an empty list gives 0.
	 */
	private int getNewLineIdSeq() {
		int id = -1;
		for(Line l : list){
			id = l.getLineId() > id ? l.getLineId() : id;
		}
		id++;
		return id;
	}

	private LinePoint createNewPoint(MotionEvent event) {
		// Touch coordinates are cut to int and mapped into bitmap space; the point takes lineOrder
		// as its order.
		int x = getBmpX((int)event.getX(), (int)event.getY());
		int y = getBmpY((int)event.getX(), (int)event.getY());
		LinePoint point = new LinePoint(drawingLine.getLineId(), x, y, lineOrder);
		return point;
	}

	/**
	 * Removes only the last line in the list and does nothing when it is empty; the line is logged
	 * as deleted before each of its points.
	 */
	public void undo(){
		if( !list.isEmpty() ){
			Line line = list.get(list.size()-1);
			list.remove(line);
			dao.delete(line);

			if(Movie.getInstance().isRec()) {
				Movie.getInstance().addLog(line, "DEL");

				for (LinePoint p : line.getPoints()) {
					Movie.getInstance().addLog(p, "DEL");
				}
			}

		}
	}

	private boolean isSavePoint(LinePoint point) {
		// Distance is measured in display pixels. Example: (100,100) to (103,104) is 5 px, kept
		// when LINE_POINT_SPACE * density is at most 5.
		LinePoint lastPoint = drawingLine.getPoints().get(drawingLine.getPoints().size()-1);
		int startx = getDispX(lastPoint.getX(), lastPoint.getY());
		int starty = getDispY(lastPoint.getX(), lastPoint.getY());
		int endx = getDispX(point.getX(), point.getY());
		int endy = getDispY(point.getX(), point.getY());

		int xLen = Math.abs(startx-endx);
		int yLen = Math.abs(starty-endy);
		double length = Math.sqrt( (xLen * xLen) + (yLen *yLen) );
		return length >= LINE_POINT_SPACE * density;
	}

	public void clear() {
		// Every line and point is logged as deleted before the list is emptied, because the loop
		// needs them.
		for(Line l : list) {
			if(Movie.getInstance().isRec()) {
				Movie.getInstance().addLog(l, "DEL");

				for (LinePoint p : l.getPoints()) {
					Movie.getInstance().addLog(p, "DEL");
				}
			}
		}

		list.clear();
		dao.delete();
	}

	/**
	 * Returns the live list, not a copy; setList swaps in the caller's list, which draw, undo and
	 * load then use and change.
	 */
	public List<Line> getList() { return list; }
	public void setList(List<Line> list) { this.list = list; }

	private int getBmpX(int x, int y){ return bitmapOverlay.getBmpX(x, y); }
	private int getBmpY(int x, int y){ return bitmapOverlay.getBmpY(x, y); }
	private int getDispX(int x, int y){ return bitmapOverlay.getDispX(x, y); }
	private int getDispY(int x, int y){ return bitmapOverlay.getDispY(x, y); }
	public void load() {
		// Clears and refills the current list object instead of replacing it, so a list taken from
		// getList stays in step.
		list.clear();
		for(Line line : dao.list()) {
			list.add(line);
		}
	}
	/**
	 * Same as load, but reads through the given database.
	 */
	public void load(SQLiteDatabase db) {
		list.clear();
		for(Line line : dao.list(db)) {
			list.add(line);
		}
	}
}
