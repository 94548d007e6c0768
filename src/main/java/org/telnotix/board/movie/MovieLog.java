package org.telnotix.board.movie;

import java.io.Serializable;

/**
 * One recorded operation: type (MP, LINE or LP), the object's id, the time since the recording
 * began and the operation (ADD, MOVE, SET or DEL), with the coordinates in value1 and value2.
 */
public class MovieLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private Long id;
	private Long playTime;
	private String operation;
	private String value1;
	private String value2;

	public MovieLog() {
	}

	public MovieLog(String type, Long id, Long playTime, String operation) {
		this.type = type;
		this.id = id;
		this.playTime = playTime;
		this.operation = operation;
	}

	/**
	 * True when the other log has the same type, id and operation.
	 */
	public boolean isSameOperation(MovieLog other) {
		return other != null && type.equals(other.getType()) && id.equals(other.getId())
				&& operation.equals(other.getOperation());
	}

	public String getType() {
		return type;
	}
	public Long getId() {
		return id;
	}
	public Long getPlayTime() {
		return playTime;
	}
	public String getOperation() {
		return operation;
	}
	public String getValue1() {
		return value1;
	}
	public void setValue1(String value1) {
		this.value1 = value1;
	}
	public String getValue2() {
		return value2;
	}
	public void setValue2(String value2) {
		this.value2 = value2;
	}
}
