/*
 * Holds one vertex of a line in boxed fields, so a point made with the no-argument constructor
 * reads null everywhere until it is set. getCopy gives an independent duplicate.
 */
package org.telnotix.board.entity;

import java.io.Serializable;

/**
 * One vertex of a drawn line, in court bitmap coordinates; order is its place in the line.
 */
public class LinePoint implements Serializable, BitmapPoint {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Integer lineId;
	private Integer x;
	private Integer y;
	private Integer order;

	public LinePoint() {
	}
	/**
	 * The primitive arguments are boxed, and id stays null.
	 */
	public LinePoint(int lineId, int x, int y, int order) {
		this.lineId = lineId;
		this.x = x;
		this.y = y;
		this.order = order;
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Integer getLineId() {
		return lineId;
	}
	public void setLineId(Integer lineId) {
		this.lineId = lineId;
	}
	public Integer getX() {
		return x;
	}
	public void setX(Integer x) {
		this.x = x;
	}
	public Integer getY() {
		return y;
	}
	public void setY(Integer y) {
		this.y = y;
	}
	public Integer getOrder() {
		return order;
	}
	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * Copies every field, id included, into a new point. Integer values are immutable, so later
	 * setters on the copy never change this point.
	 */
	public LinePoint getCopy() {
		LinePoint point = new LinePoint();
		point.setId(id);
		point.setLineId(lineId);
		point.setX(x);
		point.setY(y);
		point.setOrder(order);
		return point;
	}
}
