/*
 * Serializable line entity for the line table, holding a row id, a lineId, a color and an ordered
 * LinePoint list; the constants name the table and its columns.
 */
package org.telnotix.board.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Line implements Serializable{

	public static final String TABLE_NAME = "line";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_LINE_ID = "line_id";
	public static final String COLUMN_COLOR = "color";

	private static final long serialVersionUID = 1L;
	
	private Long id;
	
	private Integer lineId;
	private Integer color;
	private List<LinePoint> points = new ArrayList<LinePoint>();

	public List<LinePoint> getPoints() {
		return points;
	}
	public void setPoints(List<LinePoint> points) {
		this.points = points;
	}
	public Line(){
		
	}
	public Line(int lineId, int color){
		this.lineId = lineId;
		this.color = color;
	}
	/**
	 * This unboxes lineId, so lineId must be set before it is called; getColor has the same rule.
	 */
	public int getLineId() {
		return lineId;
	}
	public void setLineId(Integer lineId) {
		this.lineId = lineId;
	}
	public int getColor() {
		return color;
	}
	public void setColor(Integer color) {
		this.color = color;
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	/**
	 * Note: not copy line point.
	 */
	public Line getCopy(){
		// The copy keeps the new empty points list from the field initializer, so adding points to
		// it leaves this line unchanged.
		Line line = new Line();
		line.setId(id);
		line.setLineId(lineId);
		line.setColor(color);
		return line;
	}
}
