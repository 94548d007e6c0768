/*
 * Holds one player or ball: its position, an optional number and text, and its colours. The
 * no-argument constructor leaves every field null, and the two-argument one sets only x and y.
 * getCopy duplicates all fields.
 */
package org.telnotix.board.entity;

import java.io.Serializable;

/**
 * A player or ball on the board, positioned in court bitmap coordinates.
 */
public class MovablePoint implements Serializable, BitmapPoint {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Integer x;
	private Integer y;
	/**
	 * MovablePointOverlay draws the number on the mark and the text below it, and skips either one
	 * when it is null.
	 */
	private Integer number;
	private String text;
	/**
	 * Packed Android colour ints. When color or textColor is null, MovablePointOverlay draws in
	 * white or black.
	 */
	private Integer color;
	private Integer textColor;

	public MovablePoint() {
	}
	public MovablePoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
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
	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public Integer getColor() {
		return color;
	}
	public void setColor(Integer color) {
		this.color = color;
	}
	public Integer getTextColor() {
		return textColor;
	}
	public void setTextColor(Integer textColor) {
		this.textColor = textColor;
	}

	/**
	 * A field-by-field copy that keeps the same id. Integer and String values are immutable, so
	 * changing the copy never changes this point.
	 */
	public MovablePoint getCopy() {
		MovablePoint point = new MovablePoint();
		point.setId(id);
		point.setX(x);
		point.setY(y);
		point.setNumber(number);
		point.setText(text);
		point.setColor(color);
		point.setTextColor(textColor);
		return point;
	}
}
