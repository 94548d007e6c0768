/*
 * Accessors for a nullable integer x,y position.
 */
package org.telnotix.board.entity;

public interface BitmapPoint {

	public Integer getX();
	
	public Integer getY();
	
	public void setX(Integer x);
	
	public void setY(Integer y);
}
