/*
 * Serializable row of the movie_data table, with an optional _id, a line_order number and a
 * line_data string; the constants give the table and column names for queries.
 */
package org.telnotix.board.entity;

import java.io.Serializable;

public class MovieData implements Serializable{

	public static final String TABLE_NAME = "movie_data";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_LINE_ORDER = "line_order";
	public static final String COLUMN_LINE_DATA = "line_data";
	
	private static final long serialVersionUID = 1L;
	
	private Long id;
	
	private Integer lineOrder;
	
	private String lineData;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getLineOrder() {
		return lineOrder;
	}

	public void setLineOrder(Integer lineOrder) {
		this.lineOrder = lineOrder;
	}

	public String getLineData() {
		return lineData;
	}

	public void setLineData(String lineData) {
		this.lineData = lineData;
	}
	
}
